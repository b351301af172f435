/*
 * Tests the rating prompt that Home shows once the stored count is three, its submit and cancel
 * answers, and when the native and interstitial ads are requested afterwards. Preferences are read
 * and written through a new PreferenceImpl at each use. adsAsked finds the native ad request in
 * the log and the interstitial in the creator's private interstitialAd field. adsAfterPrompt walks
 * from two counted PDFs through a third, the prompt's answer and a fourth, and the last test moves
 * the stored rating time back day by day.
 */
package com.daltaria.pdfo

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RatingBar
import androidx.lifecycle.ViewModelProvider
import com.daltaria.pdfo.data.prefs.PreferenceImpl
import com.daltaria.pdfo.ui.home.HomeActivity
import com.daltaria.pdfo.ui.home.HomeViewModel
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorViewModel
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 7: the rating prompt after the third PDF, and the ads switched on after it (served by nothing). */
@RunWith(RobolectricTestRunner::class)
class RatingAdsTest {
    /**
     * A getter, so each use builds a new PreferenceImpl over the app's stored values.
     */
    private val preference get() = PreferenceImpl(Host.app)

    @get:Rule
    val run = Host.CleanRun()

    @Test
    fun ratingPromptShowsOnceOnResume() {
        // With the count at 3, Home shows the rating dialog during setup.
        preference.showedAdsCount = 3
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        /** Resumes Home (after a pause) and gives the rating dialog it shows, or null. */
        fun resume(): AlertDialog? {
            // The dialog record is cleared first, so a null result means that this resume showed
            // nothing.
            ShadowDialog.reset()
            controller.pause().resume()
            return ShadowDialog.getLatestDialog() as AlertDialog?
        }
        fun submit(dialog: AlertDialog, stars: Float) {
            dialog.findViewById<RatingBar>(R.id.ratingBar).rating = stars
            dialog.findViewById<View>(R.id.btnSubRating).performClick()
            assertFalse(dialog.isShowing)
        }

        // Five stars opens the app's store page through a view intent.
        submit(ShadowDialog.getLatestDialog() as AlertDialog, 5f)
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.daltaria.pdfo"), store.data)
        // The answer changes the stored count, so no prompt shows on resume until the count is set
        // back to 3.
        assertNull(resume())

        preference.showedAdsCount = 3
        submit(resume()!!, 4f)
        // Four stars only shows a thank-you toast and starts nothing.
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)

        preference.showedAdsCount = 3
        val later = resume()!!
        later.findViewById<View>(R.id.btnCanRating).performClick()
        assertFalse(later.isShowing)
        assertNull(shadowOf(home).nextStartedActivity)
        // Cancel shows no toast; the single toast counted is the earlier thank-you.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /** Launches Home and the creator; gives whether Home asked for a native ad and the creator loads an interstitial. */
    private fun adsAsked(): Pair<Boolean, Boolean> {
        ShadowLog.clear()
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        val listed = ViewModelProvider(home)[HomeViewModel::class.java].pdfFiles
        // Waiting for the view model's list means Home's loading has run before the log is read.
        Host.idleUntil { listed.value != null }
        Host.idleUntil { true }
        // The native ad request shows up only as this log line, because nothing serves ads in the
        // test.
        val native = ShadowLog.getLogsForTag("HomeActivity").any { it.msg == "Load ads error with Error code: 3" }
        val creator = GalleryPdfTest.creatorWith(listOf(Host.jpeg(File("/sdcard/test/p.jpg"), 20, 20)))
        // The interstitial is read by reflection, and it counts only if its unit id is the app's
        // interstitial id.
        val ad = PdfCreatorActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(creator) as InterstitialAd?
        GalleryPdfTest.finishPdf(creator, R.id.low, "")
        Host.idleUntil { creator.isFinishing }
        return native to (ad?.adUnitId == Host.app.getString(R.string.interstitial_ads_id))
    }

    /** Two PDFs counted and a third made; Home then prompts for a rating, answered with [button]; a fourth PDF switches
     *  ads on. Gives what [adsAsked] gives after that. */
    private fun adsAfterPrompt(button: Int): Pair<Boolean, Boolean> {
        val viewModel = PdfCreatorViewModel(Host.app)
        // Two PDFs counted through the view model bring the stored count to 2, and the PDF made in
        // adsAsked brings it to 3.
        repeat(2) { viewModel.updateCount() }
        assertEquals(2, preference.showedAdsCount)
        assertEquals(false to false, adsAsked())
        assertEquals(3, preference.showedAdsCount)
        assertFalse(preference.isAdsEnabled)
        // A new Home sees the count of 3 and prompts, and the given button answers the prompt.
        Host.launch<HomeActivity>(Intent(Host.app, HomeActivity::class.java))
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        // The fourth PDF switches ads on in the preferences.
        viewModel.updateCount()
        assertTrue(preference.isAdsEnabled)
        return adsAsked()
    }

    @Test
    fun thirdPdfCountsThenTheNextEnablesAds() {
        // After a cancelled prompt and a fourth PDF, both ads are requested.
        assertEquals(true to true, adsAfterPrompt(R.id.btnCanRating))
    }

    @Test
    fun ratingKeepsAdsOffUntilItsEighthDay() {
        assertEquals(false to false, adsAfterPrompt(R.id.btnSubRating))
        // Moving the rating time back seven days is not enough; one more day makes eight, and both
        // ads are then requested.
        preference.ratedTime -= 7 * 24 * 3600 * 1000L
        assertEquals(false to false, adsAsked())
        preference.ratedTime -= 24 * 3600 * 1000L
        assertEquals(true to true, adsAsked())
    }
}
