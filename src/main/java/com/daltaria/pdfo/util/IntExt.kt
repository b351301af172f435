package com.daltaria.pdfo.util

import android.content.res.Resources

/**
 * Converts dp to whole pixels with the screen density, e.g. 56 dp at density 2.0 gives 112.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
