/*
 * Immutable record for one line segment, read from a flat int buffer. The constructor consumes
 * nine consecutive ints from the given offset in field order, and the getters return them
 * unchanged.
 */
package jp.co.dalvozo.mecl;

/**
 * 出力単位内の線のデータを表すクラス。
 */
public class SheetLineInfo {
    /**
     * Stride SheetInfo uses to size and slice line buffers. It must stay equal to the number of
     * reads in the constructor, or every later record would be misaligned.
     */
    public static final int INT_MEMBER_NUM = 9;

    private final int lineWidth;
    private final int textNo;
    private final int startPosX;
    private final int startPosY;
    private final int endPosX;
    private final int endPosY;
    private final int lineColor;
    private final int lineStyle;
    private final int drawOrder;

    /**
     * index is a local copy, so incrementing it only walks this one record.
     */
    public SheetLineInfo(int[] intData, int index) {
        lineWidth  = intData[index++];
        textNo     = intData[index++];
        startPosX  = intData[index++];
        startPosY  = intData[index++];
        endPosX    = intData[index++];
        endPosY    = intData[index++];
        lineColor  = intData[index++];
        lineStyle  = intData[index++];
        drawOrder  = intData[index++];
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getTextNo() {
        return textNo;
    }

    public int getStartPosX() {
        return startPosX;
    }

    public int getStartPosY() {
        return startPosY;
    }

    public int getEndPosX() {
        return endPosX;
    }

    public int getEndPosY() {
        return endPosY;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
