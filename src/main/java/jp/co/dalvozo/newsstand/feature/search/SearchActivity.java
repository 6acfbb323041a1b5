/*
 * Runs a keyword search across one or two tabbed fragments, with the search field shown as the
 * action bar's custom view. The tab layout depends on AppStore: with owned issues there is a
 * single owned tab; otherwise tab 0 is unowned and tab 1 owned. The query listener's a resets
 * every cached fragment, and its b starts a search in the current tab when the text is non-empty.
 * Selecting a tab whose state is neither Completion nor Canceled reruns the typed query there. A
 * fragment with itemOpened set is skipped on selection, and onResume clears that flag for the
 * current tab.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.base.MainBaseActivity;
import app.store.AppStore;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * 検索画面のActivity。所有タブと未所有タブがある。
 */
public class SearchActivity extends MainBaseActivity {

	private ViewPager viewPager;
	private SearchTabAdapter tabAdapter;


	private static Intent createIntent(Context context) {
		Intent intent = new Intent(context, SearchActivity.class);

		return intent;
	}

	public static void start(Activity activity) {
		Intent intent = createIntent(activity);
		activity.startActivity(intent);
	}

	public void clearSearchFocus() {
		if (getSupportActionBar() != null) {
			if (getSupportActionBar().getCustomView() != null) {
				getSupportActionBar().getCustomView().clearFocus();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			// The view is inflated with a null parent, so the LayoutParams given to setCustomView
			// set its size: it fills the whole bar.
			View searchView = getLayoutInflater().inflate(R.layout.components_actionbar_search, null, false);
			searchView.setVisibility(View.VISIBLE);
			actionBar.setCustomView(searchView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			actionBar.setDisplayShowCustomEnabled(true);

			searchView.requestFocus();
		}

		tabAdapter = new SearchTabAdapter(getSupportFragmentManager());
		viewPager = (ViewPager)findViewById(R.id.view_viewpager);
		if (viewPager != null) {
			viewPager.setAdapter(tabAdapter);

			TabLayout tabLayout = (TabLayout) findViewById(R.id.widget_tablayout);
			if (tabLayout != null) {
				tabLayout.setupWithViewPager(viewPager);

				// A single tab needs no tab strip, so the strip is hidden; with owned issues this
				// is always the case.
				if (tabLayout.getTabCount() == 1) {
					tabLayout.setVisibility(View.GONE);
				}
			}

			viewPager.setCurrentItem(0);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int i) {

				}

				@Override
				public void onPageScrolled(int i, float v, int i2) {

				}

				@Override
				public void onPageSelected(int position) {
					// Every tab selection is tracked, including those that start no search.
					AppApplication.trackSearchTab();
					BaseSearchFragment fragment = tabAdapter.fragmentAt(position);
					// A position with no cached fragment yields null and is skipped, as is a
					// fragment with itemOpened set.
					if (fragment != null && !fragment.itemOpened) {
						// Completion and Canceled keep their results. Any other state counts as
						// not searched, so searching in tab 0 and then swiping to tab 1 runs the
						// same query in tab 1.
						switch (fragment.searchState) {
							case Completion:
							case Canceled:
								break;
							default: {
								// 未検索のタブでは入力済みのキーワードで検索する
								SearchView searchView = (SearchView) findViewById(R.id.actionbar_search_view);
								if (searchView != null) {
									CharSequence string = searchView.getQuery();
									// An empty query starts nothing.
									if (string.length() > 0) {
										fragment.startSearch(string.toString());
									}
								}
							}
							break;
						}
					}
				}
			});

			tabAdapter.notifyDataSetChanged();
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
	public void onResume() {
		super.onResume();

		// Only the current tab's flag is cleared; other tabs keep theirs until they are current at
		// a later resume.
		BaseSearchFragment fragment = tabAdapter.fragmentAt(viewPager.getCurrentItem());
		if (fragment != null) {
			fragment.itemOpened = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is set in onStart, so it is replaced each time the activity becomes visible
		// again.
		SearchView searchView = (SearchView)findViewById(R.id.actionbar_search_view);
		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					// Every cached fragment at a child index is reset. Returning false leaves the
					// SearchView's default handling in place.
					for (int index = 0; index < viewPager.getChildCount(); ++index) {
						BaseSearchFragment fragment = tabAdapter.fragmentAt(index);
						if (fragment != null) {
							fragment.resetState();
						}
					}
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String s) {
					// Only the visible tab searches at once; the other tabs pick up the query when
					// selected, through onPageSelected.
					BaseSearchFragment fragment = tabAdapter.fragmentAt(viewPager.getCurrentItem());
					if (fragment != null && s.length() > 0) {
						fragment.startSearch(s);
					}
					return false;
				}
			});
		}
	}

	private class SearchTabAdapter extends FragmentStatePagerAdapter {

		/**
		 * instantiateItem records each fragment here by position, and fragmentAt reads it back.
		 */
		private SparseArrayCompat<BaseSearchFragment> fragmentCache;

		private final boolean owned;
		private final int tabCount;

		public SearchTabAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);

			this.fragmentCache = new SparseArrayCompat<BaseSearchFragment>();

			// This is read once at construction, so the tab count and titles do not follow later
			// changes to owned issues.
			this.owned = AppStore.getInstance().hasOwnedIssues();
			// With owned issues there is one tab, titled owned and holding OwnedSearchFragment.
			// Without them, tab 0 is unowned and tab 1 is owned.
			this.tabCount = this.owned ? 1 : 2;
		}

		@Override
		public int getCount() {
			return this.tabCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0: {
					if(this.owned)	return getString(R.string.search_tab_owned);

					return getString(R.string.search_tab_unowned);
				}
				case 1:
					return getString(R.string.search_tab_owned);
				}

			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object mObj = super.instantiateItem(container, position);
			// The cast requires every page that getItem returns to be a BaseSearchFragment.
			this.fragmentCache.put(position, (BaseSearchFragment)mObj);
			return mObj;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// A position other than 0 or 1 returns null.
			switch (position) {
				case 0: {
					if (this.owned) {
						fragment = OwnedSearchFragment.newInstance();
					} else {
						fragment = UnownedSearchFragment.newInstance();
					}
					break;
				}
				case 1:
					fragment = OwnedSearchFragment.newInstance();
					break;
			}
			return fragment;
		}

		public BaseSearchFragment fragmentAt(int position) {
			return fragmentCache.get(position);
		}
	}
}
