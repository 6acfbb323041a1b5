package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import app.server.ServerApiTest;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudViewerTest {

    @Test
    public void theReadAloudViewerListsAPagesPassagesAndReadsFromTheOneChosen() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                    .putExtra("CONTENT_ID", "issue001")
                    .putExtra("DATASET_CONTENT", new ContentDataset("issue001", server.baseUrl() + "issues/issue001",
                            PageViewerTest.bookHome().getPath(), "Salon Special", "es", false))
                    .putExtra("DATASET_VIEWER", new ViewerDataset(true, true, 1).withFeatures(true, true, true, true, true));
            ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
            ShelfScreensTest.idle();

            ListView passages = viewer.findViewById(ViewResourceIds.speechList);
            assertEquals(1, passages.getCount());
            TextView passage = passages.getChildAt(0).findViewById(ViewResourceIds.speechItemText);
            assertEquals("El color del cabello cambia con la luz del día.", passage.getText().toString());

            viewer.findViewById(ViewResourceIds.speechPlay).performClick();
            ShelfScreensTest.idle();
            assertEquals(passage.getText() + " ",
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
        } finally {
            server.stop();
        }
    }
}
