/*
 * Lists every word match in one issue's search results, one row per match, each with its page
 * thumbnail and the match text shown between its before and after context. The constructor
 * flattens the pages' matches into a list of WordItem entries, and bind turns one entry into a
 * styled span string. Tapping any row opens the issue's detail screen through the
 * ArticleNavigator, the same way the page grid does on release. setThumbnailSize supplies the
 * Glide placeholder, and recycled rows are cleared by reset.
 */
package app.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Issue;
import app.common.BitmapScaler;
import app.core.AppContextHolder;
import com.bumptech.glide.Glide;
import results.SearchResults.SearchPage;
import results.SearchResults.WordMatch;
import results.SearchResults;
import app.navigation.ArticleNavigator;
import app.store.AppStore;
import jp.ractive.lesnouvellesesthetiques.R;

class WordResultAdapter extends RecyclerView.Adapter<WordResultAdapter.WordViewHolder> {

    /**
     * Pairs one match with its page's number (stored as pageId) and thumbnail, so a row binds
     * without looking the page up again.
     */
    private class WordItem {

        private String pageId;
        private String thumbnail;
        private WordMatch match;

        WordItem(String pageId, String thumbnail, WordMatch m) {
            this.pageId = pageId;
            this.thumbnail = thumbnail;
            this.match = m;
        }

        @Override
        public String toString() {
            String s = String.format(
                    "{ pageId=%s, thumbnail=%s }",
                    pageId, thumbnail
            );
            return s;
        }
    }

    public class WordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout layout;
        private ImageView pageImage;
        private ImageView leftImage;
        private ImageView rightImage;
        private TextView resultText;

        public WordViewHolder(View itemView) {
            super(itemView);
            pageImage = itemView.findViewById(R.id.mrsw_image_page);
            // The whole row is clickable, not just the thumbnail.
            itemView.setOnClickListener(this);

            layout = itemView.findViewById(R.id.mrsw_layout_pages);
            leftImage = itemView.findViewById(R.id.mrsw_image_pages_left);
            rightImage = itemView.findViewById(R.id.mrsw_image_pages_right);

            resultText = itemView.findViewById(R.id.mrsw_text_result);
            reset();
        }

        void bind(int position) {
            WordItem w = getItem(position);
            Glide.with(context.getApplicationContext())
                    .load(w.thumbnail)
                    .placeholder(placeholder)
                    .centerCrop()
                    .into(pageImage);

            // Builds before, match and after text, each styled by its own span. For example "the
            // ", "word", " here" gives spans over 0–4, 4–8 and 8–13.
            SpannableStringBuilder b = new SpannableStringBuilder();
            // Empty or null context text is skipped; the match itself is always appended.
            if (!TextUtils.isEmpty(w.match.getBefore())) {
                int pos = b.length();
                b.append(w.match.getBefore());
                // EXCLUSIVE_EXCLUSIVE stops each span from growing over the text appended after
                // it.
                b.setSpan(otherSpan, pos, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int pos = b.length();
            b.append(w.match.getMatch());
            b.setSpan(matchSpan, pos, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!TextUtils.isEmpty(w.match.getAfter())) {
                int pos2 = b.length();
                b.append(w.match.getAfter());
                b.setSpan(altSpan, pos2, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            resultText.setText(b);
            itemView.setTag(w.pageId);
        }

        /**
         * bind never shows the side-image layout, so it stays hidden for every row.
         */
        void reset() {
            pageImage.setImageDrawable(null);
            leftImage.setImageDrawable(null);
            rightImage.setImageDrawable(null);
            layout.setVisibility(View.GONE);
            resultText.setText(null);
        }

        @Override
        public void onClick(View v) {
            // Which row was tapped does not matter; the adapter's issue is always opened.
            if (listener != null) {
                Issue issue = AppStore.getInstance().getIssue(issueId);
                if (issue != null) {
                    Bundle args = new Bundle();
                    String parent = AppContextHolder.getInstance().getContext().getString(R.string.search_details_result);
                    args.putString("parentName", parent);

                    // Series issues open with code 5, passing the parent id and this issue's index
                    // within it. Other issues open with code 3, passing their own id and category.
                    if (issue.isPartOfSeries()) {
                        String s = issue.getParentId();
                        args.putString("issueId", s);
                        args.putInt("index", AppStore.getInstance().indexOfArticle(s, issue.getIssueId()));
                        listener.openDetailScreen(5, args, null);
                    }
                    else {
                        args.putString("issueId", issue.getIssueId());
                        args.putString("categoryId", issue.getCategoryId());
                        listener.openDetailScreen(3, args, null);
                    }
                }
            }
        }

    }

    private final Context context;
    private final ArrayList<WordItem> items;
    private final String issueId;
    private Drawable placeholder;
    private final ArticleNavigator listener;
    /**
     * The three spans are built once and reused in every row. otherSpan and altSpan use the same
     * style.
     */
    private final TextAppearanceSpan matchSpan;
    private final TextAppearanceSpan otherSpan;
    private final TextAppearanceSpan altSpan;

    // constructor

    WordResultAdapter(Context context, String issueId, ArticleNavigator listener) {
        this.context = context;
        this.issueId = issueId;
        this.listener = listener;

        // Matches are kept in page order, then match order within a page. Two matches on one page
        // plus one on the next give three rows.
        items = new ArrayList<>();
        for (SearchPage p : SearchResults.getInstance().getIssue(issueId).getPages()) {
            for (WordMatch m : p.getMatches()) {
                items.add(new WordItem(p.getNumber(), p.getThumbnail(), m));
            }
        }

        // The spans resolve their text styles from the application context when they are
        // constructed.
        Context c = context.getApplicationContext();
        this.matchSpan = new TextAppearanceSpan(c, R.style.Mrsw_TextAppearance_SearchResult_Match);
        this.otherSpan = new TextAppearanceSpan(c, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
        this.altSpan = new TextAppearanceSpan(c, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
    }

    private WordItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull WordViewHolder holder, int position) {
        holder.bind(position);
    }


    // adapter interface

    public void setThumbnailSize(int signedSize) {
        Resources r = AppContextHolder.getInstance().getContext().getResources();
        // Same placeholder construction as the page adapter, scaled with signedSize.
        Bitmap b = BitmapScaler.scaleBitmap(BitmapFactory.decodeResource(r, R.drawable.thumbnail_default), signedSize);
        placeholder = new BitmapDrawable(r, b);
    }

    @NonNull
    @Override
    public WordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mrsw_viewholder_search_words, parent, false);
        return new WordViewHolder(v);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull WordViewHolder h) {
        super.onViewAttachedToWindow(h);
    }

    @Override
    public void onViewRecycled(@NonNull WordViewHolder h) {
        // Clears the image, text and side images so a reused row does not flash stale content.
        h.reset();
        super.onViewRecycled(h);
    }

}
