/*
 * Shows three radio buttons for a text mode kept in the ReaderSettings preferences and writes mode
 * 2, 1 or 0 when the matching button becomes checked. When settings are not paginated, the mode-2
 * button is hidden together with its header, help row and footer. Checking or unchecking that
 * button also sends action 203 with its new state to the activity's SettingsDialogFragment. The
 * help row and the other-settings row ask that same dialog to show a page. Listeners are attached
 * only after the initial checks are set, so showing the stored state writes nothing back.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

public class DisplayModeFragment extends Fragment {
    // ------------------------------------------------------------------------
    // factory
    public static DisplayModeFragment newInstance() {
        return new DisplayModeFragment();
    }

    /**
     * Runs on both check and uncheck. The mode is written only on check, but the 203 result is
     * sent either way, with the new state under "enabled".
     */
    private void onEnabledChanged(CompoundButton button, boolean checked) {

        if(checked)
            ReaderSettings.getInstance().getPreferences().setTextMode(2, true);

        // Looks the dialog up by tag in the activity's fragment manager, not through the parent.
        // The instanceof test also covers a null lookup, so nothing is sent when the dialog is
        // absent.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);

        if (fragment instanceof SettingsDialogFragment) {
            Bundle result = new Bundle();
            result.putInt("action", 203);
            result.putBoolean("enabled", checked);

            ((SettingsDialogFragment) fragment).sendResult(result);
        }
    }


    /**
     * Static because it only touches the singleton. Unchecking writes nothing.
     */
    private static void onOptionOneChecked(CompoundButton button, boolean checked) {
        if(checked)
            ReaderSettings.getInstance().getPreferences().setTextMode(1, true);
    }

    private static void onOptionZeroChecked(CompoundButton button, boolean checked) {
        if(checked)
            ReaderSettings.getInstance().getPreferences().setTextMode(0, true);
    }


    /**
     * Uses the same tag lookup as onEnabledChanged and does nothing when the dialog is not found.
     */
    private void onFirstActionClick(View view) {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        if (fragment instanceof SettingsDialogFragment)
            ((SettingsDialogFragment) fragment).showHelpPage();
    }

    private void onSecondActionClick(View view) {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        if (fragment instanceof SettingsDialogFragment)
            ((SettingsDialogFragment) fragment).showOtherPage();
    }

    public DisplayModeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentDisplayMode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ReaderSettings settings = ReaderSettings.getInstance();

        RadioButton optionEnabled = view.findViewById(ViewResourceIds.radioModeEnabled);
        RadioButton optionOne = view.findViewById(ViewResourceIds.radioModeOne);
        RadioButton optionZero = view.findViewById(ViewResourceIds.radioModeZero);

        // In paginated mode the enabled button is checked when the third mode is stored.
        if(settings.isPaginated()) {

            if(settings.getPreferences().isTextModeThird())
                optionEnabled.setChecked(true);

        } else {
            // paging : on じゃないと有効化できない
            if(settings.getPreferences().isTextModeThird())
                optionOne.setChecked(true);

            // The button, header, help row and footer are hidden together so no empty section is
            // left behind.
            optionEnabled.setVisibility(View.GONE);
            view.findViewById(ViewResourceIds.modeEnabledHeader).setVisibility(View.GONE);
            view.findViewById(ViewResourceIds.modeEnabledHelpRow).setVisibility(View.GONE);
            view.findViewById(ViewResourceIds.modeEnabledFooter).setVisibility(View.GONE);
        }


        // Evaluated after the paging branch, so a stored second mode wins and checks option one,
        // and a stored first mode checks option zero. If neither holds, only the paging branch
        // decides what is checked.
        if(settings.getPreferences().isTextModeSecond())
            optionOne.setChecked(true);
        else if(settings.getPreferences().isTextModeFirst())
            optionZero.setChecked(true);


        // Attached last so that the setChecked calls above trigger no writes and no 203 result.
        optionEnabled.setOnCheckedChangeListener(this::onEnabledChanged);
        optionOne.setOnCheckedChangeListener(DisplayModeFragment::onOptionOneChecked);
        optionZero.setOnCheckedChangeListener(DisplayModeFragment::onOptionZeroChecked);

        // The help row is hidden when not paginated, so this listener can only be reached in
        // paginated mode.
        view.findViewById(ViewResourceIds.modeEnabledHelpRow).setOnClickListener(this::onFirstActionClick);
        view.findViewById(ViewResourceIds.otherSettingsRow).setOnClickListener(this::onSecondActionClick);
    }
}
