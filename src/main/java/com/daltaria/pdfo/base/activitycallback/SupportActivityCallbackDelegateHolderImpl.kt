/*
 * Reads the activity through a supplier on every access. On each delegate access it finds or
 * attaches a fragment without a view, which serves as the ActivityCallbackDelegate.
 */
package com.daltaria.pdfo.base.activitycallback

import android.app.Activity
import androidx.fragment.app.FragmentActivity

internal class SupportActivityCallbackDelegateHolderImpl(
    private val activitySupplier: () -> FragmentActivity?
) : ActivityCallbackDelegateHolder {

    override val activity: Activity?
        get() = activitySupplier()

    override val activityCallbackDelegate: ActivityCallbackDelegate?
        get() {
            val activity = activitySupplier()
            val fragmentManager = activity?.supportFragmentManager
            // A missing activity or a destroyed fragment manager yields null, which the permission
            // checker reports as ACTIVITY_DESTROYED.
            return fragmentManager?.takeUnless { it.isDestroyed }?.let {
                val existed =
                    it.findFragmentByTag("ActivityCallbackFragment") as? SupportActivityCallbackFragment

                // A tagged fragment that is being removed is not reused. A new one is added with
                // commitAllowingStateLoss, so the commit does not throw after state has been
                // saved.
                existed?.takeIf { e -> !e.isRemoving } ?: run {
                    val fragment =
                        SupportActivityCallbackFragment()
                    it.beginTransaction()
                        .add(fragment, "ActivityCallbackFragment")
                        .commitAllowingStateLoss()
                    fragment
                }
            }
        }

}
