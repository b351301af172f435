package com.daltaria.pdfo.util

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Subscribes with onSuccess only; an error is swallowed, so the callback simply never runs.
 */
fun <T> Single<T>.subscribeWithoutError(onSuccess: (T) -> Unit): Disposable =
    subscribe({ onSuccess(it) }, { })

/**
 * Subscribes with onNext only; an error is swallowed and ends the stream quietly.
 */
fun <T> Observable<T>.subscribeWithoutError(onNext: (T) -> Unit): Disposable =
    subscribe({ onNext(it) }, { })
