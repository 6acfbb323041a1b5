/*
 * Tests ViewerManager from the shelf side against the stub server. openViewer fetches the issue's
 * descriptor, reports through its callback and starts MrswActivityMain for a result. deleteCache
 * then removes the issue's home. startDownload fetches the issue's files while reporting progress,
 * and onResult reports the final code. Both tests load the catalog first, so issue001 can be
 * looked up.
 */
package jp.co.dalvozo.newsstand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import app.callbacks.IntAndStringCallback;
import app.server.ServerApiTest;
import app.store.AppStore;
import cache.PageStore;
import jp.co.dalvozo.library.MrswActivityMain;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerManagerTest {

    /** Waits for a value, letting the main looper's clock run meanwhile. */
    private static Integer await(AtomicReference<Integer> value) throws InterruptedException {
        // Polls up to 500 times, each time sleeping 10 ms and advancing the main looper's clock by
        // 10 ms so both background work and delayed main-thread callbacks can run; returns null if
        // nothing arrived within about five seconds.
        for (int i = 0; i < 500 && value.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return value.get();
    }

    @Test
    public void readFetchesTheIssueFromTheServerAndOpensTheViewer() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            AtomicReference<Integer> opened = new AtomicReference<>();
            ViewerManager manager = AppApplication.getViewerManager();

            // openViewer returns 0 at once, and the callback later delivers 1.
            assertEquals(0, manager.openViewer(shelf, 10001, AppStore.getInstance().getIssue("issue001"), false, opened::set));
            assertEquals("the loader reports the viewer open", Integer.valueOf(1), await(opened));

            Intent viewer = shadowOf(shelf).getNextStartedActivityForResult().intent;
            assertEquals(MrswActivityMain.class.getName(), viewer.getComponent().getClassName());
            assertEquals("issue001", viewer.getStringExtra("CONTENT_ID"));
            // The issue home is files/issues/issue001; the descriptor must be there and its hash
            // "i1" recorded in PageStore.
            File home = new File(shelf.getFilesDir(), "issues/issue001");
            assertTrue(new File(home, "issue.xml").exists());
            assertEquals("its hash is kept in the cache", "i1", PageStore.getHash(shelf, "issue001", "issue.xml"));

            // deleteCache returns 0 and removes the whole home directory.
            assertEquals(0, manager.deleteCache("issue001"));
            assertTrue(!home.exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadFetchesEveryFileOfTheIssueWithProgress() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            AtomicReference<Integer> done = new AtomicReference<>();
            AtomicReference<Integer> lastProgress = new AtomicReference<>();
            ViewerManager manager = AppApplication.getViewerManager();
            // startDownload returns 0 right away; onDetail keeps only the latest loaded count, and
            // onResult stores the final code that await waits for.
            assertEquals(0, manager.startDownload(AppStore.getInstance().getIssue("issue001"), false, new IntAndStringCallback() {
                @Override
                public void onDetail(int total, int loaded, String text) {
                    lastProgress.set(loaded);
                }

                @Override
                public void onResult(int result) {
                    done.set(result);
                }
            }));
            assertEquals(Integer.valueOf(0), await(done));
            // The last progress value must be above zero, and the third page's image must exist
            // under the issue home once the download reports 0.
            assertTrue(lastProgress.get() > 0);
            assertTrue(manager.isDownloaded("issue001"));
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/issue001/pages/p3.png").exists());
        } finally {
            server.stop();
        }
    }
}
