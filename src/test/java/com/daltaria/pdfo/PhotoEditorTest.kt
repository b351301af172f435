/*
 * Tests the photo editor that the PDF creator starts for a page, and the editor for a saved PDF's
 * pages, on three 40x30 JPEG pages coloured red, green and blue. setUp launches the creator on
 * those pages. Each test taps a page to start the editor for a result, uses its tools (rotate,
 * crop, filters on one or all pages, delete), and then passes the editor's result back to the
 * creator with handBack. The page shown is told apart by the colour at the middle of the drawn
 * photo view, and an output file by its decoded size and centre colour. The failure tests delete
 * or corrupt inputs and check that progress indicators clear while the editor stays open.
 */
package com.daltaria.pdfo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.data.model.Photo
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.daltaria.pdfo.ui.pdfcreator.PhotosAdapter
import com.daltaria.pdfo.ui.photoeditor.CustomPhotoEditorActivity
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.ui.photoeditor.detail.CustomPhotoDetailFragment
import com.daltaria.pdfo.util.FileUtil
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import me.pqpo.smartcropperlib.view.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import kotlin.math.abs

/** Job 4: the photo editor opened from a page of the creator, which holds three 40x30 pages (red, green, blue). */
@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {
    /**
     * Paths of the three page JPEGs in page order; creator and result paths are compared against
     * them.
     */
    private lateinit var pages: List<String>
    private lateinit var creator: PdfCreatorActivity
    /**
     * The intent the creator last started for a result; handBack must answer this same intent.
     */
    private lateinit var request: Intent

    @get:Rule
    val run = Host.CleanRun()

    @Before
    fun setUp() {
        // Page 1 is red, page 2 green and page 3 blue, so the centre colour tells which page is
        // shown.
        pages = listOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, c -> Host.jpeg(File("/sdcard/test/page${i + 1}.jpg"), 40, 30, c) }
        val photos = pages.map { Photo(FileUtil.uriFromFile(Host.app, File(it)), it) }
        creator = Host.launch(PdfCreatorActivity.createIntent(Host.app, null, listOf(), photos))
        // The creator is ready once its list has a child view for each of the three photos.
        Host.idleUntil { list().childCount == 3 }
    }

    private fun list() = creator.findViewById<RecyclerView>(R.id.photo_recycler_view)
    /**
     * The photo paths in the adapter's current list, which is where the creator's pages end up
     * after a result.
     */
    private fun creatorPaths() = (list().adapter as PhotosAdapter).currentList.map { it.photo.path }
    /**
     * Only texts that begin with "Page" are kept, giving the page labels in list order to check
     * renumbering.
     */
    private fun creatorLabels() = Host.texts(list()).filter { it.startsWith("Page") }

    /** Taps page [n] in the creator and launches the editor it starts for a result. */
    private fun openEditor(n: Int): PhotoEditorActivity {
        // Adapter positions start at 0, so page n is position n - 1.
        list().findViewHolderForAdapterPosition(n - 1)!!.itemView.performClick()
        return launchNext()
    }

    private fun launchNext(): PhotoEditorActivity {
        val started = shadowOf(creator).nextStartedActivityForResult
        // Every edit must be started with the creator's edit request code; the intent is kept so
        // that handBack can answer it.
        assertEquals(PdfCreatorActivity.REQUEST_CODE_EDIT_PHOTO, started.requestCode)
        request = started.intent
        // The editor counts as shown once its photo view draws a non-zero centre pixel.
        return Host.launch<PhotoEditorActivity>(request).also { e -> Host.idleUntil { shownColor(e) != 0 } }
    }

    /** Waits for the editor to finish and hands its result to the creator; gives the result code and data. */
    private fun handBack(editor: Activity): Pair<Int, Intent?> {
        Host.idleUntil { editor.isFinishing }
        val result = shadowOf(editor).resultCode to shadowOf(editor).resultIntent
        // The result is handed to the creator with receiveResult, against the request that the
        // creator made.
        shadowOf(creator).receiveResult(request, result.first, result.second)
        var steps = 0
        // The condition only counts calls and passes on the eleventh check, so the wait covers ten
        // idle rounds whatever the UI shows.
        Host.idleUntil { ++steps > 10 } // the creator's list diffs off the main thread
        return result
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Opens a tool from the bottom bar and waits for its fragment's view [id]. */
    private fun <T : View> tool(a: Activity, button: Int, id: Int): T {
        click(a, button)
        // The tool's view only exists after the click is handled, so the id is looked up again
        // after the wait.
        Host.idleUntil { a.findViewById<View>(id) != null }
        return a.findViewById(id)
    }
    /**
     * Gives the labels of the cancel and done buttons; they read Delete and Done on the page view
     * and Cancel and Apply inside a tool.
     */
    private fun bar(a: Activity) = text(a, R.id.cancel_button) to text(a, R.id.done_button)

    /** The colour in the middle of the photo view, as drawn. */
    private fun shownColor(a: Activity): Int {
        val v = a.findViewById<View>(R.id.photo_view)
        // A view that is not laid out has zero width, and no bitmap can be made at that size, so 0
        // stands for "nothing drawn" in every wait that checks for != 0.
        if (v.width == 0) return 0
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        // The view draws its content into an offscreen bitmap of its own size, and the pixel is
        // read from there.
        v.draw(Canvas(b))
        return b.getPixel(v.width / 2, v.height / 2)
    }

    private fun rgb(c: Int) = listOf(Color.red(c), Color.green(c), Color.blue(c))
    /**
     * Two colours count as near when every channel differs by at most 8, which leaves room for
     * JPEG compression error.
     */
    private fun near(a: Int, b: Int) = rgb(a).zip(rgb(b)).all { (x, y) -> abs(x - y) <= 8 }
    private fun fileColor(path: String) = BitmapFactory.decodeFile(path).let { it.getPixel(it.width / 2, it.height / 2) }
    private fun fileSize(path: String) = BitmapFactory.decodeFile(path).let { it.width to it.height }

    /** A finger put down on [v] at [from], moved and lifted at [to], in view coordinates. */
    private fun drag(v: View, from: FloatArray, to: FloatArray) = Host.touch(v, from[0] to from[1], to[0] to to[1])

    /** A horizontal fling on the detail view's photo, [dx] < 0 to the next page. */
    private fun fling(a: Activity, dx: Float) {
        val v = a.findViewById<View>(R.id.photo_view)
        // The drag is centred on the view: with dx = -200 it runs from 100 px right of the middle
        // to 100 px left of it, a leftward swipe to the next page.
        drag(v, floatArrayOf(v.width / 2f - dx / 2, v.height / 2f), floatArrayOf(v.width / 2f + dx / 2, v.height / 2f))
        Host.idleUntil { true }
    }

    private fun thumbnails(editor: Activity): RecyclerView =
        tool<RecyclerView>(editor, R.id.filter_button, R.id.filter_recycler_view).also { r -> Host.idleUntil { r.childCount == 3 } }

    /** In the crop tool, drags the two left crop points of the 40x30 picture 10 px in: the crop keeps x 10..40. */
    private fun cropLeft(editor: Activity) {
        val crop = tool<CropImageView>(editor, R.id.crop_button, R.id.crop_image_view)
        Host.idleUntil { crop.width > 0 }
        // Maps a point of the 40x30 picture through the image matrix and adds the view's padding,
        // giving the view coordinates that a touch needs.
        fun onView(x: Float, y: Float) = floatArrayOf(x, y).also { crop.imageMatrix.mapPoints(it) }
            .let { floatArrayOf(it[0] + crop.paddingLeft, it[1] + crop.paddingTop) }
        // The top-left point moves to (10, 5) and the bottom-left to (10, 25); the right points
        // stay put, so the crop is 40 - 10 = 30 wide and 30 high.
        drag(crop, onView(0f, 0f), onView(10f, 5f))
        drag(crop, onView(0f, 30f), onView(10f, 25f))
    }

    /** The editor of a PDF's pages (as the PDF detail screen opens it) on page [n] of the three. */
    private fun customEditor(n: Int, pdf: String? = null): CustomPhotoEditorActivity =
        Host.launch<CustomPhotoEditorActivity>(CustomPhotoEditorActivity.createIntent(Host.app, pages[n - 1], n, pages, pdf))
            .also { e -> Host.idleUntil { shownColor(e) != 0 } }

    /** Waits for an edit tool to hand back to the detail view. */
    private fun backToDetail(editor: Activity) = Host.idleUntil(5000) { text(editor, R.id.done_button) == "Done" && shownColor(editor) != 0 }

    @Test
    fun detailShowsThePageAndFlingsMoveBetweenPages() {
        val editor = openEditor(2)
        assertEquals("Page 2", text(editor, R.id.title_text_view))
        // The page view, as opposed to a tool, shows Delete and Done in the bar.
        assertEquals("Delete" to "Done", bar(editor))
        assertTrue(near(Color.GREEN, shownColor(editor)))

        // A fling with dx = -200 moves forward one page.
        fling(editor, -200f)
        assertEquals("Page 3", text(editor, R.id.title_text_view))
        // The title changes at once but the new image is drawn later, hence the wait.
        Host.idleUntil { near(Color.BLUE, shownColor(editor)) }
        fling(editor, -200f)
        // A fling past the last page keeps page 3, and one before the first page keeps page 1, so
        // paging stops at both ends.
        assertEquals("Page 3", text(editor, R.id.title_text_view))

        fling(editor, 200f)
        fling(editor, 200f)
        assertEquals("Page 1", text(editor, R.id.title_text_view))
        Host.idleUntil { near(Color.RED, shownColor(editor)) }
        fling(editor, 200f)
        assertEquals("Page 1", text(editor, R.id.title_text_view))
    }

    @Test
    fun rotateAppliesARotatedJpegAndTheCreatorReopensOnThatPage() {
        val editor = openEditor(2)
        tool<View>(editor, R.id.rotation_button, R.id.rotate_button)
        assertEquals("Cancel" to "Apply", bar(editor))
        assertEquals("0°", text(editor, R.id.rotation_text_view))
        click(editor, R.id.rotate_button)
        // A rotation step shows as a bare number, while the unturned state shows "0°".
        assertEquals("90", text(editor, R.id.rotation_text_view))
        // The preview turns the photo view itself by 90 degrees.
        assertEquals(90f, editor.findViewById<View>(R.id.photo_view).rotation)
        click(editor, R.id.done_button)

        val (code, data) = handBack(editor)
        assertEquals(Activity.RESULT_OK, code)
        val rotated = PhotoEditorActivity.getFilePath(data)!!
        // A 40x30 page turned 90 degrees is written as 30x40.
        assertEquals(30 to 40, fileSize(rotated))
        assertEquals(listOf(pages[0], rotated, pages[2]), creatorPaths())
        // After the result the creator starts the editor again, on the edited page and with the
        // updated path list.
        val again = shadowOf(creator).nextStartedActivityForResult.intent
        assertEquals(rotated, again.getStringExtra(PhotoEditorActivity.EXTRA_PHOTO_PATH))
        assertEquals(2, again.getIntExtra(PhotoEditorActivity.EXTRA_PAGE_NUMBER, 0))
        assertEquals(creatorPaths(), again.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS))
    }

    @Test
    fun cropAppliesTheCroppedJpeg() {
        val editor = openEditor(1)
        cropLeft(editor)
        click(editor, R.id.done_button)

        val (_, data) = handBack(editor)
        val cropped = PhotoEditorActivity.getFilePath(data)!!
        // The crop keeps x from 10 to 40 over the full height, so the file is 30x30.
        assertEquals(30 to 30, fileSize(cropped))
        assertEquals(listOf(cropped, pages[1], pages[2]), creatorPaths())
    }

    @Test
    fun grayScaleOnOnePageWritesAGrayJpegForThatPage() {
        val editor = openEditor(1)
        val thumbnails = thumbnails(editor)
        assertEquals(listOf("None", "GrayScale", "Brighten"), Host.texts(thumbnails))
        thumbnails.getChildAt(1).performClick()
        // A gray pixel has equal red, green and blue, so one distinct channel value means the
        // filtered image is drawn.
        Host.idleUntil { shownColor(editor).let { it != 0 && rgb(it).toSet().size == 1 } } // 0: nothing drawn yet
        click(editor, R.id.done_button)

        val (_, data) = handBack(editor)
        val gray = PhotoEditorActivity.getFilePath(data)!!
        val (r, g, b) = rgb(fileColor(gray))
        // The red page comes out gray, with each channel within 3 of 76.
        assertTrue("$r $g $b", r == g && g == b && abs(r - 76) <= 3)
        assertEquals(listOf(gray, pages[1], pages[2]), creatorPaths())
        assertEquals(gray, shadowOf(creator).nextStartedActivityForResult.intent.getStringExtra(PhotoEditorActivity.EXTRA_PHOTO_PATH))
    }

    @Test
    fun brightenOnAllPagesFiltersEveryPageAndTheCreatorReopensOnTheSamePage() {
        val editor = openEditor(3)
        val thumbnails = thumbnails(editor)
        // The all-pages switch is pressed before the filter is chosen, so Brighten applies to
        // every page.
        click(editor, R.id.all_page_button)
        thumbnails.getChildAt(2).performClick()
        click(editor, R.id.done_button)

        val (code, data) = handBack(editor)
        // An all-pages edit returns result code 6969 instead of RESULT_OK, with the filtered paths
        // as data.
        assertEquals(6969, code)
        val filtered = PhotoEditorActivity.getAllPagesEdit(data)
        assertEquals(3, filtered.size)
        // contrast 1.5 around 128, then +30: a full channel stays full, an empty one becomes 30
        filtered.zip(listOf(Color.rgb(255, 30, 30), Color.rgb(30, 255, 30), Color.rgb(30, 30, 255))).forEach { (path, color) ->
            assertTrue(rgb(fileColor(path)).toString(), near(color, fileColor(path)))
        }
        // Every path in the creator is replaced by its filtered file.
        assertEquals(filtered, creatorPaths())
        val again = shadowOf(creator).nextStartedActivityForResult.intent
        assertEquals(filtered[2], again.getStringExtra(PhotoEditorActivity.EXTRA_PHOTO_PATH))
        // The creator reopens on page 3, the page the editor was opened on.
        assertEquals(3, again.getIntExtra(PhotoEditorActivity.EXTRA_PAGE_NUMBER, 0))
        assertEquals(filtered, again.getStringArrayListExtra(PhotoEditorActivity.EXTRA_IMAGE_PATHS))
    }

    @Test
    fun deleteConfirmedDropsThePageAndTheCreatorRenumbers() {
        val editor = openEditor(2)
        // On the page view the cancel button is Delete; it asks first, and the dialog's confirm
        // button carries out the delete.
        click(editor, R.id.cancel_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()

        val (code, data) = handBack(editor)
        // A delete returns result code 1 and the one-based number of the deleted page.
        assertEquals(1, code)
        assertEquals(2, PhotoEditorActivity.getDeletePageNumber(data))
        assertEquals(listOf(pages[0], pages[2]), creatorPaths())
        assertEquals(listOf("Page 1", "Page 2"), creatorLabels())
        // The deleted page's JPEG is removed from disk as well.
        assertFalse(File(pages[1]).exists())
    }

    @Test
    fun cancelInAToolReturnsToTheDetailViewWithoutAChange() {
        val editor = openEditor(2)
        // Each pair is a tool's button and a view that only that tool shows; the view is pressed
        // once before the cancel.
        listOf(R.id.rotation_button to R.id.rotate_button, R.id.crop_button to R.id.crop_image_view, R.id.filter_button to R.id.all_page_button).forEach { (button, press) ->
            tool<View>(editor, button, press).performClick()
            click(editor, R.id.cancel_button)
            // The tool counts as gone when its view no longer exists and the page is drawn again.
            Host.idleUntil { editor.findViewById<View>(press) == null && shownColor(editor) != 0 }
            assertEquals("Delete" to "Done", bar(editor))
            assertEquals("Page 2", text(editor, R.id.title_text_view))
            assertTrue(near(Color.GREEN, shownColor(editor)))
            assertFalse(editor.isFinishing)
        }
        click(editor, R.id.done_button)
        val (code, data) = handBack(editor)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(pages[1], PhotoEditorActivity.getFilePath(data))
        assertEquals(pages, creatorPaths())
        // No file appears under PHOTOS_PDFO when every tool was cancelled; list() gives null if
        // the folder was never made, hence isNullOrEmpty.
        assertTrue(File("/sdcard/PHOTOS_PDFO").list().isNullOrEmpty())
    }

    @Test
    fun rotationStepsCycleThroughNinetyToThreeSixtyAndResetMeansUnturned() {
        val editor = openEditor(1)
        tool<View>(editor, R.id.rotation_button, R.id.rotate_button)
        // Five taps give 90, 180, 270, 360 and then 90 again: 360 is shown before the count wraps,
        // not 0.
        val shown = (1..5).map { click(editor, R.id.rotate_button); text(editor, R.id.rotation_text_view) }
        assertEquals(listOf("90", "180", "270", "360", "90"), shown)
        click(editor, R.id.reset_button)
        assertEquals("0°", text(editor, R.id.rotation_text_view))
        assertEquals(0f, editor.findViewById<View>(R.id.photo_view).rotation)
        click(editor, R.id.done_button)
        val (_, data) = handBack(editor)
        // After a reset the saved file keeps the original 40x30.
        assertEquals(40 to 30, fileSize(PhotoEditorActivity.getFilePath(data)!!))
    }

    @Test
    fun editsAndDeletesGoToThePageFlungToOnOneBasedNumbers() {
        val editor = openEditor(1)
        // The editor is flung from page 1 to page 2 before the edit, so the rotation lands on the
        // second page.
        fling(editor, -200f)
        tool<View>(editor, R.id.rotation_button, R.id.rotate_button)
        click(editor, R.id.rotate_button)
        click(editor, R.id.done_button)
        val (_, data) = handBack(editor)
        val rotated = PhotoEditorActivity.getFilePath(data)!!
        // Page numbers in results are one-based, so the second page is 2.
        assertEquals(2, PhotoEditorActivity.getPageNumber(data))
        assertEquals(listOf(pages[0], rotated, pages[2]), creatorPaths())

        // the creator reopened the editor on page 2; fling on to the last page and delete it
        val again = launchNext()
        assertEquals("Page 2", text(again, R.id.title_text_view))
        // From page 2 one fling reaches page 3, which is then deleted; the creator keeps page 1
        // and the rotated page and numbers them 1 and 2.
        fling(again, -200f)
        click(again, R.id.cancel_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        handBack(again)
        assertEquals(listOf(pages[0], rotated), creatorPaths())
        assertEquals(listOf("Page 1", "Page 2"), creatorLabels())
    }

    @Test
    fun bothEditorsKeepTheirPageListWhenTheDeviceTurns() {
        // Both editors get the same arguments, page 2 of the three pages, and each must keep its
        // page list when rebuilt.
        listOf(PhotoEditorActivity.createIntent(Host.app, pages[1], 2, pages), CustomPhotoEditorActivity.createIntent(Host.app, pages[1], 2, pages)).forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().recreate()
            val editor = controller.get()
            Host.idleUntil { shownColor(editor) != 0 }
            // Three flings from page 2 still stop at page 3; the blue image there shows that the
            // rebuilt editor kept all three pages.
            repeat(3) { fling(editor, -200f) }
            assertEquals("Page 3", text(editor, R.id.title_text_view))
            Host.idleUntil(5000) { near(Color.BLUE, shownColor(editor)) }
        }
    }

    @Test
    fun theDetailFragmentsIntentOpensTheEditorThatHostsIt() {
        // The intent from the detail fragment's createIntent must start CustomPhotoEditorActivity,
        // or the typed launch fails.
        val editor: CustomPhotoEditorActivity = Host.launch(CustomPhotoDetailFragment.createIntent(Host.app, pages[1], 2, pages))
        Host.idleUntil { shownColor(editor) != 0 }
        assertEquals("Page 2", text(editor, R.id.title_text_view))
        assertTrue(near(Color.GREEN, shownColor(editor)))
    }

    @Test
    fun aPdfSavedAfterAnAllPagesFilterKeepsACropMadeOnAnotherPage() {
        // The PDF path passed to the editor is the file that is written when the editor finishes.
        val pdf = "/sdcard/PDFO/doc.pdf"
        val editor = customEditor(2, pdf)
        val thumbnails = thumbnails(editor)
        click(editor, R.id.all_page_button)
        // Child 1 is GrayScale, applied to all pages, and after it comes a crop on page 2 alone.
        thumbnails.getChildAt(1).performClick()
        click(editor, R.id.done_button)
        backToDetail(editor)
        cropLeft(editor)
        click(editor, R.id.done_button)
        backToDetail(editor)
        fling(editor, -200f)
        // Done is pressed on page 3, from the page view, to save the PDF.
        click(editor, R.id.done_button)
        Host.idleUntil { editor.isFinishing }
        val reader = PdfReader(pdf)
        val sizes = (1..reader.numberOfPages).map { n ->
            val images = reader.getPageN(n).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT)
            images.getAsStream(images.keys.single()).let { it.getAsNumber(PdfName.WIDTH).intValue() to it.getAsNumber(PdfName.HEIGHT).intValue() }
        }
        reader.close()
        // Only page 2 is 30x30: the crop made after the all-pages filter survives the save, and
        // the other pages keep 40x30.
        assertEquals(listOf(40 to 30, 30 to 30, 40 to 30), sizes)
    }

    @Test
    fun aRotationThatFailsHidesItsProgressBar() {
        val editor = openEditor(1)
        tool<View>(editor, R.id.rotation_button, R.id.rotate_button).performClick()
        // The source is deleted after the rotation is set, so applying it fails when the file is
        // read.
        File(pages[0]).delete()
        click(editor, R.id.done_button)
        // The progress bar shows as soon as Done is pressed and must be hidden again after the
        // failure, with the editor still open.
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.progress_bar).visibility)
        Host.idleUntil(5000) { editor.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertFalse(editor.isFinishing)
    }

    @Test
    fun anAllPagesFilterThatFailsOnAPageClosesItsProgressDialog() {
        // two large pages keep the run going until its dialog shows; the third is no picture
        Host.jpeg(File(pages[0]), 2000, 1500, Color.RED)
        Host.jpeg(File(pages[1]), 2000, 1500, Color.GREEN)
        File(pages[2]).writeText("not a picture")
        // Both editors are checked the same way: the one the creator opens and the one for a PDF's
        // pages.
        listOf({ openEditor(1) }, { customEditor(1) }).forEach { open ->
            val editor = open()
            val thumbnails = thumbnails(editor)
            click(editor, R.id.all_page_button)
            thumbnails.getChildAt(1).performClick()
            click(editor, R.id.done_button)
            // First the wait is for the progress dialog to show, then for it to be dismissed after
            // the third page fails.
            Host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            Host.idleUntil(5000) { !ShadowDialog.getLatestDialog().isShowing }
            assertFalse(editor.isFinishing)
        }
    }

    @Test
    fun anAllPagesFilterWhosePagesCannotBeSavedLeavesEachPageOnItsImage() {
        val editor = customEditor(2)
        val thumbnails = thumbnails(editor)
        // A plain file takes the place of the PHOTOS_PDFO folder, so no file can be created inside
        // it.
        File("/sdcard/PHOTOS_PDFO").apply { deleteRecursively(); writeText("") }
        click(editor, R.id.all_page_button)
        thumbnails.getChildAt(1).performClick()
        click(editor, R.id.done_button)
        backToDetail(editor)
        // The pages still show their original images after the failed save, with page 2 green and
        // page 3 blue.
        assertTrue(near(Color.GREEN, shownColor(editor)))
        fling(editor, -200f)
        assertEquals("Page 3", text(editor, R.id.title_text_view))
        Host.idleUntil { near(Color.BLUE, shownColor(editor)) }
    }
}
