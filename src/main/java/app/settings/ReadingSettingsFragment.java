/*
 * Settings page for text composition. It has an enable switch, direction and ruby controls shown
 * only when the engine allows them, and seek bars for line and character spacing. An overlay view
 * swallows every touch while composition settings are off, so the other controls can be seen but
 * not used. Each change is written straight to the ReaderSettings preferences with true as the
 * second argument, and the value labels are then refreshed from the preferences. A parent can call
 * refreshValues and refreshStatus to re-sync the page. Both depend on the fields that
 * onViewCreated fills, and the fields for hidden optional controls stay null.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.book.BookMetadata;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.ViewerSettings;

public class ReadingSettingsFragment extends Fragment {
    protected static final String TAG = "p0";

    /**
     * Shown or hidden according to the enable switch. While visible, it consumes all touches.
     */
    private View overlay;
    /**
     * Assigned only when the direction is changeable. Otherwise it stays null, and both refresh
     * methods check for that.
     */
    private TextView statusText;
    /**
     * Assigned only when ruby visibility is changeable. Otherwise it stays null.
     */
    private SwitchCompat toggleSwitch;
    /**
     * fontSizeBar and fontSizeValue hold the line-spacing bar and its label; spacingBar and
     * spacingValue hold the character-spacing bar and its label.
     */
    private SeekBar fontSizeBar;
    private TextView fontSizeValue;
    private SeekBar spacingBar;
    private TextView spacingValue;

    public static ReadingSettingsFragment newInstance() {
        return new ReadingSettingsFragment();
    }

    public ReadingSettingsFragment() {
        overlay = null;
        statusText = null;
        toggleSwitch = null;
        fontSizeBar = null;
        fontSizeValue = null;
        spacingBar = null;
        spacingValue = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutResourceIds.readingSettings, container, false);

        ((TextView) rootView.findViewById(ViewResourceIds.middleRatioText)).setText(String.format("%s", ViewerSettings.getMiddleRatio()));
        ((TextView) rootView.findViewById(ViewResourceIds.maximumRatioText)).setText(String.format("%s", ViewerSettings.getMaximumRatio()));
        ((TextView) rootView.findViewById(ViewResourceIds.minimumRatioText)).setText(String.format("%s", ViewerSettings.getMinimumRatio()));
        ((TextView) rootView.findViewById(ViewResourceIds.defaultShadeRatioText)).setText(String.format("%s", ViewerSettings.getDefaultShadeRatio()));

        // 下のビューへのタッチを遮る
        overlay = rootView.findViewById(ViewResourceIds.overlay);
        // onOverlayTouch returns true for every event, so the whole gesture is consumed and
        // nothing beneath receives it. The ClickableViewAccessibility lint warning is suppressed
        // on this method for that reason.
        overlay.setOnTouchListener((v, event) -> onOverlayTouch(v, event));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ReaderSettings settings = ReaderSettings.getInstance();
        BookMetadata.ViewSettings viewSettings = settings.getEngineSettingsOwner().getSettings();

        SwitchCompat overlaySwitch = view.findViewById(ViewResourceIds.overlaySwitch);
        // If view settings are disabled, the switch is disabled, shown off and given no listener,
        // and the overlay stays visible, so no composition control can be used. If they are
        // enabled, the overlay follows the stored availability.
        if (viewSettings.isEnabled()) {
            boolean isChecked = settings.getPreferences().isCompositionAvailable();
            overlaySwitch.setChecked(isChecked);
            // The listener is attached after setChecked, so the initial state is not written back
            // to the preferences.
            overlaySwitch.setOnCheckedChangeListener((buttonView, isChecked1) -> onOverlaySwitchChanged(buttonView, isChecked1));
            if (isChecked) {
                overlay.setVisibility(View.GONE);
            } else {
                overlay.setVisibility(View.VISIBLE);
            }
        } else {
            overlaySwitch.setEnabled(false);
            overlaySwitch.setChecked(false);
            overlay.setVisibility(View.VISIBLE);
        }

        if (viewSettings.isChangeableDirection()) {
            statusText = view.findViewById(ViewResourceIds.compositionDirectionText);
            statusText.setText(settings.getPreferences().getCompositionDirectionName(getContext()));

            View actionHelp = view.findViewById(ViewResourceIds.compositionDirectionButton);
            actionHelp.setOnClickListener(v -> onHelpClicked(v));
        } else {
            view.findViewById(ViewResourceIds.compositionDirectionLayout).setVisibility(View.GONE);
        }

        if (viewSettings.isChangeableRubyVisibility()) {
            toggleSwitch = view.findViewById(ViewResourceIds.rubySwitch);
            toggleSwitch.setChecked(settings.getPreferences().isCompositionRubyEnabled());
            toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSecondSwitchChanged(buttonView, isChecked));

            View actionToggle = view.findViewById(ViewResourceIds.rubyLayout);
            // A tap anywhere on the ruby row toggles the switch. The switch listener then saves
            // the new value.
            actionToggle.setOnClickListener(v -> onToggleClicked(v));
        } else {
            view.findViewById(ViewResourceIds.rubyLayout).setVisibility(View.GONE);
        }

        fontSizeBar = view.findViewById(ViewResourceIds.lineSpacingSeekBar);
        // Both bars use levels 0 to 4 stored directly as progress. Each label shows the ratio the
        // preferences derive for the level, not the level itself.
        fontSizeBar.setMax(4);
        // This initial setProgress runs before the listener is attached and before fontSizeValue
        // is looked up. If the order changed, the listener would run with a null label.
        fontSizeBar.setProgress(settings.getPreferences().getCompositionLineSpacing());
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This listener writes on every progress change. That includes each step of a drag and
            // changes made in code by refreshValues, unlike the character size page, which saves
            // only when the touch ends.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ReaderSettings settings = ReaderSettings.getInstance();
                settings.getPreferences().setCompositionLineSpacing(progress, true);
                fontSizeValue.setText(getString(ResourceIdTable.ratioValue, settings.getPreferences().getLineSpacingRatio()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        fontSizeValue = view.findViewById(ViewResourceIds.lineSpacingText);
        fontSizeValue.setText(getString(ResourceIdTable.ratioValue, settings.getPreferences().getLineSpacingRatio()));

        spacingBar = view.findViewById(ViewResourceIds.charSpacingSeekBar);
        spacingBar.setMax(4);
        spacingBar.setProgress(settings.getPreferences().getCompositionCharSpacing());
        spacingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ReaderSettings settings = ReaderSettings.getInstance();
                settings.getPreferences().setCompositionCharSpacing(progress, true);
                spacingValue.setText(getString(ResourceIdTable.ratioValue, settings.getPreferences().getCompositionCharSpacingRatio()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        spacingValue = view.findViewById(ViewResourceIds.charSpacingText);
        spacingValue.setText(getString(ResourceIdTable.ratioValue, settings.getPreferences().getCompositionCharSpacingRatio()));

        Button setting = view.findViewById(ViewResourceIds.settingsButton);
        setting.setOnClickListener(v -> onSettingsClicked(v));
    }

    /**
     * Static and stateless. It returns true so the overlay consumes every touch event.
     */
    private static boolean onOverlayTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Writes the enabled state, then hides the overlay when on and shows it when off, using the
     * same rule as onViewCreated.
     */
    private void onOverlaySwitchChanged(CompoundButton buttonView, boolean isChecked) {
        ReaderSettings.getInstance().getPreferences().setCompositionSettingsEnabled(isChecked, true);
        overlay.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    private void onHelpClicked(View view) {
        if (getParentFragment() instanceof SettingsDialogFragment) {
            ((SettingsDialogFragment) getParentFragment()).showTypeDialog(611);
        }
    }

    /**
     * The only write for ruby visibility. The row click in onToggleClicked also reaches it through
     * the switch's listener.
     */
    private static void onSecondSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        ReaderSettings.getInstance().getPreferences().setCompositionRubyEnabled(isChecked, true);
    }

    private void onToggleClicked(View view) {
        if (toggleSwitch != null) {
            toggleSwitch.toggle();
        }
    }

    private void onSettingsClicked(View view) {
        if (getParentFragment() instanceof SettingsDialogFragment) {
            ((SettingsDialogFragment) getParentFragment()).showActionDialog(502);
        }
    }

    /**
     * Resets the composition preferences, then pushes the reset values into the widgets. Each
     * setProgress or setChecked that changes a value fires its listener, which writes the same
     * value back and refreshes the value label. fontSizeBar and spacingBar are not null-checked,
     * so this must run after onViewCreated.
     */
    protected void refreshValues() {
        ReaderSettings settings = ReaderSettings.getInstance();
        settings.getPreferences().resetComposition(true);
        if (statusText != null) {
            statusText.setText(settings.getPreferences().getCompositionDirectionName(getContext()));
        }
        if (toggleSwitch != null) {
            toggleSwitch.setChecked(settings.getPreferences().isCompositionRubyEnabled());
        }
        fontSizeBar.setProgress(settings.getPreferences().getCompositionLineSpacing());
        spacingBar.setProgress(settings.getPreferences().getCompositionCharSpacing());
    }

    /**
     * Updates only the direction label. It does nothing when the direction is not changeable.
     */
    protected void refreshStatus() {
        if (statusText != null) {
            ReaderSettings settings = ReaderSettings.getInstance();
            statusText.setText(settings.getPreferences().getCompositionDirectionName(getContext()));
        }
    }
}
