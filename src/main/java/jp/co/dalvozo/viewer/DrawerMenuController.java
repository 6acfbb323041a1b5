/*
 * Builds the reader's side drawer menu and wraps the DrawerLayout that shows it. The constructor
 * reads a string array of section headers and keeps a section only when its ReaderSettings flag
 * allows it. It fills a header list and a matching list of item lists, which MenuAdapter flattens
 * into one ListView. Each item row's view gets its numeric menu id as the view id, so the click
 * listener passed in can tell entries apart. The other methods open, close and lock the right-hand
 * drawer through the DrawerLayout found once in the constructor.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.LayoutResIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class DrawerMenuController {
    /**
     * Immutable drawer entry: the numeric id later set on the row view, a drawable resource for
     * the icon, and the label text already resolved from resources.
     */
    private static class MenuItem2 {
        private final int id;
        private final int iconRes;
        private final String title;
        MenuItem2(int id, int iconRes, String title) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
        }
    }
    /**
     * Shows the sections as one flat list: for each section in order, a header row and then that
     * section's items. headers and items must share indexes; extra trailing lists in items are
     * never read, because the row table is built from headers.size().
     */
    private static class MenuAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<String> headers;
        private final List<List<MenuItem2>> items;
        // (セクション番号, セクション内の位置)。見出し行は位置が -1
        private final List<Pair<Integer, Integer>> rows;

        MenuAdapter(Context context, List<String> headers, List<List<MenuItem2>> items) {
            this.inflater = LayoutInflater.from(context);
            this.headers = headers;
            this.items = items;
            this.rows = new ArrayList<>();
            // Row table example: headers A and B with 2 and 1 items give
            // (0,-1),(0,0),(0,1),(1,-1),(1,0), so getCount is 5 and position 3 is header B.
            for (int i = 0; i < headers.size(); i++) {
                rows.add(new Pair<>(i, -1));
                List<MenuItem2> section = items.get(i);
                for (int j = 0; j < section.size(); j++) {
                    rows.add(new Pair<>(i, j));
                }
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            // Resolves a flat position through the row table: a header row returns its String
            // title and an item row returns its MenuItem2. The bind methods cast the result using
            // the same header check.
            Pair<Integer, Integer> pair = rows.get(i);
            if (isHeaderRow(pair)) {
                return headers.get(pair.first);
            }
            return items.get(pair.first).get(pair.second);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id; the menu's own ids are put on the row views instead
            // (see bindItemView).
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            // Type 0 is a header row and type 1 is a menu entry.
            if (isHeaderPosition(i)) {
                return 0;
            }
            return 1;
        }

        private boolean isHeaderPosition(int pos) {
            Pair<Integer, Integer> pair = rows.get(pos);
            return isHeaderRow(pair);
        }
        private boolean isHeaderRow(Pair<Integer, Integer> pair) {
            return -1 == pair.second;
        }

        @Override
        public boolean isEnabled(int i) {
            // Header rows report disabled, so ListView does not deliver clicks for them and the
            // item listener receives menu entries.
            if (isHeaderPosition(i)) {
                return false;
            }
            return super.isEnabled(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isHeaderRow(rows.get(position))) {
                return bindHeaderView(position, convertView, parent);
            }
            return bindItemView(position, convertView, parent);
        }

        private View bindHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            // A recycled view is reused only when its tag holds a HeaderViewHolder; an item row
            // view or a missing view causes a fresh header layout to be inflated.
            if (convertView != null && convertView.getTag() instanceof HeaderViewHolder) {
                holder = (HeaderViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(LayoutResIds.headerLayout, parent, false);
                holder = new HeaderViewHolder();
                holder.titleView = convertView.findViewById(ViewResourceIds.drawerHeaderTitle);
                convertView.setTag(holder);
            }
            String title = (String) getItem(position);
            holder.titleView.setText(title);
            return convertView;
        }

        private View bindItemView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView != null && convertView.getTag() instanceof ItemViewHolder) {
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(LayoutResIds.itemLayout, parent, false);
                holder = new ItemViewHolder();
                holder.icon = convertView.findViewById(ViewResourceIds.drawerItemIcon);
                holder.label = convertView.findViewById(ViewResourceIds.drawerItemLabel);
                convertView.setTag(holder);
            }

            MenuItem2 menuItem = (MenuItem2) getItem(position);
            holder.icon.setImageResource(menuItem.iconRes);
            holder.label.setText(menuItem.title);
            // Puts the menu id, for example 201, on the row so a click handler can read it from
            // the clicked view. Because rows are recycled, it is set again on every bind.
            convertView.setId(menuItem.id);
            return convertView;
        }

        private static class HeaderViewHolder {
            private TextView titleView;
        }
        private static class ItemViewHolder {
            private ImageView icon;
            private TextView label;
        }
    }
    /**
     * Drawer container looked up under rootView in the constructor; every open, close and lock
     * method acts on it.
     */
    private final DrawerLayout drawerLayout;

    public DrawerMenuController(View rootView, AdapterView.OnItemClickListener listener) {
        ReaderSettings settings = ReaderSettings.getInstance();

        drawerLayout = rootView.findViewById(ViewResourceIds.drawerLayout);

        ListView listView = rootView.findViewById(ViewResourceIds.drawerList);
        // Without the list view, no adapter or click listener is installed, but the drawer methods
        // below still use drawerLayout.
        if (listView != null) {
            List<String> headers = new ArrayList<>();
            List<List<MenuItem2>> items = new ArrayList<>();

            Context context = rootView.getContext();
            String[] headerIds = context.getResources().getStringArray(LayoutIds.drawerSections);
            System.currentTimeMillis();
            // The array index picks the section. A kept section breaks to the items.add below; a
            // skipped one continues past it, so headers and items stay index-aligned. Example:
            // with full screen off and two-page on, headers[0] is the array's second entry and
            // items[0] holds only item 301.
            for (int i = 0; i < headerIds.length; i++) {
                List<MenuItem2> section = new ArrayList<>();
                switch (i) {
                    case 0:
                        if (settings.isFullScreen()) {
                            headers.add(headerIds[i]);
                            section.add(new MenuItem2(201, DrawableIds.iconMenu201,
                                    context.getString(ResourceIdTable.labelMenu201)));
                            section.add(new MenuItem2(202, DrawableIds.iconMenu202,
                                    context.getString(ResourceIdTable.labelMenu202)));
                            section.add(new MenuItem2(203, DrawableIds.iconMenu203,
                                    context.getString(ResourceIdTable.labelMenu203)));
                            break;
                        }
                        // 無効なセクションは見出しも項目も追加しない
                        continue;
                    case 1:
                        if (settings.isTwoPage()) {
                            headers.add(headerIds[i]);
                            section.add(new MenuItem2(301, DrawableIds.iconMenu301,
                                    context.getString(ResourceIdTable.labelMenu301)));
                            break;
                        }
                        continue;
                    case 2:
                        if (settings.hasNotes()) {
                            headers.add(headerIds[i]);
                            section.add(new MenuItem2(401, DrawableIds.iconMenu401,
                                    context.getString(ResourceIdTable.labelMenu401)));
                            break;
                        }
                        continue;
                    case 3:
                        if (settings.isVerticalText()) {
                            headers.add(headerIds[i]);
                            section.add(new MenuItem2(101, DrawableIds.iconMenu101,
                                    context.getString(ResourceIdTable.labelMenu101)));
                            break;
                        }
                        continue;
                    case 4:
                        headers.add(headerIds[i]);
                        section.add(new MenuItem2(501, DrawableIds.iconMenu501,
                                context.getString(ResourceIdTable.labelMenu501)));
                        section.add(new MenuItem2(502, DrawableIds.iconMenu502,
                                context.getString(ResourceIdTable.labelMenu502)));
                        section.add(new MenuItem2(503, DrawableIds.iconMenu503,
                                context.getString(ResourceIdTable.labelMenu503)));
                        // Item 504 uses the same setting as section 0 and is listed only in
                        // full-screen mode.
                        if (settings.isFullScreen()) {
                            section.add(new MenuItem2(504, DrawableIds.iconMenu504,
                                    context.getString(ResourceIdTable.labelMenu504)));
                        }
                        break;
                    case 5:
                        headers.add(headerIds[i]);
                        section.add(new MenuItem2(601, DrawableIds.iconMenu601,
                                context.getString(ResourceIdTable.labelMenu601)));
                        break;
                    case 6:
                        headers.add(headerIds[i]);
                        section.add(new MenuItem2(701, DrawableIds.iconMenu701,
                                context.getString(ResourceIdTable.labelMenu701)));
                        section.add(new MenuItem2(702, DrawableIds.iconMenu702,
                                context.getString(ResourceIdTable.labelMenu702)));
                        break;
                    // Indexes past 6 add an empty item list with no header. They come after every
                    // real section and the adapter stops at headers.size(), so they produce no
                    // rows.
                    default:
                        break;
                }
                items.add(section);
            }

            listView.setAdapter(new MenuAdapter(context, headers, items));
            listView.setOnItemClickListener(listener);
        }
    }

    /**
     * closeDrawers closes every drawer in the layout, not only the right-hand one.
     */
    public void close() {
        drawerLayout.closeDrawers();
    }

    /**
     * True while the right-edge drawer is at least partly on screen, so it is also true while the
     * drawer slides open or shut.
     */
    public boolean isOpen() {
        return drawerLayout.isDrawerVisible(Gravity.RIGHT);
    }

    /**
     * Freezes the drawer in the state isOpen reports: visible becomes locked open and hidden
     * becomes locked closed. unlockDrawer or setLockMode lets the user swipe it again.
     */
    public void toggleLockMode() {
        int setTo;
        if (isOpen()) {
            setTo = DrawerLayout.LOCK_MODE_LOCKED_OPEN;
        } else {
            setTo = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        }
        drawerLayout.setDrawerLockMode(setTo);
    }

    public void open() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * lockMode takes a DrawerLayout LOCK_MODE_* constant and applies it to every drawer in the
     * layout.
     */
    public void setLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
