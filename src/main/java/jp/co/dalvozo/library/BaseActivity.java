/*
 * Provides shared behaviour for the viewer's activities: closing with a result or an error code,
 * showing alert dialogs and toasts, and styling containers from a ReaderSettings store. The static
 * sharedStore is read by applyContainerStyle and verifyContent but is not assigned in this class,
 * so it must be set before either runs. Every toast goes through the single currentToast field, so
 * each new toast cancels the previous one. finishWithResult, closeWithError and closeViewer all
 * call markFinished first, which also cancels any visible toast.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.settings.AlertDialogFragment;

import app.util.DisplayUtils;

abstract class BaseActivity extends AppCompatActivity {
    private boolean finished = false;
    protected static ReaderSettings sharedStore;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * normally the main thread.
     */
    protected final Handler mainHandler = new Handler();
    /**
     * Holds the last toast shown so the next toast or markFinished can cancel it; it stays null
     * until the first toast.
     */
    private Toast currentToast = null;

    private void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    /**
     * Empty hook that subclasses override to fill in their content view.
     */
    protected void onPrepareContent(ViewGroup contentView) {
    }

    protected void verifyContent(ViewGroup contentView) {
        if (sharedStore.isVerticalText()) {
            sharedStore.getDictionary();
            ImageView icon = new ImageView(getApplicationContext());
            icon.setBackgroundColor(0);
            // always ends in a NullPointerException
            throw null;
        }
    }

    protected void markFinished() {
        finished = true;
        cancelToast();
    }

    /**
     * A non-null bundle becomes RESULT_OK, with its entries put as extras on a new reply intent;
     * null yields RESULT_CANCELED with no data. It does not call finish, so the caller decides
     * when the activity closes.
     */
    protected void finishWithResult(Bundle result) {
        markFinished();
        if (result != null) {
            setResult(RESULT_OK, new Intent().putExtras(result));
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    /** Leaves the viewer after a failure: the host gets result 1 with the error code. */
    protected void closeWithError(int errorCode) {
        markFinished();
        // Result code 1 is Android's RESULT_FIRST_USER, distinct from RESULT_OK (-1) and
        // RESULT_CANCELED (0), so the host can tell an error exit apart.
        setResult(1, new Intent().putExtra("jp.co.dalvozo.library.intent.extra.RETURN_ERROR_CODE", errorCode));
        finish();
    }

    /** Leaves the viewer; subclasses hand their result back first. */
    protected void closeViewer() {
        // Only marks the activity finished; it neither sets a result nor calls finish.
        markFinished();
    }

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** Keeps the content clear of the status and navigation bars. */
    protected void applyWindowInsets(ViewGroup container) {
        container.setFitsSystemWindows(true);
    }

    protected void applyContainerStyle(ViewGroup container) {
        container.setBackgroundColor(sharedStore.getBackgroundColor(this));
    }

    protected int getLayoutMode() {
        Context context = getApplicationContext();
        // Returns the status bar height reported by DisplayUtils, not a mode constant.
        return DisplayUtils.getStatusBarHeight(context);
    }

    /**
     * Error code -20222 gets a dedicated message and action 1. Any other code gets the generic
     * message with the code appended, e.g. " :-5", and action 2, which closes the viewer with
     * that code.
     */
    public void showErrorDialog(int errorCode) {
        Context context = getApplicationContext();
        // Type 100 is shared with showMessageDialog; the dialog fragment reads type and action
        // from this bundle to decide what its button does.
        int errorType = 100;
        Bundle params = new Bundle();
        params.putInt("type", errorType);
        String errorMessage;
        if (errorCode == -20222) {
            int resourceId = ResourceIdTable.specificErrorMessage;
            params.putInt("action", 1);
            errorMessage = context.getString(resourceId);
        } else {
            params.putInt("action", 2);
            params.putInt("errorCode", errorCode);
            errorMessage = context.getString(ResourceIdTable.errorMessage) + " :" + errorCode;
        }
        params.putString("message", errorMessage);
        int buttonText = ResourceIdTable.positiveButtonText;
        params.putInt("positiveResourceId", buttonText);
        // Lets a tap outside the dialog dismiss it.
        params.putBoolean("canceledOnTouchOutside", true);
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(params, null);
        String dialogTag = AlertDialogFragment.TAG;
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, dialogTag);
    }

    protected void showMessageDialog(String messageText) {
        int errorType = 100;
        // Action 3 separates plain message dialogs from the error actions 1 and 2 used by
        // showErrorDialog.
        int errorAction = 3;
        Bundle params = new Bundle();
        params.putInt("type", errorType);
        params.putInt("action", errorAction);
        params.putString("message", messageText);
        int buttonText = ResourceIdTable.positiveButtonText;
        params.putInt("positiveResourceId", buttonText);
        params.putBoolean("canceledOnTouchOutside", true);
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(params, null);
        String dialogTag = AlertDialogFragment.TAG;
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, dialogTag);
    }

    protected void showToast(int textResourceId) {
        // Passing -1 means no gravity is set, because only positive values are applied.
        showToastAt(textResourceId, -1);
    }

    protected void showToastAt(int textResourceId, int gravity) {
        cancelToast();
        currentToast = Toast.makeText(getApplicationContext(), textResourceId, Toast.LENGTH_SHORT);
        // Gravity constants are positive, so 0 or -1 leaves the toast at its platform default
        // position.
        if (gravity > 0) {
            currentToast.setGravity(gravity, 0, 0);
        }
        currentToast.show();
    }

    protected void showText(String messageText) {
        showTextAt(messageText, -1);
    }

    protected void showTextAt(String messageText, int gravity) {
        cancelToast();
        Context context = getApplicationContext();
        currentToast = Toast.makeText(context, messageText, Toast.LENGTH_SHORT);
        if (gravity > 0) {
            currentToast.setGravity(gravity, 0, 0);
        }
        currentToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
