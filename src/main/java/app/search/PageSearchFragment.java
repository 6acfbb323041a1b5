/*
 * Hosts a RecyclerView grid of the page results for the issue id passed in its arguments. Column
 * count and thumbnail width are derived from the current configuration when the view is created,
 * and the host can change both later through updateLayout. The navigator is captured in onAttach
 * and handed to the adapter, which uses it to open detail screens; refresh rebinds every row.
 */
package app.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.MainBaseActivity;
import app.navigation.ArticleNavigator;
import app.base.LayoutUtils;
import jp.ractive.lesnouvellesesthetiques.R;

public class PageSearchFragment extends Fragment {

	private PageResultAdapter adapter;
	private GridLayoutManager layoutManager;
	private ArticleNavigator listener;


	// constructors

	public static PageSearchFragment newInstance(Bundle args) {
		// Arguments should carry an "issueId" string; onCreateView reads it back through
		// getArguments.
		PageSearchFragment f = new PageSearchFragment();
		f.setArguments(args);
		return f;
	}


	// public methods

	public void refresh() {
		// Before onCreateView has run there is no adapter, so the call does nothing.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each part is skipped while its object does not exist yet. A size change only rebuilds the
	 * placeholder and does not notify the adapter.
	 */
	public void updateLayout(int columnCount, int signedSize) {
		if (layoutManager != null) {
			layoutManager.setSpanCount(columnCount);
		}
		if (adapter != null) {
			adapter.setThumbnailSize(signedSize);
		}
	}


	// fragment life cycle

	@Override
	public void onAttach(Context aContext) {
		super.onAttach(aContext);

		if (aContext instanceof MainBaseActivity) {
			// The cast relies on MainBaseActivity being an ArticleNavigator; any other host leaves
			// listener null.
			listener = (ArticleNavigator)aContext;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
            				 ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);
		Bundle b = getArguments();
		// A missing key yields "", which is then looked up in SearchResults. Arguments must have
		// been set, or getArguments is dereferenced while null.
		String issueId = b.getString("issueId", "");

		Configuration c = getResources().getConfiguration();
		int columns = LayoutUtils.columnCount(c);
		int signedSize = app.util.LayoutUtils.computeImageWidth(getActivity(), columns);

		Context context = getContext();
		// Fails right away rather than building an adapter and layout manager without a context.
		if (context == null) {
			throw new NullPointerException("context is null");
		}

		// setup adapter
		adapter = new PageResultAdapter(context, issueId, listener);

		// setup layout manager
		layoutManager = new GridLayoutManager(context, columns);
		// onAttach has already run by this point, so the adapter received the listener it
		// captured.
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.setReverseLayout(false);
		// Called once both fields exist, so neither null check skips. The placeholder is built
		// before the RecyclerView first binds rows.
		updateLayout(columns, signedSize);

		// setup recycler view
		RecyclerView list = v.findViewById(R.id.mrsw_widget_recyclerview);
		// The cast assumes the default SimpleItemAnimator. Turning off change animations makes
		// changed rows rebind in place without a cross-fade.
		androidx.recyclerview.widget.SimpleItemAnimator a = (androidx.recyclerview.widget.SimpleItemAnimator)list.getItemAnimator();
		a.setSupportsChangeAnimations(false);

		list.setAdapter(adapter);
		list.setLayoutManager(layoutManager);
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

}
