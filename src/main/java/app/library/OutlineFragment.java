/*
 * Shows the book's table of contents, reading the entries from the BookReader held by
 * ReaderSettings. An empty list gives a layout with a message instead of a list. Otherwise it
 * builds a vertical RecyclerView with an OutlineAdapter, and taps go to the host activity when
 * that activity implements the bundle callback.
 */
package app.library;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bitmap.BookReader;
import app.book.BookMetadata;
import app.util.LayoutUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class OutlineFragment extends Fragment {

    /**
     * This is set in onAttach only when the host context implements the callback; otherwise it
     * stays null and is handed to the adapter as it is.
     */
    private LayoutUtils.BundleCallback listener;

    /**
     * The fragment takes no arguments; everything it shows is read from ReaderSettings when the
     * view is created.
     */
    public static OutlineFragment newInstance() {
        OutlineFragment fragment = new OutlineFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LayoutUtils.BundleCallback) {
            listener = (LayoutUtils.BundleCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is read on every onCreateView, so a recreated view shows the current entries.
        BookReader settings = ReaderSettings.getInstance().getEngineSettingsOwner();
        ArrayList<BookMetadata.TableOfContents.TocItem> items = settings.getInfoList();

        View view;

        if (items.size() == 0) {
            view = inflater.inflate(LayoutResourceIds.emptyOutline, container, false);

            TextView emptyView = view.findViewById(ViewResourceIds.emptyMessage);
            emptyView.setText(ResourceIdTable.noOutlineMessage);
        } else {
            view = inflater.inflate(LayoutResourceIds.recyclerList, container, false);

            RecyclerView listView = view.findViewById(ViewResourceIds.recyclerView);
            // setHasFixedSize tells RecyclerView that changes to the items don't change the list's
            // own size.
            listView.setHasFixedSize(true);
            listView.setItemAnimator(new DefaultItemAnimator());

            // getActivity() is used here, so this runs only while the fragment is attached. The
            // adapter reads the indent width from this context's resources.
            OutlineAdapter adapter = new OutlineAdapter(getActivity().getBaseContext(), items, listener);
            listView.setAdapter(adapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManager.setReverseLayout(false);

            listView.setLayoutManager(layoutManager);
        }

        return view;
    }
}
