/*
 * Covers the app's start and the path from gallery photos to a saved PDF under Robolectric. The
 * companion helpers read PDF rows from PdfRepository, read the texts in each RecyclerView row,
 * launch PdfCreatorActivity straight from file paths and taken names, and replay the creator's
 * finish, quality, name and OK steps. The tests check the splash delay, selection order and album
 * filtering in GalleryActivity, page deletion and drag reordering, numbering of taken names, the
 * JPEG level behind each quality, and that an unreadable image gives an error and no row. Results
 * between activities are passed by hand with receiveResult.
 */
package com.daltaria.pdfo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.customview.HorizontalLoadingDialog
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.Photo
import com.daltaria.pdfo.data.model.PdfQuality
import com.daltaria.pdfo.data.prefs.PreferenceImpl
import com.daltaria.pdfo.ui.gallery.GalleryActivity
import com.daltaria.pdfo.ui.home.HomeActivity
import com.daltaria.pdfo.ui.pdfcreator.ChooseQualityDialog
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorViewModel
import com.daltaria.pdfo.ui.pdfcreator.PhotosAdapter
import com.daltaria.pdfo.ui.splash.SplashActivity
import com.daltaria.pdfo.util.DateUtil
import com.daltaria.pdfo.util.FileUtil
import com.itextpdf.text.pdf.PRStream
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfImageObject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.random.Random

/** Jobs 1 and 2: the start, and a PDF made from gallery photos. */
@RunWith(RobolectricTestRunner::class)
class GalleryPdfTest {
    companion object {
        /**
         * first() takes the Flow's current list, and runBlocking waits for it to arrive.
         */
        fun pdfs() = runBlocking { PdfRepository(Host.app).getAllPdfs().first() }

        /**
         * Only attached children are read, so rows that are not laid out are left out.
         */
        fun rows(list: RecyclerView) = (0 until list.childCount).map { Host.texts(list.getChildAt(it)) }

        /**
         * Each path becomes a Photo with its FileProvider Uri. names are the PDF names already
         * taken, which decide the numbering in takenNamesGetTheNextNumber.
         */
        fun creatorWith(paths: List<String>, names: List<String> = listOf()): PdfCreatorActivity =
            Host.launch(PdfCreatorActivity.createIntent(Host.app, null, names, paths.map { Photo(FileUtil.uriFromFile(Host.app, File(it)), it) }))

        /** Finish → quality → file name → OK, as the user does it in the creator. */
        fun finishPdf(creator: PdfCreatorActivity, quality: Int, name: String) {
            creator.findViewById<View>(R.id.finish_button).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(quality).performClick()
            val nameDialog = ShadowDialog.getLatestDialog()
            nameDialog.findViewById<EditText>(R.id.name_edit_text).setText(name)
            nameDialog.findViewById<View>(R.id.btn_confirm).performClick()
        }
    }

    @get:Rule
    val run = Host.CleanRun()

    private fun pages(creator: Activity) = creator.findViewById<RecyclerView>(R.id.photo_recycler_view)

    @Test
    fun splashOpensAnEmptyHomeAfter500ms() {
        val created = SystemClock.uptimeMillis()
        val splash: SplashActivity = Host.launch(Intent(Host.app, SplashActivity::class.java))
        // Timed from before the launch: nothing has started at 490 ms, and 10 ms later Home has,
        // so the delay is 500 ms on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 490 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertTrue(splash.isFinishing)
        val home: HomeActivity = Host.next(splash)
        Host.idleUntil { true }
        // A clean run has no saved PDFs, so Home's list starts empty.
        assertEquals(0, home.findViewById<RecyclerView>(R.id.pdf_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun galleryPhotosBecomeAListedPdf() {
        val a = File("/sdcard/test/Trips/a.jpg"); val b = File("/sdcard/test/Cats/b.jpg"); val c = File("/sdcard/test/Trips/c.jpg")
        Host.jpeg(a, 40, 60, Color.RED); Host.jpeg(b, 60, 40, Color.GREEN); Host.jpeg(c, 50, 50, Color.BLUE)
        // The content Uris asserted below show that a, b and c get media ids 1, 2 and 3, in that
        // order.
        Host.mediaStore(a to "Trips", b to "Cats", c to "Trips")
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        val toGallery = Host.choosePhotos(home, R.id.create_pdf_button, R.id.choose_from_gallery)
        val gallery: GalleryActivity = Host.launch(toGallery)

        val grid = gallery.findViewById<RecyclerView>(R.id.gallery_recycler_view)
        Host.idleUntil { grid.childCount == 3 }
        // Idles after each tap so the badge numbers are redrawn before they are read.
        fun tap(i: Int) { grid.getChildAt(i).findViewById<View>(R.id.selection_check_box).performClick(); Host.idleUntil { true } }
        fun badges() = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.gallery_item_checkbox_content).text.toString() }
        // newest first: c, b, a
        tap(2); tap(1)
        // Badges follow tap order: a was tapped first and shows 1, and b second shows 2. Tapping b
        // again clears its badge, and a keeps its 1.
        assertEquals(listOf("", "2", "1"), badges())
        tap(1)
        assertEquals(listOf("", "", "1"), badges())

        gallery.findViewById<View>(R.id.title_text_change_album).performClick()
        val albums = { gallery.findViewById<RecyclerView>(R.id.album_recycler_view) }
        Host.idleUntil { albums()?.childCount == 2 }
        // Albums are listed by name, each with its photo count.
        assertEquals(listOf(listOf("Cats", "1"), listOf("Trips", "2")), rows(albums()))
        albums().getChildAt(1).performClick()
        // Choosing an album closes the list and filters the grid down to that album's two photos.
        Host.idleUntil { grid.childCount == 2 && albums() == null }
        assertEquals("Trips", gallery.findViewById<TextView>(R.id.title_text_album).text.toString())
        // The selection survives the album switch, so a still shows 1; tapping c makes it 2.
        assertEquals(listOf("", "1"), badges())
        tap(0)
        assertEquals(listOf("2", "1"), badges())
        gallery.findViewById<View>(R.id.select_button).performClick()
        assertTrue(gallery.isFinishing)
        val picked = shadowOf(gallery).resultIntent
        // The Uris come back in selection order, a before c, not in grid order.
        assertEquals(listOf("content://media/external/images/media/1", "content://media/external/images/media/3"),
            picked.getStringArrayListExtra("RESULT_URIS"))

        shadowOf(home).receiveResult(toGallery, Activity.RESULT_OK, picked)
        val toCreator = shadowOf(home).nextStartedActivityForResult
        val creator: PdfCreatorActivity = Host.launch(toCreator.intent)
        Host.idleUntil { pages(creator).childCount == 2 }
        // Each creator row shows its 1-based page label and a Delete button.
        assertEquals(listOf(listOf("Page 1", "Delete"), listOf("Page 2", "Delete")), rows(pages(creator)))

        // Finish, then Cancel at the name; Add the third photo; Finish again: the PDF holds the three pages shown.
        fun finish(button: Int) {
            creator.findViewById<View>(R.id.finish_button).performClick()
            val qualities = ShadowDialog.getLatestDialog()
            assertEquals(listOf("PDF quality", "High", "Medium", "Low"), Host.texts(qualities.window!!.decorView))
            qualities.findViewById<View>(R.id.high).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        }
        // Cancel at the name dialog writes nothing and leaves the creator open.
        finish(R.id.btn_cancel)
        // Adding photos from the creator appends b as page 3.
        shadowOf(creator).receiveResult(Host.choosePhotos(creator, R.id.choose_image_button, R.id.choose_from_gallery), Activity.RESULT_OK,
            Intent().putStringArrayListExtra("RESULT_URIS", arrayListOf("content://media/external/images/media/2")))
        Host.idleUntil { pages(creator).childCount == 3 }
        finish(R.id.btn_confirm)
        Host.idleUntil { creator.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(creator).resultCode)
        // Exactly one progress dialog was shown, and it reached 100% before closing.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<HorizontalLoadingDialog>().single()
        Host.idleUntil { !progress.isShowing }
        assertEquals("100%", progress.findViewById<TextView>(R.id.percent_done_text_view).text.toString())

        // An empty name gives Untitled.pdf.
        val out = File("/sdcard/PDFO/Untitled.pdf")
        assertEquals(3, PdfReader(out.path).numberOfPages)
        Host.idleUntil { pdfs().isNotEmpty() }
        val row = pdfs().single()
        // The thumbnail is the first page's path, and imageUris keep page order a, c, b, stored as
        // file paths rather than content Uris.
        assertEquals(listOf("Untitled.pdf", out.path, 3, a.path, PdfQuality.HIGH, listOf(a.path, c.path, b.path)),
            listOf(row.name, row.filePath, row.pageCount, row.thumbnailUri, row.quality, row.imageUris))

        // Home is told that the creator succeeded. Its row then shows the name, the date, the page
        // count, the file size and the path.
        shadowOf(home).receiveResult(toCreator.intent, Activity.RESULT_OK, null)
        val list = home.findViewById<RecyclerView>(R.id.pdf_recycler_view)
        Host.idleUntil { list.childCount == 1 }
        assertEquals(listOf(listOf("Untitled.pdf", DateUtil.longToString(row.createTimeMillis, "dd MMM, yyyy"), "3 pages",
            Formatter.formatFileSize(home, out.length()), out.path)), rows(list))
    }

    @Test
    fun albumSwitcherWorksAfterTheGalleryIsRecreated() {
        val a = File("/sdcard/test/Trips/a.jpg"); val b = File("/sdcard/test/Cats/b.jpg")
        Host.jpeg(a, 20, 20); Host.jpeg(b, 20, 20)
        Host.mediaStore(a to "Trips", b to "Cats")
        val controller = Robolectric.buildActivity(GalleryActivity::class.java).setup()
        val albums = { controller.get().findViewById<RecyclerView>(R.id.album_recycler_view) }
        controller.get().findViewById<View>(R.id.title_text_change_album).performClick()
        Host.idleUntil { albums()?.childCount == 2 }
        // a configuration change with the album list open: the framework builds both fragments anew
        val gallery = controller.recreate().get()
        // The recreated fragments must rebuild the album list on their own.
        Host.idleUntil { albums()?.childCount == 2 }
        albums().getChildAt(0).performClick()
        val grid = gallery.findViewById<RecyclerView>(R.id.gallery_recycler_view)
        // Choosing Cats after the recreate still drives the new gallery's grid, which shows Cats'
        // single photo.
        Host.idleUntil { grid.childCount == 1 && albums() == null }
        assertEquals("Cats", gallery.findViewById<TextView>(R.id.title_text_album).text.toString())
    }

    @Test
    fun takenNamesGetTheNextNumber() {
        val photo = Host.jpeg(File("/sdcard/test/p.jpg"), 30, 30)
        val taken = listOf("Untitled.pdf", "Untitled(1).pdf", "Trip.pdf")
        // Untitled and Untitled(1) are taken, so an empty name becomes Untitled(2). Trip is taken
        // once, so it becomes Trip(1). Other is free and keeps its name.
        for ((typed, expected) in listOf("" to "Untitled(2).pdf", "Trip" to "Trip(1).pdf", "Other" to "Other.pdf")) {
            val creator = creatorWith(listOf(photo), taken)
            finishPdf(creator, R.id.low, typed)
            Host.idleUntil { creator.isFinishing }
            assertTrue(File("/sdcard/PDFO/$expected").exists())
        }
        val home: HomeActivity = Host.launch(Intent(Host.app, HomeActivity::class.java))
        val list = home.findViewById<RecyclerView>(R.id.pdf_recycler_view)
        Host.idleUntil { list.childCount == 3 }
        // The taken names are only handed to the creator and are not files, so Home lists just the
        // three new PDFs.
        assertEquals(listOf("Other.pdf", "Trip(1).pdf", "Untitled(2).pdf"), rows(list).map { it[0] })
    }

    @Test
    fun pagesRenumberAfterDeleteAndReorderAndKeepThatOrder() {
        val photos = listOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, c -> Host.jpeg(File("/sdcard/test/p$i.jpg"), 30, 20, c) }
        val creator = creatorWith(photos)
        val list = pages(creator)
        Host.idleUntil { list.childCount == 3 }
        list.getChildAt(1).findViewById<View>(R.id.delete_button).performClick()
        Host.idleUntil { list.childCount == 2 }
        // Deleting the middle page renumbers the rest, so the labels stay "Page 1" and "Page 2".
        assertEquals(listOf("Page 1", "Page 2"), rows(list).map { it[0] })
        val adapter = list.adapter as PhotosAdapter
        // a long press on the first card, dragged onto the second, and let go
        val (from, to) = listOf(0, 1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Holds for 600 ms on card 0 to start a long-press drag, then moves along it and onto card
        // 1, which ItemTouchHelper turns into a move.
        Host.touch(list, from.left + 10f to from.top + 10f, from.right - 10f to from.top + 10f, to.left + 40f to to.top + 10f, holdMs = 600)
        // After the delete the order is photos[0], photos[2], and the drag swaps them so that
        // photos[2] comes first.
        Host.idleUntil { adapter.currentList[0].photo.path == photos[2] }
        assertEquals(listOf("Page 1", "Page 2"), rows(list).map { it[0] })
        // Both cards are white again after the drop, so the drag styling was cleared.
        assertEquals(listOf(Color.WHITE, Color.WHITE), (0 until list.childCount).map { (list.getChildAt(it).background as ColorDrawable).color })
        finishPdf(creator, R.id.high, "Moved")
        Host.idleUntil { pdfs().isNotEmpty() }
        // The saved row keeps the dragged order.
        assertEquals(listOf(photos[2], photos[0]), pdfs().single().imageUris)
        assertEquals(2, PdfReader("/sdcard/PDFO/Moved.pdf").numberOfPages)
    }

    @Test
    fun qualityChoicesMapToJpegLevels() {
        val noise = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
            // A fixed seed makes the noise the same on every run, and noise makes each JPEG level
            // encode to different bytes.
            val r = Random(7)
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256)))
        }
        val path = "/sdcard/test/noise.jpg"
        File(path).parentFile!!.mkdirs()
        FileOutputStream(path).use { noise.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // Each quality choice maps to a JPEG level: HIGH to 90, MEDIUM to 60 and LOW to 20.
        for ((choice, level) in listOf(ChooseQualityDialog.Quality.HIGH to 90, ChooseQualityDialog.Quality.MEDIUM to 60, ChooseQualityDialog.Quality.LOW to 20)) {
            val options = ImageToPDFOptions().apply { imagesUri = mutableListOf(path); outFileName = "$choice.pdf"; quality = choice.toPdfQuality() }
            // takeUntil stops at the first result that is not InProgress, and blockingLast waits
            // for that result.
            val result = PdfCreator(Host.app).createPdfFileAsync(options).takeUntil { it !is PdfCreator.CreatePdfResult.InProgress }.blockingLast()
            assertEquals(PdfCreator.CreatePdfResult.Success("/sdcard/PDFO/$choice.pdf"), result)
            val reader = PdfReader("/sdcard/PDFO/$choice.pdf")
            // Finds the one image stream in the file by its Subtype.
            val image = (0 until reader.xrefSize).mapNotNull { reader.getPdfObject(it) as? PRStream }.single { it.get(PdfName.SUBTYPE) == PdfName.IMAGE }
            val expected = ByteArrayOutputStream().also { BitmapFactory.decodeFile(path).compress(Bitmap.CompressFormat.JPEG, level, it) }.toByteArray()
            // Re-encoding the decoded source at the expected level must give exactly the embedded
            // bytes, so the level is checked exactly.
            assertTrue("$choice", expected.contentEquals(PdfImageObject(image).imageAsBytes))
        }
    }

    @Test
    fun unreadableImageGivesErrorAndNoRow() {
        val good = Host.jpeg(File("/sdcard/test/good.jpg"), 30, 20)
        // Plain text under a .jpg name, so decoding it fails.
        val bad = File("/sdcard/test/bad.jpg").apply { writeText("not an image") }
        val creator = creatorWith(listOf(good, bad.path))
        Host.idleUntil { pages(creator).childCount == 2 }
        finishPdf(creator, R.id.high, "Bad")
        val result = ViewModelProvider(creator)[PdfCreatorViewModel::class.java].createPdfResult
        Host.idleUntil { result.value == PdfCreator.CreatePdfResult.Error }
        // Idles once more after the Error arrives, so any follow-up work has run before the
        // checks.
        Host.idleUntil { true }
        // On error the creator stays open, the progress dialog is closed, no row is stored, and
        // the showedAdsCount preference stays at 0.
        assertFalse(creator.isFinishing)
        assertFalse(ShadowDialog.getShownDialogs().filterIsInstance<HorizontalLoadingDialog>().single().isShowing)
        assertEquals(emptyList<Any>(), pdfs())
        assertEquals(0, PreferenceImpl(Host.app).showedAdsCount)
    }
}
