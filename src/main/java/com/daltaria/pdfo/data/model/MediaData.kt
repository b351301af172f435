/*
 * One MediaStore item; its uri appends the id to its type's content uri, e.g. id 7 under the video
 * collection.
 */
package com.daltaria.pdfo.data.model

import android.net.Uri

data class MediaData(val mediaType: MediaType, val id: Long, val takenDate: Long, val sizeBytes: Long) {

    val uri: Uri
        get() = Uri.withAppendedPath(mediaType.contentUri, id.toString());

    val isVideo: Boolean
        get() = mediaType == MediaType.VIDEO


}
