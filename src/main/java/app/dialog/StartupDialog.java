/*
 * First-run setup dialog that gathers the purchase account, notification choices and log choices,
 * then saves them. onCreateView hides sections that do not apply: the account section when an
 * account is already stored, notifications when disabled by a resource flag or, on API 33+, when
 * POST_NOTIFICATIONS is not granted, and logging when disabled by a resource flag. onViewCreated
 * binds widgets under the same conditions, so the fields of disabled sections stay null.
 * applySettings checks those conditions again before reading any widget. It writes everything
 * through Preferences and SettingsApplier, marks startup complete, reports true to StartupListener
 * and dismisses. Cancelling reports false.
 */
package app.dialog;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import jp.ractive.lesnouvellesesthetiques.R;

import app.common.AccountUtils;
import app.settings.SettingsApplier;
import app.core.AppContextHolder;
import app.core.Preferences;
import app.store.AppStore;
import app.base.LayoutUtils;
import app.base.PermissionHelper;

public class StartupDialog extends DialogFragment
{
	public interface StartupListener
	{
		void onSetupFinished(boolean isCompleted);
	}

	private StartupListener listener;

	private AppCompatSpinner purchaseAccountSpinner;
	private SwitchCompat notificationSwitch;
	private SwitchCompat newReleaseSwitch;
	private SwitchCompat autoDownloadSwitch;
	private SwitchCompat viewerLogSwitch;
	private SwitchCompat locationLogSwitch;

	public static StartupDialog newInstance()
	{
		return new StartupDialog();
	}
	
	public void applySettings(boolean force)
	{
		// With force set, a checked location-log switch is turned off and a toast shown before
		// values are read, so location logging is saved as off.
		if (force && locationLogSwitch.isChecked()) {
			locationLogSwitch.setChecked(false);
			Toast.makeText(getContext(), R.string.confirm_permissions_location_log_turn_off_message, Toast.LENGTH_LONG).show();
		}
		
		// The spinner is bound only when no account was stored, so an existing account is never
		// overwritten here.
		if (purchaseAccountSpinner != null) {
			Preferences driver = Preferences.getInstance();
			driver.setAccount((String)purchaseAccountSpinner.getSelectedItem());
		}
		
		Resources resources = AppContextHolder.getInstance().getContext().getResources();
		if (resources.getBoolean(R.bool.enabled_notification)) {
			AppStore storePlugin = AppStore.getInstance();
			// Same test that decided in onViewCreated whether the new-release and auto-download
			// switches were bound; when it is false both are passed as false without touching the
			// unbound fields.
			if (storePlugin.isNewReleaseEnabled()) {
				SettingsApplier.applyNotificationSettings(notificationSwitch.isChecked(), newReleaseSwitch.isChecked(), autoDownloadSwitch.isChecked());
			} else {
				SettingsApplier.applyNotificationSettings(notificationSwitch.isChecked(), false, false);
			}
		} else {
			SettingsApplier.applyNotificationSettings(false, false, false);
		}
		
		if (resources.getBoolean(R.bool.enabled_logging)) {
			SettingsApplier.applyLogSettings(viewerLogSwitch.isChecked(), locationLogSwitch.isChecked());
		} else {
			SettingsApplier.applyLogSettings(false, false);
		}
		
		// Startup is marked complete only after every setting has been written.
		Preferences.getInstance().setStartupCompleted(true);
		
		if (listener != null) {
			listener.onSetupFinished(true);
		}
		
		dismissAllowingStateLoss();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// The listener is kept only when the host is an Activity implementing StartupListener;
		// otherwise both callbacks are skipped.
		if (context instanceof Activity && context instanceof StartupListener) {
			listener = (StartupListener)context;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (listener != null) {
			listener.onSetupFinished(false);
		}
		
		super.onCancel(dialog);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // Outside touches cannot cancel the dialog, so setup is not skipped by a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        		
        return dialog;
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
    	super.onCreateView(inflater, group, savedInstanceState);

    	View view = inflater.inflate(R.layout.dialog_start_up, group, false);
    	
    	// onViewCreated repeats this emptiness test, so the spinner is bound only when this
    	// section is shown.
    	if (!TextUtils.isEmpty(Preferences.getInstance().getAccount())) {
    		view.findViewById(R.id.layout_purchase_account).setVisibility(View.GONE);
		}
    	
    	Resources resources = AppContextHolder.getInstance().getContext().getResources();
    	if (!resources.getBoolean(R.bool.enabled_notification)) {
    		view.findViewById(R.id.layout_notification).setVisibility(View.GONE);
    	}
    	// On API 33+ the section is also hidden without POST_NOTIFICATIONS, but the switches are
    	// still bound and read because the resource flag alone decides that.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!PermissionHelper.hasPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)) {
	    		view.findViewById(R.id.layout_notification).setVisibility(View.GONE);
			}
		}
    	if (!resources.getBoolean(R.bool.enabled_logging)) {
    		view.findViewById(R.id.layout_log).setVisibility(View.GONE);
    	}
    	
    	return view;
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	Preferences driver = Preferences.getInstance();
    	if (TextUtils.isEmpty(driver.getAccount())) {
    		Context context = getContext();
    		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
    		List<String> accountNames = AccountUtils.getAccountNames(AccountManager.get(context));
    		spinnerAdapter.addAll(accountNames);
    		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		purchaseAccountSpinner = view.findViewById(R.id.config_spinner_purchase_account);
    		purchaseAccountSpinner.setAdapter(spinnerAdapter);
    	}
    	
    	Resources resources = AppContextHolder.getInstance().getContext().getResources();
    	if (resources.getBoolean(R.bool.enabled_notification)) {
    		notificationSwitch = view.findViewById(R.id.switch_message_notification);
    		// These switches start on; the user turns off what they don't want.
    		notificationSwitch.setChecked(true);
    		
    		AppStore storePlugin = AppStore.getInstance();
    		if (storePlugin.isNewReleaseEnabled()) {
    			newReleaseSwitch = view.findViewById(R.id.switch_new_release_notification);
    			newReleaseSwitch.setChecked(true);
    			// The auto-download row expands or collapses to follow the new-release switch.
    			newReleaseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						View autoDownloadLayout = view.findViewById(R.id.expandable_layout_auto_download);
						if (isChecked) {
							LayoutUtils.expandView(autoDownloadLayout);
						} else {
							LayoutUtils.collapseView(autoDownloadLayout);
						}
					}
				});
    			
    			autoDownloadSwitch = view.findViewById(R.id.switch_auto_download);
    			autoDownloadSwitch.setChecked(true);
    		} else {
    			view.findViewById(R.id.layout_new_release).setVisibility(View.GONE);
    		}
    	}
    	
    	if (resources.getBoolean(R.bool.enabled_logging)) {
    		viewerLogSwitch = view.findViewById(R.id.switch_viewer_log);
			// Viewer logging starts from the AppStore default, while location logging starts on.
			viewerLogSwitch.setChecked(AppStore.getInstance().isViewerLogEnabled());
    		
    		locationLogSwitch = view.findViewById(R.id.switch_location_log);
    		locationLogSwitch.setChecked(true);
    	}
    	
    	Button button = view.findViewById(R.id.button_setup);
    	button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
                // When location logging is on and permission group 4 is missing, a request that
                // returns true leaves settings unapplied for now; a false return falls through and
                // applies them.
                if (locationLogSwitch != null && locationLogSwitch.isChecked()) {
                    if (!PermissionHelper.hasPermissions(getContext(), 4)) {
                    	if(PermissionHelper.requestPermissions(getActivity(), 4)) {
                    		return;
                        }
                    }
                }
                applySettings(false);
			}
		});
    }

}
