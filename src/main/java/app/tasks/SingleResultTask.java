/*
 * Wraps one text in a one-element list of ResultPage on a background thread and passes it to
 * ResultCallback.onResults on the main thread. The page is built with an empty string as its first
 * argument and 1 as its third. onPostExecute calls the callback without a null check.
 */
package app.tasks;

import android.os.AsyncTask;

import app.search.SearchResult.ResultPage;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps the given text in a single search result in the background.
 */
public class SingleResultTask extends AsyncTask< Void, Void, List< ResultPage>> {
    public interface ResultCallback {
        void onResults(List<ResultPage> results);
    }

    private ResultCallback   callback;
    private String           text;

    public SingleResultTask(ResultCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    private static List<ResultPage> buildResults(String text) {
        List<ResultPage> results = new LinkedList<>();
        results.add(new ResultPage("", text, 1));
        return results;
    }

    @Override
    protected List<ResultPage> doInBackground(Void... params) {
        return buildResults( text);
    }

    @Override
    protected void onPostExecute(List<ResultPage> result) {
        callback.onResults( result);
    }

}
