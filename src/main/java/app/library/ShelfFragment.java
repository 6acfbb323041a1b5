/*
 * Shows the pages PageStore reports as valid for the current content in a vertical grid, or an
 * empty-state view when there are none. onCreateView builds the adapter and GridLayoutManager and
 * applies the column layout before attaching the adapter, which needs columns set. If the host
 * activity implements BundleCallback, it becomes the tap callback. The host can then call refresh
 * to rebind or applyLayout to change columns.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DisplayUtils;
import app.util.LayoutUtils;

import cache.PageStore;

import java.util.ArrayList;

import jp.co.dalvozo.library.DimenResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class ShelfFragment extends Fragment {
    private BookShelfAdapter adapter;
    private LayoutUtils.BundleCallback clickListener;
    private GridLayoutManager layoutManager;

    public static ShelfFragment newInstance(Bundle args) {
        ShelfFragment fragment = new ShelfFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter stays null before onCreateView and whenever the empty view was shown, so this
     * does nothing then.
     */
    public void refresh() {
        BookShelfAdapter adapter2 = this.adapter;
        if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
        }
    }

    /**
     * Changes span count and adapter sizes without rebinding; refresh makes the adapter recompute
     * its count and mirrored positions.
     */
    public void applyLayout(int columns, int imageWidth) {
        GridLayoutManager layoutManager2 = this.layoutManager;
        if (layoutManager2 != null) {
            layoutManager2.setSpanCount(columns);
        }
        BookShelfAdapter adapter2 = this.adapter;
        if (adapter2 != null) {
            int spacing = getResources().getDimensionPixelSize(DimenResourceIds.shelfSpacing);
            adapter2.setGridConfig(columns, imageWidth, spacing);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Left null when the host does not implement the callback; the adapter receives whatever
        // is stored here.
        if (context instanceof LayoutUtils.BundleCallback) {
            this.clickListener = (LayoutUtils.BundleCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String bookId = ReaderSettings.getInstance().getContentId();
        ArrayList<Integer> bookIds = PageStore.getValidPageIds(getActivity().getApplicationContext(), bookId);
        // With no valid pages, the grid, adapter and layout manager are never created.
        if (bookIds.size() == 0) {
            View view = inflater.inflate(LayoutResourceIds.emptyView, container, false);
            ((TextView) view.findViewById(ViewResourceIds.emptyTitle)).setText(ResourceIdTable.emptyTitle);
            ((TextView) view.findViewById(ViewResourceIds.emptyMessage)).setText(ResourceIdTable.emptyMessage);
            ((ImageView) view.findViewById(ViewResourceIds.emptyIcon)).setImageResource(DrawableResourceIds.emptyIcon);
            return view;
        }
        View view = inflater.inflate(LayoutResourceIds.shelfList, container, false);
        // Id to highlight; Bundle.getInt gives 0 when the argument is absent.
        int highlightedId = getArguments().getInt("position");
        // Written fully qualified because the simple name LayoutUtils refers to the app.util class
        // imported above.
        int columns = app.base.LayoutUtils.columnCount(getResources().getConfiguration());
        int imageWidth = LayoutUtils.computeImageWidth(getActivity(), columns);
        this.adapter = new BookShelfAdapter(bookIds, highlightedId, this.clickListener);
        this.layoutManager = new GridLayoutManager(getActivity().getBaseContext(), columns);
        // 1 is RecyclerView's vertical orientation.
        this.layoutManager.setOrientation(1);
        this.layoutManager.setReverseLayout(false);
        // Must run before setAdapter so the adapter has its column count before the list asks for
        // items.
        applyLayout(columns, imageWidth);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewResourceIds.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(this.layoutManager);
        return view;
    }
}
