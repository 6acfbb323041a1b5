/*
 * Callback for an issue's finished search results and for a changed text position.
 */
package app.search;

import java.util.ArrayList;

public interface ResultsListener {
    public void onResultsReady(String issueId, ArrayList<SearchResult> results);
    public void onPositionChanged(int textPosition);
}
