/*
 * Robolectric tests of AnnotationDefaults. The first covers undo and redo over a page's input
 * sheet, and what persist leaves in InputDataStore. The second covers how folding a text note
 * changes the hit area a touch finds.
 */
package annotation.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import jp.co.dalvozo.library.ContentDataset;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewerDataset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnotationDefaultsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNoteCanBeUndoneRedoneAndIsKeptForTheIssue() {
        String bookDir = new File("stubs/server/data/issues/issue001").getAbsolutePath();
        // Reader settings must point at an issue before the store is used. Its content id,
        // undoSample, is the key that persist writes and loadSheets reads back.
        ReaderSettings.create(context, new ViewerDataset(false, true, 1),
                new ContentDataset("undoSample", "file://" + bookDir, bookDir, "Salon Special", "ja", false));
        AnnotationDefaults store = AnnotationDefaults.getInstance();

        // One added note makes undo possible. getNextInputSheet then yields the sheet without it
        // and enables redo. getPreviousInputSheet brings the note back and uses up redo.
        store.getInputSheet(context, "1").addInputData(new TextAnnotation());
        assertTrue(store.canUndo());
        assertEquals(0, store.getNextInputSheet("1").countCommentData());
        assertTrue(store.canRedo());
        assertEquals(1, store.getPreviousInputSheet("1").countCommentData());
        assertFalse(store.canRedo());

        store.persist(context);
        assertEquals(1, InputDataStore.getInstance().loadSheets(context, "undoSample").get("1").countCommentData());
        // countCommentData is called on the result, so a page with no saved notes must come back
        // as an empty sheet, not null.
        assertEquals("a page without notes reads as empty", 0, store.loadSheet(context, "2").countCommentData());
    }

    @Test
    public void aNoteFoldedByItsTopRightButtonAnswersOnlyAtItsIconUntilUnfolded() {
        AnnotationDefaults store = AnnotationDefaults.getInstance();
        TextAnnotation note = new TextAnnotation();
        note.setRectBounds(0, 0, 400, 400);
        assertEquals("the top-right button", 5, note.getHitArea(390, 10, 1f));
        // Passing true marks the note suppressed, which is the folded state.
        store.setVisible(note.getAnnotationId(), true);
        assertTrue("folded, it is drawn as its icon", store.isSuppressed(note.getAnnotationId()));
        assertEquals("its icon", 10, note.getHitArea(10, 10, 1f));
        // While folded, a touch on the note's body at (200, 200) finds no area.
        assertEquals(-1, note.getHitArea(200, 200, 1f));
        store.setVisible(note.getAnnotationId(), false);
        assertEquals("unfolded, its body takes taps again", 2, note.getHitArea(200, 200, 1f));
    }
}
