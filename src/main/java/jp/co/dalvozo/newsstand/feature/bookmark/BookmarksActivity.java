/*
 * Hosts BookmarksFragment on a screen with a toolbar and keeps its grid matched to the current
 * configuration. start launches the activity, and onCreate sets up the toolbar with up navigation
 * and adds the fragment once. onConfigurationChanged recomputes the column count and image width
 * through LayoutUtils and ImageSizeUtils, hands both to the fragment, then refreshes it.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.LayoutUtils;
import app.base.MainBaseActivity;

import bookmarks.BookmarksFragment;

import jp.ractive.lesnouvellesesthetiques.R;

public class BookmarksActivity extends MainBaseActivity
{
	/**
	 * Assigned in onCreate, when creating the fragment or from the restored one; used by onConfigurationChanged.
	 */
	private BookmarksFragment bookmarksFragment;

	private static Intent createIntent(final Context context)
	{
		return new Intent(context, BookmarksActivity.class);
	}

	public static void start(final Activity activity)
	{
		activity.startActivity(createIntent(activity));
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		// Called only for configuration changes the activity handles itself; the image width is
		// derived from the column count, so both are passed together before refresh redraws the
		// list.
		int columns = LayoutUtils.columnCount(newConfig);
		int imageWidth = app.util.LayoutUtils.computeImageWidth(this, columns);
		bookmarksFragment.updateLayout(columns, imageWidth);

		bookmarksFragment.refresh();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_actionbar);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(R.string.feature_bookmarks);
		}

		// Only on first creation; after a recreation the fragment manager restores the fragment it
		// already holds, so adding it again would create a duplicate.
		if (savedInstanceState == null) {
			bookmarksFragment = BookmarksFragment.newInstance();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(com.google.android.material.R.id.container, bookmarksFragment);
			transaction.commit();
		} else {
			bookmarksFragment = (BookmarksFragment) getSupportFragmentManager()
					.findFragmentById(com.google.android.material.R.id.container);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch(item.getItemId())
		{
		// The toolbar's up arrow behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
