/*
 * Feeds the back-issue grid for one category: each row shows an issue record's cover, title and
 * subtitle, and a tap opens that issue's detail screen through the navigator. Binding stores the
 * issue id as the row's tag. The click handler later reads that id back, together with the
 * category it looks up in the store by the adapter's category id. Section names for the fast
 * scroller come from each issue's localized title in the store's current language.
 */
package app.issuelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

import app.model.Issue;
import app.navigation.ArticleNavigator;
import app.store.AppStore;
import app.store.Catalog;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

class BackIssueAdapter extends RecyclerView.Adapter<BackIssueAdapter.BackIssueViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private final String categoryId;
    private final List<Catalog.IssueList.IssueRecord> issues;
    private final ArticleNavigator listener;

    /**
     * The list is held by reference, not copied; the fragment builds a new adapter on each reload
     * rather than changing this one's list.
     */
    BackIssueAdapter(String categoryId, List<Catalog.IssueList.IssueRecord> issues, ArticleNavigator listener) {
        this.categoryId = categoryId;
        this.issues = issues;
        this.listener = listener;
    }

    public Catalog.IssueList.IssueRecord getItem(int i) {
        return issues.get(i);
    }

    @Override
    public void onBindViewHolder(BackIssueViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BackIssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue, parent, false);
        return new BackIssueViewHolder(view);
    }

    @Override
    public void onViewRecycled(BackIssueViewHolder holder) {
        // Clears the cover and texts before the holder goes back to the pool, so a reused row
        // never shows the previous issue's cover while the next image loads.
        holder.reset();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    @Override
    public String getSectionName(int position) {
        Issue issue = getItem(position);
        // A null record still gets a scroller label: its index as text, so position 7 shows "7".
        if (issue != null) {
            return issue.getLocalizedTitle(AppStore.getInstance().getLanguage());
        }

        return String.valueOf(position);
    }

    public class BackIssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View containerView;
        private ImageView coverView;
        private TextView titleView;
        private TextView subtitleView;
        private View spaceView;

        public BackIssueViewHolder(View itemView) {
            super(itemView);
            // The holder itself handles clicks for the whole row, and it resets right away so a
            // fresh row starts blank.
            itemView.setOnClickListener(this);

            containerView = itemView.findViewById(R.id.layout_container);
            coverView = itemView.findViewById(R.id.image_cover);
            titleView = itemView.findViewById(R.id.text_title);
            subtitleView = itemView.findViewById(R.id.text_sub);
            spaceView = itemView.findViewById(R.id.view_space);

            reset();
        }

        public void bind(int position) {
            Issue issue = getItem(position);
            if (issue != null) {
                // The issue id is kept on the row view's tag because onClick only receives the
                // view; a null record leaves the tag as it was.
                itemView.setTag(issue.getIssueId());
                AppApplication.getImageLoader().load(issue.getCoverUrl(), issue.getPublishDate(), coverView);

                titleView.setText(issue.getTitle());
                issue.applyLayout(containerView, subtitleView, spaceView);
            }
        }

        void reset() {
            coverView.setImageDrawable(null);
            titleView.setText(null);
            subtitleView.setText(null);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The category is looked up in the store again on every tap; if it is no longer
                // there, the tap does nothing.
                Catalog.CategoryList.CategoryEntry category = AppStore.getInstance().getCategory(categoryId);
                if (category != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("parentName", category.getName());
                    bundle.putString("categoryId", category.getId());
                    bundle.putString("issueId", (String)view.getTag());

                    // The cover image is looked up inside the tapped row, so the navigator
                    // receives this row's own cover along with the bundle.
                    View image = view.findViewById(R.id.image_cover);
                    listener.openDetailScreen(3, bundle, image);
                }
            }
        }
    }
}
