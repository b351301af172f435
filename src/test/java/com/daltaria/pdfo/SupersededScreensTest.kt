package com.daltaria.pdfo

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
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
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 8: the screens nothing starts any more, and the messaging service (issue 12). */
@RunWith(RobolectricTestRunner::class)
class SupersededScreensTest {
    @get:Rule
    val run = Host.CleanRun()

    @After
    fun tearDown() {
        System.clearProperty("pdfo.camera.image")
    }

    private fun size(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

    @Test
    fun pagesActivityShowsSharesEditsAndDeletesPages() {
        // A two-page PDF made by the app's own creator: a tall page, then a wide one.
        val tall = Host.jpeg(File("/sdcard/test/tall.jpg"), 200, 300, Color.RED)
        val wide = Host.jpeg(File("/sdcard/test/wide.jpg"), 320, 180, Color.BLUE)
        val options = ImageToPDFOptions().apply { imagesUri = mutableListOf(tall, wide); outFileName = "two.pdf" }
        val made = PdfCreator(Host.app).createPdfFileAsync(options)
            .filter { it !is PdfCreator.CreatePdfResult.InProgress }.blockingFirst() as PdfCreator.CreatePdfResult.Success
        val pdf = Pdf(made.filePath, "two.pdf", 0, 2, tall, listOf(tall, wide), PdfQuality.HIGH)
        fun pdfPages() = runCatching {
            (PdfEditor(Host.app).convertPdfToImagesAsync(pdf.filePath).filter { it !is PdfEditor.ExtractPdfResult.InProgress }
                .blockingFirst() as PdfEditor.ExtractPdfResult.Success).paths.map { size(it) }
        }.getOrNull()

        val pages: PagesActivity = Host.launch(PagesActivity.createIntent(Host.app, pdf))
        val counter = pages.findViewById<TextView>(R.id.page_count_text_view)
        Host.idleUntil { counter.text.toString() == "1/2" && pages.findViewById<ImageView>(R.id.page_image_view)?.drawable != null }
        val pager = pages.findViewById<ViewPager>(R.id.view_pager)
        Host.touch(pager, pager.width * 0.8f to 100f, pager.width * 0.5f to 100f, pager.width * 0.2f to 100f)
        Host.idleUntil { pager.currentItem == 1 }
        assertEquals("2/2", counter.text.toString())

        fun shared(): Pair<Int, Int> {
            pages.findViewById<View>(R.id.share_button).performClick()
            val send = shadowOf(pages).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND to "image/jpeg", send.action to send.type)
            val image = Host.app.contentResolver.openInputStream(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { BitmapFactory.decodeStream(it) }
            return image.width to image.height
        }
        assertEquals(320 to 180, shared()) // the shown page, the wide one

        pages.findViewById<View>(R.id.edit_button).performClick()
        val edit = shadowOf(pages).nextStartedActivityForResult.intent
        assertEquals(PhotoEditorActivity::class.java.name, edit.component!!.className)
        assertEquals(2, PhotoEditorActivity.getPageNumber(edit))
        assertEquals(320 to 180, size(PhotoEditorActivity.getFilePath(edit)!!))
        assertEquals(pdf.filePath, edit.getStringExtra(PhotoEditorActivity.EXTRA_PDF_FILE_PATH))
        // Edit → rotate → Apply: the page comes back rotated, on screen and in the PDF
        Host.rotateInEditor(pages, edit)
        Host.idleUntil { pdfPages() == listOf(200 to 300, 180 to 320) }
        assertEquals(180 to 320, shared())
        val shown = pages.supportFragmentManager.fragments.filterIsInstance<PageFragment>().single { it.pagePosition == 1 }
        Host.idleUntil { shown.view?.findViewById<ImageView>(R.id.page_image_view)?.drawable?.let { it.intrinsicWidth < it.intrinsicHeight } == true }

        pages.findViewById<View>(R.id.delete_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        Host.idleUntil { pdfPages() == listOf(200 to 300) } // the tall page stays
    }

    @Test
    fun olderCameraTakesPicturesOnceItsSurfaceIsAvailable() {
        val picture = File("/sdcard/test/shot.jpg")
        Host.jpeg(picture, 320, 240, Color.GREEN)
        System.setProperty("pdfo.camera.image", picture.path)
        val camera: CameraActivity = Host.launch(Intent(Host.app, CameraActivity::class.java))
        val texture = camera.findViewById<TextureView>(R.id.camera_texture_view)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        Host.idleUntil { true }

        val badge = camera.findViewById<TextView>(R.id.badge_text_view)
        camera.findViewById<View>(R.id.capture_button).performClick()
        Host.idleUntil { badge.visibility == View.VISIBLE && badge.text.toString() == "1" }
        camera.findViewById<View>(R.id.capture_button).performClick()
        Host.idleUntil { badge.text.toString() == "2" }

        camera.findViewById<View>(R.id.done_button).performClick()
        val paths = CameraActivity.getResult(shadowOf(camera).resultIntent)
        assertEquals(2, paths.size)
        paths.forEach { assertArrayEquals(picture.readBytes(), File(it).readBytes()) }
    }

    @Test
    fun messagingServiceIsDeclaredAndTakesAMessage() {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(Host.app.packageName)
        val declared = Host.app.packageManager.queryIntentServices(event, 0).single().serviceInfo
        assertEquals(PdfyFirebaseMessagingService::class.java.name, declared.name)
        val service = Robolectric.buildService(PdfyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "/topics/news"); putString("title", "hi") }))
    }
}
