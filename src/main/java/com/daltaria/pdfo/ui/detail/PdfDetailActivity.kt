/*
 * Shows one PDF, named by a file path in the launching intent, and lets the user page through it,
 * share it, delete a page or open a page in the photo editor. onCreate asks the view model to load
 * that path and then reacts to its LiveData: the loaded Pdf fills the header, buttons and viewer,
 * and the delete result closes the screen with RESULT_OK. Extraction results drive a progress
 * dialog, which reads its values from progressUpdateSubject. Page changes in the viewer show a
 * counter that fades out after a pause.
 */
package com.daltaria.pdfo.ui.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.ConfirmDialog
import com.daltaria.pdfo.customview.HorizontalLoadingDialog
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.event.EventObserver
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.ui.photoeditor.CustomPhotoEditorActivity
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.util.FileUtil
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import io.reactivex.subjects.PublishSubject
import java.io.File
import kotlinx.coroutines.runBlocking

class PdfDetailActivity : BaseActivity() {

    /**
     * Created on first use in showLoading and then reused, so repeated progress updates never
     * stack dialogs.
     */
    private var progressDialog: HorizontalLoadingDialog? = null
    private val viewModel: PdfDetailViewModel by lazy {
        ViewModelProvider(this).get(PdfDetailViewModel::class.java)
    }
    private val SECOND_ACTIVITY_REQUEST_CODE = 555

    /**
     * Lazy lookups only work once setContentView has run in onCreate.
     */
    private val pdfView: PDFView by lazy { findViewById<PDFView>(R.id.pdf_view) }
    /**
     * Emits to subscribers only as values arrive, so showLoading must create the dialog before the
     * first onNext.
     */
    private val progressUpdateSubject: PublishSubject<Int> = PublishSubject.create()
    private val pageCountTextView: TextView by lazy { findViewById<TextView>(R.id.page_count_text_view) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // Without the path extra nothing is loaded or observed, and the screen stays empty.
        intent.getStringExtra(EXTRA_PDF_PATH)?.let { path ->
            viewModel.loadPdf(path)

            // A null Pdf means there is nothing to show, so the activity closes.
            viewModel.pdf.observe(this, Observer {
                if (it == null) { // as there's nothing to show
                    finish()
                } else {
                    initHeader(it)
                    initBottomViews(it)
                    loadPdf(it)
                }
            })
            // Any emission counts as done, whatever its value.
            viewModel.deletePdfResult.observe(this, Observer {
                setResult(Activity.RESULT_OK)
                finish()
            })
            // InProgress opens the dialog if needed and then forwards the percentage. Success
            // opens the editor and then pushes 100. Error only dismisses the dialog.
            viewModel.extractPdfResult.observe(this, Observer {
                when (it) {
                    is PdfEditor.ExtractPdfResult.InProgress -> {
                        showLoading()
                        progressUpdateSubject.onNext(it.progress)
                    }
                    is PdfEditor.ExtractPdfResult.Success -> {
                        openEditScreen()
                        progressUpdateSubject.onNext(100)
                    }
                    is PdfEditor.ExtractPdfResult.Error -> {
                        hideLoading()
                    }
                }
            })
            viewModel.extractPageEvent.observe(this, EventObserver {
                sharePage(it)
            })
        }

    }

    /**
     * Fades the counter over 300 ms and sets it to GONE only when the fade ends.
     */
    private val hidePageCountRunnable = kotlinx.coroutines.Runnable {
        pageCountTextView.animate().alpha(0f).setDuration(300).withEndAction {
            pageCountTextView.visibility = View.GONE
        }
    }
    /**
     * Vertical, snapping pages fitted on both axes with no gap; each page change refreshes the
     * counter.
     */
    private fun loadPdf(pdf: Pdf) {
        pdfView.fromFile(File(pdf.filePath))
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .pageSnap(true)
                .pageFitPolicy(FitPolicy.BOTH)
                .spacing(0)
                .onPageChange(object : OnPageChangeListener {
                    override fun onPageChanged(page: Int, pageCount: Int) {
                        updatePageCountView(page, pageCount)
                    }

                })
                .load()
    }

    private fun initHeader(pdf: Pdf) {
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.title_text_view).text = pdf.name
        findViewById<View>(R.id.share_button).setOnClickListener {
            sharePage(pdf.filePath)
        }
    }

    /**
     * Sends the file as application/pdf through a chooser, so the user picks the target app.
     */
    private fun sharePage(path: String) {
        val uri: Uri = FileUtil.uriFromFile(this, File(path))
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "application/pdf"
        title = "Share File"
        share.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(share, "Share File"))
    }

    /**
     * Acts only on RESULT_FIRST_USER, whatever the request code. It passes the returned page
     * number with the current Pdf and its page count.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_FIRST_USER) {
            PhotoEditorActivity.getDeletePageNumber(data)?.let {
                viewModel.deletePage(it,viewModel.pdf.value!!.pageCount, viewModel.pdf.value!!)
            }
        }
    }

    /**
     * On confirm, it deletes the current page's image file and then asks the view model to delete
     * that page. pdfView.currentPage is 0-based, so on the third page it removes imageUris[2] and
     * calls deletePage(3, pageCount, pdf).
     */
    private fun initBottomViews(pdf: Pdf) {
        findViewById<View>(R.id.delete_button).setOnClickListener {
            val confirmDialog = ConfirmDialog(this, {
                runBlocking {

                    File(pdf.imageUris[pdfView.currentPage]).delete()
                }
                viewModel.deletePage(pdfView.currentPage + 1, pdfView.pageCount, pdf)
            }, {}, null, true, false)
            confirmDialog.show(getString(R.string.delete_page_confirm_message))
        }
        findViewById<View>(R.id.edit_button).setOnClickListener {
            openEditScreen()
        }
    }

    /**
     * Cancels any running fade and resets full opacity before showing the text. The label is
     * 1-based, e.g. page 2 of 10 reads "3/10". Re-posting the hide runnable restarts the 3000 ms
     * delay, so the counter stays visible while the user keeps paging.
     */
    private fun updatePageCountView(page: Int, pageCount: Int) {
        pageCountTextView.animate().cancel()
        pageCountTextView.visibility = View.VISIBLE
        pageCountTextView.alpha = 1f
        pageCountTextView.text = "${page + 1}/$pageCount"
        pageCountTextView.removeCallbacks(hidePageCountRunnable)
        pageCountTextView.postDelayed(hidePageCountRunnable, 3000)
    }

    private fun showLoading() {
        if (progressDialog == null) {
            progressDialog =
                HorizontalLoadingDialog(this, progressUpdateSubject)
        }

        if (progressDialog?.isShowing == false) {
            progressDialog?.show()
        }
    }

    /**
     * Keeps the instance, so the next showLoading shows the same dialog again.
     */
    private fun hideLoading() =
        progressDialog?.dismiss()


    /**
     * Does nothing until a Pdf is loaded. It sends the current page's image, its 1-based number,
     * every page image, the file path and the quality.
     */
    private fun openEditScreen() {
        viewModel.pdf.value?.let { pdf ->
            val index = pdfView.currentPage
            startActivityForResult(
                    CustomPhotoEditorActivity.createIntent(
                            this,
                            pdf.imageUris[index], index + 1,
                            pdf.imageUris,
                            pdf.filePath,
                            pdf.quality
                    )
                    , REQUEST_CODE_EDIT_PDF)
        }
    }

    companion object {
        private const val REQUEST_CODE_EDIT_PDF = 999
        private const val TAG = "PdfDetailActivity"
        private const val EXTRA_PDF_PATH = "extra_pdf_path"

        /**
         * Only the file path travels in the intent; the Pdf itself is loaded again through the
         * view model.
         */
        fun createIntent(context: Context, pdf: Pdf): Intent {
            val intent = Intent(context, PdfDetailActivity::class.java)
            intent.putExtra(EXTRA_PDF_PATH, pdf.filePath)
            return intent
        }
    }
}
