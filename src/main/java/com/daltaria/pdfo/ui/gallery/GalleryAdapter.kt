/*
 * Shows gallery entries as a grid of photo cells backed by GalleryViewModel. ListAdapter diffs
 * each submitted list through ITEM_CALLBACK, which hands both checks to the old entry's own
 * GalleryItem methods. Every position reports the photo cell layout id as its view type, so
 * onCreateViewHolder inflates that layout and builds a PhotoViewHolder. On bind, the holder asks
 * the view model for the photo's place in the selection, and a tap on its checkbox calls back into
 * the view model to toggle that photo.
 */
package com.daltaria.pdfo.ui.gallery

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.R
import com.daltaria.pdfo.data.model.MediaData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

class GalleryAdapter(
    private val viewModel: GalleryViewModel
) : ListAdapter<GalleryItem, RecyclerView.ViewHolder>(ITEM_CALLBACK) {

    companion object {

        /**
         * Delegates to the old item, so each GalleryItem subclass defines its own identity and
         * content checks; CameraItem, for instance, matches any CameraItem.
         */
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<GalleryItem>() {
            override fun areItemsTheSame(oldItem: GalleryItem, newItem: GalleryItem): Boolean {
                return oldItem.areItemsTheSame(newItem)
            }

            override fun areContentsTheSame(oldItem: GalleryItem, newItem: GalleryItem): Boolean {
                return oldItem.areContentsTheSame(newItem)
            }

        }
    }

    /**
     * The view type doubles as the layout resource to inflate; only the photo layout id is
     * accepted and any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
        return when (viewType) {
            PhotoViewHolder.layoutId -> {
                PhotoViewHolder(viewModel, view)
            }
            else -> throw IllegalStateException("Do not support $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // Entries that are not PhotoItem get nothing bound; getIndex gives the photo's place in
        // the selection, which drives the numbered checkbox.
        if (holder is PhotoViewHolder && item is PhotoItem) {
            holder.bind(item.mediaData, viewModel.getIndex(item.mediaData))
        }
    }


    /**
     * One view type for every position, and it is also the layout resource that onCreateViewHolder
     * inflates.
     */
    override fun getItemViewType(position: Int): Int {
        return PhotoViewHolder.layoutId
    }


    class PhotoViewHolder(
        private val viewModel: GalleryViewModel,
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {

        companion object {
            val layoutId = R.layout.gallery_photo_item
        }

        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val checkbox: TextView = itemView.findViewById(R.id.gallery_item_checkbox_content)
        private val foregroundView: View = itemView.findViewById(R.id.foreground_view)
        private val selectionCheckboxLayout: View =
            itemView.findViewById(R.id.selection_check_box)
        /**
         * Photo last bound to this holder; the click listener set once in init reads it, so a
         * recycled holder toggles whichever photo it shows now. It is null until the first bind,
         * and taps before then do nothing.
         */
        private var mediaData: MediaData? = null

        init {
            selectionCheckboxLayout.setOnClickListener {
                mediaData?.let {
                    viewModel.toggleMediaSelection(it)
                }
            }
        }

        fun bind(mediaData: MediaData, selectedPosition : Int = GalleryViewModel.INVALID_INDEX) {

            this.mediaData = mediaData

            // A selected photo gets the filled checkbox background and a visible overlay; any
            // index other than INVALID_INDEX counts as selected.
            var (bgDrawable, select) =
                if ((selectedPosition) != GalleryViewModel.INVALID_INDEX) Pair(
                    R.drawable.bg_gallery_checkbox_selected_photo,
                    true
                )
                else Pair(R.drawable.bg_gallery_checkbox_select_photo, false)

            foregroundView.visibility = when (select) {
                true -> View.VISIBLE
                false -> View.GONE
            }

            checkbox.setBackgroundResource(bgDrawable)
            // The selection index is zero-based, so the first chosen photo (index 0) shows "1" and
            // the third (index 2) shows "3"; unselected cells show no text.
            checkbox.text = when (select) {
                true -> {
                    (selectedPosition + 1).toString()
                }
                false -> {
                    ""
                }
            }

            loadImage(mediaData.uri)
            imageView.apply {
                // The URI string names this image for shared element transitions, so a transition
                // can pair this cell with another view carrying the same name.
                transitionName = mediaData.uri.toString()
            }
        }

        private fun loadImage(uri: Uri) {
            // Glide first shows a copy at 5% of full size, skips its disk cache, cross-fades the
            // bitmap in over 200 ms and center-crops it to fill the cell.
            Glide.with(imageView.context)
                .asBitmap()
                .load(uri)
                .thumbnail(0.05f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(BitmapTransitionOptions.withCrossFade(200))
                .centerCrop()
                .into(imageView)
        }
    }
}
