package com.daltaria.pdfo.data.model

import android.graphics.Color

/**
 * What PdfCreator needs to write one PDF: the image paths in page order, the output name and the
 * page layout. Margins and border width are in points.
 */
class ImageToPDFOptions {
    var pageColor: Int = Color.WHITE
    var imagesUri: MutableList<String>? = null
    var outFileName: String? = null
    /**
     * A name iText's PageSize knows, such as "A4".
     */
    var pageSize: String = "A4"
    var imageScaleType: String? = null
    var pageNumStyle: String? = null
    var quality: PdfQuality = PdfQuality.HIGH
    var borderWidth: Float = 0f
    var marginLeft: Float = 0f
    var marginRight: Float = 0f
    var marginTop: Float = 0f
    var marginBottom: Float = 0f

    fun setMargins(left: Int, right: Int, top: Int, bottom: Int) {
        marginLeft = left.toFloat()
        marginRight = right.toFloat()
        marginTop = top.toFloat()
        marginBottom = bottom.toFloat()
    }
}
