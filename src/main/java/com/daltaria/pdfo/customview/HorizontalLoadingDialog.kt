/*
 * Shows a dialog that can't be cancelled, with a horizontal progress bar and a percent label
 * driven by integers from a PublishSubject. It dismisses itself once a value of 100 arrives. The
 * subscription starts on each show and is disposed when the window detaches.
 */
package com.daltaria.pdfo.customview

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView

import com.daltaria.pdfo.R

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class HorizontalLoadingDialog(
    context: Context,
    private val progressUpdateSubject: PublishSubject<Int>,
    theme: Int = R.style.TransparentDialog
) : Dialog(context, theme) {

    private var disposable: Disposable? = null

    internal val progressBar: ProgressBar
    internal val percentTextView: TextView

    init {
        setContentView(R.layout.dialog_horizontal_loading)
        progressBar = findViewById(R.id.progress_horizontal)
        percentTextView = findViewById(R.id.percent_done_text_view)

        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun show() {
        super.show()
        // Drops any earlier subscription so repeated show calls don't stack subscribers; as a
        // PublishSubject, values emitted before this subscription are not replayed.
        disposable?.dispose()
        disposable = progressUpdateSubject.subscribe { progress ->
            progressBar.progress = progress
            percentTextView.text = "$progress%"
            if (progress == 100) { // done
                // Dismissal is posted to the progress bar's message queue rather than run directly
                // inside the subscriber.
                progressBar.post { dismiss() }
            }
        }
    }

    override fun onDetachedFromWindow() {
        disposable?.dispose()
        super.onDetachedFromWindow()
    }
}
