package app.tasks;

import android.os.AsyncTask;

import search.SearchResult;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps the given text in a single search result in the background.
 */
public class SingleResultTask extends AsyncTask< Void, Void, List< SearchResult>> {
    /**
     * Called on the main thread with the one-element result list.
     */
    public interface ResultCallback {
        void onResults(List<SearchResult> results);
    }

    private ResultCallback   callback;
    private String           text;

    public SingleResultTask(ResultCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    private static List<SearchResult> buildResults(String text) {
        List<SearchResult> results = new LinkedList<>();
        // The result always has id 1 and an empty second field and wraps the given text unchanged,
        // null included.
        results.add(new SearchResult( 1, "", text));
        return results;
    }

    @Override
    protected List<SearchResult> doInBackground(Void... params) {
        return buildResults( text);
    }

    @Override
    protected void onPostExecute(List<SearchResult> result) {
        // The callback must be non-null; unlike the other tasks, there is no null check here.
        callback.onResults( result);
    }

}
