/*
 * A list page inside a swipe-to-refresh layout. It first renders the string passed in its
 * "responseData" argument. A pull to refresh fetches a new string through TweetApi and feeds it
 * back through the same rendering path. An empty or null response shows a toast and stops the
 * spinner, leaving the current list in place. Any other response replaces the adapter and shows or
 * hides an empty-state view. Item selections travel from the adapter to this fragment, and then to
 * a parent ToolbarDialogFragment when there is one.
 */
package app.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callbacks.ResponseListener;
import app.tweets.TweetApi;
import app.tweets.TweetListAdapter;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class ItemListFragment extends Fragment {
    public static final String TAG = "x1";

public static ItemListFragment newInstance(Bundle p_args) {
        ItemListFragment fragment = new ItemListFragment();
        fragment.setArguments(p_args);
        return fragment;
    }
    
    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private View emptyView;

    /**
     * TextUtils.isEmpty covers both null and "". On failure the previous adapter stays, and only
     * the refresh indicator is cleared.
     */
    private void handleResponse(String data) {
        if (TextUtils.isEmpty(data)) {
            Toast.makeText(getContext(), ResourceIdTable.fetchFailedMessage, Toast.LENGTH_SHORT).show();
            refreshLayout.setRefreshing(false);
        } else {
            showItems(data);
        }
    }

    private void requestData() {
        ResponseListener responseListener = this::handleResponse;
        ReaderSettings settings = ReaderSettings.getInstance();
        // Defaults to -1 when the argument is missing. The text built from the engine settings for
        // that number becomes the query for the fetch.
        int sheetNumber = getArguments().getInt("sheetNumber", -1);
        TweetApi.fetchTweetList(settings.getEngineSettingsOwner().getJoinedText(sheetNumber, true, ","), responseListener);
    }
    
    /**
     * Selections are dropped unless the parent is a ToolbarDialogFragment.
     */
    private void forwardSelection(Bundle p_args) {
    	Fragment parent = getParentFragment();
    	if (parent instanceof ToolbarDialogFragment) {
    		((ToolbarDialogFragment)parent).sendResult(p_args);
    	}
    }

    /**
     * Each call builds a new adapter, replacing the whole previous list. It always ends by
     * stopping the refresh indicator, whether the list is empty or not.
     */
    private void showItems(String data) {
        TweetListAdapter adapter = new TweetListAdapter(data, this::forwardSelection);
        recyclerView.setAdapter(adapter);

        // An adapter with zero items shows the empty view and its message instead of a blank list.
        if (adapter.getItemCount() < 1) {
            emptyView.setVisibility(View.VISIBLE);
            TextView emptyText = emptyView.findViewById(ViewResourceIds.emptyMessage);
            emptyText.setText(ResourceIdTable.noItemsMessage);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults to "" when the argument is missing, and that string still goes through
        // showItems below.
        String responseData = getArguments().getString("responseData", "");
        View layout = inflater.inflate(LayoutResourceIds.fragmentItemList, container, false);

        // Inflated without attaching, then added to the content frame by hand so showItems can
        // toggle it later.
        emptyView = inflater.inflate(LayoutResourceIds.emptyView, container, false);
        ((FrameLayout) layout.findViewById(ViewResourceIds.contentFrame)).addView(emptyView);

        recyclerView = (RecyclerView) layout.findViewById(ViewResourceIds.itemList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // A vertical layout that is not reversed puts the first item at the top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        refreshLayout = (SwipeRefreshLayout) layout.findViewById(ViewResourceIds.swipeRefresh);
        // The spinner started by a pull is stopped in handleResponse or showItems.
        refreshLayout.setOnRefreshListener(this::requestData);

        // This must run last, because showItems uses recyclerView, emptyView and refreshLayout,
        // which are all assigned above.
        showItems(responseData);

        return layout;
    }
}
