// Stand-in for the camera library (io.fotoapparat): a plain camera whose picture is the image file named by the system property pdfo.camera.image, else a blank white 640x480 frame.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.Photo
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.view.CameraRenderer
import java.io.ByteArrayOutputStream
import java.io.File

/** Draws no preview, so context, view, focusView and scaleType go unused; start() checks the selectors against what the camera offers. */
@Suppress("UNUSED_PARAMETER")
class Fotoapparat(
    context: Context,
    view: CameraRenderer,
    focusView: View? = null,
    private val lensPosition: (Iterable<LensPosition>) -> LensPosition,
    scaleType: ScaleType = ScaleType.CenterInside,
    private val cameraConfiguration: CameraConfiguration,
    private val cameraErrorCallback: (Exception) -> Unit = {}
) {
    companion object {
        const val IMAGE_PROPERTY = "pdfo.camera.image"
        private const val FRAME_WIDTH = 640
        private const val FRAME_HEIGHT = 480

        // What the stand-in camera offers.
        private val lenses = listOf(LensPosition.Back)
        private val resolutions = listOf(Resolution(FRAME_WIDTH, FRAME_HEIGHT))
        private val fpsRanges = listOf(FpsRange(15, 30), FpsRange(30, 30))
        private val flashModes = listOf(Flash.Off, Flash.Torch)
        private val focusModes = listOf(FocusMode.ContinuousFocusPicture, FocusMode.Auto)
    }

    private var started = false
    private var flash: Flash? = null

    // The selectors run at once on the calling thread here, whereas the library opens the camera
    // asynchronously in the background.
    fun start() {
        try {
            lensPosition(lenses)
            requireNotNull(cameraConfiguration.previewResolution(resolutions)) { "No preview resolution" }
            requireNotNull(cameraConfiguration.previewFpsRange(fpsRanges)) { "No fps range" }
            requireNotNull(cameraConfiguration.focusMode(focusModes)) { "No focus mode" }
            flash = requireNotNull(cameraConfiguration.flashMode(flashModes)) { "No flash mode" }
            started = true
        } catch (e: Exception) {
            cameraErrorCallback(e)
        }
    }

    fun stop() {
        started = false
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flashMode?.invoke(flashModes)?.let { flash = it }
    }

    fun takePicture(): PhotoResult {
        if (!started) return PhotoResult(null)
        // Rotation is always reported as 0 here, whereas the library reports how far the picture
        // must be turned for the device's orientation.
        return PhotoResult(Photo(captureImage(), 0))
    }

    private fun captureImage(): ByteArray {
        val path = System.getProperty(IMAGE_PROPERTY)
        if (path != null && File(path).isFile) return File(path).readBytes()
        val frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.WHITE)
        return ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
