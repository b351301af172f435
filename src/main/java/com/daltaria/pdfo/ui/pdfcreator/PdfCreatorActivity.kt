/*
 * Lets the user collect an ordered set of page images and write them out as a PDF, either a new
 * file or a rewrite of an existing PDF passed in the launch intent. Pages come from the launch
 * extras, the gallery and camera screens, or from splitting the passed PDF into images through the
 * view model. All pages live in the photos adapter, and its current order is the page order
 * written out. The photo editor is opened on one page at a time, and its results replace or update
 * adapter entries using 1-based page numbers. PDF creation and extraction each report progress
 * through a LiveData observer that pushes percentages into one shared subject driving the progress
 * dialog.
 */
package com.daltaria.pdfo.ui.pdfcreator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.ConfirmDialog
import com.daltaria.pdfo.customview.HorizontalLoadingDialog
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.PdfFolderManager
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.model.Photo
import com.daltaria.pdfo.data.prefs.PreferenceImpl
import com.daltaria.pdfo.ui.camera.CustomCameraActivity
import com.daltaria.pdfo.ui.gallery.GalleryActivity
import com.daltaria.pdfo.ui.home.EditFileNameDialog
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.util.AdsUtil
import com.daltaria.pdfo.util.FileUtil
import com.daltaria.pdfo.util.ItemMoveCallback
import com.daltaria.pdfo.util.RealPathUtil
import com.daltaria.pdfo.util.nullToFalse
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import io.reactivex.subjects.PublishSubject
import java.io.File

/**
 * Also serves as the callback of the choose-method dialog, whose choice arrives in
 * onMenuItemSelected.
 */
class PdfCreatorActivity : BaseActivity(), ChoosePhotoMethodDialogFragment.Callback {
    /**
     * Scoped to this activity through ViewModelProviders, so the same instance survives
     * configuration changes.
     */
    private val viewModel: PdfCreatorViewModel by lazy {
        ViewModelProviders.of(this).get(PdfCreatorViewModel::class.java)
    }

    /**
     * Stays null when ads are disabled, which makes showAds do nothing.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Both callbacks receive a 0-based adapter position, and the adapter's current list is the
     * only copy of the pages.
     */
    private val photosAdapter by lazy {
        PhotosAdapter(deleteItemAction = {
            removeItem(it)
        }, itemClickAction = {
            showPhotoDetail(it)
        })
    }

    /**
     * Present only when editing an existing PDF. Its presence triggers extraction in onCreate and
     * sends the finish button down the confirm-edit path.
     */
    private val pdf by lazy {
        intent.getParcelableExtra<Parcelable>(EXTRA_PDF) as? Pdf
    }

    /**
     * Used only by the file-name dialog to avoid reusing a name already in this list.
     */
    private val existFileNames by lazy {
        intent.getStringArrayListExtra(EXTRA_FILE_NAMES) ?: listOf()
    }

    /**
     * One options object is reused for every write. When editing, outFileName keeps the existing
     * PDF's name, because the edit path never asks for a new one. Quality is set only on the
     * new-file path.
     */
    private val imageToPDFOptions: ImageToPDFOptions by lazy {
        ImageToPDFOptions().apply {
            pageColor = Color.WHITE
            outFileName = pdf?.name ?: PdfFolderManager.createPdfFileName()
            pageSize = PAGE_SIZE
            imageScaleType = "maintain_aspect_ratio"
            pageNumStyle = "pg_num_style_page_x_of_n"
            setMargins(0, 0, 0, 0)
        }
    }

    /**
     * Shared by both observers and by the dialog it is handed to. Values are percentages, and 100
     * is pushed when a step finishes.
     */
    private val progressUpdateSubject: PublishSubject<Int> = PublishSubject.create()
    private var progressDialog: HorizontalLoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_creator)
        loadAds()
        initHeader()
        initRecyclerView()
        // Splits the existing PDF into page images. The pages arrive through extractPdfResult
        // below.
        pdf?.let {
            viewModel.convertPdfToImages(it.filePath)
        }
        viewModel.createPdfResult.observe(this, Observer {
            when (it) {
                is PdfCreator.CreatePdfResult.Success -> {
                    // On success the count is updated and an ad is shown if one is loaded. The
                    // dialog is then set to 100, RESULT_OK is returned and the screen closes.
                    viewModel.updateCount()
                    showAds()
                    progressUpdateSubject.onNext(100)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                is PdfCreator.CreatePdfResult.InProgress -> {
                    showLoading()
                    progressUpdateSubject.onNext(it.progress)
                }
                // Error is matched as a single object, not with is. It only hides the dialog, so
                // the user stays on this screen with the pages intact.
                PdfCreator.CreatePdfResult.Error -> {
                    hideLoading()
                }
            }
        })

        viewModel.extractPdfResult.observe(this, Observer {
            when (it) {
                is PdfEditor.ExtractPdfResult.InProgress -> {
                    showLoading()
                    progressUpdateSubject.onNext(it.progress)
                }
                is PdfEditor.ExtractPdfResult.Success -> {
                    // Replaces every page with the extracted images, in the order the view model
                    // returned them.
                    photosAdapter.submitList(it.paths.map {path ->
                        PhotoItem(Photo(
                            FileUtil.uriFromFile(this, File(path)),
                            path
                        ))
                    }.toMutableList())
                    progressUpdateSubject.onNext(100)
                }
                is PdfEditor.ExtractPdfResult.Error -> {
                    hideLoading()
                }
            }
        })
    }

    private fun showLoading() {
        // The dialog is built once and reused. The isShowing check keeps repeated InProgress
        // events from calling show again.
        if (progressDialog === null) {
            progressDialog = HorizontalLoadingDialog(this, progressUpdateSubject)
        }
        progressDialog?.let {
            if (!it.isShowing) {
                progressDialog?.show()
            }
        }
    }

    private fun hideLoading() {
        progressDialog?.dismiss()
    }

    private fun initHeader() {
        findViewById<View>(R.id.close_button).setOnClickListener {
            showWarningDialogExit()
        }

        findViewById<View>(R.id.choose_image_button).setOnClickListener {
            showChooseMethodDialog()
        }

        findViewById<View>(R.id.finish_button).setOnClickListener {
            // Edit mode asks only for confirmation and keeps the existing name. New-file mode goes
            // from quality, to file name, to creation.
            if (pdf !== null) {
                showConfirmEditDialog()
            } else {
                showChooseQualityDialog()
            }
        }
        pdf?.let {
            // replace removes every ".pdf" in the name, not only a trailing one.
            findViewById<TextView>(R.id.title_text_view).text = it.name?.replace(".pdf", "")
        }
    }

    private fun showWarningDialogExit() {
        ConfirmDialog(this, {
            finish()
        }, isCancelable = true, confirmButtonText = "Yes").show("Do you want to exit?")
    }

    private fun initRecyclerView() {
        // Initial pages come from the launch extras. A missing extra gives an empty list.
        val photos = intent?.getParcelableArrayListExtra<Photo>(EXTRA_PHOTOS)
        val selectedItems: List<PhotoItem> = if (intent != null && photos != null) {
            photos.map {
                PhotoItem(it)
            }
        } else {
            listOf()
        }
        photosAdapter.addItems(selectedItems)
        val photoRecyclerView = findViewById<RecyclerView>(R.id.photo_recycler_view)
        // A two-column grid. The ItemTouchHelper below lets the user drag pages, and that
        // reordering changes the output page order.
        photoRecyclerView.layoutManager = GridLayoutManager(this, 2)
        photoRecyclerView.adapter = photosAdapter
        val callback = ItemMoveCallback(photosAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(photoRecyclerView)
    }

    private fun showChooseQualityDialog() {
        ChooseQualityDialog(this, {
            // Quality must be chosen before the name dialog opens, because creation starts from
            // that dialog's action.
            imageToPDFOptions.quality = it.toPdfQuality()
            showInputFileNameDialog()
        }).show()
    }

    private fun showInputFileNameDialog() {
        // Checked before any name is asked for, so an empty PDF is never requested.
        if (photosAdapter.currentList.isEmpty()) {
            showPhotoEmptyDialog()
            return
        }
        EditFileNameDialog(this, action = {
            var outputFileName = it
            if (it.isNotEmpty() && photosAdapter.currentList.isNotEmpty()) {
            }
            if (it.isEmpty()) {
                // Empty input falls back to the base name "Untitled".
                outputFileName = "Untitled"
            }
            var fullName = "$outputFileName.pdf"
            var i = 1
            while (existFileNames.contains(fullName)) {
                // Example: if existFileNames holds "Scan.pdf" and "Scan(1).pdf", input "Scan"
                // tries those two names and settles on "Scan(2).pdf". The match is exact, so names
                // that differ only in case do not clash.
                fullName = "$outputFileName($i).pdf"
                i++
            }
            imageToPDFOptions.outFileName = fullName
            createPdfFromShownPages()
        }).show()
    }

    /** Writes the pages the creator shows now, in the order it shows them. */
    private fun createPdfFromShownPages() {
        // Sends each page's file path, not its content URI, in the current adapter order.
        imageToPDFOptions.imagesUri = photosAdapter.currentList.map { it.photo.path }.toCollection(arrayListOf())
        viewModel.createPdfFileAsync(imageToPDFOptions)
    }

    private fun showPhotoEmptyDialog() {
        ConfirmDialog(this).show("Please select photos first.")
    }

    private fun showConfirmOverrideFile() {
        ConfirmDialog(this, isCancelable = false).show(getString(R.string.override_file))
    }

    private fun showChooseMethodDialog() {
        ChoosePhotoMethodDialogFragment.show(supportFragmentManager)
    }

    private fun showConfirmEditDialog() {
        // Same empty guard as the new-file path, applied before the confirmation is shown.
        if (photosAdapter.currentList.isEmpty()) {
            showPhotoEmptyDialog()
            return
        }
        ConfirmDialog(this, {
            createPdfFromShownPages()
        }, isCancelable = true).show(getString(R.string.edit_confirm_message))
    }


    private fun startGallery() {
        val intent = Intent(this, GalleryActivity::class.java)
        // The picked images come back in onActivityResult under REQUEST_SELECT_IMAGE.
        startActivityForResult(intent, REQUEST_SELECT_IMAGE)
    }

    private fun startCameraActivity() {
        val intent = Intent(this, CustomCameraActivity::class.java)
        startActivityForResult(intent, REQUEST_TAKE_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Branches on resultCode first. requestCode is looked at only for RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data)
        // The photo editor returned all edited pages
        if(resultCode == 6969){
            // A non-empty list replaces all pages. If a page number also came back, the editor is
            // reopened on it, and the number is 1-based: page 3 reads index 2.
            val allPagesEdit = PhotoEditorActivity.getAllPagesEdit(data)
            allPagesEdit?.let {
                if(it.isNotEmpty()){
                    photosAdapter.submitList(it.map { path ->
                        PhotoItem(Photo(
                            FileUtil.uriFromFile(this, File(path)),
                            path
                        ))
                    }.toMutableList())
                }

                PhotoEditorActivity.getPageNumber(data)?.let {pageNumber ->
                    showPhotoDetailsAfterEdit(pageNumber, it, it[pageNumber-1])
                }
            }
        // The photo editor deleted a page
        } else if(resultCode == Activity.RESULT_FIRST_USER){
            // The deleted page number is 1-based, so page 1 removes position 0.
            PhotoEditorActivity.getDeletePageNumber(data)?.let {
                photosAdapter.removeItemAt(it-1)
            }
        } else if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_SELECT_IMAGE -> {
                    // The gallery returns URI strings. Each is resolved to a file path, and an
                    // empty string is used when none is found. New pages are appended after the
                    // existing ones.
                    data?.getStringArrayListExtra("RESULT_URIS")?.let {
                        val items = it.map { s ->
                            PhotoItem(
                                Photo(
                                    Uri.parse(s),
                                    RealPathUtil.getRealPath(this, Uri.parse(s)) ?: ""
                                )
                            )
                        }
                        photosAdapter.addItems(items)
                    }
                }
                REQUEST_TAKE_PHOTO -> {
                    // Camera results are file paths, turned into URIs through FileUtil and
                    // appended at the end.
                    val results = CustomCameraActivity.getResult(data)
                    val photos = results.map {
                        Photo(FileUtil.uriFromFile(this, File(it)), it)
                    }
                    val items = photos.map { photo ->
                        PhotoItem(photo)
                    }
                    photosAdapter.addItems(items)
                }
                REQUEST_CODE_EDIT_PHOTO -> {
                    // A non-empty filtered list replaces all pages. Otherwise a single edited page
                    // is updated, which needs a path, a page number and a mode all to be present.
                    var paths = PhotoEditorActivity.getFilteredPaths(data)
                    if(paths.isNotEmpty()){
                        photosAdapter.submitList(paths.map { path ->
                            PhotoItem(Photo(
                                FileUtil.uriFromFile(this, File(path)),
                                path
                            ))
                        }.toMutableList())
                    } else {
                        val path = PhotoEditorActivity.getFilePath(data)
                        path?.let {
                            PhotoEditorActivity.getPageNumber(data)?.let { pageNumber ->
                                PhotoEditorActivity.getMode(data)?.let { mode ->
                                    val item = PhotoItem(
                                        Photo(
                                            FileUtil.uriFromFile(this, File(it)),
                                            it
                                        ), pageNumber
                                    )
                                    // The item carries the page number the editor returned, unlike
                                    // the plain PhotoItem(photo) built for new pages.
                                    photosAdapter.updateItem(item)
                                    // Mode 1 reopens the editor on the same page, now showing the
                                    // edited file.
                                    if( mode == 1){
                                        showPhotoDetailAfterEdit(pageNumber,  path)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from the adapter's delete callback with a 0-based position.
     */
    internal fun removeItem(position: Int) {
        photosAdapter.removeItemAt(position)
    }

    internal fun showPhotoDetail(position: Int) {
        // The position indexes the list, while the page number comes from the item itself. The
        // full path list goes along so the editor can move between pages.
        val path = photosAdapter.currentList[position].photo.path
        val pageNumber = photosAdapter.currentList[position].pageNumber

        startActivityForResult(
            PhotoEditorActivity.createIntent(this, path, pageNumber, photosAdapter.currentList.map {
                it.photo.path
            }), REQUEST_CODE_EDIT_PHOTO
        )
    }

    /**
     * Copies the current paths, swaps in the edited one and reopens the editor on that page. The
     * same intent is also set as this activity's result. It stays the result unless a later
     * setResult, such as the one on successful creation, replaces it.
     */
    fun showPhotoDetailAfterEdit(pageNumber: Int, path: String) {
        var list = photosAdapter.currentList.map {
            it.photo.path
        }.toMutableList()
        // pageNumber is 1-based, so pageNumber 2 replaces list index 1 with the edited path.
        list[pageNumber-1] = path
        var intent = PhotoEditorActivity.createIntent(this, path, pageNumber, list)
        setResult(Activity.RESULT_OK, intent)
        startActivityForResult(
            intent, REQUEST_CODE_EDIT_PHOTO
        )
    }

    /**
     * Like showPhotoDetailAfterEdit, but the caller supplies the whole path list and the path to
     * open.
     */
    fun showPhotoDetailsAfterEdit(pageNumber: Int, paths: ArrayList<String>, photoPath: String) {
        var intent = PhotoEditorActivity.createIntent(this, photoPath, pageNumber, paths)
        setResult(Activity.RESULT_OK, intent)
        startActivityForResult(
            intent, REQUEST_CODE_EDIT_PHOTO
        )
    }
    private fun loadAds() {
        // When the preference check turns ads off, no ad object is created at all.
        if (!AdsUtil.isAdsEnabled(PreferenceImpl(this))) {
            return
        }
        interstitialAd = InterstitialAd(this)
        interstitialAd?.adUnitId = getString(R.string.interstitial_ads_id)
        interstitialAd?.loadAd(AdRequest.Builder().build())
    }

    private fun showAds () {
        // nullToFalse turns a null isLoaded into false. An ad that is still loading is skipped,
        // not waited for.
        if (interstitialAd?.isLoaded.nullToFalse()) {
            interstitialAd?.show()
        }
    }

    companion object {
        const val EXTRA_PDF = "extra_pdf"
        const val EXTRA_FILE_NAMES = "extra_file_name"
        private const val EXTRA_PHOTOS = "extra_photos"
        /**
         * These codes tell onActivityResult which screen returned a RESULT_OK result.
         */
        const val REQUEST_SELECT_IMAGE = 11
        const val REQUEST_TAKE_PHOTO = 22
        const val REQUEST_CODE_EDIT_PHOTO = 33

        const val PAGE_SIZE = "A4"

        /**
         * Builds the launch intent. A null pdf leaves out EXTRA_PDF, so the activity starts in
         * new-file mode. The lists are copied into ArrayLists because the intent's array-list
         * extras need that type.
         */
        fun createIntent(
            context: Context,
            pdf: Pdf? = null,
            fileNames: List<String> = listOf(),
            photos: List<Photo>
        ): Intent {
            return Intent(context, PdfCreatorActivity::class.java).apply {
                if (pdf !== null) {
                    putExtra(EXTRA_PDF, pdf)
                }
                putStringArrayListExtra(EXTRA_FILE_NAMES, ArrayList(fileNames))

                putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(photos))
            }
        }
    }

    override fun onMenuItemSelected(selectMethodType: PdfCreatorViewModel.SelectMethodType) {
        // Every method other than GALLERY opens the camera.
        when (selectMethodType) {
            PdfCreatorViewModel.SelectMethodType.GALLERY -> {
                startGallery()
            }
            else -> {
                startCameraActivity()
            }
        }
    }
}
