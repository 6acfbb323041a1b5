/*
 * Hosts the page thumbnail grid, wiring a PageThumbnailAdapter to a GridLayoutManager whose span
 * count matches the adapter's columnCount. The caller fills the grid through addGroup and
 * clearAdapter and then calls refresh. updateLayout keeps the span count and the adapter layout in
 * step when the column count changes. refresh, clearAdapter, updateLayout and addGroup check for
 * null, so calls made before onCreateView do nothing.
 */
package thumbnail;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DisplayUtils;

import app.util.LayoutUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.DimenResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;

public class ThumbnailFragment extends Fragment
{
	private PageThumbnailAdapter adapter;
	private LayoutUtils.BundleCallback listener;

	private GridLayoutManager layoutManager;

	public static ThumbnailFragment newInstance(Bundle args)
	{
		ThumbnailFragment f = new ThumbnailFragment();
		f.setArguments(args);
		return f;
	}
	
	public void refresh()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	public void clearAdapter()
	{
		if (adapter != null)
		{
			adapter.clearGroups();
		}
	}

	/**
	 * The span count and the adapter's columnCount must stay equal, since the adapter mirrors and
	 * pads rows by its own count. Neither call notifies, so refresh should follow.
	 */
	public void updateLayout(int columnCount, int thumbnailWidth)
	{
		if (layoutManager != null)
		{
			layoutManager.setSpanCount(columnCount);
		}
		if (adapter != null)
		{
			// The gap comes from the thumbnailGap dimension and is passed, with the width, to
			// every image load.
			int gap = getResources().getDimensionPixelSize(DimenResourceIds.thumbnailGap);
			adapter.setLayout(columnCount, thumbnailWidth, gap);
		}
	}

	public void addGroup(Pair<String, ArrayList<String>> group)
	{
		if (adapter != null)
		{
			adapter.addGroup(group);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (context instanceof LayoutUtils.BundleCallback)
		{
			// Without a host that implements the callback, listener stays null and the adapter
			// reports no taps.
			listener = (LayoutUtils.BundleCallback)context;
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
		adapter = new PageThumbnailAdapter(listener);

		// layoutManager
		layoutManager = new GridLayoutManager(getActivity().getBaseContext(), columnCount);
		layoutManager.setOrientation(GridLayoutManager.VERTICAL);
		layoutManager.setReverseLayout(false);

		// Runs before the adapter is attached, so columnCount is set before RecyclerView first
		// asks for the item count.
		updateLayout(columnCount, imageWidth);

		// recyclerView
		RecyclerView recyclerView = v.findViewById(ViewResourceIds.thumbnailRecyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);

		return v;
	}
}
