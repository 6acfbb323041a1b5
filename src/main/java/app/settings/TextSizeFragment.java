/*
 * A settings page for a speech rate on a logarithmic seek bar, plus a font/voice row, a highlight
 * switch and a font button. Each step is a hundredth of log10 of ten times the rate, shifted so
 * that DownloadManager's minimum rate is step 0. sizeOffset must be set before the other step
 * bounds are computed. User drags inside the 0.9 to 1.1 band snap to 1.0, update the label while
 * moving, and apply and save only on release. The font row and font button go to
 * SettingsDialogFragment, as the parent or by tag lookup in the activity. What they show depends
 * on DownloadManager.isSeparateLanguage and whether data has been downloaded.
 */
package app.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.DrawableUtils;

import java.util.ArrayList;
import java.util.Locale;

import download.DownloadManager;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class TextSizeFragment extends Fragment {

    protected static final String TAG = "l1";

    private TextView fontNameView = null;
    private TextView sizeValueView = null;

    /**
     * Package-private. It stays null when the highlight row is hidden, which onSwitchRowClick
     * checks for.
     */
    SwitchCompat switchView = null;

    private Button fontButton;

    /**
     * Raw step of the minimum rate, subtracted in sizeToStep so that the bar starts at 0.
     */
    private int sizeOffset = 0;
    /**
     * minStep and maxStep bound the band that snaps to defaultStep. All three are computed in
     * onViewCreated after sizeOffset.
     */
    private int minStep = 0;
    private int defaultStep = 0;
    private int maxStep = 0;

    // ------------------------------------------------------------------------
    // factory

    public static TextSizeFragment newInstance() {
        return new TextSizeFragment();
    }



    private void onSettingsClick(View view) {
        // Uses the parent fragment, unlike onFontButtonClick, and does nothing unless the parent
        // is a SettingsDialogFragment.
        if(getParentFragment() instanceof SettingsDialogFragment)
            ((SettingsDialogFragment)getParentFragment()).showTypeDialog(601);
    }
    private static void onSwitchChanged(CompoundButton button, boolean checked) {
        ReaderSettings.getInstance().getPreferences().setSpeechHighlightEnabled(checked, true);
    }
    /**
     * Lets a tap anywhere on the row toggle the switch, which then fires onSwitchChanged like any
     * normal change.
     */
    private void onSwitchRowClick(View view) {
        if(switchView != null)
            switchView.toggle();
    }

    private void onFontButtonClick(View view) {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);

        if (fragment instanceof SettingsDialogFragment) {
            // When isSeparateLanguage holds, an action result is sent instead of a dialog.
            // Otherwise the dialog type is 23 if data is downloaded and 22 if not.
            if(DownloadManager.isSeparateLanguage())
                ((SettingsDialogFragment) fragment).sendActionResult();
            else
                ((SettingsDialogFragment) fragment).showActionDialog(DownloadManager.hasData(getContext()) ? 23 : 22);
        }
    }

    // sizes map to seek bar steps on a log scale
    private int sizeToStep(float size) {
        // Example: rate 1.0 gives log10(10) = 1, which is step 100 before the offset. With a
        // minimum of 0.5, log10(5) ≈ 0.699 gives offset 70, so 1.0 lands on step 30.
        double logScale = Math.log10(size * 10.);
        return (int)Math.round(logScale * 100.) - sizeOffset;
    }
    private float stepToSize(int step) {
        double scale = (step + sizeOffset);
        // Rounds ten times the rate to a whole number, so results come in tenths. Step 30 with
        // offset 70 gives 10^1 = 10, which is rate 1.0.
        float size = (float)Math.round(Math.pow(10., scale / 100.));
        return size / 10.f;
    }

    /**
     * volume is a seek-bar step. With force false only the label changes. With force true the rate
     * also goes to DownloadManager.setScale and is saved in the preferences.
     */
    private void applySize(int volume, boolean force) {

        float size = stepToSize(volume);

        if(force) {
            DownloadManager.setScale(size);

            ReaderSettings.getInstance().getPreferences().setSpeechPlaybackRate(size, true);
        }

        // Shows the converted size, so the label displays the rounded tenth rather than the raw
        // stored rate.
        String label = getResources().getString(ResourceIdTable.textSizeFormat, size);
        sizeValueView.setText(label);
    }

    public TextSizeFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.fragmentTextSize, container, false);

        ((TextView)view.findViewById(ViewResourceIds.minSizeLabel)).setText(String.format(Locale.JAPAN, "%.1f", DownloadManager.getMinRate()));
        ((TextView)view.findViewById(ViewResourceIds.maxSizeLabel)).setText(String.format(Locale.JAPAN, "%.1f", DownloadManager.getMaxRate()));

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ReaderSettings settings = ReaderSettings.getInstance();

        fontNameView = view.findViewById(ViewResourceIds.fontNameText);

        // The row and its divider are hidden together, and updateFontName is called only in the
        // other branch.
        if(DownloadManager.isSeparateLanguage()) {
            view.findViewById(ViewResourceIds.fontSettingsRow).setVisibility(View.GONE);
            view.findViewById(ViewResourceIds.fontSettingsDivider).setVisibility(View.GONE);
        } else {
            view.findViewById(ViewResourceIds.fontSettingsRow).setOnClickListener(this::onSettingsClick);

            updateFontName();
        }

        sizeValueView = view.findViewById(ViewResourceIds.sizeValueText);
        // Starts from the engine's current rate. A stored positive rate replaces it below.
        float size = (float)DownloadManager.getSpeechRate();
        float minSize = (float)DownloadManager.getMinRate();
        float maxSize = (float)DownloadManager.getMaxRate();
        // Reset to 0 first because sizeToStep subtracts sizeOffset, so the minimum's raw step must
        // be computed without an offset. Example: a minimum of 0.5 gives offset 70, and then 0.9,
        // 1.0 and 1.1 give steps 25, 30 and 34.
        sizeOffset = 0;
        sizeOffset = sizeToStep(minSize);
        minStep = sizeToStep(0.9f);
        defaultStep = sizeToStep(1.f);
        maxStep = sizeToStep(1.1f);

        // 設定内容を反映
        if(settings.getPreferences().getSpeechPlaybackRate() > 0.f) {
            size = settings.getPreferences().getSpeechPlaybackRate();
            // The stored rate is pushed to DownloadManager right away so the engine matches what
            // the bar shows.
            DownloadManager.setScale(size);
        }

        // force is false because the rate has already been applied above when one was stored.
        applySize(sizeToStep(size), false);

        SeekBar seekBar = view.findViewById(ViewResourceIds.sizeSeekBar);
        // Example: with offset 70, a maximum of 2.0 gives log10(20) ≈ 1.301, so step 130 - 70 =
        // 60.
        seekBar.setMax(sizeToStep(maxSize));
        seekBar.setProgress(sizeToStep(size));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Programmatic changes, including the setProgress below, skip this block, so the
                // snap does not call itself again.
                if(fromUser) {
                    // steps between 0.9 and 1.1 snap to 1.0
                    if(progress >= minStep && progress <= maxStep) {
                        // Example: with the offsets above, steps 25 to 34 all become 30, which is
                        // rate 1.0.
                        progress = defaultStep;
                        seekBar.setProgress(progress);
                    }

                    applySize(progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, applies and saves the step the bar now shows, which is already
                // snapped.
                applySize(seekBar.getProgress(), true);
            }
        });

        // Without an enabled engine status the row is hidden and switchView stays null.
        if(settings.getEngineSettingsOwner().getStatus().isEnabled()) {
            switchView = view.findViewById(ViewResourceIds.sizeSwitch);
            switchView.setChecked(settings.getPreferences().isSpeechHighlightEnabled());
            switchView.setOnCheckedChangeListener(TextSizeFragment::onSwitchChanged);
            view.findViewById(ViewResourceIds.sizeSwitchRow).setOnClickListener(this::onSwitchRowClick);
        } else {
            view.findViewById(ViewResourceIds.sizeSwitchRow).setVisibility(View.GONE);
        }


        fontButton = view.findViewById(ViewResourceIds.fontButton);
        fontButton.setOnClickListener(this::onFontButtonClick);
        updateFontButton();
    }


    protected void updateFontButton() {

        // Does nothing when not paginated, so the button keeps whatever the layout defines.
        if(ReaderSettings.getInstance().isPaginated()) {

            if (DownloadManager.isSeparateLanguage()) {
                // When isSeparateLanguage holds, the button shows the settings label and its icon
                // is left unchanged.
                fontButton.setText(ResourceIdTable.fontSettingsLabel);
            } else {
                // Downloaded data selects the remove label and the installed icon. Otherwise the
                // download label and the not-installed icon are used, with the icon drawn on the
                // right side.
                boolean downloaded = DownloadManager.hasData(getContext());
                Drawable d = ContextCompat.getDrawable(getContext(), downloaded ? DrawableIds.iconFontInstalled : DrawableIds.iconFontNotInstalled);

                if (downloaded)
                    fontButton.setText(ResourceIdTable.fontRemoveLabel);
                else
                    fontButton.setText(ResourceIdTable.fontDownloadLabel);

                DrawableUtils.tintDrawableDefault(getContext(), d);
                fontButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            }


            fontButton.setTextColor(ContextCompat.getColor(getContext(), ColorIds.accent));
        }
    }
    protected void updateFontName() {
        ArrayList<String> voices = DownloadManager.getStatusMessages(getContext());
        // A null list leaves the shown name unchanged.
        if(voices != null) {
            // The speaker id picks the name only when the speaker can be changed and there are at
            // least two names. An id past the end falls back to index 0, so id 3 with 2 names
            // shows the first name.
            if(ReaderSettings.getInstance().getEngineSettingsOwner().getStatus().isChangeableSpeaker() && voices.size() >= 2) {

                int currentVoice = DownloadManager.getSpeakerId();
                fontNameView.setText(voices.get(currentVoice < voices.size() ? currentVoice : 0));

            }
            else
                fontNameView.setText(voices.get(0));
        }
    }
}
