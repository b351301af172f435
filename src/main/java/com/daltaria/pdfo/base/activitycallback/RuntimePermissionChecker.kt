/*
 * Requests runtime permissions as RxJava Singles and maps the system's answer to a Result. Each
 * request first reads the activity from the holder and returns ACTIVITY_DESTROYED or GRANTED
 * straight away when it can. Otherwise it records whether a rationale would be shown, then asks
 * through the holder's ActivityCallbackDelegate with a RequestPermissionCallback. That callback
 * compares the rationale state before and after the dialog to tell an ordinary denial from a
 * permanent one. Static helpers check grants and build the app settings intent.
 */
package com.daltaria.pdfo.base.activitycallback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.daltaria.pdfo.base.rx.SingleFactory
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Checks permission at runtime on Android M+.
 */
class RuntimePermissionChecker internal constructor(
    private val callbackDelegateHolder: ActivityCallbackDelegateHolder
) {

    constructor(activity: FragmentActivity)
            : this(ActivityCallbackDelegateHolder(activity))

    constructor(fragment: Fragment)
            : this(ActivityCallbackDelegateHolder(fragment))

    /**
     * Request permission.
     *
     * @param permission permission to be requested
     * @return single result of [Result] type
     */
    fun request(permission: String): Single<Result> =
        SingleFactory.deferWithScheduler(AndroidSchedulers.mainThread()) {
            // The activity is read inside the block passed to deferWithScheduler, not when request
            // itself is called.
            val activity = callbackDelegateHolder.activity
            // The rationale flag is taken here, before the dialog is shown, because after a denial
            // the same check can answer differently and the callback needs both values.
            when {
                activity == null -> Single.just(Result.ACTIVITY_DESTROYED)
                isGranted(activity, permission) -> Single.just(Result.GRANTED)
                else -> requestPermission(
                    activity,
                    permission,
                    wasPreviouslyDeniedAndCanBeAskedAgain(
                        activity,
                        permission
                    )
                )
            }
        }

    /**
     * Request permissions.
     *
     * @param permissions permissions to be requested
     * @return single result of [Result] type
     */
    fun request(permissions: Array<String>): Single<Result> =
        SingleFactory.deferWithScheduler(AndroidSchedulers.mainThread()) {
            val activity = callbackDelegateHolder.activity
            // Only permissions[0] decides the rationale flag. An empty array never reaches that
            // index, because all() over no elements is true, so it yields GRANTED.
            when {
                activity == null -> Single.just(Result.ACTIVITY_DESTROYED)
                isPermissionsGranted(
                    activity,
                    permissions
                ) -> Single.just(Result.GRANTED)
                else -> requestPermissions(
                    activity,
                    permissions,
                    wasPreviouslyDeniedAndCanBeAskedAgain(
                        activity,
                        permissions[0]
                    )
                )
            }
        }

    /**
     * Single.create runs this block on subscription, so the delegate is fetched then. A null
     * delegate, from a missing activity or a destroyed fragment manager, resolves to
     * ACTIVITY_DESTROYED instead of an error.
     */
    private fun requestPermissions(
        activity: Activity, permissions: Array<String>,
        isAskingAgain: Boolean
    ): Single<Result> {
        return Single.create { emitter ->
            val activityCallbackDelegate =
                callbackDelegateHolder.activityCallbackDelegate
            if (activityCallbackDelegate == null) {
                emitter.onSuccess(Result.ACTIVITY_DESTROYED)
            } else {
                activityCallbackDelegate.requestPermissions(
                    permissions,
                    RequestPermissionCallback(
                        emitter,
                        activity,
                        permissions[0],
                        isAskingAgain
                    )
                )
            }
        }
    }

    /**
     * Follows the same flow as requestPermissions but wraps the single permission in a one-element
     * array.
     */
    private fun requestPermission(
        activity: Activity, permission: String,
        isAskingAgain: Boolean
    ): Single<Result> {
        return Single.create { emitter ->
            val activityCallbackDelegate =
                callbackDelegateHolder.activityCallbackDelegate
            if (activityCallbackDelegate == null) {
                emitter.onSuccess(Result.ACTIVITY_DESTROYED)
            } else {
                activityCallbackDelegate.requestPermissions(
                    arrayOf(permission),
                    RequestPermissionCallback(
                        emitter,
                        activity,
                        permission,
                        isAskingAgain
                    )
                )
            }
        }
    }

    /**
     * Bridges the delegate's callback to the Single's emitter, and each callback method emits one
     * value.
     */
    private class RequestPermissionCallback(
        val emitter: SingleEmitter<Result>,
        val activity: Activity,
        val permission: String,
        val isAskingAgain: Boolean
    ) : ActivityCallbackDelegate.PermissionResultCallback {

        override fun onPermissionResult(
            permissions: Array<String>,
            grantResult: IntArray
        ) {
            // Worked cases, with isAskingAgain taken before the dialog: a first-ever denial gives
            // false before and true after, so DENIED. A denial with don't-ask-again ticked gives
            // true before and false after, so DENIED_DONT_ASK_AGAIN. A permission already blocked
            // gives false both times, so DENIED_WITHOUT_DIALOG.
            val result = if (isFirstResultGranted(grantResult)) {
                Result.GRANTED
            } else if (wasPreviouslyDeniedAndCanBeAskedAgain(
                    activity,
                    permission
                )
            ) {
                Result.DENIED
            } else if (isAskingAgain) {
                Result.DENIED_DONT_ASK_AGAIN
            } else {
                Result.DENIED_WITHOUT_DIALOG
            }

            emitter.onSuccess(result)
        }

        /**
         * Only the first grant result counts. An empty array is treated as not granted and falls
         * through to the rationale checks.
         */
        private fun isFirstResultGranted(grantResults: IntArray): Boolean {
            return grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Resolves the pending Single so that subscribers are not left waiting when the activity
         * goes away before a result arrives.
         */
        override fun onActivityDestroyed() {
            emitter.onSuccess(Result.ACTIVITY_DESTROYED)
        }
    }

    /**
     * Result after requesting permission to user.
     */
    enum class Result {

        /**
         * If the permission has been granted.
         */
        GRANTED,

        /**
         * If the permission has been denied.
         */
        DENIED,

        /**
         * If the permission has been denied, and should be launched from settings screen.
         */
        DENIED_DONT_ASK_AGAIN,

        /**
         * If the permission has been denied, without the dialog being shown.
         */
        DENIED_WITHOUT_DIALOG,

        /**
         * Activity to request permission was destroyed, so no callbacks received.
         */
        ACTIVITY_DESTROYED
    }

    companion object {
        fun isPermissionsGranted(
            context: Context,
            permissions: Array<String>
        ): Boolean {
            // Returns true for an empty array, since all() then holds for every element trivially.
            return permissions.all {
                isGranted(context, it)
            }
        }

        fun isGranted(context: Context, permission: String): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Wraps shouldShowRequestPermissionRationale. It is true after an earlier plain denial and
         * false both before the first request and after a permanent denial, which is why the
         * callback also needs isAskingAgain.
         */
        fun wasPreviouslyDeniedAndCanBeAskedAgain(
            activity: Activity,
            permission: String
        ): Boolean {
            return ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission
            )
        }

        /**
         * You can call this method to open the application details settings screen
         * for this application.
         * This may be helpful when you have previously checked for a permission
         * with [Result.DENIED_WITHOUT_DIALOG].
         * In this case you may want to lead user to settings screen to enable the permission.
         */
        fun getAppSettingsIntent(context: Context): Intent =
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)
            )
    }
}
