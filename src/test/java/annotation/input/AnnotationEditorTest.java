/*
 * Robolectric end-to-end tests of the annotation editor, opened from the viewer against a stub
 * content server. They draw, undo, redo and erase strokes, reset a page after a confirmation, and
 * add and delete text notes. Each outcome is checked in the live sheet, or in what InputDataStore
 * saved for page 1 of issue001. The helpers open the editor the way the viewer starts it, send
 * synthetic touch gestures, fill the note dialog and answer confirmation dialogs. Each test starts
 * its own server and stops it in finally.
 */
package annotation.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.server.ServerApiTest;
import app.settings.AlertDialogFragment;
import app.settings.TextInputDialog;
import cache.PageStore;
import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.MrswActivityEdit;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.PageViewerTest;
import jp.co.dalvozo.library.ReaderSettings;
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

    /**
     * Runs both before and after each test, so saved notes for issue001 are deleted either way and
     * none leak into the next test.
     */
    @Before
    @After
    public void noNotesSaved() {
        PageStore.deleteContent(RuntimeEnvironment.getApplication(), "issue001");
        // The null check covers a run where no viewer has been opened yet. The in-memory sheet is
        // cleared only when the open issue is issue001.
        if (ReaderSettings.getInstance() != null && "issue001".equals(ReaderSettings.getInstance().getContentId())) {
            // The tools keep the open issue's sheets in memory, so each test's page starts empty.
            AnnotationDefaults.getInstance().getTextSheet(RuntimeEnvironment.getApplication(), "1").getInputData().clear();
        }
    }

    /** Opens the editor from the viewer's drawer item, as the viewer starts it. */
    private static MrswActivityEdit editor(MrswActivityMain viewer, int itemId) throws Exception {
        // Robolectric records the activity the viewer starts for result instead of launching it,
        // so the editor is built here from that recorded intent.
        PageJumpsTest.tapDrawerItem(viewer, itemId);
        Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;
        MrswActivityEdit editor = Robolectric.buildActivity(MrswActivityEdit.class, request).setup().get();
        // Five rounds of idling the main looper with 50 ms sleeps, about 250 ms in all, give the
        // editor's background loading time to finish before touches are sent.
        for (int i = 0; i < 5; i++) {
            ShelfScreensTest.idle();
            Thread.sleep(50);
        }
        return editor;
    }

    /**
     * One gesture: DOWN at the start, four MOVEs at the quarter points 10 ms apart, then UP at the
     * end at 50 ms. From (100,100) to (200,180) the MOVEs land at (125,120), (150,140), (175,160)
     * and (200,180). When start equals end, every event lands on one spot, which makes a tap.
     */
    private static void stroke(View view, float x, float y, float toX, float toY) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        // Idles the looper so the editor handles the gesture before the caller checks anything.
        ShelfScreensTest.idle();
    }

    /** The editor's page, which takes the touches. */
    private static View page(MrswActivityEdit editor) {
        // Relies on the page being the first child of the editContent container.
        return ((ViewGroup) editor.findViewById(ViewResourceIds.editContent)).getChildAt(0);
    }

    /** Taps the page in note mode and saves the note the input dialog offers. */
    private static void note(MrswActivityEdit editor, int x, int y, String text) throws InterruptedException {
        // A zero-length stroke is a tap. In the editor opened for notes, a tap brings up the text
        // input dialog looked up below.
        stroke(page(editor), x, y, x, y);
        TextInputDialog input = (TextInputDialog) editor.getSupportFragmentManager().findFragmentByTag(TextInputDialog.TAG);
        ((EditText) input.getDialog().findViewById(ViewResourceIds.editText)).setText(text);
        Toolbar bar = input.getDialog().findViewById(ViewResourceIds.toolbar);
        // Performs the first item of the dialog's toolbar menu, which saves the note with the text
        // just entered.
        bar.getMenu().performIdentifierAction(bar.getMenu().getItem(0).getItemId(), 0);
        ShelfScreensTest.idle();
    }

    @Test
    public void aPenStrokeUndoneAndRedoneAndANoteMadeInTheEditorAreSavedToTheIssue() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            PageJumpsTest.shownPage(viewer);
            // The drawer item id picks the tool the editor opens with. Here 201 is used for pen
            // strokes and 202, below, for a note.
            MrswActivityEdit editor = editor(viewer, 201);
            View page = page(editor);
            // Picks the second pen style. The saved stroke's colour is later checked against
            // alignColor2.
            editor.findViewById(ViewResourceIds.alignStyleButton2).performClick();
            stroke(page, 100, 100, 200, 180);
            editor.findViewById(ViewResourceIds.undoButton).performClick();
            // Undo and redo act on the in-memory sheet at once, so they are checked before the
            // editor is left.
            assertEquals("undo takes the stroke away", 0, AnnotationDefaults.getInstance().getTextSheet(editor, "1").getInputData().size());
            editor.findViewById(ViewResourceIds.redoButton).performClick();
            assertEquals("redo brings it back", 1, AnnotationDefaults.getInstance().getTextSheet(editor, "1").getInputData().size());
            // Leaving with back saves the sheet. The saved store is only read after the second
            // editor session has also been left.
            editor.onBackPressed();

            editor = editor(viewer, 202);
            note(editor, 150, 150, "Remember");
            editor.onBackPressed();

            // Both sessions saved to page 1. The stroke was made first and sits before the note in
            // the saved list.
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

    /**
     * Returns 0 when no sheet for page 1 was saved, so an emptied page and a never-saved page
     * count the same.
     */
    private static int saved(MrswActivityEdit editor) {
        InputSheet sheet = InputDataStore.getInstance().loadSheets(editor, "issue001").get("1");
        return sheet == null ? 0 : sheet.getInputData().size();
    }

    private static void answer(MrswActivityEdit editor, int button) throws InterruptedException {
        // Idles first so the question dialog is showing before it is looked up by tag.
        ShelfScreensTest.idle();
        AlertDialogFragment question = (AlertDialogFragment) editor.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        ((AlertDialog) question.getDialog()).getButton(button).performClick();
        ShelfScreensTest.idle();
    }

    @Test
    public void theSecondButtonErasesAndTheResetButtonAsksBeforeClearingThePage() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            PageJumpsTest.shownPage(viewer);
            MrswActivityEdit editor = editor(viewer, 201);
            View page = page(editor);
            stroke(page, 100, 100, 200, 100);
            stroke(page, 100, 300, 200, 300);
            // secondary_button switches to the eraser, whose stroke over the first line at y=100
            // removes it. primary_button switches back to drawing, and a new line at y=200 is
            // added. That leaves the lines at y=300 and y=200, so 2 are saved.
            editor.findViewById(ViewResourceIds.secondary_button).performClick();
            stroke(page, 100, 100, 200, 100);
            editor.findViewById(ViewResourceIds.primary_button).performClick();
            stroke(page, 100, 200, 200, 200);
            editor.onBackPressed();
            assertEquals("the eraser removes one stroke, and then a stroke draws again", 2, saved(editor));

            editor = editor(viewer, 201);
            // This is the live sheet, so the effect of each reset answer can be checked without
            // leaving the editor.
            InputSheet strokes = AnnotationDefaults.getInstance().getTextSheet(editor, "1");
            int kept = strokes.getInputData().size();
            editor.findViewById(ViewResourceIds.extra_button).performClick();
            answer(editor, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Cancel keeps them", kept, strokes.getInputData().size());
            editor.findViewById(ViewResourceIds.extra_button).performClick();
            answer(editor, DialogInterface.BUTTON_POSITIVE);
            editor.onBackPressed();
            assertEquals("OK on the reset clears the page's strokes", 0, saved(editor));

            editor = editor(viewer, 203);
            page = page(editor);
            // A horizontal line from x=100 to x=300 at y=100. The eraser tap at (200,100) below
            // lands on its middle.
            stroke(page, 100, 100, 300, 100);
            editor.findViewById(ViewResourceIds.secondary_button).performClick();
            stroke(page, 200, 100, 200, 100);
            editor.onBackPressed();
            assertEquals("a tap with the eraser on removes the line", 0, saved(editor));

            editor = editor(viewer, 202);
            note(editor, 150, 150, "Delete me");
            editor.findViewById(ViewResourceIds.secondary_button).performClick();
            // A tap at (160,160) falls on the note placed at (150,150). With the eraser on, this
            // asks a question first, and the positive answer deletes the note.
            stroke(page(editor), 160, 160, 160, 160);
            answer(editor, DialogInterface.BUTTON_POSITIVE);
            editor.onBackPressed();
            assertEquals("OK on the question deletes the tapped note", 0, saved(editor));
        } finally {
            server.stop();
        }
    }
}
