/*
 * Exercises the settings screen in three steps. First, two switches are stored into
 * NotificationState by the setup button. Next, a denied location permission turns the location log
 * and its switch back off. Last, the restore button's confirmation ends the screen with RESULT_OK
 * on the positive answer, while cancel leaves it open. restoreAnswered clicks restore, idles so
 * the CommonDialogMessage fragment can be found, presses the chosen button and idles again, so the
 * caller sees the answer's effect.
 */
package jp.co.dalvozo.newsstand.feature.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.AppContextHolder;
import app.settings.NotificationState;
import app.store.AppStore;
import jp.ractive.lesnouvellesesthetiques.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static void restoreAnswered(SettingsActivity settings, int button) {
        settings.findViewById(R.id.button_restore).performClick();
        // Idling lets the dialog's fragment transaction run before it is looked up by tag; the
        // cast on the next line needs a non-null fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("CommonDialogMessage");
        ((AlertDialog) confirm.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesAreStoredARefusedLocationTurnsItsLogOffAndOnlyAConfirmedRestoreEndsTheScreen() {
        // Set first, so code that reads the context through AppContextHolder finds the application
        // during the config load and the activity setup.
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        AppStore.getInstance().loadAuxContents("stubs/server/data/config.json");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ((CompoundButton) settings.findViewById(R.id.switch_message_notification)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.switch_location_log)).setChecked(true);
        // The assertions after this click read the switch states back from NotificationState, not
        // from the views.
        settings.findViewById(R.id.button_setup).performClick();
        assertTrue(NotificationState.getInstance().isMessageNotificationEnabled());
        assertTrue(NotificationState.getInstance().isLocationLogEnabled());

        // The reader refuses the location permission the location log asked for.
        settings.onRequestPermissionsResult(4, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(NotificationState.getInstance().isLocationLogEnabled());
        assertFalse(((CompoundButton) settings.findViewById(R.id.switch_location_log)).isChecked());

        // The negative answer comes first on the same activity, so the later positive case also
        // shows the screen survived a cancel.
        restoreAnswered(settings, DialogInterface.BUTTON_NEGATIVE);
        assertFalse("cancel keeps the screen and restores nothing", settings.isFinishing());
        restoreAnswered(settings, DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertEquals("the shelf then restores the purchases", Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}
