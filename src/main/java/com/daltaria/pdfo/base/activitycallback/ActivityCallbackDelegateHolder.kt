package com.daltaria.pdfo.base.activitycallback

import android.app.Activity

/**
 * Holds an activity, which can be updated or removed later on.
 */
interface ActivityCallbackDelegateHolder {
    /**
     * Both values may be null, for example while a fragment is detached from its activity.
     */
    val activity: Activity?
    val activityCallbackDelegate: ActivityCallbackDelegate?
}
