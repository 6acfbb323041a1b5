/*
 * Lists the articles of one issue in a fast-scroll grid, or shows an empty-state message when the
 * issue has none. The issue id and parent name come from the fragment arguments. onViewCreated
 * calls loadContent once the view exists, and loadContent builds a new adapter and grid layout
 * manager on each call. The host activity becomes the navigator in onAttach and is passed to the
 * adapter, so a card tap reaches the activity. onConfigurationChanged updates the column count
 * only after loadContent has built the grid.
 */
package app.articles;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import jp.ractive.lesnouvellesesthetiques.R;

import app.issuelist.IssueListFragment;
import app.base.LayoutUtils;
import app.base.MainBaseActivity;

import app.navigation.ArticleNavigator;

import app.store.AppStore;

public class ArticleListFragment extends IssueListFragment {

    /**
     * Taken from the host in onAttach and given to each new adapter; null when the host is not a
     * MainBaseActivity, and then card taps do nothing.
     */
    private ArticleNavigator    navigator;
    /**
     * Set only when articles were found, so it stays null in the empty state and configuration
     * changes skip it.
     */
    private GridLayoutManager   layoutManager;

    public static ArticleListFragment newInstance(Bundle args) {
        ArticleListFragment instance = new ArticleListFragment();
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void loadContent() {
        // A call before onCreateView or after the view is destroyed does nothing.
        View view = getView();
        if (view != null) {
            String issueId = getArguments().getString("issueId");
            String parentName = getArguments().getString("parentName");

            // The visibility of the two views switches in step here, so only one of the list and
            // the empty view shows at a time.
            if (AppStore.getInstance().hasArticles(issueId)) {
                view.findViewById(R.id.emptyView).setVisibility(View.GONE);
                view.findViewById(R.id.widget_recyclerview).setVisibility(View.VISIBLE);

                // A new adapter on every call reads the issue's article list from AppStore again.
                ArticleListAdapter adapter = new ArticleListAdapter(issueId, parentName, navigator);
                // Despite the variable name, this value is the column count from the current
                // configuration and becomes the grid's span count.
                int orientation = LayoutUtils.columnCountForConfig(getResources().getConfiguration());

                layoutManager = new GridLayoutManager(getActivity(), orientation);

                FastScrollRecyclerView recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.widget_recyclerview);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            } else {
                view.findViewById(R.id.widget_recyclerview).setVisibility(View.GONE);
                view.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);

                // This TextView comes from the empty layout that onCreateView placed inside
                // emptyView.
                TextView textView = (TextView) view.findViewById(R.id.empty_view_text);
                textView.setText(R.string.message_empty_purchase_item);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainBaseActivity)
            navigator = (ArticleNavigator) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (layoutManager != null) {
            int columnCount = LayoutUtils.columnCountForConfig(newConfig);
            // Gets the column count again from the new configuration, not the old one, and passes
            // it to layoutManager.r.
            layoutManager.setSpanCount(columnCount);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);
        // The empty-state layout goes into the emptyView container up front, so loadContent can
        // just toggle visibility and set its text.
        View empty = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
        ((FrameLayout)view.findViewById(R.id.emptyView)).addView(empty);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home closes the whole activity, not only this fragment.
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs the first load here, since loadContent does nothing until getView returns the view.
        loadContent();
    }
}
