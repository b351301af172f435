/*
 * Lists albums in a RecyclerView: ListAdapter diffs each submitted list with ITEM_CALLBACK, and
 * each AlbumViewHolder shows an album's name, image count and a Glide-loaded cover, and passes
 * taps to itemClick.
 */
package com.daltaria.pdfo.ui.album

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
import com.daltaria.pdfo.data.model.AlbumData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

class AlbumAdapter(private val itemClick: (AlbumData) -> Unit) : ListAdapter<AlbumData, RecyclerView.ViewHolder>(
    ITEM_CALLBACK
) {

    companion object {
        /**
         * Both checks use equals, so an album whose data changed counts as one removed item plus
         * one new item, not as an in-place update.
         */
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<AlbumData>() {
            override fun areItemsTheSame(oldItem: AlbumData, newItem: AlbumData) = oldItem == newItem
            override fun areContentsTheSame(oldItem: AlbumData, newItem: AlbumData) = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.album_item, parent, false)
        return AlbumViewHolder(view, itemClick)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates an AlbumViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AlbumViewHolder).bind(getItem(position))
    }

    class AlbumViewHolder(itemView: View, private val itemClick: (AlbumData) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.album_image_view)
        private val textName: TextView = itemView.findViewById(R.id.album_name)
        private val textCount: TextView = itemView.findViewById(R.id.album_count)
        private var albumData: AlbumData? = null

        /**
         * Rebinding replaces the click listener, so a recycled row reports the album it now shows.
         */
        fun bind(albumData: AlbumData) {
            itemView.setOnClickListener {
                itemClick.invoke(albumData)
            }
            this.albumData = albumData
            textName.text = albumData.strFolder
            textCount.text = albumData.imageIds.size.toString()
            // The cover URI's string is also used as the shared-element transition name, so the
            // other screen must use the same string to pair the views.
            loadImage(albumData.getUri())
            // Shared animation
            imageView.transitionName = albumData.getUri().toString()
        }

        private fun loadImage(uri: Uri?) {
            // Skips disk caching, first shows a thumbnail at 5% of full size, then cross-fades to
            // the full bitmap over 200 ms, center-cropped.
            Glide.with(imageView.context)
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .thumbnail(0.05F) // fast loading of small images
                .transition(BitmapTransitionOptions.withCrossFade(200))
                .centerCrop()
                .into(imageView)
        }
    }
}
