/*
 * Immutable record for one rectangle. The constructor reads eighteen consecutive ints from a flat
 * buffer at the given offset: bounds, four pairs of corner radii, color, style, a side-selection
 * type and draw order. SheetInfo uses INT_MEMBER_NUM as the stride when it sizes and slices
 * rectangle buffers, so the field order here fixes the buffer layout.
 */
package jp.co.dalvozo.mecl;

/**
 * 出力単位内の四角図形のデータを表すクラス。
 */
public class SheetRectInfo {
    /**
     * Record i starts at int offset i*18 in the buffer SheetInfo fills.
     */
    public static final int INT_MEMBER_NUM = 18;

    /**
     * The side constants read as one bit per side: left 1, top 2, right 4, bottom 8. LTB is 1+2+8
     * = 0x0B, and LTRB sets all four bits, 0x0F.
     */
    public static final int MECL_RECT_LR       = 0x05; // 左右線
    public static final int MECL_RECT_TB       = 0x0A; // 上下線
    public static final int MECL_RECT_LTB      = 0x0B; // 左上下線
    public static final int MECL_RECT_LTR      = 0x07; // 左上右線
    public static final int MECL_RECT_LTRB     = 0x0F; // 左上右下線
    public static final int MECL_RECT_TRB      = 0x0E; // 上右下線
    public static final int MECL_RECT_LRB      = 0x0D; // 左右下線

    private final int lineWidth;
    private final int textNo;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    /**
     * Corner radii arrive as X and Y pairs in the order left-top, right-top, left-bottom,
     * right-bottom.
     */
    private final int radiusLeftTopX;
    private final int radiusLeftTopY;
    private final int radiusRightTopX;
    private final int radiusRightTopY;
    private final int radiusLeftBottomX;
    private final int radiusLeftBottomY;
    private final int radiusRightBottomX;
    private final int radiusRightBottomY;
    private final int lineColor;
    private final int lineStyle;
    private final int rectType;
    private final int drawOrder;

    /**
     * Reads follow the declaration order. Inserting or reordering a read shifts every field after
     * it, and adding one also requires raising INT_MEMBER_NUM.
     */
    public SheetRectInfo(int[] intData, int index) {
        lineWidth  = intData[index++];
        textNo     = intData[index++];
        left       = intData[index++];
        top        = intData[index++];
        right      = intData[index++];
        bottom     = intData[index++];
        radiusLeftTopX      = intData[index++];
        radiusLeftTopY      = intData[index++];
        radiusRightTopX     = intData[index++];
        radiusRightTopY     = intData[index++];
        radiusLeftBottomX   = intData[index++];
        radiusLeftBottomY   = intData[index++];
        radiusRightBottomX  = intData[index++];
        radiusRightBottomY  = intData[index++];
        lineColor  = intData[index++];
        lineStyle  = intData[index++];
        rectType   = intData[index++];
        drawOrder  = intData[index++];
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getTextNo() {
        return textNo;
    }

    /**
     * @return 四角枠左座標
     */
    public int getLeft() {
        return left;
    }

    /**
     * @return 四角枠上座標
     */
    public int getTop() {
        return top;
    }

    /**
     * @return 四角枠右座標
     */
    public int getRight() {
        return right;
    }

    /**
     * @return 四角枠下座標
     */
    public int getBottom() {
        return bottom;
    }

    /**
     * 角丸に使用するX座標
     */
    public int getRadiusLeftTopX() {
        return radiusLeftTopX;
    }

    /**
     * 角丸に使用するY座標
     */
    public int getRadiusLeftTopY() {
        return radiusLeftTopY;
    }

    /**
     * 角丸に使用するX座標
     */
    public int getRadiusRightTopX() {
        return radiusRightTopX;
    }

    /**
     * 角丸に使用するY座標
     */
    public int getRadiusRightTopY() {
        return radiusRightTopY;
    }

    /**
     * 角丸に使用するX座標
     */
    public int getRadiusLeftBottomX() {
        return radiusLeftBottomX;
    }

    /**
     * 角丸に使用するY座標
     */
    public int getRadiusLeftBottomY() {
        return radiusLeftBottomY;
    }

    /**
     * 角丸に使用するX座標
     */
    public int getRadiusRightBottomX() {
        return radiusRightBottomX;
    }

    /**
     * 角丸に使用するY座標
     */
    public int getRadiusRightBottomY() {
        return radiusRightBottomY;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public int getRectType() {
        return rectType;
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
