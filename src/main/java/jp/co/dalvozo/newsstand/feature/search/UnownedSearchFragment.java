/*
 * Searches every issue the app store returns, sending one server request per issue, and lists the
 * issues the server reports matches for; tapping one opens UnownedSearchDetailsActivity.
 * onViewCreated builds the grid and loads the issue list. startSearch builds an UnownedSearchTask
 * whose start checks the network, resets SearchResults and results, copies the issues into pending
 * and begins the chain. Requests run one at a time: each response or failure advances progress and
 * calls searchNextIssue, which sends the next pending issue or finishes the pass.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import app.base.LayoutUtils;
import app.common.FileUtils;
import app.util.NetworkUtils;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;
import app.store.AppStore;
import app.core.AppContextHolder;
import app.server.ApiUrls;
import app.server.NetworkClient;
import results.SearchResults;
import app.model.Issue;

public class UnownedSearchFragment extends BaseSearchFragment {
	
	/**
	 * The SearchResults singleton; the details screen checks it to decide whether to show a list
	 * page, and it is cleared when a new search starts.
	 */
	private SearchResults searchHelper;
	/**
	 * Issues still to be requested in the current pass; it is a copy of issues, so removing from
	 * it leaves issues intact.
	 */
	private ArrayList<Issue> pending = null;
	
	public static UnownedSearchFragment newInstance() {
		return new UnownedSearchFragment();
	}
	
	@Override
	public void onItemClick(Issue issue) {
		itemOpened = true;
		Bundle extras = new Bundle();
		extras.putString("issueId", issue.getIssueId());
		extras.putString("issueTitle", issue.getTitle());
		extras.putString("url", issue.getUrl());
		extras.putString("SearchWords", searchWords);
		extras.putInt("spine", issue.getSpine());
		UnownedSearchDetailsActivity.start(getActivity(), extras);
	}
	
	@Override
	protected void startSearch(String searchWords) {
		this.searchWords = searchWords;
		((SearchActivity) getActivity()).clearSearchFocus();
		new UnownedSearchTask(searchWords).start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_common_recyclerview, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (adapter == null) {
			adapter = new SearchResultAdapter(results, this);
		}
		
		int columnCount = LayoutUtils.columnCountForConfig(getResources().getConfiguration());
		layoutManager = new GridLayoutManager(getActivity(), columnCount);
		
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		
		AppStore store = AppStore.getInstance();
		issues = store.getIssues();
	}
	
	private class UnownedSearchTask {
		private ProgressDialog progressDialog;
		private String searchWords;
		private int index = 0;
		private boolean canceled = false;
		
		UnownedSearchTask(String words) {
			this.searchWords = words;
			this.progressDialog = new ProgressDialog(UnownedSearchFragment.this.getActivity());
			progressDialog.setTitle(R.string.progress_search);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Guards against issues being null, in which case start finishes the pass at once.
			progressDialog.setMax(issues != null ? issues.size() : 0);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				UnownedSearchFragment.this.getString(R.string.button_suspend),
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
		
		private void finishSearch() {
			UnownedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			progressDialog.dismiss();
			
			if (results.isEmpty()) {
				UnownedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppApplication.showToast(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
					}
				});
			}
		}
		
		private void searchNextIssue() {
			// Takes the head of pending; with nothing left the pass ends, unless cancel has
			// already ended it.
			if (pending.size() > 0) {
				requestSearch(pending.get(0));
				pending.remove(0);
			}
			else if (!canceled) {
				searchState = SearchState.Completion;
				finishSearch();
			}
		}
		
		private void requestSearch(Issue issue) {
			NetworkClient.ResponseCallback responseCallback = new NetworkClient.ResponseCallback() {
				@Override
				public void onResponse(InputStream input) {
					BufferedReader br = null;
					
					try {
						br = new BufferedReader(new InputStreamReader(input));
						StringBuilder sb = new StringBuilder();
						
						// The whole response body is read into one string before matching.
						for (String line; (line = br.readLine()) != null;) {
							sb.append(line);
						}
						
						final String body = sb.toString();
						// addIfMatches decides whether this issue counts as a match; when it does,
						// the issue is appended and its row inserted.
						final boolean ok = searchHelper.addIfMatches(body);
						
						if (ok) {
							results.add(issue);
							notifyItemAdded();
						}
					}
					catch (IOException e) {
						
					}
					finally {
						// Runs on success and on read errors alike, so a bad response still
						// advances progress and moves the chain on.
						FileUtils.closeQuietly(br);
						++index;
						progressDialog.setProgress(index);
						searchNextIssue();
					}
				}
				
				@Override
				public void onFailure(Exception e) {
					++index;
					progressDialog.setProgress(index);
					searchNextIssue();
				}
			};
			
			// Each request names one issue and carries the query as form parameters.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("issue_id", issue.getIssueId());
			params.put("search", searchWords);
			
			String baseUri = ApiUrls.get(11);
			String apiUri = FileUtils.joinPath(baseUri, "GetSearchIssue.php");
			AppApplication.getNetworkClient().post(apiUri, params, responseCallback);
		}
		
		private void cancel() {
			// Ends the pass at once. Any request still in flight will later call searchNextIssue,
			// which finds pending empty and canceled set, so finishSearch is not run a second
			// time.
			pending.clear();
			canceled = true;
			searchState = SearchState.Canceled;
			finishSearch();
		}
		
		private void notifyItemAdded() {
			// The position is taken before posting, so later additions do not change the row
			// reported.
			final int position = results.size() - 1;
			UnownedSearchFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						adapter.notifyItemInserted(position);
					} catch (Exception e) {
					}
				}
			});
		}
		
		public void start() {
			if (NetworkUtils.isAvailable(AppContextHolder.getInstance().getContext())) {
				progressDialog.show();
				
				// A first run only fetches the SearchResults instance; later runs also clear it
				// and the previous results.
				index = 0;
				if (searchHelper == null) {
					searchHelper = SearchResults.getInstance();
				}
				else {
					searchHelper.clear();
					results.clear();
					adapter.notifyDataSetChanged();
				}
				
				if (issues != null && issues.size() > 0) {
					// Cloned so the pass can consume pending without touching issues.
					pending = (ArrayList<Issue>) issues.clone();
					searchNextIssue();
				}
				else {
					searchState = SearchState.Completion;
					finishSearch();
				}
			}
			else {
				AppApplication.showToast(R.string.message_error_search, Toast.LENGTH_SHORT);
			}
		}
	}
	
}
