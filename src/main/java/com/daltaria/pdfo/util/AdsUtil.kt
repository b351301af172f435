/*
 * Ads are shown only when the preference flag is on and more than seven whole days have passed
 * since ratedTime.
 */
package com.daltaria.pdfo.util

import android.util.Log
import com.daltaria.pdfo.data.prefs.Preference

object AdsUtil {

    fun isAdsEnabled(preference: Preference): Boolean {
        val enabled = preference.isAdsEnabled
        val ratedTime = preference.ratedTime
        // Integer division truncates, so 7.9 elapsed days gives 7 and ads stay off until day 8.
        val day = (System.currentTimeMillis() - ratedTime) / (24 * 3600 * 1000)
        Log.d("DevTag", "Day count: $day")
        return enabled && day > 7
    }
}
