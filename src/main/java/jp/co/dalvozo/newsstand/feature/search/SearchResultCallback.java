/*
 * Collects search results for OwnedSearchDetailsActivity and forwards them to its tabs. Each
 * onResultsReady batch goes straight to the list tab, is stored under the next page index and adds
 * to the match total. onPositionChanged then hands the collected pages to the thumbnail tab and,
 * after the platform's short animation time, posts the match-count toast.
 */
package jp.co.dalvozo.newsstand.feature.search;

import app.core.AppContextHolder;
import app.search.ResultsListener;
import app.search.SearchResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class SearchResultCallback implements ResultsListener {

    final OwnedSearchDetailsActivity activity;

    private int resultPageIndex;

    int matchCount;

    /**
     * Keys start at 0 and grow by one per batch, and LinkedHashMap keeps the batches in arrival
     * order.
     */
    private LinkedHashMap<Integer, ArrayList<SearchResult>> resultsByPage;

    SearchResultCallback(OwnedSearchDetailsActivity activity) {
        this.activity = activity;
        this.resultPageIndex = 0;
        this.matchCount = 0;
        this.resultsByPage = new LinkedHashMap<>();
    }

    @Override
    public void onPositionChanged(int position) {
        this.activity.pagerAdapter.updateThumbnails(this.resultsByPage);
        this.activity.viewPager.postDelayed(new MatchesFoundRunnable(this), AppContextHolder.getInstance().getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    @Override
    public void onResultsReady(String issueId, ArrayList<SearchResult> results) {
        // updateList receives only this batch, not the accumulated results.
        this.activity.pagerAdapter.updateList(results);
        this.resultsByPage.put(this.resultPageIndex, results);
        ++this.resultPageIndex;
        this.matchCount += results.size();
    }
}
