/*
 * Builds and shows AlertDialogs at once. The error dialog has a single Ok button that only
 * dismisses it. In the confirmation dialog, Ok runs the passed lambda and Cancel only dismisses.
 */
package com.daltaria.pdfo.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object DialogUtil {

    fun showError(context: Context, message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        // A null listener means the button just closes the dialog.
        builder.setPositiveButton("Ok", null)
        builder.create().show()
    }

    fun showConfirmDialog(context: Context, message: String, positiveAction: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        // positiveAction runs from the click listener, only after the user taps Ok.
        builder.setPositiveButton("Ok") { _: DialogInterface, _: Int ->
            positiveAction.invoke()
        }
        builder.setNegativeButton("Cancel", null)
        builder.create().show()
    }
}
