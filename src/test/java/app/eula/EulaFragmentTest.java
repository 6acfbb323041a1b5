package app.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppContextHolder;
import app.server.ServerApiTest;
import app.store.AppStore;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class EulaFragmentTest {
    public static class Host extends AppCompatActivity implements EulaFragment.ResultListener {
        Integer result;

        @Override
        public void onDialogResult(int requestCode, Bundle resultData) {
            result = resultData.getInt("result");
        }
    }

    @Test
    public void theServedAgreementIsShownAndAcceptanceReported() throws Exception {
        ContentServer server = new ContentServer(Paths.get("stubs/server/data").toAbsolutePath());
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            AppContextHolder.getInstance().setContext(app);
            app.getSharedPreferences("newsstand", Context.MODE_PRIVATE).edit().putString("base_url", server.baseUrl()).commit();
            AppStore.getInstance().loadAuxContents("stubs/server/data/config.json");

            Host host = Robolectric.buildActivity(Host.class).setup().get();
            Bundle args = new Bundle();
            args.putBoolean("showButton", true);
            EulaFragment fragment = EulaFragment.newInstance(args);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

            ViewGroup root = (ViewGroup) fragment.getView();
            TextView text = (TextView) ((ScrollView) root.getChildAt(0)).getChildAt(0);
            assertTrue(ServerApiTest.await(() -> text.getText().length() > 0 ? text.getText().toString() : null).startsWith("End-user licence agreement"));

            ViewGroup buttons = (ViewGroup) root.getChildAt(1);
            ((Button) buttons.getChildAt(1)).performClick();
            assertEquals(Integer.valueOf(1), host.result);
        } finally {
            server.stop();
        }
    }
}
