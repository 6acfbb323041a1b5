/*
 * Static operations on the reader's local store: writing and reading bookmarks, tracking file
 * counts and hashes per content, and recording usage logs, all through the DAOs from
 * CacheDatabase. All bookmark writes go through saveBookmark, which chooses between update and
 * insert and fills in dates, labels and device info. Validity checks and refreshes ask the
 * ReaderSettings engine which pages are currently shown. The cursor reads take either the first
 * row or every row, map columns by name and close the cursor in finally. Content settings rows
 * carry a file count max and a progress count that needsUpdate and isAllPagesCached compare.
 */
package cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import app.util.DateFormatter;
import app.util.StringUtils;

import app.store.Bookmark;
import app.store.BookmarkDao;
import app.store.ContentSettings;
import app.store.LogEntry;

import java.util.ArrayList;

import app.analytics.ActionDispatcher;
import jp.co.dalvozo.library.ReaderSettings;

public class PageStore {
    /**
     * Stores a type 0 bookmark with validity 1 and no label; saveBookmark describes how it
     * replaces the content's existing type 0 row.
     */
    public static void addBookmark(Context inContext, String inContentId, String inPageId, int inPageNumber) {
        addBookmarkWithLabel(inContext, inContentId, inPageId, inPageNumber, null);
    }

    /**
     * The label argument is written to the asset id, not to the _label column.
     */
    public static void addBookmarkWithLabel(Context inContext, String inContentId, String inPageId, int inPageNumber, String inLabel) {
        saveBookmark(inContext, inContentId, inPageId, inPageNumber, inLabel, 0, 1);
    }

    /**
     * Rewrites a type 1 bookmark for every page id the engine returns for this spread type and
     * left-page setting. Validity works as a toggle: if any of those pages already has validity 1,
     * all of them get 0, otherwise all of them get 1. Example: with pages p1 and p2 and only p1 at
     * 1, both become 0, and a second call sets both to 1.
     */
    public static void refreshBookmarks(Context inContext, String inContentId, int spreadType, boolean leftPageHidden) {
        boolean selectedInvalid = hasValidPage(inContext, inContentId, spreadType, leftPageHidden);

        ArrayList<String> pageIds = ReaderSettings.getInstance()
                .getEngineSettingsOwner()
                .getTextList(spreadType, leftPageHidden);
        if (pageIds != null) {
            int length = pageIds.size();
            for (int i = 0; i < length; ++i) {
                int pageNumber = ReaderSettings.getInstance()
                        .getEngineSettingsOwner()
                        .getPageNumberById(pageIds.get(i));
                // The stored page number is one above the engine's number; an engine number of 4
                // is stored as 5.
                saveBookmark(inContext,
                        inContentId,
                        pageIds.get(i),
                        pageNumber + 1,
                        null,
                        1,
                        selectedInvalid ? 0 : 1);
            }
            // Set whenever the page list is non-null, even when it is empty; a null list leaves
            // the flag untouched.
            ReaderSettings.getInstance().setBookmarksUpdated(true);
        }
    }

    /**
     * Synchronized on the PageStore class. The page id is used as the file path. A missing cache
     * row gives a null hash and so returns false, and a null inHash throws NullPointerException.
     */
    public static synchronized boolean hasMatchingHash(Context inContext, String inContentId, String inPageId, String inHash) {
        String hash = getHash(inContext, inContentId, inPageId);
        return inHash.equals(hash);
    }

    /**
     * Builds the row in memory and then updates or inserts it. Type 0 keeps one row per content.
     * Any other type is keyed by content and page: an existing row keeps its registration date,
     * label, comment and page image, while a new row is stamped with the current time and, for
     * type 1, filled from the engine. Both non-zero cases refresh the device type and the update
     * date.
     */
    private static void saveBookmark(Context inContext, String inContentId, String inPageId, int inPageNumber, String inLabel, int inType, int inValidity) {
        Bookmark bookmark = new Bookmark();
        bookmark.setContentId(inContentId);
        bookmark.setPageId(inPageId);
        bookmark.setPageNumber(inPageNumber);
        bookmark.setAssetId(inLabel);
        bookmark.setType(inType);
        bookmark.setEnabled(inValidity);

        boolean needsInsert = false;
        if (inType == 0) {
            bookmark.setRegistrationDate("");
            bookmark.setLabel("");
            bookmark.setComment("");
            bookmark.setPageImage("");
            bookmark.setDeviceType("");
            bookmark.setUpdateDate("");

            // Type 0 is tried as an update first, with all text fields blank. A result of 1 keeps
            // the update. A result of 0 falls through to an insert. A result of 2 or more, such as
            // 3, calls deleteByContentAndType for type 0 and then inserts.
            long id = CacheDatabase.getBookmarkDao(inContext).update(bookmark);
            if (id >= 2L) {
                CacheDatabase.getBookmarkDao(inContext).deleteByContentAndType(inContentId, 0);
                id = 0L;
            }
            if (id != 0L) {
                return;
            }
            needsInsert = true;
        } else {
            // One second-precision timestamp serves as the update date and, for a new row, as the
            // registration date, so the two are equal on insert.
            String updateDate = DateFormatter.formatNow(DateFormatter.DatePattern.SECOND);
            Cursor cursor = null;
            try {
                cursor = CacheDatabase.getBookmarkDao(inContext)
                        .queryByContentAndPage(inContentId, inPageId);
                // Only the first matching row is read, and null columns become empty strings.
                if (cursor.moveToFirst()) {
                    bookmark.setRegistrationDate(
                            StringUtils.nullToEmpty(
                                    cursor.getString(cursor.getColumnIndexOrThrow("_registration_date"))));
                    bookmark.setLabel(
                            StringUtils.nullToEmpty(
                                    cursor.getString(cursor.getColumnIndexOrThrow("_label"))));
                    bookmark.setComment(
                            StringUtils.nullToEmpty(
                                    cursor.getString(cursor.getColumnIndexOrThrow("_comment"))));
                    bookmark.setPageImage(
                            StringUtils.nullToEmpty(
                                    cursor.getString(cursor.getColumnIndexOrThrow("_page_image"))));
                } else {
                    bookmark.setRegistrationDate(updateDate);
                    if (inType == 1) {
                        // The label is the engine's page label for the page's engine number, with
                        // "-" passed as the last argument.
                        bookmark.setLabel(
                                StringUtils.nullToEmpty(
                                        ReaderSettings.getInstance()
                                                .getEngineSettingsOwner()
                                                .getPageLabel(inContext, ReaderSettings.getInstance()
                                                        .getEngineSettingsOwner().getPageNumberById(inPageId), false, "-")));
                        bookmark.setComment("");
                        // The page image column receives the engine's text for this page id.
                        bookmark.setPageImage(
                                StringUtils.nullToEmpty(
                                        ReaderSettings.getInstance()
                                                .getEngineSettingsOwner()
                                                .getTextById(inPageId)));
                    } else {
                        bookmark.setLabel("");
                        bookmark.setComment("");
                        bookmark.setPageImage("");
                    }
                    needsInsert = true;
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // Model and product come from android.os.Build; on SDK 34, for example, the text ends
            // in ", SDK:34".
            bookmark.setDeviceType(String.format(
                    "Android MODEL:%s, PRODUCT:%s, SDK:%s",
                    Build.MODEL,
                    Build.PRODUCT,
                    Build.VERSION.SDK_INT));
            bookmark.setUpdateDate(updateDate);
        }

        // For a non-zero type whose row already exists, needsInsert stays false, so the update
        // writes back the fields carried over from that row.
        if (needsInsert) {
            CacheDatabase.getBookmarkDao(inContext).insert(bookmark);
        } else {
            CacheDatabase.getBookmarkDao(inContext).update(bookmark);
        }
    }

    /**
     * Returns true at the first page with validity 1; a null or empty page list gives false.
     */
    public static boolean hasValidPage(Context inContext, String inContentId, int spreadType, boolean leftPageHidden) {
        boolean hasValid = false;
        ArrayList<String> pageIds = ReaderSettings.getInstance()
                .getEngineSettingsOwner()
                .getTextList(spreadType, leftPageHidden);
        if (pageIds != null) {
            int length = pageIds.size();
            for (int i = 0; i < length; ++i) {
                if (getValidity(inContext, inContentId, pageIds.get(i)) == 1) {
                    hasValid = true;
                    break;
                }
            }
        }
        return hasValid;
    }

    /**
     * Walks every row for the content and page and keeps the last row's validity; if there is no
     * row the result is 0.
     */
    private static int getValidity(Context inContext, String inContentId, String inPageId) {
        int validity = 0;
        Cursor cursor = null;
        try {
            cursor = CacheDatabase.getBookmarkDao(inContext)
                    .queryByContentAndPage(inContentId, inPageId);
            for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                validity = cursor.getInt(cursor.getColumnIndexOrThrow("_validity"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return validity;
    }

    /**
     * Passes inValidity as the type argument of deleteByContentAndType, so matching rows are
     * deleted rather than updated.
     */
    private static void setValidity(Context inContext, String inContentId, int inValidity) {
        CacheDatabase.getBookmarkDao(inContext)
                .deleteByContentAndType(inContentId, inValidity);
    }

    /**
     * Empties only the cache file and content settings tables; bookmarks and logs are kept.
     */
    public static void clearAllCaches(Context inContext) {
        CacheDatabase.getCacheFileDao(inContext).deleteAll();
        CacheDatabase.getContentSettingsDao(inContext).deleteAll();
    }

    /**
     * Works on the same two tables as clearAllCaches, limited to one content id.
     */
    public static void clearContent(Context inContext, String inContentId) {
        CacheDatabase.getCacheFileDao(inContext).deleteByContentId(inContentId);
        CacheDatabase.getContentSettingsDao(inContext).deleteByContentId(inContentId);
    }

    public static void clearLogs(Context inContext, String inContentId) {
        CacheDatabase.getLogDao(inContext).deleteByContentId(inContentId);
    }

    /**
     * Empties all four tables for every content.
     */
    public static void clearAll(Context inContext) {
        CacheDatabase.getBookmarkDao(inContext).deleteAll();
        CacheDatabase.getCacheFileDao(inContext).deleteAll();
        CacheDatabase.getContentSettingsDao(inContext).deleteAll();
        CacheDatabase.getLogDao(inContext).deleteAll();
    }

    /**
     * Removes one content's rows from all four tables.
     */
    public static void deleteContent(Context inContext, String inContentId) {
        CacheDatabase.getBookmarkDao(inContext).deleteByContentId(inContentId);
        CacheDatabase.getCacheFileDao(inContext).deleteByContentId(inContentId);
        CacheDatabase.getContentSettingsDao(inContext).deleteByContentId(inContentId);
        CacheDatabase.getLogDao(inContext).deleteByContentId(inContentId);
    }

    /**
     * Collects engine indexes, not page ids, for rows with validity 1 whose page id the engine
     * still knows; rows for unknown pages are skipped. Each index appears once, in the order first
     * seen: two valid rows whose pages both map to index 3 give [3].
     */
    public static ArrayList<Integer> getValidPageIds(Context inContext, String inContentId) {
        ArrayList<Integer> ids = new ArrayList<>();
        BookmarkDao dao = CacheDatabase.getBookmarkDao(inContext);
        Cursor cursor = null;
        try {
            cursor = dao.queryByContentId(inContentId);
            for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                int validity = cursor.getInt(cursor.getColumnIndexOrThrow("_validity"));
                if (validity != 1) {
                    continue;
                }
                String pageId = cursor.getString(cursor.getColumnIndexOrThrow("_page_id"));
                if (ReaderSettings.getInstance()
                        .getEngineSettingsOwner()
                        .hasItem(pageId)) {
                    int id = ReaderSettings.getInstance()
                            .getEngineSettingsOwner()
                            .getIndexOf(pageId, true);
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    public static ContentSettings getContentSettings(Context inContext, String inContentId) {
        return getContentSettingsByType(inContext, inContentId, 0);
    }

    /**
     * Format type 0 means any format, so the query is by content id alone; only the first row
     * returned is read.
     */
    public static ContentSettings getContentSettingsByType(Context inContext, String inContentId, int contentFormatType) {
        ContentSettings settings = new ContentSettings(inContentId);
        Cursor cursor = null;
        try {
            cursor = (contentFormatType == 0)
                    ? CacheDatabase.getContentSettingsDao(inContext).queryByContentId(inContentId)
                    : CacheDatabase.getContentSettingsDao(inContext)
                    .queryByContentAndFormat(inContentId, contentFormatType);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                settings.setFileCountMax(cursor.getInt(cursor.getColumnIndexOrThrow("_file_count_max")));
                settings.setFileCountProgress(cursor.getInt(cursor.getColumnIndexOrThrow("_file_count_progress")));
                settings.setLoadingType(cursor.getInt(cursor.getColumnIndexOrThrow("_loading_type")));
                settings.setContentFormatType(cursor.getInt(cursor.getColumnIndexOrThrow("_content_format_type")));
            } else {
                settings.setFileCountMax(0);
                settings.setFileCountProgress(0);
                settings.setLoadingType(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return settings;
    }

    /**
     * True when the content's progress row counts more files done than its list holds: the list
     * changed since the files were cached, so they are fetched again.
     */
    public static boolean needsUpdate(Context inContext, String inContentId, String inLanguage) {
        // Uses format type 0, so it reads the first row of any format. With no row both counts are
        // 0 and the result is false; a progress of 12 against a max of 10 gives true.
        ContentSettings settings = getContentSettings(inContext, inContentId);
        return settings.getFileCountProgress() > settings.getFileCountMax();
    }

    public static String getPageImage(Context inContext, String inContentId) {
        // Returns whatever findLatestPageId gives for the content; no column is read here.
        return CacheDatabase.getBookmarkDao(inContext).findLatestPageId(inContentId);
    }

    public static String getComment(Context inContext, String inContentId) {
        // Returns the DAO's findAssetId result for the content.
        return CacheDatabase.getBookmarkDao(inContext).findAssetId(inContentId);
    }

    /**
     * Returns the _hash of the first matching row, or null when the content has no row for that
     * path.
     */
    public static String getHash(Context inContext, String inContentId, String inFilePath) {
        String hash = null;
        Cursor cursor = null;
        try {
            cursor = CacheDatabase.getCacheFileDao(inContext)
                    .queryByContentAndFilePath(inContentId, inFilePath);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                hash = cursor.getString(cursor.getColumnIndexOrThrow("_hash"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return hash;
    }

    /**
     * Defaults to 1 while getFileCountProgress defaults to 0, so with no row isAllPagesCached
     * compares 1 to 0 and returns false.
     */
    public static int getFileCountMax(Context inContext, String inContentId, int contentFormatType) {
        int count = 1;
        Cursor cursor = null;
        try {
            cursor = CacheDatabase.getContentSettingsDao(inContext)
                    .queryByContentAndFormat(inContentId, contentFormatType);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndexOrThrow("_file_count_max"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * Reads the first row for the content and format, and gives 0 when there is none.
     */
    public static int getFileCountProgress(Context inContext, String inContentId, int contentFormatType) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = CacheDatabase.getContentSettingsDao(inContext)
                    .queryByContentAndFormat(inContentId, contentFormatType);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndexOrThrow("_file_count_progress"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * Keeps only rows whose loading type is 2; a content with several such rows is listed once for
     * each row.
     */
    public static ArrayList<String> getLoadingContentIds(Context inContext) {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = CacheDatabase.getContentSettingsDao(inContext).queryAll();
            for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                int loadingType = cursor.getInt(cursor.getColumnIndexOrThrow("_loading_type"));
                if (loadingType != 2) {
                    continue;
                }
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow("_content_id")));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    /**
     * Writes one line per log row with nine comma-separated fields: date, content id, trial flag,
     * screen and edge from the action code, event from the type code, page range, info and
     * language, followed by a newline. Missing names and null columns become empty fields, and a
     * content with no rows gives an empty string.
     */
    public static String exportLogsCsv(Context inContext, String inContentId) {
        StringBuilder builder = new StringBuilder();
        Cursor cursor = CacheDatabase.getLogDao(inContext).queryByContentId(inContentId);
        try {
            for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                int actionCode = cursor.getInt(cursor.getColumnIndexOrThrow("_action_code"));
                String screen = ActionDispatcher.screenName(actionCode);
                String edge = ActionDispatcher.edgeName(actionCode);
                String action = ActionDispatcher.eventName(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_type_code")));

                builder.append(StringUtils.nullToEmpty(
                                cursor.getString(cursor.getColumnIndexOrThrow("_date"))))
                        .append(",");
                builder.append(StringUtils.nullToEmpty(
                                cursor.getString(cursor.getColumnIndexOrThrow("_content_id"))))
                        .append(",");
                builder.append(cursor.getInt(cursor.getColumnIndexOrThrow("_is_trial"))).append(",");
                builder.append(StringUtils.nullToEmpty(screen)).append(",");
                builder.append(StringUtils.nullToEmpty(edge)).append(",");
                builder.append(StringUtils.nullToEmpty(action)).append(",");
                builder.append(StringUtils.nullToEmpty(
                                cursor.getString(cursor.getColumnIndexOrThrow("_page_range"))))
                        .append(",");
                builder.append(StringUtils.nullToEmpty(
                                cursor.getString(cursor.getColumnIndexOrThrow("_info"))))
                        .append(",");
                builder.append(StringUtils.nullToEmpty(
                                cursor.getString(cursor.getColumnIndexOrThrow("_lang"))))
                        .append("\n");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return builder.toString();
    }

    /**
     * Inserts a new row on every call without looking for an existing path, and returns the DAO's
     * insert result.
     */
    public static long addCacheFile(Context inContext, String inContentId, String inFilePath, String inHash) {
        return CacheDatabase.getCacheFileDao(inContext)
                .insert(inContentId, inFilePath, inHash);
    }

    /**
     * Each call inserts another row; the readers above use the first row their query returns.
     */
    public static long addContentSettings(Context inContext, String inContentId, String inUrl, long fileSize, int fileCountMax, int fileCountProgress, String issueHash, int loadingType, int contentFormatType) {
        ContentSettings settings = new ContentSettings(inContentId);
        settings.setUrl(inUrl);
        settings.setFileSize(fileSize);
        settings.setFileCountMax(fileCountMax);
        settings.setFileCountProgress(fileCountProgress);
        settings.setIssueHash(issueHash);
        settings.setLoadingType(loadingType);
        settings.setContentFormatType(contentFormatType);
        return CacheDatabase.getContentSettingsDao(inContext).insert(settings);
    }

    public static boolean isAllPagesCached(Context inContext, String inContentId, String inIssueHash) {
        // ContentSettings.safeHash turns the issue hash into a format type, and both counts are
        // read for that type. Example: a max of 10 and a progress of 10 give true, while no row
        // gives 1 against 0 and so false.
        int formatType = ContentSettings.safeHash(inIssueHash);
        return getFileCountMax(inContext, inContentId, formatType)
                == getFileCountProgress(inContext, inContentId, formatType);
    }

    /**
     * Content id, language and trial flag come from ReaderSettings, the trial flag being the
     * vertical scroll preference turned into an int. The entry is built every time but inserted
     * only when isAnimated returns true.
     */
    public static void addLog(Context inContext, int screenCode, int eventCode, String pageRange, String info) {
        LogEntry log = new LogEntry();
        log.setContentId(ReaderSettings.getInstance().getContentId());
        log.setIsTrial(ActionDispatcher.boolToInt(ReaderSettings.getInstance().getPreferences().isVerticalScrollEnabled()));
        log.setDate(DateFormatter.formatNowMillis());
        log.setActionCode(screenCode);
        log.setTypeCode(eventCode);
        log.setPageRange(StringUtils.nullToEmpty(pageRange));
        // escape backslashes and commas so the value stays one CSV field
        String safeInfo = (TextUtils.isEmpty(info))
                ? ""
                : StringUtils.nullToEmpty(info.replace("\\", "\\\\").replace(",", "\\,"));
        // Backslashes are doubled before commas are escaped, so the backslashes added before
        // commas are not doubled again: a,b\c becomes a\,b\\c. Null or empty info is stored as an
        // empty string.
        log.setInfo(safeInfo);
        log.setLang(ReaderSettings.getInstance().getLanguageCode());
        if (ReaderSettings.getInstance().isAnimated()) {
            CacheDatabase.getLogDao(inContext).insert(log);
        }
    }

    /**
     * Deletes through setValidity for type 0 and then type 1; synchronized on the PageStore class,
     * like hasMatchingHash.
     */
    public static synchronized void resetValidity(Context inContext, String inContentId) {
        setValidity(inContext, inContentId, 0);
        setValidity(inContext, inContentId, 1);
    }
}
