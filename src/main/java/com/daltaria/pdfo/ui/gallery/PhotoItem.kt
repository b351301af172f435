/*
 * Gallery list entry for one MediaData: two entries are the same item when their uris match, and
 * unchanged when equal as data classes.
 */
package com.daltaria.pdfo.ui.gallery

import com.daltaria.pdfo.data.model.MediaData

data class PhotoItem(val mediaData: MediaData) : GalleryItem() {
    override fun areItemsTheSame(galleryItem: GalleryItem): Boolean =
        if (galleryItem !is PhotoItem) false else galleryItem.mediaData.uri == mediaData.uri

    override fun areContentsTheSame(galleryItem: GalleryItem): Boolean =
        galleryItem == this
}
