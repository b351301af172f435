/*
 * Shows filter previews as circular thumbnails and tracks one selected position, marking it with a
 * colored border. A tap sets the new position, rebinds every row, and passes the tapped item to
 * updatePhotoAction. The DiffUtil callback decides which rows are the same when a new list is
 * submitted.
 */
package com.daltaria.pdfo.ui.photoeditor.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.R
import com.daltaria.pdfo.util.toPx
import de.hdodenhof.circleimageview.CircleImageView

class FilterThumbnailAdapter(
    private val updatePhotoAction: (FilterThumbnailItem) -> Unit
) :
    ListAdapter<FilterThumbnailItem, FilterThumbnailAdapter.FilterThumbnailViewHolder>(ITEM_CALLBACK) {

    companion object {
        /**
         * Rows match when their filter fields are ==. Contents use ==, which on the plain
         * FilterThumbnailItem class means the same object.
         */
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<FilterThumbnailItem>() {
            override fun areItemsTheSame(oldItem: FilterThumbnailItem, newItem: FilterThumbnailItem): Boolean {
                return oldItem.filter == newItem.filter
            }

            override fun areContentsTheSame(oldItem: FilterThumbnailItem, newItem: FilterThumbnailItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    class FilterThumbnailViewHolder(
        itemView: View,
        private val onItemClickAction: (Int) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val filterImageView: CircleImageView = itemView.findViewById(R.id.filter_image_view)
        private val filterNameTextView: TextView = itemView.findViewById(R.id.filter_name_text_view)

        init {
            // adapterPosition can be NO_POSITION while the layout is changing, and onItemClicked
            // ignores that case.
            itemView.setOnClickListener { onItemClickAction(adapterPosition) }
        }

        fun bind(item: FilterThumbnailItem, isSelected: Boolean) {
            filterImageView.setImageBitmap(item.bitmap)
            filterImageView.run {
                // The 2 goes through toPx. Unselected rows get no border.
                val borderWidth = if (isSelected) 2.toPx() else 0
                setBorderWidth(borderWidth)
                setBorderColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (isSelected) R.color.colorPrimary else R.color.black
                    )
                )
            }
            filterNameTextView.text = item.name
        }
    }

    /**
     * Starts at 0, so the first thumbnail is selected until something else is chosen.
     */
    private var selectedPosition = 0

    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
        // Rebinds every row, because the old and new selected rows both need their borders
        // redrawn.
        notifyDataSetChanged()
    }

    val selectedFilter: FilterThumbnailItem
        get() {
            // getItem throws if the list is empty or the position is past its end.
            return getItem(selectedPosition)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FilterThumbnailViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.filter_thumbnail_item,
                parent, false),
        ::onItemClicked
    )

    override fun onBindViewHolder(holder: FilterThumbnailViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, position == selectedPosition)
    }

    /**
     * Updates the selection before running the callback, so the callback sees the new
     * selectedFilter.
     */
    private fun onItemClicked(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        selectedPosition = position
        notifyDataSetChanged()
        val item = getItem(position)
        updatePhotoAction(item)
    }
}
