package com.daltaria.pdfo.data.model

import com.itextpdf.text.BaseColor
import com.itextpdf.text.Font

/**
 * Text that WatermarkPageEvent draws centred on every page, turned by rotationAngle degrees.
 */
class Watermark(
    val watermarkText: String,
    val rotationAngle: Float,
    val fontFamily: Font.FontFamily,
    val textSize: Float,
    val fontStyle: Int,
    val textColor: BaseColor
)
