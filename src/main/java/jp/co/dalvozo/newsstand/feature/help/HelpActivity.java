/*
 * Hosts HelpFragment under a toolbar action bar. start launches the activity with no extras.
 * onCreate adds the fragment to the container only on first creation, so after a rotation the
 * restored fragment is reused. The bar_help menu is inflated, and onPrepareOptionsMenu hides its
 * store item each time the menu is prepared.
 */
package jp.co.dalvozo.newsstand.feature.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.DisplayUtils;
import app.help.HelpFragment;

import jp.ractive.lesnouvellesesthetiques.R;

public class HelpActivity extends AppCompatActivity {

	private static Intent createIntent(Context context) {
		return new Intent(context, HelpActivity.class);
	}

	public static void start(Activity activity) {
		Intent intent = createIntent(activity);
		activity.startActivity(intent);
	}

	/**
	 * Lets other code change the subtitle after onCreate; the call is ignored when there is no
	 * support action bar.
	 */
	public void setSubtitle(String subtitle) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(subtitle);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_with_actionbar);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

    	ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// A saved state means the fragment manager has already restored HelpFragment, and adding
		// it again would show two copies.
		if (savedInstanceState == null) {
			Fragment fragment = HelpFragment.newInstance();

			FragmentTransaction transaction;
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(com.google.android.material.R.id.container, fragment);
			transaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bar_help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if( id==android.R.id.home ){
			onBackPressed();
		} else if (id == R.id.action_go_store) {
			app.core.DisplayUtils.openStore(getApplicationContext());

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// findItem relies on bar_help declaring action_go_store. The item is hidden on every menu
		// preparation, including after the menu is invalidated.
		MenuItem item = menu.findItem(R.id.action_go_store);
		item.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}
}
