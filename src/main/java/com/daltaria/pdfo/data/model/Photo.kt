package com.daltaria.pdfo.data.model

import android.net.Uri
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Holder class for a single photo.
 *
 * @property uri URI for the photo.
 * @property path Local storage path for the photo.
 * @property thumbnailUrl Web URL for the thumbnail version of the photo.
 * @property createdTime Photo's creation time in milliseconds.
 */
@Parcelize
data class Photo(
    val uri: Uri,
    val path: String = "",
    val thumbnailUrl: String = "",
    val createdTime: Long = 0
) : Parcelable
