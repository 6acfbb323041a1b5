/*
 * Scans every text entry of a SearchResults for a case-insensitive query on a background thread
 * and builds one HighlightItem per hit. Hits are sent to BookLoadCallback.onLoaded in batches: one
 * each time the BookReader page index changes between consecutive hits, and one at the end. Each
 * batch pairs a section id with a copy of the distinct page ids seen; entryList itself is passed
 * and then cleared after the call returns. onLoaded runs on the worker thread, while the final
 * status goes to onProgress on the main thread.
 */
package app.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.util.Pair;

import app.search.HighlightItem;
import app.search.SearchItem;
import app.util.StringUtils;
import app.bitmap.BookReader;
import app.book.BookInfo;
import app.book.SearchResults;
import app.callbacks.BookLoadCallback;

import java.util.ArrayList;

/** Searches the text entries for a query in the background and reports the hits grouped by section.
 */
public class SearchTask extends AsyncTask< Object, Void, Integer> {
    private final String                 query;
    private final BookLoadCallback callback;
    private final SearchResults  source;
    private final BookReader lookup;

    public SearchTask( String query, SearchResults source, BookReader lookup,
                       BookLoadCallback callback) {
        this.query = query;
        this.source = source;
        this.lookup = lookup;
        this.callback = callback;
    }

    private void reportResult( Integer item) {
        if ( callback != null) {
            callback.onProgress( item);
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if( params.length > 0) {
            // Matching uses this argument; the constructor's query is only stored in each
            // SearchItem.
            String                        query        = (String) params[0];

            ArrayList<String>             idList       = new ArrayList<>();
            ArrayList<HighlightItem>      entryList    = new ArrayList<>();

            BookInfo.PageInfo.PageSpread.PageImage    pageImage;

            int                        secPos   = -1;
            int                        lastPos;

            // Batches follow the iteration order of getEntries().values(). A hit on a page index
            // seen earlier, but not just before, opens a new batch rather than rejoining the old
            // one.
            for( SearchResults.SearchHit entry: source.getEntries().values()) {
                if( isCancelled()) {
                    return -10000;
                }
                // Newlines are replaced before matching, and HighlightItem gets this replaced
                // text, so index and endIndex point into it.
                String      text = StringUtils.replaceNewlines(entry.getText());
                if( !TextUtils.isEmpty( text)) {
                    lastPos = 0;
                    // lastPos moves to one past each hit's start, so overlapping hits are counted;
                    // "aa" in "aaa" gives hits at 0 and 1. A miss sets lastPos to the end, which
                    // ends the loop.
                    while( lastPos < text.length()) {
                        if( isCancelled()) {
                            return -10000;
                        }
                        int     index;
                        if( (index = text.toLowerCase().indexOf( query.toLowerCase(), lastPos)) >= 0) {
                            // For example, a match at 5 for "cat" gives endIndex 8, one past the
                            // last matched character.
                            int           endIndex    = index + query.length();
                            String        page        = entry.getPage();
                            String        region      = entry.getRegion();
                            int           curPos      = lookup.getPageIndex(page);

                            pageImage = lookup.getItemById(page);

                            // Hits whose page has no PageImage are skipped without changing the
                            // current batch or secPos.
                            if( pageImage == null) {
                                lastPos = index+1;
                                continue;
                            }

                            // secPos is -1 until the first kept hit. When this hit's page index
                            // differs from the previous one, the pending batch is sent under the
                            // previous section's id.
                            if( secPos != -1 && secPos != curPos) {
                                String      secId = lookup.getSectionId( secPos);
                                callback.onLoaded( new Pair< >( secId, new ArrayList<>( idList)), entryList);
                                entryList.clear();
                                idList.clear();
                            }
                            // Keeps each page id only once per batch.
                            if( !idList.contains(page)) {
                                idList.add(page);
                            }
                            SearchItem startCue = new SearchItem();

                            startCue.setQuery(this.query);
                            startCue.setSideIndex( lookup.getSideIndex());
                            startCue.setPage(page);
                            startCue.setValue(lookup.getFieldValue(page, region));
                            startCue.setAttrValue(lookup.getAttrValue(page, region));
                            startCue.setPageNumber(pageImage.getPageNumber());
                            startCue.setSheetNumber(pageImage.getSheetNumber());
                            startCue.setStartIndex(index);
                            startCue.setEndIndex(endIndex);

                            entryList.add( new HighlightItem( query, text, index, endIndex, startCue));
                            lastPos = index + 1;
                            secPos = curPos;
                        } else {
                            lastPos = text.length();
                        }
                    }
                }
            }

            // Sends the last batch. secPos is set by then, because entryList only gains items in
            // the same step that sets it.
            if( !entryList.isEmpty()) {
                String      secId = lookup.getSectionId( secPos);
                callback.onLoaded( new Pair< >( secId, new ArrayList<>( idList)), entryList);
                entryList.clear();
                idList.clear();
            }

        }
        return 0;
    }

    @Override
    protected void onPostExecute( Integer index) {
        reportResult( index);
    }

    /**
     * Called instead of onPostExecute after cancellation, so onProgress receives -10000.
     */
    @Override
    protected void onCancelled() {
        reportResult(-10000);
        super.onCancelled();
    }

}
