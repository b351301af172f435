/*
 * Shows a Pdf's pages as images in a ViewPager and lets the user share, delete or edit the current
 * page, rebuilding the PDF after each change. onCreate starts extracting pdf.filePath into image
 * paths and observes two view model streams. Both streams push progress into
 * progressUpdateSubject, which is handed to the loading dialog. A successful extraction builds the
 * adapter and pager, and the share, delete and edit buttons act only after that. Delete and a
 * returned edit change the adapter's path list in place, then pass the whole list to
 * createPdfFileAsync.
 */
package com.daltaria.pdfo.ui.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.ConfirmDialog
import com.daltaria.pdfo.customview.HorizontalLoadingDialog
import com.daltaria.pdfo.data.PdfCreator.CreatePdfResult
import com.daltaria.pdfo.data.PdfEditor.ExtractPdfResult
import com.daltaria.pdfo.data.event.EventObserver
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.util.FileUtil
import io.reactivex.subjects.PublishSubject
import java.io.File

@Deprecated("Use [PdfDetailActivity] instead")
class PagesActivity : BaseActivity() {

    companion object {
        private const val EXTRA_PDF = "EXTRA_PDF"

        /**
         * Matches the editor's result in onActivityResult to the launch in openEditScreen.
         */
        private const val REQUEST_CODE_EDIT_PDF = 1111
        private const val RESULT_IMAGE_PATH = PhotoEditorActivity.EXTRA_PHOTO_PATH

        fun createIntent(context: Context, pdf: Pdf): Intent {
            return Intent(context, PagesActivity::class.java)
                .apply { putExtra(EXTRA_PDF, pdf) }
        }

        /**
         * Builds the result an editor returns; its extra uses the same key that onActivityResult
         * reads.
         */
        fun createResultIntent(imagePath: String): Intent {
            return Intent().apply { putExtra(RESULT_IMAGE_PATH, imagePath) }
        }
    }

    private lateinit var pagesAdapter: PagesAdapter
    private lateinit var viewPager: ViewPager
    private val viewModel: PagesViewModel by lazy {
        ViewModelProviders.of(this).get(PagesViewModel::class.java)
    }

    /**
     * Throws on first access if the launching intent lacks the extra, which createIntent supplies.
     */
    private val pdf: Pdf by lazy { requireNotNull(intent.getParcelableExtra<Pdf>(EXTRA_PDF)) }
    private var progressDialog: HorizontalLoadingDialog? = null
    /** An edit that came back before the pages were extracted, as after a recreation; applied once they are. */
    private var pendingImagePath: String? = null

    /**
     * Handed to HorizontalLoadingDialog at creation, so progress from extraction and PDF creation
     * goes to the same dialog.
     */
    private val progressUpdateSubject: PublishSubject<Int> = PublishSubject.create()
    private val pageCountTextView: TextView by lazy { findViewById<TextView>(R.id.page_count_text_view) }
    /**
     * Fades the page counter out over 300 ms and then removes it from layout; updatePageCountView
     * schedules it.
     */
    private val hidePageCountRunnable = Runnable { pageCountTextView.animate().alpha(0f).setDuration(300).withEndAction { pageCountTextView.visibility = View.GONE } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page)
        initHeader()
        initBottomViews()
        viewModel.extractPdfResult.observe(this, EventObserver {
            when (it) {
                is ExtractPdfResult.InProgress -> {
                    showLoading()
                    progressUpdateSubject.onNext(it.progress)
                }

                is ExtractPdfResult.Success -> {
                    // pagesAdapter and viewPager are lateinit and set only here, so share, delete
                    // and edit do nothing and an edit result waits until extraction succeeds.
                    initViewPager(it.paths)
                    pendingImagePath?.let { path -> pendingImagePath = null; updateFragment(path) }
                    progressUpdateSubject.onNext(100)
                }

                is ExtractPdfResult.Error -> {
                    // Only the dialog is dismissed; the pager is never built, so the page buttons
                    // stay inert.
                    hideLoading()
                }
            }
        })
        viewModel.createPdfResult.observe(this, Observer {
            when (it) {
                is CreatePdfResult.Success -> {
                    progressUpdateSubject.onNext(100)
                }

                is CreatePdfResult.InProgress -> {
                    showLoading()
                    progressUpdateSubject.onNext(it.progress)
                }

                // Error is matched as a single object, not by type as the other cases are.
                CreatePdfResult.Error -> {
                    hideLoading()
                }
            }
        })
        // Runs on every onCreate, including after the activity is recreated.
        viewModel.convertPdfToImages(pdf.filePath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled edits and results without data are ignored.
        if (requestCode == REQUEST_CODE_EDIT_PDF && resultCode == Activity.RESULT_OK && data != null) {
            val imagePath = data.getStringExtra(RESULT_IMAGE_PATH)
            // Before extraction has built the pager, the path is kept until the Success branch
            // applies it.
            imagePath?.let { if (::viewPager.isInitialized) updateFragment(it) else pendingImagePath = it }
        }
    }

    private fun updateFragment(newImagePath: String) {
        val currentPage = viewPager.currentItem
        // An unchanged path means nothing to redraw and no PDF rebuild.
        if (newImagePath == pagesAdapter.getImagePaths()[currentPage]) return
        // Looks for the live fragment whose pagePosition equals the current index, e.g. index 2,
        // then reloads it and replaces paths[2]; the rebuild below runs even when no fragment
        // matched.
        supportFragmentManager.fragments.forEach {
            if (it is PageFragment && it.pagePosition == currentPage) {
                it.update(newImagePath)
                pagesAdapter.getImagePaths()[currentPage] = newImagePath
            }
        }
        viewModel.createPdfFileAsync(pdf.filePath, pagesAdapter.getImagePaths())
    }

    private fun initHeader() {
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.title_text_view).text = pdf.name
        findViewById<View>(R.id.share_button).setOnClickListener {
            if (!::viewPager.isInitialized) return@setOnClickListener
            // Sends the current page's image file as an image/jpeg stream through a system
            // chooser.
            val imagePath = pagesAdapter.getImagePaths()[viewPager.currentItem]
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, FileUtil.uriFromFile(this@PagesActivity, File(imagePath)))
            }, "Share Image"))
        }
    }

    private fun initBottomViews() {
        findViewById<View>(R.id.delete_button).setOnClickListener {
            if (!::viewPager.isInitialized) return@setOnClickListener
            // Confirming runs deletePage; cancelling does nothing.
            ConfirmDialog(this@PagesActivity, { deletePage() }, {}, null, true, false, confirmButtonText = "Yes")
                .show(getString(R.string.delete_page_confirm_message))
        }
        findViewById<View>(R.id.edit_button).setOnClickListener { if (::viewPager.isInitialized) openEditScreen() }
    }

    /**
     * The counter reads currentItem after removal, so it shows whatever index the pager now sits
     * at over the reduced total; the PDF is then rebuilt from the remaining paths.
     */
    internal fun deletePage() {
        val position = viewPager.currentItem
        pagesAdapter.removeItem(position)
        updatePageCountView(viewPager.currentItem + 1)
        viewModel.createPdfFileAsync(pdf.filePath, pagesAdapter.getImagePaths())
    }

    private fun initViewPager(imagePaths: List<String>) {
        // Copied into a mutable list, because edits and deletions change the paths in place
        // through getImagePaths.
        pagesAdapter = PagesAdapter(imagePaths.toMutableList(), supportFragmentManager)
        viewPager = findViewById<ViewPager>(R.id.view_pager).apply {
            adapter = pagesAdapter
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Pager positions start at 0 and the counter starts at 1, so index 0 shows "1/N".
                override fun onPageSelected(position: Int) {
                    updatePageCountView(position + 1)
                }
            })
        }
        // The counter starts at 1.
        updatePageCountView(1)
    }

    /**
     * Cancels any running fade and resets visibility and alpha so new text is not hidden halfway
     * through. Removing the pending hide before posting again leaves one hide, 3 s after the last
     * update, e.g. "2/7".
     */
    private fun updatePageCountView(currentPage: Int) {
        pageCountTextView.animate().cancel()
        pageCountTextView.visibility = View.VISIBLE
        pageCountTextView.alpha = 1f
        pageCountTextView.text = "$currentPage/${pagesAdapter.getImagePaths().size}"
        pageCountTextView.removeCallbacks(hidePageCountRunnable)
        pageCountTextView.postDelayed(hidePageCountRunnable, 3000)
    }

    /**
     * The dialog is created once and reused; it is shown only if not already showing, since
     * progress events arrive repeatedly.
     */
    private fun showLoading() {
        if (progressDialog == null) {
            progressDialog = HorizontalLoadingDialog(this, progressUpdateSubject)
        }
        progressDialog?.let {
            if (!it.isShowing) it.show()
        }
    }

    private fun hideLoading() {
        progressDialog?.dismiss()
    }

    /**
     * Passes the page's path, its 1-based number, all paths and the PDF path; the edited path
     * comes back through onActivityResult.
     */
    private fun openEditScreen() {
        val position = viewPager.currentItem
        val imagePaths = pagesAdapter.getImagePaths()
        startActivityForResult(PhotoEditorActivity.createIntent(this, imagePaths[position], position + 1, imagePaths, pdf.filePath), REQUEST_CODE_EDIT_PDF)
    }
}
