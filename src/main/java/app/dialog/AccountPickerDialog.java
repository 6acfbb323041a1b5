/*
 * Lets the user pick the Google account used for purchases from a spinner. On Android 8.0 (API 26)
 * and later, onCreate also opens the system account chooser, limited to Google accounts, under
 * request code 7002. onActivityResult puts the chosen name into the spinner, adding it first if it
 * is not listed. onCreateView fills the spinner from AccountUtils and wires the setup button. That
 * button stores a changed choice in Preferences, tells listener, reports the resulting name to the
 * target fragment and dismisses. onDismiss always tells listener the dialog has detached.
 */
package app.dialog;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import java.util.List;

import jp.ractive.lesnouvellesesthetiques.R;

import app.common.AccountUtils;
import app.core.Preferences;

public class AccountPickerDialog extends BaseAccountDialog
{
	private ArrayAdapter<String> accountAdapter;
	private AppCompatSpinner accountSpinner;

	public static AccountPickerDialog newInstance()
	{
		AccountPickerDialog fragment = new AccountPickerDialog();
		return fragment;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 7002 is the code that onCreate passes to startActivityForResult, so only that chooser's
        // result is handled here.
        if (requestCode == 7002) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                String accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                String accountType = extras.getString(AccountManager.KEY_ACCOUNT_TYPE);
                // Only Google accounts are accepted, the one type the chooser was limited to; a
                // missing name or type leaves the current selection as it is.
                if (accountName != null && accountType != null && accountType.equals("com.google")) {
                    // Example: the adapter holds two names and the user picks a third; getPosition
                    // returns -1, so index becomes the count 2, the name is appended, and
                    // setSelection(2) selects the new last row.
                    int index = accountAdapter.getPosition(accountName);
                    if (index < 0) {
                        index = accountAdapter.getCount();
                        accountAdapter.add(accountName);
                    }
                    accountSpinner.setSelection(index);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// [API26]
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    Intent intent = AccountManager.newChooseAccountIntent(null, null,
		        new String[] {"com.google"}, null, null, null, null);
		    startActivityForResult(intent, 7002);
		}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		Window window = dialog.getWindow();
		if (window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		return dialog;
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
    {
		View view = inflater.inflate(R.layout.dialog_change_account, group, false);
		
		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.change_account_title);
		toolbar.setNavigationIcon(R.drawable.mrsw_menu_close);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				dismissAllowingStateLoss();
			}
			
		});
		
		Context context = getContext();
		accountAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
		accountAdapter.clear();
		List<String> accountNames = AccountUtils.getAccountNames(AccountManager.get(context));
		accountAdapter.addAll(accountNames);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		accountSpinner = view.findViewById(R.id.config_spinner_purchase_account);
		accountSpinner.setAdapter(accountAdapter);

		Button button = view.findViewById(R.id.button_setup);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				// getSelectedItem returns null when the spinner has no accounts.
				String accountName = (String)accountSpinner.getSelectedItem();
				String currentAccountName = Preferences.getInstance().getAccount();
				Intent data = new Intent();
				
				// A null or unchanged selection skips saving and the listener, and reports the
				// already stored account instead.
				if (accountName != null && !accountName.equals(currentAccountName)) {
					// 設定へ保存
					Preferences.getInstance().setAccount(accountName);
					Bundle bundle = getArguments();
					// The listener action is sent only when the dialog was given arguments.
					if ((listener != null) && (bundle != null)) {
						listener.onDialogAction(AccountPickerDialog.this, bundle, -2);
					}
					data.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
				} else {
					data.putExtra(AccountManager.KEY_ACCOUNT_NAME, currentAccountName);
				}
				
				// The target fragment's onActivityResult is called directly with RESULT_OK, so the
				// target receives an account name whether or not it changed.
				Fragment targetFragment = getTargetFragment();
				if (targetFragment != null) {
					targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
				}
				
				dismissAllowingStateLoss();
			}
			
		});
		
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// getArguments may be null here; it is passed on as is.
		if (listener != null) {
			listener.onDialogDetached(AccountPickerDialog.this, getArguments());
		}
		
		super.onDismiss(dialog);
	}
}
