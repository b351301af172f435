package com.daltaria.pdfo.data.model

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
