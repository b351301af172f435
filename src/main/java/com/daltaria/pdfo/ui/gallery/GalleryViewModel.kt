/*
 * Loads device photos into an observable list and keeps the user's chosen media. loadPhotos
 * publishes the photo loader's media list to mediaDataList on the main thread and logs load
 * errors, and it starts the album load alongside. The selection lives in a private list that only
 * toggleMediaSelection changes, and each change fires itemChangedEvent so observers can re-read
 * getIndex or getSelectedUris.
 */
package com.daltaria.pdfo.ui.gallery

import android.app.Application
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.AlbumLoader
import com.daltaria.pdfo.data.PhotoLoader
import com.daltaria.pdfo.data.event.Event
import com.daltaria.pdfo.data.model.MediaData

import io.reactivex.android.schedulers.AndroidSchedulers

class GalleryViewModel(application: Application) : BaseViewModel(application) {
    companion object {
        private const val TAG = "GalleryViewModel"
        const val INVALID_INDEX = -1
    }

    private val photoLoader = PhotoLoader(application)
    private val albumLoader = AlbumLoader(application)

    /**
     * Insertion order is kept: picking A then B gives B index 1, and unpicking A moves B to 0.
     */
    private val selectedMediaData = mutableListOf<MediaData>()

    val itemChangedEvent = MutableLiveData<Event<Unit>>()

    private val _mediaDataList = MutableLiveData<List<MediaData>>()
    val mediaDataList: LiveData<List<MediaData>>
        get() = _mediaDataList


    fun loadPhotos() {
        // Results move to the main thread before the LiveData value is set, since that setter must
        // run there.
        compositeDisposable += photoLoader.loadPhotoAsync()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                it.mediaList
            }
            .subscribe({ list ->
                _mediaDataList.value = list
            }, {
                // Errors with no message are dropped without logging.
                it.message?.let { message -> Log.d(TAG, message) }
            })

        compositeDisposable += albumLoader.loadAlbumAsync()
            .map {
                it.mediaList
            }
            .subscribe({
            }, {
                it.message?.let { message -> Log.d(TAG, message) }
            })
    }

    fun toggleMediaSelection(mediaData: MediaData) {
        val index = getIndex(mediaData)
        if (index == INVALID_INDEX) {
            selectedMediaData.add(mediaData)
        } else {
            selectedMediaData.removeAt(index)
        }

        // The event carries no item, so observers learn only that the selection changed.
        itemChangedEvent.value = Event(Unit)
    }

    /**
     * Gives the item's position in the selection (by uri, as an album's items carry only the id),
     * or INVALID_INDEX (-1) when it is not selected.
     */
    fun getIndex(item: MediaData): Int =
        selectedMediaData.indexOfFirst { it.uri == item.uri }

    fun getSelectedUris(): List<String> = selectedMediaData.map {
        it.uri.toString()
    }
}
