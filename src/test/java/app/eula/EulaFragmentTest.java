/*
 * Shows EulaFragment, with its buttons, in a host activity that implements the fragment's result
 * listener. The test waits for the agreement text the stub server serves to fill the text view. It
 * then clicks the second button and checks the result the host received.
 */
package app.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.server.ServerApiTest;
import app.store.AppStore;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class EulaFragmentTest {
    /**
     * A public static nested activity, so Robolectric can instantiate it by reflection; it keeps
     * the int stored under "result" in the fragment's result bundle.
     */
    public static class Host extends AppCompatActivity implements EulaFragment.ResultListener {
        /**
         * Integer rather than int, so null means no result has been reported yet.
         */
        Integer result;

        @Override
        public void onDialogResult(int requestCode, Bundle resultData) {
            result = resultData.getInt("result");
        }
    }

    @Test
    public void theServedAgreementIsShownAndAcceptanceReported() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            AppStore.getInstance().loadAuxContents("stubs/server/data/config.json");

            Host host = Robolectric.buildActivity(Host.class).setup().get();
            Bundle args = new Bundle();
            args.putBoolean("showButton", true);
            EulaFragment fragment = EulaFragment.newInstance(args);
            // commitNow adds the fragment synchronously, so getView is ready on the next line.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

            ViewGroup root = (ViewGroup) fragment.getView();
            TextView text = (TextView) ((ScrollView) root.getChildAt(0)).getChildAt(0);
            // The text arrives asynchronously from the server; the supplier returns null while the
            // view is still empty, so await keeps polling until text appears.
            assertTrue(ServerApiTest.await(() -> text.getText().length() > 0 ? text.getText().toString() : null).startsWith("End-user licence agreement"));

            ViewGroup buttons = (ViewGroup) root.getChildAt(1);
            ((Button) buttons.getChildAt(1)).performClick();
            // The casts above depend on the layout order: a scroll view holding the text first,
            // then the button row, whose second button reports result 1.
            assertEquals(Integer.valueOf(1), host.result);
        } finally {
            server.stop();
        }
    }
}
