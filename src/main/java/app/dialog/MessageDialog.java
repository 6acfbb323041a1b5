/*
 * Builds an alert from its arguments' "title" and "message", with an OK button and, for dialogType
 * 12, a Cancel button as well. OK hands the same argument bundle and the button constant to the
 * listener, so the listener can tell which dialog answered. Whenever the dialog goes away,
 * onDismiss tells the listener either to finish or that the dialog has detached.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A message with OK (dialogType 11) or OK and Cancel (12). The arguments go back to the
 * listener when OK is pressed, and Cancel only dismisses; "willFinish" asks the host to end
 * when the dialog goes.
 */
public class MessageDialog extends BaseAccountDialog {

    public static MessageDialog newInstance(Bundle args) {
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static MessageDialog newInstance(Bundle args, Fragment target) {
        MessageDialog dialog = newInstance(args);
        // A missing "requestCode" gives the target request code 0.
        dialog.setTargetFragment(target, args.getInt("requestCode", 0));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            if (listener != null) {
                listener.onDialogAction(this, args, which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, onClick);
        // Any type other than 12, including none, gives the OK-only form.
        if (args.getInt("dialogType", 11) == 12) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            // This also runs after an OK press, so the listener hears onDialogAction first and
            // then one of these two calls.
            if (requireArguments().getBoolean("willFinish")) {
                listener.onDialogFinishRequested(this, requireArguments());
            } else {
                listener.onDialogDetached(this, requireArguments());
            }
        }
    }
}
