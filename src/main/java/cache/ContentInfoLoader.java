/*
 * Reads every bookmark row stored for one content id and copies it into a BookmarkList, with one
 * BookmarkPage per row in the order the DAO's cursor returns them. Page id and number go into a
 * SearchItem; the other columns are set on the page itself.
 */
package cache;

import bookmark.BookmarkList;
import bookmark.BookmarkPage;
import bookmark.SearchItem;

import android.content.Context;
import android.database.Cursor;

public final class ContentInfoLoader extends PageStore {
    public static BookmarkList loadContentInfo(Context inContext, String inContentId) {
        BookmarkList list = new BookmarkList();
        list.setContentId(inContentId);

        Cursor cursor = null;
        try {
            cursor = CacheDatabase.getBookmarkDao(inContext).queryByContentId(inContentId);
            // The array is sized from the row count before iterating, so each row fills exactly
            // one slot, and a content with no rows gets an empty, non-null array.
            list.setPages(new BookmarkPage[cursor.getCount()]);
            int index = 0;

            for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                list.getPages()[index] = new BookmarkPage();

                SearchItem searchItem = new SearchItem();
                searchItem.setContentId(inContentId);
                // The _asset_id, _type and _registration_date columns are not copied into the
                // page.
                searchItem.setPageId(cursor.getString(cursor.getColumnIndexOrThrow("_page_id")));
                searchItem.setPageNumber(cursor.getInt(cursor.getColumnIndexOrThrow("_page_number")));
                list.getPages()[index].setSearchItem(searchItem);

                list.getPages()[index].setUpdateDate(
                        cursor.getString(cursor.getColumnIndexOrThrow("_update_date")));
                list.getPages()[index].setDeviceType(
                        cursor.getString(cursor.getColumnIndexOrThrow("_device_type")));
                list.getPages()[index].setLabel(
                        cursor.getString(cursor.getColumnIndexOrThrow("_label")));
                list.getPages()[index].setComment(
                        cursor.getString(cursor.getColumnIndexOrThrow("_comment")));
                list.getPages()[index].setValidity(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_validity")));
                list.getPages()[index].setPageImage(
                        cursor.getString(cursor.getColumnIndexOrThrow("_page_image")));
                ++index;
            }
        } finally {
            // The cursor is closed even when a column is missing and getColumnIndexOrThrow throws.
            if (cursor != null) cursor.close();
        }
        return list;
    }
}
