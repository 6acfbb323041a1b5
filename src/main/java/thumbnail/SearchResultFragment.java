/*
 * Hosts a single-column RecyclerView of search results backed by SearchResultAdapter. The adapter
 * is created in onCreateView, so refresh, clearItems and addItems may only be called after the
 * view exists; setImageWidth silently does nothing before then. The hosting activity receives taps
 * when it implements LayoutUtils.BundleCallback.
 */
package thumbnail;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.search.HighlightItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DisplayUtils;

import app.util.LayoutUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.DimenResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;

public class SearchResultFragment extends Fragment
{
	private SearchResultAdapter adapter;
	private LayoutUtils.BundleCallback listener;

	public static SearchResultFragment newInstance()
	{
		return new SearchResultFragment();
	}

	public void refresh()
	{
		// The adapter never notifies on its own, so callers run this after clearItems or addItems.
		adapter.notifyDataSetChanged();
	}

	public void clearItems()
	{
		adapter.clearItems();
	}

	public void setImageWidth(int imageWidth)
	{
		if (adapter != null)
		{
			int imageHeight = getResources().getDimensionPixelSize(DimenResourceIds.thumbnailGap);
			adapter.setImageSize(imageWidth, imageHeight);
		}
	}

	public void addItems(ArrayList<HighlightItem> items)
	{
		adapter.addItems(items);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// A host that does not implement the callback leaves listener null, and taps on results
		// are then ignored.
		if(context instanceof LayoutUtils.BundleCallback)
		{
			listener = (LayoutUtils.BundleCallback) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(LayoutResourceIds.thumbnailListFragment, container, false);

		// get columnCount and imageWidth
		Configuration config = getResources().getConfiguration();
		int columnCount = DisplayUtils.getScreenType(config);
		int imageWidth = LayoutUtils.computeImageWidth(getActivity(), columnCount);

		// adapter
		adapter = new SearchResultAdapter(getActivity().getBaseContext(), listener);

		// layoutManager
		LinearLayoutManager layoutManager = new GridLayoutManager(getActivity().getBaseContext(), 1);
		// A GridLayoutManager with one span lays the rows out like a vertical list.
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setReverseLayout(false);
		
		// Runs after the adapter exists, since setImageWidth skips the call while adapter is null.
		setImageWidth(imageWidth);

		// recyclerView
		RecyclerView recyclerView = v.findViewById(ViewResourceIds.thumbnailRecyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);

		return v;
	}
}
