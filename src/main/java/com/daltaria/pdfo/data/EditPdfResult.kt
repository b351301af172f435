/*
 * Two-state outcome of a PDF edit, either Success or Error, carrying no further data.
 */
package com.daltaria.pdfo.data

sealed class EditPdfResult {
    object Success: EditPdfResult()
    object Error: EditPdfResult()
}
