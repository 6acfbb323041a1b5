/*
 * Holds a book's metadata as plain in-memory objects. A BookInfo keeps pages and images in two
 * insertion-ordered maps, plus a page direction string. Each PageInfo carries its pixel size,
 * paper size strings and a PageSpread whose image list it fills and reads directly. It also holds
 * click areas in both a list and a map, and lists of annotation actions, media references, page
 * regions and page links. Callers build this tree through the put, add and set methods and read it
 * back by key or by position. Several getters hand out the live collections, so changes made
 * through them alter the stored data.
 */
package app.book;

import android.graphics.Rect;

import app.book.BookInfo.PageInfo.PageSpread.PageImage;
import app.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * <p>電子書籍内のメタ情報。</p>
 */
public class BookInfo implements Serializable {
    /**
     * Starts as "left". setPageDirection stores any string, including null, and getPageDirection
     * passes the stored value through StringUtils.nullToEmpty rather than replacing it, so the
     * field itself may still hold null.
     */
    private String                        pageDirection = "left";
    /**
     * Pages keyed by caller-chosen strings. LinkedHashMap keeps insertion order, and getPageAt
     * counts in that order. Putting an existing key replaces the PageInfo but leaves it at its
     * first position, so the other pages keep their indexes.
     */
    private LinkedHashMap<String, PageInfo> pages         = new LinkedHashMap<String, PageInfo>();
    /**
     * Book-wide image map, kept apart from the per-page image lists inside each PageSpread.
     * Nothing in this class copies images between the two, so an image added to a page is not
     * found by containsImage or getImageAt unless it is also put here.
     */
    private LinkedHashMap<String, PageImage> images       = new LinkedHashMap<String, PageImage>();

    /**
     * 画像を含んでいるかどうか調べる。
     * @param key キー。
     * @return 画像を含んでいるならtrue。
     */
    public boolean containsImage(String key) {
        // Checks the image map only; a key used for a page is not found here unless an image was
        // also put under it.
        return images.containsKey(key);
    }

    /**
     * 画像を取得する。
     * @param key キー。
     * @return 画像。
     */
    public PageImage getImage(String key) {
        return images.get(key);
    }

    /**
     * 画像を取得する。
     * @param index インデックス。
     * @return 画像。
     */
    public PageImage getImageAt(int index) {
        // Walks the map values in insertion order, counting index down to zero, so the cost grows
        // with the position asked for. Example: with images A, B, C and index 2, A leaves 1, B
        // leaves 0, and C is returned.
        Iterator<PageImage> i = images.values().iterator();
        while (i.hasNext()) {
            PageImage image = i.next();
            if (index == 0) {
                return image;
            }
            index--;
        }

        // Reached when index is at or past the size, or negative: a negative index only moves
        // further from zero, so it falls through to null instead of throwing.
        return null;
    }

    /**
     * 画像の個数を取得する。
     * @return 画像の個数。
     */
    public int getImageCount() {
        return images.size();
    }

    /**
     * ハッシュマップを取得する。
     * @return ハッシュマップ。
     */
    public LinkedHashMap<String, PageInfo> getPages() {
        // Returns the live map, not a copy. Puts or removals made through it change this book,
        // including what getPageCount and getPageAt report afterwards.
        return pages;
    }

    /**
     * ページ情報を取得する。
     * @param key キー。
     * @return 項目。
     */
    public PageInfo getPage(String key) {
        return pages.get(key);
    }

    /**
     * ページ情報を取得する。
     * @param index インデックス。
     * @return 項目。
     */
    public PageInfo getPageAt(int index) {
        // Same counting walk as getImageAt, over the page map. Index 0 is the first page put, and
        // an out-of-range or negative index gives null. Example: with pages p1, p2 and index 1, p1
        // leaves 0 and p2 is returned.
        Iterator<PageInfo> i = pages.values().iterator();
        while (i.hasNext()) {
            PageInfo page = i.next();
            if (index == 0) {
                return page;
            }
            index--;
        }

        return null;
    }

    /**
     * ページ数を取得する。
     * @return ページ数。
     */
    public int getPageCount() {
        // Counts distinct keys, so re-putting an existing key does not raise it.
        return pages.size();
    }

    /**
     * ページが展開される向きを取得する。
     * @return ページが展開される向き。
     */
    public String getPageDirection() {
        return StringUtils.nullToEmpty(pageDirection);
    }

    /**
     * 画像を設定する。
     * @param key キー。
     * @param image 画像。
     */
    public void putImage(String key, PageImage image) {
        // A duplicate key overwrites the earlier image but keeps its slot in iteration order, so
        // the getImageAt indexes of other images do not shift.
        images.put(key, image);
    }

    /**
     * ページ情報を設定する。
     * @param key キー。
     * @param page ページ情報。
     */
    public void putPage(String key, PageInfo page) {
        // As with putImage, a duplicate key keeps its original position and only the stored
        // PageInfo changes.
        pages.put(key, page);
    }

    /**
     * ページが展開される向きを設定する。
     * @param direction ページが展開される向き。
     */
    public void setPageDirection(String direction) {
        this.pageDirection = direction;
    }

    /**
     * ページ情報。
     */
    public static class PageInfo implements Serializable, Cloneable {
        /**
         * 見開き画像情報。
         */
        public static class PageSpread implements Serializable {
            /**
             * Spread size, set only through its own setters. It is not derived from the rectangles
             * of the images in the list below.
             */
            private int width  = 0;
            private int height = 0;
            /**
             * Has no accessor on PageSpread itself. PageInfo.addImage and PageInfo.getImages reach
             * this private field directly, which Java allows because both classes nest inside
             * BookInfo.
             */
            private ArrayList<PageImage> images = new ArrayList<PageImage>();

            /**
             * コンストラクタ。
             */
            public PageSpread() {
            }

            /**
             * 高さを取得する。
             * @return 高さ。
             */
            public int getHeight() {
                return height;
            }

            /**
             * 幅を取得する。
             * @return 幅。
             */
            public int getWidth() {
                return width;
            }

            /**
             * 高さを設定する。
             * @param height 高さ。
             */
            public void setHeight(int height) {
                this.height = height;
            }

            /**
             * 幅を設定する。
             * @param width 幅。
             */
            public void setWidth(int width) {
                this.width = width;
            }

            /**
             * 文字列表現を取得する。
             * @return 文字列表現。
             */
            public String toString() {
                // Prints only the spread size; the image list is left out.
                return "{ width=" + this.getWidth() +
                       ", height=" + this.getHeight() + " }";
            }

            /**
             * ページ画像情報。
             */
            public static class PageImage implements Serializable, Cloneable {
                /**
                 * id, src and thumbnail start null and type starts as "unknown". Every getter
                 * passes the value through StringUtils.nullToEmpty, and every setter stores its
                 * argument as given.
                 */
                private String id          = null;
                private String src         = null;
                private String thumbnail   = null;
                private String type        = "unknown";
                /**
                 * Top-left corner of the image. Together with width and height it forms the
                 * rectangle that getRect returns; left and top start at 0 and change only through
                 * setLeft and setTop.
                 */
                private int    left        = 0;
                private int    top         = 0;
                private int    width;
                private int    height;
                /**
                 * Both are set to -1 by the only constructor, so a new image reports -1 until
                 * setPageNumber or setSheetNumber is called.
                 */
                private int    pageNumber;
                private int    sheetNumber;

                /**
                 * コンストラクタ。
                 * @param width 幅。
                 * @param height 高さ。
                 */
                public PageImage(int width, int height) {
                    super();

                    // The constructor takes the size only; the position stays at 0,0 until the
                    // setters run.
                    this.width = width;
                    this.height = height;
                    // Page and sheet numbers start at -1 rather than the int default 0.
                    this.pageNumber = -1;
                    this.sheetNumber = -1;
                }

                /**
                 * オブジェクトのコピーを作成する。
                 * @return 作成されたオブジェクト。
                 */
                public PageImage clone() {
                    try {
                        // Object.clone copies each field. The int fields become independent, and
                        // the String fields share references to immutable strings, so changing the
                        // copy's position, size or numbers leaves the original untouched.
                        return (PageImage) super.clone();
                    } catch (CloneNotSupportedException e) {
                        // Not reached because the class implements Cloneable. Wrapping the checked
                        // exception in InternalError lets clone declare no checked exception, so
                        // callers need no try block.
                        throw new InternalError(e.toString());
                    }
                }

                /**
                 * 高さを取得する。
                 * @return 高さ。
                 */
                public int getHeight() {
                    return height;
                }

                /**
                 * 識別子を取得する。
                 * @return 識別子。
                 */
                public String getId() {
                    return StringUtils.nullToEmpty(id);
                }

                /**
                 * ページ番号を取得する。
                 * @return ページ番号。
                 */
                public int getPageNumber() {
                    return pageNumber;
                }

                /**
                 * 矩形領域を取得する。
                 * @return 矩形領域。
                 */
                public Rect getRect() {
                    // Built fresh on each call from the stored corner and size, so editing the
                    // returned Rect does not move the image. Example: left 10, top 20, width 100,
                    // height 50 give Rect(10, 20, 110, 70).
                    return new Rect(left, top, width + left, height + top);
                }

                /**
                 * シート番号を取得する。
                 * @return シート番号。
                 */
                public int getSheetNumber() {
                    return sheetNumber;
                }

                /**
                 * ソースを取得する。
                 * @return ソース。
                 */
                public String getSrc() {
                    return StringUtils.nullToEmpty(src);
                }

                /**
                 * サムネイルを取得する。
                 * @return サムネイル。
                 */
                public String getThumbnail() {
                    return StringUtils.nullToEmpty(thumbnail);
                }

                /**
                 * 種類を取得する。
                 * @return 種類。
                 */
                public String getType() {
                    return StringUtils.nullToEmpty(type);
                }

                /**
                 * 幅を取得する。
                 * @return 幅。
                 */
                public int getWidth() {
                    return width;
                }

                /**
                 * 左位置を取得する。
                 * @return 左位置。
                 */
                public int getLeft() {
                    return left;
                }

                /**
                 * 上位置を取得する。
                 * @return 上位置。
                 */
                public int getTop() {
                    return top;
                }

                /**
                 * 高さを設定する。
                 * @param height 高さ。
                 */
                public void setHeight(int height) {
                    this.height = height;
                }

                /**
                 * 識別子を設定する。
                 * @param id 識別子。
                 */
                public void setId(String id) {
                    this.id = id;
                }

                /**
                 * ページ番号を設定する。
                 * @param pageNumber ページ番号。
                 */
                public void setPageNumber(int pageNumber) {
                    this.pageNumber = pageNumber;
                }

                /**
                 * シート番号を設定する
                 * @param sheetNumber シート番号。
                 */
                public void setSheetNumber(int sheetNumber) {
                    this.sheetNumber = sheetNumber;
                }

                /**
                 * ソースを設定する。
                 * @param src ソース。
                 */
                public void setSrc(String src) {
                    this.src = src;
                }

                /**
                 * サムネイルを設定する。
                 * @param thumbnail サムネイル。
                 */
                public void setThumbnail(String thumbnail) {
                    this.thumbnail = thumbnail;
                }

                /**
                 * 種類を設定する。
                 * @param type 種類。
                 */
                public void setType(String type) {
                    this.type = type;
                }

                /**
                 * 幅を設定する。
                 * @param width 幅。
                 */
                public void setWidth(int width) {
                    this.width = width;
                }

                /**
                 * 左位置を設定する。
                 * @param left 左位置。
                 */
                public void setLeft(int left) {
                    this.left = left;
                }

                /**
                 * 上位置を設定する。
                 * @param top 上位置。
                 */
                public void setTop(int top) {
                    this.top = top;
                }

                /**
                 * 文字列表現を取得する。
                 * @return 文字列表現。
                 */
                public String toString() {
                    // Built from the getters, so the rectangle shown is the one getRect computes
                    // rather than the raw fields.
                    return "{ id=" + this.getId() +
                           ", src=" + this.getSrc() +
                           ", thumbnail=" + this.getThumbnail() +
                           ", type=" + this.getType() +
                           ", rect=" + this.getRect() +
                           ", pageNumber=" + this.getPageNumber() +
                           ", sheetNumber=" + this.getSheetNumber() + " }";
                }
            }
        }

        /**
         * クリック領域情報。
         */
        public static class ClickArea implements Serializable, Cloneable {
            /**
             * Position and size are floats, unlike the int geometry of PageImage; getRect converts
             * them to an int Rect when read.
             */
            private String  id;
            private float  x;
            private float  y;
            private float  width;
            private float  height;
            private boolean enabled;
            private int layer; // レイヤー

            /**
             * コンストラクタ。
             */
            public ClickArea() {
                // Delegates to reset, so a new area and a reset one start from the same values.
                this.reset();
            }

            /**
             * 情報をリセットする。
             */
            public void reset() {
                // Clears the id and all four geometry values to zero. It sets enabled back to true
                // and layer to 0, so a reset area is active but covers an empty rectangle.
                this.id = null;
                this.x = 0;
                this.y = 0;
                this.width = 0;
                this.height = 0;

                this.enabled = true;
                this.layer = 0;
            }

            /**
             * オブジェクトのコピーを作成する。
             * @return 作成されたオブジェクト。
             */
            public ClickArea clone() {
                try {
                    // Every field is a primitive or a String, so the field-by-field copy can be
                    // edited through its setters without affecting the original.
                    return (ClickArea) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            /**
             * 高さを取得する。
             * @return 高さ。
             */
            public float getHeight() {
                return this.height;
            }

            /**
             * 識別子を取得する。
             * @return 識別子。
             */
            public String getId() {
                return StringUtils.nullToEmpty(this.id);
            }

            /**
             * 矩形領域を取得する。
             * @return 矩形領域。
             */
            public Rect getRect() {
                // Adds in float first and then truncates each edge toward zero, so the right edge
                // is (int)(x + width), not (int)x + (int)width. Example: x 1.7 and width 2.6 give
                // left 1 and right 4 (from 4.3), a width of 3; y -0.5 becomes top 0.
                float x = this.x;
                float y = this.y;
                return new Rect((int)x, (int)y, (int)(x + this.width), (int)(y + this.height));
            }

            /**
             * レイヤーを取得する
             * @return レイヤー
             */
            public int getLayer() {
                return this.layer;
            }

            /**
             * 幅を取得する。
             * @return 幅。
             */
            public float getWidth() {
                return this.width;
            }

            /**
             * X位置を取得する。
             * @return X位置。
             */
            public float getX() {
                return this.x;
            }

            /**
             * Y位置を取得する。
             * @return Y位置。
             */
            public float getY() {
                return this.y;
            }

            /**
             * クリック領域が有効状態かどうか調べる。
             * @return 有効状態。
             */
            public boolean isEnabled() {
                return this.enabled;
            }

            /**
             * クリック領域を有効状態にする。
             * @param enabled 有効状態にするならtrue。
             */
            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            /**
             * 高さを設定する。
             * @param height 高さ。
             */
            public void setHeight(float height) {
                this.height = height;
            }

            /**
             * 識別子を設定する。
             * @param id 識別子。
             */
            public void setId(String id) {
                this.id = id;
            }

            /**
             * レイヤーを設定する
             * @param layer レイヤー
             */
            public void setLayer(int layer) {
                this.layer = layer;
            }

            /**
             * 幅を設定する。
             * @param width 幅。
             */
            public void setWidth(float width) {
                this.width = width;
            }

            /**
             * X位置を設定する。
             * @param x X位置。
             */
            public void setX(float x) {
                this.x = x;
            }

            /**
             * Y位置を設定する。
             * @param y Y位置。
             */
            public void setY(float y) {
                this.y = y;
            }

            /**
             * 文字列表現を取得する。
             * @return 文字列表現。
             */
            public String toString() {
                // Shows only the id and the truncated int rectangle, not the float values, enabled
                // or layer.
                return "{ id=" + this.getId() +
                       ", rect=" + this.getRect() + " }";
            }
        }

        /**
         * Pixel size starts at 0 and feeds getBounds. Paper sizes and controlZoom are kept as
         * strings such as "0pt" and "false" and are not parsed anywhere in this class.
         */
        private String     id            = null;
        private int        width         = 0;
        private int        height        = 0;
        private String     paperWidth    = "0pt";
        private String     paperHeight   = "0pt";
        private String     controlZoom   = "false";
        private String     size          = null;
        /**
         * Created with the page and never replaced, since no setter exists. addImage and getImages
         * both work on its image list.
         */
        private PageSpread spread        = new PageSpread();
        /**
         * Click areas by key, filled by putClickArea. The clickAreas list below is filled
         * separately by addClickArea, and nothing here keeps the two in step, so an area may be in
         * one and not the other.
         */
        private HashMap<String, ClickArea> clickAreaMap  = new HashMap<String,ClickArea>();
        /**
         * These four lists have no add methods here; callers fill them through the live lists
         * their getters return.
         */
        private ArrayList<AnnotationAction> actions = new ArrayList<AnnotationAction>();
        private ArrayList<MediaRef>         mediaRefs = new ArrayList<MediaRef>();
        private ArrayList<PageRegion>       pageRegions = new ArrayList<PageRegion>();
        private ArrayList<PageLink>         pageLinks = new ArrayList<PageLink>();
        private ArrayList<ClickArea> clickAreas = new ArrayList<ClickArea>();
        /**
         * Starts at -1 until setIndex is called; nothing in this class derives it from the page's
         * position in the BookInfo map.
         */
        private int      index      = -1;
        /**
         * Set only through setHasVideo and setHasAudio; they are not computed from mediaRefs or
         * actions.
         */
        private boolean  hasVideo   = false;
        private boolean  hasAudio   = false;

        /**
         * 高さを設定する。
         * @param height 高さ。
         */
        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * 識別子を設定する。
         * @param id 識別子。
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         * インデックスを設定する。
         * @param index インデックス。
         */
        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * 縦サイズを設定する
         * @param height 縦サイズ
         */
        public void setPaperHeight(String height) {
            this.paperHeight = height;
        }

        /**
         * 横サイズを設定する
         * @param width 横サイズ
         */
        public void setPaperWidth(String width) {
            this.paperWidth = width;
        }

        /**
         * サイズを設定する。
         * @param size サイズ。
         */
        public void setSize(String size) {
            this.size = size;
        }

        /**
         * 幅を設定する。
         * @param width 幅。
         */
        public void setWidth(int width) {
            this.width = width;
        }

        /**
         * クリック領域を追加する。
         * @param clickArea クリック領域。
         */
        public void addClickArea(ClickArea clickArea) {
            // Appends without checking, so adding the same area twice makes it appear twice in
            // getClickAreas.
            clickAreas.add(clickArea);
        }

        /**
         * 画像を追加する。
         * @param image 画像。
         */
        public void addImage(PageSpread.PageImage image) {
            // Writes straight into the spread's private list, the same list that getImages
            // returns.
            this.spread.images.add(image);
        }

        /**
         * オブジェクトのコピーを作成する。
         * @return 作成されたオブジェクト。
         */
        public PageInfo clone() {
            PageInfo clone = null;

            try {
                // Object.clone copies references only. The clone shares the spread, the click area
                // map and every list with the original, so adding an image or click area through
                // either changes both. Only the int, boolean and String fields are separate.
                clone = (PageInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                // Not reached because PageInfo implements Cloneable; it lets clone declare no
                // checked exception.
                throw new InternalError(e.toString());
            }

            return clone;
        }

        /**
         * ズーム可能を取得する。
         * @return ズーム可能。
         */
        public String getControlZoom() {
            return StringUtils.nullToEmpty(controlZoom);
        }

        /**
         * 高さを取得する。
         * @return 高さ。
         */
        public int getHeight() {
            return height;
        }

        /**
         * @return 識別子。
         */
        public String getId() {
            return StringUtils.nullToEmpty(id);
        }

        /**
         * クリック領域を取得する。
         * @return クリック領域。
         */
        public ArrayList<ClickArea> getClickAreas() {
            // Live list: additions made through it are the same as calling addClickArea.
            return clickAreas;
        }

        /**
         * インデックスを取得する。
         * @return インデックス。
         */
        public int getIndex() {
            return index;
        }

        /**
         * @return アクションのリスト
         */
        public ArrayList<AnnotationAction> getActions() {
            return actions;
        }

        /**
         * @return ページリージョンのリスト
         */
        public ArrayList<PageRegion> getPageRegions() {
            return pageRegions;
        }

        /**
         * @return メディア参照を取得します
         */
        public ArrayList<MediaRef> getMediaRefs() {
            return mediaRefs;
        }

        /**
         * @return ページリンクを取得します
         */
        public ArrayList<PageLink> getPageLinks() {
            return pageLinks;
        }

        /**
         * @return 画像。
         */
        public ArrayList<PageSpread.PageImage> getImages() {
            // Returns the spread's own list, so callers may add, remove or reorder images through
            // it.
            return spread.images;
        }

        /**
         * 縦サイズを取得する
         * @return 縦サイズ
         */
        public String getPaperHeight() {
            return StringUtils.nullToEmpty(paperHeight);
        }

        /**
         * 横サイズを取得する
         * @return 横サイズ
         */
        public String getPaperWidth() {
            return StringUtils.nullToEmpty(paperWidth);
        }

        /**
         * 矩形領域を取得する。
         * @return 矩形領域。
         */
        public Rect getBounds() {
            // Anchored at the origin on every call. Example: width 600 and height 800 give Rect(0,
            // 0, 600, 800).
            return new Rect(0, 0, width, height);
        }

        /**
         * @return クリックエリアのマップを返します。
         */
        public HashMap<String, ClickArea> getClickAreaMap()
        {
            return this.clickAreaMap;
        }

        /**
         * サイズを取得する。
         * @return サイズ。
         */
        public String getSize() {
            return StringUtils.nullToEmpty(size);
        }

        /**
         * 幅を取得する。
         * @return 幅。
         */
        public int getWidth() {
            return width;
        }

        /**
         * 文字列表現を取得する。
         * @return 文字列表現。
         */
        public String toString() {
            // Summarises the scalar fields only; the spread and all collections are left out.
            return "{ id=" + this.getId() +
                   ", width=" + this.getWidth() +
                   ", height=" + this.getHeight() +
                   ", paperWidth=" + this.getPaperWidth() +
                   ", paperHeight=" + this.getPaperHeight() +
                   ", controlZoom=" + this.getControlZoom() +
                   ", size=" + this.getSize() +
                   ", hasVideo=" + this.hasVideo() +
                   ", hasAudio=" + this.hasAudio() + " }";
        }

        /**
         * 音声情報を持っているかどうか調べる。
         * @return 音声情報を持っているならtrue。
         */
        public boolean hasAudio() {
            return hasAudio;
        }

        /**
         * 動画情報を持っているかどうか調べる。
         * @return 動画情報を持っているならtrue。
         */
        public boolean hasVideo() {
            return hasVideo;
        }

        /**
         * クリック領域を設定する。
         * @param key キー。
         * @param area クリック領域。
         */
        public void putClickArea(String key, ClickArea area) {
            // A repeated key replaces the previous area. HashMap iteration order is unspecified,
            // unlike the order of the clickAreas list.
            this.clickAreaMap.put(key, area);
        }


        /**
         * ズーム可能を設定する。
         * @param controlZoom ズーム可能。
         */
        public void setControlZoom(String controlZoom) {
            this.controlZoom = controlZoom;
        }

        /**
         * 音声情報を持っているかどうかを設定する。
         * @param hasAudio 持っているならtrue。
         */
        public void setHasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
        }

        /**
         * 動画情報を持っているかどうかを設定する。
         * @param hasVideo 動画情報を使用しているならtrue。
         */
        public void setHasVideo(boolean hasVideo) {
            this.hasVideo = hasVideo;
        }

        /**
         * メディア参照情報。
         */
        public static class MediaRef implements Serializable, Cloneable {
            /**
             * Plain string record. All four fields start null, and their getters pass the value
             * through StringUtils.nullToEmpty.
             */
            private String region = null;
            private String asset = null;
            private String range = null;

            private String page = null;

            public MediaRef() {
            }

            public MediaRef clone() {
                MediaRef copy = null;
                try {
                    // Every field is a String, so the field copy can be changed through its
                    // setters without affecting the original.
                    copy = (MediaRef) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
                return copy;
            }

            public String getAsset() {
                return StringUtils.nullToEmpty(this.asset);
            }

            public String getPage() {
                return StringUtils.nullToEmpty(this.page);
            }

            public String getRange() {
                return StringUtils.nullToEmpty(this.range);
            }

            public String getRegion() {
                return StringUtils.nullToEmpty(this.region);
            }

            public void setAsset(String asset) {
                this.asset = asset;
            }

            public void setPage(String page) {
                this.page = page;
            }

            public void setRange(String range) {
                this.range = range;
            }

            public void setRegion(String region) {
                this.region = region;
            }

            public String toString() {
                return "{ "
                + "region=" + this.getRegion()
                + ", asset=" + this.getAsset()
                + ", range=" + this.getRange()
                + ", page=" + this.getPage()
                + " }";
            }
        }

        /**
         * ページリンク情報。
         */
        public static class PageLink implements Serializable, Cloneable {
            /**
             * Both fields start null.
             */
            private String region = null;
            private String destination = null;

            public PageLink() {
            }

            public PageLink clone() {
                PageLink copy = null;
                try {
                    // Field copy of two String references; setters on the copy leave the original
                    // unchanged.
                    copy = (PageLink) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
                return copy;
            }

            public String getDestination() {
                return StringUtils.nullToEmpty(destination);
            }

            public String getRegion() {
                return StringUtils.nullToEmpty(region);
            }

            public void setDestination(String destination) {
                this.destination = destination;
            }

            public void setRegion(String region) {
                this.region = region;
            }

            public String toString() {
                return "{ "
                + "region=" + this.getRegion()
                + ", destination=" + this.getDestination()
                + " }";
            }
        }

        /**
         * ページリージョン情報。
         */
        public static class PageRegion implements Serializable, Cloneable {
            /**
             * Both fields start null.
             */
            private String region = null;
            private String page = null;

            public PageRegion() {
            }

            public PageRegion clone() {
                PageRegion copy = null;
                try {
                    // Field copy of two String references; setters on the copy leave the original
                    // unchanged.
                    copy = (PageRegion) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
                return copy;
            }

            public String getPage() {
                return StringUtils.nullToEmpty(page);
            }

            public String getRegion() {
                return StringUtils.nullToEmpty(region);
            }

            public void setPage(String page) {
                this.page = page;
            }

            public void setRegion(String region) {
                this.region = region;
            }

            public String toString() {
                return "{ "
                + "region=" + this.getRegion()
                + ", page=" + this.getPage()
                + " }";
            }
        }

        /**
         * 注釈アクション情報。
         */
        public static class AnnotationAction implements Serializable, Cloneable {
            private String region = null;
            private String asset = null;
            private String range = null;

            private String page = null;
            /**
             * target starts as "popup", transition as "none" and showAsset as false; the other
             * strings start null.
             */
            private String target = "popup";
            private String destination = null;
            private boolean showAsset = false;
            private String transition = "none";

            public AnnotationAction() {
            }

            public AnnotationAction clone() {
                AnnotationAction copy = null;
                try {
                    // Every field is a String or a boolean, so the copy is independent of the
                    // original.
                    copy = (AnnotationAction) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
                return copy;
            }

            public String getAsset() {
                return StringUtils.nullToEmpty(this.asset);
            }

            public String getDestination() {
                return StringUtils.nullToEmpty(this.destination);
            }

            public String getPage() {
                return StringUtils.nullToEmpty(this.page);
            }

            public String getRange() {
                return StringUtils.nullToEmpty(this.range);
            }

            public String getRegion() {
                return StringUtils.nullToEmpty(this.region);
            }

            public String getTarget() {
                return StringUtils.nullToEmpty(this.target);
            }

            public String getTransition() {
                return StringUtils.nullToEmpty(this.transition);
            }

            public boolean isShowAsset() {
                return this.showAsset;
            }

            public void setAsset(String asset) {
                this.asset = asset;
            }

            public void setDestination(String destination) {
                this.destination = destination;
            }

            public void setPage(String page) {
                this.page = page;
            }

            public void setRange(String range) {
                this.range = range;
            }

            public void setRegion(String region) {
                this.region = region;
            }

            public void setTarget(String target) {
                this.target = target;
            }

            public String toString() {
                // Lists all eight fields, read through the getters.
                return "{ "
                + "region=" + this.getRegion()
                + ", asset=" + this.getAsset()
                + ", range=" + this.getRange()
                + ", page=" + this.getPage()
                + ", target=" + this.getTarget()
                + ", destination=" + this.getDestination()
                + ", showAsset=" + this.isShowAsset()
                + ", transition=" + this.getTransition()
                + " }";
            }
        }
    }
}
