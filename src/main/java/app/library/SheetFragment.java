/*
 * Shows a grid of a book's sheets, with the count and the current sheet taken from the
 * "sheetCount" and "position" arguments, and scrolls so the current sheet is in view. Taps go to
 * the host activity when it implements BundleCallback. applyLayout lets the host change columns
 * and cell width later. onCreateView calls it too, once the manager and adapter exist, so the
 * first layout and later changes take the same path.
 */
package app.library;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LayoutUtils;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

/**
 * The navigation screen's grid of every sheet of the book, opened at the current sheet; a tap
 * on a sheet goes back with it.
 */
public class SheetFragment extends Fragment {
    private PageGridAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * This stays null when the activity lacks the interface, and is passed to the adapter as it
     * is.
     */
    private LayoutUtils.BundleCallback clickListener;

    public static SheetFragment newInstance(Bundle args) {
        SheetFragment fragment = new SheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void refresh() {
        // Before onCreateView there is no adapter, and the call does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Lays the grid out in {@code columns} columns of cells {@code imageWidth} wide. */
    public void applyLayout(int columns, int imageWidth) {
        // Both fields are null before onCreateView, so an early call changes nothing.
        if (layoutManager != null) {
            layoutManager.setSpanCount(columns);
        }
        if (adapter != null) {
            adapter.setLayout(columns, imageWidth, imageWidth);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LayoutUtils.BundleCallback) {
            clickListener = (LayoutUtils.BundleCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResourceIds.shelfList, container, false);
        int position = getArguments().getInt("position");
        // The column count comes from the app.base LayoutUtils, and the image width from the
        // imported LayoutUtils of the same name.
        int columns = app.base.LayoutUtils.columnCount(getResources().getConfiguration());
        adapter = new PageGridAdapter(getArguments().getInt("sheetCount"), position, clickListener);
        layoutManager = new GridLayoutManager(getActivity(), columns);
        // Runs after both fields are assigned, so it sets the span count and the adapter's layout
        // at once.
        applyLayout(columns, LayoutUtils.computeImageWidth(getActivity(), columns));
        RecyclerView recyclerView = view.findViewById(ViewResourceIds.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Brings the current sheet into view as the grid opens.
        recyclerView.scrollToPosition(position);
        return view;
    }
}
