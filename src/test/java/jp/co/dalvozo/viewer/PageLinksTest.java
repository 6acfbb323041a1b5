package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.server.ServerApiTest;
import cache.PageStore;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.PageViewerTest;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    static PageContainerView pages(MrswActivityMain activity) {
        return (PageContainerView) ((ViewGroup) activity.findViewById(ViewResourceIds.pageContainer)).getChildAt(0);
    }

    /** The page view the viewer shows, once its page is read. */
    static BookPageView shownPage(MrswActivityMain activity) throws InterruptedException {
        PageContainerView pages = pages(activity);
        for (int i = 0; i < 300; i++) {
            ShelfScreensTest.idle();
            ViewGroup layer = (ViewGroup) pages.getChildAt(0);
            for (int c = 0; c < layer.getChildCount(); c++) {
                BookPageView page = (BookPageView) layer.getChildAt(c);
                if (page.pageIndex == pages.getCurrentViewNumber() && page.overlays != null) {
                    return page;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no page shown");
    }

    @Before
    @After
    public void noPageSaved() {
        // The cache database is one static handle for every test in this JVM: no saved page is left over.
        PageStore.deleteContent(RuntimeEnvironment.getApplication(), "issue001");
    }

    private static void touch(View view, float x, float y, float toX, long duration) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (toX != x) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + duration / 2, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + duration, MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aSwipeTurnsThePageAndTheReopenedViewerLandsOnIt() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            File home = PageViewerTest.bookHome();
            MrswActivityMain activity = PageViewerTest.openViewer(server, home);
            BookPageView first = shownPage(activity);
            touch(first, 250, 200, 50, 40);
            assertEquals(1, pages(activity).getCurrentViewNumber());
            assertEquals("p2", PageStore.getPageImage(activity, "issue001"));

            MrswActivityMain reopened = PageViewerTest.openViewer(server, home);
            assertEquals(1, shownPage(reopened).pageIndex);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPageLinkJumpsToItsPage() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain activity = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            BookPageView first = shownPage(activity);
            Rect link = new Rect();
            first.transformRect(link, first.overlays.get(0).getRect());
            touch(first, link.exactCenterX(), link.exactCenterY(), link.exactCenterX(), 50);
            assertEquals(2, pages(activity).getCurrentViewNumber());
            assertEquals("p3", PageStore.getPageImage(activity, "issue001"));
        } finally {
            server.stop();
        }
    }
}
