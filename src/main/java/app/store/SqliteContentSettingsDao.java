/*
 * Persists ContentSettings in the SQLite table content_settings, keyed by content ID plus content
 * format type. insert replaces any rows with the same pair inside one transaction. Each query
 * returns the same nine columns, newest first by _id DESC, so a caller reading the first row gets
 * the latest entry. deleteByContentAndFormat is public and also used by insert, and the shared
 * database handle is never closed here.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * コンテンツ情報用Dataアクセスオブジェクト
 */
public class SqliteContentSettingsDao implements ContentSettingsDao {

	/**
	 * データベース
	 */
	private SQLiteDatabase database = null;

	/**
	 * コンストラクタ
	 * @param database SQLiteDatabaseインスタンス
	 */
	public SqliteContentSettingsDao(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public int deleteByContentId(String contentId) {
		String whereClause = "_content_id = ?";
		String[] whereArgs = new String[] { contentId };
		return database.delete("content_settings", whereClause, whereArgs);
	}

	@Override
	public int deleteAll() {
		String whereClause = null;
		String[] whereArgs = null;
		return database.delete("content_settings", whereClause, whereArgs);
	}

	@Override
	public Cursor queryByContentId(String contentId) {

		String[] columns = new String[] { //
		"_id", //
				"_content_id", //
				"_url", //
				"_file_size", //
				"_file_count_max", //
				"_file_count_progress", //
				"_issue_hash", //
				"_loading_type", //
				"_content_format_type" }; //

		// One content ID can have rows for several formats, so this cursor may hold one row per
		// format, newest first.
		String orderBy = "_id DESC";
		String selection = "_content_id = ?";
		String[] selectionArgs = new String[] { contentId };

		return database.query("content_settings", columns, selection, selectionArgs, null, null, orderBy);
	}

	@Override
	public Cursor queryAll() {

		String[] columns = new String[] { //
		"_id", //
				"_content_id", //
				"_url", //
				"_file_size", //
				"_file_count_max", //
				"_file_count_progress", //
				"_issue_hash", //
				"_loading_type", //
				"_content_format_type" }; //
		String orderBy = "_id DESC";
		// With no selection, every row of the table is returned, again newest first.
		return database.query("content_settings", columns, null, null, null, null, orderBy);
	}

	@Override
	public Cursor queryByContentAndFormat(String contentId, int contentFormatType) {

		String[] columns = new String[] { //
		"_id", //
				"_content_id", //
				"_url", //
				"_file_size", //
				"_file_count_max", //
				"_file_count_progress", //
				"_issue_hash", //
				"_loading_type", //
				"_content_format_type" }; //

		String orderBy = "_id DESC";
		String selection = "_content_id = ? AND _content_format_type = ?";
		// The int format is bound as its decimal string, for example 2 becomes "2".
		String[] selectionArgs = new String[] { contentId, String.valueOf(contentFormatType) };

		return database.query("content_settings", columns, selection, selectionArgs, null, null, orderBy);
	}

	@Override
	public long insert(ContentSettings param) {
		long ret = 0;
		SQLiteStatement stmt = null;
		database.beginTransaction();
		try {
			// getContentFormatType returns Integer and is unboxed into the int parameter, so a
			// null format throws before anything is deleted. The delete and the insert share the
			// transaction, so a failed insert keeps the old row.
			deleteByContentAndFormat(param.getContentId(), param.getContentFormatType());
			stmt = database.compileStatement("INSERT INTO content_settings (_content_id, _url, _file_size, _file_count_max, _file_count_progress, _issue_hash, _loading_type, _content_format_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			stmt.bindString(1, param.getContentId());
			stmt.bindString(2, param.getUrl());
			// The Long and Integer getters are unboxed for bindLong, and the URL and hash go to
			// bindString, which rejects null. Every field must therefore be set, and a throw here
			// rolls back the earlier delete.
			stmt.bindLong(3, param.getFileSize());
			stmt.bindLong(4, param.getFileCountMax());
			stmt.bindLong(5, param.getFileCountProgress());
			stmt.bindString(6, param.getIssueHash());
			stmt.bindLong(7, param.getLoadingType());
			stmt.bindLong(8, param.getContentFormatType());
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

	/**
	 * コンテンツIDとContentFormatTypeに該当する全データを削除
	 * @param contentId コンテンツID
	 * @param contentFormatType contentFormatType
	 * @return 削除した行数
	 */
	public int deleteByContentAndFormat(String contentId, int contentFormatType) {
		String whereClause = "_content_id = ? AND _content_format_type = ?";
		String[] whereArgs = new String[] { contentId, String.valueOf(contentFormatType) };
		return database.delete("content_settings", whereClause, whereArgs);
	}

}
