/*
 * Runs a capture screen. An EZCam instance is made in onCreate, and its preview starts once the
 * TextureView surface exists and the camera permission is granted. Each picture is saved off the
 * main thread, and its path is added to CameraViewModel, where a badge counts the paths and the
 * newest shows as a thumbnail. The done button returns the path list as an extra that getResult
 * reads back, while close returns without it. The flash button toggles the torch through
 * CameraManager, and onDestroy releases the camera.
 */
package com.daltaria.pdfo.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.activitycallback.RuntimePermissionChecker
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.data.PdfFolderManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.aflak.ezcam.EZCam

class CameraActivity : BaseActivity() {
    companion object {
        /**
         * Key shared by the result intent built in onCreate and by getResult, so both must use the
         * same string.
         */
        private const val EXTRA_IMAGE_PATH = "extra_image_path"

        /**
         * Reads the paths the done button put in the result; a null intent or a missing extra, as
         * after close, gives an empty list.
         */
        fun getResult(data: Intent?): List<String> {
            return data?.getStringArrayListExtra(EXTRA_IMAGE_PATH) ?: emptyList()
        }
    }

    /**
     * Null before initCamera and after onDestroy; every use goes through ?. so calls after release
     * do nothing.
     */
    private var cam: EZCam? = null
    private val viewModel: CameraViewModel by lazy {
        ViewModelProviders.of(this).get(CameraViewModel::class.java)
    }
    /**
     * Changed only when setTorchMode succeeds, so it tracks the last torch state this screen set.
     */
    private var isFlashOn = false
    private var textureView: TextureView? = null
    private lateinit var badgeTextView: TextView
    private lateinit var imageView: ImageView
    private val runtimePermissionChecker = RuntimePermissionChecker(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // initCamera runs before the surface listener is attached, so cam already exists when
        // onSurfaceTextureAvailable starts the preview.
        initCamera()
        badgeTextView = findViewById(R.id.badge_text_view)
        imageView = findViewById(R.id.image_preview)
        textureView = findViewById<TextureView>(R.id.camera_texture_view).apply {
            surfaceTextureListener = TextureViewCallback()
        }
        findViewById<View>(R.id.capture_button).setOnClickListener {
            takePhoto()
        }
        findViewById<View>(R.id.done_button).setOnClickListener {
            val intent = Intent().apply {
                putStringArrayListExtra(EXTRA_IMAGE_PATH, viewModel.imagePaths)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        findViewById<View>(R.id.close_button).setOnClickListener {
            finish()
        }
        // Below API 23 the tap does nothing, as CameraManager.setTorchMode exists only from that
        // level.
        findViewById<View>(R.id.flash_light_button).setOnClickListener {
            if (isFlashOn) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flashLightOff()
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flashLightOn()
                }
            }
        }
    }

    override fun onDestroy() {
        // Leaving the screen (close, done or back) releases the camera device.
        cam?.close()
        cam = null
        super.onDestroy()
    }

    private fun takePhoto() {
        try {
            cam?.takePicture()
        } catch (e: Exception) {
        }
    }

    /**
     * Returns early if a camera already exists, so a second call keeps the current instance and
     * its callback.
     */
    private fun initCamera() {
        if (cam != null) {
            return
        }
        cam = EZCam(this).apply {
            selectCamera(2)
            // The preview stops with each picture, which is why saveImage resumes it on both
            // success and error.
            setStopPreviewOnPicture(true)
            setEZCamCallback(TakePictureCallback())
        }
    }

    private inner class TextureViewCallback : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }

        /**
         * Returning true lets the TextureView release the surface itself once the preview stops.
         */
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            cam?.stopPreview()
            return true
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            checkCameraPermissionAndStartCamera(surface, width, height)
        }

    }

    /**
     * The preview starts only after the permission request succeeds, using the surface and size
     * the listener received.
     */
    private fun checkCameraPermissionAndStartCamera(surface: SurfaceTexture, width: Int, height: Int) {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        compositeDisposable += runtimePermissionChecker.request(permissions).subscribe({
            cam?.startPreview(surface, width, height)
        }, {

        })
    }


    private inner class TakePictureCallback : EZCam.EZCamCallback {
        override fun onPicture(reader: ImageReader) {
            saveImage(reader)
        }

        override fun onError(message: String) {
            Toast.makeText(this@CameraActivity, message, Toast.LENGTH_SHORT).show()
        }

    }

    private fun saveImage(reader: ImageReader) {
        // The file name is fixed on the calling thread; only the write runs on the IO scheduler.
        val fileName = PdfFolderManager.createTempImageFileName()
        cam?.let { currentCamera ->
            compositeDisposable += SingleFactory.withScheduler {
                currentCamera.saveImage(reader, fileName)
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Paths are kept in the ViewModel, so the count and the result survive a
                        // configuration change; for example, a third save shows 3 on the badge.
                        viewModel.imagePaths += it.path
                        loadImage(it.path)
                        if (!viewModel.imagePaths.isNullOrEmpty()) {
                            badgeTextView.visibility = View.VISIBLE
                            badgeTextView.text = viewModel.imagePaths.size.toString()
                        } else {
                            badgeTextView.visibility = View.GONE
                        }
                        currentCamera.resumePreview()
                    }, {
                        Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                        currentCamera.resumePreview()
                    })
        }
    }

    /**
     * Shows the latest capture as a 50x50 centre-cropped bitmap with a 200 ms cross-fade, skipping
     * the disk cache.
     */
    private fun loadImage(path: String) {
        Glide.with(this)
                .asBitmap()
                .load(path).thumbnail(0.05f)
                .override(50, 50)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(BitmapTransitionOptions.withCrossFade(200))
                .centerCrop()
                .into(imageView)
    }

    /**
     * Stops the preview, turns on the torch of the first id in cameraIdList, then resumes the
     * preview.
     */
    private fun flashLightOn() {
        val camManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            cam?.stopPreview()
            val cameraId = camManager.cameraIdList[0]
            camManager.setTorchMode(cameraId, true)
            isFlashOn = true
            cam?.resumePreview()
        } catch (e: CameraAccessException) {
            // Refused while this app holds the camera: the preview stopped above runs again.
            cam?.resumePreview()
        }
    }

    /**
     * Unlike flashLightOn, the preview keeps running; if the call is refused, isFlashOn stays true
     * and the next tap tries to turn the torch off again.
     */
    private fun flashLightOff() {
        val camManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraId = camManager.cameraIdList[0]
            camManager.setTorchMode(cameraId, false)
            isFlashOn = false
        } catch (e: CameraAccessException) {
        }
    }
}
