/*
 * Hosts the settings screen, which is started for a result and adds the settings fragment into the
 * container under a toolbar with an up arrow. The caller gets RESULT_OK only when an account
 * dialog reports an action. Leaving through back or the up arrow leaves the Activity default of
 * RESULT_CANCELED. When the permission request with code 4 is refused, the fragment in the
 * container has setStorageEnabled(false) called on it.
 */
package jp.co.dalvozo.newsstand.feature.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.dialog.BaseAccountDialog;

import jp.ractive.lesnouvellesesthetiques.R;

import settings.SettingsFragment;

public class SettingsActivity extends AppCompatActivity implements BaseAccountDialog.AccountDialogListener
{
	private static Intent createIntent(Context context)
	{
		return new Intent(context, SettingsActivity.class);
	}

	/**
	 * The caller's onActivityResult receives this requestCode, with RESULT_OK only after
	 * onDialogAction and RESULT_CANCELED otherwise.
	 */
	public static void start(Activity source, int requestCode)
	{
		Intent intent = createIntent(source);
		source.startActivityForResult(intent, requestCode);
	}

	/**
	 * Detach and finish requests are ignored, so only onDialogAction closes this screen.
	 */
	@Override
	public void onDialogDetached(BaseAccountDialog dialog, Bundle extras)
	{
	}

	@Override
	public void onDialogFinishRequested(BaseAccountDialog dialog, Bundle extras)
	{
	}

	@Override
	public void onDialogAction(BaseAccountDialog dialog, Bundle extras, int actionId)
	{
		// Any actionId counts, because the id is not checked before the screen closes.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_actionbar);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.feature_settings);
		}

		// This runs only on first creation, since after recreation the fragment manager restores
		// the existing fragment and adding another would stack a second copy.
		if(savedInstanceState == null)
		{
			Fragment fragment = SettingsFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();	// 閉じる

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Other request codes only reach super.
		if(requestCode == 4)
		{
			// an interrupted request delivers empty results and counts as a denial
			if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				// The cast relies on onCreate having put a SettingsFragment in the container.
				SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentById(R.id.container);
				if(settingsFragment != null)
				{
					settingsFragment.setStorageEnabled(false);
				}
			}
		}
	}
}
