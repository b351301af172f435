/*
 * Turns a list of image files into a PDF with iText and makes small JPEG thumbnails, both exposed
 * as Rx streams. createPdfFileAsync runs createPdfFile on subscription. Each image is decoded by
 * createBitmap, which applies its EXIF rotation, then re-encoded as JPEG by
 * createScaleBitmapArrayBytes at the chosen quality. It is then scaled and centred on its own
 * page, and a progress item is emitted before the final result. The file is written to
 * PdfFolderManager's PDF directory under the options' file name, and the page-number helpers build
 * centred footer text from the writer's current page.
 */
package com.daltaria.pdfo.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint

import androidx.exifinterface.media.ExifInterface

import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.PdfQuality
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Phrase
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.ColumnText
import com.itextpdf.text.pdf.PdfWriter

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PdfCreator(val context: Context) {

    companion object {
        /**
         * These strings are compared against the options' page-number style and image scale type.
         */
        const val PG_NUM_STYLE_PAGE_X_OF_N = "pg_num_style_page_x_of_n"
        const val PG_NUM_STYLE_X_OF_N = "pg_num_style_x_of_n"
        const val IMAGE_SCALE_TYPE = "maintain_aspect_ratio"
    }

    /**
     * Nothing runs until subscription; the emitter then receives InProgress, Success or Error
     * items as createPdfFile advances.
     */
    fun createPdfFileAsync(imageToPDFOptions: ImageToPDFOptions): Observable<CreatePdfResult> {
        return Observable.create { emitter -> createPdfFile(imageToPDFOptions, emitter) }
    }

    fun createThumbnailAsync(filePath: String, pdfFileName: String): Single<Unit> = SingleFactory.withScheduler {
        createThumbnail(filePath, pdfFileName)
    }

    private fun createThumbnail(path: String, name: String) {
        try {
            val source = BitmapFactory.decodeFile(path)
            // Both sides are forced to 120 pixels, so non-square images are stretched rather than
            // cropped.
            val thumbnail = Bitmap.createScaledBitmap(source, 120, 120, false)
            // The thumbnail takes the PDF's name with a .jpg suffix, inside the thumbnail
            // directory.
            val thumbFile = File(PdfFolderManager.getPdfThumbnailDirectory(context), "$name.jpg")
            val out = FileOutputStream(thumbFile)
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
            source.recycle()
            thumbnail.recycle()
        } catch (e: IOException) {
        }

    }

    /**
     * Any exception while writing is reported as an Error item through onNext rather than by
     * terminating the stream.
     */
    private fun createPdfFile(imageToPDFOptions: ImageToPDFOptions, emitter: ObservableEmitter<CreatePdfResult>) {
        emitter.onNext(CreatePdfResult.InProgress(0))

        val pageSizeDefault = PageSize.getRectangle(imageToPDFOptions.pageSize)
        // A new Rectangle built from the named size carries the page background colour.
        val pageSize = Rectangle(pageSizeDefault).apply {
            backgroundColor = getBaseColor(imageToPDFOptions.pageColor)
        }
        val document = Document(
            pageSize, imageToPDFOptions.marginLeft,
            imageToPDFOptions.marginRight, imageToPDFOptions.marginTop, imageToPDFOptions.marginBottom
        )
        val rectangle = document.pageSize
        try {
            val pdfFile = File("${PdfFolderManager.getPdfDirectory(context).path}/${imageToPDFOptions.outFileName}")
            PdfWriter.getInstance(document, FileOutputStream(pdfFile))
            document.open()
            // A null list counts as empty: no pages are added, Success is still emitted, and the
            // progress division is never reached.
            val imagesUri = imageToPDFOptions.imagesUri ?: emptyList<String>()
            val imageSize = imagesUri.size

            imagesUri.forEachIndexed { index, uri ->

                val image = Image.getInstance(createScaleBitmapArrayBytes(uri, imageToPDFOptions.quality))
                image.compressionLevel = 2
                image.border = Rectangle.BOX
                image.borderWidth = imageToPDFOptions.borderWidth

                // The drawable area is the page minus its margins; a 595-point page with 36-point
                // side margins leaves 523 points.
                val widthInPoint = document.pageSize.width - imageToPDFOptions.marginLeft - imageToPDFOptions.marginRight
                val heightInPoint = document.pageSize.height - imageToPDFOptions.marginBottom - imageToPDFOptions.marginTop

                // Only the exact maintain_aspect_ratio value keeps proportions; any other value
                // stretches the image to fill the area.
                if (IMAGE_SCALE_TYPE == imageToPDFOptions.imageScaleType) {
                    image.scaleToFit(widthInPoint, heightInPoint)
                } else {
                    image.scaleAbsolute(widthInPoint, heightInPoint)
                }

                // Centring uses the full page, not the margin box: a 500-point image on a
                // 595-point page gets x = 47.5.
                val absoluteX = (rectangle.width - image.scaledWidth) / 2
                val absoluteY = (rectangle.height - image.scaledHeight) / 2
                image.setAbsolutePosition(absoluteX, absoluteY)
                document.add(image)

                document.newPage()
                // Integer progress per finished image; with three images this emits 33, 66, then
                // 100.
                emitter.onNext(CreatePdfResult.InProgress((index + 1) * 100 / imageSize))

            }
            document.close()
            emitter.onNext(CreatePdfResult.Success(pdfFile.path))

        } catch (e: Exception) {
            emitter.onNext(CreatePdfResult.Error)
        }
    }

    private fun createScaleBitmapArrayBytes(uri: String, quality: PdfQuality): ByteArray {
        val bitmap = createBitmap(uri)

        val stream = ByteArrayOutputStream()
        // Exact Double matches pick the JPEG quality: 1.0 gives 90, 0.8 gives 60, and every other
        // value gives 20.
        when (quality.quality) {
            1.0 -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            0.8 -> bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            else -> bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream)
        }
        bitmap.recycle()
        if (!bitmap.isRecycled)
            bitmap.recycle()

        return stream.toByteArray()
    }

    private fun getBaseColor(color: Int): BaseColor {
        // Alpha is dropped; only the red, green and blue channels reach the page colour.
        return BaseColor(Color.red(color), Color.green(color), Color.blue(color))
    }

    private fun addPageNumber(imageToPDFOptions: ImageToPDFOptions, documentRect: Rectangle, writer: PdfWriter) {
        // The total shown is the image count, since each image fills one page; a null list gives
        // 0.
        val phrase = getPhrase(writer, imageToPDFOptions.pageNumStyle, imageToPDFOptions.imagesUri?.size ?: 0)
        val cb = writer.directContent
        val textPaint = Paint().apply {
            textSize = phrase.font.size
        }
        // Width is measured with an Android Paint at the phrase's font size, so the text can be
        // centred horizontally 15 points above the page bottom.
        val textWidth = textPaint.measureText(phrase.content, 0, phrase.content.length)
        ColumnText.showTextAligned(
            cb, 6, phrase,
            (documentRect.right + documentRect.left) / 2 - textWidth / 2, documentRect.bottom + 15, 0f
        )
    }

    private fun getPhrase(writer: PdfWriter, pgNumStyle: String?, imageSize: Int): Phrase {

        // On page 2 of 5 images this yields "Page 2 of 5", "2 of 5" or just "2"; an unknown or
        // null style falls back to the number alone.
        return when (pgNumStyle) {
            PG_NUM_STYLE_PAGE_X_OF_N -> Phrase(String.format("Page %d of %d", writer.pageNumber, imageSize))
            PG_NUM_STYLE_X_OF_N -> Phrase(String.format("%d of %d", writer.pageNumber, imageSize))
            else -> Phrase(String.format("%d", writer.pageNumber))
        }
    }

    private fun createBitmap(imagePath: String): Bitmap {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = false
        val rotation = getImageRotationDegrees(imagePath)
        val source = BitmapFactory.decodeFile(imagePath, bounds)
        val matrix = Matrix()
        // Rotating by the EXIF angle makes the stored pixels upright; the filter flag smooths the
        // rotated result.
        matrix.postRotate(rotation.toFloat())
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun getImageRotationDegrees(img: String): Int = try {
        // Mirrored or transposed orientations and a missing tag all map to 0, so only pure
        // rotations are corrected.
        when (ExifInterface(img).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: IOException) {
        // An unreadable file yields no rotation instead of failing the whole conversion.
        0
    }


    /**
     * Items of the createPdfFileAsync stream: a progress percentage, the written file's path, or a
     * failure with no payload.
     */
    sealed class CreatePdfResult {
        data class Success(val filePath: String) : CreatePdfResult()
        data class InProgress(val progress: Int) : CreatePdfResult()
        object Error : CreatePdfResult()
    }

}
