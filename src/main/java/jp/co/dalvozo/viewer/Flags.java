package jp.co.dalvozo.viewer;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A tappable item on a page: of type 1 an {@code <a>} link, 2 an {@code <object>}, 3 a page
 * jump, 4 a zoom region. A link's types come from its asset's sources; the high byte of a type
 * tells its kind: 0x1nn a web page, 0x2nn text fetched into a popup, 0x3nn video (771 shows as
 * an image), 0x4nn audio, 0x5nn a text article, 0x6nn an image slideshow, 0x7nn an HTML package.
 */
public class Flags {

    private int type;
    private String id;
    private String range;
    private String region;
    private final Rect rect = new Rect();
    private final Rect destRect = new Rect();
    private String target;
    private String page;
    private final ArrayList<Integer> linkTypes = new ArrayList<>();

    /**
     * The code of a `<source type>`: a decimal code as it is, or a media type; 0 when unknown.
     */
    public static int parse(String type) {
        if (type == null) {
            return 0;
        }
        if (type.matches("\\d+")) {
            return Integer.parseInt(type);
        }
        switch (type) {
            case "text/html":
                return 257;
            case "text/plain":
                return 513;
            case "application/x-vnd.dalvozo.mecl":
                return 1282;
            case "application/x-vnd.dalvozo.slideshow":
                return 1537;
            case "application/zip":
                return 1793;
            case "video/mp4":
                return 770;
            case "image/gif":
                return 771;
            case "audio/mpeg":
                return 1025;
            case "audio/mp4":
                return 1026;
            case "audio/aac":
                return 1027;
            default:
                if (type.startsWith("video/")) {
                    return 769;
                }
                return type.startsWith("audio/") ? 1028 : 0;
        }
    }

    /** Audio types, which a page marks with its audio badge. */
    public static boolean isAnnotationType(int type) {
        return (type >> 8) == 4;
    }

    /** Video types, which a page marks with its video badge. */
    public static boolean isFlaggedType(int type) {
        return (type >> 8) == 3;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The asset (link group) id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The name of the asset's range this item covers, or null. */
    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean hasRange() {
        return range != null && !range.isEmpty();
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect.set(rect);
    }

    /** Where the link zooms to; a link without a destination has an empty one. */
    public void setDestRect(Rect rect) {
        if (rect != null) {
            destRect.set(rect);
        } else {
            destRect.setEmpty();
        }
    }

    /** Where the link opens, such as "popup" or "fullscreen"; never null. */
    public String getTarget() {
        return target == null ? "" : target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /** The page id a page jump goes to. */
    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void addLinkType(int linkType) {
        linkTypes.add(linkType);
    }

    /** True while none of the link's types added so far is one the viewer can open. */
    public boolean isLinkComplete() {
        return getLinkType() == 0;
    }

    /** The first of the link's types that the viewer can open, 0 when there is none. */
    public int getLinkType() {
        for (int linkType : linkTypes) {
            if (kind(linkType) >= 1 && kind(linkType) <= 7) {
                return linkType;
            }
        }
        return 0;
    }

    private static int kind(int linkType) {
        return linkType >> 8;
    }

    public boolean isUrlLink() {
        return kind(getLinkType()) == 1;
    }

    public boolean isTextLink() {
        return kind(getLinkType()) == 2;
    }

    public boolean isMediaLink() {
        return isFlaggedType(getLinkType()) || isAnnotationType(getLinkType());
    }

    public boolean isSheetLink() {
        return kind(getLinkType()) == 5;
    }

    public boolean isPanelLink() {
        return kind(getLinkType()) == 6;
    }

    public boolean isDialogLink() {
        return kind(getLinkType()) == 7;
    }

    /**
     * True for a link the item can't open: text fetch belongs to objects, web pages and windows
     * to links.
     */
    public boolean isUnavailable() {
        return type == 1 ? isTextLink() : type == 2 && !isTextLink() && !isMediaLink();
    }

    /** Media drawn on a surface: video, and the video type that shows as an image. */
    public static boolean hasSurface(int linkType) {
        return isFlaggedType(linkType);
    }

    public static boolean isImageType(int linkType) {
        return linkType == 771;
    }
}
