/*
 * Groups MediaStore image ids under a folder name.
 */
package com.daltaria.pdfo.data.model

import android.net.Uri
import android.provider.MediaStore

data class AlbumData(
    var strFolder: String,
    var imageIds: MutableList<Long>
) {

    /**
     * Appends the first id to the images content uri, so id 42 ends in "/42"; returns null when
     * there are no ids.
     */
    fun getUri(): Uri? {
       return if (imageIds.isEmpty()) null else Uri.withAppendedPath(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            imageIds[0].toString()
        )

    }

}
