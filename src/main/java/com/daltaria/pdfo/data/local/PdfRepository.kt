/*
 * Thin pass-through to PdfDao, which it takes from the shared AppDatabase instance when
 * constructed.
 */
package com.daltaria.pdfo.data.local

import android.content.Context
import com.daltaria.pdfo.data.model.Pdf
import kotlinx.coroutines.flow.Flow

class PdfRepository(private val context: Context) {

    private val pdfDao = AppDatabase.getInstance(context).pdfDao()


    fun getAllPdfs(): Flow<List<Pdf>> {
        return pdfDao.getAllPdfs()
    }

    fun getPdfByPath(path: String): Flow<Pdf> {
        return pdfDao.getPdfByPath(path)
    }

    /**
     * Wraps the single Pdf in an array because the DAO insert takes an array; a row with the same
     * filePath is replaced.
     */
    suspend fun insertPdf(pdf: Pdf) {
        pdfDao.insertPdfs(arrayOf(pdf))
    }

    suspend fun deletePdf(pdf: Pdf) {
        pdfDao.delete(pdf)
    }

    suspend fun updatePdf(pdf: Pdf) {
        pdfDao.updatePdf(pdf)
    }


}
