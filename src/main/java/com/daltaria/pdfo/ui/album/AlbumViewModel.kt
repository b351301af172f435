/*
 * Loads album data through AlbumLoader and exposes its media list as read-only LiveData. The
 * subscription joins the inherited compositeDisposable, and results are observed on the main
 * thread so the value can be set directly.
 */
package com.daltaria.pdfo.ui.album

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.daltaria.pdfo.base.BaseViewModel
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.data.AlbumLoader
import com.daltaria.pdfo.data.model.AlbumData
import io.reactivex.android.schedulers.AndroidSchedulers

class AlbumViewModel(application: Application) : BaseViewModel(application) {
    private val albumLoader = AlbumLoader(application)
    private val _mediaDataList = MutableLiveData<List<AlbumData>>()
    val mediaDataList: LiveData<List<AlbumData>> = _mediaDataList

    fun loadAlbums() {
        compositeDisposable += albumLoader.loadAlbumAsync()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // Only the media list of the loaded album data reaches the LiveData.
                it.mediaList
            }
            .subscribe({ mediaList ->
                _mediaDataList.value = mediaList
            }, {

            })
    }

}
