/*
 * Lists search hits as rows, each showing the thumbnail of the hit's page (one image or a pair)
 * beside the hit text, with its prefix and suffix styled apart. The fragment appends
 * HighlightItems with addItems, sets sizes with setImageSize, then notifies. bind resolves each
 * hit's page to images through the reader and stores the hit's SearchItem as the row's tag. A tap
 * reads that tag back and passes it to the listener in a Bundle.
 */
package thumbnail;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.search.HighlightItem;
import app.search.SearchItem;

import app.bitmap.BookReader;

import app.book.BookInfo;

import app.util.LayoutUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.StyleResourceIds;
import jp.co.dalvozo.library.ReaderSettings;

class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultHolder>
{
    /**
     * Taken from the ReaderSettings singleton at construction, together with readingDirection, so
     * later changes are not seen.
     */
    private final BookReader imageSource;
    private final int readingDirection;
    private final ArrayList<HighlightItem> items;

    /**
     * One span instance per style is created once and reused for every row's text.
     */
    private final TextAppearanceSpan primarySpan;
    private final TextAppearanceSpan prefixSpan;
    private final TextAppearanceSpan suffixSpan;

    private final LayoutUtils.BundleCallback listener;
    private int imageWidth;
    private int imageHeight;

    SearchResultAdapter(Context context, LayoutUtils.BundleCallback listener)
    {
        ReaderSettings settings = ReaderSettings.getInstance();
        imageSource = settings.getEngineSettingsOwner();
        readingDirection = settings.getEngineSettingsOwner().getSideIndex();

        primarySpan = new TextAppearanceSpan(context, StyleResourceIds.searchResultTextMain);
        prefixSpan = new TextAppearanceSpan(context, StyleResourceIds.searchResultTextSub);
        suffixSpan = new TextAppearanceSpan(context, StyleResourceIds.searchResultTextSub);

        this.listener = listener;
        items = new ArrayList<>();
    }

    /**
     * ArrayList.get throws for a position outside the list, so the item count must match what
     * RecyclerView was last told.
     */
    private HighlightItem itemAt(int position)
    {
        return items.get(position);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ResultHolder holder, int position)
    {
        holder.bind(position);
    }

    public void clearItems()
    {
        items.clear();
    }

    public void setImageSize(int width, int height)
    {
        imageWidth = width;
        imageHeight = height;
    }

    @NonNull
    @Override
    public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(LayoutResourceIds.searchResultItem, parent, false);
        return new ResultHolder(itemView);
    }

    /**
     * Appends without notifying, so the fragment's refresh has to follow.
     */
    public void addItems(ArrayList<HighlightItem> items)
    {
        this.items.addAll(items);
    }

    @Override
    public void onViewRecycled(@NonNull ResultHolder holder)
    {
        // Clears a row before reuse so that images, text and background from a previous hit are
        // not shown.
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    public class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView thumbnail;
        private LinearLayout pairLayout;
        private ImageView leftThumb;
        private ImageView rightThumb;
        private TextView titleView;

        public ResultHolder(View itemView)
        {
            super(itemView);
            // The whole row is the click target; onClick depends on bind having set its tag.
            itemView.setOnClickListener(this);

            thumbnail = itemView.findViewById(ViewResourceIds.thumbnailImage);
            pairLayout = itemView.findViewById(ViewResourceIds.thumbnailPairLayout);
            leftThumb = itemView.findViewById(ViewResourceIds.thumbnailPairImageFirst);
            rightThumb = itemView.findViewById(ViewResourceIds.thumbnailPairImageSecond);

            titleView = itemView.findViewById(ViewResourceIds.searchResultText);

            resetViews();
        }

        public void resetViews()
        {
            // The background goes back to the searchResultBackground colour on every reset.
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), ColorResourceIds.searchResultBackground));

            thumbnail.setImageDrawable(null);
            thumbnail.setVisibility(View.GONE);

            leftThumb.setImageDrawable(null);
            rightThumb.setImageDrawable(null);
            pairLayout.setVisibility(View.GONE);

            titleView.setText(null);
        }

        public void bind(int position)
        {
            HighlightItem item = SearchResultAdapter.this.itemAt(position);

            // set image
            int pageIndex = imageSource.getPageIndex(item.getSearchItem().getPage());
            // The reader turns the hit's page into a page index and then into images. A null list
            // leaves the row with text only.
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> images = imageSource.getPageItems(pageIndex);
            if (images != null)
            {
                int itemCount = images.size();
                if (itemCount == 1)
                {
                    thumbnail.setVisibility(View.VISIBLE);
                    LayoutUtils.loadImage(images.get(0).getId(), thumbnail, imageWidth, imageHeight);
                }
                else if (itemCount == 2)
                {
                    pairLayout.setVisibility(View.VISIBLE);
                    // With readingDirection 1, the first image goes into the right slot so the
                    // pair reads the other way.
                    if (readingDirection == 1)
                    {
                        LayoutUtils.loadImage(images.get(0).getId(), rightThumb, imageWidth, imageHeight);
                        LayoutUtils.loadImage(images.get(1).getId(), leftThumb, imageWidth, imageHeight);
                    }
                    else
                    {
                        LayoutUtils.loadImage(images.get(0).getId(), leftThumb, imageWidth, imageHeight);
                        LayoutUtils.loadImage(images.get(1).getId(), rightThumb, imageWidth, imageHeight);
                    }
                }
            }

            // set result text
            SpannableStringBuilder text = new SpannableStringBuilder();
            // Prefix and suffix are added only when non-empty, while the matched text is always
            // appended. Example: prefix "ab", text "cd" and suffix "ef" give spans over [0,2),
            // [2,4) and [4,6).
            if (!TextUtils.isEmpty(item.getPrefix()))
            {
                int start = text.length();
                text.append(item.getPrefix());
                text.setSpan(prefixSpan, start, text.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int start = text.length();
            text.append(item.getText());
            // Span bounds are taken before and after each append, so each style covers exactly its
            // own piece.
            text.setSpan(primarySpan, start, text.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (!TextUtils.isEmpty(item.getSuffix()))
            {
                start = text.length();
                text.append(item.getSuffix());
                text.setSpan(suffixSpan, start, text.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            titleView.setText(text);

            // set tag
            itemView.setTag(item.getSearchItem());
        }

        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 4353);
                // The tag is the SearchItem stored by bind; it is sent as a Serializable under
                // "documentState".
                bundle.putSerializable("documentState", (SearchItem)v.getTag());
                listener.onResult(bundle);
            }
        }
    }
}
