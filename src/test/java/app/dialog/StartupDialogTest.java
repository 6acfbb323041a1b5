/*
 * Drives the first-run StartupDialog on a Robolectric activity. Notification permission is granted
 * and one device account is registered before the dialog is shown. The test turns two switches off
 * and presses setup. It then checks that the account name and the notification choices were stored
 * and that settings are marked to be applied.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.core.AppContextHolder;
import app.core.Preferences;
import app.settings.NotificationState;
import app.settings.SettingsApplier;
import app.store.AppStore;

import jp.ractive.lesnouvellesesthetiques.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupDialogTest {

    @Test
    public void firstRunSetupStoresTheAccountAndTheChosenSwitches() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.getInstance().setContext(app);
        AppStore.getInstance().loadAuxContents("stubs/server/data/config.json");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A single account is added to the device, and its name is the one the setup stores as the
        // app account.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StartupDialog dialog = StartupDialog.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "startup");
        // Idling the main looper runs the pending fragment transaction, so getDialog returns the
        // created dialog with its views.
        shadowOf(Looper.getMainLooper()).idle();

        ((SwitchCompat) dialog.getDialog().findViewById(R.id.switch_new_release_notification)).setChecked(false);
        ((SwitchCompat) dialog.getDialog().findViewById(R.id.switch_location_log)).setChecked(false);
        // Both switches are unchecked before the click, and the second idle runs the work the
        // click posted. Afterwards update notifications read disabled while message notifications
        // stay enabled.
        dialog.getDialog().findViewById(R.id.button_setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("reader@example.com", Preferences.getInstance().getAccount());
        NotificationState state = NotificationState.getInstance();
        assertTrue(state.isMessageNotificationEnabled());
        assertFalse(state.isUpdateNotificationEnabled());
        // shouldApply reports true after setup, marking the stored choices as not yet applied.
        assertTrue(SettingsApplier.shouldApply());
    }
}
