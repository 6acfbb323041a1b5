/*
 * Shows the licence terms in a modal alert that closes only through OK or Cancel, and passes
 * either choice to a listener set beforehand through setListener. The text comes from the cached
 * file at the EULA path when that file exists, and otherwise from the store's value.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.storage.AppStorage;
import app.store.AppStore;
import app.util.FileUtils;

import java.io.File;

import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The terms of use, to accept or decline before the app goes on.
 */
public class EulaDialog extends DialogFragment {
    public static final String TAG = "EulaDialog";

    public interface EulaListener {
        void onAccept(EulaDialog dialog);

        void onDecline(EulaDialog dialog);
    }

    private EulaListener listener;

    public void setListener(EulaListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps can't dismiss the dialog, so the reader has to press one
        // of the two buttons.
        setCancelable(false);
        File cached = new File(AppStorage.getEulaPath());
        // The store's value is shown as it stands, and nothing is written to the cache here.
        CharSequence terms = cached.exists() ? FileUtils.readTextFile(cached.getParent(), cached.getName()) : AppStore.getInstance().getEula();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.help_eula_header)
                .setMessage(terms)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With no listener set, the button only closes the dialog.
                    if (listener != null) {
                        listener.onAccept(this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDecline(this);
                    }
                })
                .create();
    }
}
