/*
 * Robolectric tests that drive the page viewer, the camera screen and the messaging service
 * through their views, then check the results in real files. twoPagePdf builds a genuine two-page
 * PDF with the app's PdfCreator from a 200×300 JPEG and a 320×180 JPEG. pdfPages reads that file
 * back through PdfEditor's extraction as a list of page sizes, so edits and deletes are checked
 * against what the file holds, not only against the screen. The camera test supplies a fixed
 * picture through the pdfo.camera.image system property, which tearDown clears. The torch test
 * swaps in the CameraInUse shadow and an EZCam that records its calls.
 */
package com.daltaria.pdfo

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.model.PdfQuality
import com.daltaria.pdfo.fcm.PdfyFirebaseMessagingService
import com.daltaria.pdfo.ui.camera.CameraActivity
import com.daltaria.pdfo.ui.detail.PageFragment
import com.daltaria.pdfo.ui.detail.PagesActivity
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import me.aflak.ezcam.EZCam
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 8: the screens nothing starts any more, and the messaging service (issue 12). */
@RunWith(RobolectricTestRunner::class)
class SupersededScreensTest {
    @get:Rule
    val run = Host.CleanRun()

    @After
    fun tearDown() {
        // Clearing the property in an @After method rather than at the end of the camera test
        // means it is removed even when an assertion there fails, so it cannot reach the next
        // test.
        System.clearProperty("pdfo.camera.image")
    }

    /**
     * With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
     * outHeight from the header; a file that cannot be decoded leaves both at -1.
     */
    private fun size(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

    /** A two-page PDF made by the app's own creator: a tall page, then a wide one. */
    private fun twoPagePdf(): Pdf {
        val tall = Host.jpeg(File("/sdcard/test/tall.jpg"), 200, 300, Color.RED)
        val wide = Host.jpeg(File("/sdcard/test/wide.jpg"), 320, 180, Color.BLUE)
        val options = ImageToPDFOptions().apply { imagesUri = mutableListOf(tall, wide); outFileName = "two.pdf" }
        // The creator's stream emits InProgress updates before its outcome; filtering them out
        // makes blockingFirst wait for the final result, and the cast fails the test on anything
        // but Success.
        val made = PdfCreator(Host.app).createPdfFileAsync(options)
            .filter { it !is PdfCreator.CreatePdfResult.InProgress }.blockingFirst() as PdfCreator.CreatePdfResult.Success
        return Pdf(made.filePath, "two.pdf", 0, 2, tall, listOf(tall, wide), PdfQuality.HIGH)
    }

    /**
     * runCatching turns a failed extraction or a non-Success result into null, so a comparison
     * against an expected list is simply false rather than ending the test with an exception.
     */
    private fun pdfPages(pdf: Pdf) = runCatching {
        (PdfEditor(Host.app).convertPdfToImagesAsync(pdf.filePath).filter { it !is PdfEditor.ExtractPdfResult.InProgress }
            .blockingFirst() as PdfEditor.ExtractPdfResult.Success).paths.map { size(it) }
    }.getOrNull()

    @Test
    fun pagesActivityShowsSharesEditsAndDeletesPages() {
        val pdf = twoPagePdf()
        fun pdfPages() = pdfPages(pdf)

        val pages: PagesActivity = Host.launch(PagesActivity.createIntent(Host.app, pdf))
        val counter = pages.findViewById<TextView>(R.id.page_count_text_view)
        // Both the counter and the first page's image are awaited, since the swipe below needs the
        // pager laid out with content; the counter reads position (one-based) over page count.
        Host.idleUntil { counter.text.toString() == "1/2" && pages.findViewById<ImageView>(R.id.page_image_view)?.drawable != null }
        val pager = pages.findViewById<ViewPager>(R.id.view_pager)
        // A leftward drag from 80% to 20% of the pager's width, at a fixed height, is what brings
        // the second page (index 1) into view.
        Host.touch(pager, pager.width * 0.8f to 100f, pager.width * 0.5f to 100f, pager.width * 0.2f to 100f)
        Host.idleUntil { pager.currentItem == 1 }
        assertEquals("2/2", counter.text.toString())

        // The next started activity is the chooser, so the real ACTION_SEND sits inside it under
        // EXTRA_INTENT; the shared JPEG is decoded from its stream to get its size.
        fun shared(): Pair<Int, Int> {
            pages.findViewById<View>(R.id.share_button).performClick()
            val send = shadowOf(pages).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND to "image/jpeg", send.action to send.type)
            val image = Host.app.contentResolver.openInputStream(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { BitmapFactory.decodeStream(it) }
            return image.width to image.height
        }
        assertEquals(320 to 180, shared()) // the shown page, the wide one

        pages.findViewById<View>(R.id.edit_button).performClick()
        // The editor is started for a result, so it is found with nextStartedActivityForResult,
        // not nextStartedActivity; its extras carry page 2 (one-based), the shown page's 320×180
        // image and the PDF's path.
        val edit = shadowOf(pages).nextStartedActivityForResult.intent
        assertEquals(PhotoEditorActivity::class.java.name, edit.component!!.className)
        assertEquals(2, PhotoEditorActivity.getPageNumber(edit))
        assertEquals(320 to 180, size(PhotoEditorActivity.getFilePath(edit)!!))
        assertEquals(pdf.filePath, edit.getStringExtra(PhotoEditorActivity.EXTRA_PDF_FILE_PATH))
        // Edit → rotate → Apply: the page comes back rotated, on screen and in the PDF
        Host.rotateInEditor(pages, edit)
        // Page 2 turns from 320×180 to 180×320 in the file while page 1 stays 200×300, so both the
        // edited page and the untouched one are checked.
        Host.idleUntil { pdfPages() == listOf(200 to 300, 180 to 320) }
        assertEquals(180 to 320, shared())
        // The fragment is picked by pagePosition, as the pager also keeps fragments for
        // neighbouring pages; a drawable taller than it is wide shows the rotated image reached
        // the screen.
        val shown = pages.supportFragmentManager.fragments.filterIsInstance<PageFragment>().single { it.pagePosition == 1 }
        Host.idleUntil { shown.view?.findViewById<ImageView>(R.id.page_image_view)?.drawable?.let { it.intrinsicWidth < it.intrinsicHeight } == true }

        pages.findViewById<View>(R.id.delete_button).performClick()
        // Delete asks for confirmation first, and only the dialog's confirm button removes the
        // shown second page.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        Host.idleUntil { pdfPages() == listOf(200 to 300) } // the tall page stays
    }

    @Test
    fun pagesActivityBeforeItsPagesAreExtracted() {
        // an edit that comes back to a recreated screen, before its pages are extracted again, goes into the PDF
        val pdf = twoPagePdf()
        // A controller is used instead of Host.launch so that this same activity can be recreated
        // in the middle of the edit below.
        val controller = Robolectric.buildActivity(PagesActivity::class.java, PagesActivity.createIntent(Host.app, pdf)).setup()
        Host.idleUntil { controller.get().findViewById<TextView>(R.id.page_count_text_view).text.toString() == "1/2" }
        controller.get().findViewById<View>(R.id.edit_button).performClick()
        val io = TestScheduler() // holds the new extraction back until the result is in
        Host.rotateInEditor(controller.get(), shadowOf(controller.get()).nextStartedActivityForResult.intent) {
            // Set before recreate, so the new screen's extraction is queued on the TestScheduler,
            // which does nothing until triggerActions.
            RxJavaPlugins.setIoSchedulerHandler { io }
            controller.recreate().get()
        }
        // Reset first so later io work in this test uses the normal scheduler again; then the held
        // extraction is released.
        RxJavaPlugins.reset()
        io.triggerActions()
        // Here the first page, shown at start, was the one edited: 200×300 becomes 300×200, and
        // page 2 keeps 320×180.
        Host.idleUntil { pdfPages(pdf) == listOf(300 to 200, 320 to 180) }

        // a file that can't be read: share, delete and edit do nothing
        val broken = File("/sdcard/PDFO/broken.pdf").apply { writeText("not a pdf") }
        val failed: PagesActivity = Host.launch(PagesActivity.createIntent(Host.app, pdf.copy(filePath = broken.path)))
        // Waits until a dialog exists and is no longer showing, then drops earlier activity starts
        // so the check below sees only what the three clicks start.
        Host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        shadowOf(failed).clearNextStartedActivities()
        listOf(R.id.share_button, R.id.delete_button, R.id.edit_button).forEach { failed.findViewById<View>(it).performClick() }
        assertEquals(null, shadowOf(failed).nextStartedActivity)
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun olderCameraTakesPicturesOnceItsSurfaceIsAvailable() {
        val picture = File("/sdcard/test/shot.jpg")
        Host.jpeg(picture, 320, 240, Color.GREEN)
        System.setProperty("pdfo.camera.image", picture.path)
        val camera: CameraActivity = Host.launch(Intent(Host.app, CameraActivity::class.java))
        val texture = camera.findViewById<TextureView>(R.id.camera_texture_view)
        // The surface callback is invoked directly with a 640×480 SurfaceTexture, as the screen
        // waits for it before it can take pictures.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        Host.idleUntil { true }

        val badge = camera.findViewById<TextView>(R.id.badge_text_view)
        camera.findViewById<View>(R.id.capture_button).performClick()
        // The badge counts the pictures taken: it becomes visible reading 1, and reads 2 after the
        // second capture.
        Host.idleUntil { badge.visibility == View.VISIBLE && badge.text.toString() == "1" }
        camera.findViewById<View>(R.id.capture_button).performClick()
        Host.idleUntil { badge.text.toString() == "2" }

        camera.findViewById<View>(R.id.done_button).performClick()
        // Done finishes with a result intent read through CameraActivity.getResult; each saved
        // file must hold exactly the bytes of the fixed picture.
        val paths = CameraActivity.getResult(shadowOf(camera).resultIntent)
        assertEquals(2, paths.size)
        paths.forEach { assertArrayEquals(picture.readBytes(), File(it).readBytes()) }
    }

    /** The device's answer to a torch request while this app holds the camera open. */
    @Implements(CameraManager::class)
    class CameraInUse : ShadowCameraManager() {
        /**
         * Every torch request fails with CAMERA_IN_USE, which the camera screen must survive by
         * resuming its stopped preview.
         */
        @Implementation
        override fun setTorchMode(cameraId: String, enabled: Boolean): Unit = throw CameraAccessException(CameraAccessException.CAMERA_IN_USE)
    }

    @Test
    @Config(shadows = [CameraInUse::class])
    fun olderCameraResumesItsPreviewWhenTheTorchIsRefusedAndIsClosedOnLeaving() {
        // Registers camera 0 with empty characteristics, so the CameraManager lists a camera when
        // the screen sets up.
        shadowOf(Host.app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val camera = controller.get()
        val calls = mutableListOf<String>()
        // The private cam field is swapped by reflection after setup for an EZCam that only
        // records calls, so their order can be checked without camera hardware.
        CameraActivity::class.java.getDeclaredField("cam").apply { isAccessible = true }.set(camera, object : EZCam(camera) {
            override fun stopPreview() { calls += "stop" }
            override fun resumePreview() { calls += "resume" }
            override fun close() { calls += "close" }
        })
        camera.findViewById<View>(R.id.flash_light_button).performClick()
        assertEquals(listOf("stop", "resume"), calls) // the preview runs again
        camera.findViewById<View>(R.id.close_button).performClick()
        // Pause, stop and destroy are driven after the close click; close must be recorded once,
        // after the earlier stop and resume.
        controller.pause().stop().destroy()
        assertEquals(listOf("stop", "resume", "close"), calls) // the camera is let go
    }

    @Test
    fun messagingServiceIsDeclaredAndTakesAMessage() {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(Host.app.packageName)
        // The messaging action is resolved within the app's own package, and single() fails the
        // test if no service or several services match.
        val declared = Host.app.packageManager.queryIntentServices(event, 0).single().serviceInfo
        assertEquals(PdfyFirebaseMessagingService::class.java.name, declared.name)
        val service = Robolectric.buildService(PdfyFirebaseMessagingService::class.java).create().get()
        // Only that handling the message does not throw is checked, as nothing is asserted after
        // the call.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "/topics/news"); putString("title", "hi") }))
    }
}
