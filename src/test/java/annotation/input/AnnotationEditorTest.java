package annotation.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.server.ServerApiTest;
import app.settings.TextInputDialog;
import cache.PageStore;
import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.MrswActivityEdit;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.PageViewerTest;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.PageJumpsTest;
import stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnotationEditorTest {

    @Before
    @After
    public void noNotesSaved() {
        PageStore.deleteContent(RuntimeEnvironment.getApplication(), "issue001");
    }

    /** Opens the editor from the viewer's drawer item, as the viewer starts it. */
    private static MrswActivityEdit editor(MrswActivityMain viewer, int itemId) throws Exception {
        PageJumpsTest.tapDrawerItem(viewer, itemId);
        Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;
        MrswActivityEdit editor = Robolectric.buildActivity(MrswActivityEdit.class, request).setup().get();
        for (int i = 0; i < 5; i++) {
            ShelfScreensTest.idle();
            Thread.sleep(50);
        }
        return editor;
    }

    private static void stroke(View view, float x, float y, float toX, float toY) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        ShelfScreensTest.idle();
    }

    @Test
    public void aPenStrokeUndoneAndRedoneAndANoteMadeInTheEditorAreSavedToTheIssue() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            PageJumpsTest.shownPage(viewer);
            MrswActivityEdit editor = editor(viewer, 201);
            View page = ((ViewGroup) editor.findViewById(ViewResourceIds.editContent)).getChildAt(0);
            editor.findViewById(ViewResourceIds.alignStyleButton2).performClick();
            stroke(page, 100, 100, 200, 180);
            editor.findViewById(ViewResourceIds.undoButton).performClick();
            assertEquals("undo takes the stroke away", 0, AnnotationDefaults.getInstance().getTextSheet(editor, "1").getInputData().size());
            editor.findViewById(ViewResourceIds.redoButton).performClick();
            assertEquals("redo brings it back", 1, AnnotationDefaults.getInstance().getTextSheet(editor, "1").getInputData().size());
            editor.onBackPressed();

            editor = editor(viewer, 202);
            page = ((ViewGroup) editor.findViewById(ViewResourceIds.editContent)).getChildAt(0);
            stroke(page, 150, 150, 150, 150);
            TextInputDialog input = (TextInputDialog) editor.getSupportFragmentManager().findFragmentByTag(TextInputDialog.TAG);
            ((EditText) input.getDialog().findViewById(ViewResourceIds.editText)).setText("Remember");
            Toolbar bar = input.getDialog().findViewById(ViewResourceIds.toolbar);
            bar.getMenu().performIdentifierAction(bar.getMenu().getItem(0).getItemId(), 0);
            ShelfScreensTest.idle();
            editor.onBackPressed();

            ArrayList<ViewerAnnotation> saved = InputDataStore.getInstance().loadSheets(editor, "issue001").get("1").getInputData();
            assertEquals(2, saved.size());
            StrokeData pen = (StrokeData) saved.get(0);
            assertEquals("the pen draws in the colour chosen on its toolbar",
                    ContextCompat.getColor(editor, ColorResourceIds.alignColor2), pen.getColor());
            assertEquals(4, pen.getPoints().size());
            assertEquals("Remember", ((TextAnnotation) saved.get(1)).getText());
        } finally {
            server.stop();
        }
    }
}
