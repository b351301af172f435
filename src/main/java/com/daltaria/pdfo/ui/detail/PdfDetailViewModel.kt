/*
 * Backs a PDF detail screen. loadPdf streams the stored Pdf for a path into the pdf LiveData, and
 * the other methods run RxJava editing jobs whose results land in LiveData on the main thread. Rx
 * subscriptions are added to the inherited compositeDisposable, while repository writes run in
 * viewModelScope coroutines. deletePage edits whatever Pdf the pdf LiveData holds, so loadPdf must
 * have populated it first. Deleting the only page deletes the whole file and its record instead.
 */
package com.daltaria.pdfo.ui.detail

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.AppRepository
import com.daltaria.pdfo.data.EditPdfResult
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.event.Event
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.util.subscribeWithoutError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class PdfDetailViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Created lazily on first use, and only deleteFile uses it.
     */
    private val appRepository by lazy {
        AppRepository(application)
    }

    internal val pdfRepository by lazy {
        PdfRepository(application)
    }

    val extractPdfResult = MutableLiveData<PdfEditor.ExtractPdfResult>()
    val deletePdfResult = MutableLiveData<DeletePdfResult>()
    val extractPageEvent = MutableLiveData<Event<String>>()

    private val pdfEditor = PdfEditor(application)

    val pdf = MutableLiveData<Pdf>()

    fun loadPdf(path: String) {
        // distinctUntilChanged skips a Pdf equal to the previous one, so observers are not
        // re-notified for an unchanged record; collection lasts until viewModelScope is cancelled.
        viewModelScope.launch {
            pdfRepository.getPdfByPath(path)
                .distinctUntilChanged()
                .collect { pdf ->
                    this@PdfDetailViewModel.pdf.value = pdf
                }
        }

    }

    fun convertPdfToImages(path: String) {
        // A failure is published as an Error result.
        compositeDisposable += pdfEditor.convertPdfToImagesAsync(path).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                extractPdfResult.value = it
            }, {
                extractPdfResult.value = PdfEditor.ExtractPdfResult.Error(it.message)
            })
    }

    fun extractPageToShare(pageNumber: Int, filePath: String) {
        // The resulting string is posted on the main thread, wrapped in an Event, to
        // extractPageEvent.
        compositeDisposable += pdfEditor.extractPageAsync(pageNumber, filePath).observeOn(
            AndroidSchedulers.mainThread()
        )
            .subscribeWithoutError { result -> extractPageEvent.value = Event(result) }
    }

    /**
     * pageNumber is 1-based: deleting page 3 removes imageUris index 2. When pageCount is 1, the
     * whole document is deleted rather than left empty.
     */
    fun deletePage(pageNumber: Int, pageCount: Int, pdf: Pdf) {
        if (pageCount > 1) {
            compositeDisposable += pdfEditor.deletePageAsync(pageNumber, pageCount, pdf.filePath)
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribeWithoutError { result ->
                    if (result == EditPdfResult.Success) {
                        viewModelScope.launch {
                            // Edits the currently loaded Pdf, not the pdf argument; if nothing is
                            // loaded, no record is updated. Example: with pageCount 5 and page 2
                            // deleted, the record gets pageCount 4, and its thumbnail becomes the
                            // first remaining image.
                            this@PdfDetailViewModel.pdf.value?.let { pdf ->
                                val imageUris = pdf.imageUris.toMutableList()
                                imageUris.removeAt(pageNumber-1)
                                val pageCount = pdf.pageCount - 1
                                val updatedPdf = pdf.copy(//imageUris të fshij qe pageNumberin
                                    pageCount = pageCount, imageUris = imageUris, thumbnailUri = imageUris[0]
                                )
                                pdfRepository.updatePdf(updatedPdf)
                            }
                        }
                    }
                }
        } else {
            deleteFile(pdf)
        }
    }

    private fun deleteFile(pdf: Pdf) {
        // The database record is removed only after the file deletion reports true. The success
        // result is posted right away, even while the deletePdf coroutine may still be running.
        compositeDisposable += appRepository.deleteFile(pdf.filePath)
            .subscribeWithoutError { result ->
                if (result) {
                    viewModelScope.launch {
                        pdfRepository.deletePdf(pdf)
                    }
                    deletePdfResult.value = DeletePdfResult.DeletePdfSuccess
                } else {
                    deletePdfResult.value =
                        DeletePdfResult.DeletePdfError("")
                }
            }
    }

    /**
     * The outcome of deleting a whole document; only deleteFile posts it.
     */
    sealed class DeletePdfResult {
        object DeletePdfSuccess : DeletePdfResult()
        data class DeletePdfError(val message: String?) : DeletePdfResult()
    }

    companion object {
        private const val TAG = "PdfDetailViewModel"
    }
}
