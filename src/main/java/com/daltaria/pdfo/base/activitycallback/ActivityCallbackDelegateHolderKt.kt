@file:JvmName("ActivityCallbackDelegateHolderKt")

package com.daltaria.pdfo.base.activitycallback

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

private const val FRAGMENT_TAG = "ActivityCallbackFragment"

fun ActivityCallbackDelegateHolder(
    activity: FragmentActivity
): ActivityCallbackDelegateHolder =
    SupportActivityCallbackDelegateHolderImpl(activitySupplier = { activity })

/**
 * The supplier reads fragment.activity on every access, so the holder follows attach and detach
 * and yields null while detached.
 */
fun ActivityCallbackDelegateHolder(
    fragment: Fragment
): ActivityCallbackDelegateHolder =
    SupportActivityCallbackDelegateHolderImpl(activitySupplier = { fragment.activity })
