/*
 * Hosts a single-column RecyclerView of word-match rows for the issue id passed in its arguments.
 * The adapter is built in onCreateView with the navigator captured in onAttach, so taps can open
 * detail screens. The host can resize thumbnails through setThumbnailSize or rebind every row
 * through refresh.
 */
package app.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.MainBaseActivity;
import app.navigation.ArticleNavigator;
import app.base.LayoutUtils;
import jp.ractive.lesnouvellesesthetiques.R;

public class WordSearchFragment extends Fragment {

	private ArticleNavigator listener;
	private WordResultAdapter adapter;

	// constructors

	public static WordSearchFragment newInstance(Bundle args) {
		// Arguments should carry an "issueId" string, read back in onCreateView.
		WordSearchFragment f = new WordSearchFragment();
		f.setArguments(args);
		return f;
	}


	// public methods

	public void refresh() {
		// Does nothing until onCreateView has created the adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only rebuilds the placeholder; rows already shown keep the old one until they are rebound.
	 */
	public void setThumbnailSize(int signedSize) {
		if (adapter != null) {
			adapter.setThumbnailSize(signedSize);
		}
	}


	// fragment life cycle

	@Override
	public void onAttach(Context aContext) {
		super.onAttach(aContext);

		if (aContext instanceof MainBaseActivity) {
			// Relies on MainBaseActivity being an ArticleNavigator; otherwise listener stays null
			// and taps do nothing.
			listener = (ArticleNavigator)aContext;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

		Bundle b = getArguments();
		// A missing key falls back to "", which is then looked up in SearchResults.
		String issueId = b.getString("issueId", "");

		Configuration c = getResources().getConfiguration();
		int columns = LayoutUtils.columnCount(c);
		// The width is computed for the configured column count, so placeholders match the page
		// grid's size even though this list has one column.
		int signedSize = app.util.LayoutUtils.computeImageWidth(getActivity(), columns);

		Context context = getContext();
		if (context == null) {
			throw new NullPointerException("context is null");
		}

		// setup adapter
		adapter = new WordResultAdapter(context, issueId, listener);

		// setup layout manager
		LinearLayoutManager layoutManager = new GridLayoutManager(container.getContext(), 1);
		// A GridLayoutManager with one span lays rows out as a plain vertical list.
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.setReverseLayout(false);
		// Runs after the adapter exists, so the placeholder is ready before the first bind.
		setThumbnailSize(signedSize);

		// setup recycler view
		RecyclerView list = v.findViewById(R.id.mrsw_widget_recyclerview);
		androidx.recyclerview.widget.SimpleItemAnimator a = (androidx.recyclerview.widget.SimpleItemAnimator)list.getItemAnimator();
		// Disabling change animations makes changed rows rebind in place without a cross-fade.
		a.setSupportsChangeAnimations(false);

		list.setAdapter(adapter);
		list.setLayoutManager(layoutManager);
		return v;
	}

}
