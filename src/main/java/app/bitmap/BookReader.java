/*
 * Wraps one BookMetadata record, loaded once in the constructor, and answers queries about its
 * pages, sections, link formats, table of contents, image templates and settings. Two index spaces
 * run through the methods: a section index selects a BookInfo.PageInfo from the navigation pages,
 * and a page index selects one PageImage from the flat image list. Methods taking a bySection flag
 * use it to decide which space their index belongs to. A page image's sheet number links the two
 * spaces by giving the section that holds it. Lookups guarded by the validity checks return null,
 * 0, -1 or an empty Rect for bad indexes, while numeric strings in the data go unchecked to
 * Integer.parseInt and Float.parseFloat.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.core.util.Pair;

import app.book.BookInfo;
import app.book.BookMetadata;
import app.book.MeclDocument;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.mecl.MeCLTables;

import jp.co.dalvozo.viewer.Flags;

public class BookReader {
    /**
     * The only state; every method reads it without a null check and both setters write into it,
     * so changes are seen by later getters.
     */
    private final BookMetadata source;

    /**
     * Loading happens eagerly here; path, name and mode go straight to BitmapLoader2.loadRecord
     * and are not kept.
     */
    public BookReader(String path, String name, int mode) {
        this.source = BitmapLoader2.loadRecord(path, name, mode);
    }

    /**
     * Reverse lookup over a section's annotation actions: returns the region of the first action
     * whose asset equals type and whose range equals value. Returns null if nothing matches or the
     * section index is invalid. getFieldByKeys uses the result as a click-area key. A null type
     * throws NullPointerException once the list is non-empty.
     */
    private String findValueByKeys(int sectionIndex, String type, String value) {
        ArrayList<BookInfo.PageInfo.AnnotationAction> entries = getEntries(sectionIndex);
        if (entries != null) {
            int size = entries.size();
            for (int index = 0; index < size; index++) {
                if (type.equals(entries.get(index).getAsset()) && value.equals(entries.get(index).getRange())) {
                    return entries.get(index).getRegion();
                }
            }
        }
        return null;
    }

    /**
     * Page indexes are positions in the flat navigation image list, so the valid range is 0 to
     * getPageCount() - 1.
     */
    private boolean isValidPageIndex(int pageIndex) {
        return pageIndex >= 0 && pageIndex < getPageCount();
    }

    /**
     * Section indexes range over the navigation pages, 0 to getSectionCount() - 1.
     */
    private boolean isValidSectionIndex(int sectionIndex) {
        return sectionIndex >= 0 && sectionIndex < getSectionCount();
    }

    /**
     * A variant of 0 means all links of the group; any other value filters with getLinksOfType.
     * Null only when no group has this id; an empty filtered list is returned as it is.
     */
    private ArrayList<MeclDocument.LinkGroup.Link> findFormatEntries(String id, int variant) {
        MeclDocument.LinkGroup formatById = getFormatById(id);
        if (formatById != null) {
            return variant != 0 ? formatById.getLinksOfType(variant) : formatById.getLinks();
        }
        return null;
    }

    /**
     * The style of the page-turn document, from which both MeCL table getters read.
     */
    private MeclDocument.DocumentStyle getHeader() {
        return this.source.getPageTurn().getStyle();
    }

    private BookMetadata.TableOfContents getInfo() {
        return this.source.getToc();
    }

    private LinkedHashMap<String, BookMetadata.TableOfContents.TocItem> getInfoEntries() {
        return getInfo().getItems();
    }

    /**
     * Keyed by the authority part of a template URL; see expandTemplate.
     */
    private BookMetadata.ImageMap.ImageEntry findInfoEntry(String key) {
        return getNodeMap().getImage(key);
    }

    private BookMetadata.ImageMap getNodeMap() {
        return this.source.getImages();
    }

    /**
     * Bounds-checked access to the flat image list; null for any index outside
     * 0..getPageCount()-1.
     */
    public BookInfo.PageInfo.PageSpread.PageImage getPageItem(int pageIndex) {
        if (isValidPageIndex(pageIndex)) {
            return this.source.getNavigation().getImageAt(pageIndex);
        }
        return null;
    }

    /**
     * True only when the section exists and its size attribute is exactly "viewport"; an invalid
     * index gives false.
     */
    public boolean isViewportPage(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        return section != null ? section.getSize().equals("viewport") : false;
    }

    public BookInfo.PageInfo.PageSpread.PageImage getItemById(String id) {
        return this.source.getNavigation().getImage(id);
    }

    /**
     * Writes into the shared record, so getSettings returns this object afterwards.
     */
    public void setSettings(BookMetadata.ViewSettings viewSettings) {
        this.source.setView(viewSettings);
    }

    /**
     * Returns the id of the section's first page image, or null when the section id is unknown or
     * the section has no images.
     */
    public String getFirstTextOfSection(String sectionId) {
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> sectionItems = getSectionItems(sectionId);
        if (sectionItems == null || sectionItems.size() <= 0) {
            return null;
        }
        return sectionItems.get(0).getId();
    }

    /**
     * Toggles the enabled flag on the record's TTS settings, the same object getStatus returns.
     */
    public void setWritingFlag(boolean enabled) {
        this.source.getTts().setEnabled(enabled);
    }

    /**
     * With bySection the index is a section index and the result is the id of that section's first
     * image. Otherwise it is a page index and the result is that image's id. Null when the index
     * is invalid or the section is empty.
     */
    public String getTextAt(int index, boolean bySection) {
        String text = null;
        if (bySection) {
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageItems = getPageItems(index);
            if (pageItems != null && pageItems.size() > 0) {
                text = pageItems.get(0).getId();
            }
            return text;
        }
        BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
        if (pageItem != null) {
            text = pageItem.getId();
        }
        return text;
    }

    /**
     * Equivalent to getTextAt(pageIndex, false).
     */
    public String getItemText(int pageIndex) {
        BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(pageIndex);
        if (pageItem != null) {
            return pageItem.getId();
        }
        return null;
    }

    /**
     * Hit test that walks the section's images in list order and returns the id of the first whose
     * rectangle contains (x, y). Android Rect.contains includes the left and top edges but not the
     * right and bottom, so a point on a shared edge goes to the image to the right or below. Null
     * for an invalid section or a miss.
     */
    public String getTextAtPoint(int sectionIndex, int x, int y) {
        if (isValidSectionIndex(sectionIndex)) {
            BookInfo.PageInfo section = getSection(sectionIndex);
            if (section == null) {
                return null;
            }
            Iterator<BookInfo.PageInfo.PageSpread.PageImage> it = section.getImages().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                BookInfo.PageInfo.PageSpread.PageImage next = it.next();
                if (next.getRect().contains(x, y)) {
                    return next.getId();
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh list of ids: all images of the section with bySection, otherwise a
     * one-element list for the page. Null rather than empty when the section or page does not
     * exist; an existing section with no images yields an empty list.
     */
    public ArrayList<String> getTextList(int index, boolean bySection) {
        ArrayList<String> arrayList = null;
        if (bySection) {
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageItems = getPageItems(index);
            if (pageItems != null) {
                arrayList = new ArrayList<>();
                for (BookInfo.PageInfo.PageSpread.PageImage pageImage : pageItems) {
                    arrayList.add(pageImage.getId());
                }
                return arrayList;
            }
            return null;
        }
        BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
        if (pageItem != null) {
            ArrayList<String> arrayList2 = new ArrayList<>();
            arrayList2.add(pageItem.getId());
            return arrayList2;
        }
        return null;
    }

    /**
     * Same selection as getTextList but returns image objects; with bySection the list is whatever
     * the section's getImages returns.
     */
    public ArrayList<BookInfo.PageInfo.PageSpread.PageImage> getItemList(int index, boolean bySection) {
        if (bySection) {
            return getPageItems(index);
        }
        BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
        if (pageItem != null) {
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> arrayList = new ArrayList<>();
            arrayList.add(pageItem);
            return arrayList;
        }
        return null;
    }

    /**
     * Searches every section's actions for those whose asset equals type and whose range equals
     * value, and maps each match through its page id to a page image. Results follow section
     * order, then action order. Duplicates are dropped by contains, which uses the images' equals.
     * Returns null, not an empty list, when nothing matches.
     */
    public ArrayList<BookInfo.PageInfo.PageSpread.PageImage> findItemsByAttr(String type, String value) {
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> arrayList = null;
        for (BookInfo.PageInfo pageInfo : getSectionMap().values()) {
            ArrayList<BookInfo.PageInfo.AnnotationAction> actions = pageInfo.getActions();
            if (actions != null) {
                ListIterator<BookInfo.PageInfo.AnnotationAction> listIterator = actions.listIterator();
                while (listIterator.hasNext()) {
                    BookInfo.PageInfo.AnnotationAction next = listIterator.next();
                    if (next.getAsset().equals(type) && next.getRange().equals(value)) {
                        BookInfo.PageInfo.PageSpread.PageImage itemById = getItemById(next.getPage());
                        if (arrayList == null) {
                            arrayList = new ArrayList<>();
                        }
                        if (!arrayList.contains(itemById)) {
                            arrayList.add(itemById);
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Looks the section up by id rather than by index; null for an unknown id.
     */
    public ArrayList<BookInfo.PageInfo.PageSpread.PageImage> getSectionItems(String sectionId) {
        BookInfo.PageInfo sectionById = getSectionById(sectionId);
        if (sectionById != null) {
            return sectionById.getImages();
        }
        return null;
    }

    /**
     * Null for an invalid section index, otherwise the section's image list.
     */
    public ArrayList<BookInfo.PageInfo.PageSpread.PageImage> getPageItems(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getImages();
        }
        return null;
    }

    /** The page number of an index: with bySection, of the section's first page. */
    public int toPageIndex(int index, boolean bySection) {
        // Without bySection the index already is a page index and is returned unchecked.
        if (!bySection) {
            return index;
        }
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> items = getPageItems(index);
        // An invalid or empty section gives -1.
        return items != null && !items.isEmpty() ? items.get(0).getPageNumber() : -1;
    }

    /** The index of a section in document order, -1 for an unknown id. */
    public int getItemIndex(String sectionId) {
        // Builds a list of all keys on every call, so the cost grows with the section count.
        return new ArrayList<>(getSectionMap().keySet()).indexOf(sectionId);
    }

    /**
     * Counts page images, not sections; getSectionCount counts sections.
     */
    public int getPageCount() {
        return this.source.getNavigation().getImageCount();
    }

    /**
     * Returns 0 when no image has this id.
     */
    public int getPageNumberById(String id) {
        BookInfo.PageInfo.PageSpread.PageImage itemById = getItemById(id);
        if (itemById != null) {
            return itemById.getPageNumber();
        }
        return 0;
    }

    /**
     * Same hit test as getTextAtPoint, but returns the page number of the hit image, or -1 for an
     * invalid section or a miss.
     */
    public int getPageNumberAtPoint(int sectionIndex, int x, int y) {
        if (isValidSectionIndex(sectionIndex)) {
            BookInfo.PageInfo section = getSection(sectionIndex);
            if (section == null) {
                return -1;
            }
            Iterator<BookInfo.PageInfo.PageSpread.PageImage> it = section.getImages().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                BookInfo.PageInfo.PageSpread.PageImage next = it.next();
                if (next.getRect().contains(x, y)) {
                    return next.getPageNumber();
                }
            }
        }
        return -1;
    }

    /**
     * Builds a one-based label by adding 1 to each page number, so zero-based pages 4 and 5 with
     * separator "-" give "5-6". With bySection, fewer than two pages use the single-page string
     * resource and two or more use the multi-page one; an invalid section gives null. Without
     * bySection the single-page resource is always used, and an unknown page is formatted with an
     * empty string instead of returning null.
     */
    public String getPageLabel(Context context, int index, boolean bySection, String separator) {
        StringBuilder sb = new StringBuilder();
        if (bySection) {
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageItems = getPageItems(index);
            if (pageItems != null) {
                int size = pageItems.size();
                for (int position = 0; position < size; position++) {
                    sb.append(pageItems.get(position).getPageNumber() + 1);
                    if (position != size - 1) {
                        sb.append(separator);
                    }
                }
                // A section with zero images also takes the single-page resource, formatted with
                // an empty string.
                return size < 2 ? context.getString(ResourceIdTable.singlePageLabel, sb.toString()) : context.getString(ResourceIdTable.multiPageLabel, sb.toString());
            }
            return null;
        }
        BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
        if (pageItem != null) {
            sb.append(pageItem.getPageNumber() + 1);
        }
        return context.getString(ResourceIdTable.singlePageLabel, sb.toString());
    }

    /**
     * Joins image ids with the separator, so ids a, b, c with ", " give "a, b, c"; the separator
     * is skipped after the last position. Never null: an invalid index gives an empty string.
     */
    public String getJoinedText(int index, boolean bySection, String separator) {
        StringBuilder sb = new StringBuilder();
        if (bySection) {
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageItems = getPageItems(index);
            if (pageItems != null) {
                int size = pageItems.size();
                for (int position = 0; position < size; position++) {
                    sb.append(pageItems.get(position).getId());
                    if (position != size - 1) {
                        sb.append(separator);
                    }
                }
            }
        } else {
            BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
            if (pageItem != null) {
                sb.append(pageItem.getId());
            }
        }
        return sb.toString();
    }

    /**
     * Returns a new Rect with the image's coordinates copied in, so the caller may modify it; an
     * invalid page gives the empty Rect(0, 0, 0, 0).
     */
    public Rect getItemBounds(int pageIndex) {
        Rect rect = new Rect();
        BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(pageIndex);
        if (pageItem != null) {
            rect.set(pageItem.getRect());
        }
        return rect;
    }

    /**
     * Resolves the group, takes its first link (getFirstFormat is called with the group's own id)
     * and searches that link's meta entries. With a name, the first entry whose id equals it is
     * chosen; with null, the last entry is chosen. Only an entry of type "byte" yields a value,
     * parsed from its end value, so a byte entry 10..42 returns 42. Every other case returns 0,
     * and a non-numeric end throws NumberFormatException.
     */
    public int getByteValue(String formatId, String name) {
        MeclDocument.LinkGroup formatById = getFormatById(formatId);
        if (formatById != null) {
            MeclDocument.LinkGroup.Link firstFormat = getFirstFormat(formatById.getId());
            if (firstFormat != null) {
                ArrayList<MeclDocument.MetaEntry> entries = firstFormat.getRanges();
                int size = entries.size();
                MeclDocument.MetaEntry metaEntry = null;
                if (name != null) {
                    for (int index = 0; index < size; index++) {
                        if (name.equals(entries.get(index).getId())) {
                            metaEntry = entries.get(index);
                            break;
                        }
                    }
                } else if (size > 0) {
                    // without a name, the last entry is used
                    metaEntry = entries.get(size - 1);
                }
                if (metaEntry != null && metaEntry.getType().equals("byte")) {
                    return Integer.parseInt(metaEntry.getValueEnd());
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Looks up the annotation action for a page item and area. The item's sheet number selects the
     * section, then the first action whose page equals itemId and whose region equals areaId
     * supplies its range. Null when either argument is null or empty, the section is missing, or
     * nothing matches.
     */
    public String getAttrValue(String itemId, String areaId) {
        if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(areaId)) {
            ArrayList<BookInfo.PageInfo.AnnotationAction> entries = getEntries(getPageIndex(itemId));
            if (entries != null) {
                int size = entries.size();
                for (int index = 0; index < size; index++) {
                    if (itemId.equals(entries.get(index).getPage()) && areaId.equals(entries.get(index).getRegion())) {
                        return entries.get(index).getRange();
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Maps a numeric identifier back to an entry id. Among entries of type "identifier" in the
     * format's first link, it returns the id of the first whose value, parsed as an int and
     * printed again, equals identifier. Parsing drops leading zeros, so "7" matches a value of
     * "007" but "007" matches nothing. A non-numeric identifier value throws
     * NumberFormatException.
     */
    public String getIdentifierText(String formatId, String identifier) {
        MeclDocument.LinkGroup formatById = getFormatById(formatId);
        if (formatById != null) {
            MeclDocument.LinkGroup.Link firstFormat = getFirstFormat(formatById.getId());
            if (firstFormat != null) {
                ArrayList<MeclDocument.MetaEntry> entries = firstFormat.getRanges();
                int size = entries.size();
                for (int index = 0; index < size; index++) {
                    MeclDocument.MetaEntry metaEntry = entries.get(index);
                    if (metaEntry.getType().equals("identifier") && TextUtils.equals(identifier, String.valueOf(Integer.parseInt(metaEntry.getValue())))) {
                        return metaEntry.getId();
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Unlike getByteValue, this goes straight to getFirstFormat without resolving the group first.
     * The result is never null; an unknown format gives an empty list.
     */
    public ArrayList<String> getNamesInRange(String formatId, int start, int end) {
        ArrayList<String> arrayList = new ArrayList<>();
        MeclDocument.LinkGroup.Link firstFormat = getFirstFormat(formatId);
        if (firstFormat != null) {
            ArrayList<MeclDocument.MetaEntry> entries = firstFormat.getRanges();
            int size = entries.size();
            for (int index = 0; index < size; index++) {
                MeclDocument.MetaEntry metaEntry = entries.get(index);
                if (metaEntry.getType().equals("byte")) {
                    // An entry covers value through valueEnd inclusive: with start 10 and end 20,
                    // an entry 15..30 is kept, 20..25 is kept because it touches end, and 21..30
                    // is dropped.
                    int parseInt = Integer.parseInt(metaEntry.getValue());
                    // keep byte ranges overlapping [start, end]
                    if (start <= Integer.parseInt(metaEntry.getValueEnd()) && end >= parseInt) {
                        arrayList.add(metaEntry.getId());
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns the start value of the first entry whose id equals name, for entries of type "byte"
     * or "identifier"; other types, a missing entry or a missing format give 0. getByteValue reads
     * a byte entry's end, but this reads its start, so a byte entry 10..42 gives 10 here. name
     * must be non-null when the list is non-empty.
     */
    public int getIntValue(String formatId, String name) {
        MeclDocument.LinkGroup formatById = getFormatById(formatId);
        if (formatById != null) {
            MeclDocument.LinkGroup.Link firstFormat = getFirstFormat(formatById.getId());
            if (firstFormat != null) {
                ArrayList<MeclDocument.MetaEntry> entries = firstFormat.getRanges();
                int size = entries.size();
                MeclDocument.MetaEntry metaEntry = null;
                int index = 0;
                while (true) {
                    if (index >= size) {
                        break;
                    } else if (name.equals(entries.get(index).getId())) {
                        metaEntry = entries.get(index);
                        break;
                    } else {
                        index++;
                    }
                }
                if (metaEntry != null) {
                    if (!metaEntry.getType().equals("byte") && !metaEntry.getType().equals("identifier")) {
                        return 0;
                    }
                    return Integer.parseInt(metaEntry.getValue());
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    /**
     * The section's click areas keyed by area id; getFieldByKeys looks up action regions in this
     * map.
     */
    public HashMap<String, BookInfo.PageInfo.ClickArea> getFieldMap(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getClickAreaMap();
        }
        return null;
    }

    public BookInfo.PageInfo.ClickArea getField(int sectionIndex, String areaId) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getClickAreaMap().get(areaId);
        }
        return null;
    }

    /**
     * Uses the region of the action matching type and value as the area key. When no action
     * matches, the key is null, and HashMap.get(null) yields null unless the map holds a null key.
     */
    public BookInfo.PageInfo.ClickArea getFieldByKeys(int sectionIndex, String type, String value) {
        return getField(sectionIndex, findValueByKeys(sectionIndex, type, value));
    }

    public boolean hasItem(String id) {
        return this.source.getNavigation().containsImage(id);
    }

    /**
     * Central bounds check for section access; the section-based queries that go through here
     * return their empty result for out-of-range indexes.
     */
    public BookInfo.PageInfo getSection(int sectionIndex) {
        if (isValidSectionIndex(sectionIndex)) {
            return this.source.getNavigation().getPageAt(sectionIndex);
        }
        return null;
    }

    public BookInfo.PageInfo getSectionById(String sectionId) {
        return this.source.getNavigation().getPage(sectionId);
    }

    /**
     * Null for an invalid index, otherwise the section's id.
     */
    public String getSectionId(int sectionIndex) {
        if (isValidSectionIndex(sectionIndex)) {
            return getSection(sectionIndex).getId();
        }
        return null;
    }

    public MeclDocument.LinkGroup getFormatById(String formatId) {
        return getFormatMap().get(formatId);
    }

    /**
     * With bySection the index is validated and used directly. Otherwise the page image is found
     * and its sheet number becomes the section index. Null when the index is invalid or the page
     * is missing.
     */
    public String getSectionIdAt(int index, boolean bySection) {
        if (bySection) {
            if (!isValidSectionIndex(index)) {
                return null;
            }
        } else {
            BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
            if (pageItem == null) {
                return null;
            }
            // getPageIndex looks the image up again by id to read its sheet number; the getSection
            // call below relies on that number being a valid section index.
            index = getPageIndex(pageItem.getId());
        }
        return getSection(index).getId();
    }

    /**
     * Same search as getAttrValue, but returns the matching action's asset instead of its range.
     */
    public String getFieldValue(String itemId, String areaId) {
        if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(areaId)) {
            ArrayList<BookInfo.PageInfo.AnnotationAction> entries = getEntries(getPageIndex(itemId));
            if (entries != null) {
                int size = entries.size();
                for (int index = 0; index < size; index++) {
                    if (itemId.equals(entries.get(index).getPage()) && areaId.equals(entries.get(index).getRegion())) {
                        return entries.get(index).getAsset();
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Sections keyed by id in the map's insertion order; getItemIndex and findItemsByAttr follow
     * that order.
     */
    public LinkedHashMap<String, BookInfo.PageInfo> getSectionMap() {
        return this.source.getNavigation().getPages();
    }

    public LinkedHashMap<String, MeclDocument.LinkGroup> getFormatMap() {
        return this.source.getPageTurn().getGroups();
    }

    public int getSectionCount() {
        return this.source.getNavigation().getPageCount();
    }

    /**
     * Variant 0 selects the unfiltered link list, so this returns the group's first link of any
     * type.
     */
    public MeclDocument.LinkGroup.Link getFirstFormat(String formatId) {
        return getFormatEntry(formatId, 0);
    }

    /**
     * Returns the image's sheet number, the index of the section that holds the page. getAttrValue
     * and getFieldValue pass it on as a section index. Returns 0 for an unknown id.
     */
    public int getPageIndex(String id) {
        BookInfo.PageInfo.PageSpread.PageImage itemById = getItemById(id);
        if (itemById != null) {
            return itemById.getSheetNumber();
        }
        return 0;
    }

    /**
     * Takes element 0 of the matching links, so the group needs at least one link of the requested
     * variant; a null result means the format id is unknown.
     */
    public MeclDocument.LinkGroup.Link getFormatEntry(String formatId, int variant) {
        ArrayList<MeclDocument.LinkGroup.Link> formatEntries = findFormatEntries(formatId, variant);
        if (formatEntries != null) {
            return formatEntries.get(0);
        }
        return null;
    }

    /**
     * Turns either kind of index into a section index: a valid section index is returned
     * unchanged, and a page index becomes its image's sheet number. Returns -1 for invalid input.
     */
    public int getSectionIndex(int index, boolean bySection) {
        if (bySection) {
            if (isValidSectionIndex(index)) {
                return index;
            }
        } else {
            BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
            if (pageItem != null) {
                return pageItem.getSheetNumber();
            }
        }
        return -1;
    }

    /**
     * Reports whether the section controls zoom and, if so, its paper size in points.
     * Boolean.parseBoolean enables it only for "true" in any letter case. Width and height have
     * every "pt" removed before parsing, so "595pt" and "842pt" give PointF(595, 842). Any other
     * case gives (false, null).
     */
    public Pair<Boolean, PointF> getSpread(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            boolean parseBoolean = Boolean.parseBoolean(section.getControlZoom());
            if (parseBoolean) {
                return new Pair<>(Boolean.valueOf(parseBoolean), new PointF(Float.parseFloat(section.getPaperWidth().replace("pt", "")), Float.parseFloat(section.getPaperHeight().replace("pt", ""))));
            }
        }
        return new Pair<>(Boolean.FALSE, null);
    }

    /**
     * Shorthand for getFormatText with variant 0, which gives the URI of the group's first link.
     */
    public String getFormatValue(String formatId) {
        return getFormatText(formatId, 0);
    }

    /**
     * A new Rect with the section's bounds; empty for an invalid index.
     */
    public Rect getBounds(int sectionIndex) {
        Rect rect = new Rect();
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            rect.set(section.getBounds());
        }
        return rect;
    }

    /**
     * URI of the first link of the requested variant; null for an unknown format id, and like
     * getFormatEntry it needs a non-empty link list.
     */
    public String getFormatText(String formatId, int variant) {
        ArrayList<MeclDocument.LinkGroup.Link> formatEntries = findFormatEntries(formatId, variant);
        if (formatEntries != null) {
            return formatEntries.get(0).getUri();
        }
        return null;
    }

    /**
     * Encodes the page direction as 0 for left, 1 for right, 2 for top and 3 for bottom; any other
     * string falls through to 0. A null direction throws NullPointerException, as a switch on a
     * null String does.
     */
    public int getSideIndex() {
        String direction = this.source.getNavigation().getPageDirection();
        switch (direction) {
            case "bottom":
                return 3;
            case "top":
                return 2;
            case "right":
                return 1;
            case "left":
            default:
                return 0;
        }
    }

    public LinkedHashMap<String, BookMetadata.FontMap.FontEntry> getCatalogMap() {
        return this.source.getFonts().getEntries();
    }

    /**
     * Source paths of the images: all of a section's images with bySection, otherwise the single
     * page's. Null for a missing section or page and for an empty section.
     */
    public String[] getTexts(int index, boolean bySection) {
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> arrayList = null;
        if (bySection) {
            return toStringArray(getPageItems(index));
        }
        BookInfo.PageInfo.PageSpread.PageImage pageItem = getPageItem(index);
        if (pageItem != null) {
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> arrayList2 = new ArrayList<>();
            arrayList2.add(pageItem);
            arrayList = arrayList2;
        }
        return toStringArray(arrayList);
    }

    public BookMetadata.TextSettings getMetaInfo() {
        return this.source.getText();
    }

    /**
     * Returns null, not an empty array, when the list is null or empty; otherwise element i is the
     * src of image i.
     */
    public String[] toStringArray(ArrayList<BookInfo.PageInfo.PageSpread.PageImage> arrayList) {
        String[] strArr = null;
        if (arrayList != null && arrayList.size() > 0) {
            int size = arrayList.size();
            strArr = new String[size];
            for (int index = 0; index < size; index++) {
                strArr[index] = arrayList.get(index).getSrc();
            }
        }
        return strArr;
    }

    public BookMetadata.ViewSettings getSettings() {
        return this.source.getView();
    }

    /**
     * Returns the thumbnail of the image with this id, not its id; null when the id is unknown.
     */
    public String getTextById(String id) {
        BookInfo.PageInfo.PageSpread.PageImage itemById = getItemById(id);
        if (itemById != null) {
            return itemById.getThumbnail();
        }
        return null;
    }

    public MeCLTables getTablesA() {
        return getHeader().getTables();
    }

    /**
     * Same shape as toStringArray but reads thumbnails instead of src.
     */
    public String[] getTextArray(ArrayList<BookInfo.PageInfo.PageSpread.PageImage> arrayList) {
        String[] strArr = null;
        if (arrayList != null && arrayList.size() > 0) {
            int size = arrayList.size();
            strArr = new String[size];
            for (int index = 0; index < size; index++) {
                strArr[index] = arrayList.get(index).getThumbnail();
            }
        }
        return strArr;
    }

    /**
     * Returns a new list of the TOC items in map order; adding to or removing from it leaves the
     * map unchanged.
     */
    public ArrayList<BookMetadata.TableOfContents.TocItem> getInfoList() {
        return new ArrayList<>(getInfoEntries().values());
    }

    public BookMetadata.TtsSettings getStatus() {
        return this.source.getTts();
    }

    /**
     * Builds a string from an image-map template in three steps: the URL authority picks the
     * entry, each query parameter replaces its @@(name)@@ placeholder, and date placeholders are
     * filled from the current time. Authority "cover" with template "c_@@(w)@@.png" and query
     * "w=200" gives "c_200.png". Null when the authority names no entry.
     */
    public String expandTemplate(URL url) {
        BookMetadata.ImageMap.ImageEntry infoEntry = findInfoEntry(url.getAuthority());
        String result = null;
        if (infoEntry != null) {
            String template = infoEntry.getSrc();
            // substitute each query parameter into its @@(name)@@ placeholder
            for (String parameter : url.getQuery() != null ? url.getQuery().split("&") : new String[0]) {
                // Every parameter needs an '=', because a bare "w" splits into one element and
                // split[1] throws. Only the text between the first and second '=' is used.
                // URL.getQuery returns the raw query, so percent escapes are inserted undecoded.
                String[] split = parameter.split("=");
                template = template.replace(String.format("@@(%s)@@", split[0]), split[1]);
            }
            // One Date serves every placeholder, so all fields come from the same instant, and the
            // fixed English locale keeps the output independent of the device locale. Each
            // placeholder ends in ")@@", so replacing yyyy before yy cannot corrupt the longer
            // one.
            Date date = new Date();
            Locale locale = Locale.ENGLISH;
            return template.replace("@@(date:yyyy)@@", new SimpleDateFormat("yyyy", locale).format(date)).replace("@@(date:yy)@@", new SimpleDateFormat("yy", locale).format(date)).replace("@@(date:MM)@@", new SimpleDateFormat("MM", locale).format(date)).replace("@@(date:M)@@", new SimpleDateFormat("M", locale).format(date)).replace("@@(date:dd)@@", new SimpleDateFormat("dd", locale).format(date)).replace("@@(date:d)@@", new SimpleDateFormat("d", locale).format(date)).replace("@@(date:HH)@@", new SimpleDateFormat("HH", locale).format(date)).replace("@@(date:H)@@", new SimpleDateFormat("H", locale).format(date)).replace("@@(date:mm)@@", new SimpleDateFormat("mm", locale).format(date)).replace("@@(date:m)@@", new SimpleDateFormat("m", locale).format(date)).replace("@@(date:ss)@@", new SimpleDateFormat("ss", locale).format(date)).replace("@@(date:s)@@", new SimpleDateFormat("s", locale).format(date)).replace("@@(date:SSS)@@", new SimpleDateFormat("SSS", locale).format(date)).replace("@@(date:SS)@@", new SimpleDateFormat("SS", locale).format(date)).replace("@@(date:S)@@", new SimpleDateFormat("S", locale).format(date));
        }
        return result;
    }

    /**
     * Returns null when the record has no table of contents; otherwise the item lookup is
     * delegated to it.
     */
    public BookMetadata.TableOfContents.TocItem getInfoById(String id) {
        if (getInfo() != null) {
            return getInfo().getItem(id);
        }
        return null;
    }

    /**
     * Finds the title of the TOC entry covering page by walking items in map order and remembering
     * each title until an item starts after page, so items are expected in ascending page order.
     * With items at pages 1 "Intro", 10 "Part 1" and 25 "Part 2", page "12" gives "Part 1" and
     * page "0" gives the empty string. Both page strings must parse as ints.
     */
    public String getInfoText(String page) {
        String title = "";
        for (BookMetadata.TableOfContents.TocItem tocItem : getInfoEntries().values()) {
            if (Integer.parseInt(page) < Integer.parseInt(tocItem.getPage())) {
                break;
            }
            title = tocItem.getTitle();
        }
        return title;
    }

    public MeCLTables getTablesB() {
        return getHeader().getTablesWithoutFont();
    }

    /**
     * Size of the index space selected by bySection: sections or flat pages.
     */
    public int getCount(boolean bySection) {
        if (bySection) {
            return getSectionCount();
        }
        return getPageCount();
    }

    public ArrayList<BookInfo.PageInfo.ClickArea> getAttributes(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getClickAreas();
        }
        return null;
    }

    /**
     * With bySection, returns the section holding the page with this id; otherwise returns its
     * page number. Both give 0 for an unknown id.
     */
    public int getIndexOf(String id, boolean bySection) {
        if (bySection) {
            return getPageIndex(id);
        }
        return getPageNumberById(id);
    }

    /**
     * The section's annotation actions, each pairing a page and region with an asset and range;
     * null for an invalid index.
     */
    public ArrayList<BookInfo.PageInfo.AnnotationAction> getEntries(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getActions();
        }
        return null;
    }

    /**
     * True as soon as any link group reports a special link; false for an empty format map.
     */
    public boolean hasAnyFormat() {
        for (Map.Entry<String, MeclDocument.LinkGroup> entry : getFormatMap().entrySet()) {
            if (entry.getValue().hasSpecialLink()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<BookInfo.PageInfo.PageRegion> getAnnotations(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getPageRegions();
        }
        return null;
    }

    /**
     * Checks the formats used by the section's media references, treating each reference's asset
     * as a format id. The result is true once any link in any such group has a type accepted by
     * Flags.isAnnotationType. References with an unknown format or no links are skipped. False for
     * an invalid section or no references.
     */
    public boolean hasAnnotationKind(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            ArrayList<BookInfo.PageInfo.MediaRef> mediaRefs = section.getMediaRefs();
            if (mediaRefs != null) {
                Iterator<BookInfo.PageInfo.MediaRef> it = mediaRefs.iterator();
                while (it.hasNext()) {
                    MeclDocument.LinkGroup formatById = getFormatById(it.next().getAsset());
                    if (formatById != null) {
                        ArrayList<MeclDocument.LinkGroup.Link> links = formatById.getLinks();
                        if (links != null) {
                            Iterator<MeclDocument.LinkGroup.Link> it2 = links.iterator();
                            while (it2.hasNext()) {
                                if (Flags.isAnnotationType(it2.next().getType())) {
                                    return true;
                                }
                            }
                            continue;
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public ArrayList<BookInfo.PageInfo.MediaRef> getLinksOf(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getMediaRefs();
        }
        return null;
    }

    /**
     * Same walk as hasAnnotationKind, but tests link types with Flags.isFlaggedType.
     */
    public boolean hasFlaggedLinks(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            ArrayList<BookInfo.PageInfo.MediaRef> mediaRefs = section.getMediaRefs();
            if (mediaRefs != null) {
                Iterator<BookInfo.PageInfo.MediaRef> it = mediaRefs.iterator();
                while (it.hasNext()) {
                    MeclDocument.LinkGroup formatById = getFormatById(it.next().getAsset());
                    if (formatById != null) {
                        ArrayList<MeclDocument.LinkGroup.Link> links = formatById.getLinks();
                        if (links != null) {
                            Iterator<MeclDocument.LinkGroup.Link> it2 = links.iterator();
                            while (it2.hasNext()) {
                                if (Flags.isFlaggedType(it2.next().getType())) {
                                    return true;
                                }
                            }
                            continue;
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public ArrayList<BookInfo.PageInfo.PageLink> getStates(int sectionIndex) {
        BookInfo.PageInfo section = getSection(sectionIndex);
        if (section != null) {
            return section.getPageLinks();
        }
        return null;
    }

    /**
     * True when any image of the section has exactly the media type string compared below; false
     * for an invalid or empty section.
     */
    public boolean hasSlices(int sectionIndex) {
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageItems = getPageItems(sectionIndex);
        if (pageItems != null) {
            Iterator<BookInfo.PageInfo.PageSpread.PageImage> it = pageItems.iterator();
            while (it.hasNext()) {
                if (it.next().getType().equals("application/x-vnd.dalvozo.morissue.slices")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
