/*
 * Shows word-search results for one issue in a single-column list backed by WordResultsAdapter.
 * onCreateView reads the issue id and "spine" from the arguments and passes the latter to the
 * adapter as its spread mode. It sizes thumbnails to the image width a grid with the configured
 * column count would use. Once the view exists, the fragment sends its arguments to the navigator
 * with code 60; results come back through showResults, which hands them to the adapter on the UI
 * thread.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

import app.base.LayoutUtils;
import app.base.MainBaseActivity;
import app.navigation.ArticleNavigator;
import jp.ractive.lesnouvellesesthetiques.R;

public class WordResultsFragment extends Fragment {
    private ArticleNavigator listener;
    private WordResultsAdapter adapter;

    public static WordResultsFragment newInstance(Bundle bundle) {
        WordResultsFragment fragment = new WordResultsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing before onCreateView creates the adapter; onCreateView calls it itself once the
     * adapter exists.
     */
    public void setThumbnailSize(int size) {
        if (adapter != null) {
            adapter.setThumbnailSize(size);
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can deliver results.
     */
    public void showResults(final ArrayList<SearchResult> results) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.addItems(results);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host is a MainBaseActivity, which is then used as an
        // ArticleNavigator.
        if (context instanceof MainBaseActivity) {
            listener = (ArticleNavigator) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

        // Get parameters
        String issueId = getArguments().getString("issueId", "");
        // The default of -1 is not 1, so a missing "spine" keeps the first page of a spread on the
        // left.
        int direction = getArguments().getInt("spine", -1);

        // Setup adapters
        int column_count = LayoutUtils.columnCount(this.getResources().getConfiguration());
        int size = app.util.LayoutUtils.computeImageWidth(getActivity(), column_count);

        adapter = new WordResultsAdapter(issueId, direction, listener);
        // Works with getItemId, which gives each result object a fixed id.
        adapter.setHasStableIds(true);

        // A grid with one span acts as a plain list; column_count affects only the thumbnail size.
        LinearLayoutManager layoutManager = new GridLayoutManager(container.getContext(), 1);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);

        setThumbnailSize(size);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.widget_recyclerview);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            // The adapter already exists at this point, so results delivered through showResults
            // have somewhere to go.
            listener.onNavigate(60, getArguments());
        }
    }
}
