package app.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that reports to its target fragment, or else to its activity: a button pressed, the
 * dialog dismissed, or a request to end the app.
 */
public class BaseAccountDialog extends DialogFragment {
    public interface AccountDialogListener {
        void onDialogAction(BaseAccountDialog dialog, Bundle args, int which);

        void onDialogDetached(BaseAccountDialog dialog, Bundle args);

        void onDialogFinishRequested(BaseAccountDialog dialog, Bundle args);
    }

    protected Toolbar toolbar;
    protected AccountDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getTargetFragment() instanceof AccountDialogListener) {
            listener = (AccountDialogListener) getTargetFragment();
        } else if (context instanceof AccountDialogListener) {
            listener = (AccountDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
