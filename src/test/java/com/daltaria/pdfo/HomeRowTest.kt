/*
 * HomeRows makes real PDFs through the creator flow, reads the repository's rows and finds Home's
 * row views by the file name they show. HomeRowTest drives each row action on those rows: open and
 * close, delete, rename, share and quality change. Each test then checks the files on /sdcard, the
 * stored rows and the order of the list. Host.CleanRun empties /sdcard and resets the database
 * before setUp creates two PDFs: alpha with two pages and beta with one. The PDFs must exist
 * before Home is launched, because launching Home waits for a fixed number of rows. Host.idleUntil
 * runs the main looper until the background work has settled.
 */
package com.daltaria.pdfo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.model.PdfQuality
import com.daltaria.pdfo.ui.detail.PdfDetailActivity
import com.daltaria.pdfo.ui.home.HomeActivity
import com.itextpdf.text.pdf.PdfReader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random

/** PDFs made by the app's creator, Home and its rows, as the Home row and PDF detail tests use them. */
object HomeRows {
    /** A JPEG of random pixels, so its JPEG quality shows in its size. */
    fun noisyJpeg(name: String, width: Int, height: Int): String {
        // Seeding with the name's hash gives the same pixels for the same name. OR-ing 0xFF shl 24
        // makes every pixel fully opaque. Noise compresses poorly, so the size of a re-encoded
        // page follows the JPEG quality it was given.
        val random = Random(name.hashCode())
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or (0xFF shl 24) }, width, height, Bitmap.Config.ARGB_8888)
        val file = File("/sdcard/test/$name.jpg").apply { parentFile?.mkdirs() }
        // Quality 95 keeps the source images large, and /sdcard/test is removed by
        // Host.cleanSdcard after each test.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.path
    }

    /** The creator with these page images: Finish, High, the name, as a user makes a PDF. */
    fun createPdf(name: String, vararg images: String): Pdf {
        val creator = GalleryPdfTest.creatorWith(images.toList())
        GalleryPdfTest.finishPdf(creator, R.id.high, name)
        // The wait holds until the creator is finishing and the repository also has the row. The
        // next line then fails if there are zero rows with that name, or more than one.
        Host.idleUntil { creator.isFinishing && rows().any { it.name == "$name.pdf" } }
        return rows().single { it.name == "$name.pdf" }
    }

    /**
     * Blocks until the repository's flow emits, and takes only that first list.
     */
    fun rows(): List<Pdf> = runBlocking { PdfRepository(Host.app).getAllPdfs().first() }

    fun home(rowCount: Int): HomeActivity {
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        // Counts only the row views attached to the recycler. A wrong count fails with "timed out"
        // after the 15 s default.
        Host.idleUntil { names(home).size == rowCount }
        return home
    }

    /**
     * The children come in layout order, which is the top-to-bottom order that names() reports.
     */
    private fun rowViews(home: HomeActivity): List<View> = home.findViewById<RecyclerView>(R.id.pdf_recycler_view)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /** The names the list shows, top to bottom. */
    fun names(home: HomeActivity) = rowViews(home).map { it.findViewById<TextView>(R.id.file_name_text_view).text.toString() }

    /**
     * Fails if no row shows that name, or if more than one does.
     */
    fun row(home: HomeActivity, name: String): View =
        rowViews(home).single { it.findViewById<TextView>(R.id.file_name_text_view).text == name }

    /** The chooser [activity] started last: an ACTION_SEND whose content URI reads back as the file at [path]. */
    fun assertSharesPdf(activity: Activity, path: String) {
        // nextStartedActivity consumes the started intent, so a later call sees the next one, or
        // null.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.daltaria.pdfo.fileprovider", uri.authority)
        // Reading through the content resolver proves that the URI resolves to the same bytes as
        // the file on disk.
        val shared = Host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(File(path).readBytes(), shared)
    }

    /**
     * The reader is closed once its page count has been read.
     */
    fun pageCount(path: String) = PdfReader(path).let { reader -> reader.numberOfPages.also { reader.close() } }

    fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString()

    fun confirmLatestDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
}

@RunWith(RobolectricTestRunner::class)
class HomeRowTest {
    /**
     * The rows as stored right after creation, against which later state is compared field by
     * field.
     */
    private lateinit var a: Pdf
    private lateinit var b: Pdf

    @get:Rule
    val run = Host.CleanRun()

    @Before
    fun setUp() {
        a = HomeRows.createPdf("alpha", HomeRows.noisyJpeg("a1", 160, 120), HomeRows.noisyJpeg("a2", 120, 160))
        // The tests expect beta, the one created later, to be listed above alpha.
        b = HomeRows.createPdf("beta", HomeRows.noisyJpeg("b1", 100, 100))
    }

    private fun click(home: HomeActivity, name: String, button: Int) =
        HomeRows.row(home, name).findViewById<View>(button).performClick()

    @Test
    fun longPressOrSwipeOpensRowTapClosesItThenOpensDetail() {
        val home = HomeRows.home(2)
        // the list pulled down past its top stays as it was
        Host.touch(home.findViewById(R.id.pdf_recycler_view), 100f to 10f, 100f to 150f, 100f to 300f)
        // A predicate that is always true gives one 50 ms looper step, enough for the drag to
        // settle.
        Host.idleUntil { true }
        assertEquals(listOf("beta.pdf", "alpha.pdf"), HomeRows.names(home))
        assertNull(shadowOf(home).nextStartedActivity)
        val row = HomeRows.row(home, "alpha.pdf")
        val swipe = row.findViewById<SwipeRevealLayout>(R.id.swipe_layout)
        val content = row.findViewById<View>(R.id.layout_content)
        val buttons = row.findViewById<View>(R.id.share_button).parent as View

        // A long press opens the row as a swipe does. While the row is open, a tap only closes it
        // and starts nothing.
        content.performLongClick()
        assertTrue(swipe.isOpened)
        assertEquals(View.VISIBLE, buttons.visibility)
        content.performClick()
        assertFalse(swipe.isOpened)
        assertNull(shadowOf(home).nextStartedActivity)

        // A drag from x 300 to x 100 moves leftward and opens the row.
        Host.touch(swipe, 300f to 20f, 200f to 20f, 100f to 20f)
        assertTrue(swipe.isOpened)
        content.performClick()
        assertFalse(swipe.isOpened)
        assertNull(shadowOf(home).nextStartedActivity)

        // Only a tap on a closed row starts the detail screen, for a result, with the PDF path as
        // an extra.
        content.performClick()
        val detail = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(PdfDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(a.filePath, detail.getStringExtra("extra_pdf_path"))
    }

    @Test
    fun deleteRemovesFileImagesAndRow() {
        val home = HomeRows.home(2)
        click(home, "alpha.pdf", R.id.delete_button)
        assertEquals(home.getString(R.string.confirm_delete_file_message), HomeRows.dialogMessage())
        // Confirming the dialog deletes the row's data. The checks below show that the PDF and its
        // page images are gone while beta's files stay.
        HomeRows.confirmLatestDialog()

        Host.idleUntil { HomeRows.names(home) == listOf("beta.pdf") }
        assertFalse(File(a.filePath).exists())
        a.imageUris.forEach { assertFalse(it, File(it).exists()) }
        assertEquals(listOf(b.filePath), HomeRows.rows().map { it.filePath })
        assertTrue(File(b.filePath).exists() && File(b.imageUris[0]).exists())
    }

    @Test
    fun renameRenamesFileAndRow() {
        val home = HomeRows.home(2)
        click(home, "alpha.pdf", R.id.edit_button)
        val nameEdit = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.name_edit_text)
        // The dialog starts with the name without its .pdf extension.
        assertEquals("alpha", nameEdit.text.toString())
        nameEdit.setText("gamma")
        HomeRows.confirmLatestDialog()

        Host.idleUntil { HomeRows.names(home) == listOf("beta.pdf", "gamma.pdf") }
        assertFalse(File(a.filePath).exists())
        assertEquals(2, HomeRows.pageCount("/sdcard/PDFO/gamma.pdf"))
        val renamed = HomeRows.rows().single { it.name == "gamma.pdf" }
        // Only the name and path change: quality, images and every other field equal alpha's.
        assertEquals(a.copy(name = "gamma.pdf", filePath = "/sdcard/PDFO/gamma.pdf"), renamed)
        assertEquals("/sdcard/PDFO/gamma.pdf", HomeRows.row(home, "gamma.pdf").findViewById<TextView>(R.id.path_text_view).text)
    }

    /** An empty or unchanged name does nothing; the other PDF's name shows the override notice and renames nothing. */
    @Test
    fun renameToEmptySameOrTakenNameRenamesNothing() {
        val home = HomeRows.home(2)
        val before = HomeRows.rows().toSet()
        // The three cases are an empty name, the unchanged name, and a name that another PDF
        // already has.
        for (name in listOf("", "alpha", "beta")) {
            click(home, "alpha.pdf", R.id.edit_button)
            val nameDialog = ShadowDialog.getLatestDialog()
            nameDialog.findViewById<EditText>(R.id.name_edit_text).setText(name)
            nameDialog.findViewById<View>(R.id.btn_confirm).performClick()
            // Waits at most 1 s for the name dialog to close.
            Host.idleUntil(1000) { !nameDialog.isShowing }
            if (name == "beta") {
                assertTrue(ShadowDialog.getLatestDialog().isShowing)
                assertEquals(home.getString(R.string.override_file), HomeRows.dialogMessage())
            } else {
                // No new dialog appeared, so the name dialog is still the latest.
                assertTrue(ShadowDialog.getLatestDialog() === nameDialog)
            }
            // The sleep and one looper step give any background work time to start, so the checks
            // below would see a rename had it happened.
            Thread.sleep(300)
            Host.idleUntil { true }
            assertEquals(before, HomeRows.rows().toSet())
            assertTrue(File(a.filePath).exists() && File(b.filePath).exists())
            assertEquals(listOf("beta.pdf", "alpha.pdf"), HomeRows.names(home))
        }
    }

    @Test
    fun shareSendsContentUriOfPdf() {
        val home = HomeRows.home(2)
        click(home, "alpha.pdf", R.id.share_button)
        HomeRows.assertSharesPdf(home, a.filePath)
    }

    @Test
    fun changeQualityRebuildsPdfFromItsImages() {
        val home = HomeRows.home(2)
        val highSize = File(a.filePath).length()
        click(home, "alpha.pdf", R.id.compress_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.low).performClick()

        // The rebuilt row is listed first, so the wait also requires alpha above beta.
        Host.idleUntil { HomeRows.rows().any { it.name == "alpha.pdf" && it.quality == PdfQuality.LOW } && HomeRows.names(home) == listOf("alpha.pdf", "beta.pdf") }
        val rebuilt = HomeRows.rows().single { it.name == "alpha.pdf" }
        assertEquals(a.filePath, rebuilt.filePath)
        assertEquals(a.imageUris, rebuilt.imageUris)
        assertEquals(2, HomeRows.pageCount(a.filePath))
        // The two noisy pages re-encoded at low quality give a smaller file than at high quality.
        assertTrue("${File(a.filePath).length()} < $highSize", File(a.filePath).length() < highSize)
    }

    @Test
    fun changeQualityWithMissingImageShowsCantRecompressAndKeepsAll() {
        val home = HomeRows.home(2)
        val bytes = File(a.filePath).readBytes()
        // With alpha's second page image missing, the PDF cannot be rebuilt from its images.
        File(a.imageUris[1]).delete()
        click(home, "alpha.pdf", R.id.compress_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.low).performClick()

        assertEquals(home.getString(R.string.cant_recompress), HomeRows.dialogMessage())
        Thread.sleep(300)
        Host.idleUntil { true }
        // The PDF keeps its bytes, its first image stays, and the rows and their order are
        // unchanged.
        assertArrayEquals(bytes, File(a.filePath).readBytes())
        assertTrue(File(a.imageUris[0]).exists())
        assertEquals(setOf(a, b), HomeRows.rows().toSet())
        assertEquals(listOf("beta.pdf", "alpha.pdf"), HomeRows.names(home))
    }
}
