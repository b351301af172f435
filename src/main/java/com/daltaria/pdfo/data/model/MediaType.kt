package com.daltaria.pdfo.data.model

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * MediaStore column names, visible only in this file.
 */
private const val ID_COLUMN = MediaStore.MediaColumns._ID
private const val DATA = MediaStore.MediaColumns.DATA
private const val SIZE_COLUMN = MediaStore.MediaColumns.SIZE
private const val DATE_TAKEN = MediaStore.MediaColumns.DATE_TAKEN
private const val DATE_MODIFIED_COLUMN = MediaStore.MediaColumns.DATE_MODIFIED
private const val BUCKET_DISPLAY_NAME = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME

/**
 * The kinds of media read from MediaStore. Images come newest first; albums are grouped by
 * their folder (bucket) name.
 */
enum class MediaType(val contentUri: Uri) {
    IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
    VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

    val projection: Array<String>
        get() = arrayOf(ID_COLUMN, DATE_TAKEN, SIZE_COLUMN)

    val projectionAlbum: Array<String>
        get() = arrayOf(ID_COLUMN, DATA, BUCKET_DISPLAY_NAME)

    /**
     * Folders in name order, newest first inside each folder, so an album's first id is its
     * newest item.
     */
    val sortOrderAlbum: String
        get() = "$BUCKET_DISPLAY_NAME ASC, $DATE_MODIFIED_COLUMN DESC"

    /**
     * Newest first. A positive limit caps the rows, e.g. "date_modified DESC LIMIT 1000".
     */
    fun getSortOrderClause(limit: Int): String =
        if (limit > 0) "$DATE_MODIFIED_COLUMN DESC LIMIT $limit" else "$DATE_MODIFIED_COLUMN DESC"

    fun getIdColumnIndexOrThrow(cursor: Cursor): Int = cursor.getColumnIndexOrThrow(ID_COLUMN)

    fun getDataColumnIndexOrThrow(cursor: Cursor): Int = cursor.getColumnIndexOrThrow(DATA)

    fun getDisplayColumnIndexOrThrow(cursor: Cursor): Int = cursor.getColumnIndexOrThrow(BUCKET_DISPLAY_NAME)

    fun getTakenDateColumnIndexOrThrow(cursor: Cursor): Int = cursor.getColumnIndexOrThrow(DATE_TAKEN)

    fun getSizeColumnIndexOrThrow(cursor: Cursor): Int = cursor.getColumnIndexOrThrow(SIZE_COLUMN)
}
