/*
 * Shows one page image in a zoomable PhotoView and lets horizontal flings step through the view
 * model's imagePaths. Each step loads the next image with Glide and passes the new one-based page
 * number and path to CustomPhotoEditorActivity. State is shared through top-level variables set in
 * onCreateView and onViewCreated and through the companion's pageno, which newInstance sets. The
 * nested fling listener holds no fragment reference and works only from these shared values.
 * createIntent builds the Intent that starts the editor activity. proccessEditPhoto returns true
 * without changing the view model.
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
import com.daltaria.pdfo.ui.photoeditor.CustomPhotoEditorActivity
import com.daltaria.pdfo.ui.photoeditor.EditPhotoFragment
import com.daltaria.pdfo.ui.photoeditor.PhotoEditorViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.github.chrisbanes.photoview.OnSingleFlingListener
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.internal.ContextUtils

import java.util.ArrayList
import kotlin.math.abs

// Set when the detail view is created, and cleared with that view so that no destroyed activity is kept.
var mainActivityContext2: Context? = null

/**
 * Set in onCreateView and not reset in onDestroyView; the fling listener reads imagePaths from it.
 */
var viewModel2:PhotoEditorViewModel?=null

/**
 * Target of swipe loads; onDestroyView compares against it to decide whether to clear the shared
 * state.
 */
var photoView2: PhotoView? = null

/**
 * Vertical drift in pixels between the down and current events above which a fling is not treated
 * as a swipe.
 */
internal const val SWIPE_MAX_OFF_PATH = 250

/**
 * Minimum horizontal travel in pixels: a 130 px move counts as a swipe, a 110 px one does not.
 */
internal const val SWIPE_MIN_DISTANCE = 120

/**
 * Minimum absolute horizontal velocity the fling callback must report.
 */
internal const val SWIPE_THRESHOLD_VELOCITY = 100

class CustomPhotoDetailFragment : EditPhotoFragment() {

    companion object {
        private const val KEY_PATH = "path"

        // zero-based index of the page currently shown
        private var pageno = 0;

        /**
         * Stores pageNo - 1 in the single shared pageno, so page 3 becomes index 2; the latest
         * call sets it for every instance.
         */
        fun newInstance(path: String, pageNo: Int): CustomPhotoDetailFragment {
            pageno = pageNo - 1
            val args = Bundle()
            args.putString("path", path)
            val fragment = CustomPhotoDetailFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * quality is sent as its ordinal, or null when absent; imagePaths is copied into an
         * ArrayList because putStringArrayListExtra takes that type.
         */
        fun createIntent(
            context: Context,
            path: String,
            pageNumber: Int,
            imagePaths: List<String>,
            pdfFilePath: String? = null,
            quality: PdfQuality? = null
        ) = Intent(context, CustomPhotoEditorActivity::class.java).apply {
            putExtra("extra_photo_path", path)
            putExtra("extra_page_number", pageNumber)
            putStringArrayListExtra("extra_image_paths", ArrayList(imagePaths))
            putExtra("extra_pdf_file_path", pdfFilePath)
            putExtra("extra_quality", quality?.ordinal)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Kept globally so the fling listener can reach Glide and the activity without a fragment
        // reference.
        mainActivityContext2 = inflater.context;
        viewModel2 = ViewModelProvider(requireActivity()).get(PhotoEditorViewModel::class.java)

        return inflater.inflate(R.layout.fragment_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireNotNull throws if the fragment has no arguments; a missing path only skips the
        // first load.
        requireNotNull(arguments).getString(KEY_PATH)?.let { loadPhoto(it) }
        photoView2 = requireView().findViewById(R.id.photo_view)
        requireView().findViewById<PhotoView>(R.id.photo_view)
            .setOnSingleFlingListener(SingleFlingListener(view))

    }

    override fun onDestroyView() {
        // Released with this view, unless a newer detail view has already taken them over.
        if (photoView2 === view?.findViewById<PhotoView>(R.id.photo_view)) {
            photoView2 = null
            mainActivityContext2 = null
        }
        super.onDestroyView()
    }

    /**
     * Disk caching is off, so each load decodes the file on disk; the 200 ms crossfade applies
     * only to this first load, not to swipe loads.
     */
    private fun loadPhoto(path: String) {
        Glide.with(this).asBitmap().load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(requireView().findViewById<PhotoView>(R.id.photo_view))
    }

    // Horizontal swipes move to the next or previous image of the view model
    private class SingleFlingListener(val currview: View) : OnSingleFlingListener {
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (abs((e1.y - e2.y)) > SWIPE_MAX_OFF_PATH) {
                return false
            }
            // e1 is the down event and e2 the current one: moving x from 600 to 400 is 200 px
            // leftward, past 120, so this advances.
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                Log.d("PhotoView", String.format("RIGHT TO LEFT", velocityX, velocityY))
                if (viewModel2 != null) {
                    // Advances only while pageno + 1 is below the list size: with 5 images index 4
                    // is the last, so a swipe there changes nothing but still returns true.
                    if ((pageno + 1 < (viewModel2?.imagePaths?.size!!)) && (pageno + 1) >= 0) {
                        pageno += 1
                        val path = viewModel2?.imagePaths?.get(pageno)
                        Glide.with(mainActivityContext2!!).asBitmap()
                            .load(path)
                            .into(photoView2!!)
                        // The activity receives the one-based number, so index 3 is reported as
                        // page 4.
                        val activity = ContextUtils.getActivity(mainActivityContext2)

                        (activity as CustomPhotoEditorActivity).changeValues(pageno + 1, path!!)
                    }
                }
                return true
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                Log.d("PhotoView", String.format("LEFT TO RIGHT", velocityX, velocityY))
                if (viewModel2 != null) {
                    // Steps back only when pageno - 1 is at least 0, so a swipe at index 0 is
                    // consumed with no change.
                    if ((pageno - 1 < (viewModel2?.imagePaths?.size!!)) && (pageno - 1) >= 0) {
                        pageno -= 1
                        val path = viewModel2?.imagePaths?.get(pageno)

                        Glide.with(mainActivityContext2!!).asBitmap()
                            .load(path)
                            .into(photoView2!!)
                        val activity = ContextUtils.getActivity(mainActivityContext2)
                        (activity as CustomPhotoEditorActivity).changeValues(pageno + 1, path!!)
                    }
                }
                return true
            }
            // Flings that pass neither horizontal test are also reported as handled.
            return true
        }
    }

    /**
     * This screen edits nothing, so it only reports success.
     */
    override fun proccessEditPhoto(): Boolean {
        return true
    }
}
