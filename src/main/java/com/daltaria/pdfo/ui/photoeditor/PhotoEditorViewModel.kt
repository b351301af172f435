/*
 * Turns the list of per-page image paths into a PDF and records the new file in the local store.
 * createPdfFileAsync builds ImageToPDFOptions from imagePaths, with the current page's slot set to
 * originalPath. It runs PdfCreator off the main thread and posts the outcome to createPdfResult. A
 * successful result then triggers insertPdfToLocalDb. Callers set pdfFilePath, pageNumber,
 * originalPath and quality before calling.
 */
package com.daltaria.pdfo.ui.photoeditor

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.model.PdfQuality
import com.daltaria.pdfo.util.subscribeWithoutError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.coroutines.launch

class PhotoEditorViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Built on first use, which happens only when a successful result is stored.
     */
    private val pdfRepository by lazy {
        PdfRepository(application)
    }
    var pdfFilePath: String? = null
    val filteredPaths = mutableListOf<String>()
    val createPdfResult = MutableLiveData<PdfCreator.CreatePdfResult>()
    val pageNo = MutableLiveData<PageNo>()
    val editPhotoResult = MutableLiveData<String>()
    val alleditPhotoResult = MutableLiveData<List<String>>()
    var imagePaths: MutableList<String> = mutableListOf()
    /**
     * Holds the sentinel until a real path is assigned; createPdfFileAsync writes whatever this
     * holds into the current page slot.
     */
    var originalPath: String = INVALID_PATH
    private val pdfCreator by lazy {
        PdfCreator(
            application
        )
    }
    var quality: PdfQuality = PdfQuality.HIGH
    /**
     * 1-based: pageNumber 3 replaces imagePaths[2].
     */
    var pageNumber: Int = 0
    fun createPdfFileAsync() {
        // Nothing was edited: report success without creating a file
        if(editPhotoResult.value == null){
            createPdfResult.value = PdfCreator.CreatePdfResult.Success("")
            return
        }
        // CustomPhotoEditorActivity keeps imagePaths current: an all-pages result replaces it and
        // each later page edit is written into it. So filteredPaths, that result as it was, only
        // fills an empty list. Either way, pageNumber must be between 1 and its size, or the write
        // below throws.
        if(imagePaths.isEmpty()){
            imagePaths.addAll(filteredPaths)
        }
        // Put the current page's image path into the list (pageNumber is 1-based)
        imagePaths[pageNumber-1] = originalPath

        val imageToPdfOptions = ImageToPDFOptions().apply {
            this.pageColor = Color.WHITE
            // A copy, so later edits to imagePaths do not change the list the creator reads.
            this.imagesUri = java.util.ArrayList(imagePaths)
            // Only the last path component is kept, so "/a/b/doc.pdf" becomes "doc.pdf".
            this.outFileName = File(pdfFilePath).name
            this.pageSize = "A4"
            this.imageScaleType = "maintain_aspect_ratio"
            this.pageNumStyle = "pg_num_style_page_x_of_n"
            this.quality = this@PhotoEditorViewModel.quality
            this.setMargins(0, 0, 0, 0)
        }

        // Creation runs on the IO scheduler, and the result comes back on the main thread, where
        // setting LiveData.value is allowed.
        compositeDisposable += pdfCreator.createPdfFileAsync(imageToPdfOptions)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithoutError { result ->
                createPdfResult.value = result
                // Only a successful result is stored; a failure reaches observers only through
                // createPdfResult.
                if (result is PdfCreator.CreatePdfResult.Success)
                insertPdfToLocalDb(result.filePath, imageToPdfOptions)
            }
    }

    private fun insertPdfToLocalDb(filePath: String, imageToPDFOptions: ImageToPDFOptions) {
        // viewModelScope cancels this insert if the view model is cleared first.
        viewModelScope.launch {
            val pdf = Pdf(
                filePath = filePath,
                name = imageToPDFOptions.outFileName ?: "",
                createTimeMillis = System.currentTimeMillis(),
                pageCount = imageToPDFOptions.imagesUri?.size ?: 0,
                thumbnailUri = imageToPDFOptions.imagesUri?.get(0) ?: "",
                imageUris = imageToPDFOptions.imagesUri ?: emptyList(),
                quality = imageToPDFOptions.quality
            )
            pdfRepository.insertPdf(pdf)
        }
    }

    sealed class PageNo {
        data class getPageNo(val pageNo: String) : PageNo()
        data class getPhotoPath(val photoPath: String) : PageNo()
        data class getImagePath(val photoPath: ArrayList<String>) : PageNo()
        object Error : PageNo()
    }

    companion object {
        private const val TAG = "PhotoEditorViewModel"

        /**
         * Default for originalPath before a real path is assigned.
         */
        const val INVALID_PATH = "invalid_path"

    }
}
