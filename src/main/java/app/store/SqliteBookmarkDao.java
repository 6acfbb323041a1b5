/*
 * Stores bookmarks in the SQLite table bookmarks, which holds two kinds of row told apart by
 * _type. Type 1 rows are per-page bookmarks, listed in _page_number order. Type 0 rows carry
 * content-wide page and asset values, read by findAssetId and findLatestPageId. Inserts and
 * updates run inside a transaction on the database passed to the constructor. Deletes and queries
 * run outside one, and the caller must close any cursor that is returned.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * ブックマークデータアクセスオブジェクト
 */
public class SqliteBookmarkDao implements BookmarkDao {

	/**
	 * データベース
	 */
	private SQLiteDatabase database = null;

	/**
	 * コンストラクタ
	 * @param database SQLiteDatabaseインスタンス
	 */
	public SqliteBookmarkDao(SQLiteDatabase database) {
		// The handle is used as given and is never opened or closed here, so its lifetime belongs
		// to the caller.
		this.database = database;
	}

	@Override
	public int deleteByContentId(String contentId) {

		String whereClause = "_content_id = ?";
		String[] whereArgs = new String[] { contentId };

		return database.delete("bookmarks", whereClause, whereArgs);
	}

	@Override
	public int deleteAll() {

		String whereClause = null;
		String[] whereArgs = null;

		return database.delete("bookmarks", whereClause, whereArgs);
	}

	@Override
	public Cursor queryByContentId(String contentId) {

		String[] columns = new String[] { "_id", "_content_id", "_page_id", "_page_number", "_page_image",
				"_asset_id", "_type", "_label", "_comment", "_device_type", "_validity",
				"_update_date", "_registration_date" };

		// Only type 1 rows are returned, so the content's type 0 rows never show up in this list.
		String selection = "_content_id = ? AND _type = ?";
		String[] selectionArgs = new String[] { contentId, String.valueOf(1) };

		return database.query("bookmarks", columns, selection, selectionArgs, null, null, "_page_number ASC");
	}

	@Override
	public String findAssetId(String contentId) {

		String assetId = "";

		String[] columns = new String[] { "_asset_id" };
		String selection = "_content_id = ? AND _type = ?";
		String[] selectionArgs = new String[] { contentId, String.valueOf(0) };
		// Grouping by _type, which the selection fixes to 0, folds every matching row into at most
		// one result row, so moveToFirst reads a single _asset_id; with no type 0 row the empty
		// string is returned.
		String groupBy = "_type";

		Cursor cursor = database.query("bookmarks", columns, selection, selectionArgs, groupBy, null, null);
		if (cursor.moveToFirst()) {
			assetId = cursor.getString(cursor.getColumnIndexOrThrow("_asset_id"));
		}
		cursor.close();

		return assetId;
	}

	@Override
	public long insert(Bookmark param) {

		long ret = 0;
		SQLiteStatement stmt = null;

		// If a bind or executeInsert throws, setTransactionSuccessful is skipped and
		// endTransaction in finally rolls back, while the exception still reaches the caller.
		database.beginTransaction();
		try {
			String sql = "INSERT INTO bookmarks (_content_id, _page_id, _page_number, _page_image, _asset_id, _type, _label, _comment, _device_type, _validity, _update_date, _registration_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

			stmt = database.compileStatement(sql);
			stmt.bindString(1, param.getContentId());
			stmt.bindString(2, param.getPageId());
			// getPageNumber, getType and getEnabled return Integer, so a null value unboxes into a
			// NullPointerException here; the String getters pass through StringUtils.nullToEmpty
			// first.
			stmt.bindLong(3, param.getPageNumber());
			stmt.bindString(4, param.getPageImage());
			stmt.bindString(5, param.getAssetId());
			stmt.bindLong(6, param.getType());
			stmt.bindString(7, param.getLabel());
			stmt.bindString(8, param.getComment());
			stmt.bindString(9, param.getDeviceType());
			stmt.bindLong(10, param.getEnabled());
			stmt.bindString(11, param.getUpdateDate());
			stmt.bindString(12, param.getRegistrationDate());
			// executeInsert gives the new row id, or -1 when the insert fails without throwing.
			ret = stmt.executeInsert();
			database.setTransactionSuccessful();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			database.endTransaction();
		}

		return ret;
	}

	@Override
	public Cursor queryByContentAndPage(String contentId, String pageId) {

		String[] columns = new String[] { "_id", "_content_id", "_page_id", "_page_number", "_page_image",
				"_asset_id", "_type", "_label", "_comment", "_device_type", "_validity",
				"_update_date", "_registration_date" };

		String selection = "_content_id = ? AND _page_id = ? AND _type = ?";
		String[] selectionArgs = new String[] { contentId, pageId, String.valueOf(1) };

		return database.query("bookmarks", columns, selection, selectionArgs, null, null, "_page_number ASC");
	}

	@Override
	public long update(Bookmark param) {

		int ret = 0;

		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// Comparing the Integer type with 0 unboxes it, so a null type throws. For type 0 with
			// contentId "A" and pageId "p5", every type 0 row of A gets page p5 plus the new
			// number and asset. Any other type changes only device, validity and update date on
			// rows matching content, page and type.
			if (param.getType() == 0) {
				values.put("_page_id", param.getPageId());
				values.put("_page_number", param.getPageNumber());
				values.put("_asset_id", param.getAssetId());

				String whereClause = "_content_id = ? AND _type = ?";
				String[] whereArgs = new String[] { param.getContentId(), String.valueOf(param.getType()) };

				ret = database.update("bookmarks", values, whereClause, whereArgs);
			} else {
				values.put("_device_type", param.getDeviceType());
				values.put("_validity", param.getEnabled());
				values.put("_update_date", param.getUpdateDate());

				String whereClause = "_content_id = ? AND _page_id = ? AND _type = ?";
				String[] whereArgs = new String[] { param.getContentId(), param.getPageId(), String.valueOf(param.getType()) };

				ret = database.update("bookmarks", values, whereClause, whereArgs);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return ret;
	}

	@Override
	public int deleteByContentAndType(String contentId, int type) {

		String whereClause = "_content_id = ? AND _type = ?";
		String[] whereArgs = new String[] { contentId, String.valueOf(type) };

		return database.delete("bookmarks", whereClause, whereArgs);
	}

	@Override
	public String findLatestPageId(String contentId) {

		String pageId = "";

		String[] columns = new String[] { "_page_id" };
		String selection = "_content_id = ? AND _type = ?";
		String[] selectionArgs = new String[] { contentId, String.valueOf(0) };
		// With _id DESC, moveToFirst reads the type 0 row with the largest _id; the empty string
		// is returned when none exists.
		String orderBy = "_id DESC";

		Cursor cursor = database.query("bookmarks", columns, selection, selectionArgs, null, null, orderBy);
		if (cursor.moveToFirst()) {
			pageId = cursor.getString(cursor.getColumnIndexOrThrow("_page_id"));
		}
		cursor.close();

		return pageId;
	}

}
