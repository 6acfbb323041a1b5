/*
 * Shows the book's text annotations, or a placeholder layout with a title, message and icon when
 * the book has none. onCreateView first gathers every annotation from the sheets of all sections,
 * tagging each with its page image and section id, and uses the result to choose which layout to
 * inflate. When annotations exist, it builds a ShelfAdapter, sizes its thumbnails through
 * updateLayout and attaches it to a vertical RecyclerView. refresh and updateLayout act on that
 * adapter and do nothing before it exists or while the placeholder is shown.
 */
package app.library;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import annotation.input.AnnotationDefaults;
import annotation.input.InputSheet;
import annotation.input.TextAnnotation;

import app.book.BookInfo;
import app.util.DisplayUtils;
import app.util.LayoutUtils;

import java.util.ArrayList;
import java.util.Collection;

import jp.co.dalvozo.library.DimenResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class ShelfFragment2 extends Fragment {
    /**
     * Null until onCreateView finds annotations; refresh and updateLayout check for that.
     */
    private ShelfAdapter adapter;
    private LayoutUtils.BundleCallback listener;

    public static ShelfFragment2 newInstance() {
        ShelfFragment2 fragment = new ShelfFragment2();

        return fragment;
    }

    public void refresh() {
        if (adapter != null) {
            // This rebinds the rows the adapter already holds; its constructor built them once,
            // and no sheets are loaded again here.
            adapter.notifyDataSetChanged();
        }
    }

    public void updateLayout(int columns) {
        if (adapter != null) {
            int height = getResources().getDimensionPixelSize(DimenResourceIds.thumbnailHeight);
            // The columns value is passed as the thumbnail width, and the thumbnailHeight
            // dimension as the height.
            adapter.setThumbSize(columns, height);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity becomes the tap callback only if it implements the callback; otherwise
        // listener stays null and ShelfAdapter ignores taps.
        if (context instanceof LayoutUtils.BundleCallback) {
            listener = (LayoutUtils.BundleCallback)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnnotationDefaults defaults = AnnotationDefaults.getInstance();
        ArrayList<TextAnnotation> items = new ArrayList<>();
        ReaderSettings settings = ReaderSettings.getInstance();
        Collection<BookInfo.PageInfo> sectionList = settings.getEngineSettingsOwner().getSectionMap().values();

        for (BookInfo.PageInfo section : sectionList) {
            // Each sheet is loaded with the application context; a section without a sheet adds
            // nothing to items.
            InputSheet sheet = defaults.loadSheet(getActivity().getApplicationContext(), section.getId());
            if (sheet == null) {
                continue;
            }

            ArrayList<TextAnnotation> dataList = sheet.getCommentDataList();
            for(TextAnnotation item : dataList) {
                // attach the annotation to the page image it lies on
                for (BookInfo.PageInfo.PageSpread.PageImage image : section.getImages()) {
                    // This uses the same top-left containment test as ShelfAdapter, and the first
                    // matching image wins.
                    if (image.getRect().contains(item.getRect().left, item.getRect().top)) {
                        item.setLabel(image.getId());
                        item.setDescription(section.getId());
                        break;
                    }
                }

                items.add(item);
            }
        }

        View view;

        if (items.size() == 0) {
            view = inflater.inflate(LayoutResourceIds.emptyComments, container, false);

            TextView titleView = view.findViewById(ViewResourceIds.title);
            TextView messageView = view.findViewById(ViewResourceIds.message);

            ImageView iconView = view.findViewById(ViewResourceIds.icon);

            titleView.setText(ResourceIdTable.noCommentsTitle);
            messageView.setText(ResourceIdTable.noCommentsMessage);

            iconView.setImageResource(DrawableResourceIds.noCommentsIcon);
        } else {
            view = inflater.inflate(LayoutResourceIds.recyclerList, container, false);

            int screenType = DisplayUtils.getScreenType(this.getResources().getConfiguration());
            // The value computeImageWidth returns for this screen type, stored as columns, becomes
            // the thumbnail width through updateLayout.
            int columns = LayoutUtils.computeImageWidth(getActivity(), screenType);

            adapter = new ShelfAdapter(getActivity().getBaseContext(), items, listener);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManager.setReverseLayout(false);

            // updateLayout must come after the adapter is assigned, because it skips its work
            // while adapter is null. It also has to run before the list binds any row.
            updateLayout(columns);

            RecyclerView listView = view.findViewById(ViewResourceIds.recyclerView);
            listView.setHasFixedSize(true);
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(adapter);
            listView.setLayoutManager(layoutManager);
        }

        return view;
    }
}
