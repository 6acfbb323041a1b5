/*
 * Shows one issue's search-result pages as a grid of thumbnails, each loaded with Glide and
 * labelled with its page number. The page list is read once from the SearchResults singleton in
 * the constructor, and bind reads it by position. setThumbnailSize builds the placeholder drawable
 * that bind hands to Glide; until it runs, the placeholder is null. Pressing a thumbnail shows a
 * tinted copy of it. Releasing restores the original and opens the issue's detail screen through
 * the ArticleNavigator, with separate arguments for issues that belong to a series.
 */
package app.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Issue;
import app.common.BitmapScaler;
import app.core.AppContextHolder;
import com.bumptech.glide.Glide;
import results.SearchResults.SearchPage;
import results.SearchResults;
import app.navigation.ArticleNavigator;
import app.store.AppStore;
import jp.ractive.lesnouvellesesthetiques.R;

class PageResultAdapter extends RecyclerView.Adapter<PageResultAdapter.PageViewHolder> {

    /**
     * One grid cell, which also acts as the touch listener for its own page image.
     */
    public class PageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        private ImageView pageImage;
        private ImageView leftBadge;
        private ImageView rightBadge;
        private TextView pageNumber;
        /**
         * Holds the bitmap that was shown before the press so it can be put back; filled on the
         * first touch event of a gesture and cleared on release or cancel.
         */
        private Bitmap cachedBitmap = null;

        public PageViewHolder(View itemView) {
            super(itemView);

            pageImage = itemView.findViewById(R.id.mrsw_image_page);
            // The listener sits on the image rather than the whole item view, so only the
            // thumbnail reacts to touches.
            pageImage.setOnTouchListener(this);

            leftBadge = itemView.findViewById(R.id.mrsw_image_page_badge_left);
            rightBadge = itemView.findViewById(R.id.mrsw_image_page_badge_right);
            pageNumber = itemView.findViewById(R.id.mrsw_text_page_number);

            // A fresh holder starts in the same cleared state that recycled holders get.
            reset();
        }

        void bind(int position) {
            SearchPage page = getPage(position);
            Glide.with(context.getApplicationContext())
                    .load(page.getThumbnail())
                    .placeholder(placeholder)
                    .centerCrop()
                    .into(pageImage);

            // Formatting with %s turns whatever getNumber returns into text, so a null number
            // would show as the word "null".
            String pageNum = String.format("%s", page.getNumber());
            pageNumber.setText(pageNum);
            pageNumber.setVisibility(View.VISIBLE);
        }

        /**
         * bind never makes the badges visible, so hiding them here keeps them hidden for every
         * row.
         */
        void reset() {
            pageImage.setImageDrawable(null);
            leftBadge.setVisibility(View.GONE);
            rightBadge.setVisibility(View.GONE);
            pageNumber.setText(null);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView imageView = (ImageView)v;

            // tinted copy of the page shown while it is pressed
            Bitmap highlighted = null;
            try {
                // The original is captured only while the cache is empty. Once a press has swapped
                // in the tinted copy, a MOVE event does not overwrite the cache with that copy.
                if (cachedBitmap == null) {
                    BitmapDrawable d = (BitmapDrawable)imageView.getDrawable();
                    if (d != null) {
                        cachedBitmap = d.getBitmap();
                    }
                }

                if (cachedBitmap != null) {
                    // A mutable RGB_565 copy is needed so a Canvas can paint on it. A new copy is
                    // made on every event, including UP and cancel, where it is not used.
                    highlighted = cachedBitmap.copy(Bitmap.Config.RGB_565, true);
                    Canvas canvas = new Canvas(highlighted);
                    Rect dst = new Rect(0, 0, highlighted.getWidth(), highlighted.getHeight());
                    Paint p = new Paint();
                    p.setColor(ContextCompat.getColor(AppContextHolder.getInstance().getContext(), R.color.mrsw_thumbnail_select_page_fill));
                    p.setStyle(Paint.Style.FILL);
                    // The rectangle spans the whole copy, so the fill colour covers the entire
                    // thumbnail.
                    canvas.drawRect(dst, p);
                }
            } catch (OutOfMemoryError e) {
                // keep whatever copy could be made
            }

            // getActionMasked strips the pointer index bits, so the cases match regardless of
            // which finger produced the event.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (highlighted != null) {
                        imageView.setImageBitmap(highlighted);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Putting back the cached bitmap and clearing the cache lets the next press
                    // capture whatever is displayed by then.
                    imageView.setImageBitmap(cachedBitmap);
                    cachedBitmap = null;

                    // The listener is null when the hosting fragment was attached to a context
                    // that is not a MainBaseActivity; then the release only restores the image.
                    if (listener != null) {
                        // The adapter's issueId is used, not the tapped page, so every cell opens
                        // the same issue.
                        Issue issue = AppStore.getInstance().getIssue(issueId);
                        if (issue != null) {
                            Bundle args = new Bundle();
                            String parent = AppContextHolder.getInstance().getContext().getString(R.string.search_details_result);
                            args.putString("parentName", parent);

                            // For an issue in a series, the parent id is passed along with this
                            // issue's index among the parent's articles, using screen code 5.
                            // Otherwise the issue's own id and category are passed with code 3.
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
                    break;

                // Cancel and any other action restore the original like UP does, but do not
                // navigate.
                default:
                    imageView.setImageBitmap(cachedBitmap);
                    cachedBitmap = null;
                    break;
            }
            // Consuming every event keeps MOVE and UP coming to this view after DOWN.
            return true;
        }
    }

    private final Context context;
    private final ArrayList<SearchPage> pages;
    private final String issueId;
    /**
     * Not final because setThumbnailSize replaces it. Rows pick up the new drawable only when they
     * are next bound.
     */
    private Drawable placeholder;
    private final ArticleNavigator listener;


    // constructor

    PageResultAdapter(Context context, String issueId, ArticleNavigator listener) {
        this.context = context;
        this.issueId = issueId;
        this.listener = listener;

        // The result of getIssue is dereferenced without a check, so SearchResults must already
        // hold results for this issue id.
        pages = SearchResults.getInstance().getIssue(issueId).getPages();
    }

    private SearchPage getPage(int position) {
        return pages.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }


    // adapter interface

    public void setThumbnailSize(int signedSize) {
        // Decodes the default thumbnail resource, scales it with signedSize and wraps it for
        // Glide. This runs again on each call.
        Resources r = AppContextHolder.getInstance().getContext().getResources();
        Bitmap b = BitmapScaler.scaleBitmap(BitmapFactory.decodeResource(r, R.drawable.thumbnail_default), signedSize);
        placeholder = new BitmapDrawable(r, b);
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent for layout params but not attached, because
        // RecyclerView attaches it itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mrsw_viewholder_search_pages, parent, false);
        return new PageViewHolder(v);
    }

    @Override
    public void onViewRecycled(@NonNull PageViewHolder h) {
        // Clearing before handing the holder back stops a reused row from showing the previous
        // page's image or number until its next bind.
        h.reset();
        super.onViewRecycled(h);
    }

}
