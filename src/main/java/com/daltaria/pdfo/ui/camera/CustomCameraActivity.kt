/*
 * Runs a camera screen that captures photos with Fotoapparat, saves each one as an image file and
 * keeps the saved paths in a ViewModel-held list. The camera is built once in onCreate, started in
 * onStart only after camera permission is granted, and stopped in onStop. Each capture is halved
 * in size, rotated upright if it is landscape, and saved through a Single whose result updates the
 * thumbnail and the count badge on the main thread. Tapping the thumbnail opens
 * PhotoEditorActivity on the last page, and its delete, reorder and edit results come back through
 * onActivityResult to change the same path list. The Done button returns that list as an extra
 * that callers read with getResult.
 */
package com.daltaria.pdfo.ui.camera

import android.Manifest.permission
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.activitycallback.RuntimePermissionChecker
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.data.model.Photo
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.daltaria.pdfo.ui.pdfcreator.PhotoItem
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.util.FileUtil
import com.daltaria.pdfo.util.RealPathUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

import io.fotoapparat.Fotoapparat
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.off
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.torch
import io.fotoapparat.selector.wideRatio
import io.fotoapparat.view.CameraView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

class CustomCameraActivity : BaseActivity() {
    /**
     * The ViewModel is scoped to this activity, so imagePaths outlives configuration changes; lazy
     * delays the lookup until first use, after the activity is created.
     */
    private val viewModel: CustomCameraViewModel by lazy {
        ViewModelProviders.of(this)
            .get(CustomCameraViewModel::class.java)
    }

    /**
     * Mirrors the torch state and is changed only by flashLightOn and flashLightOff; false matches
     * the off() flash mode that the Back configuration starts with.
     */
    private var isFlashOn = false

    private lateinit var cameraView: CameraView
    private lateinit var fotoapparat: Fotoapparat
    private lateinit var badgeTextView: TextView
    private lateinit var imageView: ImageView
    private val runtimePermissionChecker = RuntimePermissionChecker(this)

    /**
     * Supplies the lens selector and configuration that initCamera passes to Fotoapparat; Back is
     * the only choice defined.
     */
    private var activeCamera: Camera = Camera.Back

    companion object {
        private const val EXTRA_IMAGE_PATH = "extra_image_path"

        /**
         * A null intent or a missing extra gives an empty list, so callers never receive null.
         */
        fun getResult(data: Intent?): List<String> {
            return data?.getStringArrayListExtra(EXTRA_IMAGE_PATH) ?: emptyList()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_custom_camera)
        badgeTextView = findViewById(R.id.badge_text_view)
        imageView = findViewById(R.id.image_preview)
        cameraView = findViewById(R.id.camera_view)

        // This must run after cameraView is found, because Fotoapparat binds to that view, and
        // before onStart and onStop use the lateinit fotoapparat.
        initCamera()

        findViewById<View>(R.id.capture_button).setOnClickListener { takePhoto() }
        findViewById<View>(R.id.done_button).setOnClickListener {
            val intent = Intent()
            intent.putStringArrayListExtra(EXTRA_IMAGE_PATH, viewModel.imagePaths)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        imageView.setOnClickListener { showPhotoDetail() }
        findViewById<View>(R.id.close_button).setOnClickListener { finish() }
        // The tap toggles the current flash state: on turns the torch off, and off turns it on.
        findViewById<View>(R.id.flash_button).setOnClickListener {
            when (isFlashOn) {
                true -> flashLightOff()
                false -> flashLightOn()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Permission is requested on every start, so the camera resumes after onStop; a denial is
        // ignored and the preview stays stopped.
        checkCameraPermissionAndStartCamera()
    }

    override fun onStop() {
        super.onStop()

        fotoapparat.stop()
    }

    private fun checkCameraPermissionAndStartCamera() {
        val permissions = arrayOf(
            permission.CAMERA
        )

        // Adding the subscription to compositeDisposable ties its lifetime to that container
        // instead of leaving it running unmanaged.
        compositeDisposable += runtimePermissionChecker.request(
            permissions
        ).subscribe(
            {
                fotoapparat.start()
            },
            {}
        )
    }

    private fun takePhoto() {
        // scaled(.5f) halves each side, so a 4000x3000 capture becomes 2000x1500 before it is
        // saved.
        fotoapparat
            .takePicture()
            .toBitmap(scaled(.5f))
            .whenAvailable { photo ->
                if (photo == null) return@whenAvailable

                compositeDisposable += saveBitmapToFile(photo)
                    .doOnSubscribe {
                        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { updateViewsAfterTakingPhoto(it) },
                        { findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE }
                    )
            }
    }

    private fun showPhotoDetail() {
        try {
            // The page number is 1-based and equals the list size, so with 3 paths the editor
            // opens index 2 as page 3; an empty list throws here, and the catch makes the tap do
            // nothing.
            val path = viewModel.imagePaths[viewModel.imagePaths.size-1]
            val pageNumber = viewModel.imagePaths.size
            val intent = PhotoEditorActivity.createIntent(this, path, pageNumber, viewModel.imagePaths)
            intent.putExtra("MODE", "CAMERAMODE")
            // This intent also becomes this activity's pending result until Done or another
            // setResult replaces it.
            setResult(Activity.RESULT_OK, intent)
            startActivityForResult(intent, PdfCreatorActivity.REQUEST_CODE_EDIT_PHOTO)
        } catch (e: Exception) {

        }
    }

    private fun showPhotoDetailAfterEdit(pageNumber: Int) {
        // pageNumber is 1-based, so page 1 maps to index 0.
        val path = viewModel.imagePaths[pageNumber-1]
        val intent = PhotoEditorActivity.createIntent(this, path, pageNumber, viewModel.imagePaths)
        intent.putExtra("MODE", "CAMERAMODE")
        setResult(Activity.RESULT_OK, intent)
        startActivityForResult(intent, PdfCreatorActivity.REQUEST_CODE_EDIT_PHOTO)
    }


    internal fun updateViewsAfterTakingPhoto(path: String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        // Builds a new list with the path appended and stores it in place of the old one.
        viewModel.imagePaths = (viewModel.imagePaths + path) as ArrayList<String>
        loadImage(path)
        // The badge shows how many photos are held and is hidden when there are none.
        if (viewModel.imagePaths.isNotEmpty()) {
            badgeTextView.visibility = View.VISIBLE
            badgeTextView.text = viewModel.imagePaths.size.toString()
        } else {
            badgeTextView.visibility = View.GONE
        }
    }

    fun deletePhoto(pageNo: Int) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        // pageNo is 1-based: deleting page 2 removes index 1.
        viewModel.imagePaths.removeAt(pageNo - 1)

        // The thumbnail moves to the new last photo, or is cleared with resource 0 when no photos
        // remain.
        if (viewModel.imagePaths.size > 0){
            loadImage(viewModel.imagePaths[viewModel.imagePaths.size - 1])
        } else
            imageView.setImageResource(0)
        if (viewModel.imagePaths.isNotEmpty()) {
            badgeTextView.visibility = View.VISIBLE
            badgeTextView.text = viewModel.imagePaths.size.toString()
        } else {
            badgeTextView.visibility = View.GONE
        }
    }

    private fun updateViewsAfterEditingPhoto(path: String, pageNo: Int) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        // The edited file's path replaces the old path at the same 1-based page, so the order is
        // unchanged.
        viewModel.imagePaths[pageNo-1] = path
        loadImage(path)
        if (viewModel.imagePaths.isNotEmpty()) {
            badgeTextView.visibility = View.VISIBLE
            badgeTextView.text = viewModel.imagePaths.size.toString()
        } else {
            badgeTextView.visibility = View.GONE
        }
    }

    internal fun saveBitmapToFile(bitmapPhoto: BitmapPhoto): Single<String> {
        return SingleFactory.withScheduler {
            val matrix = Matrix()

            // Only landscape bitmaps are turned 90 degrees, so a 2000x1500 bitmap is stored as
            // 1500x2000; square and portrait bitmaps pass through unrotated.
            if (bitmapPhoto.bitmap.width > bitmapPhoto.bitmap.height) {
                matrix.postRotate(90F)
            }

            val rotatedBitmap = Bitmap.createBitmap(
                bitmapPhoto.bitmap, 0, 0, bitmapPhoto.bitmap.width, bitmapPhoto.bitmap.height, matrix, true
            )

            // A failed save (null path) ends the Single with an error, which hides the progress bar.
            FileUtil.saveImage(this, rotatedBitmap) ?: error("The photo could not be saved")
        }
    }

    private fun initCamera() {
        // There is no focus view, and camera errors go to an empty callback, so failures show no
        // message; CenterInside fits the whole preview inside the view.
        fotoapparat = Fotoapparat(
            context = this,
            view = cameraView,
            focusView = null,
            lensPosition = activeCamera.lensPosition,
            scaleType = ScaleType.CenterInside,
            cameraConfiguration = activeCamera.configuration,
            cameraErrorCallback = {}
        )
    }

    /**
     * Pairs a lens selector with the camera configuration used for it.
     */
    sealed class Camera(
            val lensPosition: (Iterable<LensPosition>) -> LensPosition,
            val configuration: CameraConfiguration
    ) {
        /**
         * The preview prefers a wide ratio at the highest resolution and falls back to a standard
         * ratio; focus prefers continuous picture mode, then autofocus; the flash starts off.
         */
        object Back : Camera(back(),
                CameraConfiguration(
                        previewResolution = firstAvailable(
                                wideRatio(highestResolution()),
                                standardRatio(highestResolution())
                        ),
                        previewFpsRange = highestFps(),
                        flashMode = off(),
                        focusMode = firstAvailable(
                                continuousFocusPicture(),
                                autoFocus()
                        ),
                        frameProcessor = {}
                )
        )
    }


    /**
     * Result codes 1 and 6969 are checked before the RESULT_OK filter because they differ from
     * RESULT_OK (-1) and would otherwise be dropped. Request code REQUEST_CODE_EDIT_PHOTO is the photo editor.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1: a page was deleted in the photo editor
        if (resultCode == Activity.RESULT_FIRST_USER) {
            val pageNo = PhotoEditorActivity.getDeletePageNumber(data)

            // After the deletion, the editor reopens on the new last page only if any photos
            // remain.
            if(pageNo != null) {
                deletePhoto(pageNo)
                if(viewModel.imagePaths.size > 0)
                    showPhotoDetail()
            }
            return
        }
        // 6969: the pages were reordered in the photo editor
        if (resultCode == 6969){
            // The editor's reordered list replaces the whole path list; if the extra is missing,
            // nothing changes and handling ends here.
            viewModel.imagePaths = PhotoEditorActivity.getAllPagesEdit(data) ?: return
            PhotoEditorActivity.getPageNumber(data)?.let {
                showPhotoDetailAfterEdit(it)
            }
            return
        }
        if (resultCode != Activity.RESULT_OK){
            return
        }

        if (requestCode == PdfCreatorActivity.REQUEST_CODE_EDIT_PHOTO) {
            // When the editor returns filtered paths, they are mapped to PhotoItems and handling
            // ends without changing imagePaths.
            val filteredPaths = PhotoEditorActivity.getFilteredPaths(data)

            if (filteredPaths.isNotEmpty()) {
                val photos = filteredPaths.map {
                    val photo = Photo(FileUtil.uriFromFile(this, File(it)), it)
                    PhotoItem(photo)
                }
                return
            }

            val filePath = PhotoEditorActivity.getFilePath(data)
            val pageNumber = PhotoEditorActivity.getPageNumber(data)
            val mode = PhotoEditorActivity.getMode(data)

            // All three extras are required; if any one is missing, the edit is ignored.
            if (filePath == null || pageNumber == null || mode == null) return

            val fileUri = FileUtil.uriFromFile(this, File(filePath))
            val photoItem = PhotoItem(Photo(fileUri, filePath), pageNumber)
            updateViewsAfterEditingPhoto(filePath, pageNumber)
            // Mode 1 reopens the editor on the same page that was just edited.
            if (mode == 1)
                showPhotoDetailAfterEdit(pageNumber)
            return
        }
        else if (requestCode == PdfCreatorActivity.REQUEST_SELECT_IMAGE) {
            // Each returned URI string is resolved to a file path, and any URI that RealPathUtil
            // cannot resolve gets an empty path.
            data?.let {
                val uris = it.getStringArrayListExtra("RESULT_URIS")

                uris?.let {
                    val photos = mutableListOf<PhotoItem>()
                    uris.forEach {
                        val uri = Uri.parse(it)
                        val photo = Photo(uri, RealPathUtil.getRealPath(this, Uri.parse(it)) ?: "")
                        photos.add(PhotoItem(photo))
                    }
                }
            }
        }

        else if(requestCode == PdfCreatorActivity.REQUEST_TAKE_PHOTO){
            // The returned paths are read with this activity's own getResult contract.
            val result = getResult(data)

            val photos = result.map {
                val photo = Photo(FileUtil.uriFromFile(this, File(it)), it)
                PhotoItem(photo)
            }
        }
    }

    private fun loadImage(path: String) {
        // Loads a 150x150 center-cropped thumbnail with a 5% preview first and a 200 ms crossfade;
        // with disk caching off, a file rewritten at the same path is read again from disk.
        Glide.with(this)
            .asBitmap()
            .load(path)
            .thumbnail(0.05f)
            .override(150, 150)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .centerCrop()
            .into(imageView)
    }


    private fun flashLightOn() {
        isFlashOn = true
        // Torch mode keeps the light on continuously, not only while a picture is taken.
        fotoapparat.updateConfiguration(
            UpdateConfiguration(
                flashMode = torch()
            )
        )
        findViewById<ImageView>(R.id.flash_button).setImageResource(R.drawable.ic_flash_on)
    }

    private fun flashLightOff() {
        isFlashOn = false
        fotoapparat.updateConfiguration(
            UpdateConfiguration(
                flashMode = off()
            )
        )
        findViewById<ImageView>(R.id.flash_button).setImageResource(R.drawable.ic_flash_off)
    }
}
