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
        ReaderSettings session = ReaderSettings.create(context, new ViewerDataset(false, true, 1),
                new ContentDataset("issue001", "file://" + bookDir, bookDir, "Salon Special", "ja", false));
        session.initEngine(context);

        List<String> groups = new ArrayList<>();
        List<String> firstHit = new ArrayList<>();
        new SearchTask("THE", session.getSearchResults(), session.getEngineSettingsOwner(), new BookLoadCallback() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onLoaded(Pair<String, ArrayList<String>> section, ArrayList<HighlightItem> hits) {
                groups.add(section.first + ":" + section.second);
                if (firstHit.isEmpty()) {
                    firstHit.add(hits.get(0).getPrefix() + "[" + hits.get(0).getText() + "]");
                }
            }
        }).execute("THE").get();

        assertEquals(Arrays.asList("1:[p1]", "2:[p3]"), groups);
        assertEquals("Salon techniques for [the]", firstHit.get(0));
    }
}
