/*
 * Serializable container for a book's settings: an image map, a table of contents, a font map,
 * text, view and TTS settings, plus MeclDocument and BookInfo objects. The constructor fills each
 * slot with a fresh default instance, and only view and tts can be replaced afterwards, through
 * their setters. The nested map classes wrap a HashMap or LinkedHashMap keyed by string, and the
 * linked ones keep insertion order. Entry classes store nulls as given but pass them through
 * StringUtils.nullToEmpty in their getters, while TtsSettings returns raw fields. clone gives the
 * copy its own view and TTS settings and shares everything else.
 */
package app.book;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BookMetadata extends BaseMetadata implements Cloneable {
    private MeclDocument pageTurn;
    private FontMap fonts;
    private TextSettings text;
    private ViewSettings view;
    private TtsSettings tts;
    private BookInfo navigation;
    private TableOfContents toc;
    private ImageMap images;

    /**
     * Every getter returns a non-null default on a new object; only view and tts can later be
     * swapped, including for null, through their setters, so the other six stay these
     * constructor-made instances.
     */
    public BookMetadata() {
        super();
        images = new ImageMap();
        text = new TextSettings();
        toc = new TableOfContents();
        fonts = new FontMap();
        tts = new TtsSettings();
        view = new ViewSettings();
        pageTurn = new MeclDocument();
        navigation = new BookInfo();
    }

    @Override
    public BookMetadata clone() {
        try {
            // super.clone copies each field reference, so at this point the copy shares all eight
            // component objects with the original.
            BookMetadata copy = (BookMetadata) super.clone();
            // View and TTS settings are cloned again so that changes on the copy leave the
            // original alone; the null checks cover an earlier setView(null) or setTts(null).
            // Images, TOC, fonts, text settings, pageTurn and navigation stay shared, so putImage
            // on the copy also shows up in the original.
            if (view != null) {
                copy.view = view.clone();
            }
            if (tts != null) {
                copy.tts = tts.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // BookMetadata implements Cloneable, so this branch cannot run in practice; it turns
            // the checked exception into an error so callers need no try block.
            throw new InternalError(e.toString());
        }
    }

    public MeclDocument getPageTurn() {
        return pageTurn;
    }

    public FontMap getFonts() {
        return fonts;
    }

    public TextSettings getText() {
        return text;
    }

    public ViewSettings getView() {
        // Can return null after setView(null), unlike the getters of the six fields that have no
        // setter.
        return view;
    }

    public BookInfo getNavigation() {
        return navigation;
    }

    public TableOfContents getToc() {
        return toc;
    }

    public TtsSettings getTts() {
        return tts;
    }

    public ImageMap getImages() {
        return images;
    }

    public void setView(ViewSettings view) {
        this.view = view;
    }

    public void setTts(TtsSettings tts) {
        this.tts = tts;
    }

    /**
     * Unordered id-to-entry map: putImage with an existing key replaces that entry, and getImage
     * returns null for a key that was never put.
     */
    public static class ImageMap implements Serializable {
        private HashMap<String, ImageEntry> images;

        public ImageMap() {
            images = new HashMap<String, ImageEntry>();
        }

        public ImageEntry getImage(String obj) {
            return images.get(obj);
        }

        public void putImage(String key, ImageEntry obj) {
            images.put(key, obj);
        }

        /**
         * Stores id and src exactly as given, null by default; the getters route them through
         * StringUtils.nullToEmpty instead of handing back the raw field.
         */
        public static class ImageEntry implements Serializable, Cloneable {
            private String id;
            private String src;

            public ImageEntry() {
                id = null;
                src = null;
            }

            @Override
            public ImageEntry clone() {
                try {
                    return (ImageEntry) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            public String getId() {
                return StringUtils.nullToEmpty(id);
            }

            public String getSrc() {
                return StringUtils.nullToEmpty(src);
            }

            public void setId(String _id) {
                id = _id;
            }

            public void setSrc(String _src) {
                src = _src;
            }

            @Override
            public String toString() {
                return "{ "
                        + "id=" + getId()
                        + ", src=" + getSrc()
                        + " }";
            }
        }
    }

    /**
     * Backed by a LinkedHashMap, so getItems iterates in first-insertion order; putting an
     * existing key replaces the value but keeps that key's original position.
     */
    public static class TableOfContents implements Serializable {
        private LinkedHashMap<String, TocItem> items;

        public TableOfContents() {
            items = new LinkedHashMap<String, TocItem>();
        }

        /**
         * Returns the live map itself, not a copy, so callers that add or remove through it change
         * this table of contents directly.
         */
        public LinkedHashMap<String, TocItem> getItems() {
            return items;
        }

        /**
         * Returns null for a key that is not in the table.
         */
        public TocItem getItem(String key) {
            return items.get(key);
        }

        public void putItem(String key, TocItem value) {
            items.put(key, value);
        }

        /**
         * One table entry, linked to its parent only by the parentId string and carrying a depth
         * that starts at 0; nothing here checks that the depth matches the parent chain or that
         * parentId names an existing key.
         */
        public static class TocItem implements Serializable, Cloneable {
            private String id;
            private String title;
            private String color;
            private String backgroundColor;
            private String page;
            private String parentId;
            private int depth;

            public TocItem() {
                id = null;
                title = null;

                color = null;
                backgroundColor = null;

                page = null;
                parentId = null;
                depth = 0;
            }

            @Override
            public TocItem clone() {
                try {
                    return (TocItem) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            public String getBackgroundColor() {
                return StringUtils.nullToEmpty(backgroundColor);
            }

            public String getColor() {
                return StringUtils.nullToEmpty(color);
            }

            public int getDepth() {
                return depth;
            }

            public String getId() {
                return StringUtils.nullToEmpty(id);
            }

            public String getPage() {
                return StringUtils.nullToEmpty(page);
            }

            public String getParentId() {
                return StringUtils.nullToEmpty(parentId);
            }

            public String getTitle() {
                return StringUtils.nullToEmpty(title);
            }

            public void setBackgroundColor(String color) {
                backgroundColor = color;
            }

            public void setColor(String _color) {
                color = _color;
            }

            public void setDepth(int _depth) {
                depth = _depth;
            }

            public void setId(String _id) {
                id = _id;
            }

            public void setPage(String _id) {
                page = _id;
            }

            public void setParentId(String _parentId) {
                parentId = _parentId;
            }

            public void setTitle(String _title) {
                title = _title;
            }

            @Override
            public String toString() {
                // Builds the one-line dump through the getters, so unset text fields appear as
                // nullToEmpty renders them rather than as raw nulls.
                return "{ "
                        + "id=" + getId()
                        + ", title=" + getTitle()
                        + ", color=" + getColor()
                        + ", backgroundColor=" + getBackgroundColor()
                        + ", page=" + getPage()
                        + ", parentId=" + getParentId()
                        + ", depth=" + getDepth()
                        + " }";
            }
        }
    }

    /**
     * Ordered font table: the LinkedHashMap keeps fonts in the order they were first put, and
     * putEntry on an existing key swaps the entry in place. There is no single-key lookup, so
     * readers go through getEntries.
     */
    public static class FontMap implements Serializable {
        private LinkedHashMap<String, FontEntry> entries;

        public FontMap() {
            entries = new LinkedHashMap<String, FontEntry>();
        }

        /**
         * Live map, not a copy; edits through it change this FontMap.
         */
        public LinkedHashMap<String, FontEntry> getEntries() {
            return entries;
        }

        public void putEntry(String key, FontEntry value) {
            entries.put(key, value);
        }

        /**
         * Pairs a source string with an alias, both null until set.
         */
        public static class FontEntry implements Serializable, Cloneable {
            private String src;
            private String alias;

            public FontEntry() {
                src = null;
                alias = null;
            }

            @Override
            public FontEntry clone() {
                try {
                    // Both fields are Strings, so this shallow copy shares nothing mutable with
                    // the original.
                    return (FontEntry) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            public String getAlias() {
                return StringUtils.nullToEmpty(alias);
            }

            public String getSrc() {
                return StringUtils.nullToEmpty(src);
            }

            public void setAlias(String _alias) {
                alias = _alias;
            }

            public void setSrc(String _src) {
                src = _src;
            }

            @Override
            public String toString() {
                return "{ "
                        + "src=" + getSrc()
                        + ", alias=" + getAlias()
                        + " }";
            }
        }
    }

    /**
     * Holds a single flag, false by default. The class is not Cloneable, so BookMetadata.clone
     * leaves the copy sharing this same object with the original.
     */
    public static class TextSettings implements Serializable {
        private boolean disableLightnessAdjustment;

        public TextSettings() {
            disableLightnessAdjustment = false;
        }

        public boolean isDisableLightnessAdjustment() {
            return disableLightnessAdjustment;
        }

        public void setDisableLightnessAdjustment(boolean u) {
            disableLightnessAdjustment = u;
        }

        @Override
        public String toString() {
            return "{ "
                    + "disableTextLightnessAdjustment=" + isDisableLightnessAdjustment()
                    + " }";
        }
    }

    /**
     * Numeric speech values are kept as strings: speed, pitch and volume start at "1.0" and the
     * two pause values at "300" and "800". Nothing here parses or range-checks them. Unlike the
     * entry classes, every getter returns the raw field, so getUserDictionary and getTtsTextPtr
     * yield null until they are set.
     */
    public static class TtsSettings implements Serializable, Cloneable {
        private boolean enabled;
        private String speed;
        private String pitch;
        private String volume;
        private String commaPause;
        private String endPause;
        private String userDictionary;
        private boolean changeableSpeaker;
        private String defaultSpeaker;
        private String ttsTextPtr;
        private boolean playAsync;

        public TtsSettings() {
            enabled = false;
            speed = "1.0";
            pitch = "1.0";
            volume = "1.0";
            commaPause = "300";
            endPause = "800";
            userDictionary = null;
            changeableSpeaker = false;
            defaultSpeaker = "0";
            ttsTextPtr = null;
            playAsync = false;
        }

        @Override
        public TtsSettings clone() {
            try {
                return (TtsSettings) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public String getCommaPause() {
            return commaPause;
        }

        public String getDefaultSpeaker() {
            return defaultSpeaker;
        }

        public String getEndPause() {
            return endPause;
        }

        public String getPitch() {
            return pitch;
        }

        public String getSpeed() {
            return speed;
        }

        public String getTtsTextPtr() {
            return ttsTextPtr;
        }

        public String getUserDictionary() {
            return userDictionary;
        }

        public String getVolume() {
            return volume;
        }

        public boolean isChangeableSpeaker() {
            return changeableSpeaker;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isPlayAsync() {
            return playAsync;
        }

        public void setChangeableSpeaker(boolean u) {
            changeableSpeaker = u;
        }

        public void setCommaPause(String obj) {
            commaPause = obj;
        }

        public void setDefaultSpeaker(String obj) {
            defaultSpeaker = obj;
        }

        public void setEnabled(boolean u) {
            this.enabled = u;
        }

        public void setEndPause(String obj) {
            endPause = obj;
        }

        public void setPitch(String obj) {
            pitch = obj;
        }

        public void setSpeed(String obj) {
            speed = obj;
        }

        public void setPlayAsync(boolean u) {
            playAsync = u;
        }

        public void setTtsTextPtr(String obj) {
            ttsTextPtr = obj;
        }

        public void setUserDictionary(String obj) {
            userDictionary = obj;
        }

        public void setVolume(String obj) {
            volume = obj;
        }

        @Override
        public String toString() {
            return "{ "
                    + "enabled=" + isEnabled()
                    + ", speed=" + getSpeed()
                    + ", pitch=" + getPitch()
                    + ", volume=" + getVolume()
                    + ", commaPause=" + getCommaPause()
                    + ", endPause=" + getEndPause()
                    + ", userDictionary=" + getUserDictionary()
                    + ", changeableSpeaker=" + isChangeableSpeaker()
                    + ", defaultSpeaker=" + getDefaultSpeaker()
                    + ", ttsTextPtr=" + getTtsTextPtr()
                    + " }";
        }
    }

    /**
     * Four flags, all false on construction.
     */
    public static class ViewSettings implements Serializable, Cloneable {
        private boolean verticalText;
        private boolean enabled;
        private boolean changeableDirection;
        private boolean changeableRubyVisibility;

        public ViewSettings() {
            verticalText = false;
            enabled = false;
            changeableDirection = false;
            changeableRubyVisibility = false;
        }

        @Override
        public ViewSettings clone() {
            try {
                return (ViewSettings) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public boolean isChangeableDirection() {
            return changeableDirection;
        }

        public boolean isChangeableRubyVisibility() {
            return changeableRubyVisibility;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isVerticalText() {
            return verticalText;
        }

        public void setChangeableDirection(boolean u) {
            changeableDirection = u;
        }

        public void setChangeableRubyVisibility(boolean u) {
            changeableRubyVisibility = u;
        }

        public void setEnabled(boolean u) {
            enabled = u;
        }

        public void setVerticalText(boolean u) {
            verticalText = u;
        }

        @Override
        public String toString() {
            return "{ "
                    + "enabled=" + isEnabled()
                    + ", changeableDirection=" + isChangeableDirection()
                    + ", changeableRubyVisibility=" + isChangeableRubyVisibility()
                    + " }";
        }
    }
}
