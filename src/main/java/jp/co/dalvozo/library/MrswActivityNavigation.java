/*
 * Hosts the library's tabbed navigation screen: a ViewPager of sheet, outline and shelf pages with
 * a TabLayout above it. Setup runs as a chain of posts to the main handler: onCreate reads the
 * arguments, then the toolbar is set, then the pager and tabs, then the initial page is selected,
 * each step queuing the next. The starting page comes from the launch bundle's position and is
 * applied again once the tab layout first lays out. Page swipes and focus changes report menu
 * start and end events to the analytics dispatcher.
 */
package jp.co.dalvozo.library;

import resources.ResourceHelper;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.analytics.ActionDispatcher;
import app.library.OutlineFragment;
import app.library.ShelfFragment;
import app.library.ShelfFragment2;
import app.library.SheetFragment;
import app.util.DisplayUtils;
import app.util.DrawableUtils;
import app.util.LayoutUtils;
import app.util.ViewUtils;

import com.google.android.material.tabs.TabLayout;

public class MrswActivityNavigation extends BaseActivity//
	implements ViewTreeObserver.OnGlobalLayoutListener, LayoutUtils.BundleCallback {

	/**
	 * Sheet number from the launch arguments, handed to the sheet and shelf pages as their
	 * position; -1 until onCreate reads it.
	 */
	private int sheetNumber = -1;
	/**
	 * Page to open first, from the launch arguments; used both by selectInitialPage and by the
	 * one-shot global layout pass.
	 */
	private int position = 0;

	private ViewPager viewPager;
	private TabLayout tabLayout;

    private SheetPagerAdapter adapter;

	private void onSetupPosted() {
		setupViewPager();
	}

	private void onViewsPosted() {
		selectInitialPage();
	}

	private void onCreatePosted() {
		setupToolbar();
	}

	@Override
	protected void finishWithResult(Bundle resultData) {
		super.finishWithResult(resultData);

		ActionDispatcher.sendMenuEnd(getApplicationContext(), null, false);
		finish();
	}

	@Override
	public void onResult(Bundle resultData) {
		finishWithResult(resultData);
	}

	protected void setupToolbar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringResourceIds.navigationTitle);
            actionBar.setHomeAsUpIndicator(ResourceHelper.getDrawable(getApplicationContext(),
                    DrawableResourceIds.actionBarIcon));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setElevation(0);
        }

        // Posting defers pager setup to a later main-loop turn, so the steps always run in order:
        // toolbar, pager, initial page.
        mainHandler.post(() -> onSetupPosted());
    }

	protected void setupViewPager() {
        // The adapter is created only here, so a configuration change before this point finds it
        // null and skips the layout update.
        adapter = new SheetPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(ViewResourceIds.viewPager);
        if (viewPager != null) {
            viewPager.setAdapter(adapter);

            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Closes the previous page's analytics screen before opening the new one, so
                    // each swipe gives an end followed by a start.
                    ActionDispatcher.sendMenuEnd(
                            getApplicationContext(), null, false);
                    ActionDispatcher.sendMenuStart(getApplicationContext(),
                            ActionDispatcher.screenName(position));
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            tabLayout = (TabLayout) findViewById(ViewResourceIds.tabLayout);
            if (tabLayout != null) {
                tabLayout.bringToFront();
                tabLayout.setupWithViewPager(viewPager);
                // Registering this activity makes onGlobalLayout run after the next layout pass,
                // when the tabs can be scrolled to the starting page.
                tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        // Posted so the first page is picked only after the adapter and tabs are wired in.
        mainHandler.post(() -> onViewsPosted());
    }

	protected void selectInitialPage() {
		// ViewPager clamps a position past the last page, and the analytics name below is read
		// back from the page actually shown.
		viewPager.setCurrentItem(position);

		ActionDispatcher.sendMenuStart(getApplicationContext(),
				ActionDispatcher.screenName(viewPager.getCurrentItem()));
	}

	@Override
	public void onBackPressed() {
		finishWithResult(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Null until setupViewPager has run, since that setup is posted after onCreate.
		if (adapter != null) {
			adapter.applyConfiguration(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResourceIds.layoutMain);

		// The launch intent is read for an "args" bundle; missing keys read as 0, giving sheet
		// number 0 and the first page.
		final Bundle bundle = getIntent().getBundleExtra("args");
		sheetNumber = bundle.getInt("sheetNumber");
		position = bundle.getInt("position");

        mainHandler.post(() -> onCreatePosted());
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onGlobalLayout() {
		// Move pager and tabs to the requested page once, then stop listening.
		viewPager.setCurrentItem(position, false);
		tabLayout.setScrollPosition(position, 0, true);

		// Removing the listener keeps this a one-time jump; left registered it would snap back to
		// the starting page on every layout pass.
		ViewUtils.removeGlobalLayoutListener(//
				tabLayout.getViewTreeObserver(), this);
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
			// Focus can return before the posted setup has made the pager, and then no start event
			// is sent.
			if (viewPager != null) {
				ActionDispatcher.sendMenuStart(
						getApplicationContext(),
						ActionDispatcher.screenName(viewPager
								.getCurrentItem()));
			}
		} else {
			ActionDispatcher.sendMenuEnd(getApplicationContext(), null, true);
		}
	}

	/**
	 * Builds pages on demand and keeps the latest sheet and shelf fragments it made, so
	 * configuration changes can be pushed to them.
	 */
	class SheetPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Count comes from the launch arguments' pagerCount, not from the cases in getItem; a
		 * count of 2 shows only the sheet and outline pages.
		 */
		private final int pageCount;

		private SheetFragment sheetFragment;
		private ShelfFragment shelfFragment;
        private ShelfFragment2 shelfFragment2;

		/**
		 * Refreshes whichever of the three held fragments exist; the outline page is never held,
		 * so it is never refreshed here.
		 */
		private final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				if (sheetFragment != null) {
					sheetFragment.refresh();
				}
				if (shelfFragment != null) {
					shelfFragment.refresh();
				}
                if (shelfFragment2 != null) {
                    shelfFragment2.refresh();
                }
			}
		};

		SheetPagerAdapter(FragmentManager fm) {
			super(fm);

			final Bundle args = getIntent().getBundleExtra("args");
			pageCount = args.getInt("pagerCount");
		}

		private void applyConfiguration(Configuration newConfiguration) {
			// The screen type of the new configuration picks the image width; both values go to
			// the sheet and first shelf, the second shelf taking only the width.
			final int screenType = DisplayUtils.getScreenType(newConfiguration);
			final int columnCount = LayoutUtils.computeImageWidth(
					MrswActivityNavigation.this, screenType);

			if (sheetFragment != null) {
				sheetFragment.applyLayout(screenType, columnCount);
			}
			if (shelfFragment != null) {
				shelfFragment.applyLayout(screenType, columnCount);
			}
            if (shelfFragment2 != null) {
                shelfFragment2.updateLayout(columnCount);
            }

			// Refreshing after all layouts are applied lets each fragment redraw once with the new
			// sizes.
			runOnUiThread(updateRunnable);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(StringResourceIds.sheetTabTitle);
			case 1:
				return getString(StringResourceIds.outlineTabTitle);
			case 2:
				return getString(StringResourceIds.shelfTabTitle);
			case 3:
				return getString(StringResourceIds.shelf2TabTitle);
			default:
				return "";
			}
		}

		@Override
		public Fragment getItem(int pagerIndex) {
			final Bundle args = new Bundle();
			switch (pagerIndex) {
			case 0:
				// The sheet page gets the total count from the engine settings owner plus the
				// sheet number to open.
				args.putInt("sheetCount", sharedStore.getEngineSettingsOwner()
						.getCount(true));
				args.putInt("position", sheetNumber);
				sheetFragment = SheetFragment.newInstance(args);
				return sheetFragment;

			case 1:
				return OutlineFragment.newInstance();

			case 2:
				args.putInt("position", sheetNumber);
				shelfFragment = ShelfFragment.newInstance(args);
				return shelfFragment;

            case 3:
                shelfFragment2 = ShelfFragment2.newInstance();
                return shelfFragment2;
            }

			return null;
		}
	}
}
