/*
 * Reads image rows from the content resolver and groups their ids into albums, keyed by the value
 * in the display-name column. The result comes back as a Single. loadAlbumAsync hands loadMedia to
 * SingleFactory.withScheduler, and loadMedia wraps the output of query. The cursor is opened,
 * walked once and closed inside query.
 */
package com.daltaria.pdfo.data

import android.content.Context

import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.data.model.AlbumData
import com.daltaria.pdfo.data.model.MediaType

import io.reactivex.Single

class AlbumLoader(private val context: Context) {

    data class LoadAlbumResult(val mediaList: List<AlbumData>)

    fun loadAlbumAsync(): Single<LoadAlbumResult> {
        /**
         * Only the image media type is loaded here; the loading is passed to
         * SingleFactory.withScheduler as a lambda.
         */
        return SingleFactory.withScheduler {loadMedia(MediaType.IMAGE) }
    }

    private fun loadMedia(mediaType: MediaType): LoadAlbumResult {
        val mediaList = query(mediaType)
        return LoadAlbumResult(mediaList)
    }
    private class ColumnIndices(
        val idColumnIndex: Int,
        val dataColumnIndex: Int,
        val displayNameColumnIndex: Int
    )
    // Groups the media ids into albums by their folder name.
    private fun query(mediaType: MediaType): List<AlbumData> {
        val list = ArrayList<AlbumData>()
        /**
         * A null cursor yields an empty album list rather than an error.
         */
        val cursor = context.contentResolver.query(
            mediaType.contentUri,
            mediaType.projectionAlbum,
            null,
            null,
            mediaType.sortOrderAlbum
        ) ?: return emptyList()
        val idIndex = mediaType.getIdColumnIndexOrThrow(cursor)
        val dataIndex = mediaType.getDataColumnIndexOrThrow(cursor)
        val nameIndex = mediaType.getDisplayColumnIndexOrThrow(cursor)
        val columnIndices = ColumnIndices(idIndex, dataIndex, nameIndex)
        while (cursor.moveToNext()) {
            val id = cursor.getLong(columnIndices.idColumnIndex)
            val path = cursor.getString(columnIndices.dataColumnIndex)
            val folder = cursor.getString(columnIndices.displayNameColumnIndex)
            var isNewAlbum = true
            var position = 0
            // A linear search by folder string means albums keep the order in which each folder
            // first appears in the cursor. For example, rows (1,A), (2,B), (3,A) give [A:[1,3],
            // B:[2]].
            for (index in 0 until list.size) {
                val album = list[index]
                if (album.strFolder == folder) {
                    isNewAlbum = false
                    position = index
                    break
                }
            }
            if (isNewAlbum) {
                // The first id seen for a folder seeds that album's id list.
                val imageList = ArrayList<Long>()
                imageList.add(id)
                list.add(AlbumData(folder, imageList))
            } else {
                list[position].imageIds.add(id)
            }
        }
        cursor.close()
        return list
    }

}
