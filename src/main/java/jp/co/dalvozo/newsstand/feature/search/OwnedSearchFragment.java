/*
 * Searches the text of the issues the user owns and lists the matching issues in a grid, and
 * tapping one opens a details screen. onViewCreated loads the owned issues and shows either the
 * grid or an empty-state panel. startSearch builds an OwnedSearchTask whose start opens a progress
 * dialog and calls searchNext, which hands one available issue at a time to the app search
 * manager. The manager's onResult and onStatus callbacks record matches and move on until the list
 * ends or the user cancels.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.LayoutUtils;
import search.SearchCallback;
import app.storage.PurchaseUtils;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;
import app.model.Issue;

public class OwnedSearchFragment extends BaseSearchFragment {
	
	public static OwnedSearchFragment newInstance() {
		return new OwnedSearchFragment();
	}
	
	@Override
	public void onItemClick(Issue issue) {
		itemOpened = true;
		// The details screen gets the issue identity, its url and spine, and the query, so it can
		// show the matches for this issue.
		Bundle extras = new Bundle();
		extras.putString("issueId", issue.getIssueId());
		extras.putString("issueTitle", issue.getTitle());
		extras.putString("url", issue.getUrl());
		extras.putString("SearchWords", searchWords);
		extras.putInt("spine", issue.getSpine());
		OwnedSearchDetailsActivity.start(getActivity(), extras);
	}
	
	@Override
	protected void startSearch(String searchWords) {
		this.searchWords = searchWords;
		((SearchActivity) getActivity()).clearSearchFocus();
		new OwnedSearchTask(searchWords).start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);
		
		// The empty-state layout goes inside the emptyView container, which onViewCreated fills
		// with text when there are no owned issues.
		final View emptyView = inflater.inflate(R.layout.fragment_empty_with_image, container, false);
		((FrameLayout) contentView.findViewById(R.id.emptyView)).addView(emptyView);
		
		return contentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// issues must be set before any OwnedSearchTask is built, because its constructor sizes
		// the progress bar from issues.size().
		issues = PurchaseUtils.getOwnedIssues();
		
		if (issues.isEmpty()) {
			view.findViewById(R.id.widget_recyclerview).setVisibility(View.GONE);
			
			View emptyView = view.findViewById(R.id.emptyView);
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
				((TextView) emptyView.findViewById(R.id.text_title)).setText(R.string.empty_search_title);
				((TextView) emptyView.findViewById(R.id.text_description)).setText(R.string.empty_search_description);
			}
		}
		else {
			view.findViewById(R.id.emptyView).setVisibility(View.GONE);
			view.findViewById(R.id.widget_recyclerview).setVisibility(View.VISIBLE);
			
			// Reused across view recreation; it wraps the shared results list.
			if (adapter == null) {
				adapter = new SearchResultAdapter(results, this);
			}
			
			int columnCount = LayoutUtils.columnCountForConfig(getResources().getConfiguration());
			layoutManager = new GridLayoutManager(getActivity(), columnCount);
			
			RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(layoutManager);
		}
	}
	
	private class OwnedSearchTask implements SearchCallback {
		private ProgressDialog progressDialog;
		private String searchWords;
		private int index = 0;
		private boolean canceled;
		
		OwnedSearchTask(String words) {
			this.searchWords = words;
			this.progressDialog = new ProgressDialog(OwnedSearchFragment.this.getActivity());
			progressDialog.setTitle(R.string.progress_search);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(issues.size());
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				OwnedSearchFragment.this.getString(R.string.button_suspend),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				}
			);
			
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch(keyCode) {
						case KeyEvent.KEYCODE_BACK:
							cancel();
							return true;
					}
					
					return false;
				}
			});
		}
		
		/**
		 * The flag is set first so that a -10000 status arriving afterwards is treated by onStatus
		 * as a cancel rather than as a finished issue.
		 */
		private void cancel() {
			canceled = true;
			AppApplication.getSearchManager().cancelAll();
		}
		
		private void finishSearch() {
			notifyDataChanged();
			progressDialog.dismiss();
			
			if (results.isEmpty()) {
				OwnedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppApplication.showToast(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
					}
				});
			}
		}
		
		/**
		 * Skips unavailable issues, updating progress for each, and starts a manager search for
		 * the first available one; the pass then continues in onResult and onStatus. For example,
		 * with issues [unavailable, available] the loop moves index to 1 and searches issue 1.
		 */
		private void searchNext() {
			boolean canSearching = false;
			
			while (index < issues.size()) {
				Issue item = issues.get(index);
				// A null entry stops the scan; the !canSearching branch below then steps index
				// past it and continues.
				if (item == null) {
					break;
				}
				
				if (item.isAvailable()) {
					AppApplication.getSearchManager().searchIssue(
						item.getIssueId(), item.getUrl(),
						searchWords, this
					);
					
					canSearching = true;
					break;
				}
				
				++index;
				
				OwnedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgress(index);
					}
				});
			}
			
			// Reached when no search was started, so no callback will come; progress is advanced
			// and either the scan resumes after index or the pass ends.
			if (!canSearching) {
				progressDialog.setProgress(++index);
				
				if (index < issues.size()) {
					searchNext();
				}
				else {
					searchState = SearchState.Completion;
					finishSearch();
				}
			}
		}
		
		private void notifyDataChanged() {
			OwnedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		private void notifyItemAdded() {
			// The position is captured now, before posting, so later additions to results cannot
			// change which row is reported.
			final int position = results.size() - 1;
			OwnedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Reports the position the item was added at. Exceptions from the
						// adapter are swallowed.
						adapter.notifyItemInserted(position);
					} catch (Exception e) {
					}
				}
			});
		}
		
		/**
		 * A user-requested stop only records Canceled. Any other status means the current issue is
		 * done: progress and index advance and the next issue is searched, or after the last one
		 * the pass is marked complete. Both endings close the pass through finishSearch.
		 */
		@Override
		public void onStatus(int code) {
			// -10000 is reported when the running search was stopped
			if (code == -10000 && canceled) {
				canceled = false;
				searchState = SearchState.Canceled;
			}
			else {
				progressDialog.setProgress(++index);
				
				if (index < issues.size()) {
					searchNext();
					return;
				}
				
				searchState = SearchState.Completion;
			}
			
			finishSearch();
		}
		
		@Override
		public void onResult(String id, ArrayList result) {
			// Each issue with the reported id gets the built search result, is appended to results
			// and announced to the adapter, after which the manager's running searches are
			// stopped.
			for (Issue item : issues) {
				if (id.equals(item.getIssueId())) {
					item.setSearchResult(AppApplication.getSearchManager().buildSearchResult(result));
					results.add(item);
					
					notifyItemAdded();
					AppApplication.getSearchManager().cancelAll();
				}
			}
		}
		
		public void start() {
			// With no issues there is nothing to search, so only the empty-result toast is shown
			// and the dialog never opens.
			if (issues.size() < 1) {
				OwnedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppApplication.showToast(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
					}
				});
				
				return;
			}
			
			index = 0;
			results.clear();
			adapter.notifyDataSetChanged();
			progressDialog.show();
			searchNext();
		}
	}
}
