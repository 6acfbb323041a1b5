/*
 * Shows issue lists as ViewPager pages paired with a TabLayout: a Shelf tab, a tab of type Latest,
 * then one BackNumber tab per catalog category that has issues. The tabs list feeds the adapter's
 * pages, titles and custom tab views, so each change to it is followed by notifyDataSetChanged and
 * a rebuild of the tab views. reloadTabs rebuilds the list from AppStore, compares each category's
 * issue ids with those TabIssueStore saved last time, notifies about newly added readable issues
 * and saves the new ids; it needs onCreate and onViewCreated to have run first.
 */
package app.issuelist;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.store.AppStore;
import app.store.Catalog;
import app.common.DrawableTint;
import app.core.AppContextHolder;
import app.core.TabType;
import app.model.Issue;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.ractive.lesnouvellesesthetiques.R;

public class TabbedShelfFragment extends Fragment {
    /**
     * Describes one tab; category is set only for BackNumber tabs, and every read of
     * category.getId() here is guarded by a BackNumber check or by starting at
     * backNumberStartIndex.
     */
    private class TabItem {
        public String title;
        public Catalog.CategoryList.CategoryEntry category;
        public TabType type;

        TabItem(String title, TabType tabType) {
            this.title = title;
            this.type = tabType;
        }

        TabItem(String title, TabType tabType, final Catalog.CategoryList.CategoryEntry category) {
            this.title = title;
            this.type = tabType;
            this.category = category;
        }
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            TabItem tabItem = tabs.get(position);
            // The pager calls this when it needs a new fragment for a page; a BackNumber page
            // receives its category id under "categoryId". Any other tab type yields null.
            switch (tabItem.type) {
                case Shelf:
                    return ShelfFragment.newInstance();
                case Latest:
                    return LatestIssueFragment.newInstance();
                case BackNumber:
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryId", tabItem.category.getId());
                    return BackIssuesFragment.newInstance(bundle);
            }
            return null;
        }

        Fragment fragmentAt(final ViewPager viewPager, final int position) {
            // instantiateItem returns the page's existing fragment or creates one through getItem,
            // so callers get the fragment for that position.
            return (Fragment) instantiateItem(viewPager, position);
        }

        View createTabView(int position) {
            View view = View.inflate(getContext(), R.layout.components_tab_with_icon, null);

            TextView tabTextView = view.findViewById(R.id.text_title);
            tabTextView.setText(getPageTitle(position));
            // Titles may wrap to two lines and are cut with an ellipsis after that.
            tabTextView.setMaxLines(2);
            tabTextView.setEllipsize(TextUtils.TruncateAt.END);

            ImageView imageBadge = view.findViewById(R.id.image_badge);
            // Badge and icon start hidden; only the Shelf and BackNumber branches below turn them
            // on.
            imageBadge.setVisibility(View.GONE);

            ImageView imageIcon = view.findViewById(R.id.image_icon);
            imageIcon.setVisibility(View.GONE);

            if (tabs.get(position).type.isShelf()) {
                // タブアイコンの書式設定
                imageIcon.setVisibility(View.VISIBLE);
                imageIcon.setImageResource(R.drawable.ic_shelf);

                // タブバッジの書式設定
                imageBadge.setImageResource(R.drawable.badge_new);
                // The shelf badge follows whether a user id is set, not whether there are new
                // issues.
                imageBadge.setVisibility(TabIssueStore.hasUserId() ? View.VISIBLE : View.GONE);

            } else if (tabs.get(position).type.isBackNumber()) {
                // タブバッジの書式設定
                imageBadge.setImageResource(R.drawable.badge_new);
                // A BackNumber tab shows the badge while AppApplication reports new issues for its
                // category; updateTabStyles clears that state when the tab is selected.
                imageBadge.setVisibility(AppApplication.hasNewIssues(tabs.get(position).category.getId()) ? View.VISIBLE : View.GONE);
            }

            return view;
        }
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Shared with the pager adapter: index 0 is Shelf, 1 is the Latest-type tab, and BackNumber
     * tabs follow from backNumberStartIndex.
     */
    private List<TabItem> tabs;
    private TabPagerAdapter pagerAdapter;
    /**
     * Position of the first BackNumber tab; 0 until reloadTabs sets it to 2, which
     * refreshShelfAndLatest uses to tell whether the Latest tab exists.
     */
    private int backNumberStartIndex;

    public TabbedShelfFragment() {
    }

    public static TabbedShelfFragment newInstance() {
        return new TabbedShelfFragment();
    }

    private void updateTabStyles(int tabIndex) {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    View view = tab.getCustomView();
                    if (view != null) {
                        TextView textView = view.findViewById(R.id.text_title);
                        Context context = AppContextHolder.getInstance().getContext();
                            // Only the selected tab gets the selected text color and its badge
                            // handling; the others just get the unselected color.
                            if (tabIndex == i) {
                                textView.setTextColor(ContextCompat.getColor(context, R.color.tab_accent_selected));

                                if (tabs.get(tabIndex).type.isShelf()) {
                                    view.findViewById(R.id.image_badge).setVisibility(TabIssueStore.hasUserId() ? View.VISIBLE : View.GONE);
                                } else if (tabs.get(tabIndex).type.isBackNumber()) {
                                    view.findViewById(R.id.image_badge).setVisibility(View.GONE);
                                    // Selecting a BackNumber tab hides its badge and asks
                                    // AppApplication to clear that category's badge state.
                                    AppApplication.clearCategoryBadge(tabs.get(tabIndex).category.getId());
                                }
                            } else {
                                textView.setTextColor(ContextCompat.getColor(context, R.color.tab_accent_unselected));
                            }

                            ImageView imageView = view.findViewById(R.id.image_icon);
                            // Every tab's icon gets the selected tint when the selected index is a
                            // valid Shelf position and the unselected tint otherwise; the bounds
                            // check covers an index such as -1 or one past the end of tabs.
                            imageView.setImageDrawable(tabIndex >= 0 && tabIndex < tabs.size() && tabs.get(tabIndex).type.isShelf() ?
                                    DrawableTint.tintedDrawable(getContext(), R.drawable.ic_shelf, R.color.tab_accent_selected) :
                                    DrawableTint.tintedDrawable(getContext(), R.drawable.ic_shelf, R.color.tab_accent_unselected));
                    }
                }
            }
        }
    }

    public void refreshShelf() {
        // Uses TabType.Shelf.getIndex() as the pager position of the Shelf page and casts that
        // page to ShelfFragment.
        ShelfFragment fragment = (ShelfFragment) pagerAdapter.fragmentAt(viewPager, TabType.Shelf.getIndex());
        if (fragment != null) {
            fragment.refresh();
        }
    }

    /**
     * タブを選択します
     *
     * @param tabType タブの種類
     * @param args    タブが持つフラグメントに渡す引数
     */
    public void selectTab(TabType tabType, Bundle args) {
        if (viewPager != null) {
            switch (tabType) {
                case Shelf:
                case Latest: {
                    // args must not be null; the scroll is animated unless args sets smoothScroll
                    // to false.
                    boolean bSmooth = args.getBoolean("smoothScroll", true);
                    viewPager.setCurrentItem(tabType.getIndex(), bSmooth);
                    break;
                }
                case BackNumber: {
                    String categoryId = args.getString("categoryId");
                    // Only BackNumber tabs are searched; if no tab has the given category id,
                    // including a null id, the current page stays as it is.
                    for (int i = backNumberStartIndex; i < tabs.size(); i++) {
                        TabItem tabItem = tabs.get(i);
                        if (tabItem.category.getId().equals(categoryId)) {
                            viewPager.setCurrentItem(i, true);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public void reloadTabs() {

        HashMap<String, List<String>> newly = new HashMap<>();
        // prev holds the ids saved by the last run, newly the ids found now; newly is written over
        // prev's file at the end.
        HashMap<String, List<String>> prev = TabIssueStore.loadTabIssues();

        // tabs is also the adapter's data, so it is out of step with the pager until
        // notifyDataSetChanged below.
        tabs.clear();

        tabs.add(new TabItem(getString(R.string.tab_name_shelf), TabType.Shelf));

        // Shelf sits at 0 and the Latest-type tab at 1, whose title depends on the store's
        // latest-tab setting, so BackNumber tabs start at 2.
        backNumberStartIndex = 1;
        if(AppStore.getInstance().isLatestTabEnabled()) {
            tabs.add(new TabItem(getString(R.string.tab_name_latest), TabType.Latest));
        }
        else{
            tabs.add(new TabItem(getString(R.string.tab_name_featured), TabType.Latest));
        }

        backNumberStartIndex++;

        LinkedHashMap<String, Catalog.CategoryList.CategoryEntry> categories = AppStore.getInstance().getCategories();
        if (categories != null && categories.size() > 0) {
            List<Issue> addedIssues = new ArrayList<>();
            for (Catalog.CategoryList.CategoryEntry entry : categories.values()) {
                ArrayList<Catalog.IssueList.IssueRecord> issues = AppStore.getInstance().getIssues(entry.getId(), true);
                // Categories with no issues get no tab and no entry in newly.
                if (!issues.isEmpty()) {
                    TabItem tabItem = new TabItem(entry.getName(), TabType.BackNumber, entry);
                    tabs.add(tabItem);

                    List<String> issueIds = new ArrayList<>();
                    for (Catalog.IssueList.IssueRecord issueRecord : issues) {
                        Issue issue = issueRecord;
                        // Worked case: prev maps c1 to [a, b] and c1 now has a, b, c. Only c is
                        // missing from the saved list, so c1's state is reset and c is queued for
                        // the notice if it is free or subscribed and available. When prev is
                        // empty, every issue resets its category, and a category absent from prev
                        // resets nothing and queues nothing.
                        if (prev != null && prev.size() > 0) {
                            List<String> listIds = prev.get(entry.getId());
                            if (listIds != null && listIds.size() > 0) {
                                if (!listIds.contains(issue.getIssueId())) {
                                    AppApplication.resetCategoryState(entry.getId());
                                    if ((issue.isFree() || issue.isSubscribed()) && issue.isAvailable()) {
                                        addedIssues.add(issue);
                                    }
                                }
                            }
                        } else {
                            AppApplication.resetCategoryState(entry.getId());
                        }
                        issueIds.add(issue.getIssueId());
                    }
                    newly.put(entry.getId(), issueIds);
                }
            }
            // 無料で閲覧できるバックナンバーが追加された
            if (!addedIssues.isEmpty()) {
                String title = getString(R.string.message_add_contents_free);
                StringBuilder content = new StringBuilder();
                content.append(title);
                for (Issue addedIssue : addedIssues) {
                    // Each issue goes on its own line after the title, as a space, the issue title
                    // and its category name in brackets when the category is known.
                    content.append(System.getProperty("line.separator"));
                    content.append(" ");
                    content.append(addedIssue.getTitle());
                    Catalog.CategoryList.CategoryEntry categoryEntry = categories.get(addedIssue.getCategoryId());
                    if (categoryEntry != null) {
                        content.append("[");
                        content.append(categoryEntry.getName());
                        content.append("]");
                    }
                }
                String message = content.toString();

                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    // The notice is shown only when hosted by MainActivity, with 998 as the id
                    // passed to showNotification.
                    activity.showNotification(title, message, 998);
                }
            }
        }
        TabIssueStore.saveTabIssues(newly);

        pagerAdapter.notifyDataSetChanged();

        // Custom views are set again for every tab after the data change, since each tab needs the
        // icon-and-badge layout from createTabView.
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(i));
            }
        }

        // The saved selection, written by onPageSelected, decides which tab is styled as selected.
        updateTabStyles(AppApplication.getSelectedTab());

        refreshCurrentPage();

    }

    /**
     * Every page must be a IssueListFragment and already attached. A null page here would throw.
     */
    public void refreshPages() {
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            IssueListFragment item = (IssueListFragment) pagerAdapter.fragmentAt(viewPager, i);
            item.loadContent();
        }
    }

    public void refreshCurrentPage() {
        // Nothing happens before tabs has entries or while the fragment is not attached; otherwise
        // only the visible page reloads.
        if (tabs == null || tabs.size() == 0) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        if (viewPager != null) {
            int index = viewPager.getCurrentItem();
            IssueListFragment item = (IssueListFragment) pagerAdapter.fragmentAt(viewPager, index);
            if (item != null) {
                item.loadContent();
            }
        }
    }

    public void refreshShelfAndLatest() {
        if (tabs == null || tabs.size() == 0) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        if (viewPager != null) {
            // 書棚のリフレッシュ
            ShelfFragment shelf = (ShelfFragment) pagerAdapter.fragmentAt(viewPager, TabType.Shelf.getIndex());
            if (shelf != null) {
                shelf.loadContent();
            }
            // 最新号のリフレッシュ
            if (1 < backNumberStartIndex) {
                // Reached once reloadTabs has set backNumberStartIndex to 2; the page at
                // TabType.Latest.getIndex() is cast to LatestIssueFragment.
                LatestIssueFragment fragment = (LatestIssueFragment) pagerAdapter.fragmentAt(viewPager, TabType.Latest.getIndex());
                if (fragment != null) {
                    fragment.loadContent();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tabs is created here, before onViewCreated builds the adapter that reads it.
        tabs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_main, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the shelf badge against the current user id each time the fragment resumes.
        updateShelfBadge();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();

        viewPager = view.findViewById(R.id.view_viewpager);

        pagerAdapter = new TabPagerAdapter(fm);

        // ViewPagerにセットされるフラグメントを先に解決する
        FragmentTransaction transaction = fm.beginTransaction();
        // Removes the fragment for each current page in one transaction before the adapter is
        // attached; while tabs is still empty, as after onCreate, getCount is 0 and nothing is
        // removed.
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            transaction.remove(pagerAdapter.fragmentAt(viewPager, i));
        }
        transaction.commit();

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stores the position so reloadTabs can restore the selected styling, then
                // restyles the tabs.
                AppApplication.saveSelectedTab(position);
                updateTabStyles(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = view.findViewById(R.id.widget_tablayout);
        // setupWithViewPager creates the tabs from the adapter's page titles; the custom views are
        // added later by reloadTabs.
        tabLayout.setupWithViewPager(viewPager);
    }

    public void updateShelfBadge() {
        // Does nothing until the TabLayout exists and has tabs, so calling it before reloadTabs
        // has no effect.
        if (tabLayout != null && tabLayout.getTabCount() > 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(TabType.Shelf.getIndex());
            if (tab != null) {
                View view = tab.getCustomView();
                if (view != null) {
                    view.findViewById(R.id.image_badge).setVisibility(TabIssueStore.hasUserId() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
}
