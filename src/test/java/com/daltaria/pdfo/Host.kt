package com.daltaria.pdfo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import com.daltaria.pdfo.data.local.AppDatabase
import com.daltaria.pdfo.ui.pdfcreator.ChoosePhotoMethodDialogFragment
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The host's part in a run: permission grants, activity launches, the looper, MediaStore, /sdcard. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
    )

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** A test's run: it starts on a clean /sdcard with the app's permissions granted, and cleans up after itself. */
    class CleanRun : ExternalResource() {
        override fun before() {
            cleanSdcard()
            grantPermissions()
        }

        override fun after() = cleanSdcard()
    }

    /** Taps [opener] on [activity], then [choice] in the photo-source sheet it shows; gives the intent it starts for a result. */
    fun choosePhotos(activity: AppCompatActivity, opener: Int, choice: Int): Intent {
        activity.findViewById<View>(opener).performClick()
        val sheet = { activity.supportFragmentManager.findFragmentByTag(ChoosePhotoMethodDialogFragment.TAG) as DialogFragment? }
        idleUntil { sheet()?.view != null }
        sheet()!!.requireView().findViewById<View>(choice).performClick()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Launches the activity that [from] started last, as the host does. */
    fun <T : Activity> next(from: Activity): T = launch(shadowOf(from).nextStartedActivity)

    /** Runs the main looper, its clock moving on in 50 ms steps, and lets background threads work, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A finger on [view], in its coordinates: down at the first point, held [holdMs] (600 is a long press), moved through
     *  the others 10 ms apart, lifted at the last. */
    fun touch(view: View, vararg points: Pair<Float, Float>, holdMs: Long = 10) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.first, p.second, 0))
        send(MotionEvent.ACTION_DOWN, points.first())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        send(MotionEvent.ACTION_UP, points.last())
    }

    /** Opens the photo editor that [from] asked for with [request], rotates its page once, applies, and hands the result
     *  back to [from], or to the activity that [to] gives then; gives the result's data. */
    fun rotateInEditor(from: Activity, request: Intent, to: () -> Activity = { from }): Intent? {
        val editor: Activity = launch(request)
        editor.findViewById<View>(R.id.rotation_button).performClick()
        idleUntil { editor.findViewById<View>(R.id.rotate_button) != null }
        editor.findViewById<View>(R.id.rotate_button).performClick()
        editor.findViewById<View>(R.id.done_button).performClick()
        idleUntil { editor.isFinishing }
        shadowOf(to()).receiveResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        return shadowOf(editor).resultIntent
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun jpeg(file: File, width: Int, height: Int, color: Int = Color.BLUE): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.path
    }

    /** Closes the app's database singleton, which outlives a test's app data: each test starts on a new one. */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // Opened first: Room's close() deadlocks with a query that is opening the database at that moment.
        (field.get(null) as AppDatabase?)?.apply { openHelper.writableDatabase }?.close()
        field.set(null, null)
    }

    /** Empties the folders the app writes to under /sdcard, and starts the next test on a new database and view-model factory. */
    fun cleanSdcard() {
        listOf("PDFO", "PHOTOS_PDFO", "PDFO_THUMBNAIL", "SHARED_PDF", "test").forEach { File("/sdcard", it).deleteRecursively() }
        resetDatabase()
        resetViewModelFactory()
        // Robolectric's native graphics resolve their JNI classes on first use of a file descriptor (as a decode from a
        // content URI does); on a worker thread that aborts the JVM, so it happens here, on the test thread.
        val warmUp = File(jpeg(File(app.cacheDir, "warm-up.jpg"), 1, 1))
        java.io.FileInputStream(warmUp).use { BitmapFactory.decodeFileDescriptor(it.fd) }
    }

    /** Registers a "media" provider over the given image files, as the host's MediaStore. */
    fun mediaStore(vararg images: Pair<File, String>) {
        val provider = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        images.forEachIndexed { i, (file, album) ->
            provider.db.insert("images", null, ContentValues().apply {
                put("_data", file.path); put("_display_name", file.name); put("_size", file.length())
                put("bucket_display_name", album); put("bucket_id", album.hashCode())
                put("datetaken", 1000L * (i + 1)); put("date_modified", i + 1L); put("date_added", i + 1L)
                put("mime_type", "image/jpeg")
            })
        }
    }

    class MediaProvider : ContentProvider() {
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, bucket_display_name TEXT, bucket_id INTEGER, datetaken INTEGER, date_modified INTEGER, date_added INTEGER, mime_type TEXT)")
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            if (uri.lastPathSegment?.toLongOrNull() == null) db.query("images", projection, selection, args, null, null, sortOrder)
            else db.query("images", projection, "_id = ?", arrayOf(uri.lastPathSegment), null, null, sortOrder)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Drops the AndroidViewModelFactory singleton, which keeps the first test's Application: view models got
     *  through a factory without creation extras (ViewModelProviders.of) would open that test's database. */
    fun resetViewModelFactory() = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
        .getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}
