/*
 * Reads and writes Pdf records in the `pdf` SQLite table through Room. Three statement adapters
 * turn a Pdf into bound parameters for insert, delete and update. The three write methods run
 * inside a transaction through CoroutinesRoom.execute. The two read methods return Flows that
 * re-run their query whenever the `pdf` table changes and map each row back into a Pdf. One
 * Converters instance is shared by every path, so the image URI list and the quality are encoded
 * and decoded the same way in both directions.
 */
package com.daltaria.pdfo.data.local;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.daltaria.pdfo.data.model.Pdf;
import com.daltaria.pdfo.data.model.PdfQuality;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class PdfDao_Impl implements PdfDao {
    /**
     * Turns the image URI list into one string column and the quality into an integer, and turns
     * both back when rows are read.
     */
    private final Converters converters = new Converters();
    private final RoomDatabase db;
    private final EntityInsertionAdapter<Pdf> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<Pdf> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<Pdf> updateAdapter;

    public PdfDao_Impl(RoomDatabase database) {
        db = database;

        // Parameters 1 to 7 are bound in the same order as the column list in createQuery, so
        // adding or reordering a column means changing both places together.
        insertionAdapter = new EntityInsertionAdapter<Pdf>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Pdf pdf) {
                // Each nullable string is checked first, so a null field is stored as SQL NULL
                // instead of being passed to bindString.
                if (pdf.getFilePath() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, pdf.getFilePath());
                }
                if (pdf.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, pdf.getName());
                }
                statement.bindLong(3, pdf.getCreateTimeMillis());
                statement.bindLong(4, pdf.getPageCount());
                if (pdf.getThumbnailUri() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, pdf.getThumbnailUri());
                }
                // The converter may return null, for example for a missing list, and that result
                // is then stored as NULL.
                String imageUris = converters.fromList(pdf.getImageUris());
                if (imageUris == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, imageUris);
                }
                // Quality is stored as a number; getAllPdfs and getPdfByPath decode it with
                // fromOrdinal, so the two conversions must stay inverse.
                statement.bindLong(7, converters.fromPdfQuality(pdf.getQuality()));
            }

            @Override
            public String createQuery() {
                // With OR REPLACE, a row that clashes on a unique or primary key is overwritten
                // and the insert does not fail.
                return "INSERT OR REPLACE INTO `pdf` (`file_path`,`name`,`create_time_millis`,`page_count`,`thumbnail_uri`,`image_uris`,`quality`) VALUES (?,?,?,?,?,?,?)";
            }
        };

        // Only file_path is bound, so a Pdf whose other fields are stale still deletes the row
        // stored under its path.
        deletionAdapter = new EntityDeletionOrUpdateAdapter<Pdf>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Pdf pdf) {
                if (pdf.getFilePath() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, pdf.getFilePath());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `pdf` WHERE `file_path` = ?";
            }
        };

        // The update binds eight parameters: 1 to 7 are the new column values and 8 is the WHERE
        // key. Both parameter 1 and parameter 8 take pdf.getFilePath(), so this update rewrites a
        // row in place but can never move it to a different path.
        updateAdapter = new EntityDeletionOrUpdateAdapter<Pdf>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Pdf pdf) {
                if (pdf.getFilePath() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, pdf.getFilePath());
                }
                if (pdf.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, pdf.getName());
                }
                statement.bindLong(3, pdf.getCreateTimeMillis());
                statement.bindLong(4, pdf.getPageCount());
                if (pdf.getThumbnailUri() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, pdf.getThumbnailUri());
                }
                String imageUris = converters.fromList(pdf.getImageUris());
                if (imageUris == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, imageUris);
                }
                statement.bindLong(7, converters.fromPdfQuality(pdf.getQuality()));
                if (pdf.getFilePath() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, pdf.getFilePath());
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE means a clash with another row's unique constraint removes that row
                // and does not abort the update.
                return "UPDATE OR REPLACE `pdf` SET `file_path` = ?,`name` = ?,`create_time_millis` = ?,`page_count` = ?,`thumbnail_uri` = ?,`image_uris` = ?,`quality` = ? WHERE `file_path` = ?";
            }
        };
    }

    /**
     * Suspend function in its compiled form: the result is delivered through the continuation, and
     * Room runs the body off the caller's thread with write access.
     */
    @Override
    public Object insertPdfs(final Pdf[] pdf, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The whole array goes in one transaction, so a failure partway through leaves
                // none of the rows written; an empty array commits an empty transaction.
                db.beginTransaction();
                try {
                    insertionAdapter.insert(pdf);
                    // If insert throws, this line is skipped and endTransaction in the finally
                    // block rolls back.
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object delete(final Pdf pdf, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                db.beginTransaction();
                try {
                    // handle reports how many rows matched, but the count is dropped, so deleting
                    // a path that is not stored completes without error.
                    deletionAdapter.handle(pdf);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updatePdf(final Pdf pdf, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                db.beginTransaction();
                try {
                    // The WHERE clause uses the same path bound as the new value, so a Pdf whose
                    // path is not stored updates nothing and raises no error.
                    updateAdapter.handle(pdf);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<Pdf>> getAllPdfs() {
        final String _sql = "SELECT * FROM pdf";
        // One pooled query object is acquired when the flow is built and is reused for every
        // re-run of the callable below.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table list is what Room watches: any committed write to `pdf`, including the three
        // methods above, makes the flow run call again and emit a fresh list.
        return CoroutinesRoom.createFlow(db, false, new String[]{"pdf"}, new Callable<List<Pdf>>() {
            @Override
            public List<Pdf> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, statement, false, null);
                try {
                    // Column positions are looked up by name once per run and reused for every
                    // row; a missing column throws and does not yield default values.
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfCreateTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time_millis");
                    final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "page_count");
                    final int _cursorIndexOfThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_uri");
                    final int _cursorIndexOfImageUris = CursorUtil.getColumnIndexOrThrow(_cursor, "image_uris");
                    final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
                    // Presizing to the row count avoids growth, and an empty table yields an empty
                    // list, not null.
                    final List<Pdf> _result = new ArrayList<Pdf>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Pdf _item;
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final long _tmpCreateTimeMillis;
                        _tmpCreateTimeMillis = _cursor.getLong(_cursorIndexOfCreateTimeMillis);
                        final int _tmpPageCount;
                        _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
                        final String _tmpThumbnailUri;
                        _tmpThumbnailUri = _cursor.getString(_cursorIndexOfThumbnailUri);
                        final String _tmpImageUris;
                        _tmpImageUris = _cursor.getString(_cursorIndexOfImageUris);
                        final List<String> _tmpImageUris_1;
                        // The stored string is converted back into the URI list by the same
                        // converter that encoded it on write.
                        _tmpImageUris_1 = converters.fromString(_tmpImageUris);
                        final PdfQuality _tmpQuality;
                        // The stored integer is read back as an ordinal of PdfQuality, so the
                        // enum's declaration order decides which quality each stored number means.
                        _tmpQuality = converters.fromOrdinal(_cursor.getInt(_cursorIndexOfQuality));
                        _item = new Pdf(_tmpFilePath, _tmpName, _tmpCreateTimeMillis, _tmpPageCount, _tmpThumbnailUri, _tmpImageUris_1, _tmpQuality);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even when a converter or constructor
                    // throws during mapping.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is returned only when the callable is garbage collected,
                // because every emission of the flow needs it, not just the first.
                statement.release();
            }
        });
    }

    @Override
    public Flow<Pdf> getPdfByPath(String filePath) {
        final String _sql = "SELECT * FROM pdf WHERE file_path = ?";
       // The path argument is bound once here, so every re-run of the flow queries the same path.
       final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null path is bound as NULL, and `file_path = NULL` matches no row in SQL, so such a
        // flow always emits null.
        if (filePath == null) {
            statement.bindNull(_argIndex);
        } else {
            statement.bindString(_argIndex, filePath);
        }
        return CoroutinesRoom.createFlow(db, false, new String[]{"pdf"}, new Callable<Pdf>() {
            @Override
            public Pdf call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, statement, false, null);
                try {
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfCreateTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time_millis");
                    final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "page_count");
                    final int _cursorIndexOfThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_uri");
                    final int _cursorIndexOfImageUris = CursorUtil.getColumnIndexOrThrow(_cursor, "image_uris");
                    final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
                    final Pdf _result;
                    // Only the first row is read; on an empty result moveToFirst returns false.
                    if (_cursor.moveToFirst()) {
                        final String _tmpFilePath;
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final long _tmpCreateTimeMillis;
                        _tmpCreateTimeMillis = _cursor.getLong(_cursorIndexOfCreateTimeMillis);
                        final int _tmpPageCount;
                        _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
                        final String _tmpThumbnailUri;
                        _tmpThumbnailUri = _cursor.getString(_cursorIndexOfThumbnailUri);
                        final String _tmpImageUris;
                        _tmpImageUris = _cursor.getString(_cursorIndexOfImageUris);
                        final List<String> _tmpImageUris_1;
                        _tmpImageUris_1 = converters.fromString(_tmpImageUris);
                        final PdfQuality _tmpQuality;
                        _tmpQuality = converters.fromOrdinal(_cursor.getInt(_cursorIndexOfQuality));
                        _result = new Pdf(_tmpFilePath, _tmpName, _tmpCreateTimeMillis, _tmpPageCount, _tmpThumbnailUri, _tmpImageUris_1, _tmpQuality);
                    } else {
                        // A path with no stored row makes the flow emit null, and it keeps
                        // emitting on later table changes until a matching row appears.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                statement.release();
            }
        });
    }
}
