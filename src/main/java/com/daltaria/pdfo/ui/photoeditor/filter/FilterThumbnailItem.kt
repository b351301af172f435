/*
 * One thumbnail entry: preview bitmap, filter and label. As a plain class, two entries are equal
 * only when they are the same object.
 */
package com.daltaria.pdfo.ui.photoeditor.filter

import android.graphics.Bitmap
import com.zomato.photofilters.imageprocessors.Filter

class FilterThumbnailItem(
    var bitmap: Bitmap? = null,
    val filter: Filter = Filter(),
    val name: String = ""
)
