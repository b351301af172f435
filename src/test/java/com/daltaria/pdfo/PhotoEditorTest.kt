package com.daltaria.pdfo

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.data.model.Photo
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.util.FileUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 4: the photo editor opened from a page of the creator, which holds three pages. */
@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {
    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
    private lateinit var pages: List<String>
    private lateinit var creator: PdfCreatorActivity

    @Before
    fun setUp() {
        Host.cleanSdcard()
        Host.grantPermissions()
        pages = colors.mapIndexed { i, c -> Host.jpeg(File("/sdcard/test/page$i.jpg"), 40, 30, c) }
        val photos = pages.map { Photo(FileUtil.uriFromFile(Host.app, File(it)), it) }
        creator = Host.launch(PdfCreatorActivity.createIntent(Host.app, null, listOf(), photos))
        Host.idleUntil { list().childCount == 3 }
    }

    @After
    fun tearDown() = Host.cleanSdcard()

    private fun list() = creator.findViewById<RecyclerView>(R.id.photo_recycler_view)

    /** Taps page [n] in the creator and launches the editor it starts. */
    private fun openEditor(n: Int): PhotoEditorActivity {
        list().findViewHolderForAdapterPosition(n - 1)!!.itemView.performClick()
        val started = shadowOf(creator).nextStartedActivityForResult
        assertEquals(PdfCreatorActivity.REQUEST_CODE_EDIT_PHOTO, started.requestCode)
        return Host.launch(started.intent)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun explore() {
        val editor = openEditor(2)
        println("TEXTS " + Host.texts(editor.window.decorView))
        click(editor, R.id.rotation_button)
        Host.idleUntil { true }
        println("TEXTS " + Host.texts(editor.window.decorView))
        click(editor, R.id.rotate_button)
        println("TEXTS " + Host.texts(editor.window.decorView))
        click(editor, R.id.done_button)
        Host.idleUntil { editor.isFinishing }
        val r = shadowOf(editor)
        println("RESULT ${r.resultCode} ${r.resultIntent?.extras?.keySet()?.map { it to r.resultIntent.extras!!.get(it) }}")
    }
}
