/*
 * Shows the help screen: one activity that hosts the help tabs fragment under an action bar with
 * an up arrow, and reports to the analytics dispatcher when the help menu starts and ends. Leaving
 * by back or by the up arrow goes through finishWithResult, which sends the last menu-end event
 * before finishing, while focus changes send start and end events in between.
 */
package jp.co.dalvozo.library;

import resources.ResourceHelper;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.analytics.ActionDispatcher;
import app.help.HelpTabsFragment;
import app.util.DrawableUtils;

public class MrswActivityHelp extends BaseActivity {

	@Override
	protected void finishWithResult(Bundle resultData) {
		super.finishWithResult(resultData);

		// Sent with false, while a focus loss in onWindowFocusChanged sends true, so the two kinds
		// of end event stay apart.
		ActionDispatcher.sendMenuEnd(getApplicationContext(), null, false);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResourceIds.layoutHelp);

		// With no reader settings instance the activity closes at once, before any start event is
		// sent.
		if (ReaderSettings.getInstance() == null) {
			finish();
			return;
		}

		ActionDispatcher.sendMenuStart(getApplicationContext(), "help");

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringResourceIds.helpTitle);
            actionBar.setHomeAsUpIndicator(ResourceHelper.getDrawable(getApplicationContext(),
                    DrawableResourceIds.actionBarIcon));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setElevation(0);
        }

        // Only on a fresh start; after recreation the fragment manager restores the tabs fragment
        // itself, and replacing it again would throw away the restored one and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewResourceIds.helpContainer,
                            HelpTabsFragment.newInstance(), HelpTabsFragment.TAG)
                    .commit();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves the same as back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			ActionDispatcher.sendMenuStart(getApplicationContext(), "help");
		} else {
			ActionDispatcher.sendMenuEnd(getApplicationContext(), null, true);
		}
	}
}
