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

import app.server.ServerApiTest;
import app.store.AppStore;
import jp.co.dalvozo.library.MrswActivityMain;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerManagerTest {

    @Test
    public void readFetchesTheIssueFromTheServerAndOpensTheViewer() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            AtomicReference<Integer> opened = new AtomicReference<>();
            ViewerManager manager = AppApplication.getViewerManager();

            assertEquals(0, manager.openViewer(shelf, 10001, AppStore.getInstance().getIssue("issue001"), false, opened::set));
            for (int i = 0; i < 500 && opened.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            assertEquals("the loader reports the viewer open", Integer.valueOf(1), opened.get());

            Intent viewer = shadowOf(shelf).getNextStartedActivityForResult().intent;
            assertEquals(MrswActivityMain.class.getName(), viewer.getComponent().getClassName());
            assertEquals("issue001", viewer.getStringExtra("CONTENT_ID"));
            File home = new File(shelf.getFilesDir(), "issues/issue001");
            assertTrue(new File(home, "issue.xml").exists());

            assertEquals(0, manager.deleteCache("issue001"));
            assertTrue(!home.exists());
        } finally {
            server.stop();
        }
    }
}
