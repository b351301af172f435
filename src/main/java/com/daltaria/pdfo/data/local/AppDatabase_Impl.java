/*
 * Opens and checks the SQLite file behind AppDatabase for Room, and hands out its single DAO.
 * createOpenHelper builds a RoomOpenHelper delegate. The delegate's createAllTables,
 * onValidateSchema and identity hash must all describe the same `pdf` table, because Room calls it
 * to create the file, to check it on each open and to drop it for a destructive migration.
 * createInvalidationTracker names that table so that writes can reach observers, and onOpen
 * installs the tracker on the live connection. clearAllTables empties the table inside a
 * transaction and then compacts the file, while pdfDao() builds PdfDao_Impl once and shares it.
 */
package com.daltaria.pdfo.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database Room loads by name for AppDatabase. It holds the one `pdf` table that PdfDao_Impl
 * reads and writes, keyed by file_path, with the column names and types PdfDao_Impl binds.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Stored in room_master_table on create and checked on every open; it must change whenever
     * the schema below changes.
     */
    private static final String IDENTITY_HASH = "a332a99f98420496f613e46fff3cd81d";

    /**
     * The DAO is built on first use. It is volatile so that the unlocked first check in pdfDao()
     * sees a fully built instance that another thread published.
     */
    private volatile PdfDao _pdfDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate(1) declares schema version 1, and RoomOpenHelper compares the hash stored in
        // the file with the hashes passed at the end of this call.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The column order, types and NOT NULL flags here must match onValidateSchema
                // exactly, or validation fails on the next open. file_path alone is the primary
                // key, so two rows can never share a path.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pdf` (`file_path` TEXT NOT NULL, `name` TEXT NOT NULL, `create_time_millis` INTEGER NOT NULL, `page_count` INTEGER NOT NULL, `thumbnail_uri` TEXT NOT NULL, `image_uris` TEXT NOT NULL, `quality` INTEGER NOT NULL, PRIMARY KEY(`file_path`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps a single hash row, so running create again
                // never duplicates it.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[] {IDENTITY_HASH});
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only `pdf` is dropped, and the listeners below run after the drop, so they see
                // the emptied schema.
                db.execSQL("DROP TABLE IF EXISTS `pdf`");
                // The field is read once into a local, so the null check and the loop use the same
                // list.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored before the tracker and the callbacks run, so anything
                // they reach through this database finds it open.
                mDatabase = db;
                // Installs the triggers that let Flow queries over `pdf` run again after writes.
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            /**
             * Compares the `pdf` table found in the file with the one createAllTables makes.
             */
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each column gives its type, its NOT NULL flag and its 1-based place in the
                // primary key, with 0 meaning not part of it; file_path is the only column with 1.
                final HashMap<String, TableInfo.Column> _columnsPdf = new HashMap<String, TableInfo.Column>(7);
                _columnsPdf.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPdf.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPdf.put("create_time_millis", new TableInfo.Column("create_time_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPdf.put("page_count", new TableInfo.Column("page_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPdf.put("thumbnail_uri", new TableInfo.Column("thumbnail_uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPdf.put("image_uris", new TableInfo.Column("image_uris", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPdf.put("quality", new TableInfo.Column("quality", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPdf = new HashSet<TableInfo.ForeignKey>(0);
                // No foreign keys and no indices are expected, so a file whose `pdf` table carries
                // any of either fails the comparison below.
                final HashSet<TableInfo.Index> _indicesPdf = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPdf = new TableInfo("pdf", _columnsPdf, _foreignKeysPdf, _indicesPdf);
                // Reads the table's shape as it stands in the file's schema, to be compared field
                // by field with the expected TableInfo.
                final TableInfo _existingPdf = TableInfo.read(db, "pdf");
                if (!_infoPdf.equals(_existingPdf)) {
                    // The message names the table and its entity and prints both shapes, so the
                    // differing column can be spotted by eye.
                    return new RoomOpenHelper.ValidationResult(false, "pdf(com.daltaria.pdfo.data.model.Pdf).\n"
                            + " Expected:\n" + _infoPdf + "\n"
                            + " Found:\n" + _existingPdf);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The file name and the helper factory come from the Room builder's configuration, and the
        // callback above ties this schema to the helper the factory makes.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so nothing is mapped onto another name, and
        // `pdf` is the only table tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pdf");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, because the delete, checkpoint and VACUUM below can take a
        // long time.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Room's own transaction is used, so observers tracking `pdf` are told about the
            // delete when the transaction ends.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `pdf`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, so the write-ahead log is checkpointed even when the delete failed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * PdfDao_Impl makes its own Converters, so no converter has to be handed to the builder; a
     * class listed here would make Room demand one through addTypeConverter.
     */
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(PdfDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations are declared, so Room is asked for no specs and given no migrations
        // of its own.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public PdfDao pdfDao() {
        // Double-checked locking: the fast path reads the volatile field without a lock, and the
        // synchronized re-check stops two threads from each building a PdfDao_Impl.
        if (_pdfDao != null) {
            return _pdfDao;
        } else {
            synchronized (this) {
                if (_pdfDao == null) {
                    _pdfDao = new PdfDao_Impl(this);
                }
                return _pdfDao;
            }
        }
    }
}
