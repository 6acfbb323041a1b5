/*
 * Hosts the back-issue grid for the category id given in its arguments, and switches to an
 * empty-state message when the store returns no issues. Views are created in onCreateView, and
 * loadContent first runs from onViewCreated. When loadContent is called from outside, it does
 * nothing until both views exist. Each load builds a fresh adapter and grid layout manager while
 * keeping the scroll position, and configuration changes only update the column count of the
 * existing grid.
 */
package app.issuelist;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.base.LayoutUtils;
import app.base.MainBaseActivity;
import app.navigation.ArticleNavigator;
import app.store.AppStore;
import app.store.Catalog;
import jp.ractive.lesnouvellesesthetiques.R;

public class BackIssuesFragment extends IssueListFragment {
    private ArticleNavigator listener;
    private RecyclerView recyclerView;
    private ViewGroup emptyContainer;

    public static BackIssuesFragment newInstance(Bundle bundle) {
        BackIssuesFragment fragment = new BackIssuesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void loadContent() {
        // Returns silently when called before onCreateView has assigned the views, or when the
        // layout lacked either id.
        if (recyclerView == null || emptyContainer == null) {
            return;
        }

        String categoryId = getArguments().getString("categoryId");
        // The arguments must contain "categoryId"; getArguments() is only non-null when the
        // fragment was given a bundle, as newInstance does.
        ArrayList<Catalog.IssueList.IssueRecord> issues = AppStore.getInstance().getIssues(categoryId, true);
        if (issues.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            View emptyTextView = emptyContainer.findViewById(R.id.empty_view_text);
            // The instanceof test also covers a null result when the inflated empty layout has no
            // view with this id.
            if (emptyTextView instanceof TextView) {
                ((TextView)emptyTextView).setText(R.string.message_empty_purchase_item);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);


            // Remember the current scroll position
            int scrollIndex = 0;
            int scrollOffset = 0;
            RecyclerView.LayoutManager oldLm = recyclerView.getLayoutManager();
            View topView = recyclerView.getChildAt(0);
            // GridLayoutManager extends LinearLayoutManager, so a grid installed by an earlier
            // load passes this check; on the first load there is no manager or child and the list
            // starts at the top. The offset is measured from the padding edge: a top row whose
            // getTop() is -24 under a 16px top padding gives -40.
            if (oldLm instanceof LinearLayoutManager && topView != null) {
                scrollIndex = ((LinearLayoutManager) oldLm).findFirstVisibleItemPosition();
                scrollOffset = topView.getTop() - recyclerView.getPaddingTop();
            }


            // Replacing the adapter and layout manager discards the old scroll state, which is why
            // it is captured above and restored below.
            recyclerView.setAdapter(new BackIssueAdapter(categoryId, issues, listener));
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    LayoutUtils.columnCountForConfig(getResources().getConfiguration())));
            recyclerView.setItemAnimator(new DefaultItemAnimator());


            // Restore the previous scroll position
            RecyclerView.LayoutManager newLm = recyclerView.getLayoutManager();
            if (newLm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) newLm).scrollToPositionWithOffset(scrollIndex, scrollOffset);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainBaseActivity) {
            // The listener is only set when the host is a MainBaseActivity, cast to
            // ArticleNavigator; with any other host it stays null and the grid rows ignore taps.
            this.listener = (ArticleNavigator)context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (recyclerView != null) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            // Changes the span count on the existing grid, so the adapter and scroll position
            // survive the change; before the first load there is no grid and nothing is changed.
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).setSpanCount(LayoutUtils.columnCountForConfig(newConfig));
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);
        recyclerView = view.findViewById(R.id.widget_recyclerview);
        emptyContainer = view.findViewById(R.id.emptyView);

        View emptyView = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
        // The empty-state layout is added into emptyContainer once per view creation, so
        // loadContent can find the message text view inside it.
        emptyContainer.addView(emptyView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading here, after onCreateView has assigned both views, gets past the guard at the top
        // of loadContent.
        loadContent();
    }
}
