/*
 * Holds the app's folder locations and generated file names. Each getter builds a folder under the
 * fixed /sdcard/ root, creates it on demand with mkdir, and returns it whether or not creation
 * worked; the context argument is not read. Names embed the current time in milliseconds, so two
 * calls within the same millisecond return the same name.
 */
package com.daltaria.pdfo.data

import android.content.Context

import java.io.File

object PdfFolderManager {
    const val PDF_EXTENSION = ".pdf"
    const val IMAGE_EXTENSION = ".jpg"

    private const val PDF_FOLDER_NAME = "PDFO"
    private const val PHOTO_FOLDER_NAME = "PHOTOS_PDFO"
    private const val SHARE_PDF_FOLDER_NAME = "SHARED_PDF"
    private const val PDF_THUMBNAIL_FOLDER_NAME = "PDFO_THUMBNAIL"


    /**
     * mkdir creates only the last level, so /sdcard/ itself must already exist.
     */
    fun getPdfDirectory(context: Context): File {
        val pdfFoder = File("/sdcard/",PDF_FOLDER_NAME)
        if(!pdfFoder.exists()){
            pdfFoder.mkdir()
        }
        return pdfFoder
    }

    fun getTempImageDirectory(context: Context): File {
        val pdfFoder = File("/sdcard/",PHOTO_FOLDER_NAME)
        if(!pdfFoder.exists()){
            pdfFoder.mkdir()
        }
        return pdfFoder
    }

    fun getPdfThumbnailDirectory(context: Context): File {
        val pdfFoder = File("/sdcard/",PDF_THUMBNAIL_FOLDER_NAME)
        if(!pdfFoder.exists()){
            pdfFoder.mkdir()
        }
        return pdfFoder
    }

    fun getSharedPdfDirectory(context: Context): File {
        val pdfFoder = File("/sdcard/",SHARE_PDF_FOLDER_NAME)
        if(!pdfFoder.exists()){
            pdfFoder.mkdir()
        }
        return pdfFoder
    }

    /**
     * Only direct children are deleted, and a null or non-directory argument does nothing;
     * non-empty subfolders remain because File.delete fails on them.
     */
    fun deleteFilesOnDir(dir: File?) {

        if(dir!= null && dir.isDirectory) {
            dir.listFiles()?.forEach { it.delete() }
        }

    }

    /**
     * A clock reading of 1234 ms gives "pdf_1234.pdf".
     */
    fun createPdfFileName(): String {
        return "pdf_${System.currentTimeMillis()}$PDF_EXTENSION"
    }

    fun createTempImageFileName(): String {
        return "pdfo_image_${System.currentTimeMillis()}$IMAGE_EXTENSION"
    }
}
