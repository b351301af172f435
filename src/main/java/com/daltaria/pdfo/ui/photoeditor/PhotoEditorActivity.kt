/*
 * Hosts the editing of one page's photo: it shows a detail fragment, swaps in rotate, crop or
 * filter fragments, and hands the outcome back to the caller through result extras. createIntent
 * packs the launch extras, and onCreate copies them into the shared PhotoEditorViewModel, which
 * every screen reads for the current path and page. A finished edit arrives through
 * editPhotoResult, which replaces the stored path and closes with RESULT_OK. In PDF mode, Done
 * calls createPdfFileAsync instead, and createPdfResult drives a progress dialog through a
 * PublishSubject. The cancel button's label chooses what it does, so every screen switch must set
 * that label.
 */
package com.daltaria.pdfo.ui.photoeditor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.ConfirmDialog
import com.daltaria.pdfo.customview.HorizontalLoadingDialog
import com.daltaria.pdfo.data.PdfCreator.CreatePdfResult
import com.daltaria.pdfo.data.model.PdfQuality
import com.daltaria.pdfo.ui.photoeditor.crop.CropPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.detail.PhotoDetailFragment
import com.daltaria.pdfo.ui.photoeditor.filter.FilterPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.rotate.RotatePhotoFragment
import com.daltaria.pdfo.util.replaceFragmentInActivity
import io.reactivex.subjects.PublishSubject
import java.io.File
import kotlinx.coroutines.runBlocking

class PhotoEditorActivity : BaseActivity() {

    companion object {

        const val EXTRA_PHOTO_PATH = "extra_photo_path"
        const val EXTRA_PAGE_NUMBER = "extra_page_number"
        const val EXTRA_QUALITY = "extra_quality"
        const val EXTRA_PDF_FILE_PATH = "extra_pdf_file_path"
        const val EXTRA_IMAGE_PATHS = "extra_image_paths"
        const val DELETE_PAGE_NO = "delete_page_no"
        const val MODE_VAL = "mode_val"
        const val ALL_PICT = "apply_all"
        /**
         * Quality travels as its ordinal or null. onCreate reads it back with getIntExtra
         * defaulting to 0, so a missing quality becomes the first PdfQuality value.
         */
        fun createIntent(
                context: Context,
                path: String,
                pageNumber: Int,
                imagePaths: List<String>,
                pdfFilePath: String? = null,
                quality: PdfQuality? = null
        ): Intent {
            return Intent(context, PhotoEditorActivity::class.java).apply {
                putExtra(EXTRA_PHOTO_PATH, path)
                putExtra(EXTRA_PAGE_NUMBER, pageNumber)
                putStringArrayListExtra(EXTRA_IMAGE_PATHS, ArrayList(imagePaths))
                putExtra(EXTRA_PDF_FILE_PATH, pdfFilePath)
                putExtra(EXTRA_QUALITY, quality?.ordinal)
            }
        }

        /**
         * These readers return null when the result intent is null, and the integer ones fall back
         * to 0 when the extra is absent.
         */
        fun getFilePath(data: Intent?) = data?.getStringExtra(EXTRA_PHOTO_PATH)
        fun getPageNumber(data: Intent?) = data?.getIntExtra(EXTRA_PAGE_NUMBER, 0)
        fun getDeletePageNumber(data: Intent?) = data?.getIntExtra(DELETE_PAGE_NO, 0)

        fun getAllPagesEdit(data: Intent?) = data?.getStringArrayListExtra(ALL_PICT) ?: arrayListOf()

        fun getMode(data: Intent?) = data?.getIntExtra(MODE_VAL, 0)


        /**
         * Falls back to an empty list, so callers never receive null here.
         */
        fun getFilteredPaths(data: Intent?) = data?.getStringArrayListExtra(EXTRA_IMAGE_PATHS)
                ?: emptyList<String>()
    }

    /**
     * ViewModelProvider(this) returns the same instance after a configuration change, which the
     * imagePaths guard in onCreate relies on.
     */
    internal val viewModel: PhotoEditorViewModel by lazy {
        ViewModelProvider(this).get(PhotoEditorViewModel::class.java)
    }

    private lateinit var rotateButton: View
    private lateinit var cropButton: View
    private lateinit var filterButton: View
    private lateinit var doneButton: TextView
    private lateinit var cancelButton: TextView
    private var progressDialog: HorizontalLoadingDialog? = null

    /**
     * Created once, so the dialog built in showLoading and every later onNext share the same
     * progress stream.
     */
    private val progressUpdateSubject: PublishSubject<Int> = PublishSubject.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_editor)
        // Must run before the label assignment below; otherwise the lateinit cancelButton throws
        // on access.
        initBottomControlViews()

        requireNotNull(intent).let { currentIntent ->
            viewModel.pdfFilePath = currentIntent.getStringExtra(EXTRA_PDF_FILE_PATH)
            // A view model kept across a configuration change already holds the paths.
            currentIntent.getStringArrayListExtra(EXTRA_IMAGE_PATHS)?.takeIf { viewModel.imagePaths.isEmpty() }?.let {
                viewModel.imagePaths.addAll(it)
            }
            val pageNo = currentIntent.getIntExtra(EXTRA_PAGE_NUMBER, 0)
            // Starting at "Delete" makes the first cancel tap on the detail screen ask to delete
            // the page.
            cancelButton.text = "Delete"
                viewModel.pageNumber = pageNo
            // initHeader reads viewModel.pdfFilePath, so that value has to be assigned above
            // before this call.
            initHeader(pageNo)
            currentIntent.getStringExtra(EXTRA_PHOTO_PATH)?.let {
                viewModel.originalPath = it

                val qualityOrdinal = currentIntent.getIntExtra(EXTRA_QUALITY, 0)
                // The ordinal indexes values() directly, so a number outside the enum's range
                // throws here.
                val quality = PdfQuality.values()[qualityOrdinal]
                viewModel.quality = quality
                // The detail screen is only shown when a photo path extra is present.
                showDetailFragment(pageNo)
            }
        }



        // Each emitted path replaces the edited file. The old file is deleted first, then the new
        // path, the page and MODE_VAL 1 are returned. runBlocking here simply runs the deletion
        // inline on the calling thread.
        viewModel.editPhotoResult.observe(this, Observer<String> { path ->
            // the previous file is replaced by the edited one
            runBlocking {
                val file = File(viewModel.originalPath)
                file.delete()
            }
            viewModel.originalPath = path
            showDetailFragment(viewModel.pageNumber)
            Intent().apply {
                putExtra(EXTRA_PHOTO_PATH, viewModel.originalPath)
                putExtra(EXTRA_PAGE_NUMBER, viewModel.pageNumber)
                putExtra(MODE_VAL, 1)
                setResult(Activity.RESULT_OK, this)
            }
            finish()
        })

        // InProgress opens the dialog if needed and forwards the percentage. Success pushes 100
        // and closes with an extra-free RESULT_OK. Error only hides the dialog, so the user stays
        // on this screen.
        viewModel.createPdfResult.observe(this, Observer<CreatePdfResult> { createPdfResult ->
            when(createPdfResult) {
                is CreatePdfResult.Success -> {
                    progressUpdateSubject.onNext(100)
                    Intent().apply {
                        setResult(Activity.RESULT_OK, this)
                    }
                    finish()
                }
                is CreatePdfResult.InProgress -> {
                    showLoading()
                    progressUpdateSubject.onNext(createPdfResult.progress)
                }
                CreatePdfResult.Error -> {
                    hideLoading()
                }
            }
        })
        println("LEKO: ")

        println(viewModel.imagePaths)
    }

    private var cameramode = false




    /**
     * "Discard changes" finishes without setting a result, while "Save" takes the same path as the
     * Done button with mode 0.
     */
    fun showConfirmDialogToExit() {
        val confirmDialog = ConfirmDialog(
                this,
                action = {
                    finish()
                },
                negativeAction = {
                    finishEditPhotoAndSetResult(0)
                },
                hasNegativeButton = true,
                confirmButtonText = "Discard changes",
                negativeButtonText = "Save")
        confirmDialog.show("Do you want to exit?")
    }

    /**
     * The dialog is created once and shown only when it is not already visible, so repeated
     * InProgress events do not stack dialogs.
     */
    private fun showLoading() {
        if (progressDialog == null) {
            progressDialog = HorizontalLoadingDialog(this, progressUpdateSubject)
        }
        if (progressDialog?.isShowing == false) {
            progressDialog?.show()
        }
    }

    private fun hideLoading() {
        progressDialog?.dismiss()
    }

    private fun initBottomControlViews() {
        cancelButton = findViewById<TextView>(R.id.cancel_button).apply {
            setOnClickListener {
                // The click branches on the label text, so the text set by the show methods
                // decides between deleting and returning to the detail screen.
                when (cancelButton.text) {
                    "Delete" -> {
                        onDeleteButtonClicked()
                    }
                    else -> {
                        onCancelButtonClicked()
                    }
                }
            }
        }
        doneButton = findViewById<TextView>(R.id.done_button).apply {
            setOnClickListener {

                finishEditPhotoAndSetResult(0)

            }
        }
        rotateButton = findViewById<View>(R.id.rotation_button).apply {
            setOnClickListener {
                showRotatePhoto()
            }
        }

        cropButton = findViewById<View>(R.id.crop_button).apply {
            setOnClickListener {
                showCropPhoto()
            }
        }

        filterButton = findViewById<View>(R.id.filter_button).apply {
            setOnClickListener {
                showFilterPhoto()
            }
        }
    }

    /**
     * The cast assumes that whatever sits in R.id.content is an EditPhotoFragment; any other
     * fragment throws ClassCastException. On the detail screen this closes the activity; on a tool
     * screen it drops that tool and reopens the detail view.
     */
    private fun onCancelButtonClicked() {
        cancelButton.text = "Delete"
        val fragment: EditPhotoFragment = supportFragmentManager.findFragmentById(R.id.content) as EditPhotoFragment
        if (fragment is PhotoDetailFragment) {
            finish()
        } else {
            if (cameramode) {
                cancelButton.text = "Delete"
            }
            showDetailFragment(viewModel.pageNumber)
        }
    }

    private fun onDeleteButtonClicked() {
        val confirmDialog = ConfirmDialog(
                this,
                { deletePhoto() },
                hasNegativeButton = true,
                confirmButtonText = "Yes"
        )
        confirmDialog.show(getString(R.string.delete_photo_confirm_message))
    }

    private var i = 1
    private var x1 = 0f
    private var x2 = 0f
    private var y1 = 0f
    private var y2 = 0f
    /**
     * RESULT_FIRST_USER sets a deletion apart from RESULT_OK. The caller reads the page back with
     * getDeletePageNumber.
     */
    private fun deletePhoto() {
        val data = Intent()
        data.putExtra(DELETE_PAGE_NO, viewModel.pageNumber)
        setResult(Activity.RESULT_FIRST_USER, data)
        finish()
    }

    private fun initHeader(pageNumber: Int) {
        // Exit needs confirmation only once an edit result has been posted; before that, back
        // simply finishes.
        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            when (viewModel.editPhotoResult.value) {
                null -> {
                    finish()
                }
                else -> {
                    showConfirmDialogToExit()
                }
            }
        }
        val pdfFilePath: String? = viewModel.pdfFilePath
        if (pdfFilePath != null) {
            // replace strips every ".pdf" in the name, not just the suffix. For example,
            // "/x/report.pdf" on page 3 gives "report / Page 3".
            val title = File(pdfFilePath).name.replace(".pdf", "")
            val content = findViewById<TextView>(R.id.title_text_view)
            content.text = title + " / Page " + pageNumber
        } else {
            val content = findViewById<TextView>(R.id.title_text_view)
            content.text = "Page $pageNumber"
        }
    }

    /**
     * Returning to the detail screen clears all tool highlights and relabels Done with the done
     * string.
     */
    internal fun showDetailFragment(pageNo: Int) {
        replaceFragmentInActivity(PhotoDetailFragment.newInstance(viewModel.originalPath, pageNo), R.id.content)
        updateViewBySelectedMenuItem(MenuItem.DETAIL)
    }

    private fun showRotatePhoto() {
        // The "Cancel" label makes the cancel button return to the detail screen instead of
        // deleting, and the crop and filter screens below do the same.
        cancelButton.text = "Cancel"
        replaceFragmentInActivity(RotatePhotoFragment.newInstance(viewModel.originalPath), R.id.content)
        updateViewBySelectedMenuItem(MenuItem.ROTATION)
    }

    private fun showCropPhoto() {
        cancelButton.text = "Cancel"
        replaceFragmentInActivity(CropPhotoFragment.newInstance(viewModel.originalPath), R.id.content)
        updateViewBySelectedMenuItem(MenuItem.CROP)
    }

    private fun showFilterPhoto() {
        cancelButton.text = "Cancel"
        replaceFragmentInActivity(FilterPhotoFragment.newInstance(viewModel.originalPath), R.id.content)
        updateViewBySelectedMenuItem(MenuItem.FILTER)
    }

    /**
     * This resets the quality to the first PdfQuality value but does not replace the fragment on
     * screen.
     */
    fun changeValues(pageNo: Int, path: String) {
        viewModel.pageNumber = pageNo
        initHeader(pageNo)
        viewModel.originalPath = path
        val qualityOrdinal = 0
        val quality = PdfQuality.values()[qualityOrdinal]
        viewModel.quality = quality
    }

    /**
     * On a tool screen this only asks the fragment to process its edit. On the detail screen, PDF
     * mode starts PDF creation, and the result then comes through the createPdfResult observer.
     */
    private fun finishEditPhotoAndSetResult(mode: Int) {
        if (cameramode) {
            cancelButton.text = "Delete"
        }
        val fragment: EditPhotoFragment = supportFragmentManager.findFragmentById(R.id.content) as EditPhotoFragment
        if (fragment is PhotoDetailFragment) {
            if (isEditPdfMode()) {
                viewModel.createPdfFileAsync()
                return
            }
            val imagePaths = viewModel.filteredPaths
            // The safe call with == true treats a null list the same as an empty one.
            if (imagePaths?.isNotEmpty() == true) {
                val paths = viewModel.filteredPaths
                // Page numbers are 1-based, so page 2 writes index 1. A pageNumber of 0 would
                // index -1 and throw.
                paths[viewModel.pageNumber - 1] = viewModel.originalPath
                Intent().apply {
                    putStringArrayListExtra(EXTRA_IMAGE_PATHS, ArrayList(paths))
                    setResult(Activity.RESULT_OK, this)
                }
                finish()
            } else {
                Intent().apply {
                    putExtra(EXTRA_PHOTO_PATH, viewModel.originalPath)
                    putExtra(EXTRA_PAGE_NUMBER, viewModel.pageNumber)
                    // Only this branch carries mode. The showConfirmDialogToExit and Done button
                    // callers shown here pass 0, while the edit observer sends 1.
                    putExtra(MODE_VAL, mode)
                    setResult(Activity.RESULT_OK, this)
                }
                finish()
            }
        } else {
            fragment.proccessEditPhoto()
        }
    }

    /**
     * DETAIL matches none of the three checks, so all tool buttons fall back to black.
     */
    private fun updateViewBySelectedMenuItem(menuItem: MenuItem) {
        val rotationBgColor: Int = if (menuItem == MenuItem.ROTATION) R.color.active_menu_background_color else R.color.black
        val cropBgColor: Int = if (menuItem == MenuItem.CROP) R.color.active_menu_background_color else R.color.black
        val filterBgColor: Int = if (menuItem == MenuItem.FILTER) R.color.active_menu_background_color else R.color.black

        rotateButton.setBackgroundColor(ContextCompat.getColor(this, rotationBgColor))
        cropButton.setBackgroundColor(ContextCompat.getColor(this, cropBgColor))
        filterButton.setBackgroundColor(ContextCompat.getColor(this, filterBgColor))
        doneButton.text = getString(if (menuItem == MenuItem.DETAIL) R.string.done else R.string.apply)
    }

    /**
     * A null or empty PDF path means the activity returns image paths instead of building a PDF.
     */
    private fun isEditPdfMode(): Boolean {
        return viewModel.pdfFilePath?.isNotEmpty() == true
    }

    private enum class MenuItem {
        DETAIL, ROTATION, CROP, FILTER
    }
}
