/*
 * Contract for stored ad settings, an ad counter and a rating time.
 */
package com.daltaria.pdfo.data.prefs

interface Preference {
    var isAdsEnabled : Boolean
    var showedAdsCount : Int
    var ratedTime : Long
}
