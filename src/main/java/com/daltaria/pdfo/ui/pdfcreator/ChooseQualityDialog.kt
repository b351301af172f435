/*
 * Builds a plain dialog whose three rows each hand a quality level to the caller's lambda and then
 * close it. The nested enum maps that level onto the stored PdfQuality.
 */
package com.daltaria.pdfo.ui.pdfcreator

import android.app.Dialog
import android.content.Context
import android.view.View
import com.daltaria.pdfo.R
import com.daltaria.pdfo.data.model.PdfQuality

/**
 * The content view and all three listeners are set in init, so the dialog is fully wired as soon
 * as the constructor returns.
 */
class ChooseQualityDialog(context: Context, onItemSelectedAction: (Quality) -> Unit, themeResId: Int = R.style.TransparentDialog) : Dialog(context, themeResId) {

    init {
        this.setContentView(R.layout.dialog_choose_quanlity)

        this.findViewById<View>(R.id.high).setOnClickListener {
            onItemSelectedAction(Quality.HIGH)
            this.dismiss()
        }

        this.findViewById<View>(R.id.medium).setOnClickListener {
            onItemSelectedAction(Quality.MEDIUM)
            this.dismiss()
        }

        this.findViewById<View>(R.id.low).setOnClickListener {
            onItemSelectedAction(Quality.LOW)
            this.dismiss()
        }

    }

    enum class Quality {
        HIGH, MEDIUM, LOW;

        fun toPdfQuality() : PdfQuality {
            return when(this) {

                HIGH -> PdfQuality.HIGH
                MEDIUM -> PdfQuality.MEDIUM
                LOW -> PdfQuality.LOW

            }
        }

    }

}
