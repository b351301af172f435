/*
 * Hosts a one-page photo editor that places a detail, rotate, crop or filter fragment in
 * R.id.content and keeps page state in PhotoEditorViewModel. Callers build the launch intent with
 * createIntent and read results with the companion getters. onCreate copies the extras into the
 * view model before any fragment is shown. The button labels act as mode switches: editing screens
 * set cancel to "Cancel", and updateViewBySelectedMenuItem relabels done. Applied edits come back
 * through editPhotoResult. In PDF mode, done asks the view model to build the file, and
 * createPdfResult drives the progress dialog and the final RESULT_OK.
 */
package com.daltaria.pdfo.ui.photoeditor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.Explode
import android.view.View
import android.view.Window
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
import com.daltaria.pdfo.ui.photoeditor.detail.CustomPhotoDetailFragment
import com.daltaria.pdfo.ui.photoeditor.filter.CustomFilterPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.rotate.RotatePhotoFragment
import com.daltaria.pdfo.util.replaceFragmentInActivity
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.Serializable

class CustomPhotoEditorActivity: BaseActivity() {

    companion object {

        const val EXTRA_PHOTO_PATH = "extra_photo_path"
        const val EXTRA_PDF_FILE_PATH = "extra_pdf_file_path"
        const val EXTRA_PAGE_NUMBER = "extra_page_number"
        const val EXTRA_QUALITY = "extra_quality"
        const val EXTRA_IMAGE_PATHS = "extra_image_paths"
        const val MODE_VAL="mode_val"
        const val DELETE_PAGE_NO="delete_page_no"

        /**
         * pageNumber is treated as 1-based: it appears in the title, and an applied edit is
         * written to imagePaths[pageNumber - 1], so page 3 replaces the third path.
         */
        fun createIntent(context: Context, path: String, pageNumber: Int, imagePaths: List<String>, pdfFilePath: String? = null, quality: PdfQuality? = null): Intent {
            return Intent(context, CustomPhotoEditorActivity::class.java).apply {
                putExtra(EXTRA_PHOTO_PATH, path)
                putExtra(EXTRA_PAGE_NUMBER, pageNumber)
                putStringArrayListExtra(EXTRA_IMAGE_PATHS, ArrayList(imagePaths))
                putExtra(EXTRA_PDF_FILE_PATH, pdfFilePath)
                // The quality travels as its ordinal and is read back with getIntExtra
                putExtra(EXTRA_QUALITY, quality?.ordinal as Serializable?)
            }
        }

        /**
         * Each getter returns null when data is null; a missing page number reads as 0.
         */
        fun getFilePath(data: Intent?) = data?.getStringExtra(EXTRA_PHOTO_PATH)
        fun getPageNumber(data: Intent?)=data?.getIntExtra(EXTRA_PAGE_NUMBER,0);
         fun getMode(data:Intent?)=data?.getIntExtra(MODE_VAL,0);

        /**
         * Returns an empty list when the intent or the extra is missing.
         */
        fun getFilteredPaths(data: Intent?):List<String>{
            return data?.getStringArrayListExtra(EXTRA_IMAGE_PATHS)?:emptyList()
        }

    }

    /**
     * Chooses which bottom button is highlighted; DETAIL highlights none and is the only item that
     * gives done its done label.
     */
    private enum class MenuItem {
        DETAIL,
        ROTATION,
        CROP,
        FILTER
    }

    /**
     * Created on first use and scoped to this activity, so its state outlives a configuration
     * change.
     */
    private val viewModel: PhotoEditorViewModel by lazy {
        ViewModelProvider(this).get(PhotoEditorViewModel::class.java)
    }
    private var cameramode: Boolean = false
    private var x1: Float = 0f
    private var x2: Float = 0f
    private var y1: Float = 0f
    private var y2: Float = 0f
    private var  i:Int=1
    private lateinit var rotateButton: View
    private lateinit var cropButton: View
    private lateinit var cancelButton: TextView
    private lateinit var doneButton: TextView

    private lateinit var filterButton: View

    private var progressDialog: HorizontalLoadingDialog? = null
    /**
     * Shared with the progress dialog; createPdfResult pushes each progress value into it and
     * pushes 100 on success.
     */
    private val progressUpdateSubject: PublishSubject<Int> = PublishSubject.create()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        window.exitTransition = Explode()

        setContentView(R.layout.activity_photo_editor)

        // Must run before the cancelButton line below, because the lateinit button fields are
        // assigned here.
        initBottomControlViews()


        val intent= intent ?: throw IllegalArgumentException("Required value was null.")

        viewModel.pdfFilePath = intent.getStringExtra(EXTRA_PDF_FILE_PATH)
        val imagePaths = intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS)

        // A view model kept across a configuration change already holds the paths.
        if (imagePaths != null && viewModel.imagePaths.isEmpty()) {
            viewModel.imagePaths.addAll(imagePaths)
        }

        val pageNumber = intent.getIntExtra(EXTRA_PAGE_NUMBER, 0)
        // The editor starts on the detail page, so a cancel click first asks to delete the page.
        cancelButton.setText("Delete")

        viewModel.pageNumber=pageNumber

        initHeader(pageNumber)

        val path = intent.getStringExtra(EXTRA_PHOTO_PATH)
        if (path != null) {
            viewModel.originalPath = path
            // A null quality from createIntent reads back as the default 0, which is the first
            // PdfQuality.
            val qualityIndex = intent.getIntExtra(EXTRA_QUALITY, 0)
            viewModel.quality = PdfQuality.values()[qualityIndex]
            // Without a photo path, no fragment is placed and the content area stays empty.
            showDetailFragment(pageNumber)
        }

        // The edited path becomes originalPath, so the next edit builds on it. The page's slot is
        // then replaced, for example page 2 at index 1.
        viewModel.editPhotoResult.observe(this, Observer {
            viewModel.originalPath = it

            showDetailFragment(viewModel.pageNumber)

            viewModel.imagePaths.set(viewModel.pageNumber-1,it)
        })
        // Replaces the whole path list but keeps originalPath, so the detail view is rebuilt with
        // the current photo.
        viewModel.alleditPhotoResult.observe(this, Observer {
            viewModel.imagePaths = it.toMutableList()

            showDetailFragment(viewModel.pageNumber)
        })
        // Success finishes with RESULT_OK and an empty intent. InProgress shows the dialog and
        // forwards the progress. Error only hides the dialog and leaves the editor open.
        viewModel.createPdfResult.observe(this, Observer {
            if (it is CreatePdfResult.Success) {
                progressUpdateSubject.onNext(100)
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            } else if (it is CreatePdfResult.InProgress) {
                showLoading()
                progressUpdateSubject.onNext(it.progress)
            } else if (it == CreatePdfResult.Error) {
                hideLoading()
            }
        })

        println("LEKO: ")
        println(viewModel.imagePaths)
    }




    /**
     * The dialog is built once and reused, and show is skipped while it is visible, so repeated
     * InProgress updates do not stack dialogs.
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
        // The cancel label doubles as the mode: "Delete" on the detail page, "Cancel" while editing
        cancelButton = findViewById<TextView>(R.id.cancel_button).apply {
            setOnClickListener {
                if(cancelButton.text=="Delete"){
                    onDeleteButtonClicked()
                }
                else{
                    onCancelButtonClicked()
                }

            }
        }
        doneButton = findViewById<TextView>(R.id.done_button).apply {
            setOnClickListener {
                // The branch relies on the label set by updateViewBySelectedMenuItem matching
                // "Apply" exactly. Any other text sends the click to afterEditPhotoAndSetResult.
                if(doneButton.text=="Apply"){
                    finishEditPhotoAndSetResult(0)
                }else{
                    afterEditPhotoAndSetResult()
                }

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
     * On the detail page this leaves the editor. On an editing page it drops the pending edit view
     * and returns to the detail view with the "Delete" label restored.
     */
    private fun onCancelButtonClicked() {

        val fragment = supportFragmentManager.findFragmentById(R.id.content) as EditPhotoFragment
        if (fragment is CustomPhotoDetailFragment) {
            finish()
            return
        }
        cancelButton.text = "Delete"
        showDetailFragment(viewModel.pageNumber)
    }

     private fun onDeleteButtonClicked() {

                   // deletePhoto runs only when the user confirms.
                   ConfirmDialog(this, {deletePhoto()}, isCancelable = true, hasNegativeButton = true, confirmButtonText = "Yes").show(getString(R.string.delete_photo_confirm_message))

     }

    /**
     * RESULT_FIRST_USER marks the result as a deletion, and the caller reads the page from
     * DELETE_PAGE_NO.
     */
    private fun deletePhoto() {
        val intent=Intent()
        intent.putExtra(DELETE_PAGE_NO,viewModel.pageNumber)
        setResult(Activity.RESULT_FIRST_USER,intent)
        finish()

    }

    /**
     * Going back asks for confirmation only once editPhotoResult holds a value, that is, after an
     * edit was applied. The title drops every ".pdf" from the file name: "/x/Report.pdf" on page 3
     * shows "Report / Page 3".
     */
    private fun initHeader(pageNumber: Int) {
        findViewById<ImageView>(R.id.back_button).setOnClickListener {

            if (null != viewModel.editPhotoResult.value) {
                showConfirmDialogToExit()
            } else {
                finish()
            }
        }

        if (viewModel.pdfFilePath != null) {
            val pdfFileName = File(viewModel.pdfFilePath).name
            val title = pdfFileName.replace(".pdf", "")
            findViewById<TextView>(R.id.title_text_view).text = "$title / Page ${pageNumber}"
        } else {
            findViewById<TextView>(R.id.title_text_view).text = "Page ${pageNumber}"
        }


    }

    /**
     * The confirm button finishes without a result. The negative "Save" button builds the PDF, but
     * only in PDF mode.
     */
    fun showConfirmDialogToExit() {
        ConfirmDialog(this,
                {
                    finish()
                },
                {
                    afterEditPhotoAndSetResult()
                }, isCancelable = true, hasNegativeButton = true, confirmButtonText = "Discard changes", negativeButtonText = "Save").show("Do you want to exit?")
    }

    private fun showDetailFragment(pageNo: Int) {
        replaceFragmentInActivity(CustomPhotoDetailFragment.newInstance(viewModel.originalPath,pageNo), R.id.content)
        updateViewBySelectedMenuItem(MenuItem.DETAIL)
    }

    /**
     * The three show methods share one pattern: switch cancel to "Cancel", place the editing
     * fragment for the current originalPath, then update the highlight.
     */
    private fun showRotatePhoto() {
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
        replaceFragmentInActivity(CustomFilterPhotoFragment.newInstance(viewModel.originalPath), R.id.content)
        updateViewBySelectedMenuItem(MenuItem.FILTER)
    }

    /**
     * Points the editor at another page: it updates the page number and header, sets the photo
     * path and resets quality to the first PdfQuality. It does not swap the shown fragment.
     */
    fun changeValues(pageNo: Int, path: String) {
        viewModel.pageNumber=pageNo
        initHeader(pageNo)
          viewModel.originalPath=path
          viewModel.quality=PdfQuality.values()[0]
    }

    /**
     * The cast throws ClassCastException unless the fragment in R.id.content extends
     * EditPhotoFragment. The fragment applies the edit, which comes back through the view model's
     * results.
     */
    private fun finishEditPhotoAndSetResult(mode: Int) {
        val fragment = supportFragmentManager.findFragmentById(R.id.content) as EditPhotoFragment
        fragment.proccessEditPhoto()
    }

    /**
     * Outside PDF mode nothing happens, so done produces no result.
     */
    private fun afterEditPhotoAndSetResult() {
        if (isEditPdfMode()) {
            viewModel.createPdfFileAsync()
        }

    }




    /**
     * Selecting CROP, for example, gives crop the active colour, turns rotate and filter black,
     * and sets done to the apply text.
     */
    private fun updateViewBySelectedMenuItem(menuItem: MenuItem) {
        val rotateButtonColorResId = if (menuItem == MenuItem.ROTATION) R.color.active_menu_background_color else R.color.black
        val cropButtonColorResId = if (menuItem == MenuItem.CROP) R.color.active_menu_background_color else R.color.black
        val adjustButtonColorResId = if (menuItem == MenuItem.FILTER) R.color.active_menu_background_color else R.color.black
        rotateButton.setBackgroundColor(ContextCompat.getColor(this, rotateButtonColorResId))
        cropButton.setBackgroundColor(ContextCompat.getColor(this, cropButtonColorResId))
        filterButton.setBackgroundColor(ContextCompat.getColor(this, adjustButtonColorResId))
        doneButton.text = getString(if (menuItem == MenuItem.DETAIL) R.string.done else R.string.apply)
    }

    /**
     * PDF mode needs a non-null, non-empty PDF path from the launch intent.
     */
    private fun isEditPdfMode(): Boolean = !viewModel.pdfFilePath.isNullOrEmpty()

}
