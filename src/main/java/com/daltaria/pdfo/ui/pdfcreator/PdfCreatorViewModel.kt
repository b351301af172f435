/*
 * Runs PDF creation and PDF-to-image extraction off the main thread and publishes each outcome
 * through LiveData for the screen to observe. Both jobs use RxJava on the io scheduler and deliver
 * their results on the main thread, and both subscriptions are added to the shared
 * compositeDisposable. Only a successful creation also saves a record through the repository,
 * inside a coroutine. The class also keeps an ads counter in preferences.
 */
package com.daltaria.pdfo.ui.pdfcreator

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.prefs.PreferenceImpl
import com.daltaria.pdfo.util.subscribeWithoutError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class PdfCreatorViewModel(application: Application) : BaseViewModel(application) {

    companion object {
        private const val TAG = "PdfCreatorViewModel"
    }

    private val pdfRepository by lazy {
        PdfRepository(application)
    }
    private val preference = PreferenceImpl(application)
    private val pdfCreator: PdfCreator by lazy { PdfCreator(application) }
    private val pdfEditor = PdfEditor(application)

    val extractPdfResult = MutableLiveData<PdfEditor.ExtractPdfResult>()
    val createPdfResult = MutableLiveData<PdfCreator.CreatePdfResult>()

    enum class SelectMethodType {
        GALLERY,
        CAMERA
    }

    fun createPdfFileAsync(imageToPDFOptions: ImageToPDFOptions) {
        compositeDisposable += pdfCreator
                .createPdfFileAsync(imageToPDFOptions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithoutError {
                    // Observers get every result, success or failure; only a Success result also
                    // triggers the database save.
                    createPdfResult.value = it

                    if (it is PdfCreator.CreatePdfResult.Success) {
                        savePdfToLocalDb(it.filePath, imageToPDFOptions)
                    }
                }
    }

    private fun savePdfToLocalDb(
            filePath: String,
            imageToPDFOptions: ImageToPDFOptions
    ) {
        viewModelScope.launch {
            // When an option is missing, an empty value is used instead: with a null image list
            // the record gets a count of 0, an empty first-image entry and an empty list.
            val pdf = Pdf(
                    filePath,
                    imageToPDFOptions.outFileName ?: "",
                    System.currentTimeMillis(),
                    imageToPDFOptions.imagesUri?.size ?: 0,
                    imageToPDFOptions.imagesUri?.get(0) ?: "",
                    imageToPDFOptions.imagesUri ?: listOf(),
                    imageToPDFOptions.quality
            )

            pdfRepository.insertPdf(pdf)
        }
    }

    fun convertPdfToImages(path: String) {
        compositeDisposable += pdfEditor
                .convertPdfToImagesAsync(path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    extractPdfResult.value = it
                }, {
                    // errors are ignored
                })
    }

    /**
     * Counts calls in preferences and enables ads once the count reaches three. Starting from 0,
     * the first three calls raise the count to 3, and the fourth call sets isAdsEnabled while
     * leaving the count at 3.
     */
    fun updateCount() {
        val showedAdsCount = preference.showedAdsCount
        if(showedAdsCount < 3) {
            preference.showedAdsCount = showedAdsCount + 1
        } else {
            preference.isAdsEnabled = true
        }
    }

}
