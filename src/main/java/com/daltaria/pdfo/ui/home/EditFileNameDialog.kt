/*
 * Shows a file-name prompt, prefilled with an optional old name, and hands the typed text to
 * action when confirmed.
 */
package com.daltaria.pdfo.ui.home

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.EditText

import com.daltaria.pdfo.R

class EditFileNameDialog(
    context: Context,
    oldName: String? = null,
    themeResId: Int = R.style.TransparentDialog,
    private val action: (String) -> Unit = {}
) : Dialog(context, themeResId) {
    private val nameEditText: EditText

    init {
        setContentView(R.layout.dialog_input_file_name)

        nameEditText = findViewById(R.id.name_edit_text)
        oldName?.let { old ->
            nameEditText.setText(old)
            // Puts the cursor after the old name, so typing appends to it.
            nameEditText.setSelection(old.length)
        }
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            dismiss()
            // The dialog closes before action runs; the text is passed as typed, even when empty.
            action(nameEditText.text.toString())
        }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        // Back presses and outside taps are ignored, so only the two buttons close it.
        setCancelable(false)
    }

}
