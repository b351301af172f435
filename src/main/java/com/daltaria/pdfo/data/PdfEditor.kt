/*
 * Wraps iText PDF work and plain file moves for the app's PDF folder, and exposes the slow
 * operations as Rx streams. Image extraction walks every object in the PDF's cross-reference
 * table, decodes each image stream into a bitmap, saves it through FileUtil and reports progress
 * and then the list of paths as ExtractPdfResult values. Page deletion writes a copy without one
 * page under a timestamped name, deletes the source, then renames the copy to the source's base
 * name. Page extraction writes one page to the shared folder and returns its path, leaving the
 * source as it is.
 */
package com.daltaria.pdfo.data

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.util.FileUtil
import com.itextpdf.text.pdf.PRStream
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import com.itextpdf.text.pdf.parser.PdfImageObject

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PdfEditor(val context: Context) {


    /**
     * Returns the result of File.delete, so a missing or undeletable file gives false rather than
     * an exception.
     */
    fun deleteFile(filePath: String): Boolean {
        val oldFile = File(filePath)
        return oldFile.delete()
    }

    /**
     * The file moves into the PDF folder wherever it was before, with ".pdf" added to the new
     * name; false means the move failed.
     */
    fun editFileName(filePath: String, newFileName: String): Boolean {
        val newName = "$newFileName.pdf"
        val oldFile = File(filePath)
        return oldFile.renameTo(File(PdfFolderManager.getPdfDirectory(context), newName))
    }

    /**
     * Work runs when a subscriber arrives, and BUFFER keeps every progress event for a slow
     * consumer.
     */
    fun convertPdfToImagesAsync(pdfPath: String): Flowable<ExtractPdfResult> {
        return Flowable.create({
            convertPdfToImages(pdfPath, it)
        }, BackpressureStrategy.BUFFER)
    }

    /**
     * Only IOException becomes an Error value; Flowable.create routes other thrown exceptions to
     * onError.
     */
    private fun convertPdfToImages(pdfPath: String, emitter: FlowableEmitter<ExtractPdfResult>) {
        try {
            emitter.onNext(ExtractPdfResult.InProgress(0))
            val pdfReader = PdfReader(pdfPath)

            val resultList = ArrayList<String>()

            // Indices run from 0 to xrefSize-1 and cover every indirect object, whether or not a
            // page uses it.
            repeat(pdfReader.xrefSize) { index ->
                val pdfObject = pdfReader.getPdfObject(index)

                if(pdfObject != null && pdfObject.isStream) {
                    val stream = pdfObject as PRStream
                    val type = stream.get(PdfName.SUBTYPE)

                    // String forms are compared, so any stream whose /Subtype is /Image qualifies.
                    if(type != null && type.toString() == PdfName.IMAGE.toString()) {
                        val image = PdfImageObject(stream)

                        val bmp = BitmapFactory.decodeByteArray(image.imageAsBytes, 0, image.imageAsBytes.size)

                        val path = FileUtil.saveImage(context, bmp)

                        // Progress is emitted only for saved images and reflects the position in
                        // the object table rather than an image count: with xrefSize 50, an image
                        // at index 9 gives (9+1)*100/50 = 20.
                        path?.let {
                            resultList.add(it)
                            emitter.onNext(ExtractPdfResult.InProgress((index+1)*100/pdfReader.xrefSize))
                        }
                    }
                }
            }
            pdfReader.close()
            // Paths are listed in the order their objects appear in the table.
            emitter.onNext(ExtractPdfResult.Success(resultList))
        } catch (e: IOException) {
            emitter.onNext(ExtractPdfResult.Error(e.message))
        }
    }

    fun deletePageAsync(pageNumber: Int, pageCount: Int, pdfFilePath: String): Single<EditPdfResult> {
        return SingleFactory.withScheduler {
            deletePage(pageNumber,pageCount, pdfFilePath)
        }
    }

    private fun deletePage(pageNumber: Int, pageCount: Int, pdfFilePath: String): EditPdfResult {

        val outputFile = File(PdfFolderManager.getPdfDirectory(context), PdfFolderManager.createPdfFileName())

        val fileName = File(pdfFilePath).name
        // Every ".pdf" substring is removed, so "report.pdf" becomes "report", and editFileName
        // adds the suffix back.
        val resultName = fileName.replace(".pdf", "")

        val pdfReader = PdfReader(pdfFilePath)
        val pages = mutableListOf<Int>()
        // Pages are 1-based. For example, pageNumber 2 with pageCount 4 keeps [1, 3, 4], and a
        // pageNumber outside 1..pageCount keeps every page.
        for(i in 1..pageCount) {
            if(i!=pageNumber) {
                pages.add(i)
                Log.d("Nghicv",i.toString())
            }
        }
        // The selection is set before the stamper is made, so only the kept pages are written.
        pdfReader.selectPages(pages)
        val pdfStamper = PdfStamper(pdfReader, FileOutputStream(outputFile))

        // The copy is complete only once the stamper closes, which is why the source is deleted
        // after this point.
        pdfStamper.close()
        pdfReader.close()

        // The source is removed first so its name is free for the copy, which lands in the PDF
        // folder; the Boolean results are ignored and Success is returned either way.
        deleteFile(pdfFilePath)

        val filePath = outputFile.path

        // The new file takes over the original file's name
        editFileName(filePath, resultName)

        return EditPdfResult.Success
    }

    fun extractPageAsync(pageNumber: Int, filePath: String): Single<String> {
        return SingleFactory.withScheduler {
            extractPage(pageNumber, filePath)
        }
    }

    /**
     * The page number goes in as a selection string, so 3 becomes "3".
     */
    private fun extractPage(pageNumber: Int, filePath: String): String {
        val extractedPage = File(PdfFolderManager.getSharedPdfDirectory(context), PdfFolderManager.createPdfFileName())

        val pdfReader = PdfReader(filePath)
        pdfReader.selectPages(pageNumber.toString())
        val pdfStamper = PdfStamper(pdfReader, FileOutputStream(extractedPage))

        pdfStamper.close()
        pdfReader.close()

        return extractedPage.path
    }

    /**
     * Unlike editFileName, no extension is added: the file ends up in the PDF folder named exactly
     * newquality.
     */
    fun changequality( filePath: String, newquality: String):Boolean{
        val oldFile = File(filePath)
        return oldFile.renameTo(File(PdfFolderManager.getPdfDirectory(context), newquality))
    }

    /**
     * A stream gives InProgress values starting at 0, followed by one Success or Error.
     */
    sealed class ExtractPdfResult {
        data class Success(val paths: List<String>): ExtractPdfResult()
        data class Error(val message: String?): ExtractPdfResult()
        data class InProgress(val progress: Int): ExtractPdfResult()
    }

}
