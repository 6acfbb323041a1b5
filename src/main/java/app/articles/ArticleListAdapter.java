/*
 * Shows one issue's articles as a grid of cards in a RecyclerView and supplies section labels for
 * the fast-scroll bar. The article list is read from AppStore once, in the constructor, and the
 * adapter reads from it by position when it binds a card or builds a section label. Each card
 * keeps its article id as the item view's tag. A click turns that id back into an index through
 * AppStore and hands it to the navigator. Cards are cleared when created and again when recycled,
 * so a reused card never shows an old article.
 */
package app.articles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

import app.store.AppStore;
import app.store.Catalog.ArticleList.Article;

import app.navigation.ArticleNavigator;

import app.model.Issue;

class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.ArticleViewHolder>
implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Id of the issue whose articles are listed; it goes unchanged into every click bundle and the
     * index lookup.
     */
    private final String        issueId;
    private final String        parentName;
    /**
     * Holds the list AppStore returned when the adapter was built; later store changes reach the
     * adapter only through that same list object.
     */
    private final ArrayList<Article>  articles;
    private final ArticleNavigator    navigator;

    ArticleListAdapter(String parentId, String parentName, ArticleNavigator navigator) {
        this.issueId = parentId;
        this.parentName = parentName;
        // getItemCount and every bind use this list, so it has to be in place before the
        // RecyclerView asks for items.
        articles = AppStore.getInstance().getArticles(parentId);
        this.navigator = navigator;
    }

    private Article getArticle(int idx) {
        return articles.get(idx);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        holder.bindArticle(position);
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.viewholder_articles, parent, false);
        return new ArticleViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public String getSectionName(int position) {
        Issue article = getArticle(position);
        // A null entry gets its position as the label, so position 3 shows "3", and the
        // fast-scroll bar always has text.
        return (article != null) ? article.getSectionName(AppStore.getInstance().getSectionMode()) : String.valueOf(position);
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView cover;
        private TextView  title;
        private TextView  subtitle;
        private View      container;
        private View      space;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            // The holder is the click listener for the whole card, and onClick reads the article
            // id from the card's tag.
            itemView.setOnClickListener(this);

            cover = (ImageView) itemView.findViewById(R.id.image_cover);
            container = itemView.findViewById(R.id.layout_container);
            title = (TextView) itemView.findViewById(R.id.text_title);
            subtitle = (TextView) itemView.findViewById(R.id.text_sub);
            space = itemView.findViewById(R.id.view_space);

            // Starts every new card blank, so a position whose entry is null shows no image or
            // text.
            unbind();
        }

        void bindArticle(int pos) {
            Issue article = getArticle(pos);
            if (article != null) {
                // This tag is the only link from a clicked card back to its article; onClick
                // passes it to AppStore.indexOfArticle.
                itemView.setTag(article.getIssueId());
                AppApplication.getImageLoader().load(article.getCoverUrl(), article.getPublishDate(), cover);

                title.setText(article.getTitle());

                article.applyLayout(container, subtitle, space);
            }
        }

        void unbind() {
            cover.setImageDrawable(null);
            title.setText(null);
            subtitle.setText(null);
        }

        @Override
        public void onClick(View v) {
            if (navigator != null) {
                Bundle bundle = new Bundle();
                bundle.putString("parentName", parentName);
                bundle.putString("issueId", issueId);
                // The keys "issueId" and "index" match the ones ArticleDetailFragment.onCreateView
                // reads to find the article again.
                bundle.putInt("index", AppStore.getInstance().indexOfArticle(issueId, (String) v.getTag()));

                View coverView = v.findViewById(R.id.image_cover);
                // The cover view is passed along with the bundle as the view argument of navigate.
                navigator.openDetailScreen(5, bundle, coverView);
            }
        }
    }

    @Override
    public void onViewRecycled(ArticleViewHolder holder) {
        // Clearing the card before it goes back to the pool stops a reused card from briefly
        // showing the previous article's image and text.
        holder.unbind();
        super.onViewRecycled(holder);
    }
}
