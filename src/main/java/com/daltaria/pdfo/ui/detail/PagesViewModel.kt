/*
 * Runs PDF jobs on the io scheduler and reports their outcomes on the main thread through LiveData
 * fields. One path splits a PDF into images; the other builds an A4 PDF from image paths and also
 * starts a thumbnail from the first image. Every subscription is added to compositeDisposable.
 */
package com.daltaria.pdfo.ui.detail

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.MutableLiveData
import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.event.Event
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Handles pdf to images conversion.
 */
@Deprecated("Use PdfDetailActivity instead")
class PagesViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Extraction results are wrapped in Event, while createPdfResult holds the raw result.
     */
    val extractPdfResult = MutableLiveData<Event<PdfEditor.ExtractPdfResult>>()
    val deletePdfResult = MutableLiveData<PdfDetailViewModel.DeletePdfResult>()
    val createPdfResult = MutableLiveData<PdfCreator.CreatePdfResult>()

    private val pdfEditor = PdfEditor(application)
    /**
     * Lazy, so it is built only when a PDF or thumbnail is first created, not for extraction
     * alone.
     */
    private val pdfCreator: PdfCreator by lazy { PdfCreator(application) }

    fun convertPdfToImages(path: String) {
        compositeDisposable += pdfEditor.convertPdfToImagesAsync(path)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    extractPdfResult.value = Event(it)
                },
                {
                    // The error carries the throwable's message, which can be null.
                    extractPdfResult.value = Event(PdfEditor.ExtractPdfResult.Error(it.message))
                }
            )
    }

    fun createPdfFileAsync(pdfFilePath: String, imagePaths: List<String>) {
        val options = ImageToPDFOptions()
        options.pageColor = Color.WHITE
        // Copies the caller's paths into a new ArrayList, so later edits to that list do not reach
        // the options.
        options.imagesUri = ArrayList(imagePaths)
        // Keeps only the file name; the directory part of pdfFilePath is dropped.
        options.outFileName = File(pdfFilePath).name
        options.pageSize = "A4"
        options.imageScaleType = "maintain_aspect_ratio"
        options.pageNumStyle = "pg_num_style_page_x_of_n"
        options.setMargins(0, 0, 0, 0)
        // The thumbnail job is started before the PDF job and runs independently of it.
        createThumbnail(options)
        compositeDisposable += pdfCreator.createPdfFileAsync(options)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    createPdfResult.value = it
                },
                {
                    // The throwable is discarded, so observers see only the generic Error.
                    createPdfResult.value = PdfCreator.CreatePdfResult.Error
                }
            )
    }

    /**
     * Expects a non-empty image list because index 0 is read directly; a null list, first path or
     * output name skips the thumbnail.
     */
    private fun createThumbnail(imageToPDFOptions: ImageToPDFOptions) {
        val imagesUri = imageToPDFOptions.imagesUri
        if (imagesUri != null) {
            val firstImagePath = imagesUri[0]
            if (firstImagePath != null) {
                val outFileName = imageToPDFOptions.outFileName
                if (outFileName != null) {
                    // The result is ignored; subscribing only starts the work.
                    compositeDisposable += pdfCreator.createThumbnailAsync(firstImagePath, outFileName)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe()
                }
            }
        }
    }
}
