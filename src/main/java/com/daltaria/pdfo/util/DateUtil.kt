/*
 * Formats epoch milliseconds with a SimpleDateFormat pattern in the default locale and returns an
 * empty string for null.
 */
package com.daltaria.pdfo.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {

    const val FORMAT_LAST_UPDATE = "dd MMM, yyyy"

    fun longToString(time: Long?, format: String): String {
        // A new formatter is built on each call, so calls share no formatter state.
        return if (time == null) ""
        else SimpleDateFormat(format, Locale.getDefault()).format(Date(time))
    }
}
