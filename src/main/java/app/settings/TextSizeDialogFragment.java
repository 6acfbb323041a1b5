/*
 * An alert dialog with a seek bar for a playback rate and a switch for speech-viewer auto play,
 * both stored in the ReaderSettings preferences. The bar counts tenths above DownloadManager's
 * minimum rate. offset is set from that minimum before any conversion, and sizeToStep and
 * stepToSize then map between rate and step. The label follows every move of the bar, but the rate
 * is sent to DownloadManager.setScale and saved only when a drag stops. The switch saves each
 * change immediately, and the OK button only closes the dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import download.DownloadManager;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class TextSizeDialogFragment extends DialogFragment {

    public static interface Listener {

    }

    // ========================================================================
    // instance member
    private Listener listener = null;

    private View dialogView = null;
    /**
     * The minimum rate in tenths. It is 10 until onCreateDialog recomputes it, which must happen
     * before sizeToStep or stepToSize is used.
     */
    private int offset = 10;

    // ========================================================================
    // helper

    private int sizeToStep(float size) {
        // Example: with offset 5, a rate of 1.5 gives round(15.0) - 5 = 10.
        return Math.round(size * 10.0F) - offset;
    }
    private float stepToSize(int step) {
        // Inverse of sizeToStep: step 10 with offset 5 gives 15 / 10 = 1.5. The 10.F keeps the
        // division in floating point.
        return (step + offset) / 10.F;
    }

    private static void onSwitchChanged(CompoundButton button, boolean checked) {
        ReaderSettings.getInstance().getPreferences().setSpeechViewerAutoPlayEnabled(checked, true);
    }

    private void updateSizeLabel(float size) {
        // Does nothing if the label view is missing or is not a TextView.
        View v = dialogView.findViewById(ViewResourceIds.dialogSizeValueText);
        if (v instanceof TextView) {
            TextView label = (TextView) v;
            label.setText(getString(ResourceIdTable.textSizeFormat, size));
        }
    }

    // ========================================================================
    // life cycle
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ReaderSettings settings = ReaderSettings.getInstance();

        dialogView = View.inflate(this.getContext(), LayoutIds.dialogTextSize, null);

        // A stored rate of 0 or less counts as unset, so 1.0 is shown instead.
        float size = 1.f;

        if (settings.getPreferences().getSpeechPlaybackRate() > 0.f)
            size = settings.getPreferences().getSpeechPlaybackRate();

        // Computed before updateSizeLabel and the seek-bar setup, because both step conversions
        // below depend on it.
        offset = Math.round(10.F * (float)DownloadManager.getMinRate());

        updateSizeLabel(size);

        View v = dialogView.findViewById(ViewResourceIds.sizeSeekBar);

        if (v instanceof SeekBar) {
            SeekBar seekBar = (SeekBar)v;
            // Example: a minimum of 0.5 gives offset 5, and a maximum of 2.0 then gives max 20 - 5
            // = 15 steps.
            seekBar.setMax(sizeToStep((float)DownloadManager.getMaxRate()));
            seekBar.setProgress(sizeToStep(size));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Updates only the label, for user and programmatic changes alike. Nothing is
                // saved here.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float newSize = stepToSize(progress);
                    updateSizeLabel(newSize);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    DownloadManager.isPlaying();
                    ReaderSettings settings = ReaderSettings.getInstance();
                    float newSize = stepToSize(seekBar.getProgress());
                    // Applies the rate to DownloadManager first and then stores it in the
                    // preferences.
                    DownloadManager.setScale(newSize);
                    settings.getPreferences().setSpeechPlaybackRate(newSize, true);
                }
            });
        }

        View switchView = dialogView.findViewById(ViewResourceIds.dialogSwitch);
        if (switchView instanceof SwitchCompat) {
            SwitchCompat sw = (SwitchCompat)switchView;
            // Set before the listener is attached so the initial state is not written back.
            sw.setChecked(settings.getPreferences().isSpeechViewerAutoPlayEnabled());
            sw.setOnCheckedChangeListener(TextSizeDialogFragment::onSwitchChanged);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // OK has a null listener, so pressing it only closes the dialog, since every change has
        // already been saved.
        builder.setTitle(ResourceIdTable.textSizeTitle).setView(dialogView).setPositiveButton(ResourceIdTable.dialogOk, null);

        return builder.create();
    }
}
