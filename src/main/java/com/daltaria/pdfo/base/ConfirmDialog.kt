/*
 * Builds a confirm dialog from a fixed layout whose message and button labels can be overridden,
 * with a negative button shown only on request. Each button dismisses the dialog before running
 * its callback, and show(message) swaps the text so one instance can be reused.
 */
package com.daltaria.pdfo.base

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.daltaria.pdfo.R

class ConfirmDialog(
    context: Context,
    private val action: () -> Unit = {},
    private val negativeAction: () -> Unit = {},
    message: String? = null,
    hasNegativeButton: Boolean = false,
    isCancelable: Boolean = true,
    themeResId: Int = R.style.TransparentDialog,
    confirmButtonText: String? = null,
    negativeButtonText: String? = null
) : Dialog(context, themeResId) {

    private var message: String?
    private val messageTextView: TextView
    private val confirmButton: Button
    private val negativeButton: Button

    init {
        this.message = message

        setContentView(R.layout.dialog_confirm)

        messageTextView = findViewById(R.id.message)
        // A null message keeps whatever text the layout supplies.
        message?.let { messageTextView.text = it }

        confirmButton = findViewById(R.id.btn_confirm)
        confirmButtonText?.let { confirmButton.text = it }
        confirmButton.setOnClickListener {
            dismiss()
            action.invoke()
        }

        negativeButton = findViewById(R.id.btn_cancel)
        negativeButtonText?.let { negativeButton.text = it }
        negativeButton.setOnClickListener {
            dismiss()
            negativeAction.invoke()
        }
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        negativeButton.visibility = if (hasNegativeButton) View.VISIBLE else View.GONE

        setCancelable(isCancelable)
    }

    fun show(message: String) {
        // The field is updated alongside the view so both hold the latest text.
        this.message = message
        messageTextView.text = message
        show()
    }
}
