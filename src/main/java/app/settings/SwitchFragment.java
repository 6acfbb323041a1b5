/*
 * Shows a switch initialised from the quick view preference and a check box for speech viewer
 * auto-play, which is enabled only while the switch is on. Switch changes go to the
 * SettingsDialogFragment found by its tag, as an action 1001 bundle carrying the new state. Check
 * box changes are saved to ReaderSettings and, while quick view is on, reported the same way with
 * enabled true. Tapping the switch row toggles the switch, which runs the same path.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.dalvozo.library.Layouts;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

public class SwitchFragment extends Fragment {
    private SwitchCompat switchView = null;
    private CheckBox checkBox = null;

    public static SwitchFragment newInstance() {
        SwitchFragment fragment = new SwitchFragment();
        return fragment;
    }

    /**
     * The switch does not write the preference here; its state reaches the dialog only through
     * sendResult, and only when a SettingsDialogFragment is found under its tag.
     */
    private void onSwitchChanged(CompoundButton button, boolean isChecked) {
        FragmentActivity activity = getActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        if (fragment instanceof SettingsDialogFragment) {
            Bundle args = new Bundle();
            args.putInt("action", 1001);
            args.putBoolean("enabled", isChecked);
            ((SettingsDialogFragment) fragment).sendResult(args);
        }
        // Runs whether or not the dialog was found, so the check box follows the switch either
        // way.
        setCheckBoxEnabled(isChecked);
    }

    private void toggleSwitch(View view) {
        if (switchView != null) {
            switchView.toggle();
        }
    }

    private void onCheckBoxChanged(CompoundButton button, boolean isChecked) {
        ReaderSettings settings = ReaderSettings.getInstance();
        settings.getPreferences().setSpeechViewerAutoPlayEnabled(isChecked, true);
        // With quick view off only the preference is saved; with it on the bundle repeats enabled
        // true rather than the check box value.
        if (!settings.getPreferences().isQuickViewEnabled()) return;

        FragmentActivity activity = getActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        if (fragment instanceof SettingsDialogFragment) {
            Bundle args = new Bundle();
            args.putInt("action", 1001);
            args.putBoolean("enabled", true);
            ((SettingsDialogFragment) fragment).sendResult(args);
        }
    }

    private void setCheckBoxEnabled(boolean enable) {
        if (checkBox != null) {
            checkBox.setEnabled(enable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderSettings settings = ReaderSettings.getInstance();

        int resId = Layouts.switchSettings;
        View view = inflater.inflate(resId, container, false);

        boolean enabled = settings.getPreferences().isQuickViewEnabled();

        switchView = view.findViewById(ViewResourceIds.switchView);
        // setChecked runs before the listener is attached, so loading the saved state sends
        // nothing to the dialog.
        switchView.setChecked(enabled);
        switchView.setOnCheckedChangeListener((button, checked) -> onSwitchChanged(button, checked));

        view.findViewById(ViewResourceIds.switchRow).setOnClickListener((view1) -> toggleSwitch(view1));

        checkBox = view.findViewById(ViewResourceIds.checkBox);
        checkBox.setChecked(settings.getPreferences().isSpeechViewerAutoPlayEnabled());
        checkBox.setOnCheckedChangeListener((button, checked) -> onCheckBoxChanged(button, checked));
        // Matches the initial check box state to the switch, as onSwitchChanged does later.
        setCheckBoxEnabled(enabled);

        view.findViewById(ViewResourceIds.optionalRow).setVisibility(View.GONE);

        return view;
    }
}
