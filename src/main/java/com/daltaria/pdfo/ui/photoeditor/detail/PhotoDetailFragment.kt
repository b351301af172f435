/*
 * Shows one page image in a zoomable PhotoView and lets a horizontal fling step to the next or
 * previous page. Its state is shared at top level and in the companion: onCreateView stores the
 * context and the activity-scoped view model, onViewCreated stores the PhotoView, and newInstance
 * sets the zero-based page index. The fling listener reads all of these, so a fling works only
 * after those calls have run. On each page change it loads the new image with Glide and reports
 * the one-based page number and path to PhotoEditorActivity through changeValues. createIntent
 * builds the Intent that starts that activity.
 */
package com.daltaria.pdfo.ui.photoeditor.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.daltaria.pdfo.R
import com.daltaria.pdfo.data.model.PdfQuality
import com.daltaria.pdfo.ui.photoeditor.EditPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorActivity
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.github.chrisbanes.photoview.OnSingleFlingListener
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.internal.ContextUtils
import java.io.Serializable
import kotlin.math.abs

/**
 * Set in onViewCreated, and cleared with that view so that no destroyed activity is kept.
 */
var photoView : PhotoView? = null


/**
 * Holds the inflater's context, from which the fling handler finds the host activity. The cast
 * there assumes that activity is a PhotoEditorActivity.
 */
var mainActivityContext: Context? = null
/**
 * Scoped to the activity, so every detail fragment in it shares one instance, and its imagePaths
 * set the bounds for page stepping.
 */
var viewModel: PhotoEditorViewModel? = null

class PhotoDetailFragment : EditPhotoFragment() {


    /**
     * Does no editing and only reports success.
     */
    override fun proccessEditPhoto(): Boolean  {

        return true
    }

    private class SingleFlingListener(val currview: View) : OnSingleFlingListener {

        /**
         * A fling counts only if its vertical drift stays within SWIPE_MAX_OFF_PATH and its
         * horizontal distance and speed pass the two thresholds. The method returns true whether
         * or not the page changed, and false only for a drift that is too large.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {

            // 250 = max vertical offset, 120 = min swipe distance, 100 = min swipe velocity
            if (abs(e1.y - e2.y) > SWIPE_MAX_OFF_PATH) return false
            // right to left swipe
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                Log.d("PhotoView", String.format("RIGHT TO LEFT", velocityX, velocityY))

                // Steps only while a next path exists. For example, with 5 paths and pageno 4, 5
                // is not below 5, so the page stays put.
                if ((pageno + 1 < (viewModel?.imagePaths?.size
                        ?: 0)) &&(pageno + 1 >= 0)
                ) {
                    pageno += 1
                    val imagePath = viewModel?.imagePaths!![pageno]
                    val pageNumber = pageno + 1
                    // Loads into the shared photoView without the cross-fade and cache settings
                    // that loadPhoto uses.
                    Glide.with(mainActivityContext!!).asBitmap().load(imagePath).into(photoView!!)
                    val activity = ContextUtils.getActivity(mainActivityContext) as PhotoEditorActivity
                    // pageNumber is one-based for the activity, while pageno stays zero-based.
                    activity.changeValues(pageNumber, imagePath)
                }
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                Log.d("PhotoView", String.format("LEFT TO RIGHT", velocityX, velocityY))

                // At the first page, pageno 0 gives -1, which fails the >= 0 test, so nothing
                // happens.
                if ((pageno - 1 < (viewModel?.imagePaths?.size
                        ?: 0)) &&(pageno - 1 >= 0)
                ) {
                    pageno -= 1
                    val imagePath = viewModel?.imagePaths!![pageno]
                    val pageNumber = pageno + 1
                    Glide.with(mainActivityContext!!).asBitmap().load(imagePath).into(photoView!!)
                    val activity = ContextUtils.getActivity(mainActivityContext) as PhotoEditorActivity
                    activity.changeValues(pageNumber, imagePath)
                }
            }
            return true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        mainActivityContext = inflater.context
        // Passing requireActivity() makes this the same view model the activity and its other
        // fragments get.
        viewModel = ViewModelProvider(requireActivity()).get(PhotoEditorViewModel::class.java)

        return inflater.inflate(
            R.layout.fragment_detail,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // requireNotNull throws if the fragment was made without arguments. newInstance always
        // sets them.
        val path =requireNotNull(arguments).getString(KEY_PATH)
        if (path != null) {
            // Runs before photoView is assigned. loadPhoto looks the view up itself, which works
            // here because the view already exists.
            loadPhoto(path)

        }

        photoView = view.findViewById(R.id.photo_view) as PhotoView

        view.findViewById<PhotoView>(R.id.photo_view).setOnSingleFlingListener(
            SingleFlingListener(
                view
            )
        )
    }

    override fun onDestroyView() {
        // Released with this view, unless a newer detail view has already taken them over.
        if (photoView === view?.findViewById<PhotoView>(R.id.photo_view)) {
            photoView = null
            mainActivityContext = null
        }
        super.onDestroyView()
    }

    private fun loadPhoto(url: String) {
        // Tied to the fragment's lifecycle, so the load is dropped with the fragment. Skipping the
        // disk cache means a changed file at the same path is read again, and the crossfade lasts
        // 200 ms.
        Glide.with(this@PhotoDetailFragment)
            .asBitmap()
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(view!!.findViewById<PhotoView>(R.id.photo_view))
    }
    companion object {
        private const val KEY_PATH = "path"
        /**
         * Zero-based index shared by every instance. Each newInstance call overwrites it, and
         * flings move it.
         */
        private var pageno: Int = 0
        fun newInstance(
            path: String,
            pageNo: Int
        ): PhotoDetailFragment {
            val photoDetailFragment = PhotoDetailFragment()
            // Converts the caller's one-based number, so pageNo 3 gives index 2.
            pageno = pageNo - 1
            val bundle = Bundle()

            bundle.putString(KEY_PATH, path)
            photoDetailFragment.arguments = bundle
            return photoDetailFragment
        }

        fun createIntent(
            context: Context,
                      path :String,
                      pageNumber :Int,
                      imagePaths:List<String>,
                      pdfFilePath: String? = null,
                      quality: PdfQuality? = null
        ): Intent {
            return Intent(context, PhotoEditorActivity::class.java).apply {
                putExtra("extra_photo_path", path)
                putExtra("extra_page_number", pageNumber)
                // putStringArrayListExtra needs an ArrayList, so the list is copied into one.
                putStringArrayListExtra("extra_image_paths", ArrayList(imagePaths))
                putExtra("extra_pdf_file_path", pdfFilePath)
                // Quality is sent as its enum ordinal boxed as Serializable, or as null when
                // absent. A reader must map the Int back to PdfQuality.
                putExtra("extra_quality", quality?.ordinal as Serializable?)
            }
        }
    }
}
