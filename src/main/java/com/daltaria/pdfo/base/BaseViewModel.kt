/*
 * Gives subclass view models one protected Rx subscription container, cleared when the view model
 * is cleared.
 */
package com.daltaria.pdfo.base

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import io.reactivex.disposables.CompositeDisposable

abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {

    protected val compositeDisposable = CompositeDisposable()

    override fun onCleared() {
        // clear() disposes current subscriptions but, unlike dispose(), leaves the container
        // usable.
        compositeDisposable.clear()
        super.onCleared()
    }
}
