/*
 * Gives subclass activities one Rx subscription container, disposed when the activity is
 * destroyed.
 */
package com.daltaria.pdfo.base

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {

    val compositeDisposable = CompositeDisposable()

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
