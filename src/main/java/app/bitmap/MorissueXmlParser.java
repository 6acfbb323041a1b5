/*
 * Builds a BookMetadata from a book-description XML stream by walking it with Android's pull
 * parser and copying attributes and text into the metadata tree. parse drives one loop. A start,
 * end or text event first updates the current section when the tag is in the known set, and
 * records the current element on start tags. Start tags go to one reader per section, end tags
 * commit finished asset, page and sheet objects, and text events read flags and range values.
 * Partly built objects and counters live in fields shared by these methods, so parse calls on one
 * instance must not overlap.
 */
package app.bitmap;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import app.book.BookInfo;
import app.book.BookMetadata;
import app.book.MeclDocument;
import app.util.StringUtils;

import java.io.InputStream;

import jp.co.dalvozo.mecl.MeCLTables;

import org.xmlpull.v1.XmlPullParser;

import app.parser.BaseParser;

import jp.co.dalvozo.viewer.Flags;

final class MorissueXmlParser extends BaseParser {

    /**
     * Metadata under construction for the current parse call; parse creates it first, and every
     * reader and end handler writes into it.
     */
    private BookMetadata metadata;

    /**
     * Tables being read inside a source; endSetting attaches a copy to the open source when its
     * tables element closes.
     */
    private MeCLTables tables;
    /**
     * Asset group opened by an asset start tag; it receives source links until its end tag stores
     * it by id.
     */
    private MeclDocument.LinkGroup asset;
    /**
     * Link opened by a source start tag; it collects tables and ranges and is added to the open
     * asset when the source closes.
     */
    private MeclDocument.LinkGroup.Link source;
    /**
     * Range entry opened by a range start tag; its text body sets the value, and endSetting adds
     * it to the open source.
     */
    private MeclDocument.MetaEntry range;
    // last heading id seen at each depth, used to resolve parent ids
    private SparseArray<String> headingIds;

    /**
     * Sheet being filled. readSheet creates it, the page, region, navigation and overlay readers
     * attach to it, and endSheet hands it to the navigation map.
     */
    private BookInfo.PageInfo sheet;
    /**
     * Default size taken from the pages element, used as the starting width and height of every
     * page image that follows.
     */
    private BookInfo.PageInfo.PageSpread pageSize;
    /**
     * Page image opened by a page start tag; endPage copies it into the sheet and the navigation
     * map.
     */
    private BookInfo.PageInfo.PageSpread.PageImage page;
    /**
     * Rectangle shared by the region and navigation readers; each reads attributes into it and
     * stores a clone.
     */
    private BookInfo.PageInfo.ClickArea rectangle;
    private BookInfo.PageInfo.AnnotationAction overlay;
    /**
     * mediaRef, link and zoom are created once and reused, and each element's attributes are
     * cloned into its sheet list.
     */
    private BookInfo.PageInfo.MediaRef mediaRef;
    private BookInfo.PageInfo.PageRegion link;
    private BookInfo.PageInfo.PageLink zoom;
    /**
     * sheetIndex and pageIndex start at -1 and are pre-incremented, so the first sheet and first
     * page both get 0; pageIndex keeps counting across sheets.
     */
    private int sheetIndex;
    private int pageIndex;

    /**
     * Leaves every builder empty and both counters at -1, the same state parse restores in its
     * finally block.
     */
    MorissueXmlParser() {
        metadata = null;
        tables = null;
        asset = null;
        source = null;
        range = null;
        sheet = null;
        pageSize = null;
        page = null;
        rectangle = null;
        overlay = null;
        mediaRef = null;
        link = null;
        zoom = null;
        sheetIndex = -1;
        pageIndex = -1;
    }

    /**
     * Tag names that become the current section when their start or end tag is seen; any other tag
     * leaves the section unchanged, so nested elements are handled by the reader of the nearest
     * known ancestor or sibling.
     */
    private boolean isKnownTag(String name) {
        return "morissue".equals(name) || "vars".equals(name)
                || "compatibility".equals(name) || "toc".equals(name)
                || "bundleDefinitions".equals(name) || "tts".equals(name)
                || "customComposition".equals(name)
                || "assets".equals(name) || "asset".equals(name)
                || "sheets".equals(name) || "sheet".equals(name)
                || "pages".equals(name) || "region".equals(name)
                || "navigation".equals(name) || "overlay".equals(name);
    }

    /**
     * Tags whose lang attribute parse captures for language filtering. defaults and source are
     * containers without being sections, so their lang applies to the asset and assets readers.
     */
    private boolean isContainerTag(String name) {
        return "toc".equals(name)
                || "bundleDefinitions".equals(name) || "tts".equals(name)
                || "customComposition".equals(name)
                || "defaults".equals(name) || "source".equals(name);
    }

    /**
     * Runs for every end tag while the section is asset, so it must tell tables, source, range and
     * asset apart by the closing tag's name.
     */
    private void endSetting() {
        final String tag = parser.getName();
        if ("asset".equals(tag)) {
            // Stores a copy keyed by the asset id, so a later asset with the same id replaces the
            // earlier one.
            metadata.getPageTurn().getGroups().put(asset.getId(), asset.clone());

            asset = null;
        } else if ("tables".equals(tag)) {
            // Tables and range need an open source; if none is open they are dropped, but the
            // field is still cleared for the next element.
            if (source != null) {
                source.setTables((MeCLTables) tables.clone());
            }

            tables = null;
        } else if ("source".equals(tag)) {
            if (source != null) {
                // The source is copied into the asset, so tables or ranges must close before their
                // source; once the source closes they have nowhere to attach.
                asset.addLink(source.clone());

                source = null;
            }
        } else if ("range".equals(tag)) {
            if (source != null) {
                source.addRange(range.clone());
            }

            range = null;
        }
    }

    /**
     * Commits a page image only on its own end tag. The closing pages tag also lands here and is
     * ignored.
     */
    private void endPage() {
        final String tag = parser.getName();
        if ("page".equals(tag)) {
            // The page goes into both the current sheet and the navigation image map by id, so a
            // page must sit inside an open sheet.
            sheet.addImage(page.clone());

            metadata.getNavigation().putImage(page.getId(), page.clone());

            page = null;
        }
    }

    /**
     * Runs when the sheet end tag arrives, which sets the section back to sheet.
     */
    private void endSheet() {
        // A sheet without an id gets its one-based position, so the first sheet (index 0) becomes
        // "1".
        if (TextUtils.isEmpty(sheet.getId())) {
            sheet.setId(String.valueOf(sheet.getIndex() + 1));
        }

        // The sheet object itself is stored, not a clone. Clearing the field right after keeps
        // later elements from changing it.
        metadata.getNavigation().putPage(sheet.getId(), sheet);

        sheet = null;
    }

    /**
     * Each branch starts a fresh builder for its element; endSetting later links these together
     * when the matching end tags arrive.
     */
    private void readAsset() {
        final int count = parser.getAttributeCount();

        String key;
        String value;
        // parse calls this for every start tag in the asset section whose language matches, so
        // element tells the asset, tables, source and range tags apart.
        if ("asset".equals(element)) {
            asset = new MeclDocument.LinkGroup();
            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("id".equals(key)) {
                    asset.setId(value);
                }
            }
        } else if ("tables".equals(element)) {
            tables = new MeCLTables();
            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("view".equals(key)) {
                    tables.setViewerSetting(value);
                } else if ("form".equals(key)) {
                    tables.setFormSetting(value);
                } else if ("composition".equals(key)) {
                    tables.setCompSetting(value);
                } else if ("paragraphStyle".equals(key)) {
                    tables.setParagStyle(value);
                } else if ("characterStyle".equals(key)) {
                    tables.setCharStyle(value);
                } else if ("fonts".equals(key)) {
                    tables.setFont(value);
                }
            }
        } else if ("source".equals(element)) {
            source = new MeclDocument.LinkGroup.Link();
            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("src".equals(key)) {
                    source.setUri(value);
                } else if ("type".equals(key)) {
                    // The raw type string is turned into the link's type through Flags.parse.
                    source.setType(Flags.parse(value));
                }
            }
        } else if ("range".equals(element)) {
            range = new MeclDocument.MetaEntry();
            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("id".equals(key)) {
                    range.setId(value);
                } else if ("type".equals(key)) {
                    range.setType(value);
                }
            }
        }
    }

    /**
     * Writes the page-turn default style; defaults supplies its type, and a tables element within
     * the same section supplies the viewer, form, composition, style and font tables.
     */
    private void readAssets() {
        final int count = parser.getAttributeCount();

        MeclDocument.DocumentStyle style;

        String key;
        String value;
        if ("defaults".equals(element)) {
            // Both branches edit the same style object held by the page-turn settings before
            // storing a clone back.
            style = metadata.getPageTurn().getStyle();

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("type".equals(key)) {
                    style.setType(value);
                }
            }
        } else if ("tables".equals(element)) {
            style = metadata.getPageTurn().getStyle();

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("view".equals(key)) {
                    style.setViewerSetting(value);
                } else if ("form".equals(key)) {
                    style.setFormSetting(value);
                } else if ("composition".equals(key)) {
                    style.setCompSetting(value);
                } else if ("paragraphStyle".equals(key)) {
                    style.setParagStyle(value);
                } else if ("characterStyle".equals(key)) {
                    style.setCharStyle(value);
                } else if ("fonts".equals(key)) {
                    style.setFont(value);
                }
            }
        } else {
            // Any other element in the assets section, including the assets tag itself, changes
            // nothing.
            return;
        }

        metadata.getPageTurn().setStyle(style.clone());
    }

    /**
     * Adds one font entry for each bundle element; other elements in the section are ignored.
     */
    private void readBundle() {
        if ("bundle".equals(element)) {
            final BookMetadata.FontMap.FontEntry entry = new BookMetadata.FontMap.FontEntry();

            final int count = parser.getAttributeCount();

            String key;
            String value;

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("src".equals(key)) {
                    entry.setSrc(value);
                } else if ("alias".equals(key)) {
                    entry.setAlias(value);
                }
            }

            // Entries are keyed by src, so a repeated src keeps only the last alias.
            metadata.getFonts().putEntry(entry.getSrc(), entry.clone());
        }
    }

    /**
     * Each matching start tag in the section builds new view settings and replaces the metadata's,
     * so the last one read wins.
     */
    private void readCustomComposition() {
        final BookMetadata.ViewSettings view = new BookMetadata.ViewSettings();

        final int count = parser.getAttributeCount();

        String key;
        String value;
        boolean enabled;

        for (int i = 0; i < count; i++) {
            key = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            if ("enabled".equals(key)) {
                enabled = Boolean.parseBoolean(value);
                view.setEnabled(enabled);
                // The enabled attribute drives both the enabled and vertical-text flags;
                // Boolean.parseBoolean makes any value other than a case-insensitive true count as
                // false.
                view.setVerticalText(enabled);
            } else if ("changeableDirection".equals(key)) {
                enabled = Boolean.parseBoolean(value);

                view.setChangeableDirection(enabled);
            } else if ("changeableRubyVisibility".equals(key)) {
                enabled = Boolean.parseBoolean(value);

                view.setChangeableRubyVisibility(enabled);
            }
        }

        metadata.setView(view.clone());
    }

    /**
     * Runs for each start tag while the section is still morissue, reading the current element's
     * namespace, version and type.
     */
    private void readMorissue() {
        // Takes the author from the namespace URI of the current element.
        metadata.setAuthor(parser.getNamespace());

        final int count = parser.getAttributeCount();

        String key;
        String value;

        for (int i = 0; i < count; i++) {
            key = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            if ("version".equals(key)) {
                metadata.setVersion(value);
            } else if ("type".equals(key)) {
                // The type attribute is stored through setLastModified.
                metadata.setLastModified(value);
            }
        }
    }

    /**
     * Reads rectangle elements in the navigation section into clickable areas appended to the
     * current sheet.
     */
    private void readNavigation() {
        final int count = parser.getAttributeCount();

        String key;
        String value;
        if ("rectangle".equals(element)) {
            // The rectangle builder is created once and reused, so its later attributes are
            // written over an existing object.
            if (rectangle == null) {
                rectangle = new BookInfo.PageInfo.ClickArea();
            }

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("id".equals(key)) {
                    rectangle.setId(value);
                } else if ("x".equals(key)) {
                    // Coordinates are parsed only when StringUtils.isNumericLiteral accepts the
                    // text; other values leave the field as it was.
                    if (StringUtils.isNumericLiteral(value))
                        rectangle.setX(Float.parseFloat(value));
                } else if ("y".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        rectangle.setY(Float.parseFloat(value));
                } else if ("width".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        rectangle.setWidth(Float.parseFloat(value));
                } else if ("height".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        rectangle.setHeight(Float.parseFloat(value));
                }
            }

            // Appended as a clone, so the shared builder can be reused for the next rectangle.
            sheet.addClickArea(rectangle.clone());
        }
    }

    /**
     * Dispatches on the element inside an overlay section: a builds an annotation action, object a
     * media reference, link a page region, zoom a page link, and each copy goes into a list on the
     * current sheet.
     */
    private void readOverlay() {
        final int count = parser.getAttributeCount();

        String key;
        String value;
        // Unlike the other three branches, each a element gets a fresh action.
        if ("a".equals(element)) {
            overlay = new BookInfo.PageInfo.AnnotationAction();

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("asset".equals(key)) {
                    overlay.setAsset(value);
                } else if ("range".equals(key)) {
                    overlay.setRange(value);
                } else if ("page".equals(key)) {
                    overlay.setPage(value);
                } else if ("region".equals(key)) {
                    overlay.setRegion(value);
                } else if ("destination".equals(key)) {
                    overlay.setDestination(value);
                } else if ("target".equals(key)) {
                    overlay.setTarget(value);
                }
            }

            // Cloned into the sheet's list, so the next element's writes don't change entries
            // already stored.
            sheet.getActions().add(overlay.clone());
        } else if ("object".equals(element)) {
            if (mediaRef == null) {
                mediaRef = new BookInfo.PageInfo.MediaRef();
            }

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("asset".equals(key)) {
                    mediaRef.setAsset(value);
                } else if ("region".equals(key)) {
                    mediaRef.setRegion(value);
                }
            }

            sheet.getMediaRefs().add(mediaRef.clone());
        } else if ("link".equals(element)) {
            if (link == null) {
                link = new BookInfo.PageInfo.PageRegion();
            }

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("page".equals(key)) {
                    link.setPage(value);
                } else if ("region".equals(key)) {
                    link.setRegion(value);
                }
            }

            sheet.getPageRegions().add(link.clone());
        } else if ("zoom".equals(element)) {
            if (zoom == null) {
                zoom = new BookInfo.PageInfo.PageLink();
            }

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("region".equals(key)) {
                    zoom.setRegion(value);
                } else if ("destination".equals(key)) {
                    zoom.setDestination(value);
                }
            }

            sheet.getPageLinks().add(zoom.clone());
        }
    }

    /**
     * The pages element must precede its page elements, because every page takes its starting size
     * from pageSize.
     */
    private void readPages() {
        final int count = parser.getAttributeCount();

        String key;
        String value;
        if ("pages".equals(element)) {
            // A fresh spread per pages element; missing or non-numeric width or height leave the
            // spread's defaults.
            pageSize = new BookInfo.PageInfo.PageSpread();
            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("width".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        pageSize.setWidth(Integer.parseInt(value));
                } else if ("height".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        pageSize.setHeight(Integer.parseInt(value));
                }
            }
        } else if ("page".equals(element)) {
            // Page size starts from the spread; a page's own width or height attributes then
            // override it.
            page = new BookInfo.PageInfo.PageSpread.PageImage(pageSize.getWidth(),
                    pageSize.getHeight());

            // Numbering is global: two sheets with three pages each give page numbers 0 to 5, with
            // sheet numbers 0 and 1.
            page.setPageNumber(++pageIndex);
            page.setSheetNumber(sheetIndex);
            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("id".equals(key)) {
                    page.setId(value);
                } else if ("src".equals(key)) {
                    page.setSrc(value);
                } else if ("thumbnail".equals(key)) {
                    page.setThumbnail(value);
                } else if ("type".equals(key)) {
                    page.setType(value);
                } else if ("x".equals(key)) {
                    if (StringUtils.isNumericLiteral(value)) {
                        page.setLeft(Integer.parseInt(value));
                    }
                } else if ("y".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        page.setTop(Integer.parseInt(value));
                } else if ("width".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        page.setWidth(Integer.parseInt(value));
                } else if ("height".equals(key)) {
                    if (StringUtils.isNumericLiteral(value))
                        page.setHeight(Integer.parseInt(value));
                }
            }
        }
    }

    /**
     * Reads a rectangle inside a region into a click area stored on the current sheet under its
     * id, accepting plain or percentage coordinates.
     */
    private void readRegion() {
        final int count = parser.getAttributeCount();

        String key;
        String value;
        if ("rectangle".equals(element)) {
            // Reusing the builder needs reset(), so an attribute missing from this rectangle does
            // not keep the previous rectangle's value.
            if (rectangle == null) {
                rectangle = new BookInfo.PageInfo.ClickArea();
            } else {
                rectangle.reset();
            }

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("id".equals(key)) {
                    rectangle.setId(value);
                } else {
                    // only percentage values switch the rectangle to layer 1
                    boolean hasChanged = false;

                    if ("x".equals(key)) {
                        // A trailing % is stripped before parsing, so x="12.5%" sets x to 12.5 and
                        // puts the rectangle on layer 1; x="40" sets 40 and leaves the layer
                        // alone. Text that is neither form makes Float.valueOf throw, and parse
                        // then returns null.
                        if (value.endsWith("%")) {
                            rectangle.setX(Float.valueOf(
                                    value.substring(0, value.length() - 1)));

                            hasChanged = true;
                        } else {
                            rectangle.setX(Float.valueOf(value));
                        }
                    } else if ("y".equals(key)) {
                        if (value.endsWith("%")) {
                            rectangle.setY(Float.valueOf(
                                    value.substring(0, value.length() - 1)));

                            hasChanged = true;
                        } else {
                            rectangle.setY(Float.valueOf(value));
                        }
                    } else if ("width".equals(key)) {
                        if (value.endsWith("%")) {
                            rectangle.setWidth(Float.valueOf(
                                    value.substring(0, value.length() - 1)));

                            hasChanged = true;
                        } else {
                            rectangle.setWidth(Float.valueOf(value));
                        }
                    } else if ("height".equals(key)) {
                        if (value.endsWith("%")) {
                            rectangle.setHeight(Float.valueOf(
                                    value.substring(0, value.length() - 1)));

                            hasChanged = true;
                        } else {
                            rectangle.setHeight(Float.valueOf(value));
                        }
                    } else if ("autozoom".equals(key)) {
                        value = parser.getAttributeValue(i);

                        // Autozoom stays on for any value except exactly "no".
                        rectangle.setEnabled(!value.equals("no"));
                    }

                    if (hasChanged) {
                        rectangle.setLayer(1);
                    }
                }
            }

            // Keyed by id, so a rectangle with an id already on the sheet replaces the earlier
            // one.
            sheet.putClickArea(rectangle.getId(), rectangle.clone());
        }
    }

    /**
     * parse calls this for every start tag while the section is sheet, including tags inside the
     * sheet that are not known sections.
     */
    private void readSheet() {
        sheet = new BookInfo.PageInfo();

        // Pre-increment from -1 makes the first sheet's index 0; endSheet turns that into the id
        // "1" when none is given.
        sheet.setIndex(++sheetIndex);

        final int count = parser.getAttributeCount();

        String key;
        String value;
        for (int i = 0; i < count; i++) {
            key = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            if ("id".equals(key)) {
                sheet.setId(value);
            } else if ("width".equals(key)) {
                if (StringUtils.isNumericLiteral(value))
                    sheet.setWidth(Integer.parseInt(value));
            } else if ("height".equals(key)) {
                if (StringUtils.isNumericLiteral(value))
                    sheet.setHeight(Integer.parseInt(value));
            } else if ("paperWidth".equals(key)) {
                sheet.setPaperWidth(value);
            } else if ("paperHeight".equals(key)) {
                sheet.setPaperHeight(value);
            } else if ("controlZoom".equals(key)) {
                sheet.setControlZoom(value);
            } else if ("size".equals(key)) {
                sheet.setSize(value);
            }
        }
    }

    /**
     * Only the spine attribute is read, and it sets the page direction for navigation.
     */
    private void readSheets() {
        final int count = parser.getAttributeCount();

        String key;
        String value;

        for (int i = 0; i < count; i++) {
            key = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            if ("spine".equals(key)) {
                metadata.getNavigation().setPageDirection(value);
            }
        }
    }

    /**
     * Adds a table-of-contents item for each heading start tag that passes the language check,
     * with nesting taken from the pull parser's element depth.
     */
    private void readToc() {
        if ("heading".equals(element)) {
            final BookMetadata.TableOfContents.TocItem item =
                    new BookMetadata.TableOfContents.TocItem();

            // getDepth counts enclosing elements, so a heading directly inside toc in a document
            // rooted at morissue has depth 3 and a heading nested in it has depth 4.
            item.setDepth(parser.getDepth());

            final int count = parser.getAttributeCount();

            String key;
            String value;

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("id".equals(key)) {
                    item.setId(parser.getAttributeValue(i));
                    if (headingIds == null) {
                        headingIds = new SparseArray<>();
                    }
                    // The id is remembered at this depth before the parent lookup, so the lookup
                    // reads the heading one level up: with "a" stored at depth 3, a heading "b" at
                    // depth 4 gets parent "a".
                    headingIds.put(item.getDepth(), item.getId());
                    // The parent id falls back to an empty string when no heading has been seen
                    // one level up.
                    item.setParentId(headingIds.get(item.getDepth() - 1, ""));
                } else if ("title".equals(key)) {
                    item.setTitle(value);
                } else if ("color".equals(key)) {
                    item.setColor(value);
                } else if ("backgroundColor".equals(key)) {
                    item.setBackgroundColor(value);
                } else if ("page".equals(key)) {
                    item.setPage(value);
                }
            }

            // Items are keyed by id, so a repeated id keeps the last heading.
            metadata.getToc().putItem(item.getId(), item.clone());
        }
    }

    /**
     * Each start tag in the tts section replaces the metadata's speech settings with a new set
     * built from that tag alone.
     */
    private void readTts() {
        final BookMetadata.TtsSettings tts = new BookMetadata.TtsSettings();

        final int count = parser.getAttributeCount();

        String key;
        String value;

        for (int i = 0; i < count; i++) {
            key = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            if ("enabled".equals(key)) {
                tts.setEnabled(Boolean.parseBoolean(value));
            } else if ("speed".equals(key)) {
                tts.setSpeed(value);
            } else if ("pitch".equals(key)) {
                tts.setPitch(value);
            } else if ("volume".equals(key)) {
                tts.setVolume(value);
            } else if ("commaPause".equals(key)) {
                tts.setCommaPause(value);
            } else if ("endPause".equals(key)) {
                tts.setEndPause(value);
            } else if ("userDictionary".equals(key)) {
                tts.setUserDictionary(value);
            } else if ("changeableSpeaker".equals(key)) {
                tts.setChangeableSpeaker(Boolean.parseBoolean(value));
            } else if ("defaultSpeaker".equals(key)) {
                tts.setDefaultSpeaker(value);
            } else if ("ttsTextPtr".equals(key)) {
                tts.setTtsTextPtr(value);
            }
        }

        metadata.setTts(tts.clone());
    }

    /**
     * Adds one image entry per var element, keyed by id, so a repeated id keeps the last src.
     */
    private void readVars() {
        if ("var".equals(element)) {
            final BookMetadata.ImageMap.ImageEntry entry = new BookMetadata.ImageMap.ImageEntry();

            final int count = parser.getAttributeCount();

            String key;
            String value;

            for (int i = 0; i < count; i++) {
                key = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if ("id".equals(key)) {
                    entry.setId(value);
                } else if ("src".equals(key)) {
                    entry.setSrc(value);
                }
            }

            // A var without an id is still stored, keyed by whatever getId returns for an unset
            // entry.
            metadata.getImages().putImage(entry.getId(), entry.clone());
        }
    }

    /**
     * Reads the text body of a range: "3-7" sets value "3" and end "7", while "12" sets only the
     * value.
     */
    private void readRangeText() {
        if ("range".equals(element)) {
            String value = parser.getText();

            // With more than one hyphen only the first two parts are used, so "1-2-3" sets value
            // "1" and end "2".
            if (value.contains("-")) {
                String[] values = value.split("-");

                range.setValue(values[0]);
                range.setValueEnd(values[1]);
            } else {
                range.setValue(parser.getText());
            }
        }
    }

    /**
     * Only a true text body sets the flag; false or any other text leaves the current setting.
     */
    private void readLightnessFlag() {
        if ("disableTextLightnessAdjustment".equals(element)) {
            final boolean enabled = Boolean.parseBoolean(parser.getText());

            if (enabled) {
                metadata.getText().setDisableLightnessAdjustment(true);
            }
        }
    }

    /**
     * Media flags live on the current sheet, so these elements must appear while a sheet is open;
     * false text leaves the flag as it was.
     */
    private void readMediaFlags() {
        if ("hasVideo".equals(element)) {
            final boolean enabled = Boolean.parseBoolean(parser.getText());

            if (enabled) {
                sheet.setHasVideo(true);
            }
        } else if ("hasAudio".equals(element)) {
            final boolean enabled = Boolean.parseBoolean(parser.getText());

            if (enabled) {
                sheet.setHasAudio(true);
            }
        }
    }

    /**
     * Parses the stream as UTF-8 and returns a copy of the built metadata, or null if any
     * exception is thrown. A null or empty lang turns off language filtering.
     */
    public BookMetadata parse(String lang, InputStream input) {
        metadata = new BookMetadata();

        try {
            // The parser field is inherited from BaseParser and read by every reader, so it has to
            // be set before the loop starts.
            parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");

            // start parsing
            String key;
            String value = null;
            boolean matchLang;
            // Handles every event from the first to END_DOCUMENT, including whitespace text
            // between tags.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                matchLang = true;

                // track the enclosing section
                final String tag = parser.getName();

                // getName is null for text events, so they never move the section, while end tags
                // do. After the pages end tag the section stays pages until the sheet end tag
                // switches it back to sheet.
                if (isKnownTag(tag))
                    section = tag;

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Records the element here; the text case clears it, so only the first
                        // text after a start tag reaches readRangeText, readLightnessFlag or
                        // readMediaFlags.
                        element = tag;
                        // The captured value holds until the next container start tag, so children
                        // that are not containers, such as range inside source, are filtered by
                        // their container's lang.
                        if (isContainerTag(tag)) {
                            // value of this element's lang attribute, or null if it has none
                            final int count = parser.getAttributeCount();
                            value = null;
                            for (int i = 0; i < count; i++) {
                                key = parser.getAttributeName(i);

                                if ("lang".equals(key)) {
                                    value = parser.getAttributeValue(i);
                                    break;
                                }
                            }
                        }

                        // Each section sends its start tags to one reader; the readers check
                        // element themselves and skip tags they don't handle.
                        if ("morissue".equals(section)) {
                            readMorissue();
                        } else if ("vars".equals(section)) {
                            readVars();
                        } else if ("toc".equals(section)) {
                            // For toc the match is strict: with lang "ja", a heading whose
                            // container has lang "en" or no lang at all is skipped.
                            if (!TextUtils.isEmpty(lang) && !lang.equals(value))
                                matchLang = false;

                            if (matchLang) {
                                readToc();
                            }
                        } else if ("bundleDefinitions".equals(section)) {
                            // bundleDefinitions, tts and customComposition are lenient: a
                            // container without lang is always read, and only a different
                            // non-empty lang is skipped.
                            if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(value))
                                if (!lang.equals(value))
                                    matchLang = false;

                            if (matchLang) {
                                readBundle();
                            }
                        } else if ("tts".equals(section)) {
                            if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(value)) {
                                if (!lang.equals(value)) {
                                    matchLang = false;
                                }
                            }

                            if (matchLang) {
                                readTts();
                            }
                        } else if ("customComposition".equals(section)) {
                            if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(value))
                                if (!lang.equals(value))
                                    matchLang = false;

                            if (matchLang) {
                                readCustomComposition();
                            }
                        } else if ("assets".equals(section)) {
                            // Like toc, assets are strict, so when lang is given an untagged
                            // defaults element is not read.
                            if (!TextUtils.isEmpty(lang)) {
                                if (!lang.equals(value))
                                    matchLang = false;
                            }

                            if (matchLang) {
                                readAssets();
                            }
                        } else if ("asset".equals(section)) {
                            // The asset element itself is always read so its group exists. Its
                            // children are read when no lang is given, or when the last
                            // container's lang equals it.
                            if ("asset".equals(element) || TextUtils.isEmpty(lang)) {
                                readAsset();
                            } else if (!TextUtils.isEmpty(lang)) {
                                if (lang.equals(value))
                                    readAsset();
                            }
                        } else if ("sheets".equals(section)) {
                            readSheets();
                        } else if ("sheet".equals(section)) {
                            readSheet();
                        } else if ("pages".equals(section)) {
                            readPages();
                        } else if ("region".equals(section)) {
                            readRegion();
                        } else if ("navigation".equals(section)) {
                            readNavigation();
                        } else if ("overlay".equals(section)) {
                            readOverlay();
                        }
                        break;
                    // End tags finish objects built under asset, sheet and pages sections; other
                    // sections store their data at the start tag.
                    case XmlPullParser.END_TAG:
                        if ("asset".equals(section)) {
                            endSetting();
                        } else if ("sheet".equals(section)) {
                            // Only the sheet's own end tag commits it. Other end tags seen while
                            // the section is sheet are ignored.
                            if ("sheet".equals(tag))
                                endSheet();
                        } else if ("pages".equals(section)) {
                            endPage();
                        }
                        break;
                    // Text inside compatibility, asset and pages sections is passed to the readers
                    // for flags and range values.
                    case XmlPullParser.TEXT:
                        if ("compatibility".equals(section)) {
                            readLightnessFlag();
                        } else if ("asset".equals(section)) {
                            // Range text uses the same strict lang check as the asset children, so
                            // a range under a source in another language keeps no value.
                            if (!TextUtils.isEmpty(lang)) {
                                if (!lang.equals(value))
                                    matchLang = false;
                            }

                            if (matchLang) {
                                readRangeText();
                            }
                        } else if ("pages".equals(section)) {
                            readMediaFlags();
                        }

                        // Clearing element here keeps later whitespace or stray text from being
                        // read as the previous element's value.
                        element = "";
                        break;
                    default:
                        break;
                }
            }

            // The clone is taken before the finally block clears metadata, so the caller gets a
            // full copy that later parses can't change.
            return metadata.clone();
        } catch (Exception e) {
            // Any failure, from the XML parser or from parsing a number or range, gives null
            // instead of partial metadata.
            return null;
        } finally {
            // Resets all parse state whether parsing succeeded or failed, restoring the
            // constructor's state so the same instance can parse another stream.
            metadata = null;
            tables = null;
            asset = null;
            source = null;
            range = null;
            sheet = null;
            pageSize = null;
            page = null;
            rectangle = null;
            overlay = null;
            mediaRef = null;
            link = null;
            zoom = null;
            element = null;
            section = null;
            parser = null;
            sheetIndex = -1;
            pageIndex = -1;
        }
    }

}
