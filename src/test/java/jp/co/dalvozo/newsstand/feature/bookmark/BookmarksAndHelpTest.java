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
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import jp.co.dalvozo.library.ContentDataset;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.ViewerDataset;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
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
    public void aPageBookmarkedInTheViewerIsListedAndOpensTheViewerThere() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            // The reader marks the first page in the viewer.
            File home = Files.createTempDirectory("book").toFile();
            for (String name : new String[]{"issue.xml", "filelist.json"}) {
                Files.copy(Paths.get("stubs/server/data/issues/issue001", name), new File(home, name).toPath());
            }
            Intent open = new Intent(RuntimeEnvironment.getApplication(), MrswActivityMain.class)
                    .putExtra("CONTENT_ID", "issue001")
                    .putExtra("DATASET_CONTENT", new ContentDataset("issue001", server.baseUrl() + "issues/issue001",
                            home.getPath(), "Salon Special", "ja", false))
                    .putExtra("DATASET_VIEWER", new ViewerDataset(false, true, 1));
            MrswActivityMain page = Robolectric.buildActivity(MrswActivityMain.class, open).setup().get();
            shadowOf(page).clickMenuItem(ViewResourceIds.menuBookmark);
            BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
            ShelfScreensTest.idle();
            RecyclerView list = ShelfScreensTest.laidOut(findList(bookmarks.getWindow().getDecorView()));
            assertEquals(1, list.getAdapter().getItemCount());
            android.view.ViewGroup cell = (android.view.ViewGroup) list.getChildAt(0);
            assertEquals("Salon Special p.1", ((TextView) cell.getChildAt(1)).getText());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            cell.performClick();
            Intent viewer = null;
            for (int i = 0; i < 500 && viewer == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                viewer = ShelfScreensTest.nextStarted(bookmarks);
            }
            assertNotNull("the viewer opens", viewer);
            assertEquals(MrswActivityMain.class.getName(), viewer.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    private static android.widget.ListView findListView(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findListView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView findList(android.view.View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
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
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        ShelfScreensTest.idle();
        RecyclerView list = ShelfScreensTest.laidOut(findList(coupons.getWindow().getDecorView()));
        assertEquals(5, list.getAdapter().getItemCount());
        android.view.View row = list.getChildAt(2);
        row.performClick();
        ShelfScreensTest.idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the row opens its menu", popup);
        android.widget.ListView items = findListView(popup.getContentView());
        items.measure(0, 0);
        items.layout(0, 0, 500, 500);
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals(((TextView) row.findViewById(jp.ractive.lesnouvellesesthetiques.R.id.text_code)).getText().toString(),
                ShadowToast.getTextOfLatestToast());
    }
}
