/*
 * Sealed base for gallery entries, each deciding its own diff identity and content equality.
 */
package com.daltaria.pdfo.ui.gallery

sealed class GalleryItem {
    abstract fun areItemsTheSame(galleryItem: GalleryItem): Boolean
    abstract fun areContentsTheSame(galleryItem: GalleryItem): Boolean
}
