/*
 * Builds the settings screen from fragment_settings. Each switch is filled from NotificationState,
 * and whole groups are hidden by resource flags or by the store. Toggling a switch stores nothing.
 * Only the setup button, or setStorageEnabled, writes all five switches through SettingsApplier.
 * The switch fields are assigned in onCreateView, so save and setStorageEnabled need the view to
 * have been created first.
 */
package settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.PermissionHelper;
import app.core.Preferences;
import app.dialog.AccountPickerDialog;
import app.dialog.MessageDialog;
import app.settings.NotificationState;
import app.settings.SettingsApplier;
import app.store.AppStore;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The newsstand's settings: the purchase account (changed in the account picker), the
 * notification and log switches of the first-run setup with their stored values, and restore.
 * Changing the account or confirming restore ends the screen with RESULT_OK, and the app then
 * restores purchases.
 */
public class SettingsFragment extends Fragment {
    /**
     * Null until onCreateView runs.
     */
    private CompoundButton messageSwitch;
    private CompoundButton newReleaseSwitch;
    private CompoundButton autoDownloadSwitch;
    private CompoundButton viewerLogSwitch;
    private CompoundButton locationLogSwitch;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /** Location permission refused: the location log is turned off and stored so. */
    public void setStorageEnabled(boolean enabled) {
        // Throws NullPointerException if called before onCreateView. save writes every switch, not
        // only this one.
        locationLogSwitch.setChecked(enabled);
        save();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        NotificationState state = NotificationState.getInstance();
        Resources resources = getResources();

        // The spinner is hidden. The account shows as plain text, and tapping it opens the picker
        // dialog.
        view.findViewById(R.id.config_spinner_purchase_account).setVisibility(View.GONE);
        TextView account = view.findViewById(R.id.layout_purchase_account);
        account.setText(Preferences.getInstance().getAccount());
        account.setOnClickListener(v -> {
            AccountPickerDialog dialog = AccountPickerDialog.newInstance();
            dialog.setArguments(new Bundle());
            dialog.show(getParentFragmentManager(), "DialogSelectAccount");
        });

        messageSwitch = view.findViewById(R.id.switch_message_notification);
        newReleaseSwitch = view.findViewById(R.id.switch_new_release_notification);
        autoDownloadSwitch = view.findViewById(R.id.switch_auto_download);
        viewerLogSwitch = view.findViewById(R.id.switch_viewer_log);
        locationLogSwitch = view.findViewById(R.id.switch_location_log);
        // The switches start from the stored values. No change listener is attached, so toggling
        // one writes nothing until setup is pressed.
        messageSwitch.setChecked(state.isMessageNotificationEnabled());
        newReleaseSwitch.setChecked(state.isUpdateNotificationEnabled());
        autoDownloadSwitch.setChecked(state.isAutoDownloadEnabled());
        viewerLogSwitch.setChecked(state.isViewerLogEnabled());
        locationLogSwitch.setChecked(state.isLocationLogEnabled());
        // A hidden group still holds its switches. Their loaded values are saved back unchanged on
        // setup, so hiding a group never resets a stored value.
        if (!resources.getBoolean(R.bool.enabled_notification)) {
            view.findViewById(R.id.layout_notification).setVisibility(View.GONE);
        }
        if (!AppStore.getInstance().isNewReleaseEnabled()) {
            view.findViewById(R.id.layout_new_release).setVisibility(View.GONE);
        }
        if (!resources.getBoolean(R.bool.enabled_logging)) {
            view.findViewById(R.id.layout_log).setVisibility(View.GONE);
        }

        view.findViewById(R.id.button_setup).setOnClickListener(v -> {
            // Saved now; when the location log needs permissions, a refusal turns it off again.
            save();
            // The same code 4 is passed to both the check and the request. The request is made
            // only when the location log is on and the check fails.
            if (locationLogSwitch.isChecked() && !PermissionHelper.hasPermissions(getContext(), 4)) {
                PermissionHelper.requestPermissions(requireActivity(), 4);
            }
        });
        view.findViewById(R.id.button_restore).setOnClickListener(v -> {
            Bundle args = new Bundle();
            // The dialog is told its kind by the dialogType number, with the restore progress text
            // as its message.
            args.putInt("dialogType", 12);
            args.putString("message", getString(R.string.progress_restore));
            MessageDialog.newInstance(args).show(getParentFragmentManager(), "CommonDialogMessage");
        });
        return view;
    }

    private void save() {
        // Both groups are handed over first, and SettingsApplier.apply is called last, after all
        // five values are set.
        SettingsApplier.applyNotificationSettings(messageSwitch.isChecked(), newReleaseSwitch.isChecked(), autoDownloadSwitch.isChecked());
        SettingsApplier.applyLogSettings(viewerLogSwitch.isChecked(), locationLogSwitch.isChecked());
        SettingsApplier.apply();
    }
}
