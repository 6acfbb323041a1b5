/*
 * Robolectric tests that drive the app's shelf, back-issue details, purchase, download, cover and
 * deep-link screens against a content server, and provide helpers that the other screen tests
 * reuse. Most tests start the server, reach the shelf through MainActivityTest, then click views
 * and follow each started Intent by asserting its component and its "bundle" extra, often building
 * the next activity from that same Intent. Network and image work finishes off the test thread, so
 * steps are interleaved with idle(), awaitStarted() or ServerApiTest.await() to let background
 * results reach the main looper before anything is asserted. Each started server is stopped in a
 * finally block so that a failing assertion does not leave it running for the next test.
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import app.core.Preferences;
import app.server.ServerApi;
import app.server.ServerApiTest;
import app.purchase.PurchaseRequest;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import app.settings.InfoDialogFragment;
import app.model.Issue;
import app.storage.AppStorage;
import app.storage.PurchaseUtils;
import java.io.File;
import jp.co.dalvozo.newsstand.feature.banner.BannerBrowserActivity;
import jp.co.dalvozo.newsstand.feature.bookmark.BookmarksActivity;
import app.store.AppStore;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.WidgetProvider;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconActivity;
import jp.co.dalvozo.newsstand.feature.cover.CoverImageActivity;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;
import jp.co.dalvozo.viewer.PageJumpsTest;
import jp.ractive.lesnouvellesesthetiques.R;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShelfScreensTest {

    /**
     * Alternates 10 ms of real sleep with 10 ms of main-looper time thirty times, about 300 ms in
     * all. Work posted from background threads then gets a chance to land on the main looper and
     * run, where a single idle would miss tasks posted after it returns.
     */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lays a list out on a tall screen so that its rows exist. */
    public static RecyclerView laidOut(RecyclerView list) {
        // The exact 1080 by 4000 px specs force the RecyclerView to bind rows. Without measure and
        // layout the list has no children and getChildAt returns null; the tall height lets
        // several rows, such as child 0 and child 1, exist at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The next activity started with a component, skipping system intents. */
    public static Intent nextStarted(Activity activity) {
        Intent next;
        // Drains the shadow's queue of started activities and discards intents without a
        // component, returning null once the queue is empty. Each call consumes what it reads, so
        // a later call sees only later starts.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Waits for the next activity started with a component, as one that a background step starts. */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent started = null;
        // Polls up to 500 times with a 10 ms sleep plus 10 ms of looper time each, about 10 s at
        // most, and returns null if nothing with a component was started by then, so callers
        // assert non-null.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            started = nextStarted(activity);
        }
        return started;
    }

    public static View page(ViewPager pager, int position) {
        // Casts the adapter's item at that position to Fragment and returns its view, so it only
        // works for pagers whose items are fragments that have already created their views.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    public static <T extends Activity> T open(Class<T> type, Bundle args) throws InterruptedException {
        // Tests in this file read a screen's arguments from the "bundle" extra of the intents it
        // starts, so open() passes args the same way. setup() brings the activity to resumed and
        // visible, and idle() lets its asynchronous loading finish before the caller inspects
        // views.
        T activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("bundle", args)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void shelfHasItsTabsTheLatestCardOffersTrialAndABackNumberOpensItsDetails() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MainActivity activity = MainActivityTest.startToShelf();
            idle();
            ViewPager pager = activity.findViewById(R.id.view_viewpager);
            // Index 0 is the shelf, 1 the latest issues, and 2 and 3 are the two category pages,
            // with Beauty at 2.
            assertEquals("shelf, latest and one tab per category", 4, pager.getAdapter().getCount());
            assertEquals("Beauty", pager.getAdapter().getPageTitle(2));
            assertEquals("the start shows the latest tab", 1, pager.getCurrentItem());

            // Child 0 of the laid-out Latest list is the newest issue's card.
            View latestCard = laidOut((RecyclerView) page(pager, 1).findViewById(R.id.widget_recyclerview)).getChildAt(0);
            assertEquals("Spring Issue", ((TextView) latestCard.findViewById(R.id.text_title)).getText());
            TextView sub = latestCard.findViewById(R.id.button_action_sub);
            assertEquals("a paid issue not owned offers its trial", activity.getString(R.string.action_read_trial), sub.getText());
            assertEquals(View.VISIBLE, latestCard.findViewById(R.id.button_action_purchase).getVisibility());

            RecyclerView latest = (RecyclerView) page(pager, 1).findViewById(R.id.widget_recyclerview);
            // Scrolling to the last adapter position and laying out again must bind that footer
            // row; a null holder would mean the list cannot reach its end.
            latest.scrollToPosition(latest.getAdapter().getItemCount() - 1);
            assertNotNull("the Latest tab scrolls to its footer", laidOut(latest).findViewHolderForAdapterPosition(latest.getAdapter().getItemCount() - 1));
            // Returns the Latest list to its first row, so it is left as the start showed it.
            latest.scrollToPosition(0);
            laidOut(latest);

            RecyclerView banners = laidOut((RecyclerView) page(pager, 1).findViewById(R.id.widget_recyclerview_recommend));
            assertTrue("the recommend carousel shows the catalog's books", banners.getAdapter().getItemCount() > 0);
            // Two neighbours: one book opens in the app's browser, the other outside.
            banners.getChildAt(0).findViewById(R.id.image_recommend).performClick();
            // nextStarted skips any started intent that has no component, so the first started
            // intent that has one must be the in-app browser.
            banners.getChildAt(1).findViewById(R.id.image_recommend).performClick();
            Intent browser = nextStarted(activity);
            assertEquals(BannerBrowserActivity.class.getName(), browser.getComponent().getClassName());
            // The tap log is written to banner_tap.json under AppStorage's file path.
            assertTrue("the tap is logged", new File(AppStorage.getFilePath("banner_tap.json")).exists());

            // Switching to the page and idling lets the Beauty page create its view before page()
            // fetches it.
            pager.setCurrentItem(2);
            idle();
            RecyclerView beauty = laidOut((RecyclerView) page(pager, 2).findViewById(R.id.widget_recyclerview));
            // Child 1 of the Beauty list is the issue002 card; its details screen receives the
            // issue id through the bundle extra.
            beauty.getChildAt(1).performClick();
            Intent details = nextStarted(activity);
            assertEquals(BackIssueDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("issue002", details.getBundleExtra("bundle").getString("issueId"));

            pager.setCurrentItem(0);
            idle();
            // The bookmarks action is clicked while the Shelf page is current.
            shadowOf(activity).clickMenuItem(R.id.action_bookmarks);
            assertEquals("the shelf's bar opens the bookmarks", BookmarksActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void backIssueDetailsLeadToTheIssuesArticlesAndAnArticlesDetails() throws Exception {
        // Loads the catalog file straight into the AppStore singleton, so this test starts no
        // server.
        assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
        Bundle args = new Bundle();
        args.putString("parentName", "Beauty");
        args.putString("categoryId", "beauty");
        args.putString("issueId", "issue003");
        // issue003 in Beauty is the paid issue that is not owned, so its sub button offers the
        // trial.
        BackIssueDetailsActivity details = open(BackIssueDetailsActivity.class, args);
        assertEquals(details.getString(R.string.action_read_trial), ((TextView) details.findViewById(R.id.button_action_sub)).getText());

        details.findViewById(R.id.image_cover).performClick();
        Intent cover = nextStarted(details);
        assertEquals("the cover opens large", CoverImageActivity.class.getName(), cover.getComponent().getClassName());
        // The cover screen receives the cover's relative path under the bundle's url key.
        assertEquals("covers/issue003.png", cover.getBundleExtra("bundle").getString("url"));

        RecyclerView articles = laidOut(details.findViewById(R.id.widget_recyclerview));
        // Child 0 of the details list carries the see-more button that opens the issue's full
        // article list.
        articles.getChildAt(0).findViewById(R.id.button_see_more).performClick();
        Intent list = nextStarted(details);
        assertEquals(ArticleListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("see more carries the issue", "issue003", list.getBundleExtra("bundle").getString("issueId"));

        // Opens the article list with exactly the bundle the details screen sent, so what it shows
        // depends only on that handoff.
        ArticleListActivity listScreen = open(ArticleListActivity.class, list.getBundleExtra("bundle"));
        RecyclerView grid = laidOut(listScreen.findViewById(R.id.widget_recyclerview));
        assertEquals("both articles of the issue", 2, grid.getAdapter().getItemCount());
        // Child 1 is the second article, and its position 1 travels as "index" to the article
        // details screen.
        grid.getChildAt(1).performClick();
        Intent article = nextStarted(listScreen);
        assertEquals(ArticleDetailsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getBundleExtra("bundle").getInt("index"));
        ArticleDetailsActivity articleScreen = open(ArticleDetailsActivity.class, article.getBundleExtra("bundle"));
        assertEquals("an article not owned offers its purchase", articleScreen.getString(R.string.action_purchase),
                ((TextView) articleScreen.findViewById(R.id.button_action_main)).getText());
    }

    @Test
    public void readOnAFreeBackIssueOpensTheViewerWhoseBookInfoNamesTheApp() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            // config.json is loaded as auxiliary content in addition to the catalog before the
            // details screen opens.
            assertTrue(AppStore.getInstance().loadAuxContents("stubs/server/data/config.json"));
            Bundle args = new Bundle();
            // issue001 in Salon is free, so the sub button reads Read rather than offering a
            // trial.
            args.putString("parentName", "Salon");
            args.putString("categoryId", "salon");
            args.putString("issueId", "issue001");
            BackIssueDetailsActivity details = open(BackIssueDetailsActivity.class, args);
            TextView read = details.findViewById(R.id.button_action_sub);
            assertEquals(details.getString(R.string.action_read), read.getText());
            // External storage is reported as mounted before Read is pressed; the viewer is then
            // started from a background step, so awaitStarted polls for it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            read.performClick();
            Intent viewer = awaitStarted(details);
            assertNotNull("the viewer opens", viewer);
            assertEquals(MrswActivityMain.class.getName(), viewer.getComponent().getClassName());
            assertEquals("issue001", viewer.getStringExtra("CONTENT_ID"));

            // The viewer is built from the very intent the details screen started, so it opens the
            // book named by its CONTENT_ID extra.
            MrswActivityMain reader = Robolectric.buildActivity(MrswActivityMain.class, viewer).setup().get();
            // Drawer item 702 brings up the InfoDialogFragment, whose view shows the app name and
            // the application id checked below.
            PageJumpsTest.tapDrawerItem(reader, 702);
            View info = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(InfoDialogFragment.TAG)).getView();
            assertEquals(reader.getString(R.string.app_name), ((TextView) info.findViewById(R.id.aboutAppName)).getText().toString());
            assertEquals("jp.ractive.lesnouvellesesthetiques", ((TextView) info.findViewById(R.id.aboutUid)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadOnAnOwnedIssueFetchesItAndTheDetailsDropTheButton() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            Issue issue = AppStore.getInstance().getIssue("issue001");
            // State 1 marks issue001 as owned for this test, which makes the detail screen offer
            // Download.
            PurchaseUtils.setState(issue, 1);
            Bundle args = new Bundle();
            args.putString("issueId", "issue001");
            ShelfDetailActivity details = open(ShelfDetailActivity.class, args);
            View download = details.findViewById(R.id.button_action_sub);
            assertEquals(details.getString(R.string.action_download), ((TextView) download).getText());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            download.performClick();
            // Polls for up to about 10 s until the viewer manager reports the download, then idles
            // once more so the screen's refresh after the download runs before the visibility
            // check.
            for (int i = 0; i < 500 && !AppApplication.getViewerManager().isDownloaded("issue001"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            idle();
            assertTrue(AppApplication.getViewerManager().isDownloaded("issue001"));
            assertEquals("refreshed after the download", View.GONE, details.findViewById(R.id.button_action_sub).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** Ticks or unticks a category in the Shelf tab's filter and answers the filter with the button. */
    private static void filter(MainActivity main, String category, int button) throws InterruptedException {
        // Opens the filter dialog from the shelf's menu and idles, so its DialogFragment has been
        // added before it is looked up by tag.
        shadowOf(main).clickMenuItem(R.id.action_filter_settings);
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFilterSettings")).getDialog();
        ListView categories = dialog.getListView();
        // Clicks every row whose text equals the category, toggling its tick; with no match
        // nothing is toggled and the button still closes the dialog.
        for (int i = 0; i < categories.getCount(); i++) {
            if (category.equals(categories.getItemAtPosition(i).toString())) {
                categories.performItemClick(null, i, i);
            }
        }
        dialog.getButton(button).performClick();
        // Idling after the button lets the shelf apply the new filter before the caller checks it.
        idle();
    }

    @Test
    public void getOnAFreeIssueShowsItOnTheShelfAtOnceAndItStaysOwnedThroughDownloadRestoreAndASecondStart() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MainActivity main = MainActivityTest.startToShelf();
            idle();
            ViewPager pager = main.findViewById(R.id.view_viewpager);
            // Page 3 is the Salon category, whose first card is the free issue001.
            pager.setCurrentItem(3);
            idle();
            laidOut((RecyclerView) page(pager, 3).findViewById(R.id.widget_recyclerview)).getChildAt(0).performClick();
            Intent request = nextStarted(main);
            // The details screen is built from the intent the shelf started, and its result is
            // handed back with receiveResult; this is the path by which the shelf learns of the
            // new purchase.
            BackIssueDetailsActivity details = Robolectric.buildActivity(BackIssueDetailsActivity.class, request).setup().get();
            details.findViewById(R.id.button_action_main).performClick();
            shadowOf(main).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            idle();
            RecyclerView shelf = laidOut((RecyclerView) page(pager, 0).findViewById(R.id.widget_recyclerview));
            assertEquals("the shelf shows it at once", 1, shelf.getAdapter().getItemCount());

            pager.setCurrentItem(0);
            idle();
            // OK with Salon unticked leaves the shelf empty, so the list is hidden; Cancel on the
            // next toggle keeps Salon unticked, and a further OK ticks it back.
            filter(main, "Salon", DialogInterface.BUTTON_POSITIVE);
            assertEquals("the filter's OK takes its category off the shelf at once", View.GONE, shelf.getVisibility());
            filter(main, "Salon", DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Cancel changes nothing", View.GONE, shelf.getVisibility());
            filter(main, "Salon", DialogInterface.BUTTON_POSITIVE);
            assertEquals("ticked again, it is back at once", View.VISIBLE, shelf.getVisibility());
            // Laid out again now that it is visible, so child 0 exists for the click.
            shelf = laidOut(shelf);

            shelf.getChildAt(0).performClick();
            ShelfDetailActivity owned = Robolectric.buildActivity(ShelfDetailActivity.class, nextStarted(main)).setup().get();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            owned.findViewById(R.id.button_action_sub).performClick();
            // await polls until the supplier returns non-null; mapping false to null makes it wait
            // for the download instead of returning FALSE at once.
            assertEquals(Boolean.TRUE, ServerApiTest.await(() -> AppApplication.getViewerManager().isDownloaded("issue001") ? Boolean.TRUE : null));

            // The reader's other account bought the paid back issue; the reader picks it in the settings.
            Preferences.getInstance().setAccount("other@example.com");
            // The purchase of issue002 is registered while the other account is current; bought
            // receives the callback's value and await waits until it is set.
            AtomicReference<Boolean> bought = new AtomicReference<>();
            ServerApi.registerPurchase("issue002", new PurchaseRequest("inapp", "sku.issue002", "pkg", "free", 1L, 0, "Free_SingleProduct", ""), bought::set);
            assertTrue(ServerApiTest.await(bought::get));
            // Switches back to the reader's account and adds the other one to the device's
            // AccountManager so that the settings' account picker can offer it.
            Preferences.getInstance().setAccount("reader@example.com");
            shadowOf(AccountManager.get(main)).addAccount(new Account("other@example.com", "com.google"));
            ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_item_settings, 0);
            Intent settingsRequest = nextStarted(main);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsRequest).setup().get();
            settings.findViewById(R.id.layout_purchase_account).performClick();
            idle();
            View picker = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DialogSelectAccount")).getView();
            ((Spinner) picker.findViewById(R.id.config_spinner_purchase_account)).setSelection(1);
            picker.findViewById(R.id.button_setup).performClick();
            assertEquals("another account ends the settings", Activity.RESULT_OK, shadowOf(settings).getResultCode());
            shadowOf(main).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
            // Ten rounds of idle, about 3 s, give the restore that follows the account change time
            // to finish.
            for (int i = 0; i < 10; i++) {
                idle();
            }
            assertEquals("the shelf restores that account's purchases", 16, PurchaseUtils.getState("issue002"));
            assertEquals("still taken after a restore", 1, PurchaseUtils.getState("issue001"));

            // startAgain starts the main screen a second time; both the ownership and the download
            // must survive it.
            MainActivity again = MainActivityTest.startAgain(main);
            assertEquals("and after a second start", 1, PurchaseUtils.getState("issue001"));
            assertTrue(AppApplication.getViewerManager().isDownloaded("issue001"));
            ViewPager shelves = again.findViewById(R.id.view_viewpager);
            RecyclerView ownedAgain = laidOut((RecyclerView) page(shelves, 0).findViewById(R.id.widget_recyclerview));
            assertEquals(2, ownedAgain.getAdapter().getItemCount());
            // Both owned issues are now on the shelf; only issue001 was downloaded, so its cache
            // bar must show 100 and the other one 0.
            for (int i = 0; i < 2; i++) {
                String title = ((TextView) ownedAgain.getChildAt(i).findViewById(R.id.text_title)).getText().toString();
                int progress = ((ProgressBar) ownedAgain.getChildAt(i).findViewById(R.id.progressbar_cache)).getProgress();
                assertEquals(title + " shows its download", title.equals(AppStore.getInstance().getIssue("issue001").getTitle()) ? 100 : 0, progress);
            }
        } finally {
            server.stop();
        }
    }

    /** The bitmap an image view shows once its image has loaded. */
    private static Bitmap shown(ImageView view) throws InterruptedException {
        // Polls until the view holds a BitmapDrawable, so an image still loading, or any drawable
        // of another type, keeps it waiting.
        return ServerApiTest.await(() -> view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null);
    }

    @Test
    public void theCoversAndBannersTheServerServesShowOnTheShelfTheCoverScreenAndTheWidget() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            // A cover widget is placed before the shelf starts; its view is checked later for the
            // latest issue's cover.
            int widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(WidgetProvider.class, R.layout.widget_cover);
            MainActivity activity = MainActivityTest.startToShelf();
            idle();
            ViewPager pager = activity.findViewById(R.id.view_viewpager);
            ImageView latestCover = laidOut((RecyclerView) page(pager, 1).findViewById(R.id.widget_recyclerview)).getChildAt(0).findViewById(R.id.image_cover);
            assertNotNull("the Latest card shows the served cover", shown(latestCover));
            RecyclerView banners = laidOut((RecyclerView) page(pager, 1).findViewById(R.id.widget_recyclerview_recommend));
            assertNotNull(shown(banners.getChildAt(0).findViewById(R.id.image_recommend)));
            View widgetView = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget);
            assertNotNull("the widget shows the latest cover", shown(widgetView.findViewById(R.id.widget_cover)));

            latestCover.performClick();
            CoverImageActivity cover = Robolectric.buildActivity(CoverImageActivity.class, nextStarted(activity)).setup().get();
            // The cover screen's image view is the root view of its CoverImageFragment.
            assertNotNull("the cover screen shows it large", shown((ImageView) cover.getSupportFragmentManager().findFragmentByTag("CoverImageFragment").getView()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deepLinksOpenTheBeaconScreenAndTheLicenceThatBackLeavesForTheShelf() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MainActivity activity = MainActivityTest.startToShelf();
            idle();
            // The deep link is delivered as a new intent to the activity that is already running.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("newsstand://openBeaconView")));
            idle();
            assertEquals(BeaconActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("newsstand://openEulaView")));
            assertNotNull("the licence shows", MainActivityTest.waitFor(activity, "EulaFragment"));
            // Back must pop the licence fragment rather than finish the activity, leaving
            // MainFragment visible.
            activity.onBackPressed();
            idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("EulaFragment"));
            assertFalse("back returns to the shelf", activity.isFinishing());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainFragment").isVisible());
        } finally {
            server.stop();
        }
    }

    @Test
    public void readTrialOnThePaidLatestIssueOpensTheViewerOnItsTrialPages() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MainActivity activity = MainActivityTest.startToShelf();
            idle();
            ViewPager pager = activity.findViewById(R.id.view_viewpager);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Child 0 of the Latest list is the paid issue003; its sub button is the trial action.
            laidOut((RecyclerView) page(pager, 1).findViewById(R.id.widget_recyclerview)).getChildAt(0).findViewById(R.id.button_action_sub).performClick();
            Intent viewer = awaitStarted(activity);
            assertNotNull("the viewer opens", viewer);
            assertEquals("issue003", viewer.getStringExtra("CONTENT_ID"));
            MrswActivityMain trial = Robolectric.buildActivity(MrswActivityMain.class, viewer).setup().get();
            // pages() returns the viewer's page container, whose item count is the number of pages
            // the trial opened with.
            assertEquals("the trial has its one page", 1, PageJumpsTest.pages(trial).getItemCount());
        } finally {
            server.stop();
        }
    }
}
