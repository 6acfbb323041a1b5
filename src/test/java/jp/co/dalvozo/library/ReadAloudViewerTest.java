/*
 * Drives the read-aloud viewer, ViewerActivity, on the sample issue. One test checks that
 * confirming playback downloads voice data from the stub server, and that the menu entry deletes
 * it again. The other opens the Spanish edition, lists the passages of a page and checks that
 * text-to-speech receives the chosen passage. Each test first calls
 * ArticleWindowTest.emptyViewerProcess.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import app.server.ServerApiTest;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.floatwindows.ArticleWindowTest;
import stubserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudViewerTest {

    @Before
    public void newViewerProcess() throws Exception {
        ArticleWindowTest.emptyViewerProcess();
    }

    /** Opens an edition of the sample issue in the read-aloud viewer, as the app does with viewer_speech_viewer on. */
    private static ViewerActivity open(ContentServer server, String language) throws Exception {
        // Unlike the page viewer tests, ViewerDataset's first flag is true here, and all five
        // feature flags are on, the last being the one openViewer uses for speech.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("CONTENT_ID", "issue001")
                .putExtra("DATASET_CONTENT", new ContentDataset("issue001", server.baseUrl() + "issues/issue001",
                        PageViewerTest.bookHome().getPath(), "Salon Special", language, false))
                .putExtra("DATASET_VIEWER", new ViewerDataset(true, true, 1).withFeatures(true, true, true, true, true));
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        // The read-aloud session helper runs and the main looper is idled before the viewer is
        // handed back.
        ArticleWindowTest.readAloudSession();
        ShelfScreensTest.idle();
        return viewer;
    }

    @Test
    public void voiceDataIsDownloadedForAPassageAndRemovedFromTheMenu() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Writes VOICESERVERURL into the preferences file opened with a null name, pointing it
            // at the stub server's voice path; commit writes synchronously, so the value is stored
            // before the viewer opens.
            context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putString("VOICESERVERURL", server.baseUrl() + "voice").commit();
            ViewerActivity viewer = open(server, "ja");
            viewer.findViewById(ViewResourceIds.speechPlay).performClick();
            // Playback first asks a yes or no question; once it is answered yes, the test waits
            // until the voice file shows up under files/Temporary.
            ArticleWindowTest.answerYes(viewer);
            File voice = new File(context.getFilesDir(), "Temporary/3.11.15.0_ja01.dat/tts_single_db_hikari.vtdb");
            assertEquals(Boolean.TRUE, ServerApiTest.await(() -> voice.exists() ? Boolean.TRUE : null));

            // Removing the speech data also asks for confirmation; after yes and an idle, the
            // voice file must be gone.
            shadowOf(viewer).clickMenuItem(ViewResourceIds.removeTtsData);
            ShelfScreensTest.idle();
            ArticleWindowTest.answerYes(viewer);
            ShelfScreensTest.idle();
            assertFalse(voice.exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theReadAloudViewerListsAPagesPassagesAndReadsFromTheOneChosen() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            // Makes Robolectric's TextToSpeech shadow report Spanish as available, so the Spanish
            // edition can be read aloud.
            ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
            ViewerActivity viewer = open(server, "es");

            ListView passages = viewer.findViewById(ViewResourceIds.speechList);
            // The page has exactly one passage, and its row text is compared word for word.
            assertEquals(1, passages.getCount());
            TextView passage = passages.getChildAt(0).findViewById(ViewResourceIds.speechItemText);
            assertEquals("El color del cabello cambia con la luz del día.", passage.getText().toString());

            viewer.findViewById(ViewResourceIds.speechPlay).performClick();
            ShelfScreensTest.idle();
            // The text handed to text-to-speech is the passage followed by one space.
            assertEquals(passage.getText() + " ",
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
        } finally {
            server.stop();
        }
    }
}
