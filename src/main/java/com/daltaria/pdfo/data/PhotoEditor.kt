/*
 * Rotates an image file and saves the result as a new JPEG in the temp image folder, leaving the
 * source in place. rotateImageAsync runs the work on subscription, and rotateImage emits one
 * Success carrying the new path or one Error. Output names come from PdfFolderManager's timestamp
 * naming.
 */
package com.daltaria.pdfo.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import java.io.File
import java.io.FileOutputStream

class PhotoEditor(val context: Context) {

    fun rotateImageAsync(path: String, degree:Int): Observable<RotatePhotoResult> {
        return Observable.create<RotatePhotoResult> {
            rotateImage(path, degree, it)
        }
    }

    /**
     * Any failure, including a null bitmap from an unreadable file that then throws on
     * bitmap.width, becomes Error.
     */
    private fun rotateImage(filePath: String, degree: Int, emitter: ObservableEmitter<RotatePhotoResult>) {
        try {
            val bitmap = BitmapFactory.decodeFile(filePath)

            val matrix = Matrix()
            // The matrix turns about the origin, and createBitmap shifts the result to fit, so 90
            // degrees on a 400x300 image gives 300x400.
            matrix.postRotate(degree.toFloat())

            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

            val outputFile = getOutputFile()
            val fos = FileOutputStream(outputFile)
            // The output is always JPEG at quality 100, whatever the source format.
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, fos)

            // Both bitmaps are recycled only after compress has read their pixels.
            bitmap.recycle()
            rotated.recycle()

            fos.flush()
            fos.close()

            emitter.onNext(RotatePhotoResult.Success(outputFile.path))
        } catch (e: Exception) {
            emitter.onNext(RotatePhotoResult.Error)
        }
    }

    private fun getOutputFile(): File {
        val folder = PdfFolderManager.getTempImageDirectory(context)
        val fileName = PdfFolderManager.createTempImageFileName()

        return File(folder, fileName)
    }

    sealed class RotatePhotoResult {
        object Error: RotatePhotoResult()
        /**
         * Error is a single object and carries no detail about the failure.
         */
        class Success(val path: String): RotatePhotoResult()
    }

}
