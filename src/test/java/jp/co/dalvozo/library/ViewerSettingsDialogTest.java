package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import app.server.ServerApiTest;
import app.settings.SettingsDialogFragment;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.PageJumpsTest;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerSettingsDialogTest {

    private static View settingsDialog(MrswActivityMain viewer) throws InterruptedException {
        PageJumpsTest.tapDrawerItem(viewer, 601);
        DialogFragment dialog = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void aLayoutTypeChosenInTheSettingsDialogIsThereWhenTheViewerOpensAgain() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            File home = PageViewerTest.bookHome();
            Spinner layoutType = settingsDialog(PageViewerTest.openViewer(server, home)).findViewById(ViewResourceIds.layoutTypeSpinner);
            assertEquals(0, layoutType.getSelectedItemPosition());
            layoutType.setSelection(1);
            ShelfScreensTest.idle();

            Spinner reopened = settingsDialog(PageViewerTest.openViewer(server, home)).findViewById(ViewResourceIds.layoutTypeSpinner);
            assertEquals(1, reopened.getSelectedItemPosition());
        } finally {
            server.stop();
        }
    }
}
