/*
 * Checks ReaderSettings as the engine behind the viewer. It reads the book's structure from the
 * issue descriptor and fetches a page from the stub server when asked, reporting a result code.
 * PageStore's bookmark toggle is checked as well. Before each test, openSampleIssue opens the
 * sample issue in place. The fetch test builds its own session against a running server.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.bitmap.BookReader;

import cache.PageStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import app.server.ServerApiTest;
import stubserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ReaderSettings settings;

    @Before
    public void openSampleIssue() {
        String bookDir = new File("stubs/server/data/issues/issue001").getAbsolutePath();
        settings = ReaderSettings.create(context, new ViewerDataset(false, true, 1),
                new ContentDataset("issue001", "file://" + bookDir, bookDir, "Salon Special", "ja", false));
        settings.initEngine(context);
    }

    @Test
    public void theBookIsReadFromTheDescriptorInTheBookHome() {
        BookReader book = settings.getEngineSettingsOwner();
        // Three pages in two sections; section 0 lists p1 and p2, getIndexOf gives 1 for p3, and
        // getTextById returns p2's thumbnail path.
        assertEquals(3, book.getPageCount());
        assertEquals(2, book.getSectionCount());
        assertEquals(Arrays.asList("p1", "p2"), book.getTextList(0, true));
        assertEquals(1, book.getIndexOf("p3", true));
        assertEquals("thumbs/p2.png", book.getTextById("p2"));
    }

    @Test
    public void aPageIsFetchedFromTheServerWhenAViewAsksForIt() throws Exception {
        ContentServer server = new ContentServer(Paths.get("stubs/server/data").toAbsolutePath());
        server.start();
        try {
            // Only the descriptor and the file list go into the home, so the page image can only
            // arrive by fetching.
            File home = Files.createTempDirectory("book").toFile();
            String sample = "stubs/server/data/issues/issue001/";
            for (String name : new String[]{"issue.xml", "filelist.json"}) {
                Files.copy(Paths.get(sample + name), new File(home, name).toPath());
            }
            ReaderSettings session = ReaderSettings.create(context, new ViewerDataset(false, true, 1),
                    new ContentDataset("issue001", server.baseUrl() + "issues/issue001", home.getPath(), "Salon Special", "ja", false));
            session.initEngine(context);
            session.setTrackListener(null);
            AtomicReference<Integer> result = new AtomicReference<>();
            // Asks for the page at priority 0; the callback code 0 means it arrived, after which
            // the file at getLocalizedText's path must match the server's copy byte for byte.
            session.addAnnotation("pages/p2.png", 0, (path, priority, code) -> result.set(code));
            assertEquals(Integer.valueOf(0), ServerApiTest.await(result::get));
            assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(sample + "pages/p2.png")),
                    Files.readAllBytes(new File(session.getLocalizedText("pages/p2.png")).toPath())));

            AtomicReference<Integer> missing = new AtomicReference<>();
            // A page the server does not have is reported through the same callback with -20221
            // instead of 0.
            session.addAnnotation("pages/p9.png", 0, (path, priority, code) -> missing.set(code));
            assertEquals(Integer.valueOf(-20221), ServerApiTest.await(missing::get));
        } finally {
            server.stop();
        }
    }

    @Test
    public void bookmarkingASpreadTogglesItInTheCache() {
        // The same call twice toggles spread 1: the first call adds it to the valid page ids and
        // the second removes it, leaving the set empty.
        PageStore.refreshBookmarks(context, "issue001", 1, true);
        assertTrue(PageStore.getValidPageIds(context, "issue001").contains(1));
        PageStore.refreshBookmarks(context, "issue001", 1, true);
        assertTrue(PageStore.getValidPageIds(context, "issue001").isEmpty());
    }
}
