/*
 * Collects the reader's valid page marks from the cache database, one query per issue in the
 * store, and shows them as a grid of cells with cover and title. The list field is shared: refresh
 * rebuilds it, and the adapter made in onCreateView reads it on each bind. Because onResume calls
 * refresh, marks added in the viewer appear when the fragment returns. updateLayout only stores
 * values: columns apply at the next refresh, and imageWidth only to cells created after that.
 */
package bookmarks;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.Issue;
import app.navigation.ArticleNavigator;
import app.store.AppStore;
import app.store.Bookmark;
import cache.CacheDatabase;
import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * The pages bookmarked in the viewer, over all issues of the catalog: each cell shows the issue's
 * cover, its title and the page; a tap opens the viewer at that page (navigation 33).
 */
public class BookmarksFragment extends Fragment {
    /**
     * Filled only by refresh and read by the adapter; grid order is the issue order of the store,
     * then the cursor's row order.
     */
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private RecyclerView listView;
    private int columns = 2;
    private int imageWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    /**
     * Nothing is redrawn here; call refresh afterwards for the new column count to show.
     */
    public void updateLayout(int columns, int imageWidth) {
        this.columns = columns;
        this.imageWidth = imageWidth;
    }

    /** Reads the bookmarks again and lays the grid out with the current columns. */
    public void refresh() {
        // The list is rebuilt from scratch each time, so a mark removed in the database disappears
        // and none is listed twice.
        bookmarks.clear();
        for (Issue issue : AppStore.getInstance().getIssues()) {
            // The cursor is opened per issue and closed by try-with-resources even when a column
            // lookup throws.
            try (Cursor cursor = CacheDatabase.getBookmarkDao(requireContext()).queryByContentId(issue.getIssueId())) {
                while (cursor.moveToNext()) {
                    // Type 0 is the page the viewer was left at; the reader's own marks are type 1 while valid.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("_type")) != 1
                            || cursor.getInt(cursor.getColumnIndexOrThrow("_validity")) != 1) {
                        continue;
                    }
                    Bookmark bookmark = new Bookmark();
                    bookmark.setContentId(issue.getIssueId());
                    bookmark.setPageId(cursor.getString(cursor.getColumnIndexOrThrow("_page_id")));
                    bookmark.setPageNumber(cursor.getInt(cursor.getColumnIndexOrThrow("_page_number")));
                    bookmarks.add(bookmark);
                }
            }
        }
        // Before onCreateView, listView is null: the list is still filled and is shown once the
        // view exists and onResume refreshes again.
        if (listView != null) {
            // A new layout manager is set each time, as this is how a changed column count reaches
            // the grid.
            listView.setLayoutManager(new GridLayoutManager(getContext(), columns));
            // The whole list was replaced, so the adapter is told that every item may have
            // changed.
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new RecyclerView(requireContext());
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LinearLayout cell = new LinearLayout(parent.getContext());
                cell.setOrientation(LinearLayout.VERTICAL);
                // The image width is read when the cell is created, so recycled cells keep the
                // width that was current then.
                cell.addView(new ImageView(parent.getContext()), imageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                cell.addView(new TextView(parent.getContext()));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Bookmark bookmark = bookmarks.get(position);
                Issue issue = AppStore.getInstance().getIssue(bookmark.getContentId());
                LinearLayout cell = (LinearLayout) holder.itemView;
                AppApplication.getImageLoader().load(issue.getCoverUrl(), issue.getPublishDate(), (ImageView) cell.getChildAt(0));
                ((TextView) cell.getChildAt(1)).setText(issue.getTitle() + " p." + bookmark.getPageNumber());
                // The listener captures this binding's bookmark; rebinding the cell to another
                // position replaces it.
                cell.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    args.putString("issueId", bookmark.getContentId());
                    args.putString("pageId", bookmark.getPageId());
                    ((ArticleNavigator) requireActivity()).onNavigate(33, args);
                });
            }

            @Override
            public int getItemCount() {
                return bookmarks.size();
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
}
