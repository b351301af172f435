/*
 * Declares how permission requests and activity-result launches are routed through a delegate that
 * reports each outcome to the callback passed with that call, including the case where the
 * activity is destroyed before a result arrives.
 */
package com.daltaria.pdfo.base.activitycallback

import android.content.Intent
import android.content.IntentSender

/**
 * Handles Activity's onRequestPermissionsResult() and onActivityResult() calls,
 * so they can be handled via the fragment's calls.
 */
interface ActivityCallbackDelegate {
    fun requestPermissions(
        permissions: Array<String>,
        callback: PermissionResultCallback
    )

    @Throws(IntentSender.SendIntentException::class)
    fun startIntentSenderForResult(
        intentSender: IntentSender,
        callback: ActivityResultCallback
    )

    fun startActivityForResult(intent: Intent, callback: ActivityResultCallback)

    interface PermissionResultCallback {
        fun onPermissionResult(permissions: Array<String>, grantResult: IntArray)

        fun onActivityDestroyed()
    }

    /**
     * Receives the result code and optional data from an activity started by either start method.
     */
    interface ActivityResultCallback {
        fun onActivityResult(resultCode: Int, data: Intent?)

        fun onActivityDestroyed()
    }
}
