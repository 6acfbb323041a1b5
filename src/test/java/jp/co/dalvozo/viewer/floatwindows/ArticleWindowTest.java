/*
 * Tests the floating article window, run under Robolectric, with each test starting a local
 * content server and stopping it in finally. The tests open the sample issue and tap its article
 * link, then check what follows: pages composed by the text engine, reading aloud through the
 * shadow TextToSpeech, voice data and font downloads, long-press copying and pinch-to-enlarge. The
 * viewer settings and the read-aloud manager are held in static fields that outlive a test, so
 * they are reset by reflection before each test. The saved content of issue001 is deleted both
 * before and after each test. Some helpers are public static so that other tests can share them.
 */
package jp.co.dalvozo.viewer.floatwindows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.server.ServerApiTest;
import app.settings.AlertDialogFragment;
import download.DownloadManager;
import cache.PageStore;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.PageViewerTest;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.Strings;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.ViewerSettings;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontManager;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.PageJumpsTest;
import stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ArticleWindowTest {

    @After
    public void noPageSaved() {
        PageStore.deleteContent(RuntimeEnvironment.getApplication(), "issue001");
    }

    /**
     * Sets a static field, even a private one, by reflection; the null target works only because
     * the field is static, and a renamed field fails here with NoSuchFieldException.
     */
    private static void hold(Class<?> type, String field, Object value) throws Exception {
        Field held = type.getDeclaredField(field);
        held.setAccessible(true);
        held.set(null, value);
    }

    /**
     * Each viewer runs in a process of its own, where the viewer settings are this app's and the
     * read-aloud manager starts empty. Robolectric keeps one process, so both are made so before
     * each test.
     */
    @Before
    public void newViewerProcess() throws Exception {
        noPageSaved();
        emptyViewerProcess();
    }

    /**
     * The cached settings instance is cleared first, so that getInstance builds a new one on the
     * application instead of returning the one from the last test; the manager's engine is then
     * emptied.
     */
    public static void emptyViewerProcess() throws Exception {
        hold(ViewerSettings.class, "instance", null);
        ViewerSettings.getInstance(RuntimeEnvironment.getApplication());
        hold(DownloadManager.class, "engine", null);
    }

    /** The read-aloud manager takes the session of the process's viewer. */
    public static void readAloudSession() throws Exception {
        // openArticle calls this only after the viewer has opened, so it stores the ReaderSettings
        // instance that exists at that point.
        hold(DownloadManager.class, "library", ReaderSettings.getInstance());
    }

    /** Opens an edition of the sample issue on p3 and taps its article link. */
    static MrswActivityMain openArticle(ContentServer server, String language, boolean speech) throws Exception {
        MrswActivityMain viewer = PageViewerTest.openViewer(server, PageViewerTest.bookHome(), language, speech);
        readAloudSession();
        // The shown page is looked up again before the second tap, because the first tap can
        // change which page is showing.
        PageJumpsTest.tapLink(PageJumpsTest.shownPage(viewer), 0);
        PageJumpsTest.tapLink(PageJumpsTest.shownPage(viewer), 0);
        return viewer;
    }

    /** The pages of the article window, once it has composed them. */
    private static ViewPager articlePages(MrswActivityMain viewer) throws InterruptedException {
        // Polls up to 50 rounds, idling between them, until a ViewPager appears anywhere in the
        // float container; null comes back if none does, and the callers then fail when they use
        // it.
        ViewGroup windows = viewer.findViewById(ViewResourceIds.floatContainer);
        ViewPager pager = null;
        for (int i = 0; i < 50 && pager == null; i++) {
            ShelfScreensTest.idle();
            pager = find(windows, ViewPager.class);
        }
        return pager;
    }

    /** Answers yes to the question dialog the screen shows. */
    public static void answerYes(FragmentActivity screen) {
        // Throws if no question dialog with that tag is showing; clicking the positive button is
        // the same as the reader pressing yes.
        AlertDialogFragment question = (AlertDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A depth-first, pre-order search that checks the view itself first and returns the first
     * match of the type, or null when the tree holds none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void onceReadAloudIsChosenATapOnASpanishArticleReadsItToItsEnd() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            // The shadow engine reports Spanish as available only once it is added here; without
            // it, reading aloud in es would not start.
            ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
            ViewerSettings settings = ViewerSettings.getInstance(RuntimeEnvironment.getApplication());
            settings.setSpeechHighlightEnabled(true, true);
            // In the default display mode the tap opens no article; the reader then chooses read aloud and taps again.
            MrswActivityMain viewer = openArticle(server, "es", true);
            assertEquals(0, ((ViewGroup) viewer.findViewById(ViewResourceIds.floatContainer)).getChildCount());
            // The display mode is switched after the first tap, so the second tap is the one that
            // opens the article and starts the reading.
            settings.setTextMode(2, true);
            PageJumpsTest.tapLink(PageJumpsTest.shownPage(viewer), 0);
            // The expected text is read from the server's own data file for this article, decoded
            // as UTF-8.
            String article = new String(Files.readAllBytes(Paths.get("stubs/server/data/issues/issue001/articles/a1.txt")), StandardCharsets.UTF_8);
            List<String> spoken = null;
            // Up to 100 idle rounds, ending once the last spoken chunk, trimmed, ends the trimmed
            // article; chunks are read from the latest TextToSpeech instance, which may not exist
            // yet.
            for (int i = 0; i < 100 && (spoken == null || spoken.isEmpty() || !article.trim().endsWith(spoken.get(spoken.size() - 1).trim())); i++) {
                ShelfScreensTest.idle();
                TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                spoken = tts == null ? null : shadowOf(tts).getSpokenTextList();
            }
            // Joining the chunks with no separator must give back the article, so the chunks have
            // to cover it in order, with no gaps or overlaps; if no instance ever spoke, spoken is
            // still null and join throws.
            assertEquals(article.trim(), String.join("", spoken).trim());
            SeekBar speed = viewer.findViewById(ViewResourceIds.textSizeSeekBar);
            assertEquals("the speed bar runs from the slowest rate, 0.5, to the fastest, 4.0", 90, speed.getMax());
        } finally {
            server.stop();
        }
    }

    @Test
    public void voiceDataForAJapaneseArticleIsDownloadedButTheVoiceLicenceIsRefused() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ViewerSettings settings = ViewerSettings.getInstance(context);
            settings.setTextMode(2, true);
            // commit writes synchronously, so the voice server URL is stored before the viewer
            // opens and reads it.
            context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putString("VOICESERVERURL", server.baseUrl() + "voice").commit();
            MrswActivityMain viewer = openArticle(server, "ja", true);
            // The viewer asks before downloading the voice data; answering yes starts the
            // download, and the wait below ends only once the file exists on disk.
            answerYes(viewer);
            File voice = new File(context.getFilesDir(), "Temporary/3.11.15.0_ja01.dat/tts_single_db_hikari.vtdb");
            assertEquals(Boolean.TRUE, ServerApiTest.await(() -> voice.exists() ? Boolean.TRUE : null));
            assertTrue(DownloadManager.hasData(context));
            ShelfScreensTest.idle();
            ViewGroup windows = viewer.findViewById(ViewResourceIds.floatContainer);
            assertFalse("no voice loads without a licence, so nothing is read", DownloadManager.isPlaying());
            assertEquals("and the article read aloud closes", 0, windows.getChildCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theBooksArticleFontIsDownloadedAndVerifiedWhenTheViewerOpens() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Points the font download at the local server before the viewer opens.
            context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putString("FONTSERVERURL", server.baseUrl() + "MCMFonts").commit();
            File home = PageViewerTest.bookHome();
            // The book's font list is copied into its mecl folder before opening, so the viewer
            // finds the list as it starts and requests the font.
            new File(home, "mecl").mkdirs();
            Files.copy(Paths.get("stubs/server/data/issues/issue001/mecl/fonts.txt"), new File(home, "mecl/fonts.txt").toPath());
            PageViewerTest.openViewer(server, home, "es", false);
            assertEquals(5, MrswFontManager.getFontNo("Muestra Sans"));
            assertEquals(Boolean.TRUE, ServerApiTest.await(() -> MrswFontManager.isAllDownloaded() ? Boolean.TRUE : null));
        } finally {
            server.stop();
        }
    }

    /**
     * Runs with Robolectric's native graphics, so the article pages are laid out and drawn with
     * real graphics code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textSelectedByALongPressInAnArticleIsCopied() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = openArticle(server, "es", false);
            ViewPager pager = articlePages(viewer);
            ShelfScreensTest.idle();
            View page = pager.getChildAt(0);
            long now = SystemClock.uptimeMillis();
            // A press at (5, 5) held past the long-press timeout plus 100 ms, then dragged along
            // the same row to x = 120 and released there.
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_MOVE, 120, 5, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 120, 5, 0));
            ShelfScreensTest.idle();
            // The latest popup is the selection menu, and its first item must be labelled copy;
            // clicking it puts the selection on the clipboard.
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ViewGroup items = menu.getContentView().findViewById(ViewResourceIds.floatMenuItemContainer);
            assertEquals(viewer.getString(Strings.copy), find(items.getChildAt(0), TextView.class).getText().toString());
            items.getChildAt(0).performClick();
            ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue("the first line's characters from the press to the release: " + copied,
                    copied.length() > 1 && "El color del cabello".startsWith(copied));
        } finally {
            server.stop();
        }
    }

    /** Two fingers on the page, {@code span} apart across {@code x}. */
    private static MotionEvent fingers(long down, int action, float x, float span) {
        // The pointers get ids 0 and 1, and their x values lie span / 2 each side of x at y = 150;
        // for example, x = 120 and span = 40 put them at 100 and 140.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x - span / 2;
        at[1].x = x + span / 2;
        at[0].y = at[1].y = 150;
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, and device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchOnAnArticleEnlargesItsTextAndTheSizeStays() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = openArticle(server, "es", false);
            ViewPager pager = articlePages(viewer);
            ShelfScreensTest.idle();
            ViewerSettings settings = ViewerSettings.getInstance(viewer);
            // The size before the pinch, against which the two-step increase is checked.
            int size = settings.getCharSize();
            View page = pager.getChildAt(0);
            long now = SystemClock.uptimeMillis();
            // The first finger goes down at (100, 150), where the fingers helper will place
            // pointer 0 when x = 120 and span = 40.
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
            // The pointer index shifted into the action marks pointer 1 as the one going down; the
            // spread then grows from 40 to 80 to 110 before that finger lifts.
            page.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 40));
            page.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, 140, 80));
            page.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, 160, 110));
            page.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 110));
            page.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 65, 150, 0));
            ShelfScreensTest.idle();
            // The fingers' spread grows from 40 to 110, which is 70.
            assertEquals("a 70 dp spread is two steps larger", size + 2, MrswMeCLSupporter.getInstance().getCharSize());
            // The preference is read back to show the new size was stored for the next article and
            // not only applied to this one.
            assertEquals("and the size is kept for the next article", size + 2,
                    viewer.getSharedPreferences((String) null, Context.MODE_PRIVATE).getInt("CHARSIZE", 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anArticleLinkOpensTheArticleComposedIntoPages() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = openArticle(server, "es", false);
            ViewPager pager = articlePages(viewer);
            // The engine's sheet count must exceed one, so the check below tests real paging, and
            // the pager's adapter must have one page per sheet.
            int sheets = MrswMeCLSupporter.getInstance().getArticleSheetCount();
            assertTrue("the article fills more than one page: " + sheets, sheets > 1);
            assertEquals(sheets, pager.getAdapter().getCount());
        } finally {
            server.stop();
        }
    }
}
