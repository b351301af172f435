/*
 * Exposes PdfEditor's delete, rename and quality-change operations as Singles of Boolean. Each
 * operation is wrapped by SingleFactory.withScheduler, subscribed on the IO scheduler and observed
 * on the Android main thread.
 */
package com.daltaria.pdfo.data

import android.content.Context

import com.daltaria.pdfo.base.rx.SingleFactory

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * pdfEditor defaults to a new PdfEditor built from the same context, and a caller may pass its own
 * instance instead.
 */
class AppRepository(
    private val context: Context, private val pdfEditor: PdfEditor = PdfEditor(
        context
    )
) {

    fun deleteFile(filePath: String): Single<Boolean> {
        return SingleFactory.withScheduler { pdfEditor.deleteFile(filePath)}
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
    fun editFileName(filePath: String, newFileName: String): Single<Boolean> {
        return SingleFactory.withScheduler { pdfEditor.editFileName(filePath,newFileName) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
    fun changequality(filePath: String, newquality: String): Single<Boolean> {
        return SingleFactory.withScheduler { pdfEditor.changequality(filePath,newquality) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
