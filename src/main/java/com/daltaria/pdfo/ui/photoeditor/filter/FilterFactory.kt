/*
 * Builds preset photo filters, each call returning a new Filter: grayscale by setting saturation
 * to 0, and brighten by adding contrast 1.5 and then brightness 30.
 */
package com.daltaria.pdfo.ui.photoeditor.filter

import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubFilter

object FilterFactory {

    fun createGrayScaleFilter(): Filter = Filter().apply {
        addSubFilter(SaturationSubFilter(0.0f))
    }

    fun createBrightenFilter(): Filter = Filter().apply {
        addSubFilter(ContrastSubFilter(1.5f))
        addSubFilter(BrightnessSubFilter(30))
    }
}
