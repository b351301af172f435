/*
 * Room type converters: a string list is stored as JSON array text, and a PdfQuality is stored as
 * its ordinal.
 */
package com.daltaria.pdfo.data.local

import androidx.room.TypeConverter
import com.daltaria.pdfo.data.model.PdfQuality
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {

    @TypeConverter
    fun fromString(value: String): List<String> {
        val listType =  object : TypeToken<List<String>>() { }.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun fromList(values: List<String>): String {
        return Gson().toJson(values)
    }


    /**
     * Rows depend on declaration order, so reordering the PdfQuality constants changes what stored
     * rows read back as.
     */
    @TypeConverter
    fun fromPdfQuality(value: PdfQuality): Int {
        return value.ordinal
    }

    @TypeConverter
    fun fromOrdinal(value: Int): PdfQuality {
        // An int outside the enum's range throws; with three constants, 3 fails.
        return PdfQuality.values()[value]
    }
}
