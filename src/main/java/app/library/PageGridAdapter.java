/*
 * Shows the book's pages as a grid of thumbnails, one cell per page position, each holding either
 * a single image or a two-image spread. Page data comes from the BookReader held by
 * ReaderSettings, and setLayout must supply the column count and thumbnail size before the grid is
 * counted or bound. With layout mode 1 every row runs in reverse: toPageIndex maps adapter
 * positions to page indexes, and getItemCount pads the last row with blank cells. bindPage draws a
 * cell, showPageStatus sets its badges when it reaches the window, and touching a thumbnail shades
 * it and reports the page to the callback on release.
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

import app.analytics.ActionDispatcher;
import app.bitmap.BookReader;
import app.book.BookInfo;
import cache.PageStore;
import app.util.LayoutUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

class PageGridAdapter extends RecyclerView.Adapter<PageGridAdapter.PageHolder> {
    /**
     * Holds one grid cell. Touches are handled on the single image and on both spread images, not
     * on the cell itself.
     */
    public class PageHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private ImageView mainImage;
        private ImageView firstImage;
        private ImageView secondImage;
        private LinearLayout pageLayout;
        private ImageView leftPage;
        private ImageView rightPage;
        private ImageView leftImage;
        private ImageView rightImage;
        private TextView titleView;
        private ImageView bookmarkIcon;
        private ImageView noteIcon;
        private ImageView extraIcon;

        /**
         * This is the bitmap shown before a touch began. It is kept from the first event of a
         * gesture until release or any other ending action, so it can be put back, and each later
         * copy is made from the unshaded image.
         */
        private Bitmap cachedBitmap = null;

        @SuppressLint("ClickableViewAccessibility")
        public PageHolder(View view) {
            super(view);

            mainImage = view.findViewById(ViewResourceIds.thumbnail);
            mainImage.setOnTouchListener(this);
            firstImage = view.findViewById(ViewResourceIds.firstBadge);
            secondImage = view.findViewById(ViewResourceIds.secondBadge);
            pageLayout = view.findViewById(ViewResourceIds.spreadLayout);
            leftPage = view.findViewById(ViewResourceIds.leftPage);
            leftPage.setOnTouchListener(this);
            rightPage = view.findViewById(ViewResourceIds.rightPage);
            rightPage.setOnTouchListener(this);
            leftImage = view.findViewById(ViewResourceIds.leftPageBadge);
            rightImage = view.findViewById(ViewResourceIds.rightPageBadge);
            titleView = view.findViewById(ViewResourceIds.pageLabel);
            bookmarkIcon = view.findViewById(ViewResourceIds.bookmarkIcon);
            noteIcon = view.findViewById(ViewResourceIds.noteIcon);
            extraIcon = view.findViewById(ViewResourceIds.extraIcon);

            // Both calls run so that a new holder starts blank: no images, no label, the default
            // background and every badge hidden.
            reset();
            hideAll();
        }

        private ArrayList<BookInfo.PageInfo.PageSpread.PageImage> getPages(int position) {
            return library.getPageItems(position);
        }

        private BookInfo.PageInfo getBook(int position) {
            return library.getSection(position);
        }

        void reset() {
            // Resetting the background undoes the highlight that bindPage gives the current page,
            // since holders are reused for other cells.
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), ColorResourceIds.pageItemBackground));

            mainImage.setImageDrawable(null);
            mainImage.setVisibility(View.GONE);

            leftPage.setImageDrawable(null);
            rightPage.setImageDrawable(null);

            pageLayout.setVisibility(View.GONE);

            titleView.setText(null);
        }

        void hideAll() {
            firstImage.setVisibility(View.GONE);
            secondImage.setVisibility(View.GONE);
            leftImage.setVisibility(View.GONE);
            rightImage.setVisibility(View.GONE);
            bookmarkIcon.setVisibility(View.GONE);
            noteIcon.setVisibility(View.GONE);
            extraIcon.setVisibility(View.GONE);
        }

        public void showPageStatus(int adapterPosition) {
            // Badges are cleared first because the holder may still show the badges of an earlier
            // cell.
            hideAll();

            int pagePosition = toPageIndex(adapterPosition);
            // -1 marks a padding cell or a holder without an adapter position; such a cell gets no
            // badges.
            if (pagePosition == -1) {
                return;
            }

            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pages = getPages(pagePosition);
            if (pages != null) {
                int count = pages.size();
                if (count == 1) {
                    if (PageStore.hasValidPage(itemView.getContext(), bookId,
                            pages.get(0).getPageNumber(), false)) {
                        // Mode 1 puts the single-page badge in the second slot; every other mode
                        // uses the first.
                        ImageView imageView = layoutMode == 1 ? secondImage : firstImage;
                        imageView.setVisibility(View.VISIBLE);
                    }
                } else if (count == 2) {
                    // In mode 1, bindPage draws page 0 of a spread on the right, so page 0's badge
                    // goes on the right and page 1's on the left. In the other modes the order
                    // runs left to right.
                    if (layoutMode == 1) {
                        if (PageStore.hasValidPage(itemView.getContext(), bookId,
                                pages.get(1).getPageNumber(), false)) {
                            leftImage.setVisibility(View.VISIBLE);
                        }
                        if (PageStore.hasValidPage(itemView.getContext(), bookId,
                                pages.get(0).getPageNumber(), false)) {
                            rightImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (PageStore.hasValidPage(itemView.getContext(), bookId,
                                pages.get(0).getPageNumber(), false)) {
                            leftImage.setVisibility(View.VISIBLE);
                        }
                        if (PageStore.hasValidPage(itemView.getContext(), bookId,
                                pages.get(1).getPageNumber(), false)) {
                            rightImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            BookInfo.PageInfo section = getBook(pagePosition);
            if (section != null) {
                // These two icons depend only on the section and the library lookups for this page
                // index; a null section leaves both hidden.
                if (section.hasVideo() || library.hasFlaggedLinks(pagePosition)) {
                    bookmarkIcon.setVisibility(View.VISIBLE);
                }

                if (section.hasAudio() || library.hasAnnotationKind(pagePosition)) {
                    noteIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        public void bindPage(int adapterPosition) {
            int pagePosition = toPageIndex(adapterPosition);
            if (pagePosition == -1) {
                // Padding cells stay in the layout as invisible space so the reversed rows keep
                // their columns. The view is made visible again when a real page is later bound to
                // the same holder.
                itemView.setVisibility(View.INVISIBLE);
                return;
            } else {
                itemView.setVisibility(View.VISIBLE);
            }

            // There is no else branch here; the default background comes from reset, which runs
            // when the holder is created and when it is recycled.
            if (pagePosition == currentPage) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), ColorResourceIds.currentPageBackground));
            }

            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pages = getPages(pagePosition);
            if (pages != null) {
                int count = pages.size();
                if (count == 1) {
                    // Thumbnails are requested at the size set by setLayout. A page list of any
                    // length other than 1 or 2 shows no image but still gets a label.
                    LayoutUtils.loadImage(pages.get(0).getId(), mainImage, thumbWidth, thumbHeight);
                    mainImage.setVisibility(View.VISIBLE);
                } else if (count == 2) {
                    if (layoutMode == 1) {
                        // Mode 1 reads spreads right to left, so the first image goes on the right
                        // page.
                        LayoutUtils.loadImage(pages.get(0).getId(), rightPage, thumbWidth, thumbHeight);
                        LayoutUtils.loadImage(pages.get(1).getId(), leftPage, thumbWidth, thumbHeight);
                    } else {
                        LayoutUtils.loadImage(pages.get(0).getId(), leftPage, thumbWidth, thumbHeight);
                        LayoutUtils.loadImage(pages.get(1).getId(), rightPage, thumbWidth, thumbHeight);
                    }

                    pageLayout.setVisibility(View.VISIBLE);
                }

                titleView.setText(LayoutUtils.buildPageLabel(layoutMode, pages));
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            // The cast holds because only the ImageViews registered in the constructor call this
            // method.
            ImageView imageView = (ImageView)view;

            Bitmap overlayBitmap = null;
            try {
                // The bitmap is captured only on the first event of a gesture. Later events reuse
                // it, so every copy comes from the unshaded image and never from an overlay
                // already on screen.
                if (cachedBitmap == null) {
                    BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
                    if (drawable != null) {
                        cachedBitmap = drawable.getBitmap();
                    }
                }

                if (cachedBitmap != null) {
                    // A mutable RGB_565 copy is made on every event, each move included, and
                    // filled with the pressed overlay color; the cached bitmap itself is not
                    // painted.
                    overlayBitmap = cachedBitmap.copy(Bitmap.Config.RGB_565, true);

                    try {
                        Canvas canvas = new Canvas(overlayBitmap);
                        Rect rect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
                        Paint paint = new Paint();
                        paint.setColor(ContextCompat.getColor(imageView.getContext(), ColorResourceIds.pressedOverlay));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(rect, paint);
                    } catch (OutOfMemoryError ex) {
                        // the unshaded copy is still shown as pressed state
                    }
                }
            } catch (OutOfMemoryError ex) {
                // If even the copy fails, no pressed state is shown, but the switch below still
                // handles the event.
                overlayBitmap = null;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (overlayBitmap != null) {
                        imageView.setImageBitmap(overlayBitmap);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release puts the original image back and clears the cache so the next
                    // gesture captures it again, then reports the tap using the image's tag as the
                    // page id.
                    imageView.setImageBitmap(cachedBitmap);
                    cachedBitmap = null;

                    String pageId = String.valueOf(imageView.getTag());
                    ActionDispatcher.sendTapEvent(imageView.getContext(), 0x31, pageId);
                    Bundle args = new Bundle();
                    args.putInt("fragmentId", 4097);
                    args.putString("pageId", pageId);
                    listener.onResult(args);
                    break;
                default:
                    // Any other action, such as a cancel, puts the original image back without
                    // reporting a tap.
                    imageView.setImageBitmap(cachedBitmap);
                    cachedBitmap = null;
                    break;
            }
            // Returning true consumes every event, so the image receives the whole gesture and no
            // click handling runs for it.
            return true;
        }
    }

    private final LayoutUtils.BundleCallback listener;
    private final BookReader library;
    private final String bookId;
    private final int layoutMode;
    private final int pageCount;
    private final int currentPage;
    /**
     * Zero until setLayout is called; in mode 1, toPageIndex and getItemCount divide by it.
     */
    private int columns;
    private int thumbWidth;
    private int thumbHeight;

    /**
     * layoutMode is the side index the engine reports; only the value 1 changes the cell order or
     * badge placement.
     */
    PageGridAdapter(int totalPages, int currentPage, LayoutUtils.BundleCallback callback) {
        ReaderSettings settings = ReaderSettings.getInstance();

        this.library = settings.getEngineSettingsOwner();
        this.bookId = settings.getContentId();
        this.layoutMode = settings.getEngineSettingsOwner().getSideIndex();
        this.pageCount = totalPages;
        this.currentPage = currentPage;
        this.listener = callback;
    }

    private int getPageCount() {
        return pageCount;
    }

    private int toPageIndex(int position) {
        // with layout mode 1 the columns of each row run in reverse order
        if (layoutMode == 1 && position >= 0) {
            // Example with 4 columns: position 5 has row start 4 and column 1, so it maps to 4 +
            // (4 - 1 - 1) = 6. Positions 4 to 7 become pages 7, 6, 5, 4.
            int pos = (position / columns) * columns;
            position = pos + ((columns - position % columns) - 1);
        }

        // Positions past the last page, which exist only as padding, become -1.
        return position >= getPageCount() ? -1 : position;
    }

    @Override
    public int getItemCount() {
        int totalPages = getPageCount();
        // fill up the last row so the reversed rows stay aligned
        if (layoutMode == 1 && (totalPages % columns != 0)) {
            // Example: 10 pages in 4 columns leave 2 in the last row, so 2 cells are added, giving
            // 12. Positions 8 and 9 map to pages 11 and 10 and stay blank, while 10 and 11 show
            // pages 9 and 8.
            totalPages += columns - (getPageCount() % columns);
        }
        return totalPages;
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        holder.bindPage(position);
    }

    /**
     * This must run before the grid is laid out: columns drives the mode-1 mapping, and width and
     * height size every thumbnail request.
     */
    public void setLayout(int columns, int width, int height) {
        this.columns = columns;
        this.thumbWidth = width;
        this.thumbHeight = height;
    }

    @Override
    public PageGridAdapter.PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResourceIds.pageGridItem, parent, false);
        PageHolder holder = new PageHolder(view);
        return holder;
    }

    @Override
    public void onViewAttachedToWindow(PageHolder holder) {
        // The adapter position may be NO_POSITION (-1). toPageIndex passes -1 through in every
        // mode, so badges stay hidden.
        int position = holder.getAdapterPosition();
        // Badges are set on attach rather than in bindPage, so they reflect the page store's state
        // each time the cell comes on screen.
        holder.showPageStatus(position);

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(PageGridAdapter.PageHolder holder) {
        // reset clears images, label and highlight so a reused holder shows nothing of its
        // previous page; the next showPageStatus clears the badges.
        holder.reset();

        super.onViewRecycled(holder);
    }
}
