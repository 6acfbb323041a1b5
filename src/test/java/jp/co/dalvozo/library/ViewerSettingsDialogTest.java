/*
 * Checks the layout type choice in the viewer settings dialog. Selecting the second entry at once
 * swaps the page container's child for a vertical layout. A viewer opened later in the same
 * process also starts vertical, with the spinner on that entry. horizontalAgain runs after each
 * test.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import app.server.ServerApiTest;
import app.settings.SettingsDialogFragment;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.PageJumpsTest;
import jp.co.dalvozo.viewer.VerticalViewerLayout;
import stubserver.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerSettingsDialogTest {

    private static View settingsDialog(MrswActivityMain viewer) throws InterruptedException {
        // Drawer item 601 opens the settings dialog, which is found by its fragment tag; the decor
        // view is returned so the dialog's controls can be looked up by id.
        PageJumpsTest.tapDrawerItem(viewer, 601);
        DialogFragment dialog = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The viewer settings live on in this process: the next test's viewer opens in pages again. */
    @After
    public void horizontalAgain() {
        ViewerSettings.getInstance(RuntimeEnvironment.getApplication()).setVerticalScrollEnabled(false, true);
    }

    private static View shownLayout(MrswActivityMain viewer) {
        // The first child of the page container is the layout now in use.
        return ((ViewGroup) viewer.findViewById(ViewResourceIds.pageContainer)).getChildAt(0);
    }

    @Test
    public void verticalChosenInTheSettingsDialogShowsAtOnceAndWhenTheViewerOpensAgain() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            File home = PageViewerTest.bookHome();
            MrswActivityMain viewer = PageViewerTest.openViewer(server, home);
            Spinner layoutType = settingsDialog(viewer).findViewById(ViewResourceIds.layoutTypeSpinner);
            assertEquals(0, layoutType.getSelectedItemPosition());
            // Position 0 is where the spinner starts; selecting 1 and idling lets the change reach
            // the open viewer.
            layoutType.setSelection(1);
            ShelfScreensTest.idle();
            assertTrue(shownLayout(viewer) instanceof VerticalViewerLayout);

            // The second viewer opens in the same home and process, so its layout comes from the
            // kept ViewerSettings and not from the first viewer.
            MrswActivityMain reopened = PageViewerTest.openViewer(server, home);
            assertTrue(shownLayout(reopened) instanceof VerticalViewerLayout);
            assertEquals(1, ((Spinner) settingsDialog(reopened).findViewById(ViewResourceIds.layoutTypeSpinner)).getSelectedItemPosition());
        } finally {
            server.stop();
        }
    }
}
