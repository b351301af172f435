/*
 * Drives the PDF detail screen as Home opens it, on a PDF that HomeRows builds from one to three
 * JPEG pages. The tests check the title and page counter, sharing, deleting pages and editing a
 * page. Each page image has its own size, so pageImages can read back from the saved file which
 * pages are left and in what order, and compare them with sizes. Host supplies launching, touches
 * and idle waits, and HomeRows supplies the stored rows and dialogs; the CleanRun rule wraps each
 * test.
 */
package com.daltaria.pdfo

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.ui.detail.PdfDetailActivity
import com.daltaria.pdfo.ui.photoeditor.CustomPhotoEditorActivity
import com.github.barteksc.pdfviewer.PDFView
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfDetailTest {
    /** Page images of distinct sizes, so each PDF page can be told by its image. */
    private val sizes = listOf(60 to 40, 30 to 50, 45 to 45)

    @get:Rule
    val run = Host.CleanRun()

    /**
     * Writes pages p1 to pN with the first N sizes (N = 2 gives 60x40 and 30x50) and builds "doc"
     * from them; an N above three still yields only three pages, because take stops at the list's
     * end.
     */
    private fun createPdf(pages: Int): Pdf =
        HomeRows.createPdf("doc", *sizes.take(pages).mapIndexed { i, (w, h) -> Host.jpeg(File("/sdcard/test/p${i + 1}.jpg"), w, h) }.toTypedArray())

    /** Home's only row, tapped: the detail screen Home starts. */
    private fun openDetail(): PdfDetailActivity {
        val home = HomeRows.home(1)
        HomeRows.row(home, "doc.pdf").findViewById<View>(R.id.layout_content).performClick()
        // Host.next picks up the activity Home started on the tap, and the wait ends once the
        // counter has text for the later assertions to read.
        val detail: PdfDetailActivity = Host.next(home)
        Host.idleUntil { counter(detail).isNotEmpty() }
        return detail
    }

    private fun counter(detail: Activity) = detail.findViewById<TextView>(R.id.page_count_text_view).text.toString()

    /** A swipe up on the PDF view: the next page. */
    private fun swipeUp(view: View) = Host.touch(view, 100f to 400f, 100f to 300f, 100f to 200f, 100f to 100f)

    /** The size of the image on each page of the PDF at [path], in page order. */
    private fun pageImages(path: String): List<Pair<Int, Int>> {
        val reader = PdfReader(path)
        return (1..reader.numberOfPages).map { page ->
            val xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT)
            // single() expects each page to carry exactly one XObject, its image; its /Width and
            // /Height are the JPEG's pixel size, so a page turned a quarter reads back with them
            // swapped.
            val image = xObjects.getAsStream(xObjects.keys.single())
            image.getAsNumber(PdfName.WIDTH).intValue() to image.getAsNumber(PdfName.HEIGHT).intValue()
        }.also { reader.close() }
    }

    @Test
    fun showsNameAndPageCounterThatFollowsPages() {
        createPdf(3)
        val detail = openDetail()
        assertEquals("doc.pdf", detail.findViewById<TextView>(R.id.title_text_view).text.toString())
        assertEquals("1/3", counter(detail))
        swipeUp(detail.findViewById<PDFView>(R.id.pdf_view))
        assertEquals("2/3", counter(detail))
    }

    @Test
    fun shareSendsContentUriOfPdf() {
        val pdf = createPdf(3)
        val detail = openDetail()
        detail.findViewById<View>(R.id.share_button).performClick()
        HomeRows.assertSharesPdf(detail, pdf.filePath)
    }

    @Test
    fun deleteShownPageAsksThenKeepsFileWithOtherPages() {
        val pdf = createPdf(3)
        val detail = openDetail()
        // The bytes are kept so the check after the cancel can prove that the PDF is unchanged
        // byte for byte.
        val bytes = File(pdf.filePath).readBytes()
        detail.findViewById<View>(R.id.delete_button).performClick()
        assertEquals(detail.getString(R.string.delete_page_confirm_message), HomeRows.dialogMessage())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        // A condition that holds at once still goes through Host.idleUntil, so the checks below
        // see the state after the cancel was handled.
        Host.idleUntil { true }
        // A cancelled delete must leave every page image on disk and the stored row equal to the
        // original.
        pdf.imageUris.forEach { assertTrue(it, File(it).exists()) }
        assertArrayEquals(bytes, File(pdf.filePath).readBytes())
        assertEquals(pdf, HomeRows.rows().single())

        detail.findViewById<View>(R.id.delete_button).performClick()
        HomeRows.confirmLatestDialog()
        // Both the stored row and the on-screen counter must catch up; the counter restarts at 1/2
        // because the page that was shown, page 1, is gone.
        Host.idleUntil { HomeRows.rows().single().pageCount == 2 && counter(detail) == "1/2" }
        val row = HomeRows.rows().single()
        // Deleting page 1 drops its image from the list, and the thumbnail becomes the former
        // second image.
        assertEquals(pdf.copy(pageCount = 2, imageUris = pdf.imageUris.drop(1), thumbnailUri = pdf.imageUris[1]), row)
        assertFalse(File(pdf.imageUris[0]).exists())
        // Pages 2 and 3 remain, 30x50 then 45x45, in that order.
        assertEquals(sizes.drop(1), pageImages(pdf.filePath))
        // The folder holds only doc.pdf, so the PDF is rebuilt under the same name and leaves no
        // second file.
        assertEquals(listOf("doc.pdf"), File("/sdcard/PDFO").list()!!.toList())
        assertEquals(2, detail.findViewById<PDFView>(R.id.pdf_view).pageCount)
        assertFalse(detail.isFinishing)
    }

    @Test
    fun deleteOnlyPageDeletesPdfAndCloses() {
        val pdf = createPdf(1)
        val detail = openDetail()
        assertEquals("1/1", counter(detail))
        detail.findViewById<View>(R.id.delete_button).performClick()
        HomeRows.confirmLatestDialog()

        // Deleting the only page removes the whole PDF: the row goes away and the screen finishes
        // with RESULT_OK.
        Host.idleUntil { detail.isFinishing && HomeRows.rows().isEmpty() }
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertFalse(File(pdf.filePath).exists())
    }

    /** PdfEditor.deletePage keeps the other pages in order, whichever page goes, under the same path. */
    @Test
    fun deletePageKeepsOtherPagesInOrder() {
        val pdf = createPdf(3)
        val editor = PdfEditor(Host.app)
        // The first call removes the last page and the second removes the new first page, so both
        // ends are covered; blockingGet waits for each rewrite to finish before the file is read.
        editor.deletePageAsync(3, 3, pdf.filePath).blockingGet()
        assertEquals(listOf(sizes[0], sizes[1]), pageImages(pdf.filePath))
        editor.deletePageAsync(1, 2, pdf.filePath).blockingGet()
        assertEquals(listOf(sizes[1]), pageImages(pdf.filePath))
        assertEquals(listOf("doc.pdf"), File("/sdcard/PDFO").list()!!.toList())
    }

    @Test
    fun editShownPageRotatesItAndRebuildsSamePdf() {
        val pdf = createPdf(3)
        val detail = openDetail()
        // The swipe comes first, so the editor opens on page 2 and its title names that page.
        swipeUp(detail.findViewById<PDFView>(R.id.pdf_view))
        detail.findViewById<View>(R.id.edit_button).performClick()
        val editor: CustomPhotoEditorActivity = Host.next(detail)
        assertEquals("doc / Page 2", editor.findViewById<TextView>(R.id.title_text_view).text.toString())

        editor.findViewById<View>(R.id.rotation_button).performClick()
        // The rotate button exists only once the rotation tool's view is in place.
        Host.idleUntil { editor.findViewById<View>(R.id.rotate_button) != null }
        editor.findViewById<View>(R.id.rotate_button).performClick()
        val done = editor.findViewById<TextView>(R.id.done_button)
        assertEquals("Apply", done.text.toString())
        done.performClick()
        // Apply turns into Done once the rotation is applied, and the second tap on Done closes
        // the editor.
        Host.idleUntil { done.text.toString() == "Done" }
        done.performClick()

        // The wait ends only when page 2's image path in the stored row has changed, which shows
        // that the PDF was rebuilt with a new image.
        Host.idleUntil { editor.isFinishing && HomeRows.rows().single().imageUris[1] != pdf.imageUris[1] }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val row = HomeRows.rows().single()
        assertEquals(pdf.filePath, row.filePath)
        // Removing the new page-2 path must leave the other two original paths, in order.
        assertEquals(listOf(pdf.imageUris[0], pdf.imageUris[2]), row.imageUris - row.imageUris[1])
        // Page 2 was 30x50 and a quarter turn makes it 50x30, while pages 1 and 3 keep their
        // sizes.
        assertEquals(listOf(sizes[0], sizes[1].second to sizes[1].first, sizes[2]), pageImages(pdf.filePath))
        assertEquals(listOf("doc.pdf"), File("/sdcard/PDFO").list()!!.toList())
    }

    @Test
    fun backFromEditorWithoutEditClosesWithoutAsking() {
        createPdf(3)
        val detail = openDetail()
        detail.findViewById<View>(R.id.edit_button).performClick()
        val editor: CustomPhotoEditorActivity = Host.next(detail)
        assertEquals("doc / Page 1", editor.findViewById<TextView>(R.id.title_text_view).text.toString())
        // The latest dialog is kept so the check after Back can prove that no new dialog opened.
        val dialogBefore = ShadowDialog.getLatestDialog()
        editor.findViewById<View>(R.id.back_button).performClick()
        assertTrue(editor.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog() === dialogBefore)
        // Leaving without an edit must not report RESULT_OK to the detail screen.
        assertNotEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
    }
}
