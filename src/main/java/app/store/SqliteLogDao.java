/*
 * Stores log entries in the SQLite table logs and reads them back per content ID in insertion
 * order, by _id ASC. Construction first makes sure the _lang column exists, adding it with ALTER
 * TABLE when it is absent. Both queryByContentId and insert name that column, so they depend on
 * this check having run.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

/**
 * ログ用データアクセスオブジェクト
 */
public class SqliteLogDao implements LogDao {

	/**
	 * データベース
	 */
	private SQLiteDatabase database = null;

	/**
	 * コンストラクタ
	 * @param database SQLiteDatabaseインスタンス
	 */
	public SqliteLogDao(SQLiteDatabase database) {
		this.database = database;
		ensureColumn("logs", "_lang", "TEXT", "");
	}

	/**
	 * テーブルに指定カラムが無ければ追加する
	 */
	private void ensureColumn(String table, String column, String type, String defaultValue) {
		boolean exists = false;
		Cursor c = database.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int nameIndex = c.getColumnIndexOrThrow("name");
			while (c.moveToNext()) {
				if (TextUtils.equals(c.getString(nameIndex), column)) {
					exists = true;
					break;
				}
			}
		} finally {
			c.close();
		}
		if (!exists) {
			// A null defaultValue adds the column with no DEFAULT clause; otherwise the value is
			// wrapped in double quotes.
			String def = (defaultValue != null) ? " DEFAULT \"" + defaultValue + "\"" : "";
			database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + def);
		}
	}

	@Override
	public int deleteByContentId(String contentId) {

		String whereClause = "_content_id = ?";
		String[] whereArgs = new String[] { contentId };

		return database.delete("logs", whereClause, whereArgs);
	}

	@Override
	public int deleteAll() {

		String whereClause = null;
		String[] whereArgs = null;

		return database.delete("logs", whereClause, whereArgs);
	}

	@Override
	public Cursor queryByContentId(String contentId) {

		String[] columns = new String[] { "_id", "_content_id", "_is_trial", //
				"_date", "_action_code", "_type_code", //
				"_page_range", "_info", "_lang" };

		String selection = "_content_id = ?";
		String[] selectionArgs = new String[] { contentId };

		return database.query("logs", columns, selection, selectionArgs, null, null, "_id ASC");
	}

	@Override
	public long insert(LogEntry param) {

		long ret = 0;

		SQLiteStatement stmt = null;
		database.beginTransaction();
		try {
			String sql = "INSERT INTO logs (_content_id, _is_trial, _date, _action_code, _type_code, _page_range, _info, _lang) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

			stmt = database.compileStatement(sql);
			// The String fields of LogEntry start as null and must each be set before insert.
			// bindString rejects null with IllegalArgumentException, and the transaction then
			// rolls back.
			stmt.bindString(1, param.getContentId());
			stmt.bindLong(2, param.getIsTrial());
			stmt.bindString(3, param.getDate());
			stmt.bindLong(4, param.getActionCode());
			stmt.bindLong(5, param.getTypeCode());
			stmt.bindString(6, param.getPageRange());
			stmt.bindString(7, param.getInfo());
			stmt.bindString(8, param.getLang());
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

}
