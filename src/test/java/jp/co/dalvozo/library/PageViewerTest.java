/*
 * Opens the main viewer on the sample issue, with its pages served by the stub content server. It
 * checks what the viewer shows, how a failure dialog closes it, and that the help screen reached
 * from the drawer shows a page for each topic. Other test classes use bookHome and openViewer to
 * get a viewer in the same starting state.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.server.ServerApiTest;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.PageJumpsTest;
import jp.co.dalvozo.viewer.PageContainerView;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageViewerTest {

    /** A book home holding the sample issue's descriptor and file list, as after the open request. */
    public static File bookHome() throws Exception {
        // Only the descriptor and the file list are copied, so page images have to come from the
        // server; each call makes a fresh temporary directory, so downloads from one test do not
        // carry over to another.
        File home = Files.createTempDirectory("book").toFile();
        for (String name : new String[]{"issue.xml", "filelist.json"}) {
            Files.copy(Paths.get("stubs/server/data/issues/issue001", name), new File(home, name).toPath());
        }
        return home;
    }

    /** Opens the viewer on the sample issue in that home, its pages fetched from the stub server, with the features the stub configuration turns on. */
    public static MrswActivityMain openViewer(ContentServer server, File home) {
        // Defaults to the Japanese edition with read aloud on.
        return openViewer(server, home, "ja", true);
    }

    /** Opens the viewer on the sample issue's edition in a language, with or without read aloud. */
    public static MrswActivityMain openViewer(ContentServer server, File home, String language, boolean speech) {
        // The content URL points at the stub server's issue path while the home is local; the last
        // withFeatures flag carries the speech choice; the tweet server config takes its host from
        // the encoded authority of the server's base URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MrswActivityMain.class)
                .putExtra("CONTENT_ID", "issue001")
                .putExtra("DATASET_CONTENT", new ContentDataset("issue001", server.baseUrl() + "issues/issue001",
                        home.getPath(), "Salon Special", language, false))
                .putExtra("DATASET_VIEWER", new ViewerDataset(false, true, 1).withFeatures(true, true, true, true, speech)
                        .withTweetServer(new ServerConfig("issue001", "http", android.net.Uri.parse(server.baseUrl()).getEncodedAuthority())));
        // setup() takes the activity through create, start and resume, so the returned viewer
        // already has its views.
        return Robolectric.buildActivity(MrswActivityMain.class, intent).setup().get();
    }

    @Test
    public void theViewerShowsTheIssueAndFetchesThePagesItShows() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            File home = bookHome();
            MrswActivityMain activity = openViewer(server, home);

            ViewGroup pages = activity.findViewById(ViewResourceIds.pageContainer);
            assertTrue(pages.getChildAt(0) instanceof PageContainerView);
            // The sample issue has three pages, each shown on its own in portrait.
            assertEquals("portrait shows single pages", 3, ((PageContainerView) pages.getChildAt(0)).getItemCount());
            File thumbnail = new File(home, "thumbs/p1.png");
            // The thumbnail is written into the home only after an asynchronous fetch, so the test
            // waits for the file instead of checking once.
            assertEquals(Boolean.TRUE, ServerApiTest.await(() -> thumbnail.exists() ? Boolean.TRUE : null));

            DrawerLayout drawer = activity.findViewById(ViewResourceIds.drawerLayout);
            List<Integer> states = new ArrayList<>();
            // The listener records each drawer state change; seeing STATE_SETTLING is enough to
            // show the menu click started opening the drawer, without waiting for the animation to
            // end.
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerStateChanged(int state) {
                    states.add(state);
                }
            });
            shadowOf(activity).clickMenuItem(ViewResourceIds.menuDrawer);
            assertTrue("the toolbar's button opens the drawer", states.contains(DrawerLayout.STATE_SETTLING));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailureClosesTheViewerWithItsCodeForTheHost() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            File home = bookHome();
            MrswActivityMain activity = openViewer(server, home);
            // Idling lets the dialog fragment commit before the fragment list is searched for it.
            activity.showErrorDialog(-20210);
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof DialogFragment).findFirst().get();
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Pressing the positive button must finish the viewer with result code 1 and put the
            // error code into the result extras, from which the viewer manager reads -20210 back.
            assertTrue(activity.isFinishing());
            assertEquals(1, shadowOf(activity).getResultCode());
            assertEquals(-20210, AppApplication.getViewerManager().getResultCode(shadowOf(activity).getResultIntent().getExtras()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void eachHelpTopicShowsItsPage() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = openViewer(server, bookHome());
            // Drawer item 701 starts the help screen for a result; the same request intent is used
            // for both help instances below.
            PageJumpsTest.tapDrawerItem(viewer, 701);
            Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;
            // Left at once, before its first topic is chosen, the help screen chooses none.
            Robolectric.buildActivity(MrswActivityHelp.class, request).setup().pause().stop().destroy();
            ShelfScreensTest.idle();
            MrswActivityHelp help = Robolectric.buildActivity(MrswActivityHelp.class, request).setup().get();
            ShelfScreensTest.idle();
            ViewPager tabs = help.findViewById(ViewResourceIds.viewPager);
            Set<String> pages = new HashSet<>();
            // For each tab with a visible topic list, every row is clicked in turn and the
            // WebView's last URL checked; a tab without a list is checked once, for an h1 heading.
            for (int tab = 0; tab < tabs.getAdapter().getCount(); tab++) {
                View page = ShelfScreensTest.page(tabs, tab);
                RecyclerView topics = page.findViewById(ViewResourceIds.recyclerView);
                boolean listed = topics.getVisibility() == View.VISIBLE;
                for (int topic = 0; topic < (listed ? ShelfScreensTest.laidOut(topics).getAdapter().getItemCount() : 1); topic++) {
                    if (listed) {
                        topics.getChildAt(topic).performClick();
                    }
                    String url = shadowOf((WebView) page.findViewById(ViewResourceIds.webView)).getLastLoadedUrl();
                    String html;
                    try (InputStream in = help.getAssets().open(url.replace("file:///android_asset/", ""))) {
                        html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    String title = listed ? ((TextView) topics.getChildAt(topic).findViewById(ViewResourceIds.itemTitle)).getText().toString() : "<h1>";
                    assertTrue(url + " has its title", html.contains(title));
                    // Collected in a set, so a URL loaded by two topics counts once; nine distinct
                    // pages are expected in all.
                    pages.add(url);
                }
                if (listed) {
                    // One row high, the list no longer lays out the row chosen last when the first is tapped.
                    int row = topics.getChildAt(0).getHeight();
                    topics.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(row, View.MeasureSpec.EXACTLY));
                    topics.layout(0, 0, 1080, row);
                    topics.getChildAt(0).performClick();
                    // After the resize, tapping the first row must still load basic00.html.
                    assertTrue(shadowOf((WebView) page.findViewById(ViewResourceIds.webView)).getLastLoadedUrl().endsWith("basic00.html"));
                }
            }
            assertEquals("a page of its own for each topic: " + pages, 9, pages.size());
        } finally {
            server.stop();
        }
    }
}
