/*
 * Checks that a store search for a word runs to completion against the stub server and lists only
 * the one matching issue. The query is submitted through the SearchView in the action bar. The
 * test then polls the searchState of the first fragment, advancing the main looper each round, and
 * reads its results once the state is Completion.
 */
package jp.co.dalvozo.newsstand.feature.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.SearchView;

import java.time.Duration;

import app.server.ServerApiTest;
import app.store.AppStore;
import jp.ractive.lesnouvellesesthetiques.R;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void storeSearchAsksTheServerIssueByIssueAndListsTheMatches() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true);
            SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
            SearchView searchView = activity.findViewById(R.id.actionbar_search_view);
            // Passing true submits the query as well as filling the field, which is what starts
            // the search.
            searchView.setQuery("colour", true);

            BaseSearchFragment store = (BaseSearchFragment) activity.getSupportFragmentManager().getFragments().get(0);
            // Up to 500 rounds of a 10 ms sleep plus 10 ms of main-looper time, so server replies
            // and the UI work they post both proceed. The assertion after the loop reports a
            // search that never completed.
            for (int i = 0; i < 500 && store.searchState != BaseSearchFragment.SearchState.Completion; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            assertEquals(BaseSearchFragment.SearchState.Completion, store.searchState);
            assertEquals("only the sample issue has the word", 1, store.results.size());
            assertEquals("issue001", store.results.get(0).getIssueId());
        } finally {
            server.stop();
        }
    }
}
