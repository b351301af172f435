package com.daltaria.pdfo

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.PdfQuality
import com.daltaria.pdfo.ui.gallery.GalleryActivity
import com.daltaria.pdfo.ui.home.HomeActivity
import com.daltaria.pdfo.ui.pdfcreator.ChoosePhotoMethodDialogFragment
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.itextpdf.text.pdf.PdfReader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 1 and 2: the start, and a PDF made from gallery photos. */
@RunWith(RobolectricTestRunner::class)
class GalleryPdfTest {
    @Before
    fun setUp() {
        Host.cleanSdcard()
        Host.grantPermissions()
    }

    @After
    fun tearDown() = Host.cleanSdcard()

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { Host.texts(list.getChildAt(it)) }
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun click(d: Dialog, id: Int) = d.findViewById<View>(id).performClick()

    @Test
    fun galleryPhotosBecomeAListedPdf() {
        val a = File("/sdcard/test/Trips/a.jpg"); val b = File("/sdcard/test/Cats/b.jpg"); val c = File("/sdcard/test/Trips/c.jpg")
        Host.jpeg(a, 40, 60, Color.RED); Host.jpeg(b, 60, 40, Color.GREEN); Host.jpeg(c, 50, 50, Color.BLUE)
        Host.mediaStore(a to "Trips", b to "Cats", c to "Trips")
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        home.findViewById<View>(R.id.create_pdf_button).performClick()
        Host.idleUntil { home.supportFragmentManager.findFragmentByTag(ChoosePhotoMethodDialogFragment.TAG) != null }
        val sheet = home.supportFragmentManager.findFragmentByTag(ChoosePhotoMethodDialogFragment.TAG) as DialogFragment
        sheet.requireView().findViewById<View>(R.id.choose_from_gallery).performClick()
        val toGallery = shadowOf(home).nextStartedActivityForResult
        val gallery: GalleryActivity = Host.launch(toGallery.intent)

        val grid = gallery.findViewById<RecyclerView>(R.id.gallery_recycler_view)
        Host.idleUntil { grid.childCount == 3 }
        fun tap(i: Int) { grid.getChildAt(i).findViewById<View>(R.id.selection_check_box).performClick(); Host.idleUntil { true } }
        fun badges() = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.gallery_item_checkbox_content).text.toString() }
        // newest first: c, b, a
        tap(2); tap(1)
        assertEquals(listOf("", "2", "1"), badges())
        tap(1)
        assertEquals(listOf("", "", "1"), badges())

        gallery.findViewById<View>(R.id.title_text_change_album).performClick()
        val albums = { gallery.findViewById<RecyclerView>(R.id.album_recycler_view) }
        Host.idleUntil { albums()?.childCount == 2 }
        assertEquals(listOf(listOf("Cats", "1"), listOf("Trips", "2")), rows(albums()))
        albums().getChildAt(1).performClick()
        Host.idleUntil { grid.childCount == 2 && albums() == null }
        assertEquals("Trips", gallery.findViewById<TextView>(R.id.title_text_album).text.toString())
        assertEquals(listOf("", "1"), badges())
        tap(0)
        assertEquals(listOf("2", "1"), badges())
        gallery.findViewById<View>(R.id.select_button).performClick()
        assertTrue(gallery.isFinishing)
        val picked = shadowOf(gallery).resultIntent
        assertEquals(listOf("content://media/external/images/media/1", "content://media/external/images/media/3"),
            picked.getStringArrayListExtra("RESULT_URIS"))

        shadowOf(home).receiveResult(toGallery.intent, Activity.RESULT_OK, picked)
        val toCreator = shadowOf(home).nextStartedActivityForResult
        val creator: PdfCreatorActivity = Host.launch(toCreator.intent)
        val pages = creator.findViewById<RecyclerView>(R.id.photo_recycler_view)
        Host.idleUntil { pages.childCount == 2 }
        assertEquals(listOf(listOf("Page 1", "Delete"), listOf("Page 2", "Delete")), rows(pages))

        creator.findViewById<View>(R.id.finish_button).performClick()
        assertEquals(listOf("PDF quality", "High", "Medium", "Low"), Host.texts(dialog().window!!.decorView))
        click(dialog(), R.id.medium)
        dialog().findViewById<EditText>(R.id.name_edit_text).setText("")
        click(dialog(), R.id.btn_confirm)
        Host.idleUntil { creator.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(creator).resultCode)

        val out = File("/sdcard/PDFO/Untitled.pdf")
        assertEquals(2, PdfReader(out.path).numberOfPages)
        val row = runBlocking { PdfRepository(Host.app).getAllPdfs().first() }.single()
        assertEquals(listOf("Untitled.pdf", out.path, 2, a.path, PdfQuality.MEDIUM),
            listOf(row.name, row.filePath, row.pageCount, row.thumbnailUri, row.quality))

        shadowOf(home).receiveResult(toCreator.intent, Activity.RESULT_OK, null)
        val list = home.findViewById<RecyclerView>(R.id.pdf_recycler_view)
        Host.idleUntil { list.childCount == 1 }
        println(rows(list))
    }
}
