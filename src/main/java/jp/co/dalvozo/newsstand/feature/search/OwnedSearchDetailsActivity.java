/*
 * Shows the search results for one owned issue in two tabs, a list and a thumbnail grid, and
 * starts the search only after both tabs are ready. onCreate takes the search words, issue id,
 * title and url from the "bundle" extra and sets up the pager. onNavigate counts each action 60 as
 * one ready signal; when the count reaches tabCount, the search service runs with a
 * SearchResultCallback. That callback feeds results back through the adapter's updateList and
 * updateThumbnails. Configuration changes recompute the column count and image width and push them
 * into both fragments.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.base.LayoutUtils;
import app.base.MainBaseActivity;
import app.search.OwnedPagesFragment;
import app.search.SearchResult;
import app.search.WordResultsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * 所有タブ内の検索結果が表示される画面。検索結果はリスト表示とサムネイル表示の2種類がある。
 */
public class OwnedSearchDetailsActivity extends MainBaseActivity {

	/**
	 * These two fields are package-visible because SearchResultCallback reaches pagerAdapter and
	 * viewPager directly to deliver results.
	 */
	SearchPagerAdapter pagerAdapter;
	ViewPager viewPager;
	private String searchWords = null;
	private String issueId = null;
	private String issueTitle = null;
	private String url = null;
	/**
	 * tabCount is both the number of pager pages and the number of ready signals the search waits
	 * for.
	 */
	private int tabCount = 0;
	/**
	 * This counter is never reset. Once it passes tabCount, further signals no longer match, so
	 * the search starts only once.
	 */
	private int completedRequests = 0;

	private static Intent createIntent(Context context, Bundle bundle) {
		Intent intent = new Intent(context, OwnedSearchDetailsActivity.class);
		intent.putExtra("bundle", bundle);
		return intent;
	}

	public static void start(Activity activity, Bundle bundle) {
		Intent intent = createIntent(activity, bundle);
		activity.startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		pagerAdapter.applyConfiguration(newConfig);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_search);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final Bundle bundle = getIntent().getBundleExtra("bundle");
		if (bundle != null) {
			// Missing keys default to empty strings, so the subtitle and the search call never
			// receive null from these fields.
			searchWords = bundle.getString("SearchWords", "");
			issueId = bundle.getString("issueId", "");
			issueTitle = bundle.getString("issueTitle", "");
			url = bundle.getString("url", "");

			// There are always two tabs here: getItem and getPageTitle map index 0 to the list and
			// index 1 to the thumbnails.
			tabCount = 2;

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);

				actionBar.setTitle(issueTitle);

				String subtitle = getString(R.string.search_details_subtitle_format, searchWords);
				actionBar.setSubtitle(subtitle);
			}


			pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());

			viewPager = (ViewPager)findViewById(R.id.view_viewpager);
			if (viewPager != null) {
				viewPager.setAdapter(pagerAdapter);

				TabLayout tabLayout = (TabLayout) findViewById(R.id.widget_tablayout);
				if (tabLayout != null) {
					tabLayout.setupWithViewPager(viewPager);

					// A single page would leave a tab strip with one tab, so the strip is hidden.
					if (pagerAdapter.getCount() == 1) {
						tabLayout.setVisibility(View.GONE);
					}
				}

				viewPager.setCurrentItem(0);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNavigate(int action, Bundle bundle) {
		// Action 60 is consumed here and not passed to super. With tabCount 2, the first signal
		// raises completedRequests to 1 and waits; the second raises it to 2 and starts the
		// search.
		if (action == 60) {
			// 全タブの準備が整ったら検索を開始する
			++completedRequests;
			if (tabCount == completedRequests) {
				AppApplication.getSearchManager().searchIssues(issueId, url, searchWords, new SearchResultCallback(this));
			}
			return;
		}
		super.onNavigate(action, bundle);
	}

	class SearchPagerAdapter extends FragmentStatePagerAdapter {

		private WordResultsFragment listFragment;
		private OwnedPagesFragment thumbnailFragment;

		/**
		 * One runnable is shared by every configuration change; it redraws only the fragments that
		 * getItem has already created.
		 */
		private final Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (listFragment != null) {
					listFragment.refreshAdapter();
				}
				if (thumbnailFragment != null) {
					thumbnailFragment.refreshAdapter();
				}
			}
		};

		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Results reach only fragments that getItem has created; before that, the update is
		 * dropped.
		 */
		final void updateList(ArrayList<SearchResult> aggregatedList) {
			if (listFragment != null) {
				listFragment.showResults(aggregatedList);
			}
		}

		final void updateThumbnails(HashMap<Integer, ArrayList<SearchResult>> pages) {
			if (thumbnailFragment != null) {
				thumbnailFragment.setPages(pages);
			}
		}

		public void applyConfiguration(Configuration newConfig) {
			// The column count sets the grid's columns and, through computeImageWidth, the
			// thumbnail width that the list tab uses too.
			int columnCount = LayoutUtils.columnCount(newConfig);
			final int computedImageWidth = app.util.LayoutUtils.computeImageWidth(OwnedSearchDetailsActivity.this, columnCount);

			if (listFragment != null) {
				listFragment.setThumbnailSize(computedImageWidth);
			}
			if (thumbnailFragment != null) {
				thumbnailFragment.setGridSize(columnCount, computedImageWidth);
			}

			// runOnUiThread runs the refresh at once when already on the UI thread and otherwise
			// queues it there, always after the new sizes are set.
			OwnedSearchDetailsActivity.this.runOnUiThread(refreshRunnable);
		}

		@Override
		public int getCount() {
			return tabCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					// With a single tab, page 0 holds the thumbnail grid, so its title follows the
					// same mapping as getItem.
					return getCount() == 1? getString(R.string.mrsw_search_section_thumbnail_view) : getString(R.string.mrsw_search_section_list_view);
				case 1:
					return getString(R.string.mrsw_search_section_thumbnail_view);
			}
			return "";
		}

		@Override
		public Fragment getItem(int i) {
			// The bundle received via the Intent is passed directly to the fragments.
			Bundle argsBundle = getIntent().getBundleExtra("bundle");
			// Creating a page stores it in the field that updateList, updateThumbnails and
			// applyConfiguration read. Any position other than 0 or 1 gets a plain Fragment that
			// receives no updates.
			switch(i) {
				case 0:
					if (getCount() == 1) {
						thumbnailFragment = OwnedPagesFragment.newInstance(argsBundle);
						return thumbnailFragment;
					}
					listFragment = WordResultsFragment.newInstance(argsBundle);
					return listFragment;
				case 1:
					thumbnailFragment = OwnedPagesFragment.newInstance(argsBundle);
					return thumbnailFragment;
			}
			return new Fragment();
		}
	}
}
