/*
 * Hosts an OwnedPagesAdapter in a vertical grid whose column count and thumbnail width come from
 * the current configuration. onCreateView reads the issue id and "spine" direction from the
 * fragment arguments. onAttach captures the host activity when it is an ArticleNavigator, and
 * onCreateView then passes it to the adapter. Once the view exists, onViewCreated sends the
 * arguments to the navigator with code 60, and results then arrive through setPages. setGridSize,
 * setPages and refreshAdapter do nothing before onCreateView has created the adapter.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;

import app.base.LayoutUtils;
import app.navigation.ArticleNavigator;
import jp.ractive.lesnouvellesesthetiques.R;

public class OwnedPagesFragment extends Fragment {
    private ArticleNavigator listener;
    private OwnedPagesAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * The arguments are expected to carry "issueId" and "spine"; if either is absent it defaults
     * to "" or -1 respectively.
     */
    public static OwnedPagesFragment newInstance(Bundle bundle) {
        OwnedPagesFragment fragment = new OwnedPagesFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the grid's span count and the adapter's column count equal, which the adapter's row
     * mirroring depends on.
     */
    public void setGridSize(int columns, int size) {
        if (layoutManager != null) {
            layoutManager.setSpanCount(columns);
        }
        if (adapter != null) {
            adapter.setGridSize(columns, size);
        }
    }

    /**
     * Adds to the adapter's existing cells; calls made before the view is created are dropped.
     */
    public void setPages(HashMap<Integer, ArrayList<SearchResult>> pageGroups) {
        if (adapter != null) {
            adapter.addPageGroups(pageGroups);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not an ArticleNavigator, listener stays null and taps in the grid do
        // nothing.
        if (context instanceof ArticleNavigator) {
            listener = (ArticleNavigator) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

        // Get parameters
        String issueId = getArguments().getString("issueId", "");
        // The default of -1 is not 1, so a missing "spine" gives the unmirrored order.
        int direction = getArguments().getInt("spine", -1);

        // Setup adapters
        adapter = new OwnedPagesAdapter(issueId, direction, listener);

        int column_count = LayoutUtils.columnCount(this.getResources().getConfiguration());
        // The computed image width is passed to the adapter as the thumbnail height.
        int size = app.util.LayoutUtils.computeImageWidth(getActivity(), column_count);

        layoutManager = new GridLayoutManager(getContext(), column_count);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);

        // Runs after both the adapter and the layout manager exist, so both receive the column
        // count.
        setGridSize(column_count, size);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.widget_recyclerview);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            // By the time this runs, onCreateView has already created the adapter that setPages
            // feeds.
            listener.onNavigate(60, getArguments());
        }
    }
}
