/*
 * Bridges callback-style requests for permissions, activity results and intent-sender results onto
 * a Fragment's request-code mechanism. Each request stores its callback in a SparseArray under a
 * fresh integer key and uses that key as the request code. The launch then runs at once, or waits
 * in a queue until onCreate. The matching result method removes the callback by code and invokes
 * it, and onDestroy tells every callback still waiting that the host is gone and empties both
 * stores.
 */
package com.daltaria.pdfo.base.activitycallback

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.util.SparseArray

import androidx.fragment.app.Fragment

import com.daltaria.pdfo.base.activitycallback.ActivityCallbackDelegate.ActivityResultCallback
import com.daltaria.pdfo.base.activitycallback.ActivityCallbackDelegate.PermissionResultCallback

class SupportActivityCallbackFragment : Fragment(), ActivityCallbackDelegate {
    /**
     * Controls whether a launch runs now or is queued: it is false before onCreate and after
     * onDestroy, so requests made then wait in pendingActions.
     */
    private var isCreated = false

    /**
     * Waiting callbacks keyed by request code; permission and activity codes are counted
     * separately, so the same number can be live in both arrays at once.
     */
    private val permissionResultCallbacks = SparseArray<ActivityCallbackDelegate.PermissionResultCallback>()
    private val activityResultCallbacks = SparseArray<ActivityCallbackDelegate.ActivityResultCallback>()

    override fun requestPermissions(
            permissions: Array<String>,
            callback: PermissionResultCallback
    ) {
        runActionWithPermissionResultCallback(callback) {
            requestPermissions(permissions, it)
        }
    }

    override fun startActivityForResult(
            intent: Intent,
            callback: ActivityResultCallback
    ) {
        runActionWithActivityResultCallback(callback) {
            startActivityForResult(intent, it)
        }
    }

    override fun startIntentSenderForResult(
            intentSender: IntentSender,
            callback: ActivityResultCallback
    ) {
        runActionWithActivityResultCallback(callback) {
            // Only the intent sender and request code are meaningful here; the fill-in intent,
            // flag mask, flag values, extra flags and options are left null or zero.
            startIntentSenderForResult(
                    intentSender,
                    it,
                    null,
                    0,
                    0,
                    0,
                    null
            )
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Removing before invoking means each callback fires at most once, and a code with no
        // stored callback is simply ignored.
        val callback = unregisterPermissionResultCallback(requestCode)
        callback?.onPermissionResult(permissions, grantResults)
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        val callback = unregisterActivityResultCallback(requestCode)
        callback?.onActivityResult(resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCreated = true
        // Runs requests made before creation in the order they were made, then clears the queue so
        // none of them runs twice.
        pendingActions.forEach {
            it()
        }
        pendingActions.clear()
    }

    override fun onDestroy() {
        // Every callback still registered gets onActivityDestroyed instead of a result, and both
        // stores are emptied.
        clearCallbacks()
        isCreated = false
        super.onDestroy()
    }




    private fun registerPermissionResultCallback(
            permissionResultCallback: PermissionResultCallback
    ): Int {
        return permissionResultCallbacks.appendWithNewKey(permissionResultCallback)
    }

    private fun unregisterPermissionResultCallback(
            requestCode: Int
    ): PermissionResultCallback? {
        return permissionResultCallbacks.removeAndReturnIfPresent(requestCode)
    }

    private fun runActionWithPermissionResultCallback(
            callback: PermissionResultCallback,
            action: (requestCode: Int) -> Unit
    ) {
        // The code is allocated at request time even when the launch is deferred, so the queued
        // closure later uses the same code that owns the stored callback.
        val requestCode = registerPermissionResultCallback(callback)
        if (isCreated) {
            runPermissionAction(requestCode, action)
        } else {
            pendingActions.add {
                runPermissionAction(requestCode, action)
            }
        }
    }

    private fun runPermissionAction(requestCode: Int, action: (requestCode: Int) -> Unit) {
        try {
            action(requestCode)
        } catch (e: Exception) {
            // If launching throws, the callback is removed and answered with empty permission and
            // grant arrays, so it cannot also be reached through onRequestPermissionsResult.
            val unregisteredCallback = unregisterPermissionResultCallback(requestCode)
            unregisteredCallback?.onPermissionResult(emptyArray(), intArrayOf())
        }
    }

    private fun registerActivityResultCallback(
            activityResultCallback: ActivityResultCallback
    ): Int {
        return activityResultCallbacks.appendWithNewKey(activityResultCallback)
    }

    private fun unregisterActivityResultCallback(
            requestCode: Int
    ): ActivityResultCallback? {
        return activityResultCallbacks.removeAndReturnIfPresent(requestCode)
    }

    private fun runActionWithActivityResultCallback(
            callback: ActivityResultCallback,
            action: (requestCode: Int) -> Unit
    ) {
        val requestCode = registerActivityResultCallback(callback)
        if (isCreated) {
            runActivityAction(requestCode, action)
        } else {
            pendingActions.add {
                runActivityAction(requestCode, action)
            }
        }
    }

    private fun runActivityAction(requestCode: Int, action: (requestCode: Int) -> Unit) {
        try {
            action(requestCode)
        } catch (e: Exception) {
            // Mirrors runPermissionAction's failure handling, but the removed callback is answered
            // through onActivityResult with no data Intent.
            val unregisteredCallback = unregisterActivityResultCallback(requestCode)
            // A failed launch is reported with a sentinel result code
            unregisteredCallback?.onActivityResult(6969, null)
        }
    }

    /**
     * Notify all callbacks about their activity destruction and clear internal store
     */
    private fun clearCallbacks() {
        if (permissionResultCallbacks.size() != 0) {
            permissionResultCallbacks.forEachValue {
                it.onActivityDestroyed()
            }
            permissionResultCallbacks.clear()
        }
        if (activityResultCallbacks.size() != 0) {
            activityResultCallbacks.forEachValue {
                it.onActivityDestroyed()
            }
            activityResultCallbacks.clear()
        }
    }

    /**
     * Launches deferred until onCreate; each closure already carries its own request code.
     */
    private val pendingActions = mutableListOf<() -> Unit>()
}

private fun <T> SparseArray<T>.appendWithNewKey(value: T): Int {
    // Picks one past the largest key, since SparseArray keeps keys sorted, or 1 when empty; for
    // example keys 1, 2, 5 give 6, and once every entry is removed numbering restarts at 1.
    var key = 1
    if (size() > 0) {
        key = keyAt(size() - 1) + 1
    }
    append(key, value)
    return key
}

private fun <T> SparseArray<T>.removeAndReturnIfPresent(targetKey: Int): T? {
    // indexOfKey is negative for an absent key, so an unknown or already-handled code returns null
    // and leaves the array unchanged.
    val index = indexOfKey(targetKey)
    if (index < 0) {
        return null
    }
    val value = valueAt(index)
    removeAt(index)
    return value
}

private fun <T> SparseArray<T>.forEachValue(action: (value: T) -> Unit) {
    // Values are visited in ascending key order, that is, in the order the requests were
    // registered.
    for (index in 0 until size()) {
        action(valueAt(index))
    }
}
