/*
 * Describes a spine as a mode string that starts as "inherit", overall width and height starting
 * at 0, and an ordered list of SpineItem entries that each carry their own size, id, source, type
 * and caption. Items are appended with addItem and read back by index or through the live list.
 * Unlike most getters in this package, getSpine, getCaption and both toString methods use the
 * stored values directly, so nulls can appear.
 */
package app.book;

import app.util.StringUtils;

import java.util.ArrayList;

public class SpineMetadata extends BaseMetadata implements Cloneable {
    private String spine;
    private int width;
    private int height;
    private ArrayList<SpineItem> items;

    public SpineMetadata() {
        super();
        spine = "inherit";
        width = 0;
        height = 0;

        items = new ArrayList<SpineItem>();
    }

    public void addItem(SpineItem obj) {
        items.add(obj);
    }

    @Override
    public SpineMetadata clone() {
        // Shallow copy: the copy shares the same items list and SpineItem objects, so addItem on
        // either instance is seen by both.
        try {
            return (SpineMetadata) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the live list; adding or removing through it changes this object's items and count.
     */
    public ArrayList<SpineItem> getItems() {
        return items;
    }

    /**
     * Returns null for any index at or past the end, for example index 3 when there are 3 items. A
     * negative index still reaches ArrayList.get and throws IndexOutOfBoundsException.
     */
    public SpineItem getItem(int index) {
        return (getItemCount() > index ? items.get(index) : null);
    }

    public int getItemCount() {
        return items.size();
    }

    public String getSpine() {
        return spine;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void setSpine(String obj) {
        spine = obj;
    }

    public void setWidth(int w) {
        width = w;
    }

    @Override
    public String toString() {
        return "{ "
                + "spine=" + spine
                + ", width=" + width
                + ", height=" + height
                + ", imgList" + items
                + " }";
    }

    /**
     * Size must be given at construction; id, src and caption start as null and type as "unknown".
     */
    public static class SpineItem implements Cloneable {
        private String id;
        private int width;
        private int height;
        private String src;
        private String type;
        private String caption;

        public SpineItem(int w, int h) {
            id = null;
            width = w;
            height = h;
            src = null;
            type = "unknown";
            caption = null;
        }

        @Override
        public SpineItem clone() {
             // All fields are Strings or ints, so this copy is independent of the original.
             try {
                 return (SpineItem) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public String getCaption() {
            return caption;
        }

        public String getId() {
            return StringUtils.nullToEmpty(id);
        }

        public String getSrc() {
            return StringUtils.nullToEmpty(src);
        }

        public void setCaption(String obj) {
            caption = obj;
        }

        public void setHeight(int obj) {
            height = obj;
        }

        public void setId(String obj) {
            id = obj;
        }

        public void setSrc(String obj) {
            src = obj;
        }

        public void setType(String obj) {
            type = obj;
        }

        public void setWidth(int obj) {
            width = obj;
        }

        @Override
        public String toString() {
            return "{ "
                    + "id=" + id
                    + ", width=" + width
                    + ", height=" + height
                    + ", src=" + src
                    + ", type=" + type
                    + ", caption=" + caption
                    + " }";
        }
    }
}
