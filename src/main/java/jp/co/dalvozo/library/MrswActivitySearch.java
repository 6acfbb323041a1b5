/*
 * Runs the search screen: a search field in the action bar and a two-page pager showing matches as
 * a list and as thumbnails. Setup is posted in steps to the main handler, onCreate, search bar,
 * pager, then the initial query, so each step sees the views made by the one before. Submitting a
 * query saves it, clears both pages and starts a background SearchTask whose callbacks feed
 * matches into the adapter and end with a count or an error message. A generation counter discards
 * callbacks from any search that a newer one has replaced.
 */
package jp.co.dalvozo.library;

import resources.ResourceHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.analytics.ActionDispatcher;
import app.book.SearchResults;
import app.callbacks.BookLoadCallback;
import app.search.HighlightItem;
import app.bitmap.BookReader;
import app.tasks.NetUtils;
import app.tasks.SearchTask;
import app.common.KeyboardUtils;
import app.util.DisplayUtils;
import app.util.DrawableUtils;
import app.util.LayoutUtils;

import com.google.android.material.tabs.TabLayout;

import thumbnail.SearchResultFragment;
import thumbnail.ThumbnailFragment;

import java.util.ArrayList;

public class MrswActivitySearch extends BaseActivity//
	implements LayoutUtils.BundleCallback {

	/**
	 * Static, so the last chosen tab outlives this activity and is reopened by the next search
	 * screen in the same process.
	 */
	private static int selectedTab = 0;

	private SearchPagerAdapter adapter;
	private ViewPager viewPager;

	private SearchView searchView;
	/**
	 * The running search; cancelled when a new one starts or the screen closes, and cleared by its
	 * callback once progress is reported.
	 */
	private SearchTask searchTask = null;
	/**
	 * Incremented for each submitted search; each callback captures its own value and ignores
	 * events once the two differ.
	 */
	private int searchGeneration = 0;

	/**
	 * Set on submit so that a focus loss while the search starts sends no menu-end event; cleared
	 * when focus returns.
	 */
	private boolean searchStarted = false;

	@Override
	protected void finishWithResult(Bundle resultData) {
		super.finishWithResult(resultData);

		ActionDispatcher.sendMenuEnd(getApplicationContext(), null, false);
		if (searchTask != null) {
			searchTask.cancel(false);
			searchTask = null;
		}
		finish();
	}

	@Override
	public void onResult(Bundle resultData) {
		finishWithResult(resultData);
	}

	protected void setupSearchBar() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(ResourceHelper.getDrawable(getApplicationContext(),
					DrawableResourceIds.actionBarIcon));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setElevation(0);

			final View customNav = getLayoutInflater().inflate(
					LayoutResourceIds.layoutSearchView, null, false);

			searchView = (SearchView) customNav.findViewById(ViewResourceIds.searchView);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					submitQuery(query);
					// Returning false leaves the SearchView's default handling in place after the
					// query is run.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Any edit to the text wipes the shown results, so old matches never sit under
					// a different query.
					adapter.clearAll();
					return false;
				}
			});

			searchView//
					.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

						private void showSoftKeyboard(View view) {
							final InputMethodManager imm = (InputMethodManager)//
							getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.showSoftInput(view, 0);
							}
						}

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								// findFocus gives the inner view that actually holds focus, which
								// is where the keyboard must attach.
								showSoftKeyboard(v.findFocus());
							}
						}
					});

			// -1 for width and height is MATCH_PARENT, so the search view fills the whole action
			// bar.
			actionBar
					.setCustomView(customNav, new ActionBar.LayoutParams(
							-1, -1));
			actionBar.setDisplayShowCustomEnabled(true);
		}

        // Pager setup is posted so it runs after the custom action bar view is in place.
        mainHandler.post(() -> onSearchSetupPosted());
    }

	private void onSearchSetupPosted() {
		setupPager();
	}

	protected void setupPager() {
		adapter = new SearchPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(ViewResourceIds.viewPager);
		if (viewPager != null) {
			viewPager.setAdapter(adapter);

			final TabLayout tabLayout = (TabLayout) findViewById(ViewResourceIds.tabLayout);
			if (tabLayout != null) {
				tabLayout.bringToFront();
				tabLayout.setupWithViewPager(viewPager);
				tabLayout
						.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

							@Override
							public void onTabUnselected(TabLayout.Tab tab) {
							}

							@Override
							public void onTabSelected(TabLayout.Tab tab) {
								selectedTab = tab.getPosition();
							}

							@Override
							public void onTabReselected(TabLayout.Tab tab) {
							}
						});
			}

			// Reopens the tab last chosen in any earlier search screen.
			viewPager.setCurrentItem(selectedTab);
		}

        // Posted so the initial query runs only once the adapter exists, since submitting clears
        // and fills it.
        mainHandler.post(() -> onPagerPosted());
    }

	private void onPagerPosted() {
		applyInitialQuery();
	}

	protected void applyInitialQuery() {
		final String queryText;
		final Bundle args = getIntent().getBundleExtra("args");
		// With launch arguments only their queryText is used; without any, the last saved query is
		// replayed. A non-empty query is submitted at once, since setQuery with true calls
		// onQueryTextSubmit and so submitQuery.
		if (args != null) {
			queryText = args.getString("queryText");
			if (!TextUtils.isEmpty(queryText)) {
				searchView.setQuery(queryText, true);
				return;
			}
		} else {
			queryText = sharedStore.getLastQuery();
			if (!TextUtils.isEmpty(queryText)) {
				searchView.setQuery(queryText, true);
				return;
			}
		}

		// No query to run: focus the field and raise the keyboard after the short animation time
		// so typing can start at once.
		searchView.requestFocus();
		KeyboardUtils.showKeyboardDelayed(getApplicationContext(),
				searchView.findFocus(), (int) sharedStore.shortAnimDuration);
	}

	private void submitQuery(String query) {

		// Saved first because the search value read below comes back from the store, not from the
		// query argument.
		sharedStore.saveQuery(query);

		searchStarted = true;

		adapter.clearAll();

		KeyboardUtils.hideKeyboard(getApplicationContext(), searchView);

		ActionDispatcher.sendTapEvent(getApplicationContext(), 65, query);

		final String searchValue = sharedStore.getLastQuery();
		final SearchResults searchResults = sharedStore.getSearchResults();
		if (searchResults != null) {
			final BookReader reader = sharedStore.getEngineSettingsOwner();
			// Taking a new generation before the task starts makes every older task's callbacks
			// fail the check. Example: searches 1 and 2 are submitted quickly; results from task 1
			// see generation 1 against 2 and are dropped.
			final int generation = ++searchGeneration;

			final BookLoadCallback onResult = new BookLoadCallback() {
				// Sums matches over all onLoaded calls of this one search, for the final message.
				private int matchCount = 0;

				@Override
				public void onLoaded(
						Pair<String, ArrayList<String>> searchResult,
						ArrayList<HighlightItem> newItems) {
					if (generation != searchGeneration) {
						return;
					}
					adapter.addResults(searchResult, newItems);
					matchCount += newItems.size();
				}

				@Override
				public void onProgress(int progress) {
					if (generation != searchGeneration) {
						return;
					}
					// Zero means the search ran to the end.
					if (progress != 0) {
						// Any non-zero progress is shown as a failed search, whatever matches
						// arrived before.
						showToast(StringResourceIds.searchFailed);
					} else {
						if (matchCount != 0) {
							// Example: batches of 2, 0 and 5 items give matchCount 7 in the result
							// message.
							showText(getString(StringResourceIds.searchResultCount,
									String.valueOf(matchCount)));
						} else {
							showToast(StringResourceIds.searchNoResult);
						}
					}

					// Clearing here lets the next submit skip cancelling a task that has already
					// ended.
					searchTask = null;
				}
			};

			// Cancels the previous task so two searches don't run side by side; its late callbacks
			// are dropped by the generation check either way.
			if (searchTask != null) {
				searchTask.cancel(false);
			}
			searchTask =//
			new SearchTask(searchValue, searchResults, reader, onResult);

			// The query goes to the task as its run argument while the constructor gets the stored
			// value; both come from this same submit.
			NetUtils.executeParallel(searchTask, query);
		} else {
			// With no search results container in the shared store, the search is reported as
			// finding nothing.
			showToast(StringResourceIds.searchNoResult);
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		adapter.applyConfiguration(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResourceIds.layoutMain);

        mainHandler.post(() -> onCreatePosted());
    }

	private void onCreatePosted() {
		setupSearchBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
			ActionDispatcher.sendMenuStart(getApplicationContext(), "search");
			// Once focus is back, a later focus loss counts as leaving the search menu again.
			searchStarted = false;
		} else if (!searchStarted) {
			ActionDispatcher.sendMenuEnd(getApplicationContext(), null, true);
		}
	}

	/**
	 * Page 0 is the result list, page 1 the thumbnail grid. Both fragment references must be set
	 * before clearAll, applyConfiguration or addResults is called.
	 */
	class SearchPagerAdapter extends FragmentStatePagerAdapter {

		private SearchResultFragment searchResultFragment;
		private ThumbnailFragment thumbnailFragment;

		/**
		 * Refreshes both pages together after any change made through this adapter.
		 */
		private final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				searchResultFragment.refresh();
				thumbnailFragment.refresh();
			}
		};

		SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private int getSpanCount() {
			final Configuration configuration = getResources()//
					.getConfiguration();
			final int spanCount = getColumnCountFor(configuration);

			return spanCount;
		}

		/**
		 * The column count used here is the screen type value itself.
		 */
		protected int getColumnCountFor(Configuration newConfiguration) {
			return DisplayUtils.getScreenType(newConfiguration);
		}

		public void clearAll() {
			searchResultFragment.clearItems();
			thumbnailFragment.clearAdapter();

			runOnUiThread(updateRunnable);
		}

		public void applyConfiguration(Configuration newConfiguration) {
			// The screen type serves as span count and also picks the image width passed to both
			// pages.
			final int spanCount = getColumnCountFor(newConfiguration);
			final int columnCount = LayoutUtils.computeImageWidth(
					MrswActivitySearch.this, spanCount);

			searchResultFragment.setImageWidth(columnCount);
			thumbnailFragment.updateLayout(spanCount, columnCount);

			runOnUiThread(updateRunnable);
		}

		public void addResults(Pair<String, ArrayList<String>> key,
				ArrayList<HighlightItem> items) {
			searchResultFragment.addItems(items);
			thumbnailFragment.addGroup(key);

			runOnUiThread(updateRunnable);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Object item = super.instantiateItem(container, position);
			if (position == 0) {
				searchResultFragment = (SearchResultFragment) item;
			} else if (position == 1) {
				thumbnailFragment = (ThumbnailFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(StringResourceIds.searchResultTabTitle);
			case 1:
				return getString(StringResourceIds.thumbnailTabTitle);
			default:
				return "";
			}
		}

		@Override
		public Fragment getItem(int pagerIndex) {
			final Bundle args = new Bundle();
			switch (pagerIndex) {
			case 0:
				searchResultFragment = SearchResultFragment.newInstance();
				return searchResultFragment;

			case 1:
				// The grid starts with a span count from the current configuration; later changes
				// arrive through applyConfiguration.
				final int spanCount = getSpanCount();
				args.putInt("spanCount", spanCount);
				thumbnailFragment = ThumbnailFragment.newInstance(args);
				return thumbnailFragment;
			}

			return null;
		}
	}
}
