/*
 * Shared base for the search-result screens, holding the query, search state, the adapter with its
 * grid layout manager, and the result list that subclasses fill. Subclasses build the adapter and
 * layout manager in their view setup and implement startSearch; the base keeps the grid's column
 * count matched to the configuration.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.base.LayoutUtils;
import app.model.Issue;

import java.util.ArrayList;

public abstract class BaseSearchFragment extends Fragment implements SearchResultAdapter.OnItemClickListener {
	
	protected enum SearchState {
		
		Normal(0),	//	通常
		Canceled(2),	//	キャンセル
		Completion(3);	//	完了
		
		private SearchState(int value) {
			code = value;
		}
		
		private int code;
		
	}
	
	protected String searchWords;
	protected SearchResultAdapter adapter;
	protected GridLayoutManager layoutManager;
	protected SearchState searchState;
	protected boolean itemOpened;
	
	/**
	 * Final so the adapter, which keeps this list by reference, always sees the same instance.
	 */
	protected final ArrayList<Issue> results;
	protected ArrayList<Issue> issues;
	
	abstract void startSearch(String searchWords);
	
	public BaseSearchFragment() {
		super();
		
		searchState = SearchState.Normal;
		itemOpened = false;
		
		results = new ArrayList<Issue>();
		issues = null;
	}
	
	protected void resetState() {
		searchState = SearchState.Normal;
		if (adapter != null) {
			adapter.clearItems();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Stays null until a subclass has built its grid, so there is nothing to resize before
		// that.
		if (layoutManager != null) {
			int columnCount = LayoutUtils.columnCountForConfig(getResources().getConfiguration());
			layoutManager.setSpanCount(columnCount);
		}
	}
	
}
