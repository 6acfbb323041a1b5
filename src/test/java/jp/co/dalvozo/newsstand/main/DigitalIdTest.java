/*
 * Checks two ways a digital ID gets added after the first start. In the web flow the test acts as
 * the browser for AuthenticationActivity: it fetches the sign-in page and the callback with
 * browse, then replays the WebView's page-finished and JavaScript-alert callbacks by hand. It
 * returns the activity's result to MainActivity and waits for the purchase state of issue003 to
 * reach 64. In the dialog flow the account is entered in the purchase-state dialog. The test then
 * checks the stored state, the subscription token, the listed account, and that the state still
 * holds after startAgain.
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.server.ServerApiTest;
import app.storage.PurchaseUtils;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthenticationActivity;
import jp.co.dalvozo.viewer.PageTweetsTest;
import jp.ractive.lesnouvellesesthetiques.R;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitalIdTest {

    /** What a browser gets for the page at {@code url}, posting {@code form} when there is one. */
    private static String browse(String url, String form) throws Exception {
        // Without a form this is a plain GET. With one, the method and doOutput are set before
        // getOutputStream opens the connection, which is the order HttpURLConnection requires.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            // The whole body is read into memory and decoded as UTF-8. An error status makes
            // getInputStream throw instead of returning a page.
            in.transferTo(page);
            return page.toString(StandardCharsets.UTF_8);
        }
    }

    /** The fragment shown under the tag, in the manager or any fragment's own. */
    private static Fragment tagged(FragmentManager manager, String tag) {
        for (Fragment fragment : manager.getFragments()) {
            // Each fragment's own tag is checked before its child manager is searched. The first
            // match ends the search, and null comes back when no fragment in any manager has the
            // tag.
            Fragment found = tag.equals(fragment.getTag()) ? fragment : tagged(fragment.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theWebSignInCallbackEntitlesTheDigitalIdsIssues() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MainActivity main = MainActivityTest.startToShelf();
            // As the dialogs' digital-ID row does when the app signs in on the web.
            main.startActivityForResult(new Intent(main, AuthenticationActivity.class), 10401);
            // The started intent is taken from the shadow, so the same intent builds
            // AuthenticationActivity and later carries its result back.
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            AuthenticationActivity signIn = Robolectric.buildActivity(AuthenticationActivity.class, request).setup().get();
            WebView web = signIn.findViewById(R.id.view_web);

            // The web view runs no page: the test is its browser, and hands the page's answers back.
            String signInPage = shadowOf(web).getLastLoadedUrl();
            assertTrue(browse(signInPage, null).contains("<form"));
            // The callback address is resolved against the sign-in page's URL, so it follows
            // whatever host and port that page was served from.
            String callback = new URL(new URL(signInPage), "digitalid/callback").toString();
            // The form is posted to the callback. The regex then captures the object literal that
            // the returned script's function returns, which is handed to the alert below.
            Matcher answer = Pattern.compile("return (\\{.*\\}); \\};").matcher(browse(callback, "id=reader&password=secret"));
            assertTrue(answer.find());
            shadowOf(web).getWebViewClient().onPageFinished(web, callback);
            assertEquals("javascript:alert(JSON.stringify(window.oauthCallback()));", shadowOf(web).getLastLoadedUrl());
            // No script runs under the test, so the alert that the javascript: URL would raise is
            // delivered by hand with the captured text.
            shadowOf(web).getWebChromeClient().onJsAlert(web, callback, answer.group(1), PageTweetsTest.alertResult());
            assertTrue(signIn.isFinishing());

            // The sign-in activity's own result code and intent are passed on, so MainActivity
            // handles exactly what the web flow produced.
            shadowOf(main).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            // The lambda yields null until the state of issue003 is 64, so await keeps retrying
            // until the state arrives.
            assertEquals(Integer.valueOf(64), ServerApiTest.await(() -> PurchaseUtils.getState("issue003") == 64 ? 64 : null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDigitalIdRegisteredFromThePurchaseStateDialogIsListedAndItsIssuesStayEntitled() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MainActivity main = MainActivityTest.startToShelf();
            NavigationView drawer = main.findViewById(R.id.navigation_view);
            // The start chain's first restore and reload end before the reader opens the dialog.
            for (int i = 0; i < 10; i++) {
                ShelfScreensTest.idle();
            }
            drawer.getMenu().performIdentifierAction(R.id.drawer_item_info, 0);
            ShelfScreensTest.idle();
            DialogFragment state = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogPurchaseState");
            // The account fields are filled only after the row is tapped and the looper is idled.
            state.getDialog().findViewById(R.id.layout_digital_id).performClick();
            ShelfScreensTest.idle();
            ((EditText) state.getDialog().findViewById(R.id.edit_account)).setText("reader");
            ((EditText) state.getDialog().findViewById(R.id.edit_password)).setText("secret");
            state.getDialog().findViewById(R.id.button_register).performClick();
            assertEquals(Integer.valueOf(64), ServerApiTest.await(() -> PurchaseUtils.getState("issue003") == 64 ? 64 : null));
            assertEquals("token-reader", PurchaseUtils.getSubscription("basic").getToken());
            ShelfScreensTest.idle();
            // tagged also searches child fragment managers, so the result message is found even
            // when it is shown from inside another fragment.
            DialogFragment result = (DialogFragment) tagged(main.getSupportFragmentManager(), "CommonDialogMessage");
            ((AlertDialog) result.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShelfScreensTest.idle();
            TextView listed = state.getDialog().findViewById(R.id.text_account);
            assertEquals("the registered account is listed", "- reader", listed.getText().toString());

            // startAgain finishes this activity and builds and idles a new one. The state is read
            // after that second start chain has run.
            MainActivityTest.startAgain(main);
            assertEquals("its issue stays entitled after a second start", 64, PurchaseUtils.getState("issue003"));
        } finally {
            server.stop();
        }
    }
}
