/*
 * Drives the camera path end to end under Robolectric. Home opens CustomCameraActivity, each
 * capture lands as a file under /sdcard/PHOTOS_PDFO, tapping the preview starts
 * PhotoEditorActivity, and Done hands the kept paths back to Home, which opens PdfCreatorActivity.
 * setUp writes an 800x600 red JPEG and sets the pdfo.camera.image system property to its path, and
 * tearDown clears that property. The private helpers read the count badge, wait for captures,
 * fetch the editor intent and collect Done's result. Results between activities are delivered by
 * hand with receiveResult, and each test then checks the files, intents, views, PDF and repository
 * rows.
 */
package com.daltaria.pdfo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.ui.camera.CustomCameraActivity
import com.daltaria.pdfo.ui.home.HomeActivity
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
import org.junit.Rule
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
    /**
     * Shared by every test: setUp writes it landscape, and the permission test overwrites it as
     * portrait to check that no turn happens.
     */
    private val picture = File("/sdcard/test/wide.jpg")

    @get:Rule
    val run = Host.CleanRun()

    @Before
    fun setUp() {
        Host.jpeg(picture, 800, 600, Color.RED)
        // Set before any test launches the camera, since every test starts it after setUp.
        System.setProperty("pdfo.camera.image", picture.path)
    }

    @After
    fun tearDown() {
        // A system property lives for the whole JVM, so it is cleared to keep it from leaking into
        // other test classes.
        System.clearProperty("pdfo.camera.image")
    }

    /**
     * A hidden badge reads as "", so "" means no pictures are held and "2" means two are.
     */
    private fun badge(camera: Activity) = camera.findViewById<TextView>(R.id.badge_text_view)
        .let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    private fun capture(camera: Activity, count: Int) {
        camera.findViewById<View>(R.id.capture_button).performClick()
        // Polls until the badge shows count, so the click's saving work has finished before the
        // next step reads files or captures again.
        Host.idleUntil { badge(camera) == "$count" }
    }

    private fun camera(): CustomCameraActivity =
        Host.launch<CustomCameraActivity>(Intent(Host.app, CustomCameraActivity::class.java)).also { Host.idleUntil { true } }

    /** Home's create button, then "camera" in the bottom sheet: the intent Home starts. */
    private fun cameraFromHome(home: HomeActivity): Intent = Host.choosePhotos(home, R.id.create_pdf_button, R.id.choose_from_camera)

    /** Taps the preview and returns the editor it opens (path, page number, pages). */
    private fun openEditor(camera: Activity): Intent {
        camera.findViewById<View>(R.id.image_preview).performClick()
        // The editor is started for a result, so its intent is taken from the next
        // started-for-result record; the activity itself is not launched here.
        return shadowOf(camera).nextStartedActivityForResult.intent
    }

    private fun done(camera: Activity): List<String> {
        camera.findViewById<View>(R.id.done_button).performClick()
        // Done must finish the camera. getResult then reads the kept paths out of the result
        // intent.
        assertTrue(camera.isFinishing)
        return CustomCameraActivity.getResult(shadowOf(camera).resultIntent)
    }

    @Test
    fun cameraPicturesBecomeAPdf() {
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        val toCamera = cameraFromHome(home)
        val camera: CustomCameraActivity = Host.launch(toCamera)
        Host.idleUntil { true }

        (1..3).forEach { capture(camera, it) }
        // Each capture is written to its own file, so three clicks give three files.
        val shots = File("/sdcard/PHOTOS_PDFO").listFiles()!!
        assertEquals(3, shots.size)
        // Bounds-only decoding reads the saved size without loading any pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(shots[0].path, bounds)
        assertEquals(300 to 400, bounds.outWidth to bounds.outHeight) // 800x600 scaled by half, turned portrait
        // Waits until the preview shows a shot before the flash button is toggled.
        Host.idleUntil { camera.findViewById<ImageView>(R.id.image_preview).drawable != null }

        val flash = camera.findViewById<ImageView>(R.id.flash_button)
        flash.performClick()
        // Each click toggles the icon, so the second click returns it to off; createdFromResId
        // shows which drawable resource is set.
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.drawable).createdFromResId)

        // The editor opens on the last picture with all as pages; deleting that page there leaves two.
        val toEditor = openEditor(camera)
        val paths = toEditor.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS)!!
        assertEquals(3, paths.size)
        // The editor is opened on the path of the last shot, the third of the three.
        assertEquals(paths[2], PhotoEditorActivity.getFilePath(toEditor))
        val editor: PhotoEditorActivity = Host.launch(toEditor)
        // Page numbers are 1-based, so the last of three pictures reads "Page 3".
        assertEquals("Page 3", editor.findViewById<TextView>(R.id.title_text_view).text.toString())
        editor.findViewById<View>(R.id.cancel_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        // Robolectric does not pass results between activities by itself, so the editor's result
        // code and intent are handed to the camera here.
        shadowOf(camera).receiveResult(toEditor, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertEquals("2", badge(camera))

        // Done returns the first two paths in capture order, with the deleted third one gone.
        assertEquals(paths.take(2), done(camera))
        shadowOf(home).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        val creator: PdfCreatorActivity = Host.next(home)
        // The creator loads its pages asynchronously, so the test waits until both labels are on
        // screen.
        Host.idleUntil { Host.texts(creator.findViewById(R.id.photo_recycler_view)).containsAll(listOf("Page 1", "Page 2")) }

        creator.findViewById<View>(R.id.finish_button).performClick()
        // This is the same flow as GalleryPdfTest.finishPdf: High quality, then the name "cam",
        // then OK.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.high).performClick()
        val nameDialog = ShadowDialog.getLatestDialog()
        nameDialog.findViewById<EditText>(R.id.name_edit_text).setText("cam")
        nameDialog.findViewById<View>(R.id.btn_confirm).performClick()
        // The PDF is written under /sdcard/PDFO using the typed name plus ".pdf".
        val pdf = File("/sdcard/PDFO/cam.pdf")
        Host.idleUntil { creator.isFinishing }
        assertEquals(2, PdfReader(pdf.path).numberOfPages)
        // The repository row and Home's list update only after the creator finishes, so each one
        // is polled.
        Host.idleUntil { runBlocking { PdfRepository(Host.app).getAllPdfs().first() }.any { it.filePath == pdf.path && it.pageCount == 2 } }
        Host.idleUntil { Host.texts(home.window.decorView).contains("cam.pdf") }
    }

    @Test
    fun cameraTakesPicturesOnlyWhileStartedWithPermission() {
        // Denied first, so the capture click that follows must not take a picture.
        shadowOf(Host.app).denyPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(CustomCameraActivity::class.java).setup()
        val camera = controller.get()
        camera.findViewById<View>(R.id.capture_button).performClick()
        repeat(20) { Host.idleUntil { true } } // time enough for a picture to be saved, were one taken
        assertEquals("", badge(camera))
        val ask = shadowOf(camera).lastRequestedPermission
        // The camera asked for exactly one permission, CAMERA.
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // Earlier starts are dropped, so the null check below sees only what the preview tap
        // starts.
        shadowOf(camera).clearNextStartedActivities()
        camera.findViewById<View>(R.id.image_preview).performClick()
        assertNull(shadowOf(camera).nextStartedActivityForResult) // no picture, no editor

        Host.grantPermissions() // the user grants: the camera starts
        // The grant is delivered by calling onRequestPermissionsResult directly with the recorded
        // request code.
        camera.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Overwritten as portrait 600x800, so the saved size shows whether any turn happened.
        Host.jpeg(picture, 600, 800, Color.RED)
        capture(camera, 1)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // single() also proves that the click made while permission was denied saved nothing.
        BitmapFactory.decodeFile(File("/sdcard/PHOTOS_PDFO").listFiles()!!.single().path, bounds)
        assertEquals(300 to 400, bounds.outWidth to bounds.outHeight) // already portrait: not turned

        // Once the activity is stopped, a capture click must save nothing, so the badge stays at
        // "1".
        controller.stop()
        camera.findViewById<View>(R.id.capture_button).performClick()
        repeat(20) { Host.idleUntil { true } } // time enough for a picture to be saved, were one taken
        assertEquals("1", badge(camera))
        controller.start() // started again, with the permission held
        Host.idleUntil { true }
        // A second capture after the restart proves the camera was opened again.
        capture(camera, 2)
    }

    @Test
    fun doneWithoutPicturesOpensAnEmptyCreator() {
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        val toCamera = cameraFromHome(home)
        val camera: CustomCameraActivity = Host.launch(toCamera)
        // With no shots, Done returns an empty list, and Home still opens the creator from it.
        assertEquals(emptyList<String>(), done(camera))
        shadowOf(home).receiveResult(toCamera, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val creator: PdfCreatorActivity = Host.next(home)
        Host.idleUntil { true }
        assertEquals(0, creator.findViewById<RecyclerView>(R.id.photo_recycler_view).adapter!!.itemCount)
        creator.findViewById<View>(R.id.finish_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.high).performClick()
        // Finishing with no pages shows this message instead of the name dialog.
        assertEquals("Please select photos first.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())
    }

    @Test
    fun pagesDeletedInTheEditorLeaveTheCamera() {
        val camera = camera()
        (1..3).forEach { capture(camera, it) }
        val toEditor = openEditor(camera)
        val paths = toEditor.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS)!!
        // Sends the result the editor returns on a deletion: result code 1 with DELETE_PAGE_NO set
        // to the 1-based page.
        fun delete(from: Intent, page: Int) =
            shadowOf(camera).receiveResult(from, 1, Intent().putExtra(PhotoEditorActivity.DELETE_PAGE_NO, page))

        // Deleting page 1 of three makes the camera reopen the editor on its new last page, page
        // 2, with paths[0] removed.
        delete(toEditor, 1)
        assertEquals("2", badge(camera))
        val reopened = shadowOf(camera).nextStartedActivityForResult.intent // on the new last page
        assertEquals(paths.drop(1), reopened.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS))
        assertEquals(paths[2] to 2, PhotoEditorActivity.getFilePath(reopened) to PhotoEditorActivity.getPageNumber(reopened))
        // Deleting page 2 of paths[1] and paths[2] leaves only paths[1].
        delete(reopened, 2)
        val last = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(listOf(paths[1]), last.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS))
        delete(last, 1)
        // Removing the only remaining page clears the badge and the preview, and no editor opens
        // again.
        assertEquals("", badge(camera))
        assertNull(camera.findViewById<ImageView>(R.id.image_preview).drawable)
        assertNull(shadowOf(camera).nextStartedActivityForResult)
        assertEquals(emptyList<String>(), done(camera))
    }

    @Test
    fun editsInTheEditorReplaceTheCameraPaths() {
        val camera = camera()
        capture(camera, 1)
        capture(camera, 2)
        // Rotating the last page hands back a new path for page 2; the editor is opened again on it.
        val toEditor = openEditor(camera)
        // Page 1's path is kept, to check later that rotating page 2 leaves it untouched.
        val first = toEditor.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS)!![0]
        val rotated = PhotoEditorActivity.getFilePath(Host.rotateInEditor(camera, toEditor))!!
        val reopened = shadowOf(camera).nextStartedActivityForResult.intent
        // The rotated page gets a new path, which takes page 2's place while page 1 stays as it
        // was.
        assertEquals(rotated to 2, PhotoEditorActivity.getFilePath(reopened) to PhotoEditorActivity.getPageNumber(reopened))
        assertEquals(listOf(first, rotated), reopened.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS))

        // The "None" filter applied to all pages comes back as result 6969 with every page's new path.
        val filtering: PhotoEditorActivity = Host.launch(reopened)
        // Opens the filter list and waits for its "None" entry before pressing Done.
        filtering.findViewById<View>(R.id.filter_button).performClick()
        Host.idleUntil { filtering.findViewById<View>(R.id.filter_recycler_view)?.let { "None" in Host.texts(it) } == true }
        filtering.findViewById<View>(R.id.done_button).performClick()
        Host.idleUntil { filtering.isFinishing }
        assertEquals(6969, shadowOf(filtering).resultCode)
        shadowOf(camera).receiveResult(reopened, 6969, shadowOf(filtering).resultIntent)
        val filtered = PhotoEditorActivity.getAllPagesEdit(shadowOf(filtering).resultIntent)
        assertEquals(2, filtered.size)
        // Even "None" rewrites every page, so no path from before the filter survives.
        assertTrue(filtered.intersect(listOf(first, rotated)).isEmpty())
        val again = shadowOf(camera).nextStartedActivityForResult.intent
        // The camera reopens on page 2 of the filtered set, and Done then returns all the filtered
        // paths in order.
        assertEquals(filtered[1] to 2, PhotoEditorActivity.getFilePath(again) to PhotoEditorActivity.getPageNumber(again))
        assertEquals(filtered, done(camera))
    }
}
