/*
 * Keeps LiveData for PDF creation results, extraction results and the stored PDF list, and links
 * file operations to the local PDF database. Creating a PDF runs on an IO thread, posts the result
 * on the main thread and, on success, saves a Pdf row. Delete, rename and quality changes first
 * act on the file through AppRepository and change the database only when that call emits true.
 * Rename and quality changes replace the row by deleting it and then inserting an edited copy.
 * Because loadPdfFiles keeps collecting the repository flow, later inserts and deletes refresh
 * pdfFiles.
 */
package com.daltaria.pdfo.ui.home

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.AppRepository
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.PdfFolderManager
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.prefs.PreferenceImpl
import com.daltaria.pdfo.util.subscribeWithoutError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : BaseViewModel(application) {
    val context = application
    private val preference = PreferenceImpl(application)
    /**
     * Lazy, so the creator is only built on the first createPdfFileAsync call.
     */
    private val pdfCreator by lazy { PdfCreator(application) }
    private val pdfEditor = PdfEditor(application)

    val extractPdfResult = MutableLiveData<PdfEditor.ExtractPdfResult>()

    val createPdfResult = MutableLiveData<PdfCreator.CreatePdfResult>()

    private val appRepository by lazy { AppRepository(application) }

    internal val pdfRepository by lazy { PdfRepository(application) }

    val pdfFiles = MutableLiveData<List<Pdf>>()

    fun createPdfFileAsync(imageToPDFOptions: ImageToPDFOptions) {


        // Creation runs on the IO scheduler and its result is observed on the main thread, so
        // assigning createPdfResult.value is allowed. The result is posted before the database
        // save starts.
        compositeDisposable += pdfCreator.createPdfFileAsync(imageToPDFOptions).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribeWithoutError {
                createPdfResult.value = it
                if (it is PdfCreator.CreatePdfResult.Success) {
                    //create pdf obj and save to local db

                    savePdfToLocalDb(it.filePath, imageToPDFOptions)

                }
            }

    }

    private fun savePdfToLocalDb(filePath: String, imageToPDFOptions: ImageToPDFOptions) {
        viewModelScope.launch {

            // The page count is the number of image URIs and the thumbnail is the first one. For
            // example, three images give pageCount 3. A null name becomes an empty string.
            val pdf = Pdf(
                filePath = filePath,
                name = imageToPDFOptions.outFileName ?: "",
                createTimeMillis = System.currentTimeMillis(),
                pageCount = imageToPDFOptions.imagesUri?.size ?: 0,
                thumbnailUri = imageToPDFOptions.imagesUri?.get(0) ?: "",
                imageUris = imageToPDFOptions.imagesUri ?: emptyList(),
                quality = imageToPDFOptions.quality,
            )
            pdfRepository.insertPdf(pdf)
        }
    }

    fun loadPdfFiles() {

        viewModelScope.launch {
            // collect keeps running while viewModelScope is active. Each emission is sorted newest
            // first, so rows created at 100 and 300 ms list the 300 ms row first.
            pdfRepository.getAllPdfs().collect { pdfs ->
                pdfFiles.value = pdfs.sortedByDescending { it.createTimeMillis }
            }
        }
    }

    fun deleteFile(pdf: Pdf) {

        // The row is removed only when the file deletion emits true. A false result leaves the
        // database unchanged.
        compositeDisposable += appRepository.deleteFile(pdf.filePath)
            .subscribeWithoutError { it ->
                if (it){
                    viewModelScope.launch {
                        pdfRepository.deletePdf(pdf)
                    }
                }
            }
    }

    fun editFileName(pdf: Pdf, newFileName: String) {
        compositeDisposable += appRepository.editFileName(pdf.filePath, newFileName).subscribeWithoutError { it ->
            if (it){
                viewModelScope.launch {
                    // A new name "report" becomes "report.pdf" inside the PDF directory, and that
                    // name and path are stored in the copy.
                    val fileName = "$newFileName.pdf"
                    val oldFile = File(pdf.filePath)
                    val newFile = PdfFolderManager.getPdfDirectory(context).path + "/$fileName"

                    // The old row is deleted before the edited copy is inserted, so the list never
                    // shows both entries at once.
                    pdfRepository.deletePdf(pdf)
                    pdfRepository.insertPdf(
                        pdf.copy(
                            name = fileName,
                            filePath = newFile,
                        )
                    )
                }
            }
        }
    }

    fun changeQuality(pdf: Pdf, newQuality: String) {
        compositeDisposable += appRepository.changequality(pdf.filePath, newQuality).subscribeWithoutError { it ->
            if (it){
                viewModelScope.launch {
                    // The quality string becomes the file name, so "low" is stored at "low.pdf"
                    // with the row name "low", which has no extension.
                    val fileqName = "$newQuality.pdf"
                    val oldFile = File(pdf.filePath)
                    val newFile = PdfFolderManager.getPdfDirectory(context).path + "/$fileqName"

                    pdfRepository.deletePdf(pdf)
                    pdfRepository.insertPdf(
                        pdf.copy(filePath = newFile
                            ,name = newQuality)
                    )
                }
            }
        }
    }



}
