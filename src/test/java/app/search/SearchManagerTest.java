/*
 * Downloads the sample issue from the stub server through the viewer manager, then searches it for
 * a word through the search manager. It checks the single hit's page, matched text and thumbnail
 * path. Both steps report through callbacks on the main looper, so a local await polls and
 * advances the looper between checks.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.callbacks.IntAndStringCallback;
import app.server.ServerApiTest;
import app.store.AppStore;
import jp.co.dalvozo.newsstand.app.AppApplication;
import search.SearchCallback;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchManagerTest {

    /**
     * Polls up to 500 times, each time sleeping 10 ms and advancing the main looper's clock by 10
     * ms, so delayed messages also run; it gives up after about five seconds and returns null if
     * nothing was set.
     */
    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return value.get();
    }

    @Test
    public void ownedSearchFindsTheWordInADownloadedIssue() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true);
            AtomicReference<Integer> downloaded = new AtomicReference<>();
            AppApplication.getViewerManager().startDownload(AppStore.getInstance().getIssue("issue001"), false, new IntAndStringCallback() {
                @Override
                public void onDetail(int total, int loaded, String text) {
                }

                @Override
                public void onResult(int result) {
                    downloaded.set(result);
                }
            });
            // Result code 0 marks a finished download; a null left by the timeout also fails here.
            assertEquals(Integer.valueOf(0), await(downloaded));

            AtomicReference<ArrayList> hits = new AtomicReference<>();
            AtomicReference<Integer> status = new AtomicReference<>();
            // The word is searched in lower case while the hit's matchText is "Colour", the
            // capitalised form in the issue's strings; the second argument is null.
            AppApplication.getSearchManager().searchIssue("issue001", null, "colour", new SearchCallback() {
                @Override
                public void onStatus(int code) {
                    status.set(code);
                }

                @Override
                public void onResult(String id, ArrayList result) {
                    hits.set(result);
                }
            });
            // Status 0 means the search ran through the issue; hits is read after it with no
            // separate wait.
            assertEquals("the issue is searched through", Integer.valueOf(0), await(status));
            assertEquals(1, hits.get().size());
            SearchResult hit = (SearchResult) hits.get().get(0);
            // The single hit is on page p2, the page of the strings entry p2_r2 whose text begins
            // with Colour.
            assertEquals("p2", hit.pageId);
            assertEquals("Colour", hit.matchText);
            assertEquals("its page thumbnail", "thumbs/p2.png", hit.pages.get(0).getPath());
        } finally {
            server.stop();
        }
    }
}
