/*
 * Shows one page image in a zoomable PhotoView, loaded by Glide from a file path. newInstance puts
 * the path and a pager position into the argument bundle. onViewCreated reads the path back and
 * loads it, and update later swaps in another path. pagePosition lets the host activity find the
 * fragment that belongs to a given pager index.
 */
package com.daltaria.pdfo.ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.daltaria.pdfo.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.github.chrisbanes.photoview.PhotoView

@Deprecated("Use PdfDetailActivity Instead")
class PageFragment : Fragment() {

    /**
     * Read from the arguments once, on first access, and 0 when there are no arguments.
     */
    val pagePosition: Int by lazy { arguments?.getInt(BUNDLE_PAGE_POSITION) ?: 0 }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was built without arguments; a missing path falls back to an
        // empty string.
        val imagePath = requireNotNull(arguments).getString(BUNDLE_IMAGE_PATH) ?: ""
        loadPhoto(imagePath)
    }

    fun update(path: String) {
        loadPhoto(path)
    }

    /**
     * view!! requires the fragment's view to exist, so call only between onViewCreated and
     * onDestroyView; with disk caching off, each load decodes the file again rather than reusing a
     * cached copy, and the bitmap fades in over 200 ms.
     */
    private fun loadPhoto(path: String) {
        Glide.with(this)
            .asBitmap()
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(view!!.findViewById<PhotoView>(R.id.page_image_view))
    }

    companion object {
        private const val BUNDLE_PAGE_POSITION = "BUNDLE_PAGE_POSITION"
        private const val BUNDLE_IMAGE_PATH = "BUNDLE_IMAGE_PATH"

        /**
         * Values go into the arguments bundle rather than fields, so the system restores them when
         * it recreates the fragment.
         */
        fun newInstance(imagePath: String, position: Int): PageFragment {
            return PageFragment().apply {
                arguments = Bundle().apply {
                    putString(BUNDLE_IMAGE_PATH, imagePath)
                    putInt(BUNDLE_PAGE_POSITION, position)
                }
            }
        }
    }
}
