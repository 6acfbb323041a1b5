/*
 * Declares insert, delete and query operations on shelf rows keyed by book id and issue id,
 * including sorted and purchase-type listings.
 */
package app.storage;

import android.database.Cursor;

interface ShelfContentDao {
	long insertContent(ShelfContent content);
	int deleteContent(String bookId, String issueId);
	Cursor queryContent(String bookId, String issueId);
	Cursor queryContentsSorted(String bookId, String orderBy, 
			String orderSequence);
	Cursor queryContentsByPurchaseType(String bookId, int purchaseType);
}
