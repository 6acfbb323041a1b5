/*
 * RecyclerView adapter that shows itemCount help titles for rows indexed from 0. Each title is
 * found at bind time by formatting titleFormat with the row index into a string resource name. A
 * click sends the row index, stored as the view tag, to the BundleCallback in a Bundle under
 * "index".
 */
package app.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.LayoutUtils.BundleCallback;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

class HelpItemAdapter extends RecyclerView.Adapter<HelpItemAdapter.HelpItemHolder>
{
	public class HelpItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public TextView titleView;

		public HelpItemHolder(View itemView)
		{
			super(itemView);
			
			itemView.setOnClickListener(this);
			
			titleView = itemView.findViewById(ViewResourceIds.itemTitle);
		}
		
		public void bind(int index)
		{
			// Holders are reused, so every bind overwrites the tag that onClick reads back.
			itemView.setTag(Integer.valueOf(index));

			titleView.setText(getTitle(titleView.getContext(), index));
		}

		@Override
		public void onClick(View view)
		{
			Bundle result = new Bundle();
			// The key "index" is what HelpPageFragment.restoreSelection reads.
			result.putInt("index", (Integer)view.getTag());
			listener.onResult(result);
		}
	}

	private final int itemCount;
	private final String titleFormat;
	private final BundleCallback listener;

	public HelpItemAdapter(int count, String format, BundleCallback obj)
	{
		itemCount = count;
		titleFormat = format;
		listener = obj;
	}
	
	public String getTitle(Context context, int index)
	{
		// Example: "mrsw_help_title_basic%1$02d" with index 3 gives the resource name
		// "mrsw_help_title_basic03".
		String format = String.format(titleFormat, Integer.valueOf(index));
		// When no string has that name, getIdentifier returns 0 and getString throws
		// Resources.NotFoundException.
		int id = context.getResources().getIdentifier(format, "string", context.getPackageName());

		return context.getString(id);
	}

	@Override
	public void onBindViewHolder(HelpItemHolder holder, int position)
	{
		holder.bind(position);
	}

	@Override
	public HelpItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		View itemView = LayoutInflater.from(context).inflate(LayoutResourceIds.helpListItem, parent, false);

		return new HelpItemHolder(itemView);
	}
	
	@Override
	public void onViewRecycled(HelpItemHolder holder)
	{
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount()
	{
		// The row count is fixed when the adapter is built; it never changes afterwards.
		return itemCount;
	}
}
