package com.daltaria.pdfo.base.rx

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object SingleFactory {

    /**
     * The block runs on the given scheduler (io by default) each time the Single is subscribed.
     * A later subscribeOn from the caller does not move it.
     */
    fun <T : Any> withScheduler(scheduler: Scheduler = Schedulers.io(), block: () -> T): Single<T> =
        Single.fromCallable(block).subscribeOn(scheduler)

    /**
     * The Single is built by the block at subscription time, on the given scheduler.
     */
    fun <T : Any> deferWithScheduler(scheduler: Scheduler, block: () -> Single<T>): Single<T> =
        Single.defer(block).subscribeOn(scheduler)
}
