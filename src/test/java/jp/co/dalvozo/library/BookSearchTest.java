/*
 * Exercises full-text search over the sample issue in two ways. The first runs SearchTask directly
 * on a ReaderSettings session and checks that hits come grouped per section, each with the text
 * before it. The second opens the search screen with a query while a viewer is open on a copy of
 * the issue. It then waits for the toast that reports how many hits were found.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.core.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callbacks.BookLoadCallback;
import app.search.HighlightItem;
import app.tasks.SearchTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {

    @Test
    public void hitsComeGroupedBySectionWithTheTextAroundThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String bookDir = new File("stubs/server/data/issues/issue001").getAbsolutePath();
        // The book is read in place from the stub directory through a file URL; initEngine is
        // called before getSearchResults and getEngineSettingsOwner are used.
        ReaderSettings session = ReaderSettings.create(context, new ViewerDataset(false, true, 1),
                new ContentDataset("issue001", "file://" + bookDir, bookDir, "Salon Special", "ja", false));
        session.initEngine(context);

        List<String> groups = new ArrayList<>();
        List<String> firstHit = new ArrayList<>();
        // execute starts the task with the query and get() blocks until it finishes, so both lists
        // are complete before the assertions run.
        new SearchTask("THE", session.getSearchResults(), session.getEngineSettingsOwner(), new BookLoadCallback() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onLoaded(Pair<String, ArrayList<String>> section, ArrayList<HighlightItem> hits) {
                groups.add(section.first + ":" + section.second);
                // Only the first hit of the first section is kept, written as its prefix followed
                // by the match in brackets; the match keeps the book's lower case "the", not the
                // query's "THE".
                if (firstHit.isEmpty()) {
                    firstHit.add(hits.get(0).getPrefix() + "[" + hits.get(0).getText() + "]");
                }
            }
        }).execute("THE").get();

        assertEquals(Arrays.asList("1:[p1]", "2:[p3]"), groups);
        assertEquals("Salon techniques for [the]", firstHit.get(0));
    }

    @Test
    public void theSearchScreenRunsTheQueryItIsOpenedWithAndCountsTheHits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The viewer is open on a downloaded issue; its search screen is opened with a query.
        java.nio.file.Path source = java.nio.file.Paths.get("stubs/server/data/issues/issue001");
        java.nio.file.Path home = java.nio.file.Files.createTempDirectory("book");
        // Files.walk yields each directory before its contents, so every parent directory already
        // exists in the fresh home before a file is copied into it.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(source)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path target = home.resolve(source.relativize(file).toString());
                if (java.nio.file.Files.isDirectory(file)) {
                    java.nio.file.Files.createDirectories(target);
                } else {
                    java.nio.file.Files.copy(file, target);
                }
            }
        }
        // The viewer is set up first, and only then is the search screen started on its own, with
        // the query passed as queryText inside an "args" bundle.
        org.robolectric.Robolectric.buildActivity(MrswActivityMain.class, new android.content.Intent(context, MrswActivityMain.class)
                .putExtra("CONTENT_ID", "issue001")
                .putExtra("DATASET_CONTENT", new ContentDataset("issue001", "file://" + home, home.toString(), "Salon Special", "ja", false))
                .putExtra("DATASET_VIEWER", new ViewerDataset(false, true, 1))).setup();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("queryText", "THE");
        MrswActivitySearch search = org.robolectric.Robolectric.buildActivity(MrswActivitySearch.class,
                new android.content.Intent(context, MrswActivitySearch.class).putExtra("args", args)).setup().get();
        String expected = search.getString(StringResourceIds.searchResultCount, "2");
        // Polls for up to 300 rounds, sleeping 10 ms and idling the main looper each round so
        // posted results reach the UI, until the latest toast equals the count message for "2".
        for (int i = 0; i < 300 && !expected.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(expected, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
