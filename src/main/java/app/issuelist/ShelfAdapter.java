/*
 * Feeds a RecyclerView with issue cells: each cell shows an issue's cover, its title with a badge
 * when the issue has no purchase flag, and its download progress, and a tap opens the issue's
 * detail screen through the ArticleNavigator. The adapter reads from a list copied at
 * construction, binding a holder by position and clearing it again on recycle, and also supplies
 * section labels to the fast-scroll bar.
 */
package app.issuelist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.store.AppStore;
import app.core.AppContextHolder;
import app.model.Issue;
import app.navigation.ArticleNavigator;
import app.navigation.ShelfDisplayOptions;
import app.storage.PurchaseUtils;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

class ShelfAdapter extends RecyclerView.Adapter<ShelfAdapter.IssueViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private final List<Issue> items;
    /**
     * Copy of the constructor's list, taken once; count, binding and section names all read this
     * copy, so later changes to the caller's list are not shown.
     */
    private List<Issue> displayedItems;
    private final ArticleNavigator listener;
    private final ShelfDisplayOptions displayOptions;

    public class IssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView coverView;
        private TextView titleView;
        private View categoryLayout;
        private ProgressBar progressBar;
        private ImageView favoriteIcon;

        public IssueViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            coverView = itemView.findViewById(R.id.image_cover);
            titleView = itemView.findViewById(R.id.text_title);
            categoryLayout = itemView.findViewById(R.id.layout_category);
            progressBar = itemView.findViewById(R.id.progressbar_cache);
            favoriteIcon = itemView.findViewById(R.id.image_favorite);
            // The favorite icon is tinted once per holder, here, rather than on every bind.
            favoriteIcon.setColorFilter(ContextCompat.getColor(AppContextHolder.getInstance().getContext(), R.color.label_accent_favorite));
            // Starts the holder in the same blank state that onViewRecycled restores.
            reset();
        }

        public void bind(int position) {
            Issue item = getItem(position);
            if (item != null) {
                // The Issue is kept on the cell view so onClick can read it back from the clicked
                // view.
                itemView.setTag(item);
                AppApplication.getImageLoader().load(item.getCoverUrl(), item.getCoverFileName(), coverView);

                String issueId = item.getIssueId();

                String title = item.getTitle();
                titleView.setText(title);
                // TextUtils.isEmpty is true for a null or empty flag, so an issue PurchaseUtils
                // has no flag for gets the new badge; the else branch removes the badge again
                // because holders are reused for other issues.
                if (TextUtils.isEmpty(PurchaseUtils.getIssueFlag(issueId))) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_new, 0, 0, 0);
                    titleView.setCompoundDrawablePadding(8);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    titleView.setCompoundDrawablePadding(0);
                }

                // With a maximum of 100 the viewer manager's value is drawn as a percentage, e.g.
                // 40 fills 40 percent of the bar.
                progressBar.setMax(100);
                progressBar.setProgress(AppApplication.getViewerManager().getDownloadProgress(issueId));

                favoriteIcon.setVisibility(View.GONE);
            }
        }

        void reset() {
            // Clearing the cover first keeps a recycled cell from showing the previous issue's
            // image while the next one loads.
            coverView.setImageDrawable(null);
            titleView.setText(null);
            categoryLayout.setVisibility(View.GONE);
            favoriteIcon.setTag(Boolean.FALSE);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // v is the item view this holder registered on, whose tag bind set to the Issue.
                Issue item = (Issue) v.getTag();
                Bundle arg = new Bundle();
                arg.putString("issueId", item.getIssueId());
                View coverView = v.findViewById(R.id.image_cover);
                listener.openDetailScreen(1, arg, coverView);
            }
        }
    }

    ShelfAdapter(List<Issue> items, ArticleNavigator listener, ShelfDisplayOptions displayOptions) {
        super();
        this.items = items;
        this.listener = listener;
        this.displayOptions = displayOptions;
        this.displayedItems = new ArrayList<>(items);
    }

    public Issue getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.viewholder_shelf;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new IssueViewHolder(view);
    }

    @Override
    public void onViewRecycled(IssueViewHolder holder) {
        holder.reset();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public String getSectionName(int position) {
        Issue item = getItem(position);
        // The fast-scroll bubble shows the issue's label for the current display options, or the
        // position number, e.g. "12", when there is no item.
        return item != null ? item.getSectionLabel(displayOptions) : String.valueOf(position);
    }
}
