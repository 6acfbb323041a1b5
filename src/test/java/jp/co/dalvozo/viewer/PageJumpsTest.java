/*
 * Robolectric tests of page jumps in the viewer: a swipe, table-of-contents and search entries
 * from the drawer, an in-page link, thumbnail taps, and a text link whose fetched file is shown in
 * a popup. Each test opens issue001 with PageViewerTest.openViewer against a server it starts,
 * waits with shownPage() until the current page's overlays are read, acts, then checks the page
 * container's current view number and, in some tests, the page that PageStore saved. Drawer
 * screens run through fromDrawer, which builds the screen from the viewer's for-result intent and
 * returns its result to the viewer.
 */
package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.search.SearchItem;
import app.server.ServerApiTest;
import cache.PageStore;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.MrswActivityNavigation;
import jp.co.dalvozo.library.MrswActivitySearch;
import jp.co.dalvozo.library.PageViewerTest;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageJumpsTest {

    public static PageContainerView pages(MrswActivityMain activity) {
        // The page container is taken to be the first child of the view whose id is pageContainer.
        return (PageContainerView) ((ViewGroup) activity.findViewById(ViewResourceIds.pageContainer)).getChildAt(0);
    }

    /** The page view the viewer shows, once its page is read. */
    public static BookPageView shownPage(MrswActivityMain activity) throws InterruptedException {
        PageContainerView pages = pages(activity);
        // Up to 300 rounds, each idling about 300 ms and then sleeping 10 ms, look for a child of
        // the first layer whose page index is the current one and whose overlays are set; if none
        // appears, the wait ends in an AssertionError.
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

    /**
     * Running before and after each test means no test starts with a page position that another
     * test saved for issue001.
     */
    @Before
    @After
    public void noPageSaved() {
        // The cache database is one static handle for every test in this JVM: no saved page is left over.
        PageStore.deleteContent(RuntimeEnvironment.getApplication(), "issue001");
    }

    private static void touch(View view, float x, float y, float toX, long duration) {
        // Sends a down, an optional move halfway, and an up, all at one y over duration ms; a tap
        // passes toX equal to x, so no move is sent. For example, touch(page, 250, 200, 50, 40)
        // moves to x 150 at 20 ms and lifts at x 50 at 40 ms, which is a leftward swipe.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (toX != x) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + duration / 2, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + duration, MotionEvent.ACTION_UP, toX, y, 0));
        // Idles the main looper for 500 ms so delayed tap or fling handling runs before the caller
        // checks the page.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Taps the centre of one of a page's links. */
    public static void tapLink(BookPageView page, int link) {
        Rect area = new Rect();
        // The overlay's rectangle is passed through the page view's transformRect before its
        // centre is taken, so the tap is sent in the view's coordinates.
        page.transformRect(area, page.overlays.get(link).getRect());
        touch(page, area.exactCenterX(), area.exactCenterY(), area.exactCenterX(), 50);
    }

    /** Taps an item of the viewer's drawer. */
    public static void tapDrawerItem(MrswActivityMain viewer, int itemId) throws InterruptedException {
        ListView drawer = viewer.findViewById(ViewResourceIds.drawerList);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Rows are built through the adapter to read their ids without needing them on screen;
            // every row whose id matches is clicked.
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (row.getId() == itemId) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
            }
        }
        ShelfScreensTest.idle();
    }

    /** Taps the viewer's drawer item and answers with the result the screen it starts leaves. */
    private static void fromDrawer(MrswActivityMain viewer, int itemId, Class<? extends Activity> type,
                                   ScreenUse use) throws Exception {
        tapDrawerItem(viewer, itemId);
        // The drawer screens are started for a result; keeping the request keeps its intent for
        // receiveResult below.
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, request.intent).setup().get();
        ShelfScreensTest.idle();
        use.accept(screen);
        ShelfScreensTest.idle();
        // The use must end the screen; its result code and intent then go back to the viewer as
        // though the screen had returned.
        assertTrue(screen.isFinishing());
        shadowOf(viewer).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShelfScreensTest.idle();
    }

    private interface ScreenUse {
        void accept(Activity screen) throws Exception;
    }

    /** The row of the screen's first list page that holds a search hit, once the search has found it. */
    private static View hitRow(Activity screen) throws InterruptedException {
        // Page 0 of the screen's pager holds the thumbnail list where search hits appear.
        RecyclerView list = ShelfScreensTest.page(screen.findViewById(ViewResourceIds.viewPager), 0)
                .findViewById(ViewResourceIds.thumbnailRecyclerView);
        // await repeats the layout and the scan until a row tagged with a SearchItem exists,
        // because the search fills the list only after the query is submitted.
        return ServerApiTest.await(() -> {
            ShelfScreensTest.laidOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).getTag() instanceof SearchItem) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
    }

    @Test
    public void aSwipeTurnsThePageAndTheReopenedViewerLandsOnIt() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            File home = PageViewerTest.bookHome();
            MrswActivityMain activity = PageViewerTest.openViewer(server, home);
            BookPageView first = shownPage(activity);
            // A leftward swipe from x 250 to 50 over 40 ms turns to page index 1, which PageStore
            // saves as p2.
            touch(first, 250, 200, 50, 40);
            assertEquals(1, pages(activity).getCurrentViewNumber());
            assertEquals("p2", PageStore.getPageImage(activity, "issue001"));

            // A second viewer on the same book home must open at the saved page.
            MrswActivityMain reopened = PageViewerTest.openViewer(server, home);
            assertEquals(1, shownPage(reopened).pageIndex);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTableOfContentsEntryJumpsToItsPage() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain activity = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            shownPage(activity);
            // Drawer item 502 starts the navigation screen; on its pager page 1, child 1 is the
            // entry for page index 1.
            fromDrawer(activity, 502, MrswActivityNavigation.class, screen -> {
                RecyclerView toc = ShelfScreensTest.laidOut(ShelfScreensTest.page(screen.findViewById(ViewResourceIds.viewPager), 1)
                        .findViewById(ViewResourceIds.recyclerView));
                toc.getChildAt(1).performClick();
            });
            assertEquals(1, pages(activity).getCurrentViewNumber());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSearchHitJumpsToItsPageAndHighlightsIt() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain activity = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            shownPage(activity);
            // Drawer item 101 starts the search screen; submitting the query and clicking the
            // first hit row ends it with a jump.
            fromDrawer(activity, 101, MrswActivitySearch.class, screen -> {
                SearchView query = screen.findViewById(ViewResourceIds.searchView);
                query.setQuery("care", true);
                hitRow(screen).performClick();
            });
            assertEquals(1, pages(activity).getCurrentViewNumber());
            // The page shown after the jump carries one highlight for the hit.
            assertEquals(1, shownPage(activity).highlights.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPageLinkJumpsToItsPage() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain activity = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            // Link 0 of the first page jumps to page index 2, which PageStore saves as p3.
            tapLink(shownPage(activity), 0);
            assertEquals(2, pages(activity).getCurrentViewNumber());
            assertEquals("p3", PageStore.getPageImage(activity, "issue001"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aThumbnailTapJumpsToThePageItShowsAndTheBarsLeaveThePageInSight() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain activity = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            shownPage(activity);
            // The pin button shows the bars; the bottom bar must take less than half the root
            // view's height so that the page stays in sight.
            activity.findViewById(ViewResourceIds.pinButton).performClick();
            ShelfScreensTest.idle();
            View bar = activity.findViewById(ViewResourceIds.bottomBar);
            assertTrue("the bottom bar takes " + bar.getHeight() + " px", bar.getHeight() < bar.getRootView().getHeight() / 2);

            // The thumbnail strip sits two levels inside the panel; its children are sorted by
            // left margin so that list position matches position on screen.
            ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(ViewResourceIds.thumbnailPanel)).getChildAt(0)).getChildAt(0);
            List<View> thumbnails = new ArrayList<>();
            for (int i = 0; i < strip.getChildCount(); i++) {
                thumbnails.add(strip.getChildAt(i));
            }
            thumbnails.sort(Comparator.comparingInt(v -> ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin));
            // Tapping thumbnails 1, 2 and then 0 checks a jump forward, a further one, and one
            // back to the start.
            for (int page : new int[]{1, 2, 0}) {
                View thumbnail = thumbnails.get(page);
                touch(thumbnail, thumbnail.getWidth() / 2f, thumbnail.getHeight() / 2f, thumbnail.getWidth() / 2f, 50);
                assertEquals(page, pages(activity).getCurrentViewNumber());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFetchedTextLinkShowsTheFilesTextAndKeepsItShown() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain activity = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            // Swipes to page index 1 first; on that page the link whose rectangle top is 150 is
            // the text link.
            touch(shownPage(activity), 250, 200, 50, 40);
            BookPageView page = shownPage(activity);
            for (int i = 0; i < page.overlays.size(); i++) {
                if (page.overlays.get(i).getRect().top == 150) {
                    tapLink(page, i);
                }
            }
            // The expected text is read from the served file and trimmed, as the popup's text is,
            // so leading and trailing whitespace does not matter.
            String note = new String(Files.readAllBytes(Paths.get("stubs/server/data/issues/issue001/articles/note.txt")), StandardCharsets.UTF_8).trim();
            ViewGroup overlays = activity.findViewById(ViewResourceIds.overlayContainer);
            // Waits for a shown ScrollView among the overlay children, then idles again so a popup
            // that hid itself soon after would fail the isShown check.
            ScrollView popup = ServerApiTest.await(() -> {
                for (int i = 0; i < overlays.getChildCount(); i++) {
                    if (overlays.getChildAt(i) instanceof ScrollView && overlays.getChildAt(i).isShown()) {
                        return (ScrollView) overlays.getChildAt(i);
                    }
                }
                return null;
            });
            ShelfScreensTest.idle();
            assertTrue("the popup stays shown", popup.isShown());
            assertEquals(note, ((TextView) popup.getChildAt(0)).getText().toString().trim());
        } finally {
            server.stop();
        }
    }
}
