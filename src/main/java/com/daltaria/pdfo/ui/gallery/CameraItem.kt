/*
 * Singleton gallery entry that counts any other CameraItem as the same item with equal contents.
 */
package com.daltaria.pdfo.ui.gallery

object CameraItem : GalleryItem() {

    override fun areItemsTheSame(galleryItem: GalleryItem): Boolean {
        return galleryItem is CameraItem
    }

    override fun areContentsTheSame(galleryItem: GalleryItem): Boolean {
        return galleryItem == this
    }
}
