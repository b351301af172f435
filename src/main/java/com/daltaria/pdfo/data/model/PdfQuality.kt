/*
 * Declaration order sets the stored ordinals: HIGH 0, MEDIUM 1, LOW 2.
 */
package com.daltaria.pdfo.data.model

enum class PdfQuality(val quality: Double) {
    HIGH(1.0),
    MEDIUM(0.8),
    LOW(0.5)
}
