/*
 * Rotates a photo file in the background and exposes the result and a busy flag as LiveData. It
 * also holds the user's chosen Degree between calls from RotatePhotoFragment.
 */
package com.daltaria.pdfo.ui.photoeditor.rotate

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.PhotoEditor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RotatePhotoViewModel(application: Application) : BaseViewModel(application) {

    val rotatePhotoResult = MutableLiveData<PhotoEditor.RotatePhotoResult>()

    val loading = MutableLiveData<Boolean>()

    /**
     * Starts at DEGREE_360, the step the fragment treats as unrotated.
     */
    var degree = RotatePhotoViewModel.Degree.DEGREE_360

    private val photoEditor = PhotoEditor(application)

    fun rotatePhoto(path: String, degree: RotatePhotoViewModel.Degree) {
        // Work runs on the io scheduler and results arrive on the main thread, so the LiveData
        // values can be set directly. The disposable is added to compositeDisposable.
        compositeDisposable += photoEditor.rotateImageAsync(path, degree.value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loading.value = true }
                // The source emits one result, Success or Error, and never completes.
                .doOnEach { loading.value = false }
                .subscribe({ result ->
                    rotatePhotoResult.value = result
                }, {
                    // errors are ignored
                })
    }

    enum class Degree(val value: Int) {
        DEGREE_90(90),
        DEGREE_180(180),
        DEGREE_270(270),
        DEGREE_360(360);

        companion object {

            // Unknown values fall back to 90 degrees
            private fun fromValue(value: Int): Degree {
                return Degree.values().find { it.value == value } ?: DEGREE_90
            }

            fun getNextDegree(currentDegree: Degree): Degree {
                // Adds 90 and looks up the sum: 270 gives 360, while 360 gives 450, which has no
                // entry and wraps to DEGREE_90.
                return fromValue(currentDegree.value + 90)
            }
        }
    }
}
