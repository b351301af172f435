/*
 * Pairs a Photo with a mutable page number that defaults to 0.
 */
package com.daltaria.pdfo.ui.pdfcreator

import com.daltaria.pdfo.data.model.Photo

data class PhotoItem(val photo: Photo, var pageNumber: Int = 0)
