/*
 * Shows page groups as a grid of thumbnails, where each cell holds one image or a two-image pair,
 * a page label and optional markers. The owning fragment fills the groups list with addGroup, sets
 * columnCount and sizes through setLayout, then notifies the adapter. bind loads the images, and
 * updateMarkers runs each time a cell attaches. When readingDirection is 1, each row is mirrored:
 * getItemCount pads the last row and groupAt maps adapter positions back to list indexes,
 * returning null for padding cells. ThumbnailHolder turns touches into a pressed tint and, on
 * release, reports the touched page id to the listener.
 */
package thumbnail;

import android.annotation.SuppressLint;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import app.bitmap.BookReader;

import app.book.BookInfo;

import app.util.LayoutUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;

class PageThumbnailAdapter extends RecyclerView.Adapter<PageThumbnailAdapter.ThumbnailHolder>
{
    /**
     * Resolves a group id to its page images. It is read from the ReaderSettings singleton once at
     * construction, as is readingDirection, so later settings changes do not reach an existing
     * adapter.
     */
    private final BookReader imageSource;
    private final int readingDirection;
    /**
     * Each pair's first is a group id passed to findImages; its second lists the image ids whose
     * markers updateMarkers shows.
     */
    private final ArrayList<Pair<String, ArrayList<String>>> groups;

    private final LayoutUtils.BundleCallback listener;
    /**
     * Must be set through setLayout before the grid is laid out, since groupAt and getItemCount
     * divide by it when readingDirection is 1.
     */
    private int columnCount;
    private int imageWidth;
    private int gap;

    PageThumbnailAdapter(LayoutUtils.BundleCallback listener)
    {
        ReaderSettings settings = ReaderSettings.getInstance();
        imageSource = settings.getEngineSettingsOwner();
        readingDirection = settings.getEngineSettingsOwner().getSideIndex();

        this.listener = listener;
        groups = new ArrayList<>();
    }

    /**
     * May return null, which bind and updateMarkers treat as nothing to show.
     */
    private ArrayList<BookInfo.PageInfo.PageSpread.PageImage> findImages(String groupId)
    {
        return imageSource.getSectionItems(groupId);
    }

    private int groupCount()
    {
        return groups.size();
    }

    /**
     * Maps an adapter position to a group and returns null past the end of the list. Example with
     * columnCount 3: position 3 becomes 3 + (3 - 0 - 1) = 5 and position 5 becomes 3, so each row
     * reads from the other end.
     */
    private Pair<String, ArrayList<String>> groupAt(int position)
    {
        // right-to-left: mirror the position within its row
        if (readingDirection == 1)
        {
            position = (position / columnCount * columnCount) + (columnCount - position % columnCount - 1);
        }

        // Mirrored positions in a padded last row can point past the list: with 5 groups, position
        // 3 maps to index 5 and yields null.
        if (position >= groupCount())
        {
            return null;
        }

        return groups.get(position);
    }

    @Override
    public int getItemCount()
    {
        int groupCount = groupCount();
        if (readingDirection == 1)
        {
            // pad the last row so mirrored positions stay inside the grid
            if (groupCount % columnCount != 0)
            {
                // Example: 5 groups and 3 columns give 5 + (3 - 2) = 6 cells, so the last row is
                // full and mirroring puts the empty cell at its start.
                groupCount += columnCount - groupCount % columnCount;
            }
        }
        return groupCount;
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position)
    {
        holder.bind(position);
    }

    /**
     * Neither clearing nor adding notifies RecyclerView, so the fragment's refresh must follow.
     */
    public void clearGroups()
    {
        groups.clear();
    }

    public void setLayout(int columnCount, int imageWidth, int gap)
    {
        this.columnCount = columnCount;
        this.imageWidth = imageWidth;
        this.gap = gap;
    }

    @NonNull
    @Override
    public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(LayoutResourceIds.pageThumbnailItem, parent, false);
        return new ThumbnailHolder(itemView);
    }

    public void addGroup(Pair<String, ArrayList<String>> group)
    {
        groups.add(group);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ThumbnailHolder holder)
    {
        // Markers are recomputed on each attach, because onViewRecycled does not hide them and the
        // marked-id list may change between binds.
        holder.updateMarkers();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(@NonNull ThumbnailHolder holder)
    {
        // Blanks the images and the label so a recycled holder shows nothing stale before its next
        // bind.
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnTouchListener
    {
        private ImageView   singleImage;
        private ImageView   singleImageLeft;
        private ImageView   singleImageRight;
        private LinearLayout pairLayout;
        private ImageView   pairImageA;
        private ImageView   pairImageB;
        private ImageView   markerFirst;
        private ImageView   markerSecond;
        private TextView    pageLabel;

        /**
         * Original bitmap of the image being touched, kept so the pressed tint can be undone. It
         * is set on the first event of a touch and cleared on release or any other ending action;
         * this one field serves all three touchable images in the holder.
         */
        private Bitmap      savedBitmap     = null;

        @SuppressLint("ClickableViewAccessibility")
        public ThumbnailHolder(@NonNull View v)
        {
            super(v);

            singleImage = v.findViewById(ViewResourceIds.thumbnailImage);
            // Only the single image and the two pair images take touches; the marker views are
            // display only.
            singleImage.setOnTouchListener(this);

            singleImageLeft = v.findViewById(ViewResourceIds.thumbnailMarkerLeft);
            singleImageRight = v.findViewById(ViewResourceIds.thumbnailMarkerRight);

            pairLayout = v.findViewById(ViewResourceIds.thumbnailPairLayout);
            pairImageA = v.findViewById(ViewResourceIds.thumbnailPairImageFirst);
            pairImageA.setOnTouchListener(this);
            pairImageB = v.findViewById(ViewResourceIds.thumbnailPairImageSecond);
            pairImageB.setOnTouchListener(this);

            markerFirst  = v.findViewById(ViewResourceIds.thumbnailPairMarkerFirst);
            markerSecond = v.findViewById(ViewResourceIds.thumbnailPairMarkerSecond);

            pageLabel   = v.findViewById(ViewResourceIds.thumbnailPageLabel);

            // A new holder starts with every image, the label and all markers hidden; bind then
            // reveals only what the group needs.
            resetViews();
            hideMarkers();
        }

        public void resetViews()
        {
            singleImage.setImageDrawable(null);
            singleImage.setVisibility(View.GONE);

            pairImageA.setImageDrawable(null);
            pairImageB.setImageDrawable(null);
            pairLayout.setVisibility(View.GONE);

            pageLabel.setText(null);
        }

        public void hideMarkers()
        {
            singleImageLeft.setVisibility(View.GONE);
            singleImageRight.setVisibility(View.GONE);
            markerFirst.setVisibility(View.GONE);
            markerSecond.setVisibility(View.GONE);
        }

        public void bind(int position)
        {
            // Padding cells from getItemCount map to null and are made invisible rather than gone,
            // so they still hold their grid slot.
            Pair<String, ArrayList<String>> group = PageThumbnailAdapter.this.groupAt(position);
            if (group == null)
            {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }
            else
            {
                // Visibility must be restored here, because a holder last used for a padding cell
                // would otherwise stay invisible.
                itemView.setVisibility(View.VISIBLE);
            }

            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> images = findImages(group.first);

            // With no images the cell stays visible but blank, since the constructor or
            // onViewRecycled already cleared it.
            if (images == null)
            {
                return;
            }

            int imageCount = images.size();
            if (imageCount == 1)
            {
                LayoutUtils.loadImage(images.get(0).getId(), singleImage, imageWidth, gap);
                singleImage.setVisibility(View.VISIBLE);
            }
            else if (imageCount == 2)
            {
                // When readingDirection is 1, the first image goes into the second slot so the
                // pair is mirrored like the rows.
                if (readingDirection == 1)
                {
                    LayoutUtils.loadImage(images.get(0).getId(), pairImageB, imageWidth, gap);
                    LayoutUtils.loadImage(images.get(1).getId(), pairImageA, imageWidth, gap);
                }
                else
                {
                    LayoutUtils.loadImage(images.get(0).getId(), pairImageA, imageWidth, gap);
                    LayoutUtils.loadImage(images.get(1).getId(), pairImageB, imageWidth, gap);
                }
                pairLayout.setVisibility(View.VISIBLE);
            }

            // The label is set for any image count, including counts other than one or two where
            // no image is loaded.
            pageLabel.setText(LayoutUtils.buildPageLabel(readingDirection, images));
        }

        public void updateMarkers()
        {
            // Clears first so that markers from a previous group never carry over into this one.
            hideMarkers();

            // Looks the group up from the holder's current position, so it matches whatever group
            // now occupies this cell.
            Pair<String, ArrayList<String>> group = PageThumbnailAdapter.this.groupAt(getPosition());
            if (group == null)
            {
                return;
            }

            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> images = findImages(group.first);

            if (images == null)
            {
                return;
            }

            int imageCount = images.size();
            if (imageCount == 1)
            {
                // A single image gets the right-hand marker when readingDirection is 1, otherwise
                // the left-hand one.
                if (group.second.contains(images.get(0).getId()))
                {
                    ImageView target = (readingDirection == 1) ? singleImageRight : singleImageLeft;
                    target.setVisibility(View.VISIBLE);
                }
            }
            else if (imageCount == 2)
            {
                // Marker slots follow bind's swap: with readingDirection 1, images[1] sits in the
                // first slot and images[0] in the second.
                if (readingDirection == 1)
                {
                    if (group.second.contains(images.get(1).getId()))
                    {
                        markerFirst.setVisibility(View.VISIBLE);
                    }
                    if (group.second.contains(images.get(0).getId()))
                    {
                        markerSecond.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (group.second.contains(images.get(0).getId()))
                    {
                        markerFirst.setVisibility(View.VISIBLE);
                    }
                    if (group.second.contains(images.get(1).getId()))
                    {
                        markerSecond.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // The cast relies on this listener being registered only on ImageViews.
            ImageView imageView = (ImageView)view;
            Bitmap copiedBitmap = null;
            try
            {
                // The bitmap is captured only on the first event of a gesture, so later moves tint
                // a copy of the original rather than an already tinted image.
                if (savedBitmap == null)
                {
                    BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
                    if (drawable != null)
                    {
                        savedBitmap = drawable.getBitmap();
                    }
                }

                if (savedBitmap != null)
                {
                    // A mutable RGB_565 copy is painted over with the pressed colour, leaving the
                    // original untouched for restoring. A copy is made on every event, including
                    // release.
                    copiedBitmap = savedBitmap.copy(Bitmap.Config.RGB_565, true);

                    Canvas canvas = new Canvas(copiedBitmap);

                    Rect rect = new Rect(0, 0, copiedBitmap.getWidth(), copiedBitmap.getHeight());
                    Paint paint = new Paint();
                    paint.setColor(ContextCompat.getColor(view.getContext(), ColorResourceIds.thumbnailPressed));
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(rect, paint);
                }
            }
            catch (OutOfMemoryError e) {}

            // If the copy ran out of memory, copiedBitmap stays null and the touch goes on with no
            // tint.
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (copiedBitmap != null)
                    {
                        imageView.setImageBitmap(copiedBitmap);
                    }
                    break;

                // Release restores the original and reports the page. The page id is the image
                // view's tag as text, so an untagged view reports "null".
                case MotionEvent.ACTION_UP:
                    imageView.setImageBitmap(savedBitmap);
                    savedBitmap = null;

                    if (listener != null)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragmentId", 4354);
                        bundle.putString("pageId", String.valueOf(imageView.getTag()));
                        listener.onResult(bundle);
                    }
                    break;

                // Any other action, such as cancel, restores the original without reporting.
                default:
                    imageView.setImageBitmap(savedBitmap);
                    savedBitmap = null;
                    break;
            }
            // Returning true consumes every event, so the view keeps receiving the gesture through
            // to release.
            return true;
        }
    }
}
