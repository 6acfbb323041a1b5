/*
 * Builds a sectioned list of the text annotations saved for the book: one header row per section,
 * followed by that section's annotations. The constructor walks every section the BookReader
 * reports and loads its annotation sheet. It tags each annotation with the id of the page image
 * under it and with the section id, and keeps a section only when it holds at least one
 * annotation. Headers and annotations use separate view types and holders, and tapping an
 * annotation reports its image id through the callback. Thumbnails are requested at the size last
 * given to setThumbSize, which is zero until that is called.
 */
package app.library;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import annotation.input.AnnotationDefaults;
import annotation.input.InputSheet;
import annotation.input.TextAnnotation;

import app.analytics.ActionDispatcher;
import app.book.BookInfo;
import app.util.LayoutUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

class ShelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One list entry, either a header with a title or an annotation; isHeader tells which field is
     * filled.
     */
    protected static class Row {
        public boolean isHeader;
        private String title;
        private TextAnnotation entry;

        public Row(String title) {
            this.isHeader = true;
            this.title = title;
        }

        public Row(TextAnnotation entry) {
            this.isHeader = false;
            this.entry = entry;
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView headerView;

        public HeaderHolder(View mainView) {
            super(mainView);
            headerView = mainView.findViewById(ViewResourceIds.header);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView coverView;
        private ImageView badgeView;
        private TextView titleView;
        private TextView subtitleView;

        public ItemHolder(View mainView) {
            super(mainView);

            mainView.setOnClickListener(this);
            coverView = mainView.findViewById(ViewResourceIds.thumbnail);
            badgeView = mainView.findViewById(ViewResourceIds.badge);
            titleView = mainView.findViewById(ViewResourceIds.title);
            subtitleView = mainView.findViewById(ViewResourceIds.subtitle);
        }

        public void clear() {
            coverView.setImageDrawable(null);
        }

        public void bind(TextAnnotation data) {
            // The constructor set the label to the id of the page image under the annotation, so
            // the cover shows that page.
            LayoutUtils.loadImage(data.getLabel(), coverView, thumbWidth, thumbHeight);

            badgeView.setImageResource(data.getIconResId());
            // The first line shows the annotation's date text and the second its text, with
            // newlines replaced.
            titleView.setText(data.getDateText(titleView.getContext()));
            subtitleView.setText(StringUtils.replaceNewlines(data.getText()));

            // The tag repeats the image id so onClick can send it as the page id.
            itemView.setTag(data.getLabel());
        }

        public void onClick(View view) {
            // Taps do nothing when the host supplied no callback.
            if (listener != null) {
                String pageId = String.valueOf(view.getTag());
                ActionDispatcher.sendTapEvent(view.getContext(), 0x31, pageId);
                Bundle args = new Bundle();
                args.putInt("fragmentId", 4100);
                args.putString("pageId", pageId);
                listener.onResult(args);
            }
        }
    }

    private final List<Row> rows = new ArrayList<Row>();
    private final LayoutUtils.BundleCallback listener;
    private int thumbWidth;
    private int thumbHeight;

    ShelfAdapter(Context context, ArrayList<TextAnnotation> dataList, LayoutUtils.BundleCallback callback) {
        // A scratch list reused for each section: it is cleared, filled with a header and the
        // section's annotations, then copied into rows.
        ArrayList<Row> sorted = new ArrayList<>();
        ReaderSettings settings = ReaderSettings.getInstance();
        AnnotationDefaults defaults = AnnotationDefaults.getInstance();
        Collection<BookInfo.PageInfo> sectionList = settings.getEngineSettingsOwner().getSectionMap().values();

        // Sections are visited in the iteration order of the section map's values, and that order
        // sets the order of the rows.
        for (BookInfo.PageInfo section : sectionList) {
            InputSheet sheet = defaults.loadSheet(context, section.getId());
            // A section with no saved sheet gets neither a header nor any rows.
            if (sheet == null) {
                continue;
            }

            sorted.clear();

            String title = settings.getEngineSettingsOwner().getPageLabel(context, section.getIndex(), true, " - ");
            // The header goes in first, so each section's annotations follow its title.
            sorted.add(new Row(title));

            ArrayList<TextAnnotation> items = sheet.getCommentDataList();
            for (TextAnnotation item : items) {
                // attach the annotation to the page image it lies on
                for (BookInfo.PageInfo.PageSpread.PageImage image : section.getImages()) {
                    // An annotation belongs to the first image whose rectangle contains its
                    // top-left corner. If no image does, its label and description are left
                    // unchanged.
                    if (image.getRect().contains(item.getRect().left, item.getRect().top)) {
                        item.setLabel(image.getId());
                        item.setDescription(section.getId());
                        break;
                    }
                }

                sorted.add(new Row(item));
            }

            // sections holding only their header are left out
            if (sorted.size() > 1) {
                this.rows.addAll(sorted);
            }
        }

        // The callback may be null; ItemHolder checks for that before using it.
        this.listener = callback;
    }

    private Row getRow(int position) {
        return rows.get(position);
    }

    public void setThumbSize(int width, int height) {
        this.thumbWidth = width;
        this.thumbHeight = height;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        Row row = getRow(position);
        // View type 0 marks headers and 1 marks annotations; onCreateViewHolder and
        // onBindViewHolder rely on the same values.
        return row.isHeader ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = getRow(position);
        if (getItemViewType(position) == 0) {
            HeaderHolder vh = (HeaderHolder)holder;
            vh.headerView.setText(row.title);
        } else {
            // This cast matches because onCreateViewHolder built the holder from the same view
            // type.
            ItemHolder vh = (ItemHolder)holder;
            vh.bind(row.entry);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResourceIds.commentHeader, parent, false);
            return new HeaderHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResourceIds.commentItem, parent, false);
            return new ItemHolder(view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only annotation holders have an image to clear; header holders are left as they are.
        if (holder instanceof ItemHolder) {
            ((ItemHolder)holder).clear();
        }

        super.onViewRecycled(holder);
    }
}
