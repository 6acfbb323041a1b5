/*
 * Lists table-of-contents entries in a RecyclerView, one row per TocItem from the list given at
 * construction. Binding a row sets its title and colors and puts one fixed-width colored strip in
 * front of it for each ancestor, walking parent ids through the BookReader taken from
 * ReaderSettings. Those strips build up in indentLayout and are cleared only in onViewRecycled,
 * which rebuilds the layout around the title view. A tap on a row sends a tap event, then passes
 * the callback a Bundle holding a fragment id and the row's page.
 */
package app.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.ActionDispatcher;
import app.bitmap.BookReader;
import app.book.BookMetadata;
import app.util.DrawableUtils;
import app.util.LayoutUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.DimenResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

class OutlineAdapter extends RecyclerView.Adapter<OutlineAdapter.OutlineHolder> {
    /**
     * Holds one row's views; the whole row is the click target, and its tag carries the page value
     * that onClick reads back.
     */
    public class OutlineHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout indentLayout;
        public TextView titleView;
        /**
         * This is indentLayout's background as inflated, captured before any bind, so a reused
         * holder that an earlier row tinted can be returned to it.
         */
        private final Drawable defaultBackground;

        public OutlineHolder(View mainView) {
            super(mainView);
            mainView.setOnClickListener(this);
            indentLayout = mainView.findViewById(ViewResourceIds.indentLayout);
            titleView = mainView.findViewById(ViewResourceIds.tocTitle);
            defaultBackground = indentLayout.getBackground();
        }

        public void bindItem(int position) {
            BookMetadata.TableOfContents.TocItem data = getItem(position);
            // The page is kept as the view tag; onClick turns it back into a string with
            // String.valueOf.
            itemView.setTag(data.getPage());
            if (!TextUtils.isEmpty(data.getParentId())) {
                // one colored indent strip per ancestor, nearest parent ending up rightmost
                BookMetadata.TableOfContents.TocItem parentItem = library.getInfoById(data.getParentId());
                while (parentItem != null) {
                    View indentView = new TextView(itemView.getContext());
                    // Index 0 puts each more distant ancestor in front of the strips added before
                    // it. Every strip shares itemParams, tocIndentWidth pixels wide and as tall as
                    // the layout.
                    indentLayout.addView(indentView, 0, itemParams);
                    indentView.setBackgroundColor(DrawableUtils.parseColorName(parentItem.getBackgroundColor()));
                    // The walk ends when getInfoById returns null for the next parent id. Example:
                    // an entry with parent P and grandparent G gets strip P first, then G in front
                    // of it, giving G, P, title.
                    parentItem = library.getInfoById(parentItem.getParentId());
                }
            }
            // With no background color the layout gets back the background it was inflated with.
            if (!TextUtils.isEmpty(data.getBackgroundColor())) {
                indentLayout.setBackgroundColor(DrawableUtils.parseColorName(data.getBackgroundColor()));
            } else {
                indentLayout.setBackground(defaultBackground);
            }
            titleView.setText(data.getTitle());
            if (!TextUtils.isEmpty(data.getColor())) {
                titleView.setTextColor(DrawableUtils.parseColorName(data.getColor()));
            } else {
                // The fallback color is needed because a reused holder may still carry the text
                // color of an earlier row.
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), ColorResourceIds.tocTitleText));
            }
        }

        public void onClick(View view) {
            // This is the tag set in bindItem; if no tag was set, String.valueOf yields the text
            // "null".
            String pageId = String.valueOf(view.getTag());
            ActionDispatcher.sendTapEvent(view.getContext(), 0x32, pageId);
            Bundle args = new Bundle();
            args.putInt("fragmentId", 4098);
            args.putString("pageId", pageId);
            // The receiver picks what to open from the fragmentId and pageId keys.
            listener.onResult(args);
        }
    }

    private final LayoutUtils.BundleCallback listener;
    private final LinearLayout.LayoutParams itemParams;
    /**
     * The BookReader is fetched once, when the adapter is created, and every parent lookup in
     * bindItem uses it.
     */
    private final BookReader library = ReaderSettings.getInstance().getEngineSettingsOwner();
    private final ArrayList<BookMetadata.TableOfContents.TocItem> items;

    OutlineAdapter(Context context, ArrayList<BookMetadata.TableOfContents.TocItem> items, LayoutUtils.BundleCallback callback) {
        // The indent width is read once, and all strips share the resulting LayoutParams.
        int dimension = context.getResources().getDimensionPixelSize(DimenResourceIds.tocIndentWidth);
        this.itemParams  = new LinearLayout.LayoutParams(dimension, LinearLayout.LayoutParams.MATCH_PARENT);

        // The list is kept as given, not copied; getItem and getItemCount read it directly.
        this.items = items;
        this.listener = callback;
    }

    private BookMetadata.TableOfContents.TocItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public OutlineAdapter.OutlineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutResourceIds.tocItem, parent, false);
        OutlineAdapter.OutlineHolder vh = new OutlineAdapter.OutlineHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(OutlineAdapter.OutlineHolder holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(OutlineAdapter.OutlineHolder holder) {
        // Removing every child drops the ancestor strips added in bindItem. titleView is then
        // added back as the only child, so the next bind starts from the title alone.
        holder.indentLayout.removeAllViews();
        holder.indentLayout.addView(holder.titleView);

        super.onViewRecycled(holder);
    }
}
