/*
 * Tests a signed-in reader posting a tweet on a book page, run under Robolectric against a local
 * content server. The test opens the viewer and signs in by handing an alert result to the sign-in
 * screen's WebView client. It then long-presses the shown page to bring up the compose dialog and
 * submits text. Last, it opens the list from the floating action button and checks that the list's
 * response data holds the posted text. The server is stopped in finally, so a failing step still
 * frees it.
 */
package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import app.server.ServerApiTest;
import app.settings.PageIdInputDialog;
import app.settings.ToolbarDialogFragment;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.MrswActivityTweetOauth;
import jp.co.dalvozo.library.PageViewerTest;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTweetsTest {

    /** The result of a page's script alert, which a screen confirms. */
    public static JsResult alertResult() throws Exception {
        // JsResult's constructor takes the interface JsResult.ResultReceiver, which is not public
        // API, so it is loaded by name.
        Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
        // Every call on this dynamic proxy returns null and does nothing, so confirming or
        // cancelling the result has no effect.
        Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[]{receiverType}, (proxy, method, args) -> null);
        return ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiverType, receiver));
    }

    /** The sign-in page's script hands its result to the screen as an alert; the WebView here runs no script. */
    private static void signIn(String answer) throws Exception {
        MrswActivityTweetOauth oauth = Robolectric.buildActivity(MrswActivityTweetOauth.class).setup().get();
        WebView page = oauth.findViewById(ViewResourceIds.webView);
        // The alert carries the answer as its message and the page's last loaded URL as its
        // origin; the screen finishing shows that it took the answer.
        shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), answer, alertResult());
        assertTrue(oauth.isFinishing());
    }

    @Test
    public void aSignedInReaderPostsATweetOnAPageAndTheListShowsIt() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            signIn("{\"mortweet_id\":\"m1\",\"screen_name\":\"reader\"}");
            BookPageView page = PageJumpsTest.shownPage(viewer);

            // A press held for a second at (100, 300): down, the main looper advanced 1000 ms so
            // any long-press timer fires, then up with an event time of now + 1000.
            long now = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, 300, 0));
            // The long press brings up the compose dialog, found by its tag; the text is typed and
            // the toolbar's submit item is run.
            DialogFragment compose = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(PageIdInputDialog.TAG);
            ((EditText) compose.getDialog().findViewById(ViewResourceIds.editText)).setText("Lovely colours");
            ((Toolbar) compose.getDialog().findViewById(ViewResourceIds.toolbar)).getMenu().performIdentifierAction(ViewResourceIds.submitItem, 0);
            // Waits for the dialog to close: the lambda yields null while it is still added and
            // TRUE once it is gone.
            ServerApiTest.await(() -> compose.isAdded() ? null : Boolean.TRUE);

            viewer.findViewById(ViewResourceIds.actionFabId).performClick();
            // The floating button opens the list dialog; the wait ends once a fragment with its
            // tag exists, and the looper is idled before its arguments are read.
            DialogFragment list = ServerApiTest.await(() -> (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(ToolbarDialogFragment.TAG));
            ShelfScreensTest.idle();
            assertTrue(list.getArguments().getString("responseData").contains("Lovely colours"));
        } finally {
            server.stop();
        }
    }
}
