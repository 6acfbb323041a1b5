/*
 * Runs full-text searches over an issue's downloaded files and turns the hits into search results.
 * start builds a BookReader over issue.xml, loads strings.xml, and hands both to a SearchTask. The
 * task reports through a Collector, whose onLoaded converts each batch of HighlightItems into
 * SearchResults. The two entry points differ only in what the collector does with each batch and
 * with progress. running holds the started tasks so cancelAll can stop them.
 */
package search;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import java.io.File;
import java.util.ArrayList;

import app.bitmap.BitmapLoader2;
import app.bitmap.BookReader;
import app.book.BookInfo;
import app.book.SearchResults;
import app.callbacks.BookLoadCallback;
import app.search.HighlightItem;
import app.search.ResultsListener;
import app.search.SearchResult;
import app.store.AppStore;
import app.tasks.SearchTask;
import app.textsearch.SearchHit;
import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * Full-text search of downloaded issues: the viewer's in-book search over an issue's strings,
 * with each hit turned into a search result of that issue (page, thumbnail, text around it).
 */
public class SearchManager {
    /**
     * Tasks that have been started. Finished ones are pruned at the next start. The list is a
     * plain ArrayList with no locking.
     */
    private final ArrayList<SearchTask> running = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Searches one issue; the callback gets all its hits at the end, then the status. */
    public void searchIssue(final String issueId, String url, String words, final SearchCallback callback) {
        // Gathers hits across every onLoaded batch of this one search.
        final ArrayList<SearchResult> hits = new ArrayList<>();
        start(issueId, words, new Collector(issueId) {
            @Override
            void onResults(ArrayList<SearchResult> results) {
                hits.addAll(results);
            }

            @Override
            public void onProgress(int status) {
                // The accumulated list itself is handed over, not a copy, and only when it has
                // entries. The status always follows it. Each onProgress call passes the whole
                // list gathered so far again.
                if (!hits.isEmpty()) {
                    callback.onResult(issueId, hits);
                }
                callback.onStatus(status);
            }
        });
    }

    /** Searches one issue, handing on its hits a section at a time, then the end. */
    public void searchIssues(final String issueId, String url, String words, final ResultsListener listener) {
        start(issueId, words, new Collector(issueId) {
            @Override
            void onResults(final ArrayList<SearchResult> results) {
                // Each batch is posted to the main looper, so the listener hears batches on the UI
                // thread in the order they arrived. onProgress below is passed on directly, on
                // whatever thread calls it.
                mainHandler.post(() -> listener.onResultsReady(issueId, results));
            }

            @Override
            public void onProgress(int status) {
                listener.onPositionChanged(status);
            }
        });
    }

    public void cancelAll() {
        for (SearchTask task : running) {
            // cancel(false) asks each task to stop without interrupting a thread already running
            // it. The list is then emptied.
            task.cancel(false);
        }
        running.clear();
    }

    /** The hits of an issue as its search result: the list itself. */
    public ArrayList<SearchResult> buildSearchResult(ArrayList hits) {
        // Copies the raw list into a new typed ArrayList. The elements are not checked, so a
        // non-SearchResult element only fails when it is read as one.
        return new ArrayList<SearchResult>(hits);
    }

    private void start(String issueId, String words, Collector collector) {
        File folder = AppApplication.getViewerManager().getIssueDirectory(issueId);
        // The reader is stored on the collector before the task exists, because onLoaded needs it
        // to map page ids to images and page indices.
        collector.reader = new BookReader(issueId, new File(folder, "issue.xml").getPath(), 0);
        SearchResults strings = BitmapLoader2.loadLayout(new File(folder, "strings.xml").getPath(), 0);
        // When loadLayout returns null, an empty SearchResults is searched instead, so the task
        // never gets null.
        SearchTask task = new SearchTask(words, strings != null ? strings : new SearchResults(), collector.reader, collector);
        // Finished tasks are dropped before the new one is added, so the list keeps only tasks
        // that are pending or running.
        running.removeIf(done -> done.getStatus() == AsyncTask.Status.FINISHED);
        running.add(task);
        task.execute(words);
    }

    private abstract static class Collector implements BookLoadCallback {
        final String issueId;
        BookReader reader;

        Collector(String issueId) {
            this.issueId = issueId;
        }

        abstract void onResults(ArrayList<SearchResult> results);

        @Override
        public void onLoaded(Pair<String, ArrayList<String>> section, ArrayList<HighlightItem> items) {
            ArrayList<SearchResult> results = new ArrayList<>();
            // The spine is looked up once per batch. If the store has no such issue, this throws
            // NullPointerException.
            int spine = AppStore.getInstance().getIssue(issueId).getSpine();
            for (HighlightItem item : items) {
                String pageId = item.getSearchItem().getPage();
                BookInfo.PageInfo.PageSpread.PageImage image = reader.getItemById(pageId);
                ArrayList<SearchResult.ResultPage> pages = new ArrayList<>();
                // Each hit yields exactly one ResultPage: its page id, the thumbnail of that
                // page's image from the reader, and its page index.
                pages.add(new SearchResult.ResultPage(pageId, image.getThumbnail(), reader.getPageIndex(pageId)));
                // Prefix, text and suffix are turned into Strings. They are the text before, at
                // and after the hit.
                results.add(new SearchResult(issueId, new SearchHit(new SearchHit.Page(pageId, spine), pages,
                        item.getPrefix().toString(), item.getText().toString(), item.getSuffix().toString())));
            }
            onResults(results);
        }
    }
}
