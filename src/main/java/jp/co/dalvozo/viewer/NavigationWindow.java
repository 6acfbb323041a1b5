package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.bitmap.BookReader;
import jp.co.dalvozo.library.ReaderSettings;

/**
 * A window listing the book's pages by label, opened at a page; picking one goes there and
 * closes the window, and a tap beside the list closes it.
 */
public class NavigationWindow extends RelativeLayout {

    private final ListView list;
    private NavigationWindowListener listener;

    public NavigationWindow(Context context) {
        super(context);
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setOnClickListener(v -> listener.onClose());
        list = new ListView(context);
        list.setBackgroundColor(Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(list, params);
        list.setOnItemClickListener((parent, view, position, id) -> {
            listener.onPageSelected(position);
            listener.onClose();
        });
    }

    public void setNavigationWindowEventListener(NavigationWindowListener listener) {
        this.listener = listener;
    }

    /** Shows the pages, scrolled to the given page id, or else to the first page of the sheet. */
    public void show(int sheetNumber, String pageId) {
        BookReader reader = ReaderSettings.getInstance().getEngineSettingsOwner();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < reader.getPageCount(); i++) {
            labels.add(reader.getPageLabel(getContext(), i, false, " - "));
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        int position = reader.hasItem(pageId) ? reader.getPageNumberById(pageId) : reader.toPageIndex(sheetNumber, true);
        list.setSelection(Math.max(position, 0));
        setVisibility(View.VISIBLE);
    }

    public void release() {
        list.setAdapter(null);
    }
}
