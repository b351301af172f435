/*
 * Lists saved PDFs and lets the user create, open, rename, delete, share and re-compress them. On
 * create it binds HomeAdapter to the RecyclerView and observes the view model's PDF list, creation
 * progress and extraction results. It asks for storage permission before asking the view model to
 * load files. Row actions call back with an adapter position, which is looked up in
 * homeAdapter.currentList and cast to PdfItem. New PDFs start from a camera-or-gallery dialog
 * whose photos go to PdfCreatorActivity, and each list update starts a native ad load that may
 * insert an ad row.
 */
package com.daltaria.pdfo.ui.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.BaseActivity
import com.daltaria.pdfo.base.ConfirmDialog
import com.daltaria.pdfo.base.activitycallback.RuntimePermissionChecker
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.customview.HorizontalLoadingDialog
import com.daltaria.pdfo.data.PdfCreator
import com.daltaria.pdfo.data.PdfEditor
import com.daltaria.pdfo.data.PdfFolderManager
import com.daltaria.pdfo.data.model.ImageToPDFOptions
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.model.Photo
import com.daltaria.pdfo.data.prefs.Preference
import com.daltaria.pdfo.data.prefs.PreferenceImpl
import com.daltaria.pdfo.ui.camera.CustomCameraActivity
import com.daltaria.pdfo.ui.detail.PdfDetailActivity
import com.daltaria.pdfo.ui.gallery.GalleryActivity
import com.daltaria.pdfo.ui.pdfcreator.ChoosePhotoMethodDialogFragment
import com.daltaria.pdfo.ui.pdfcreator.ChooseQualityDialog
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorActivity
import com.daltaria.pdfo.ui.pdfcreator.PdfCreatorViewModel
import com.daltaria.pdfo.ui.pdfcreator.PhotoItem
import com.daltaria.pdfo.ui.pdfcreator.PhotosAdapter
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.util.AdsUtil
import com.daltaria.pdfo.util.FileUtil
import com.daltaria.pdfo.util.RealPathUtil
import com.daltaria.pdfo.util.nullToFalse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.itextpdf.text.pdf.PRStream
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfObject
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfImageObject
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class HomeActivity : BaseActivity(), ChoosePhotoMethodDialogFragment.Callback {

    /**
     * The five function references are bound positionally to HomeAdapter's constructor: delete,
     * open, rename, share, then change quality.
     */
    private val homeAdapter by lazy { HomeAdapter(this::showConfirmDeleteFileDialog, this::startPdfDetailActivity,this::showInputFileNameDialog,this::shareFile,this::showChooseQualityDialog) }

    /**
     * Carries progress values from the create and extract observers into HorizontalLoadingDialog,
     * which gets this subject when first built; a PublishSubject replays nothing, so only values
     * sent after a subscriber attaches reach it.
     */
    private val progressUpdateSubject = PublishSubject.create<Int>()

    private var progressDialog: HorizontalLoadingDialog? = null

    private val existFileNames by lazy { intent.getStringArrayListExtra("extra_file_name") ?: emptyList<String>() }

    /**
     * The safe cast makes this null when the extra is absent or is not a Pdf.
     */
    private val pdf by lazy { intent.getParcelableExtra<Parcelable>("extra_pdf") as? Pdf }

    private val photosAdapter by lazy { PhotosAdapter(this::removeItem, this::showPhotoDetail) }
    private var mInterstitialAd: InterstitialAd? = null

    private var selectedquality: String = ""

    private val viewModel: HomeViewModel by lazy { ViewModelProvider(this).get(HomeViewModel::class.java) }

    private val runtimePermissionChecker by lazy { RuntimePermissionChecker(this) }

    private val preference: Preference by lazy { PreferenceImpl(this) }
    private var adLoader: AdLoader? = null


    /**
     * Built once on first access and then shared and mutated. The image list is a snapshot of
     * photosAdapter at that moment, and the name comes from the intent's pdf or a freshly
     * generated one. showChooseQualityDialog and showQualityChangeDialog later overwrite quality,
     * imagesUri and outFileName on this same object, so a value set by one rebuild stays for the
     * next unless reassigned.
     */
    private val imageToPDFOptions: ImageToPDFOptions by lazy {
        val options = ImageToPDFOptions()
        options.pageColor = Color.WHITE
        val imageUris = photosAdapter.currentList.map { it.photo.path }
        options.imagesUri = ArrayList(imageUris)
        val fileName = pdf?.name ?: PdfFolderManager.createPdfFileName()
            options.outFileName = fileName
        options.pageSize = "A4"
        options.imageScaleType = "maintain_aspect_ratio"
        options.pageNumStyle = "pg_num_style_page_x_of_n"
        options.setMargins(0, 0, 0, 0)
        return@lazy options
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initRecyclerView()
        // Success only pushes 100 to the progress stream and marks the result OK; of the three
        // outcomes, only Error calls hideLoading here.
        viewModel.createPdfResult.observe(this, Observer { result ->
            when(result) {
                is PdfCreator.CreatePdfResult.Success -> {
                    progressUpdateSubject.onNext(100)
                    setResult(Activity.RESULT_OK)
                }
                is PdfCreator.CreatePdfResult.InProgress -> {
                    showLoading()
                    progressUpdateSubject.onNext(result.progress)
                }
                PdfCreator.CreatePdfResult.Error -> {
                    hideLoading()
                }
            }
        })
        // Extracted file paths become PhotoItems whose Uri comes from FileUtil and whose path is
        // kept as-is; they replace photosAdapter's whole list.
        viewModel.extractPdfResult.observe(this, Observer { result ->
            when (result) {
                is PdfEditor.ExtractPdfResult.InProgress -> {
                    showLoading()
                    progressUpdateSubject.onNext(result.progress)
                }
                is PdfEditor.ExtractPdfResult.Success -> {
                    val photosItems = result.paths.map {
                        PhotoItem(Photo(FileUtil.uriFromFile(this, File(it)), it))
                    }
                    photosAdapter.submitList(photosItems.toMutableList())
                    progressUpdateSubject.onNext(100)
                }
                is PdfEditor.ExtractPdfResult.Error -> {
                    hideLoading()
                }
            }
        })

        findViewById<View>(R.id.create_pdf_button).setOnClickListener {
            showChooseMethodDialog()
        }

        observeDataChange()
        // Loading waits for the permission grant; the error callback is empty, so after a denial
        // the list simply stays empty.
        checkPermissionAndLoadData()
    }

    private fun removeItem(position: Int) {
        photosAdapter.removeItemAt(position)
    }

    /**
     * Set before a delete or rename so that the next ad-insert layout pass skips its scroll to the
     * top once, after which insertAds clears it again.
     */
    var doNotScrollflag = false

    /**
     * Sends the tapped path, its page number and every path in the list, so the editor knows the
     * whole sequence and where the tapped page sits in it.
     */
    private fun showPhotoDetail(position: Int) {
        val path = photosAdapter.currentList[position].photo.path
        val pageNo = photosAdapter.currentList[position].pageNumber
        val results = photosAdapter.currentList.map { it.photo.path }
        val intent = PhotoEditorActivity.createIntent(this, path, pageNo,results)
        startActivityForResult(intent, PdfCreatorActivity.REQUEST_CODE_EDIT_PHOTO)
    }

    override fun onResume() {
        super.onResume()
        maybeShowRatingDialog()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, such as a cancelled camera or gallery, is ignored before the request
        // code is even checked.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {

            REQUEST_TAKE_PHOTO -> {
                // Each file path returned by the camera becomes a Photo that pairs a FileUtil Uri
                // with the path itself.
                val takePhotos = CustomCameraActivity.getResult(data).map { Photo(FileUtil.uriFromFile(this, File(it)), it) }
                startPdfCreatorActivity(takePhotos)

            }

            REQUEST_SELECT_IMAGE -> {
                // The gallery returns Uri strings under "RESULT_URIS"; when that list is absent
                // the method returns without doing anything.
                val images = data?.getStringArrayListExtra("RESULT_URIS")?:return
                try {
                    val photos = images.map {
                        // When no real path can be resolved for a Uri, the Photo keeps its Uri and
                        // gets an empty path.
                        Photo(Uri.parse(it), RealPathUtil.getRealPath(this, Uri.parse(it)) ?: "")

                    }
                    startPdfCreatorActivity(photos)
                }
                catch (e:Exception) {}

            }
            SECOND_ACTIVITY_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    var wait = "a21"
                    Log.e(wait,"yo3")
                }
            }
        }


    }


    /**
     * Each emission replaces the adapter list with PdfItems only, which drops any ad row, and then
     * requests a new native ad that may put one back.
     */
    private fun observeDataChange() {
        viewModel.pdfFiles.observe(this@HomeActivity, Observer {
            homeAdapter.submitList(it.map { PdfItem(pdf = it) })
            loadNativeAds()
        })
    }

    /**
     * One dialog is created lazily and reused, and show is skipped while it is visible, so
     * repeated InProgress events never stack dialogs.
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

    //show select photos method
    private fun showChooseMethodDialog() {
        ChoosePhotoMethodDialogFragment.show(supportFragmentManager)
    }

    /**
     * On confirm, the PDF is deleted through the view model, and then every file in its imageUris
     * is deleted synchronously on the main thread inside runBlocking. The item is read again from
     * currentList at the same position for that second step.
     */
    internal fun showConfirmDeleteFileDialog(itemPosition: Int) {
        ConfirmDialog(this, {
            doNotScrollflag = true
            val pdf = homeAdapter.currentList[itemPosition] as PdfItem
            deleteFile((pdf).pdf)
            runBlocking {
                val pdf = homeAdapter.currentList[itemPosition] as PdfItem
                pdf.pdf.imageUris.forEach {
                    File(it).delete()

                }
            }
        }, hasNegativeButton = true, confirmButtonText = "Yes").show(getString(R.string.confirm_delete_file_message))
    }
    /**
     * Sends the PDF at this position through an ACTION_SEND chooser with a FileUtil Uri; it also
     * sets this activity's title.
     */
    internal  fun shareFile(itemPosition:Int){
        val pdf = homeAdapter.currentList[itemPosition] as PdfItem
        val pdfPath = pdf.pdf.filePath
        val filef=  File(pdfPath)
        val  uri= FileUtil.uriFromFile(this, filef)

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "application/pdf"
        title = "Share File"
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        startActivity(Intent.createChooser(intent, "Share File"))
    }

    private fun deleteFile(pdf: Pdf) {
        viewModel.deleteFile(pdf)
    }

    /**
     * Any exception from the index or the cast is swallowed, so a stale position opens nothing.
     */
    internal fun startPdfDetailActivity(itemPosition: Int) {
        try {
            val pdf = homeAdapter.currentList[itemPosition] as PdfItem
            startActivityForResult(PdfDetailActivity.createIntent(this, pdf.pdf), REQUEST_CODE_VIEW_PDF)
        }
        catch (e:Exception) {
        }

    }
    //show rename dialog and rename file
    internal fun showInputFileNameDialog(itemPosition: Int) {
        // Strips ".pdf" so only the base name is edited, for example "Scan 1.pdf" becomes "Scan
        // 1"; replace removes every occurrence, not just the suffix.
        val oldFileName =( homeAdapter.currentList[itemPosition] as PdfItem).pdf.name.replace(".pdf", "")
        EditFileNameDialog(this, oldFileName){
            // A blank or unchanged name does nothing; a name already in use only shows a notice
            // and leaves the file untouched.
            if (it.isNotEmpty() && it != oldFileName) {
                if (isFileNameExisted(it)){
                    showConfirmOverrideFile()
                }else {
                    val pdf = homeAdapter.currentList[itemPosition] as PdfItem
                    viewModel.editFileName(pdf.pdf, it)
                    doNotScrollflag = true
                }
            }
        }.show()
    }

    private fun showConfirmOverrideFile() {
        ConfirmDialog(this, hasNegativeButton = false).show(getString(R.string.override_file))
    }

    private fun isFileNameExisted(fileName: String): Boolean {
        // Only PdfItems are compared, so ad rows are skipped; the match is exact and
        // case-sensitive, so "scan" does not clash with "Scan".
        return (homeAdapter.currentList).filterIsInstance<PdfItem>().map { it.pdf }.map { it.name.replace(".pdf", "") }.contains(fileName)
    }

    override fun onDestroy() {
        // Disposes the permission subscription held in compositeDisposable before the activity is
        // torn down.
        compositeDisposable.clear()
        super.onDestroy()
    }

    private fun initRecyclerView() {
        val pdfRecyclerView = findViewById<RecyclerView>(R.id.pdf_recycler_view)
        pdfRecyclerView.layoutManager = LinearLayoutManager(this)
        pdfRecyclerView.adapter = homeAdapter
        pdfRecyclerView.addItemDecoration(DividerItemDecoration(pdfRecyclerView.context, RecyclerView.VERTICAL))

    }


    private fun checkPermissionAndLoadData() {
        val disposable = runtimePermissionChecker.request(arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )).subscribe({
            viewModel.loadPdfFiles()
        },{
        })
        compositeDisposable += disposable
    }

    //load native ads
    private fun loadNativeAds() {
        // With ads disabled in preferences, no loader is built and the list stays free of ads.
        if (!AdsUtil.isAdsEnabled(PreferenceImpl(this))) return
        val builder = AdLoader.Builder(this, getString(R.string.native_ads_id)).forUnifiedNativeAd { unifiedNativeAd ->
            if (!adLoader?.isLoading.nullToFalse()) {
                insertAds(unifiedNativeAd)
            }

        }.withAdListener(object : AdListener() {
            // A failed load is only logged, so the list keeps no ad row until the next successful
            // load.
            override fun onAdFailedToLoad(errorCode: Int) {
                val error = "Load ads error with Error code: $errorCode"
                Log.d(TAG, error)
            }

        }).build()

        adLoader = builder

        adLoader?.loadAd(AdRequest.Builder().build())

    }

    private fun showPhotoEmptyDialog() {
        ConfirmDialog(this).show("Please select photos first.")
    }

    private fun extractImages(filepath: String) {
        try {
            val reader = PdfReader(filepath)
            val n = reader.xrefSize
            var pdfObj: PdfObject
            var objType: PdfObject? = null
            var pdfStrem: PRStream
            for (i in 0 until n) {
                pdfObj = reader.getPdfObject(i)
                if (pdfObj == null || !pdfObj.isStream) {
                    continue
                }
                pdfStrem = pdfObj as PRStream
                objType = pdfStrem.get(PdfName.SUBTYPE)
                if (objType != null && objType.toString() == PdfName.IMAGE.toString()) {
                    val pdfImage = PdfImageObject(pdfStrem)
                    val fout = FileOutputStream(
                        Environment.getExternalStorageDirectory().toString() + "/image" + i + ".jpg"
                    )
                    val img = pdfImage.imageAsBytes
                    fout.write(img, 0, img.size)
                    fout.flush()
                    fout.close()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds a PDF from its source images at the quality already stored in imageToPDFOptions.
     * Every image file must still exist: if any is missing, a notice is shown and nothing is
     * deleted. When all exist, the old PDF is deleted and a new one with the same name is
     * generated. For example, with three image paths where the second is gone, the user sees the
     * notice and the PDF remains.
     */
    private fun showQualityChangeDialog(itemPosition: Int) {

        val pdfItem = homeAdapter.currentList[itemPosition] as PdfItem
        val pdf = pdfItem.pdf
        val photos = mutableListOf<PhotoItem>()
        val paths= mutableListOf<String>()
        pdf.imageUris.forEachIndexed { index, it ->
            val photo = Photo(Uri.parse(it), it)
            val photoItem = PhotoItem(photo, index + 1)
            val file = File(it)
            if (!file.exists()) {
                showCantRecompressDialog()
                return
            }
                paths.add(it)
                photos.add(photoItem)


        }
        // A PDF with no image paths never enters the loop, leaves photos empty and gets the same
        // notice.
        if (photos.isNullOrEmpty()) {
            showCantRecompressDialog()
            return
        }
        imageToPDFOptions.imagesUri = paths
        // Deletion happens before the new file is written, and the original name is reused for the
        // output.
        deleteFile((homeAdapter.currentList[itemPosition] as PdfItem).pdf)
        imageToPDFOptions.outFileName = pdfItem.pdf.name
        // Creation runs in GlobalScope, outside this activity's lifecycle; its progress comes back
        // through createPdfResult, which drives the loading dialog.
        GlobalScope.launch{
            viewModel.createPdfFileAsync(imageToPDFOptions)
        }

}

    private fun showCantRecompressDialog() {
        ConfirmDialog(this, hasNegativeButton = false).show(getString(R.string.cant_recompress))
    }

    private fun showConfirmEditDialog(itemPosition: Int) {
        if (photosAdapter.currentList.isEmpty()) {
            showPhotoEmptyDialog()
        } else {
            ConfirmDialog(this, { viewModel.createPdfFileAsync(imageToPDFOptions) }, hasNegativeButton = true, confirmButtonText = "Yes").show(getString(R.string.edit_confirm_message))
        }

    }

    internal fun showChooseQualityDialog(itemPosition: Int) {
        ChooseQualityDialog(this, {
            // The chosen value is converted with toPdfQuality and stored on the shared options
            // before the rebuild reads it.
            imageToPDFOptions.quality = it.toPdfQuality()
            showQualityChangeDialog(itemPosition)
        }).show()
    }

    private fun insertAds(unifiedNativeAd: UnifiedNativeAd) {
        // Works on a copy of the current list. The ad goes in at index 2, as the third row, only
        // when there are at least three rows: five PDFs become six rows with the ad third, and two
        // PDFs are resubmitted unchanged.
        val list = mutableListOf<HomeItem>().apply { addAll(homeAdapter.currentList) }
        if (list.size >= 3) {
            list.add(2, (AdsItem(nativeAd = unifiedNativeAd)))
        }
        homeAdapter.submitList(list)
        val    recyclerView = findViewById<RecyclerView>(R.id.pdf_recycler_view)
        // A one-shot listener: on the first layout change it removes itself, then scrolls to the
        // top unless a delete or rename set doNotScrollflag, in which case it just clears the
        // flag.
        recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)
                if (!doNotScrollflag) {
                    findViewById<RecyclerView>(R.id.pdf_recycler_view).smoothScrollToPosition(0);
                } else {
                    doNotScrollflag = false
                }
            }
        })
    }

    private fun maybeShowRatingDialog() {
        // Fires only when the count is exactly 3 and at once moves it to 4, so the prompt appears
        // at most once; any other count never triggers it.
        if (preference.showedAdsCount == 3) {
            preference.showedAdsCount = 4
            askToRate()
        }
    }

    fun askToRate() {

        val ratePromptBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.ratingbar, null, false);
        // Written by the rating listener and read when the user taps submit.
        var rateValue: Float = 0.0f
        val ratingBar: RatingBar = view.findViewById<RatingBar>(R.id.ratingBar)
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                //Detect the change in rating
                rateValue = rating
            }

        ratePromptBuilder.setView(view)

        val aldg = ratePromptBuilder.create()
        aldg.show()



        val btnCanRating: Button = view.findViewById<Button>(R.id.btnCanRating)
        btnCanRating.setOnClickListener {

            aldg.dismiss()
        }
        val btnSubRating: Button = view.findViewById<Button>(R.id.btnSubRating)
        btnSubRating.setOnClickListener {
            // The time is recorded on any submit. Only a rating strictly above 4 opens the store
            // page; 4 stars or fewer just shows a thank-you toast.
            preference.ratedTime = System.currentTimeMillis()
            if (rateValue > 4.0) navigateToGooglePlayStore() else Toast.makeText(this, "Thank you!",Toast.LENGTH_SHORT).show()

            aldg.dismiss()


        }

    }

    private fun navigateToGooglePlayStore() {

        // Opens the Google Play details page for this app's package name through an ACTION_VIEW
        // intent.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))

    }


    private fun startPdfCreatorActivity(photos: List<Photo>) {
        // Gives the creator the full names, with extensions, of the PDFs now listed, skipping ad
        // rows.
        val fileNames = homeAdapter.currentList.filterIsInstance<PdfItem>().map { it.pdf }.map { it.name }
        startActivityForResult(PdfCreatorActivity.createIntent(this, null, fileNames, photos), REQUEST_CODE_CREATE_PDF)
    }

    override fun onMenuItemSelected(selectMethodType: PdfCreatorViewModel.SelectMethodType) {
        // Only GALLERY opens the gallery; any other method type opens the camera.
        when (selectMethodType) {

            PdfCreatorViewModel.SelectMethodType.GALLERY -> {
                startGallery()
            }
            else -> {
                startCameraActivity()
            }
        }
    }

    //start camera activity
    private fun startCameraActivity() {
        startActivityForResult(Intent(this, CustomCameraActivity::class.java), REQUEST_TAKE_PHOTO)

    }

    //start gallery activity
    private fun startGallery() {

        startActivityForResult(Intent(this, GalleryActivity::class.java), REQUEST_SELECT_IMAGE);

    }
    /**
     * Request codes that route results in onActivityResult; they only need to be distinct from one
     * another.
     */
    companion object {
        private const val REQUEST_TAKE_PHOTO = 444
        private const val TAG = "HomeActivity"
        private const val REQUEST_SELECT_IMAGE = 333
        private const val REQUEST_CODE_CREATE_PDF = 111
        private const val REQUEST_CODE_VIEW_PDF = 222
        private const val SECOND_ACTIVITY_REQUEST_CODE =555
    }
}
