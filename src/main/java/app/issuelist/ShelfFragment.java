/*
 * Lists the reader's owned issues in a grid, leaving out any whose category the filter dialog
 * hides, and shows an empty-state message when nothing is left. If the host activity implements
 * ArticleNavigator and ShelfDisplayOptions, it is handed to the adapter and receives the bar's
 * bookmark and filter actions. loadContent does all the work. It runs once the view exists and
 * again on each refresh call.
 */
package app.issuelist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.base.LayoutUtils;
import app.dialog.FilterSettingsDialog;
import app.model.Issue;
import app.navigation.ArticleNavigator;
import app.navigation.ShelfDisplayOptions;
import app.storage.PurchaseUtils;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The Shelf tab: a grid of the issues the reader owns; a tap opens the owned issue's details.
 */
public class ShelfFragment extends IssueListFragment {
    private RecyclerView recyclerView;
    private ViewGroup emptyContainer;
    private ArticleNavigator navigator;
    private ShelfDisplayOptions displayOptions;

    public static ShelfFragment newInstance() {
        return new ShelfFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Either interface may be absent. A null navigator leaves the two bar items to the
        // superclass, and the adapter receives whatever fields are set, null included.
        if (context instanceof ArticleNavigator) {
            navigator = (ArticleNavigator) context;
        }
        if (context instanceof ShelfDisplayOptions) {
            displayOptions = (ShelfDisplayOptions) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not called and the bar items never appear.
        setHasOptionsMenu(true);
    }

    /** The shelf's bar: its bookmarks (31) and which categories it shows (32). */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bar_shelf, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (navigator != null && (item.getItemId() == R.id.action_bookmarks || item.getItemId() == R.id.action_filter_settings)) {
            // Bookmarks navigates with code 31 and the filter with code 32, each with an empty
            // bundle.
            navigator.onNavigate(item.getItemId() == R.id.action_bookmarks ? 31 : 32, new Bundle());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);
        recyclerView = view.findViewById(R.id.widget_recyclerview);
        emptyContainer = view.findViewById(R.id.emptyView);
        emptyContainer.addView(inflater.inflate(R.layout.fragment_empty_with_text, container, false));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadContent();
    }

    @Override
    public void loadContent() {
        // A refresh that arrives before onCreateView has set the list does nothing.
        if (recyclerView == null) {
            return;
        }
        List<Issue> owned = PurchaseUtils.getOwnedIssues();
        // Drops every issue whose category id is in the hidden set that FilterSettingsDialog
        // stores.
        owned.removeIf(issue -> FilterSettingsDialog.getHiddenCategories(getContext()).contains(issue.getCategoryId()));
        // Exactly one of the grid and the empty view is visible.
        boolean empty = owned.isEmpty();
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            ((TextView) emptyContainer.findViewById(R.id.empty_view_text)).setText(R.string.message_empty_purchase_item);
            return;
        }
        // A new layout manager and adapter are made on each load, so the column count follows the
        // current configuration and the list follows the latest data.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                LayoutUtils.columnCountForConfig(getResources().getConfiguration())));
        recyclerView.setAdapter(new ShelfAdapter(owned, navigator, displayOptions));
    }

    /** Reads the owned issues again, as after a purchase or a download. */
    public void refresh() {
        // Does the same work as loadContent and is subject to the same null-list check.
        loadContent();
    }
}
