/*
 * Shows a list of photo pages, each with a thumbnail, a "Page N" label and a delete button, and
 * keeps every page number equal to its list position. Each change, whether adding, removing,
 * replacing or dragging a row, copies currentList, edits the copy and passes it through
 * submitList, which renumbers pages from 1 before handing the list to ListAdapter. DiffUtil
 * matches rows by photo path, so a row that only changed position gets a Bundle payload and
 * redraws just its label instead of reloading the image. Clicks and deletes go to the supplied
 * callbacks as adapter positions.
 */
package com.daltaria.pdfo.ui.pdfcreator

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.daltaria.pdfo.R
import com.daltaria.pdfo.util.ItemMoveCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

import java.io.File

import kotlinx.coroutines.runBlocking

class PhotosAdapter(
    private val deleteItemAction: (Int) -> Unit,
    private val itemClickAction: (Int) -> Unit
) : ListAdapter<PhotoItem, PhotosAdapter.PhotoViewHolder>(
    ITEM_CALLBACK,
), ItemMoveCallback.ItemTouchHelperContract {

    class PhotoViewHolder(
        itemView: View,
        private val deleteItemAction: (Int) -> Unit,
        private val itemClickAction: (Int) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {
        private val photoImageView: ImageView = itemView.findViewById(R.id.photo_image_view)
        private val pageNumberTextView: TextView = itemView.findViewById(R.id.page_number_text_view)
        private val deleteButton: View = itemView.findViewById(R.id.delete_button)

        /**
         * The listeners read adapterPosition when clicked rather than at bind time, so the index
         * stays current after rows move or are removed.
         */
        init {
            itemView.setOnClickListener {
                itemClickAction.invoke(adapterPosition)
            }
            deleteButton.setOnClickListener {
                deleteItemAction.invoke(adapterPosition)
            }
        }


        @SuppressLint("CheckResult")
        fun bind(photoItem: PhotoItem) {
            pageNumberTextView.text = "Page ${photoItem.pageNumber}"
            // Shows a 5% size thumbnail first, decodes the image at 300x400, skips the disk cache
            // and fades in over 200 ms, centre-cropped.
            Glide.with(itemView.context).asBitmap()
                .load(photoItem.photo.uri)
                .thumbnail(0.05f)
                .override(300, 400)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(BitmapTransitionOptions.withCrossFade(200))
                .centerCrop()
                .into(photoImageView)
        }

        fun updatePageNumberText(pageNumber: Int) {
            pageNumberTextView.text = "Page $pageNumber"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.photo_item, parent, false)
        return PhotoViewHolder(view, deleteItemAction, itemClickAction)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun onBindViewHolder(
        holder: PhotoViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means a full bind, which super routes to the two-argument
        // onBindViewHolder and so reloads the image.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
           (payloads[0] as? Bundle)?.let { payload ->
               if (payload.containsKey(BUNDLE_PAGE_NUMBER)) {
                   // Only the label changes, so the loaded image stays in place.
                   holder.updatePageNumberText(payload.getInt(BUNDLE_PAGE_NUMBER))
               }
           }
        }
    }

    // Simpler Adding Data To List
    fun addItem(photoItem: PhotoItem) {
        val newlist = currentList.toMutableList()
        newlist.add(photoItem)
        submitList(newlist)
    }

    fun addItems(photoItems: List<PhotoItem>) {
        val newlist = currentList.toMutableList()
        newlist.addAll(photoItems)
        submitList(newlist)
    }

    /**
     * Deletes the photo file first, then drops the row; a thrown error during the delete is
     * swallowed and the row is still removed.
     */
    fun removeItemAt(position: Int) {
        runBlocking {
            try {
                File(currentList[position].photo.path).delete()
            } catch (e: Exception) {
                // Failure to delete the photo file is ignored
            }
        }
        val newlist = currentList.toMutableList()
        newlist.removeAt(position)
        submitList(newlist)
    }

    fun updateItem(photoItem: PhotoItem) {
        // Replaces the row whose pageNumber matches; since submitList numbers rows 1..n, this is
        // at most the row at index pageNumber - 1.
        val newlist = mutableListOf<PhotoItem>()
        currentList.forEach {
            // Same Page Replace Item
            if (it.pageNumber == photoItem.pageNumber) {
                newlist.add(photoItem)
            } else {
                // Not Same Page Number Add Old Item
                newlist.add(it)
            }
        }
        submitList(newlist)
    }

    override fun submitList(list: List<PhotoItem>?) {
        // Numbers each item from its index, so [A,B,C] become pages 1,2,3; a null list submits an
        // empty list.
        val newlist = mutableListOf<PhotoItem>()
        list?.forEachIndexed { index, photoItem ->
            newlist.add(photoItem.copy(pageNumber = index+1))
        }
        super.submitList(newlist)
    }

    /**
     * Moving from 0 to 2 in [A,B,C] gives [B,C,A], renumbered 1,2,3; paths are unchanged, so
     * DiffUtil sees moves plus page-number payloads.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        val newlist = currentList.toMutableList()
        val selectedItem = newlist.removeAt(fromPosition)
        newlist.add(toPosition,selectedItem)
        submitList(newlist)
    }

    override fun onRowSelected(photoViewHolder: PhotoViewHolder?) {
        // The row is grey while selected and white again once onRowClear runs.
        photoViewHolder?.itemView?.setBackgroundColor(Color.GRAY)
    }

    override fun onRowClear(photoViewHolder: PhotoViewHolder?) {
        photoViewHolder?.itemView?.setBackgroundColor(Color.WHITE)
    }

    companion object {
        private const val BUNDLE_PAGE_NUMBER = "bundle_page_number"

        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<PhotoItem>() {
            // Identity is the photo path, so items with the same path count as one row.
            override fun areItemsTheSame(oldItem: PhotoItem, newItem: PhotoItem): Boolean {
                return oldItem.photo.path == newItem.photo.path
            }

            override fun areContentsTheSame(oldItem: PhotoItem, newItem: PhotoItem): Boolean {
                return oldItem.photo.path == newItem.photo.path && oldItem.pageNumber == newItem.pageNumber
            }

            // This runs only after areContentsTheSame was false for equal paths, so the page
            // number differs and the key is always set.
            override fun getChangePayload(oldItem: PhotoItem, newItem: PhotoItem): Any? {
                val bundle = Bundle()
                if (oldItem.pageNumber != newItem.pageNumber)  bundle.putInt(BUNDLE_PAGE_NUMBER,newItem.pageNumber)
                return bundle
            }
        }
    }
}
