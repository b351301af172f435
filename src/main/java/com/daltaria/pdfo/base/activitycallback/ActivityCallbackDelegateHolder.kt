/*
 * Supplies the current activity and a delegate bound to it; both factory functions build the
 * support implementation and differ only in how the activity is obtained.
 */
package com.daltaria.pdfo.base.activitycallback

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Holds an activity, which can be updated or removed later on.
 */
interface ActivityCallbackDelegateHolder {
    val activity: Activity?
    val activityCallbackDelegate: ActivityCallbackDelegate?
}

private const val FRAGMENT_TAG = "ActivityCallbackFragment"

fun ActivityCallbackDelegateHolder(
    activity: FragmentActivity
): ActivityCallbackDelegateHolder =
    SupportActivityCallbackDelegateHolderImpl(activitySupplier = { activity })

/**
 * The activity is read from the fragment on every access, so it is null while the fragment is
 * detached.
 */
fun ActivityCallbackDelegateHolder(
    fragment: Fragment
): ActivityCallbackDelegateHolder =
    SupportActivityCallbackDelegateHolderImpl(activitySupplier = { fragment.activity })
