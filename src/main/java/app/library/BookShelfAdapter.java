/*
 * Backs a grid of pages for the current content. Each cell maps its grid position to an id from
 * the supplied list, fetches that id's page images from the settings owner, and shows either one
 * image or a side-by-side pair with a label. Binding loads the images, attaching to the window
 * sets indicator views from PageStore checks, and recycling clears the cell. When layoutMode is 1,
 * each row is mirrored and the last row is padded so it fills from the right. Touching a cover
 * tints it while pressed, and releasing reports the page through the click callback.
 */
package app.library;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.bitmap.BookReader;

import app.book.BookInfo;

import cache.PageStore;

import app.analytics.ActionDispatcher;

import app.util.LayoutUtils;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

import java.util.ArrayList;

class BookShelfAdapter extends RecyclerView.Adapter<BookShelfAdapter.ShelfViewHolder> {
    /**
     * Content id taken from ReaderSettings and passed to PageStore checks. It differs from the int
     * ids in bookIds, which the ViewHolder's local bookId variables shadow.
     */
    private final String bookId;
    private final ArrayList<Integer> bookIds;
    private final LayoutUtils.BundleCallback clickListener;
    /**
     * Starts at 0 until setGridConfig runs. getBookIdAt and getItemCount divide by it when
     * layoutMode is 1, so it must be set before the list lays out.
     */
    private int columns;
    private final int highlightedId;
    private int imageWidth;
    /**
     * Read once in the constructor, so a later change in the settings is not seen here.
     */
    private final int layoutMode;
    private final BookReader repository;
    private int spacing;

    public class ShelfViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private ImageView badgeNew;
        private ImageView coverLeft;
        private ImageView coverPrimary;
        private ImageView coverRight;
        private ImageView coverSingle;
        private ImageView coverSingleAlt;
        private ImageView coverWide;
        private LinearLayout pairContainer;
        /**
         * Original bitmap captured at the start of a touch so it can be put back when the touch
         * ends; it is null between touches.
         */
        private Bitmap pressedBitmap = null;
        private TextView titleView;

        @SuppressLint({"ClickableViewAccessibility"})
        public ShelfViewHolder(View itemView) {
            super(itemView);
            ImageView imageView = (ImageView) itemView.findViewById(ViewResourceIds.coverPrimary);
            this.coverPrimary = imageView;
            imageView.setOnTouchListener(this);
            this.coverSingle = (ImageView) itemView.findViewById(ViewResourceIds.coverSingle);
            this.coverSingleAlt = (ImageView) itemView.findViewById(ViewResourceIds.coverSingleAlt);
            this.pairContainer = (LinearLayout) itemView.findViewById(ViewResourceIds.pairContainer);
            ImageView imageView2 = (ImageView) itemView.findViewById(ViewResourceIds.coverLeft);
            this.coverLeft = imageView2;
            imageView2.setOnTouchListener(this);
            ImageView imageView3 = (ImageView) itemView.findViewById(ViewResourceIds.coverRight);
            this.coverRight = imageView3;
            imageView3.setOnTouchListener(this);
            this.badgeNew = (ImageView) itemView.findViewById(ViewResourceIds.badgeNew);
            this.coverWide = (ImageView) itemView.findViewById(ViewResourceIds.coverWide);
            this.titleView = (TextView) itemView.findViewById(ViewResourceIds.title);
            // Starting from the cleared state makes a fresh holder match a recycled one.
            resetViews();
            hideCovers();
        }

        /**
         * Undoes what bindItem sets: the normal background (which also drops a highlight), no
         * images, primary and pair hidden, and no title. Runs on creation and from onViewRecycled.
         */
        void resetViews() {
            this.itemView.setBackgroundColor(ContextCompat.getColor(this.itemView.getContext(), ColorResourceIds.itemBackground));
            this.coverPrimary.setImageDrawable(null);
            this.coverPrimary.setVisibility(View.GONE);
            this.coverLeft.setImageDrawable(null);
            this.coverRight.setImageDrawable(null);
            this.pairContainer.setVisibility(View.GONE);
            this.titleView.setText((CharSequence) null);
        }

        /**
         * Hides the indicator views that only showItem turns on, so each showItem call starts with
         * none visible.
         */
        void hideCovers() {
            this.coverSingle.setVisibility(View.GONE);
            this.coverSingleAlt.setVisibility(View.GONE);
            this.badgeNew.setVisibility(View.GONE);
            this.coverWide.setVisibility(View.GONE);
        }

        public void showItem(int position) {
            hideCovers();
            // This local int shadows the adapter's String bookId, which is why the PageStore calls
            // reach it through BookShelfAdapter.this.
            int bookId = BookShelfAdapter.this.getBookIdAt(position);
            if (bookId == -1) {
                return;
            }
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pages = BookShelfAdapter.this.getItemsAt(bookId);
            if (pages != null) {
                int pageCount = pages.size();
                if (pageCount == 1) {
                    // A single page shows coverSingleAlt in mode 1 and coverSingle otherwise, and
                    // only if PageStore reports that page valid.
                    if (!PageStore.hasValidPage(this.itemView.getContext(), BookShelfAdapter.this.bookId, pages.get(0).getPageNumber(), false)) {
                        return;
                    }
                    if (BookShelfAdapter.this.layoutMode == 1) {
                        this.coverSingleAlt.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        this.coverSingle.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                if (pageCount != 2) {
                    return;
                }
                // With two pages, mode 1 lets page 1 set the badge and page 0 gate coverWide;
                // other modes swap the two. The badge does not depend on the second check.
                if (BookShelfAdapter.this.layoutMode == 1) {
                    if (PageStore.hasValidPage(this.itemView.getContext(), BookShelfAdapter.this.bookId, pages.get(1).getPageNumber(), false)) {
                        this.badgeNew.setVisibility(View.VISIBLE);
                    }
                    if (!PageStore.hasValidPage(this.itemView.getContext(), BookShelfAdapter.this.bookId, pages.get(0).getPageNumber(), false)) {
                        return;
                    }
                } else {
                    if (PageStore.hasValidPage(this.itemView.getContext(), BookShelfAdapter.this.bookId, pages.get(0).getPageNumber(), false)) {
                        this.badgeNew.setVisibility(View.VISIBLE);
                    }
                    if (!PageStore.hasValidPage(this.itemView.getContext(), BookShelfAdapter.this.bookId, pages.get(1).getPageNumber(), false)) {
                        return;
                    }
                }
                this.coverWide.setVisibility(View.VISIBLE);
            }
        }

        public void bindItem(int position) {
            int bookId = BookShelfAdapter.this.getBookIdAt(position);
            // Padding cells get id -1 and are made invisible rather than removed, so the grid
            // keeps its shape.
            if (bookId == -1) {
                this.itemView.setVisibility(View.INVISIBLE);
                return;
            }
            this.itemView.setVisibility(View.VISIBLE);
            // Only the highlight colour is set here; the normal colour comes from resetViews, so a
            // reused holder does not keep an old highlight.
            if (bookId == BookShelfAdapter.this.highlightedId) {
                this.itemView.setBackgroundColor(ContextCompat.getColor(this.itemView.getContext(), ColorResourceIds.itemBackgroundHighlighted));
            }
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pages = BookShelfAdapter.this.getItemsAt(bookId);
            if (pages != null) {
                int pageCount = pages.size();
                String left;
                // Page counts other than 1 or 2 load no image but still get a title.
                if (pageCount == 1) {
                    LayoutUtils.loadImage(pages.get(0).getId(), this.coverPrimary, BookShelfAdapter.this.imageWidth, BookShelfAdapter.this.spacing);
                    this.coverPrimary.setVisibility(View.VISIBLE);
                } else if (pageCount == 2) {
                    // In mode 1, page 0 goes to the right image and page 1 to the left; otherwise
                    // page 0 is on the left. The local named left holds page 1's id in both cases.
                    if (BookShelfAdapter.this.layoutMode == 1) {
                        LayoutUtils.loadImage(pages.get(0).getId(), this.coverRight, BookShelfAdapter.this.imageWidth, BookShelfAdapter.this.spacing);
                        left = pages.get(1).getId();
                        LayoutUtils.loadImage(left, this.coverLeft, BookShelfAdapter.this.imageWidth, BookShelfAdapter.this.spacing);
                    } else {
                        LayoutUtils.loadImage(pages.get(0).getId(), this.coverLeft, BookShelfAdapter.this.imageWidth, BookShelfAdapter.this.spacing);
                        left = pages.get(1).getId();
                        LayoutUtils.loadImage(left, this.coverRight, BookShelfAdapter.this.imageWidth, BookShelfAdapter.this.spacing);
                    }
                    this.pairContainer.setVisibility(View.VISIBLE);
                }
                this.titleView.setText(LayoutUtils.buildPageLabel(BookShelfAdapter.this.layoutMode, pages));
            }
        }

        /**
         * Consumes every event by returning true. ACTION_DOWN (0) and ACTION_MOVE (2) show a
         * mutable RGB_565 copy filled with the pressed colour. ACTION_UP (1) restores the original
         * and reports the tap. Any other action, such as cancel, only restores. The drawable is
         * cast to BitmapDrawable.
         */
        @Override
        @SuppressLint({"ClickableViewAccessibility"})
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Bitmap bitmap = null;
            ImageView imageView = (ImageView) view;
            try {
                // The original is captured only once per touch, because after the first event the
                // view shows the tinted copy, which must not be taken as the original.
                if (this.pressedBitmap == null) {
                    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                    if (drawable != null) {
                        this.pressedBitmap = drawable.getBitmap();
                    }
                }
                bitmap = this.pressedBitmap != null ? this.pressedBitmap.copy(Bitmap.Config.RGB_565, true) : null;
            } catch (OutOfMemoryError error) {
                bitmap = null;
            }
            if (bitmap != null) {
                // cover the copy with the pressed-state color
                try {
                    Canvas canvas = new Canvas(bitmap);
                    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Paint paint = new Paint();
                    paint.setColor(ContextCompat.getColor(imageView.getContext(), ColorResourceIds.pressedOverlay));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rect, paint);
                } catch (OutOfMemoryError error) {
                }
            }
            int action = motionEvent.getActionMasked();
            if (action != 0) {
                if (action != 1) {
                    if (action != 2) {
                        imageView.setImageBitmap(this.pressedBitmap);
                        this.pressedBitmap = null;
                        return true;
                    }
                } else {
                    imageView.setImageBitmap(this.pressedBitmap);
                    this.pressedBitmap = null;
                    // The page id comes from the view's tag; with no tag set, String.valueOf gives
                    // the text "null".
                    String pageNumber = String.valueOf(imageView.getTag());
                    ActionDispatcher.sendTapEvent(imageView.getContext(), 49, pageNumber);
                    // Only the page id changes between taps; the fragment id in the bundle is
                    // fixed.
                    Bundle args = new Bundle();
                    args.putInt("fragmentId", 4099);
                    args.putString("pageId", pageNumber);
                    BookShelfAdapter.this.clickListener.onResult(args);
                    return true;
                }
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            return true;
        }
    }

    /**
     * Takes the repository, content id and layoutMode from the ReaderSettings singleton; the grid
     * sizes arrive later through setGridConfig.
     */
    BookShelfAdapter(ArrayList<Integer> bookIds, int highlightedId, LayoutUtils.BundleCallback clickListener) {
        ReaderSettings controller = ReaderSettings.getInstance();
        this.repository = controller.getEngineSettingsOwner();
        this.bookId = controller.getContentId();
        this.layoutMode = controller.getEngineSettingsOwner().getSideIndex();
        this.bookIds = bookIds;
        this.highlightedId = highlightedId;
        this.clickListener = clickListener;
    }

    private ArrayList<BookInfo.PageInfo.PageSpread.PageImage> getItemsAt(int bookId) {
        return this.repository.getPageItems(bookId);
    }

    private int getBookCount() {
        return this.bookIds.size();
    }

    /**
     * Maps a grid position to an id, or -1 past the list end. Example, mode 1, columns 3, 7 ids:
     * positions 3, 4, 5 read indices 5, 4, 3; positions 6 and 7 map to 8 and 7, both out of range;
     * position 8 maps to index 6.
     */
    private int getBookIdAt(int position) {
        int index = position;
        if (this.layoutMode == 1) {
            // right-to-left layout: mirror the position within its row
            index = ((position / this.columns) * this.columns) + ((this.columns - (position % this.columns)) - 1);
        }
        if (index >= getBookCount()) {
            return -1;
        }
        return this.bookIds.get(index).intValue();
    }

    /**
     * In mode 1 the count is rounded up to whole rows so mirroring has cells to fill: 7 ids in 3
     * columns gives 7 + (3 - 1) = 9. Otherwise the short-circuit returns the id count without
     * reading columns.
     */
    @Override
    public int getItemCount() {
        int count = getBookCount();
        if (this.layoutMode != 1 || count % this.columns == 0) {
            return count;
        }
        return getBookCount() + (this.columns - (getBookCount() % this.columns));
    }

    @Override
    public void onBindViewHolder(ShelfViewHolder holder, int position) {
        holder.bindItem(position);
    }

    /**
     * Only stores the values; positions already bound change only after a rebind.
     */
    public void setGridConfig(int columns, int imageWidth, int spacing) {
        this.columns = columns;
        this.imageWidth = imageWidth;
        this.spacing = spacing;
    }

    @Override
    public ShelfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutResourceIds.shelfItem, parent, false));
    }

    /**
     * showItem runs here as well as binding, so the PageStore checks are redone whenever a cell
     * comes on screen, even without a rebind.
     */
    @Override
    public void onViewAttachedToWindow(ShelfViewHolder holder) {
        holder.showItem(holder.getAdapterPosition());
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Clears images and highlight before the holder is bound to another position.
     */
    @Override
    public void onViewRecycled(ShelfViewHolder holder) {
        holder.resetViews();
        super.onViewRecycled(holder);
    }
}
