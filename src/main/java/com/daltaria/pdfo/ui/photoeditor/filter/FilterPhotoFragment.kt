/*
 * Lets the user preview one of three photo filters on a single photo and then either save that one
 * filtered photo or apply the filter to every page of the editor. The photo path comes from the
 * fragment arguments. It is decoded into thumbnails for the adapter, and a tapped thumbnail
 * produces a full-size filtered bitmap that is shown in the PhotoView. proccessEditPhoto picks the
 * route: a single save reports its path through the activity-scoped PhotoEditorViewModel. The
 * all-pages job streams percent progress to a dialog through progressUpdateSubject and ends by
 * setting the activity result and finishing the activity. Background work runs on the io scheduler
 * and is observed on the main thread, and every subscription sits in compositeDisposable, which is
 * cleared in onDestroyView.
 */
package com.daltaria.pdfo.ui.photoeditor.filter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltaria.pdfo.R
import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.base.rx.plusAssign
import com.daltaria.pdfo.customview.HorizontalLoadingDialog
import com.daltaria.pdfo.ui.photoeditor.EditPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.daltaria.pdfo.util.FileUtil
import com.daltaria.pdfo.util.subscribeWithoutError
import com.daltaria.pdfo.util.toPx
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.internal.ContextUtils
import com.zomato.photofilters.imageprocessors.Filter

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class FilterPhotoFragment: EditPhotoFragment() {

    /**
     * Scoped to the host activity, so the pages list (imagePaths), pageNumber, filteredPaths and
     * editPhotoResult are shared with the activity's other users of this view model.
     */
    private val photoEditorViewModel by lazy { ViewModelProviders.of(requireActivity()).get(PhotoEditorViewModel::class.java) }
    /**
     * Scoped to this fragment; holds the all-pages toggle read by proccessEditPhoto.
     */
    private val filterPhotoViewModel by lazy { ViewModelProviders.of(this).get(FilterPhotoViewModel::class.java) }

    /**
     * Set in onCreateView and used later to reach the host activity when the all-pages job
     * succeeds.
     */
    internal lateinit var mainActivityContext: Context

    /**
     * Full-size filtered preview now on screen, or null before any filter is picked and after
     * reset. The fragment recycles the old bitmap whenever this is replaced, so only one is kept
     * alive.
     */
    private var filteredBitmap: Bitmap? = null

    /**
     * Built on the first progress event and reused for later runs.
     */
    private var progressDialog: HorizontalLoadingDialog? = null



    /**
     * Falls back to INVALID_PATH when there are no arguments or no path key;
     * createFilterThumbnailItems then yields an empty list.
     */
    private val path: String
        get() = arguments?.getString(KEY_PATH) ?: INVALID_PATH

    private val compositeDisposable = CompositeDisposable()
    /**
     * Carries percent values from the all-pages job to the loading dialog; a PublishSubject
     * delivers only values emitted after the dialog subscribes.
     */
    private val progressUpdateSubject = PublishSubject.create<Int>()

    /**
     * Tapping a thumbnail filters the full-size photo with that item's filter.
     */
    private val adapter by lazy {
        FilterThumbnailAdapter {
            applyFilterToOriginalBitmap(it)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivityContext = inflater.context
        return inflater.inflate(R.layout.fragment_filter_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPhoto(path)
        initFilterThumbnailRecyclerView()


        // Reset drops the preview, reloads the untouched file and reselects position 0, which
        // createFilterThumbnailItems fills with the "None" item.
        requireView().findViewById<TextView>(R.id.reset_button).setOnClickListener {
            filteredBitmap?.recycle()
            filteredBitmap = null

            loadPhoto(path)

            adapter.setSelectedPosition(0)
        }


        requireView().findViewById<TextView>(R.id.all_page_button).setOnClickListener {
            // Flips the toggle; the button text turns white while all-pages is on.
            filterPhotoViewModel.isAppliedAllPages = !filterPhotoViewModel.isAppliedAllPages

            val textColorResId = if (filterPhotoViewModel.isAppliedAllPages) {
                R.color.white
            } else {
                R.color.all_pages_text
            }
            requireView().findViewById<TextView>(R.id.all_page_button)
                .setTextColor(ContextCompat.getColor(requireContext(), textColorResId))
        }

    }

    override fun onDestroyView() {
        // Work still running for this view is dropped with it, so no callback reaches a gone view.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * The dialog is created once and bound to progressUpdateSubject; it is only shown when not
     * already visible, because this runs on every progress event.
     */
    private fun showLoading() {
        if (progressDialog == null) {
            progressDialog = HorizontalLoadingDialog(
                requireContext(), progressUpdateSubject
            )
        }

        if (!(this.progressDialog?.isShowing ?: false)) {
            progressDialog?.show()
        }
    }

    private fun hideLoading() {
        progressDialog?.dismiss()
    }

    /**
     * Uses the filter selected at the moment of the call. A thrown error is logged when it has a
     * message and mapped to Error, so the dialog still closes.
     */
    private fun applyFilterForAllPagesAsync() {
        val filterThumbnailItem = adapter.selectedFilter
        compositeDisposable += applyFilterForAllPages(filterThumbnailItem)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                handleApplyFilterAllPageResult(it)
            }, {
                it.message?.let { e -> Log.e(FilterPhotoFragment::class.java.simpleName, e) }
                handleApplyFilterAllPageResult(ApplyFilterResult.Error)
            })
    }

    private fun applyFilterForAllPages(filterThumbnailItem: FilterThumbnailItem): Observable<ApplyFilterResult> {

        return Observable.create {
            // Emitting 0 first brings the dialog up before the first page finishes.
            it.onNext(ApplyFilterResult.Inprogress(0))

            val filteredPaths = mutableListOf<String>()
            photoEditorViewModel.imagePaths.forEachIndexed { index, pagePath ->
                val filteredBitmap = createFilteredBitmap(filterThumbnailItem, pagePath)
                // A page whose save returns null keeps its own image, so the list stays aligned with
                // imagePaths.
                filteredPaths.add(FileUtil.saveImage(requireContext(), filteredBitmap) ?: pagePath)
                // Integer percent of pages done; with 3 pages this emits 33, 66, then 100.
                it.onNext(ApplyFilterResult.Inprogress((index + 1) * 100 / photoEditorViewModel.imagePaths.size))
            }
            it.onNext(doneinnit(filteredPaths))
        }
    }

    private fun doneinnit(paths: List<String>): ApplyFilterResult {
        return ApplyFilterResult.Success(paths)
    }

    /**
     * Success hides the dialog, replaces the shared filteredPaths, returns all paths plus the page
     * number to the caller and finishes the activity. Inprogress shows the dialog and forwards the
     * percent. Error only hides the dialog.
     */
    private fun handleApplyFilterAllPageResult(applyFilterResult: ApplyFilterResult) {
        when (applyFilterResult) {
            is ApplyFilterResult.Success -> {
                hideLoading()
                val result = applyFilterResult.paths[photoEditorViewModel.pageNumber - 1]
                photoEditorViewModel.filteredPaths.clear()
                photoEditorViewModel.filteredPaths.addAll(applyFilterResult.paths)
                val intent = Intent()
                // The cast holds because the list built in applyFilterForAllPages comes from
                // mutableListOf, which is an ArrayList on the JVM.
                intent.putExtra("apply_all", applyFilterResult.paths as java.util.ArrayList<String>)
                intent.putExtra("extra_page_number", photoEditorViewModel.pageNumber)

                // The activity is recovered from the inflater context stored in onCreateView.
                val editorActivity = ContextUtils.getActivity(mainActivityContext) as PhotoEditorActivity
                editorActivity.setResult(6969, intent)
                editorActivity.finish()
            }

            is ApplyFilterResult.Inprogress -> {
                showLoading()
                progressUpdateSubject.onNext(applyFilterResult.progress)
            }

            is ApplyFilterResult.Error -> {
                hideLoading()
            }

        }
    }

    /**
     * Events of the all-pages job: Inprogress carries a percent, Success the output paths in page
     * order, and Error no data.
     */
    sealed class ApplyFilterResult {
        data class Success(val paths: List<String>) : ApplyFilterResult()
        data class Inprogress(val progress: Int) : ApplyFilterResult()
        object Error : ApplyFilterResult()
    }

    /**
     * Both routes report true. A "None" selection or the all-pages toggle sends every page through
     * the all-pages job; otherwise the current preview is saved, and nothing is saved if no filter
     * was previewed yet.
     */
    override fun proccessEditPhoto(): Boolean {
        val isNoneFilterSelected = adapter.selectedFilter.name == "None"
        if (isNoneFilterSelected || filterPhotoViewModel.isAppliedAllPages) {
            applyFilterForAllPagesAsync()
            return true
        }

        filteredBitmap?.apply { saveFilteredPhotoAsync(this) }
        return true
    }

    /**
     * The list is horizontal. Thumbnails are built off the main thread and submitted when ready; a
     * failure is ignored and leaves the list empty.
     */
    private fun initFilterThumbnailRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.filter_recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            adapter = this@FilterPhotoFragment.adapter
        }

        compositeDisposable += createFilterThumbnailItemsAsync()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                adapter.submitList(it)
            }, {})
    }

    private fun createFilterThumbnailItemsAsync(): Single<List<FilterThumbnailItem>> {
        return SingleFactory.withScheduler { createFilterThumbnailItems() }
    }

    /**
     * Decodes the photo once and scales it to 640x640 without smoothing; each item then scales it
     * again. The order None, GrayScale, Brighten puts "None" at position 0, which reset relies on.
     */
    private fun createFilterThumbnailItems(): List<FilterThumbnailItem> {
        if (path == INVALID_PATH) return emptyList()

        val rawBitmap = BitmapFactory.decodeFile(path)
        val resizedBitmap = Bitmap.createScaledBitmap(rawBitmap, 640, 640, false)

        return listOf(
            createFilterThumbnailItem(resizedBitmap),
            createFilterThumbnailItem(resizedBitmap, FilterFactory.createGrayScaleFilter(), "GrayScale"),
            createFilterThumbnailItem(resizedBitmap, FilterFactory.createBrightenFilter(), "Brighten")
        )
    }

    private fun createFilterThumbnailItem(
        bitmap: Bitmap,
        filter: Filter? = null,
        name: String = "None"
    ): FilterThumbnailItem {
        // 56 is converted to pixels by toPx, and the scaling here uses bilinear filtering.
        val sizePx = 56.toPx()
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true)

        // Without a filter the thumbnail is just the scaled image.
        return if (filter == null) {
            FilterThumbnailItem(resizedBitmap, name = name)
        } else {
            val filteredBitmap = filter.processFilter(resizedBitmap)
            FilterThumbnailItem(filteredBitmap, filter, name)
        }
    }

    /**
     * Skips Glide's disk cache, so the file is read as it is on disk now and shown with a 200 ms
     * cross-fade.
     */
    private fun loadPhoto(path: String) {
        Glide.with(this)
            .asBitmap()
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(requireView().findViewById<PhotoView>(R.id.photo_view))
    }

    /**
     * Recycles the previous preview before taking ownership of the new bitmap, which stays in
     * filteredBitmap for a later save.
     */
    private fun loadBitmap(bitmap: Bitmap) {
        filteredBitmap?.recycle()
        filteredBitmap = bitmap

        Glide.with(this)
            .asBitmap()
            .load(bitmap)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(requireView().findViewById<PhotoView>(R.id.photo_view))
    }

    /**
     * The progress bar shows on subscribe and hides on success or error; on success the filtered
     * bitmap becomes the preview.
     */
    internal fun applyFilterToOriginalBitmap(thumbnailItem: FilterThumbnailItem) {
        compositeDisposable += createFilteredBitmapAsync(thumbnailItem)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            }
            .doOnError {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }
            .doOnSuccess {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }
            .subscribeWithoutError {
                loadBitmap(it)
            }
    }

    private fun createFilteredBitmapAsync(thumbnailItem: FilterThumbnailItem): Single<Bitmap> {
        return SingleFactory.withScheduler {
            createFilteredBitmap(thumbnailItem, path)
        }
    }

    /**
     * Decodes the file and makes a mutable ARGB_8888 copy. The decoded original is recycled at
     * once, so only one full-size bitmap per call stays alive.
     */
    private fun createFilteredBitmap(thumbnailItem: FilterThumbnailItem, path: String): Bitmap {
        val originalBitmap = BitmapFactory.decodeFile(path)
        val mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
        originalBitmap.recycle()

        // Every thumbnail carries a filter: the "None" item gets FilterThumbnailItem's empty Filter,
        // which leaves the picture as it is.
        return thumbnailItem.filter!!.processFilter(mutableBitmap)
    }

    /**
     * Saves on the io scheduler; when saveImage returns null, the unchanged source path is
     * reported instead. The progress bar behaves as in applyFilterToOriginalBitmap.
     */
    private fun saveFilteredPhotoAsync(bitmap: Bitmap) {
        compositeDisposable += SingleFactory.withScheduler {
            FileUtil.saveImage(requireContext(), bitmap) ?: path
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            }
            .doOnError {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }
            .doOnSuccess {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }
            .subscribe({
                redirectToDetailWithResult(it)
            }, {})
    }

    /**
     * Called from the main-thread subscriber, as LiveData requires for setting value directly.
     */
    private fun redirectToDetailWithResult(path: String) {
        ViewModelProvider(requireActivity()).get(PhotoEditorViewModel::class.java)
            .editPhotoResult.value = path
    }

    companion object {
        private const val INVALID_PATH = "invalid_path"
        private const val KEY_PATH = "path"

        /**
         * Runs once, when the companion is first initialized, which is before any Filter in this
         * class is used.
         */
        init {
            System.loadLibrary("NativeImageProcessor")
        }

        /**
         * The only place the path argument is set; a fragment built another way gets INVALID_PATH.
         */
        fun newInstance(path: String): FilterPhotoFragment {
            val fragment = FilterPhotoFragment()
            val args = Bundle()
            args.putString(KEY_PATH, path)
            fragment.arguments = args
            return fragment
        }
    }

}
