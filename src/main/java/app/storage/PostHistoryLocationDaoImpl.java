/*
 * Reads and writes viewer location rows in the postHistoryLocation table, keyed by book id, issue
 * id and viewer mode. insertLocation first removes every row for the same book and issue, whatever
 * its mode, and then inserts, with both steps in one transaction.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class PostHistoryLocationDaoImpl implements PostHistoryLocationDao {
	private SQLiteDatabase database = null;
	
	PostHistoryLocationDaoImpl(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Selection arguments are strings, so viewerMode is passed as its decimal text, for example 2
	 * becomes "2". The extra columns are not returned.
	 */
	@Override
	public Cursor queryLocation(String bookId, String issueId,
			int viewerMode) {
		String[] columns = {
				"_id",
				"_book_id",
				"_issue_id",
				"_viewer_mode",
		};
		String selection = "_book_id = ? AND _issue_id = ? AND _viewer_mode = ?";
		String[] selectionArgs = {
				bookId,
				issueId,
				viewerMode + ""
		};
		return database.query("postHistoryLocation", 
				columns, selection, selectionArgs, null, null, null);
	}

	@Override
	public long insertLocation(PostHistoryLocation postHistoryLocation) {
		long id = -1;
		SQLiteStatement statement = null;
		database.beginTransaction();
		try {
			// Deleting by book and issue only means that saving one viewer mode removes rows saved
			// under other modes for the same issue.
			deleteLocation(postHistoryLocation.getBookId(),
					postHistoryLocation.getIssueId());
			String sql = "INSERT INTO postHistoryLocation (_book_id, _issue_id, _viewer_mode, _extra_string1, _extra_integer1) VALUES (?, ?, ?, ?, ?);";
			statement = database.compileStatement(sql);
			statement.bindString(1, postHistoryLocation.getBookId());
			statement.bindString(2, postHistoryLocation.getIssueId());
			statement.bindLong(3, postHistoryLocation.getViewerMode());
			statement.bindString(4, postHistoryLocation.getExtraString());
			statement.bindLong(5, postHistoryLocation.getExtraInteger());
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

	/**
	 * Returns the number of rows removed; when called from insertLocation it runs inside that
	 * transaction.
	 */
	public int deleteLocation(String bookId, String issueId) {
		String whereClause = "_book_id = ? AND _issue_id = ?";
		String[] whereArgs = {bookId, issueId};
		return database.delete("postHistoryLocation",  
				whereClause, whereArgs);
	}

}
