/*
 * Shows an issue's search results as a grid of page thumbnails. Each cell is either a heading with
 * a title and page label, or one or two page images with a page-number label. addPageGroups keeps
 * the first result of each group as a cell and records every group member's page id in
 * selectedIds; that set later drives the " *" markers in labels and the badges turned on when a
 * holder attaches. When readingDirection is 1, getItem mirrors each grid row and getItemCount pads
 * the last row, so setGridSize must supply a non-zero column count before either runs. Taps on a
 * heading or a thumbnail send the issue id and the tagged page id to the ArticleNavigator.
 */
package app.search;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppContextHolder;
import app.model.Issue;
import app.navigation.ArticleNavigator;
import app.store.AppStore;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * Also names a fast-scroll section for each adapter position, using the same mirrored lookup as
 * binding.
 */
class OwnedPagesAdapter extends RecyclerView.Adapter<OwnedPagesAdapter.OwnedPageViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Has two alternative layouts: a single page image with its own left and right badge, and a
     * two-page row with left and right images and badges. bind shows one layout according to how
     * many pages the result has.
     */
    public class OwnedPageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {
        private ImageView pageImage;
        private ImageView leftBadge;
        private ImageView rightBadge;


        private LinearLayout pagesLayout;
        private ImageView leftPageImage;
        private ImageView rightPageImage;
        private ImageView leftPageBadge;
        private ImageView rightPageBadge;


        private TextView positionText;
        private TextView pageNumberText;


        /**
         * Pages of the bound result. They are null after reset, which makes showBadges do nothing.
         */
        private ArrayList<SearchResult.ResultPage> pages;
        /**
         * Unpressed bitmap of the touched image. The first event of a gesture captures it, and the
         * gesture's end restores it and clears it, so the next gesture captures afresh.
         */
        private Bitmap pageBitmap = null;
        /**
         * Thumbnail loads are posted to the main looper, so they run after the current bind
         * returns rather than inside it.
         */
        private Handler handler = new Handler(Looper.getMainLooper());


        public OwnedPageViewHolder(View view) {
            super(view);
            pageImage = (ImageView) view.findViewById(R.id.mrsw_image_page);
            pageImage.setOnTouchListener(this);
            leftBadge = (ImageView) view.findViewById(R.id.mrsw_image_page_badge_left);
            rightBadge = (ImageView) view.findViewById(R.id.mrsw_image_page_badge_right);

            pagesLayout = (LinearLayout) view.findViewById(R.id.mrsw_layout_pages);

            leftPageImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_left);
            leftPageImage.setOnTouchListener(this);
            rightPageImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_right);
            rightPageImage.setOnTouchListener(this);
            leftPageBadge = (ImageView) view.findViewById(R.id.mrsw_image_pages_badge_left);
            rightPageBadge = (ImageView) view.findViewById(R.id.mrsw_image_pages_badge_right);

            positionText = (TextView) view.findViewById(R.id.text_position);
            pageNumberText = (TextView) view.findViewById(R.id.mrsw_text_page_number);

            // Puts a new holder in the same cleared state as a recycled one.
            reset();
        }

        /**
         * Joins 1-based page numbers with "  -  " and marks each page whose key is in selectedIds
         * with " *". With direction 1 each number is prepended: indices 3 and 4, with only the
         * second selected, give "5 *  -  4". Otherwise each number is appended, giving "4  -  5
         * *".
         */
        private String buildPageLabel(ArrayList<SearchResult.ResultPage> pages) {
            int index = 0;
            String indicator = "";
            StringBuilder builder = new StringBuilder();
            for (SearchResult.ResultPage page : pages) {
                // The indicator is set afresh for every page, so one marked page does not mark the
                // pages after it.
                if (selectedIds.containsKey(page.getKey())) {
                    indicator = " *";
                } else {
                    indicator = "";
                }
                if (readingDirection == 1) {
                    if (index != 0) {
                        builder.insert(0, "  -  ");
                    }
                    builder.insert(0, String.format("%s%s", page.getIndex() + 1, indicator));
                } else {
                    if (index != 0) {
                        builder.append("  -  ");
                    }
                    builder.append(String.format("%s%s", page.getIndex() + 1, indicator));
                }
                index++;
            }

            return builder.toString();
        }

        /**
         * Tags the image with the page key before the load is posted, because onTouch reads that
         * tag as the page id to navigate to. If AppStore has no issue for issueId, nothing is
         * loaded and the view keeps the empty drawable that reset left.
         */
        private void loadThumbnail(final SearchResult.ResultPage page, final ImageView imageView) {
            imageView.setTag(page.getKey());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Issue issue = AppStore.getInstance().getIssue(issueId);
                    if (issue != null) {
                        AppApplication.getInstance().loadPageThumbnail(issueId, page.getPath(), issue.getContentInfo(), imageView, thumbnailHeight);
                    }
                }
            });
        }

        /**
         * Hides the badges of both layouts, since a recycled holder may have used either one.
         */
        public void hideBadges() {
            leftBadge.setVisibility(View.GONE);
            rightBadge.setVisibility(View.GONE);

            leftPageBadge.setVisibility(View.GONE);
            rightPageBadge.setVisibility(View.GONE);
        }

        public void showBadges() {
            // Show a badge on each page whose key is among the collected page ids
            if (pages != null) {
                // A single page uses one corner badge: the right one for direction 1, the left one
                // otherwise. This method only turns badges on; bind and reset are relied on to
                // have hidden them first.
                if (pages.size() == 1) {
                    if (!selectedIds.containsKey(pages.get(0).getKey())) {
                        return;
                    }
                    if (readingDirection == 1) {
                        leftBadge.setVisibility(View.GONE);
                        rightBadge.setVisibility(View.VISIBLE);
                    } else {
                        leftBadge.setVisibility(View.VISIBLE);
                        rightBadge.setVisibility(View.GONE);
                    }
                } else if (pages.size() == 2) {
                    // The badges follow bind's mirrored placement, so in direction 1 the second
                    // page sits on the left.
                    if (readingDirection == 1) {
                        if (selectedIds.containsKey(pages.get(1).getKey())) {
                            leftPageBadge.setVisibility(View.VISIBLE);
                        }
                        if (selectedIds.containsKey(pages.get(0).getKey())) {
                            rightPageBadge.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (selectedIds.containsKey(pages.get(0).getKey())) {
                            leftPageBadge.setVisibility(View.VISIBLE);
                        }
                        if (selectedIds.containsKey(pages.get(1).getKey())) {
                            rightPageBadge.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        /**
         * getItem returns null for the padding cells that getItemCount adds in direction 1. Such a
         * cell is made invisible but keeps its grid slot.
         */
        public void bind(int position) {
            SearchResult result = getItem(position);
            if (result == null) {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }

            // Restores visibility, because this holder may earlier have been bound to a padding
            // cell.
            itemView.setVisibility(View.VISIBLE);

            // Show the position text view
            if (result.isHeading) {
                // Update tag
                positionText.setTag(result.pageId);
                positionText.setOnClickListener(this);
                // The heading text spans the cell's full width and wraps to its content height.
                positionText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                // Builds the heading as the title, the platform line separator, then an ellipsis
                // followed by the subtitle.
                String header =  result.title + System.getProperty("line.separator") +
                        String.format("\u2026%s", result.subtitle);
                positionText.setText(header);

                // Update page number
                pageNumberText.setText(String.format("%s", result.pageLabel));
            } else {
                pages = result.pages;
                // Only counts of one or two pages get images; any other count keeps the hidden,
                // empty images from reset but still gets a label.
                if (pages.size() == 1) {
                    pageImage.setVisibility(View.VISIBLE);
                    pagesLayout.setVisibility(View.GONE);
                    leftBadge.setVisibility(View.GONE);
                    rightBadge.setVisibility(View.GONE);

                    SearchResult.ResultPage page = pages.get(0);
                    loadThumbnail(page, pageImage);
                } else if (pages.size() == 2) {
                    pageImage.setVisibility(View.GONE);
                    pagesLayout.setVisibility(View.VISIBLE);
                    leftPageBadge.setVisibility(View.GONE);
                    rightPageBadge.setVisibility(View.GONE);

                    SearchResult.ResultPage leftPage;
                    SearchResult.ResultPage rightPage;

                    // Mirrors the spread for direction 1, so the second page is shown on the left
                    // and the first on the right.
                    if (readingDirection == 1) {
                        leftPage = pages.get(1);
                        rightPage = pages.get(0);
                    } else {
                        leftPage = pages.get(0);
                        rightPage = pages.get(1);
                    }
                    loadThumbnail(leftPage, leftPageImage);
                    loadThumbnail(rightPage, rightPageImage);
                }

                // Update page number
                pageNumberText.setText(String.format("%s", buildPageLabel(pages)));
            }

            // The page-number label is shown for both heading cells and page cells.
            pageNumberText.setVisibility(View.VISIBLE);
        }

        /**
         * Called from the constructor and from onViewRecycled. It leaves both layouts hidden until
         * bind picks one.
         */
        public void reset() {
            pages = null;

            itemView.setBackgroundColor(ContextCompat.getColor(AppContextHolder.getInstance().getContext(), R.color.mrsw_thumbnail_other_sheet_background));

            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);
            leftPageImage.setImageDrawable(null);
            rightPageImage.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);

            positionText.setText(null);
            pageNumberText.setText(null);

            hideBadges();
        }

        @Override
        public void onClick(View v) {
            // Only heading text carries a tag (its page), so a tagless view does nothing here.
            if (listener != null && v.getTag() != null) {
                // Navigation code 34 with the issue id and page id is the same request that a
                // released thumbnail sends from onTouch.
                Bundle bundle = new Bundle();
                bundle.putString("issueId", issueId);
                bundle.putString("pageId", (String) v.getTag());

                listener.onNavigate(34, bundle);
            }
        }

        /**
         * On every event this builds a mutable RGB_565 copy of the cached bitmap and fills it with
         * the select-page colour, so MOVE events allocate a new copy each time. If the drawable is
         * not a BitmapDrawable the cast fails. If the copy itself runs out of memory, no pressed
         * image is shown. Returning true consumes every event, so the image views get no separate
         * click handling.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ImageView imageView = (ImageView) view;
            Bitmap pressedBitmap = null;
            try {
                // Create pressed bitmap
                if (pageBitmap == null) {
                    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                    if (drawable != null) {
                        pageBitmap = drawable.getBitmap();
                    }
                }

                if (pageBitmap != null) {
                    pressedBitmap = pageBitmap.copy(Bitmap.Config.RGB_565, true);
                    try {
                        Canvas canvas = new Canvas(pressedBitmap);
                        Rect rect = new Rect(0, 0, pressedBitmap.getWidth(), pressedBitmap.getHeight());
                        Paint paint = new Paint();
                        paint.setColor(ContextCompat.getColor(AppContextHolder.getInstance().getContext(),
                                R.color.mrsw_thumbnail_select_page_fill));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(rect, paint);
                    } catch (OutOfMemoryError e) {
                        // Keep the unshaded copy
                    }
                }
            } catch (OutOfMemoryError e) {
                // The copy failed, so DOWN and MOVE leave the current image in place.
                pressedBitmap = null;
            }


            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (pressedBitmap != null) {
                        imageView.setImageBitmap(pressedBitmap);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Restores the unpressed image and clears the cache, then navigates using the
                    // page key that loadThumbnail stored as the tag.
                    imageView.setImageBitmap(pageBitmap);

                    pageBitmap = null;
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("issueId", issueId);
                        bundle.putString("pageId", (String) view.getTag());
                        listener.onNavigate(34, bundle);
                    }
                    break;

                default:
                    // Cancel and any other action restore the image and clear the cache without
                    // navigating.
                    imageView.setImageBitmap(pageBitmap);
                    pageBitmap = null;
                    break;
            }

            return true;
        }
    }

    private final String issueId;
    /**
     * A value of 1 mirrors grid rows and spreads; any other value keeps the natural order.
     */
    private final int readingDirection;
    /**
     * Stays 0 until setGridSize runs; getItem and getItemCount divide by it in direction 1.
     */
    private int columns;
    private int thumbnailHeight;
    /**
     * Used as a set: each page id is stored as both key and value.
     */
    private final HashMap<String, String> selectedIds;
    /**
     * Holds one representative result per page group, in the order the groups were added.
     */
    private final ArrayList<SearchResult> items;
    private final ArticleNavigator listener;

    OwnedPagesAdapter(String issueId, int direction, ArticleNavigator listener) {
        this.issueId = issueId;
        this.readingDirection = direction;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.selectedIds = new HashMap<>();
    }

    private int count() {
        return items.size();
    }

    private SearchResult getItem(int position) {
        // Direction 1 runs right to left, so each grid row is mirrored
        if (readingDirection == 1) {
            // Mirrors the column within the row. With 3 columns, position 3 maps to 5, 4 stays 4,
            // and 5 maps to 3.
            position = (position / columns) * columns + (columns - (position % columns) - 1);
        }
        // Positions past the real items are padding cells and yield null.
        if (position >= count()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        int count = count();
        // In direction 1, pads the count up to whole rows so mirrored positions exist. With 7
        // items and 3 columns the count becomes 9: positions 6 and 7 map to 8 and 7 and are blank,
        // while position 8 shows item 6 at the right edge.
        if (readingDirection == 1 && count % columns != 0) {
            count = count() + (columns - (count() % columns));
        }
        return count;
    }

    @Override
    public String getSectionName(int position) {
        // Headings use their page label, page cells use the formatted page id, and padding cells
        // give an empty name.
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
    public void onBindViewHolder(OwnedPageViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Sets only the values; it does not refresh the adapter. The fragment calls it before
     * attaching the adapter.
     */
    public void setGridSize(int columns, int thumbnailHeight) {
        this.columns = columns;
        this.thumbnailHeight = thumbnailHeight;
    }

    @Override
    public OwnedPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_search_owned_pages, parent, false);
        return new OwnedPageViewHolder(view);
    }

    /**
     * Appends in the map's iteration order and never replaces, so repeated calls add more cells.
     * Each group must be non-empty because its first result becomes the cell. The page ids of
     * every result in the group are marked as selected.
     */
    void addPageGroups(HashMap<Integer, ArrayList<SearchResult>> pageGroups) {
        for (ArrayList<SearchResult> group : pageGroups.values()) {
            for (SearchResult result : group) {
                String pageKey = result.pageId;
                if (!selectedIds.containsKey(pageKey)) {
                    selectedIds.put(pageKey, pageKey);
                }
            }
            items.add(group.get(0));
        }
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(OwnedPageViewHolder holder) {
        // Badges are turned on here rather than in bind, which hides them; the same ids drive the
        // " *" markers in bind's label.
        holder.showBadges();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(OwnedPageViewHolder holder) {
        // Clears images, text and badges so the next bind starts from a blank cell.
        holder.reset();
        super.onViewRecycled(holder);
    }
}
