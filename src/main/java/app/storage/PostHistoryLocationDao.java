/*
 * Post locations: a cursor lookup by book, issue and viewer mode, and an insert.
 */
package app.storage;

import android.database.Cursor;

interface PostHistoryLocationDao {
	Cursor queryLocation(String bookId, String issueId, int viewerMode);

	long insertLocation(PostHistoryLocation postHistoryLocation);
}
