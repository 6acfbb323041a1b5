/*
 * Shows a progress alert that can't be cancelled. For dialogType 21 it has a horizontal, counted
 * bar, and for any other type an indeterminate spinner. Max and progress are kept in fields, so
 * values set before the view exists are applied when onCreateDialog builds the bar. Later calls
 * update the bar directly.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Progress of a download (dialogType 21, with a count) or of a restore (23, spinning).
 */
public class ProgressDialogFragment extends DialogFragment {
    private ProgressBar bar;
    /**
     * Defaults to 100, so progress values read as percentages unless setMax is called.
     */
    private int max = 100;
    private int progress;

    public static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        boolean counted = args.getInt("dialogType") == 21;
        bar = new ProgressBar(requireContext(), null, counted ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
        bar.setIndeterminate(!counted);
        bar.setMax(max);
        bar.setProgress(progress);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setView(bar)
                .create();
    }

    public void setMax(int max) {
        this.max = max;
        // The bar is null until onCreateDialog runs, and the field keeps the value for that
        // moment.
        if (bar != null) {
            bar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (bar != null) {
            bar.setProgress(progress);
        }
    }
}
