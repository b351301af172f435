/*
 * Backs the Preference properties with one private SharedPreferences file: each getter reads its
 * key on every access, and each setter writes only that key.
 */
package com.daltaria.pdfo.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class PreferenceImpl(context: Context) : Preference {

    companion object {
        private const val PREFERENCES = "com.example.pdfy.preferences"
        private const val PREF_ENABLE_ADS = "pref_enable_ads"
        private const val PREF_SHOWED_ADS_COUNT = "pref_showed_ads_count"
        private const val PREF_RATED_TIME = "pref_rated_time"
    }

    /**
     * Private mode keeps this file readable by this app only.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Defaults are false, 0 and 0 while a key has never been written; the edit block, called
     * without commit=true, saves with apply, which is asynchronous.
     */
    override var isAdsEnabled: Boolean
    get() = sharedPreferences.getBoolean(PREF_ENABLE_ADS, false)
    set(value) = sharedPreferences.edit {
        putBoolean(PREF_ENABLE_ADS, value)
    }

    override var showedAdsCount: Int
    get() = sharedPreferences.getInt(PREF_SHOWED_ADS_COUNT, 0)
    set(value) = sharedPreferences.edit {
        putInt(PREF_SHOWED_ADS_COUNT, value)
    }

    override var ratedTime: Long
    get() = sharedPreferences.getLong(PREF_RATED_TIME, 0)
    set(value) = sharedPreferences.edit {
        putLong(PREF_RATED_TIME, value)
    }
}
