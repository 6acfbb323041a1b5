/*
 * Drives the app's first start from the licence to the tabbed shelf and checks what it leaves
 * behind. It also provides waitFor, startToShelf and startAgain for other tests to reuse. waitFor
 * polls for a fragment by tag while sleeping and advancing the main looper, so server calls and
 * the UI work they post both run. startToShelf accepts the licence and terms, answers the system
 * account chooser with a newly added account, and confirms the first-run setup until
 * TabbedShelfFragment is added. The test then checks the saved account, two posted notifications
 * and the drawer's settings entry.
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import app.core.Preferences;
import app.dialog.StartupDialog;
import app.issuelist.TabbedShelfFragment;
import app.server.ServerApiTest;
import app.storage.AppStorage;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.ractive.lesnouvellesesthetiques.R;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Lets the start chain run (server calls on their threads, posts on the main looper) until the tag shows. */
    static Fragment waitFor(MainActivity activity, String tag) throws InterruptedException {
        // Up to 500 rounds of 10 ms. A fragment that is found but not yet added does not count,
        // and null after the last round lets each caller's assertion name the step that stalled.
        for (int i = 0; i < 500; i++) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.isAdded()) {
                return fragment;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return null;
    }

    /** Runs the first start (licence, terms, account chooser, setup) until the tabbed shelf shows. */
    static MainActivity startToShelf() throws Exception {
        // Both permissions are granted before the activity is built, so the start chain finds them
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.GET_ACCOUNTS", "android.permission.POST_NOTIFICATIONS");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment eula = waitFor(activity, "EulaFragment");
        assertNotNull("the licence comes first", eula);
        // The button is found by position: the second child of the licence view holds the buttons,
        // and its second button is clicked. A change to that layout order breaks this step.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) eula.getView()).getChildAt(1);
        buttons.getChildAt(1).performClick();

        DialogFragment terms = (DialogFragment) waitFor(activity, "EulaDialog");
        assertNotNull("then the terms", terms);
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent chooser = null;
        // Started activities are taken one at a time until the account chooser appears, matched by
        // class-name suffix. Other starts are passed over, and the looper advances between rounds
        // so later starts can happen.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity")) {
                chooser = next;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertNotNull("with no purchase account the system chooser asks for one", chooser);
        // The reader adds an account in the chooser.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@example.com", "com.google"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra("authAccount", "reader@example.com").putExtra("accountType", "com.google"));

        StartupDialog setup = (StartupDialog) waitFor(activity, "DialogStartUp");
        assertNotNull("then the first-run setup", setup);
        // The setup button is looked up in the dialog fragment's own view, after waitFor has seen
        // the fragment added.
        setup.getView().findViewById(R.id.button_setup).performClick();

        assertTrue(waitFor(activity, "MainFragment") instanceof TabbedShelfFragment);
        return activity;
    }

    /** Starts the app again after a first start, and lets its start chain run. */
    static MainActivity startAgain(MainActivity first) throws Exception {
        // The first activity is finished before the second is built. Ten idle rounds stand in for
        // a wait, since no tag marks the end of a repeat start.
        first.finish();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            ShelfScreensTest.idle();
        }
        return activity;
    }

    @Test
    public void firstStartGoesThroughLicenceTermsAccountAndSetupToTheShelfWithItsDrawer() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            // The shelf last saw another salon issue, so the free one is new to it.
            Files.write(Paths.get(AppStorage.getFilePath("tab_issue_data.json")),
                    "[{\"category_id\":\"salon\",\"issues\":[\"issue000\"]}]".getBytes(StandardCharsets.UTF_8));
            MainActivity activity = startToShelf();
            assertEquals("reader@example.com", Preferences.getInstance().getAccount());
            ShelfScreensTest.idle();
            ShadowNotificationManager notices = shadowOf(activity.getSystemService(NotificationManager.class));
            // Both notifications are looked up by id on the shadow manager after an idle; the
            // assertion messages name what each one is expected to be.
            assertNotNull("the new free issue is told of", notices.getNotification(998));
            assertNotNull("and the launcher badge stays", notices.getNotification(995));

            NavigationView drawer = activity.findViewById(R.id.navigation_view);
            drawer.getMenu().performIdentifierAction(R.id.drawer_item_settings, 0);
            Intent next;
            // Started intents without a component are skipped, so the first started activity with
            // a class name is the one compared.
            do {
                next = shadowOf(activity).getNextStartedActivity();
            } while (next != null && next.getComponent() == null);
            assertEquals("the drawer opens the settings", SettingsActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
