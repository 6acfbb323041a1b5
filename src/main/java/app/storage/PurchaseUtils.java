/*
 * Keeps each issue's purchase and reading state, store receipts, subscription tokens and
 * digital-ID accounts in one SQLite database, reached only through static methods. Every call gets
 * the database from db(), which builds the open helper lazily and rebuilds it when the app context
 * changes; clearAll closes it so the next call opens it again. Shelf rows are read and written
 * through ShelfContentDaoImpl, with the app's package name as book id. The helpers that change one
 * field load a row with findOrNew, change it and insert it back. Receipts and subscription tokens
 * go straight to their tables with replace-on-conflict, so each key keeps one row.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.core.AppContextHolder;
import app.model.Issue;
import app.model.Subscription;
import app.purchase.model.DigitalIdAccount;
import app.store.AppStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase state of each issue (shelfContentsTable7), its receipt, the stored subscriptions
 * and credentials, and the registered digital-ID accounts. States: 1 free issue taken,
 * 2 auto-download window, 16 purchased, 32 subscription, 64 digital ID.
 */
public final class PurchaseUtils {
    /**
     * Shared by every static method; guarded by the class lock in db() and clearAll.
     */
    private static DatabaseHelper helper;

    private PurchaseUtils() {
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so db() can tell whether the holder's context has changed since this helper was
         * built.
         */
        final Context context;

        DatabaseHelper(Context context) {
            super(context, "purchase.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Created on the first getWritableDatabase call, when purchase.db does not exist yet;
            // all five tables appear together.
            db.execSQL("CREATE TABLE shelfContentsTable7 (_id INTEGER PRIMARY KEY AUTOINCREMENT, _book_id TEXT, _issue_id TEXT, "
                    + "_cache_date TEXT, _release_date TEXT, _last_read_date TEXT, _last_access_date TEXT, _purchase_type INTEGER, _favorite INTEGER)");
            // The UNIQUE constraint allows one row per stored account value.
            db.execSQL("CREATE TABLE subscriptionAccount (_id INTEGER PRIMARY KEY AUTOINCREMENT, _account BLOB UNIQUE, _password BLOB, "
                    + "_extra_string1 TEXT, _extra_integer1 INTEGER)");
            // Columns mirror the fields of PostHistoryLocation.
            db.execSQL("CREATE TABLE postHistoryLocation (_id INTEGER PRIMARY KEY AUTOINCREMENT, _book_id TEXT, _issue_id TEXT, "
                    + "_viewer_mode INTEGER, _extra_string1 TEXT, _extra_integer1 INTEGER)");
            // _issue_id is the primary key, so each issue has at most one receipt and a replace
            // overwrites it.
            db.execSQL("CREATE TABLE purchaseReceipts (_issue_id TEXT PRIMARY KEY, _data TEXT, _signature TEXT)");
            // Keyed by subscription id, so saveCredential keeps one token per id.
            db.execSQL("CREATE TABLE subscriptions (_id TEXT PRIMARY KEY, _token TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db() {
        Context context = AppContextHolder.getInstance().getContext();
        // A context that differs by identity gets a fresh helper; the old one is dropped without
        // being closed.
        if (helper == null || helper.context != context) {
            helper = new DatabaseHelper(context);
        }
        // Opens or creates the database on first use and may do disk work, so it runs under the
        // class lock.
        return helper.getWritableDatabase();
    }

    private static String bookId() {
        // Every shelf row is scoped by the package name, so rows written under another package are
        // never found here.
        return AppContextHolder.getInstance().getContext().getPackageName();
    }

    /**
     * Returns null when no row matches; otherwise only the first row is read, and the cursor is
     * closed by try-with-resources on both paths.
     */
    private static ShelfContent find(String issueId) {
        try (Cursor cursor = new ShelfContentDaoImpl(db()).queryContent(bookId(), issueId)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ShelfContent content = new ShelfContent();
            content.setBookId(bookId());
            content.setIssueId(issueId);
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, rather
            // than reading a wrong index.
            content.setCacheDate(cursor.getString(cursor.getColumnIndexOrThrow("_cache_date")));
            content.setReleaseDate(cursor.getString(cursor.getColumnIndexOrThrow("_release_date")));
            content.setLastReadDate(cursor.getString(cursor.getColumnIndexOrThrow("_last_read_date")));
            content.setLastAccessDate(cursor.getString(cursor.getColumnIndexOrThrow("_last_access_date")));
            content.setPurchaseType(cursor.getInt(cursor.getColumnIndexOrThrow("_purchase_type")));
            content.setFavoriteFlag(cursor.getInt(cursor.getColumnIndexOrThrow("_favorite")));
            return content;
        }
    }

    /**
     * A new row is not written here; the caller sets its own field and then inserts it.
     */
    private static ShelfContent findOrNew(Issue issue) {
        ShelfContent content = find(issue.getIssueId());
        if (content == null) {
            content = new ShelfContent();
            content.setBookId(bookId());
            content.setIssueId(issue.getIssueId());
            content.setCacheDate("");
            // The release date of a new row comes from the issue's publish date, and the other
            // dates start empty.
            content.setReleaseDate(issue.getPublishDate());
            content.setLastReadDate("");
            content.setLastAccessDate("");
        }
        return content;
    }

    public static boolean isStored(String issueId) {
        return find(issueId) != null;
    }

    public static int getState(String issueId) {
        ShelfContent content = find(issueId);
        // No row counts as state 0, so an unknown issue is neither purchased nor cached.
        return content != null ? content.getPurchaseType() : 0;
    }

    public static void setState(Issue issue, int state) {
        ShelfContent content = findOrNew(issue);
        content.setPurchaseType(state);
        // Written back whole, so fields of an existing row other than the purchase type are kept
        // as they were read.
        new ShelfContentDaoImpl(db()).insertContent(content);
    }

    /** Sets the state and keeps the store's receipt for the issue. */
    public static void updateState(Issue issue, String purchaseData, String signature, int state) {
        // The state is written first; the receipt then goes in a separate statement, so a failure
        // there leaves the new state without its receipt.
        setState(issue, state);
        ContentValues values = new ContentValues();
        values.put("_issue_id", issue.getIssueId());
        values.put("_data", purchaseData);
        values.put("_signature", signature);
        db().insertWithOnConflict("purchaseReceipts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only the two getters below call this, each with a fixed column name; an issue without a
     * receipt gives "".
     */
    private static String receipt(String issueId, String column) {
        try (Cursor cursor = db().query("purchaseReceipts", new String[]{column}, "_issue_id = ?", new String[]{issueId}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public static String getPurchaseData(String issueId) {
        return receipt(issueId, "_data");
    }

    public static String getSignature(String issueId) {
        return receipt(issueId, "_signature");
    }

    public static void delete(String issueId) {
        new ShelfContentDaoImpl(db()).deleteContent(bookId(), issueId);
        // The shelf row and the receipt are removed in two separate statements, not in one
        // transaction.
        db().delete("purchaseReceipts", "_issue_id = ?", new String[]{issueId});
    }

    /** The issue may be read in full: taken free, bought, or given by a subscription or digital ID. */
    public static boolean isPurchased(String issueId) {
        int state = getState(issueId);
        // State 2, the auto-download window, and 0, no row, both give false; for example, getState
        // returning 2 makes this false.
        return state == 1 || state == 16 || state == 32 || state == 64;
    }

    public static ArrayList<Issue> getOwnedIssues() {
        ArrayList<Issue> owned = new ArrayList<>();
        // Keeps the catalog's order and costs one database query per issue.
        for (Issue issue : AppStore.getInstance().getIssues()) {
            if (isPurchased(issue.getIssueId())) {
                owned.add(issue);
            }
        }
        return owned;
    }

    /** The ids among the given ones that are cached for the subscription (state 32). */
    public static List<String> getCachedIssueIds(List<String> issueIds) {
        // Keeps the input order, and a repeated id is added once per occurrence.
        List<String> cached = new ArrayList<>();
        for (String issueId : issueIds) {
            if (getState(issueId) == 32) {
                cached.add(issueId);
            }
        }
        return cached;
    }

    /**
     * Reading also counts as access, so both dates get the same time.
     */
    public static void updateReadTime(Issue issue, String time) {
        ShelfContent content = findOrNew(issue);
        content.setLastReadDate(time);
        content.setLastAccessDate(time);
        new ShelfContentDaoImpl(db()).insertContent(content);
    }

    /**
     * Only the cache date changes; the purchase state and the read dates are kept.
     */
    public static void updateDownloadTime(Issue issue, String time) {
        ShelfContent content = findOrNew(issue);
        content.setCacheDate(time);
        new ShelfContentDaoImpl(db()).insertContent(content);
    }

    /** Empty until the issue has been read: the shelf shows such issues as new. */
    public static String getIssueFlag(String issueId) {
        // Also "" when the issue has no row at all.
        ShelfContent content = find(issueId);
        return content != null ? content.getLastReadDate() : "";
    }

    public static String sanitizeUserId(String userId) {
        // Null becomes ""; otherwise the outer whitespace is trimmed, so " abc " gives "abc".
        return userId == null ? "" : userId.trim();
    }

    public static ArrayList<Subscription> getSubscriptions() {
        ArrayList<Subscription> list = new ArrayList<>();
        // The query has no ORDER BY, so the list's order is whatever SQLite returns.
        try (Cursor cursor = db().query("subscriptions", new String[]{"_id", "_token"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(new Subscription(cursor.getString(0), cursor.getString(1)));
            }
        }
        return list;
    }

    public static Subscription getSubscription(String id) {
        // Reads the whole table on each call and returns the first entry whose id matches, or null
        // when none does.
        for (Subscription subscription : getSubscriptions()) {
            if (subscription.getId().equals(id)) {
                return subscription;
            }
        }
        return null;
    }

    public static void saveCredential(String id, String token) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_token", token);
        // A second save with the same id replaces the earlier token.
        db().insertWithOnConflict("subscriptions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteSubscription(String id) {
        db().delete("subscriptions", "_id = ?", new String[]{id});
    }

    /**
     * Only the account name is read back; the password column is never loaded here.
     */
    public static ArrayList<DigitalIdAccount> getDigitalIdAccounts() {
        ArrayList<DigitalIdAccount> list = new ArrayList<>();
        try (Cursor cursor = new AccountDaoImpl(db()).queryAllAccounts()) {
            while (cursor.moveToNext()) {
                // Account2 takes the stored bytes and turns them back into the name through
                // getAccount.
                Account2 account = new Account2();
                account.setEncryptedAccount(cursor.getBlob(cursor.getColumnIndexOrThrow("_account")));
                list.add(new DigitalIdAccount(account.getAccount()));
            }
        }
        return list;
    }

    /** Keeps a digital-ID account the server accepted; name and password are stored encrypted. */
    public static void saveDigitalIdAccount(String name, String password) {
        Account2 account = new Account2();
        account.setAccount(name);
        account.setPassword(password);
        new AccountDaoImpl(db()).saveAccount(account);
    }

    /** Closes the database; the next call opens it again. */
    public static synchronized void clearAll() {
        // The same class lock as db(), so closing and rebuilding the helper never interleave.
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }
}
