/*
 * Keeps one hash per content ID and file path in the SQLite table cachefiles. insert removes
 * earlier rows for the same pair and adds the new one in a single transaction, so after each
 * insert the pair has one row. The lookup orders by _id DESC, so the newest row comes first if
 * duplicates exist.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 *  キャッシュファイルデータアクセスオブジェクト
 */
public class SqliteCacheFileDao implements CacheFileDao {

	/**
	 * データベース
	 */
	private SQLiteDatabase database = null;

	/**
	 * コンストラクタ
	 * @param database SQLiteDatabaseインスタンス
	 */
	public SqliteCacheFileDao(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public int deleteByContentId(String contentId) {

		String whereClause = "_content_id = ?";
		String[] whereArgs = new String[] { contentId };

		return database.delete("cachefiles", whereClause, whereArgs);
	}

	@Override
	public int deleteAll() {

		String whereClause = null;
		String[] whereArgs = null;

		return database.delete("cachefiles", whereClause, whereArgs);
	}

	@Override
	public Cursor queryByContentAndFilePath(String contentId, String filePath) {

		String[] columns = new String[] { //
		"_id", //
				"_content_id", //
				"_file_path", //
				"_hash" //
		};

		String orderBy = "_id DESC";
		String selection = "_content_id = ? AND _file_path = ?";
		String[] selectionArgs = new String[] { contentId, filePath };

		return database.query("cachefiles", columns, selection, selectionArgs, null, null, orderBy);
	}

	@Override
	public long insert(String contentId, String filePath, String hash) {

		long ret = 0;
		SQLiteStatement stmt = null;

		database.beginTransaction();
		try {
			// The delete shares the transaction with the insert, so a failed insert also undoes
			// the delete and the old hash stays.
			deleteByContentAndFilePath(contentId, filePath);
			// None of the three arguments may be null, since bindString rejects null with
			// IllegalArgumentException.
			stmt = database.compileStatement("INSERT INTO cachefiles (_content_id, _file_path, _hash) VALUES (?, ?, ?);");
			stmt.bindString(1, contentId);
			stmt.bindString(2, filePath);
			stmt.bindString(3, hash);
			ret = stmt.executeInsert();
			database.setTransactionSuccessful();
			stmt.clearBindings();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			database.endTransaction();
		}

		// This runs after the transaction ends, including when executeInsert returned -1, but not
		// when an exception was thrown above.
		releaseMemory();

		return ret;
	}

	/**
	 * コンテンツIDとファイルパスに対応する全データを削除
	 * @param contentId コンテンツID
	 * @param filePath ファイルパス
	 * @return 削除した行数
	 */
	public int deleteByContentAndFilePath(String contentId, String filePath) {

		String whereClause = "_content_id = ? AND _file_path = ?";
		String[] whereArgs = new String[] { contentId, filePath };

		return database.delete("cachefiles", whereClause, whereArgs);
	}

	/**
	 * SQLiteが保持する不要なメモリを解放
	 * @return 解放したバイト数
	 */
	public int releaseMemory() {
		return SQLiteDatabase.releaseMemory();
	}
}
