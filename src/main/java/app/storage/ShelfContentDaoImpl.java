/*
 * Stores ShelfContent rows in the shelfContentsTable7 table, keyed by book id and issue id.
 * insertContent replaces any existing row for that pair by deleting and then inserting inside one
 * transaction. The query methods return cursors over the same nine columns, filtered by the pair,
 * by book, or by book and purchase type.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

class ShelfContentDaoImpl implements ShelfContentDao {
	private SQLiteDatabase database = null;
	
	ShelfContentDaoImpl(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public long insertContent(ShelfContent shelfContent) {
		long id = -1;
		SQLiteStatement statement = null;
		database.beginTransaction();
		try {
			// Runs inside the transaction, so if the insert fails the delete rolls back with it
			// and the old row survives.
			deleteContent(shelfContent.getBookId(), shelfContent.getIssueId());
			String sql = 
					"INSERT INTO shelfContentsTable7 (_book_id, _issue_id, _cache_date, _release_date, _last_read_date, _last_access_date, _purchase_type, _favorite) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
			statement = database.compileStatement(sql);
			// bindString needs non-null values, which the ShelfContent getters supply by turning
			// null into empty strings.
			statement.bindString(1, shelfContent.getBookId());
			statement.bindString(2, shelfContent.getIssueId());
			statement.bindString(3, shelfContent.getCacheDate());
			statement.bindString(4, shelfContent.getReleaseDate());
			statement.bindString(5, shelfContent.getLastReadDate());
			statement.bindString(6, shelfContent.getLastAccessDate());
			statement.bindLong(7, shelfContent.getPurchaseType());
			statement.bindLong(8, shelfContent.getFavoriteFlag());
			id = statement.executeInsert();
			database.setTransactionSuccessful();
		} finally {
			if (statement != null) {
				statement.close();
			}
			database.endTransaction();
		}
		return id;
	}

	@Override
	public int deleteContent(String bookId, String issueId) {
		String whereClause = "_book_id = ? AND _issue_id = ?";
		String[] whereArgs = { bookId, issueId };
		return database.delete("shelfContentsTable7", 
				whereClause, whereArgs);
	}
	
	@Override
	public Cursor queryContent(String bookId, String issueId) {
		String[] columns = {
				ShelfContent._ID,
				"_book_id",
				"_issue_id",
				"_cache_date",
				"_release_date",
				"_last_read_date",
				"_last_access_date",
				"_purchase_type",
				"_favorite",
		};
		String selection = "_book_id = ? AND _issue_id = ?";
		String[] selectionArgs = { bookId, issueId };
		return database.query("shelfContentsTable7", 
				columns, selection, selectionArgs, null, null, null);
	}

	/**
	 * orderSequence is appended right after the column name, so it must carry its own leading
	 * space. For example, orderBy "_release_date" with " DESC" gives "_release_date DESC,
	 * _issue_id DESC", and an empty orderBy gives just "_issue_id DESC". _issue_id always breaks
	 * ties in the same direction.
	 */
	@Override
	public Cursor queryContentsSorted(String bookId, String orderBy,
			String orderSequence) {
		String[] columns = {
				ShelfContent._ID,
				"_book_id",
				"_issue_id",
				"_cache_date",
				"_release_date",
				"_last_read_date",
				"_last_access_date",
				"_purchase_type",
				"_favorite",
		};
		String selection = "_book_id = ?";
		String[] selectionArgs = { bookId };
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(orderBy)) {
			sb.append(orderBy).append(orderSequence).append(", ");
		}
		sb.append("_issue_id").append(orderSequence);
		return database.query("shelfContentsTable7", 
				columns, selection, selectionArgs, null, null, sb.toString());
	}

	@Override
	public Cursor queryContentsByPurchaseType(String bookId, int purchaseType) {
		String[] columns = {
				ShelfContent._ID,
				"_book_id",
				"_issue_id",
				"_cache_date",
				"_release_date",
				"_last_read_date",
				"_last_access_date",
				"_purchase_type",
				"_favorite",
		};
		String selection = "_book_id = ? AND _purchase_type = ?";
		// The int is sent as its decimal text, for example 1 becomes "1".
		String[] selectionArgs = { bookId, purchaseType + "" };
		return database.query("shelfContentsTable7", 
				columns, selection, selectionArgs, null, null, null);
	}
	
}
