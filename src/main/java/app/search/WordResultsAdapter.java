/*
 * Lists word-search results in a single column. Each row shows the match text between its prefix
 * and suffix, each styled by its own text-appearance span, plus one or two page thumbnails. Rows
 * are added through addItems, and each row is tagged with its page id, so a tap sends the issue id
 * and that page id to the ArticleNavigator. Thumbnails are filled when a holder attaches rather
 * than when it binds: showPages shows a scaled placeholder and then posts the real load.
 * setThumbnailSize should run before rows attach, since it builds the placeholder and sets the
 * load size.
 */
package app.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import app.common.BitmapScaler;
import app.core.AppContextHolder;
import app.model.Issue;
import app.navigation.ArticleNavigator;
import app.store.AppStore;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

class WordResultsAdapter extends RecyclerView.Adapter<WordResultsAdapter.WordResultViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * The whole row is the click target; its tag, set in bind, supplies the page id.
     */
    public class WordResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ArrayList<SearchResult.ResultPage> pages;
        private Handler handler = new Handler(Looper.getMainLooper());


        private ImageView pageImage;

        private LinearLayout pagesLayout;
        private ImageView leftImage;
        private ImageView rightImage;

        private TextView resultText;


        public WordResultViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            pageImage = (ImageView) view.findViewById(R.id.mrsw_image_page);

            pagesLayout = (LinearLayout) view.findViewById(R.id.mrsw_layout_pages);
            leftImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_left);
            rightImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_right);

            resultText = (TextView) view.findViewById(R.id.mrsw_text_result);

            // Puts a new holder in the same cleared state as a recycled one.
            reset();
        }

        /**
         * Runs on the main looper after the current call returns. If AppStore has no issue for
         * issueId, the placeholder stays.
         */
        private void loadThumbnail(final SearchResult.ResultPage page, final ImageView imageView) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Issue issue = AppStore.getInstance().getIssue(issueId);
                    if (issue != null) {
                        AppApplication.getInstance().loadPageThumbnail(issueId, page.getPath(), issue.getContentInfo(), imageView, thumbnailSize);
                    }
                }
            });

        }

        /**
         * Reads the pages that bind stored; it does nothing when they are null or when there are
         * not one or two of them.
         */
        public void showPages() {
            if (pages != null) {
                if (pages.size() == 1) {
                    pageImage.setVisibility(View.VISIBLE);
                    pagesLayout.setVisibility(View.GONE);

                    pageImage.setImageDrawable(defaultThumbnail);

                    SearchResult.ResultPage page = pages.get(0);
                    loadThumbnail(page, pageImage);
                } else if (pages.size() == 2) {
                    pageImage.setVisibility(View.GONE);
                    pagesLayout.setVisibility(View.VISIBLE);

                    leftImage.setImageDrawable(defaultThumbnail);
                    rightImage.setImageDrawable(defaultThumbnail);

                    // Direction 1 runs right to left: the first page goes on the right
                    if (spreadMode == 1) {
                        loadThumbnail(pages.get(0), rightImage);
                        loadThumbnail(pages.get(1), leftImage);
                    } else {
                        loadThumbnail(pages.get(0), leftImage);
                        loadThumbnail(pages.get(1), rightImage);
                    }
                }
            }
        }

        public void bind(int position) {
            SearchResult result = getItem(position);
            if (result == null) {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }

            // Kept for showPages, which runs when the row attaches.
            pages = result.pages;

            // Show the result text view
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int start;

            // Prefix and suffix are added only when non-empty, while the match is always added.
            // For "the ", "cat" and " sat" the spans cover 0–4, 4–7 and 7–11.
            if (!TextUtils.isEmpty(result.prefixText)) {
                start = builder.length();
                builder.append(result.prefixText);
                builder.setSpan(prefixSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            start = builder.length();
            builder.append(result.matchText);
            builder.setSpan(matchSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (!TextUtils.isEmpty(result.suffixText)) {
                start = builder.length();
                builder.append(result.suffixText);
                builder.setSpan(suffixSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            resultText.setText(builder);

            // onClick reads this tag as the page id.
            itemView.setTag(result.pageId);
        }

        /**
         * Leaves the row's tag as it is; the next bind overwrites it.
         */
        public void reset() {
            pages = null;

            itemView.setBackgroundColor(ContextCompat.getColor(AppContextHolder.getInstance().getContext(), R.color.mrsw_thumbnail_other_sheet_background));

            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);
            leftImage.setImageDrawable(null);
            rightImage.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);

            resultText.setText(null);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("issueId", issueId);
                bundle.putString("pageId", (String) v.getTag());
                // Navigation code 34 is the same request the owned-pages grid sends on a tap.
                listener.onNavigate(34, bundle);
            }
        }
    }

    private final String issueId;
    /**
     * A value of 1 places the first page of a spread on the right.
     */
    private final int spreadMode;
    private final TextAppearanceSpan matchSpan;
    private final TextAppearanceSpan prefixSpan;
    private final TextAppearanceSpan suffixSpan;
    private final ArrayList<SearchResult> items;
    /**
     * Null until setThumbnailSize runs.
     */
    private Drawable defaultThumbnail;
    private int thumbnailSize;

    private final ArticleNavigator listener;

    WordResultsAdapter(String issueId, int spreadMode, ArticleNavigator listener) {
        this.issueId = issueId;
        this.spreadMode = spreadMode;
        this.listener = listener;

        // Create some text spans
        Context context = AppContextHolder.getInstance().getContext();
        this.matchSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Match);
        // Prefix and suffix share a style but need separate span objects: setting one span object
        // twice on the same builder moves it instead of adding a second range.
        this.prefixSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
        this.suffixSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);

        this.items = new ArrayList<>();
    }

    private SearchResult getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * SearchResult does not override hashCode, so the id follows the object's identity and stays
     * the same across data refreshes.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public String getSectionName(int position) {
        // Headings use their page label and other results use the formatted page id.
        SearchResult result = getItem(position);
        if (result != null) {
            if (result.isHeading) {
                return result.pageLabel;
            } else {
                String format = AppContextHolder.getInstance().getContext().getString(
                        R.string.mrsw_menu_page_format_number, result.pageId);
                return format;
            }
        } else {
            return "";
        }
    }

    @Override
    public void onBindViewHolder(WordResultViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Decodes the default thumbnail resource and scales it to the given size, building a new
     * placeholder on each call. Rows that are already showing keep the old placeholder until they
     * attach again.
     */
    public void setThumbnailSize(int size) {
        thumbnailSize = size;

        Resources resources = AppContextHolder.getInstance().getContext().getResources();
        Bitmap defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.thumbnail_default);
        Bitmap secondBitmap = BitmapScaler.scaleBitmap(defaultBitmap, thumbnailSize);
        defaultThumbnail = new BitmapDrawable(resources, secondBitmap);
    }

    @Override
    public WordResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_search_owned_words, parent, false);
        return new WordResultViewHolder(view);
    }

    /**
     * Appends rather than replaces. notifyDataSetChanged must run on the main thread, which is why
     * WordResultsFragment calls this through runOnUiThread.
     */
    synchronized void addItems(ArrayList<SearchResult> results) {
        items.addAll(results);
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(WordResultViewHolder holder) {
        // Loads thumbnails only for rows coming into view.
        holder.showPages();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(WordResultViewHolder holder) {
        // Clears text and images so a reused row shows nothing stale.
        holder.reset();
        super.onViewRecycled(holder);
    }
}
