/*
 * Shows the splash layout, builds the SmartCropper image detector and starts mobile ads, then
 * opens HomeActivity after a 500 ms delay posted on the main looper. The delayed Runnable is kept
 * in a field so onDestroy can cancel that same post. The two delete helpers run
 * PdfFolderManager.deleteFilesOnDir on the io scheduler and add each subscription to
 * compositeDisposable.
 */
package com.daltaria.pdfo.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.data.PdfFolderManager
import com.daltaria.pdfo.ui.home.HomeActivity
import com.google.android.gms.ads.MobileAds
import io.reactivex.schedulers.Schedulers
import me.pqpo.smartcropperlib.SmartCropper

class SplashActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Held as one instance because removeCallbacks matches the Runnable by reference.
     */
    private val startHomeActivityRunnable = Runnable { startHomeActivity() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        SmartCropper.buildImageDetector(this)

        initAds()
        handler.postDelayed(startHomeActivityRunnable, 500)
    }

    override fun onDestroy() {
        // Cancelling the pending post stops startHomeActivity from running after this activity is
        // destroyed.
        handler.removeCallbacks(startHomeActivityRunnable)
        super.onDestroy()
    }

    private fun startHomeActivity() {
        startActivity(Intent(this, HomeActivity::class.java))
        // finish takes the splash off the back stack, so Back from HomeActivity does not return
        // here.
        finish()
    }

    private fun deleteFilesFromInternal() {
        val fileDir = filesDir
        compositeDisposable += SingleFactory.withScheduler {
            PdfFolderManager.deleteFilesOnDir(fileDir)
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun deleteTempImages() {
        val tempDir = PdfFolderManager.getTempImageDirectory(this)
        compositeDisposable += SingleFactory.withScheduler {
            PdfFolderManager.deleteFilesOnDir(tempDir)
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun initAds() {
        MobileAds.initialize(this, getString(R.string.application_id))
    }
}
