// Stand-in for the camera library (io.fotoapparat): a taken photo and its pending conversions.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.fotoapparat.parameter.Resolution

class Photo(val encodedImage: ByteArray, val rotationDegrees: Int)

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

/** A value computed when the result was made; whenAvailable hands it over on the main looper. */
class PendingResult<T>(private val value: T?) {
    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(value) }
    }
}

/** A null photo means the picture could not be taken (e.g. the camera was not started). */
class PhotoResult(private val photo: Photo?) {
    fun toBitmap(sizeTransformer: (Resolution) -> Resolution): PendingResult<BitmapPhoto> {
        val decoded = photo?.let { BitmapFactory.decodeByteArray(it.encodedImage, 0, it.encodedImage.size) }
            ?: return PendingResult(null)
        val size = sizeTransformer(Resolution(decoded.width, decoded.height))
        val scaled = Bitmap.createScaledBitmap(decoded, size.width, size.height, true)
        return PendingResult(BitmapPhoto(scaled, photo.rotationDegrees))
    }
}
