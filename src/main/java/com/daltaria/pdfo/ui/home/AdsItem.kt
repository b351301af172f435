/*
 * Home list entry holding one native ad; two entries are the same item only when their ad objects
 * are equal.
 */
package com.daltaria.pdfo.ui.home

import com.google.android.gms.ads.formats.UnifiedNativeAd

data class AdsItem(val nativeAd: UnifiedNativeAd) : HomeItem() {
    override fun areContentsTheSame(item: HomeItem): Boolean = item == this

    override fun areItemsTheSame(item: HomeItem): Boolean =
        if (item !is AdsItem) false else nativeAd == item.nativeAd
}
