/*
 * Drives three screens: the bookmark list built from pages marked in the viewer, the help screen
 * showing the terms loaded from the stub server, and a coupon row whose menu shows its code in a
 * toast. Two recursive helpers, find and containsText, search a view hierarchy depth first, so the
 * tests locate views by type or text instead of by layout id. The first two tests start the stub
 * server and stop it in finally. Their waits are bounded polls that sleep and advance the main
 * looper, so work on other threads and the UI updates posted from it both get to run.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import app.server.ServerApiTest;
import app.store.AppStore;
import jp.co.dalvozo.library.PageViewerTest;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.PageJumpsTest;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import jp.co.dalvozo.newsstand.feature.coupon.CouponActivity;

@RunWith(RobolectricTestRunner.class)
public class BookmarksAndHelpTest {

    @Test
    public void pagesBookmarkedInTheViewerAreListedByTheirNumberAndOpenTheViewerThere() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            // The catalog load is asserted before the viewer opens, so a bad stub file fails here
            // and not later inside the viewer.
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            // The reader marks the first page in the viewer, follows its link to p3 and marks that too.
            MrswActivityMain page = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            shadowOf(page).clickMenuItem(ViewResourceIds.menuBookmark);
            PageJumpsTest.tapLink(PageJumpsTest.shownPage(page), 0);
            shadowOf(page).clickMenuItem(ViewResourceIds.menuBookmark);
            BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
            ShelfScreensTest.idle();
            // A RecyclerView only has child rows after it is measured and laid out, so
            // getChildAt(0) and getChildAt(1) below depend on the list passing through laidOut.
            RecyclerView list = ShelfScreensTest.laidOut(find(bookmarks.getWindow().getDecorView(), RecyclerView.class));
            assertEquals(2, list.getAdapter().getItemCount());
            android.view.ViewGroup cell = (android.view.ViewGroup) list.getChildAt(0);
            // Child 1 of each row is read as its title. The rows are expected in the order the
            // pages were marked: p.1 first, then p.3.
            assertEquals("Salon Special p.1", ((TextView) cell.getChildAt(1)).getText());
            assertEquals("Salon Special p.3", ((TextView) ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(1)).getText());

            // Set before the click, so the launch of the viewer from the row runs with external
            // storage reported as mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            cell.performClick();
            Intent viewer = ShelfScreensTest.awaitStarted(bookmarks);
            assertNotNull("the viewer opens", viewer);
            // Only the target class of the started intent is checked, not which page it asks for.
            assertEquals(MrswActivityMain.class.getName(), viewer.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** The first view of that type in the hierarchy, depth first. */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void helpShowsTheTermsFromTheServer() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadAuxContents("stubs/server/data/config.json"));
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            boolean shown = false;
            // Up to 300 rounds, each a 10 ms sleep plus 10 ms of main-looper time. The server
            // fetch and the UI update it posts both progress, and the loop ends on the first
            // match.
            for (int i = 0; i < 300 && !shown; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                shown = containsText(help.getWindow().getDecorView(), "End-user licence agreement");
            }
            assertTrue(shown);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth first like find, but it matches any TextView whose text contains the phrase. The
     * phrase can therefore sit inside a longer block of terms.
     */
    private static boolean containsText(android.view.View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (containsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aCouponRowShowsItsCodeFromItsMenu() throws Exception {
        // This test starts no stub server; the count of 5 is what the activity lists without one
        // running.
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        ShelfScreensTest.idle();
        RecyclerView list = ShelfScreensTest.laidOut(find(coupons.getWindow().getDecorView(), RecyclerView.class));
        assertEquals(5, list.getAdapter().getItemCount());
        // The third row is used. Its own text_code view is later compared with the toast, so the
        // test does not depend on which code that row carries.
        android.view.View row = list.getChildAt(2);
        row.performClick();
        ShelfScreensTest.idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the row opens its menu", popup);
        android.widget.ListView items = find(popup.getContentView(), android.widget.ListView.class);
        // The popup's list is measured and laid out by hand at 500 by 500 so that getChildAt(0)
        // has an item view. performItemClick then picks position 0, the first menu entry.
        items.measure(0, 0);
        items.layout(0, 0, 500, 500);
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals(((TextView) row.findViewById(jp.ractive.lesnouvellesesthetiques.R.id.text_code)).getText().toString(),
                ShadowToast.getTextOfLatestToast());
    }
}
