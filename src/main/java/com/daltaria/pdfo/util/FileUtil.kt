package com.daltaria.pdfo.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.daltaria.pdfo.BuildConfig
import com.daltaria.pdfo.data.PdfFolderManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {

    private const val FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider"

    /**
     * A content:// Uri for the file that other apps can read through the app's FileProvider.
     */
    fun uriFromFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)

    /**
     * Writes the bitmap as a JPEG into the temp image folder under a name no other file has, and
     * gives its path, or null when the file can't be written.
     */
    fun saveImage(context: Context, bitmap: Bitmap): String? {
        return try {
            val file = File.createTempFile(
                "pdfo_image_",
                PdfFolderManager.IMAGE_EXTENSION,
                PdfFolderManager.getTempImageDirectory(context)
            )
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file.path
        } catch (e: IOException) {
            null
        }
    }
}
