/*
 * Shows the search matches inside one issue on a tabbed pager, using the issue id, title and query
 * passed in the intent's "bundle" extra. The pager has a WordSearchFragment list page and a
 * PageSearchFragment grid page, but the list page is dropped when SearchResults holds nothing for
 * this issue. onCreate reads the extras and sets up the toolbar, then builds the pager adapter,
 * which needs issueId to be set already. Configuration changes are forwarded to the adapter, which
 * resizes both pages and refreshes them.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.base.LayoutUtils;
import app.base.MainBaseActivity;
import jp.ractive.lesnouvellesesthetiques.R;
import results.SearchResults;
import app.search.PageSearchFragment;
import app.search.WordSearchFragment;

public class UnownedSearchDetailsActivity extends MainBaseActivity {
	
	private String searchWords = null;
	private String issueId = null;
	private String issueTitle = null;
	/**
	 * Cleared by the pager adapter's constructor when the issue has no entry in SearchResults;
	 * page 0 is then the grid page.
	 */
	private boolean listEnabled = true;
	private UnownedPagerAdapter pagerAdapter;
	
	private class UnownedPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Starts at two pages and drops to one when the list page is disabled; for example, an
		 * issue missing from SearchResults gets a single grid page and a single tab.
		 */
		private int pageCount = 2;
		
		UnownedPagerAdapter(FragmentManager fm) {
			super(fm);
			if (!SearchResults.getInstance().contains(issueId)) {
				--pageCount;
				listEnabled = false;
			}
		}
		
		@Override
		public int getCount() {
			return pageCount;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Page 0 is titled as the list only when that page exists; otherwise it carries the
			// thumbnail title that page 1 would have had.
			switch (position) {
				case 0:
					if (listEnabled) {
						return getString(R.string.mrsw_search_section_list_view);
					}
					else {
						return getString(R.string.mrsw_search_section_thumbnail_view);
					}
				
				case 1:
					return getString(R.string.mrsw_search_section_thumbnail_view);
			}
			
			return "";
		}
		
		@Override
		public Fragment getItem(int position) {
			Intent intent = getIntent();
			Bundle bundle = intent.getBundleExtra("bundle");
			PageSearchFragment gridFragment;
			
			switch (position) {
				case 0: {
					if (listEnabled) {
						listFragment = WordSearchFragment.newInstance(bundle);
						return listFragment;
					}
					else {
						// The grid page receives the column count for the current configuration in
						// its arguments under spanCount.
						bundle.putInt("spanCount", LayoutUtils.columnCountForConfig(getResources().getConfiguration()));
						gridFragment = PageSearchFragment.newInstance(bundle);
						this.gridFragment = gridFragment;
						return gridFragment;
					}
				}
				
				case 1: {
					bundle.putInt("spanCount", LayoutUtils.columnCountForConfig(getResources().getConfiguration()));
					gridFragment = PageSearchFragment.newInstance(bundle);
					this.gridFragment = gridFragment;
					return gridFragment;
				}
			}
			
			return new Fragment();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Fragments restored from saved state do not pass through getItem, so keep them here.
			Object item = super.instantiateItem(container, position);
			if (item instanceof PageSearchFragment) {
				gridFragment = (PageSearchFragment) item;
			}
			else if (item instanceof WordSearchFragment) {
				listFragment = (WordSearchFragment) item;
			}
			return item;
		}
		
		/**
		 * Refreshes the list page when it exists and always refreshes the grid page, after their
		 * sizes change.
		 */
		private Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (listFragment != null) {
					listFragment.refresh();
				}
				gridFragment.refresh();
			}
		};
		
		public void applyConfiguration(Configuration newConfig) {
			// Computes the column count for the new configuration and the matching image width,
			// pushes them to the pages, then posts a refresh so the pages redraw after the update.
			int spanCount = LayoutUtils.columnCount(newConfig);
			int cellSize = app.util.LayoutUtils.computeImageWidth(UnownedSearchDetailsActivity.this, spanCount);
			// the list page only exists when the issue has text search results
			if (listFragment != null) {
				listFragment.setThumbnailSize(cellSize);
			}
			gridFragment.updateLayout(spanCount, cellSize);
			runOnUiThread(refreshRunnable);
		}
		
		/**
		 * Set in getItem for new fragments and in instantiateItem for restored ones.
		 */
		private WordSearchFragment listFragment;
		private PageSearchFragment gridFragment;
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The pages are resized before the base activity handles the change.
		pagerAdapter.applyConfiguration(newConfig);
		super.onConfigurationChanged(newConfig);
	}
	
	private static Intent createIntent(Context context, Bundle args) {
		Intent intent = new Intent(context, UnownedSearchDetailsActivity.class);
		intent.putExtra("bundle", args);
		
		return intent;
	}
	
	public static void start(Activity activity, Bundle args) {
		final Intent intent = createIntent(activity, args);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// Missing keys fall back to empty strings; issueId must be read before the pager adapter
		// is built below, since its constructor looks it up in SearchResults.
		Bundle extras = getIntent().getBundleExtra("bundle");
		
		if (extras != null) {
			searchWords = extras.getString("SearchWords", "");
			issueId = extras.getString("issueId", "");
			issueTitle = extras.getString("issueTitle", "");
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar supportActionBar = getSupportActionBar();
		
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setTitle(issueTitle);
			supportActionBar.setSubtitle(getString(R.string.search_details_subtitle_format, searchWords));
		}
		
		FragmentManager fm = getSupportFragmentManager();
		pagerAdapter = new UnownedPagerAdapter(fm);
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_viewpager);
		
		if (viewPager != null) {
			viewPager.setAdapter(pagerAdapter);
			
			TabLayout mTabLayout = (TabLayout) findViewById(R.id.widget_tablayout);
			if (mTabLayout != null) {
				mTabLayout.setupWithViewPager(viewPager);
				// A lone tab, for an issue without list results, adds nothing, so the tab strip is
				// hidden.
				if (mTabLayout.getTabCount() == 1) {
					mTabLayout.setVisibility(View.GONE);
				}
			}
			
			viewPager.setCurrentItem(0);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow behaves like the back button.
				onBackPressed();
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
}
