/*
 * Loads up to 1000 image entries from the media content provider and turns each cursor row into a
 * MediaData. loadPhotoAsync wraps the blocking query in a Single; query resolves column indices
 * once, then wraps the cursor in a CursorTransform whose lazy sequence walks the rows through
 * cursorRowToMediaData. The cursor position is the state the iterators share, and use closes the
 * cursor once the list has been built.
 */
package com.daltaria.pdfo.data

import android.content.Context
import android.database.Cursor
import com.daltaria.pdfo.base.rx.SingleFactory
import com.daltaria.pdfo.data.model.MediaData
import com.daltaria.pdfo.data.model.MediaType
import io.reactivex.Single
import java.io.Closeable

class PhotoLoader(private val context: Context) {

    data class LoadMediaResult(
        val mediaList: List<MediaData>
    )

    private class ColumnIndices(
        val idColumnIndex: Int,
        val dateTakenColumnIndex: Int,
        val sizeColumnIndex: Int
    )

    /**
     * The query itself runs only when the Single is executed.
     */
    fun loadPhotoAsync(): Single<LoadMediaResult> = SingleFactory.withScheduler { loadMedia(MediaType.IMAGE) }

    private fun loadMedia(mediaType: MediaType): LoadMediaResult {
        val mediaList = query(mediaType)
        return LoadMediaResult(mediaList)
    }

    /**
     * Passes no selection, so every row of the content URI is eligible; the only narrowing is the
     * sort clause built from MAX_COUNT.
     */
    private fun query(mediaType: MediaType): List<MediaData> {
        val cursor = context.contentResolver.query(
            mediaType.contentUri,
            mediaType.projection,
            null,
            null,
            mediaType.getSortOrderClause(MAX_COUNT)
        ) ?: return emptyList()
        // Column indices are looked up once here so that every row reuses them instead of
        // searching by name per row.
        val columnIndices = ColumnIndices(
            idColumnIndex = mediaType.getIdColumnIndexOrThrow(cursor),
            dateTakenColumnIndex = mediaType.getTakenDateColumnIndexOrThrow(cursor),
            sizeColumnIndex = mediaType.getSizeColumnIndexOrThrow(cursor)
        )
        return try {
            val dataSequenceTransform = cursor.asCursorTransform {
                cursorRowToMediaData(
                    mediaType,
                    it,
                    columnIndices
                )
            }
            // use closes the cursor even if mapping throws; toList must run inside the block
            // because the sequence is lazy and reads the live cursor.
            dataSequenceTransform.use { transform ->
                transform.transformToSequence()
                    .filterNotNull()
                    .take(MAX_COUNT)
                    .toList()
            }
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }

    private fun cursorRowToMediaData(
        mediaType: MediaType,
        cursor: Cursor,
        columnIndices: ColumnIndices
    ): MediaData? {
        if (cursor.isNull(columnIndices.idColumnIndex)) {
            return null
        }

        val mediaId = cursor.getLong(columnIndices.idColumnIndex)

        // A missing taken date becomes 0L instead of dropping the row.
        val dateTaken = if (!cursor.isNull(columnIndices.dateTakenColumnIndex)) {
            cursor.getLong(columnIndices.dateTakenColumnIndex)
        } else {
            0L
        }
        val sizeBytes = cursor.getLong(columnIndices.sizeColumnIndex)
        return MediaData(mediaType, mediaId, dateTaken, sizeBytes)
    }

    /**
     * Each call to iterator() starts a fresh walk by repositioning the same cursor, so two
     * iterations at once would disturb each other.
     */
    class CursorTransform<CURSOR : Cursor, MODEL>(
        private val cursor: CURSOR,
        private val transform: (CURSOR) -> MODEL
    ) : Closeable {

        fun transformToSequence(reversed: Boolean = false): Sequence<MODEL> = object : Sequence<MODEL> {
            override fun iterator(): Iterator<MODEL> = if (reversed) {
                ReversedOrderCursorTraversalIterator(
                    cursor,
                    transform
                )
            } else {
                CursorTraversalIterator(cursor, transform)
            }
        }

        /**
         * Returns the first or last row, depending on reversed, or null when there are none.
         */
        fun transformOrNull(reversed: Boolean = false) = transformToSequence(reversed).firstOrNull()

        override fun close() {
            cursor.close()
        }
    }

    private class CursorTraversalIterator<CURSOR : Cursor, MODEL>(
        private val cursor: CURSOR,
        private val transform: (CURSOR) -> MODEL
    ) : Iterator<MODEL> {
        init {
            cursor.moveToFirst()
        }

        /**
         * Example: with count 3, rows 0, 1 and 2 are yielded; moveToNext then leaves position 3,
         * which ends the walk.
         */
        override fun hasNext(): Boolean = cursor.position <= cursor.count - 1

        override fun next(): MODEL {
            if (!hasNext()) {
                throw NoSuchElementException("No more element.")
            }
            val result = transform.invoke(cursor)
            cursor.moveToNext()
            return result
        }
    }

    private class ReversedOrderCursorTraversalIterator<CURSOR : Cursor, MODEL>(
        private val cursor: CURSOR,
        private val transform: (CURSOR) -> MODEL
    ) : Iterator<MODEL> {
        init {
            cursor.moveToLast()
        }

        /**
         * Stops after moveToPrevious moves past row 0 to position -1.
         */
        override fun hasNext(): Boolean = cursor.position >= 0

        override fun next(): MODEL {
            if (!hasNext()) {
                throw NoSuchElementException("No more element.")
            }
            val result = transform.invoke(cursor)
            cursor.moveToPrevious()
            return result
        }
    }

    /**
     * Declared as a member extension, so it can only be called inside PhotoLoader.
     */
    fun <CURSOR : Cursor, MODEL> CURSOR.asCursorTransform(transform: (CURSOR) -> MODEL) =
        CursorTransform(this, transform)

    companion object {
        private const val MAX_COUNT = 1000
    }
}
