/*
 * Keeps one process-wide SQLite connection to the database file and hands out one cached DAO each
 * for the bookmarks, cache files, content settings and logs tables, all built on that connection.
 * Each getter is synchronized on the class, opens the database first if it is closed or was never
 * opened, and then creates its DAO on first use. close shuts the connection and drops every DAO,
 * so the next getter call reopens the file and builds fresh DAOs. The nested helper creates the
 * four tables and one index, and upgrades older schema versions step by step.
 */
package cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.store.BookmarkDao;
import app.store.CacheFileDao;
import app.store.ContentSettingsDao;
import app.store.LogDao;
import app.store.SqliteBookmarkDao;
import app.store.SqliteCacheFileDao;
import app.store.SqliteContentSettingsDao;
import app.store.SqliteLogDao;

public class CacheDatabase {
    /**
     * Null until openDatabase runs and null again after close; isDatabaseOpen also treats a
     * connection that was closed elsewhere as not open.
     */
    private static SQLiteDatabase database;

    /**
     * Each DAO is bound to the connection that existed when it was built; close nulls them
     * together with the connection so that none outlives it.
     */
    private static BookmarkDao bookmarkDao;
    private static CacheFileDao cacheFileDao;
    private static ContentSettingsDao contentSettingsDao;
    private static LogDao logDao;

    /**
     * Leaves the connection alone when it is null or already closed, but still drops all four DAOs
     * in every case.
     */
    public static synchronized void close() {
        if (isDatabaseOpen()) {
            database.close();
            database = null;
        }
        bookmarkDao = null;
        cacheFileDao = null;
        contentSettingsDao = null;
        logDao = null;
    }

    @Override
    protected void finalize() {
        close();
    }

    public static synchronized BookmarkDao getBookmarkDao(Context context) {
        openDatabase(context);
        // Created only on the first call after start or after close, then reused for later calls.
        if (bookmarkDao == null) bookmarkDao = new SqliteBookmarkDao(database);
        return bookmarkDao;
    }

    public static synchronized CacheFileDao getCacheFileDao(Context context) {
        openDatabase(context);
        if (cacheFileDao == null) cacheFileDao = new SqliteCacheFileDao(database);
        return cacheFileDao;
    }

    public static synchronized ContentSettingsDao getContentSettingsDao(Context context) {
        openDatabase(context);
        if (contentSettingsDao == null) contentSettingsDao = new SqliteContentSettingsDao(database);
        return contentSettingsDao;
    }

    public static synchronized LogDao getLogDao(Context context) {
        openDatabase(context);
        if (logDao == null) logDao = new SqliteLogDao(database);
        return logDao;
    }

    private static boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    /**
     * getWritableDatabase creates the file if needed and runs onCreate or onUpgrade, so the first
     * call may do schema work before it returns.
     */
    public static synchronized void openDatabase(Context context) {
        if (!isDatabaseOpen()) {
            database = new DatabaseHelper(context).getWritableDatabase();
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 3 is the schema version: a file stored at an older version makes
            // SQLiteOpenHelper call onUpgrade with the old number, and the null factory means the
            // default cursors are used.
            super(context,
                    "MrswViewerLib.db",
                    null,
                    3);
        }

        /**
         * Every statement uses IF NOT EXISTS, so this runs on a new file and again after an
         * upgrade without touching tables that already exist.
         */
        private static void createTables(SQLiteDatabase database) {
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS bookmarks ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _content_id TEXT NOT NULL, _page_id TEXT, _page_number INTEGER, _page_image TEXT, _asset_id TEXT, _type INTEGER, _label TEXT, _comment TEXT, _device_type TEXT, _validity INTEGER, _update_date TEXT, _registration_date TEXT );" );
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS cachefiles ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _content_id TEXT NOT NULL, _file_path TEXT, _hash TEXT );" );
            // Serves the lookups that filter cachefiles by content id and file path.
            database.execSQL(
                    "CREATE INDEX IF NOT EXISTS cachefiles_idx ON cachefiles ( _content_id , _file_path );" );
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS content_settings ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _content_id TEXT NOT NULL, _url TEXT, _file_size TEXT, _file_count_max TEXT, _file_count_progress TEXT, _issue_hash TEXT, _loading_type TEXT, _content_format_type TEXT );" );
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS logs ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _content_id TEXT NOT NULL, _is_trial INTEGER, _date TEXT, _action_code INTEGER, _type_code INTEGER, _page_range TEXT, _info TEXT, _lang TEXT );" );
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            createTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // The steps add up: from version 1 both blocks run in order, and from version 2 only
            // the second one runs.
            if (oldVersion < 2) {
                database.beginTransaction();
                try {
                    // Existing log rows are lost; createTables at the end recreates the table
                    // empty with the current columns.
                    database.execSQL("DROP TABLE IF EXISTS logs;");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            if (oldVersion < 3) {
                database.beginTransaction();
                try {
                    // Adds the column that the version 3 CREATE statement already has, so upgraded
                    // files and new files end up with the same bookmarks columns.
                    database.execSQL("ALTER TABLE bookmarks ADD COLUMN _asset_id TEXT;");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            // Recreates any table dropped above and leaves existing tables as they are.
            createTables(database);
        }
    }
}
