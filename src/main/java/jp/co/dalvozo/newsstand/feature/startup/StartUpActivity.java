/*
 * Runs the first-launch flow. It opens on the agreement fragment, and the page fragments drive it
 * by calling startSignIn or finishWithResult. startSignIn keeps its extras, builds the Google
 * sign-in client once, and launches the sign-in screen under request code 9001. onActivityResult
 * hands those kept extras back with RESULT_OK only when sign-in succeeds. Back pops stacked
 * fragments first and, at the first page, ends with RESULT_CANCELED, so the caller learns the
 * outcome only through the result set before finish.
 */
package jp.co.dalvozo.newsstand.feature.startup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.ractive.lesnouvellesesthetiques.R;

public class StartUpActivity extends AppCompatActivity  implements GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = StartUpActivity.class.getSimpleName();
	/**
	 * The client is created on the first startSignIn call and reused on later taps, and
	 * enableAutoManage ties its connection to this activity's lifecycle.
	 */
	private GoogleApiClient apiClient;
	/**
	 * Holds the extras from the latest startSignIn call, which are returned only on a successful
	 * sign-in, and each call replaces them.
	 */
	private Bundle signInExtras;

	/**
	 * A null bundle means cancellation: back on the first page gives RESULT_CANCELED with no data,
	 * while {agree=true} gives RESULT_OK with those extras attached.
	 */
	protected void finishWithResult(Bundle extras)
	{
		if (extras != null)
		{
			Intent data = new Intent().putExtras(extras);
			setResult(RESULT_OK, data);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	public void setToolbarTitle(String title, boolean up)
	{
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(up);
		}
	}

	protected void startSignIn(Bundle extras)
	{
		Log.d(TAG, "startSignIn");
		// The extras are stored before launching, because the sign-in result arrives later in
		// onActivityResult.
		signInExtras = extras;

		if(apiClient == null)
		{
			// This requests the default sign-in plus the account's email address.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

			apiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
		}

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
		startActivityForResult(signInIntent, 9001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "requestCode:" + requestCode);
		Log.d(TAG, "resultCode:" + resultCode);

		if(requestCode == 9001)
		{
			// A successful sign-in ends the flow with the extras given to startSignIn; otherwise
			// the login page stays.
			GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			Log.d(TAG, "result.getSignInAccount:" + googleSignInResult.getSignInAccount());
			Log.d(TAG, "result.getStatus:" + googleSignInResult.getStatus());

			// On failure or cancel nothing else happens, so the user can tap sign-in again, which
			// reuses apiClient and overwrites signInExtras.
			logSignInResult(googleSignInResult);
			if(googleSignInResult.isSuccess())
			{
				finishWithResult(signInExtras);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Each stacked fragment is popped before back can finish the activity.
		if(getSupportFragmentManager().getBackStackEntryCount() != 0)
		{
			getSupportFragmentManager().popBackStack();
		}
		else
		{
			finishWithResult(null);
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
	{
		Log.d(TAG, "onConnectionFailed:" + connectionResult);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_actionbar);
		// A touch outside the window cannot close the flow without a result.
		setFinishOnTouchOutside(false);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			// The first page has no up arrow, and setToolbarTitle can turn it on for later pages.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(R.string.app_name);
		}

		// This runs only on first creation, so a restored fragment is not added twice.
		if(savedInstanceState == null)
		{
			Fragment fragment = StartUpAgreementFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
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

	/**
	 * Account details are read only on success, where getSignInAccount is used without a null
	 * check.
	 */
	private void logSignInResult(GoogleSignInResult result)
	{
		Log.d(TAG, "handleSignInResult:" + result.isSuccess());

		if(result.isSuccess())
		{
			GoogleSignInAccount acct = result.getSignInAccount();

			Log.d(TAG, "GoogleSignInAccount.getId:" + acct.getId());
			Log.d(TAG, "GoogleSignInAccount.getDisplayName:" + acct.getDisplayName());
			Log.d(TAG, "GoogleSignInAccount.getEmail:" + acct.getEmail());
			Log.d(TAG, "GoogleSignInAccount.getAccount().name:" + acct.getAccount().name);
			Log.d(TAG, "GoogleSignInAccount.getAccount().type:" + acct.getAccount().type);
		}
	}
}
