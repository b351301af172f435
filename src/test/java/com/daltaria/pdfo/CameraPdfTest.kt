package com.daltaria.pdfo

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.ui.camera.CustomCameraActivity
import com.daltaria.pdfo.ui.home.HomeActivity
import com.daltaria.pdfo.ui.pdfcreator.ChoosePhotoMethodDialogFragment
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.itextpdf.text.pdf.PdfReader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 3: a PDF made from camera pictures (issue 7). */
@RunWith(RobolectricTestRunner::class)
class CameraPdfTest {
    private val picture = File("/sdcard/test/wide.jpg")

    @Before
    fun setUp() {
        Host.cleanSdcard()
        Host.grantPermissions()
        Host.jpeg(picture, 800, 600, Color.RED)
        System.setProperty("pdfo.camera.image", picture.path)
    }

    @After
    fun tearDown() {
        System.clearProperty("pdfo.camera.image")
        Host.cleanSdcard()
    }

    private fun badge(camera: Activity) = camera.findViewById<TextView>(R.id.badge_text_view)
        .let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    private fun capture(camera: Activity, count: Int) {
        camera.findViewById<View>(R.id.capture_button).performClick()
        Host.idleUntil { badge(camera) == "$count" }
    }

    private fun camera(): CustomCameraActivity =
        Host.launch<CustomCameraActivity>(Intent(Host.app, CustomCameraActivity::class.java)).also { Host.idleUntil { true } }

    /** Taps the preview and returns the editor it opens (path, page number, pages). */
    private fun openEditor(camera: Activity): Intent {
        camera.findViewById<View>(R.id.image_preview).performClick()
        return shadowOf(camera).nextStartedActivityForResult.intent
    }

    private fun done(camera: Activity): List<String> {
        camera.findViewById<View>(R.id.done_button).performClick()
        assertTrue(camera.isFinishing)
        return CustomCameraActivity.getResult(shadowOf(camera).resultIntent)
    }

    @Test
    fun cameraPicturesBecomeAPdf() {
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        home.findViewById<View>(R.id.create_pdf_button).performClick()
        Host.idleUntil { home.supportFragmentManager.findFragmentByTag(ChoosePhotoMethodDialogFragment.TAG)?.view != null }
        (home.supportFragmentManager.findFragmentByTag(ChoosePhotoMethodDialogFragment.TAG) as DialogFragment)
            .requireView().findViewById<View>(R.id.choose_from_camera).performClick()
        val toCamera = shadowOf(home).nextStartedActivityForResult.intent
        val camera: CustomCameraActivity = Host.launch(toCamera)
        Host.idleUntil { true }

        capture(camera, 1)
        capture(camera, 2)
        val shots = File("/sdcard/PHOTOS_PDFO").listFiles()!!
        assertEquals(2, shots.size)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(shots[0].path, bounds)
        assertEquals(300 to 400, bounds.outWidth to bounds.outHeight) // 800x600 scaled by half, turned portrait
        Host.idleUntil { camera.findViewById<ImageView>(R.id.image_preview).drawable != null }

        val flash = camera.findViewById<ImageView>(R.id.flash_button)
        flash.performClick()
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.drawable).createdFromResId)

        // The editor opens on the last picture with both as pages; deleting that page there leaves one.
        val toEditor = openEditor(camera)
        val paths = toEditor.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS)!!
        assertEquals(2, paths.size)
        assertEquals(paths[1], PhotoEditorActivity.getFilePath(toEditor))
        val editor: PhotoEditorActivity = Host.launch(toEditor)
        assertEquals("Page 2", editor.findViewById<TextView>(R.id.title_text_view).text.toString())
        editor.findViewById<View>(R.id.cancel_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        shadowOf(camera).receiveResult(toEditor, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertEquals("1", badge(camera))

        val taken = done(camera)
        assertEquals(listOf(paths[0]), taken)
        shadowOf(home).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        val creator: PdfCreatorActivity = Host.next(home)
        Host.idleUntil { Host.texts(creator.findViewById(R.id.photo_recycler_view)).contains("Page 1") }

        creator.findViewById<View>(R.id.finish_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.high).performClick()
        val nameDialog = ShadowDialog.getLatestDialog()
        nameDialog.findViewById<EditText>(R.id.name_edit_text).setText("cam")
        nameDialog.findViewById<View>(R.id.btn_confirm).performClick()
        val pdf = File("/sdcard/PDFO/cam.pdf")
        Host.idleUntil { creator.isFinishing }
        assertEquals(1, PdfReader(pdf.path).numberOfPages)
        Host.idleUntil { runBlocking { PdfRepository(Host.app).getAllPdfs().first() }.isNotEmpty() }
        val row = runBlocking { PdfRepository(Host.app).getAllPdfs().first() }.single()
        assertEquals(pdf.path to 1, row.filePath to row.pageCount)
        Host.idleUntil { Host.texts(home.window.decorView).contains("cam.pdf") }
    }
}
