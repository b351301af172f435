/*
 * Shows one page image, offers filter thumbnails, previews a chosen filter at full size, and on
 * confirmation publishes the result path or paths through the activity-scoped
 * PhotoEditorViewModel. onViewCreated loads the file with Glide and builds thumbnails on a
 * background scheduler. Tapping a thumbnail calls applyFilterToOriginalBitmap, which filters the
 * decoded page and keeps it in filteredBitmap. proccessEditPhoto then either returns the untouched
 * path, runs the all-pages job, or saves filteredBitmap. Every subscription is added to
 * compositeDisposable, which is cleared in onDestroyView.
 */
package com.daltaria.pdfo.ui.photoeditor.filter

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
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.daltaria.pdfo.util.FileUtil
import com.daltaria.pdfo.util.subscribeWithoutError
import com.daltaria.pdfo.util.toPx
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.github.chrisbanes.photoview.PhotoView
import com.zomato.photofilters.imageprocessors.Filter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class CustomFilterPhotoFragment : EditPhotoFragment() {

    companion object {

        /**
         * Runs once, when the class is first loaded, so the photofilters native code is present
         * before any Filter.processFilter call made here.
         */
        init {
            System.loadLibrary("NativeImageProcessor")
        }

        private const val KEY_PATH = "path"
        /**
         * Returned by path when the argument is absent; createFilterThumbnailItems checks for it
         * and builds no thumbnails.
         */
        private const val INVALID_PATH = "invalid_path"

        fun newInstance(path: String): CustomFilterPhotoFragment {
            return CustomFilterPhotoFragment().apply {
                val args = Bundle()
                args.putString(KEY_PATH, path)
                arguments = args
            }
        }
    }

    private val compositeDisposable = CompositeDisposable()

    /**
     * Full-size preview owned by this fragment, recycled when replaced or reset; while it is null
     * the single-page branch of proccessEditPhoto has nothing to save.
     */
    private var filteredBitmap: Bitmap? = null

    private var progressDialog : HorizontalLoadingDialog? = null

    /**
     * Lazy so it is built on first use; a thumbnail tap calls back into
     * applyFilterToOriginalBitmap.
     */
    private val adapter: FilterThumbnailAdapter by lazy {
        FilterThumbnailAdapter(this::applyFilterToOriginalBitmap)
    }

    /**
     * Read from arguments on every access rather than cached, falling back to INVALID_PATH.
     */
    private val path: String
        get() {
            val args = arguments
            return if (args != null) {
                args.getString(KEY_PATH) ?: INVALID_PATH
            } else {
                INVALID_PATH
            }
        }

    /**
     * Scoped to the activity, so it is the same instance redirectToDetailWithResult fetches and
     * the one the host reads results from.
     */
    private val photoEditorViewModel by lazy {
        ViewModelProviders.of(requireActivity())
            .get(PhotoEditorViewModel::class.java)
    }

    /**
     * Fragment-scoped; holds the all-pages toggle so it outlives view recreation.
     */
    private val filterPhotoViewModel by lazy {
        ViewModelProviders.of(this)
            .get(FilterPhotoViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPhoto(path)
        initFilterThumbnailRecyclerView()

        // Reset drops the preview, reloads the file, and selects position 0, which is the
        // unfiltered "None" item built first in createFilterThumbnailItems.
        requireView().findViewById<TextView>(R.id.reset_button).setOnClickListener {
            filteredBitmap?.recycle()
            filteredBitmap = null
            loadPhoto(path)
            adapter.setSelectedPosition(0)
        }

        requireView().findViewById<TextView>(R.id.all_page_button).setOnClickListener {
            // Flips the all-pages flag; the label turns white when it is on.
            filterPhotoViewModel.isAppliedAllPages = !filterPhotoViewModel.isAppliedAllPages
            val colorRes = if (filterPhotoViewModel.isAppliedAllPages) R.color.white else R.color.all_pages_text
            requireView().findViewById<TextView>(R.id.all_page_button).setTextColor(ContextCompat.getColor(requireContext(), colorRes))
        }
    }

    override fun onDestroyView() {
        // Work still running for this view is dropped with it, so no callback reaches a gone view.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    private fun showLoading(){
        // The dialog is built once, wired to progressUpdateSubject, and reused for later runs.
        if(progressDialog == null){
            progressDialog = HorizontalLoadingDialog(requireContext(),progressUpdateSubject)
        }
        if (progressDialog != null && !progressDialog!!.isShowing) {
            progressDialog?.show()
        }
    }

    private fun hideLoading(){
        progressDialog?.dismiss()
    }

    private fun applyFilterForAllPagesAsync() {
        // Captures the filter selected now; a failure is logged and turned into Error so the
        // dialog is dismissed.
        val disposable = applyFilterForAllPages(adapter.selectedFilter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleApplyFilterAllPageResult(it) }, {
                Log.e("CustomFilterPhotoFragment", it.message)
                handleApplyFilterAllPageResult(ApplyFilterResult.Error)
            })
        compositeDisposable.plusAssign(disposable)
    }

    private val progressUpdateSubject = PublishSubject.create<Int>()

    /**
     * Runs on the io thread and emits 0, then one percentage per page, then Success with a path
     * for each page in imagePaths order.
     */
    private fun applyFilterForAllPages(filterThumbnailItem: FilterThumbnailItem): Observable<ApplyFilterResult> {
        return Observable.create { emitter ->
            emitter.onNext(ApplyFilterResult.Inprogress(0))
            val newPath = ArrayList<String>()
            photoEditorViewModel.imagePaths.forEachIndexed { index, pagePath ->
                val bitmap = createFilteredBitmap(filterThumbnailItem, pagePath)
                // context is null once the fragment is detached, which makes savedPath null.
                val savedPath = context?.let { FileUtil.saveImage(it, bitmap) }
                // Integer division: with 3 pages the steps are 100/3=33, 200/3=66, 300/3=100.
                var percentageLoading : Int = ((index+1)*100)/photoEditorViewModel.imagePaths.size
                emitter.onNext(ApplyFilterResult.Inprogress(percentageLoading))
                // Pages whose save returns null, or that run with no context, keep their own image,
                // so the result list stays aligned with imagePaths.
                newPath.add(savedPath ?: pagePath)
            }
            emitter.onNext(ApplyFilterResult.Success(newPath))
        }
    }

    private fun handleApplyFilterAllPageResult(applyFilterResult: ApplyFilterResult) {
        // Inprogress shows the dialog on first use and forwards the percentage; Error only
        // dismisses it.
        when(applyFilterResult) {
            is ApplyFilterResult.Inprogress -> {
                showLoading()
                progressUpdateSubject.onNext(applyFilterResult.progress)
            }
            is ApplyFilterResult.Success -> {
                hideLoading()
                // pageNumber is 1-based, so page 2 takes paths[1] as this page's result.
                redirectToDetailWithResult(applyFilterResult.paths[photoEditorViewModel.pageNumber-1])
                // filteredPaths is emptied, then refilled with the new paths after
                // alleditPhotoResult receives its own mutable copy.
                photoEditorViewModel.filteredPaths.clear()
                photoEditorViewModel.alleditPhotoResult.value = applyFilterResult.paths.toMutableList()
                photoEditorViewModel.filteredPaths.addAll(applyFilterResult.paths)
            }
            is ApplyFilterResult.Error -> hideLoading()
        }
    }

    /**
     * Returns true on every branch. "None" matches the default filterName given to the unfiltered
     * thumbnail.
     */
    override fun proccessEditPhoto() : Boolean {
        if (adapter.selectedFilter.name == "None") {
            redirectToDetailWithResult(path)
            return true
        }

        if(filterPhotoViewModel.isAppliedAllPages) {
            applyFilterForAllPagesAsync()
            return true
        }

        // If no filter has been previewed yet, filteredBitmap is null and no result is published.
        filteredBitmap?.run {
            saveFilteredPhotoAsync(this)
        }
        return true
    }

    private fun initFilterThumbnailRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.filter_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter

        // Errors are swallowed; an invalid path gives an empty list.
        val disposable = createFilterThumbnailItemsAsync()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                adapter.submitList(it)
            }, {})

        compositeDisposable.plusAssign(disposable)
    }

    private fun createFilterThumbnailItemsAsync(): Single<List<FilterThumbnailItem>> {
        return SingleFactory.withScheduler {
            createFilterThumbnailItems()
        }
    }

    private fun createFilterThumbnailItems(): List<FilterThumbnailItem> {
        if (path == INVALID_PATH) {
            return emptyList()
        }

        // Squashes the full decode to 640x640 whatever its aspect ratio. Each thumbnail then
        // scales it again, and all thumbnails share this one bitmap.
        val scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), 640, 640, false)
        val originItem = createFilterThumbnailItem(scaledBitmap)
        val grayScaleFilter = FilterFactory.createGrayScaleFilter()
        val grayScaleItem =  createFilterThumbnailItem(scaledBitmap, grayScaleFilter, "GrayScale")
        val brightenFilter = FilterFactory.createBrightenFilter()
        val brightenItem = createFilterThumbnailItem(scaledBitmap,brightenFilter, "Brighten")
        // List order sets adapter positions: None at 0, GrayScale at 1, Brighten at 2.
        return listOf(originItem, grayScaleItem, brightenItem)
    }

    private fun createFilterThumbnailItem(bitmap: Bitmap, filter: Filter? = null, filterName: String = "None") : FilterThumbnailItem{
        // The 56 passed through toPx sets the side of the square thumbnail.
        val size= 56.toPx()
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
        // With no filter, the item keeps the plain scaled bitmap and takes the name passed in.
        return if (filter == null) {
            FilterThumbnailItem(scaledBitmap, name = filterName)
        } else {
            // Only the 56-unit copy is filtered, so thumbnails stay cheap to build.
            val filterBitmap = filter.processFilter(scaledBitmap)
            FilterThumbnailItem(filterBitmap, filter, filterName)
        }
    }

    private fun loadPhoto(path: String) {
        // Disk caching is off, so each load reads the file as it is at that moment.
        Glide.with(this)
            .asBitmap()
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(requireView().findViewById<PhotoView>(R.id.photo_view))
    }

    private fun loadBitmap(bitmap: Bitmap) {
        // The previous preview is recycled before being replaced, so only one full-size filtered
        // bitmap is held at a time.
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
     * Called by the adapter on selection. The progress bar shows on subscribe and hides on success
     * or error.
     */
    internal fun applyFilterToOriginalBitmap(filterThumbnailItem: FilterThumbnailItem) {
        val originalBitmapDisposable = createFilteredBitmapAsync(filterThumbnailItem)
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

        compositeDisposable.plusAssign(originalBitmapDisposable)
    }

    private fun createFilteredBitmapAsync(filterThumbnailItem: FilterThumbnailItem): Single<Bitmap> {
        // Filters the file at this fragment's own path, unlike the all-pages job, which passes
        // each page's path.
        return SingleFactory.withScheduler { createFilteredBitmap(filterThumbnailItem, path) }
    }

    private fun createFilteredBitmap(filterThumbnailItem: FilterThumbnailItem, path: String) : Bitmap {
        // decodeFile gives an immutable bitmap, so a mutable ARGB_8888 copy goes to processFilter
        // and the decoded one is recycled at once.
        val originalBitmap = BitmapFactory.decodeFile(path)
        val mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
        originalBitmap.recycle()
        return filterThumbnailItem.filter.processFilter(mutableBitmap)
    }

    private fun saveFilteredPhotoAsync(bitmap: Bitmap) {
        // Falls back to the original path when there is no context or saveImage returns null, so
        // the subscriber always gets a path.
        val disposable = SingleFactory.withScheduler {
            context?.run {
                FileUtil.saveImage(this, bitmap) ?: path
            } ?: path
        }.subscribeOn(Schedulers.io())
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
            }, {

            })

        compositeDisposable.plusAssign(disposable)
    }

    private fun redirectToDetailWithResult(path: String) {
        // Same owner and class as photoEditorViewModel, so this writes to that instance's
        // editPhotoResult.
        ViewModelProvider(requireActivity())
            .get(PhotoEditorViewModel::class.java).editPhotoResult.value = path
    }

    /**
     * Progress, final paths, or failure emitted by applyFilterForAllPages and consumed by
     * handleApplyFilterAllPageResult.
     */
    sealed class ApplyFilterResult {
        data class Inprogress(val progress : Int): ApplyFilterResult()
        data class Success(val paths : List<String>) : ApplyFilterResult()
        object Error : ApplyFilterResult()
    }
}
