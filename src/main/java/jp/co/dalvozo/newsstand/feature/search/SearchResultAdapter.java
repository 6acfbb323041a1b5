/*
 * RecyclerView adapter that shows issues as cover-and-title cells on a background colored by
 * purchase state, and reports the tapped issue to a listener. It draws from a list it keeps by
 * reference, so the owner changes that list and then calls the notify methods. bind stores each
 * issue on its cell view so that a click can hand back exactly that issue.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.storage.PurchaseUtils;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;
import app.model.Issue;

class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {
	
	public interface OnItemClickListener {
		public void onItemClick(Issue issue);
	}
	
	private final List<Issue> items;
	private OnItemClickListener listener;
	
	SearchResultAdapter(List<Issue> items, OnItemClickListener listener) {
		// Kept by reference, not copied; clearItems empties the caller's list too.
		this.items = items;
		this.listener = listener;
	}
	
	protected void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public void onBindViewHolder(ResultViewHolder viewHolder, int position) {
		viewHolder.bind(position);
	}
	
	@Override
	public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemView = inflater.inflate(R.layout.viewholder_search, parent, false);
		return new ResultViewHolder(itemView);
	}
	
	@Override
	public void onViewRecycled(ResultViewHolder holder) {
		// Clears the old cover and texts so a recycled cell starts blank until bind sets it again.
		holder.reset();
		super.onViewRecycled(holder);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		private View layoutContainer;
		private ImageView coverImage;
		private TextView titleText;
		private TextView subText;
		
		public ResultViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			
			layoutContainer = itemView.findViewById(R.id.layout_container);
			coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
			titleText = (TextView) itemView.findViewById(R.id.text_title);
			subText = (TextView) itemView.findViewById(R.id.text_sub);
			
			// The sub text is hidden here and never filled by bind, so cells show only the cover
			// and the title.
			subText.setVisibility(View.INVISIBLE);
			
			reset();
		}
		
		public void reset() {
			coverImage.setImageDrawable(null);
			titleText.setText(null);
			subText.setText(null);
		}
		
		public void bind(int position) {
			Issue item = items.get(position);
			itemView.setTag(item);
			
			AppApplication.getImageLoader().load(item.getCoverUrl(), item.getCoverFileName(), coverImage);
			
			// Purchased takes precedence over free; an issue that is neither keeps the purchase
			// color.
			int backgroundColor = R.color.content_purchase_background;
			if (PurchaseUtils.isPurchased(item.getIssueId())) {
				backgroundColor = R.color.content_shelf_background;
			}
			else if (item.isFree()) {
				backgroundColor = R.color.content_free_background;
			}
			layoutContainer.setBackgroundResource(backgroundColor);
			
			titleText.setText(item.getTitle());
		}
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// The issue comes from the tag set in bind, so it matches the cell's current
				// binding.
				Issue item = (Issue) v.getTag();
				listener.onItemClick(item);
			}
		}
	}
}
