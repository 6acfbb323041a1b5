/*
 * Immutable record for one video. It reads eleven ints, then two strings, from parallel flat
 * buffers at the given offsets, and turns four of the ints into booleans. SheetInfo sizes and
 * slices its video buffers with INT_MEMBER_NUM and STRING_MEMBER_NUM, so these constants must
 * match the reads.
 */
package jp.co.dalvozo.mecl;

/**
 * 出力単位内の動画のデータを表すクラス。
 */
public class SheetVideoInfo {
    public static final int INT_MEMBER_NUM = 11;
    public static final int STRING_MEMBER_NUM = 2;

    private final int textNo;
    private final int posX;
    private final int posY;
    private final int width;
    private final int height;
    private final int viewmode;
    private final boolean bControls;
    private final boolean bAutoplay;
    private final boolean bLoop;
    private final boolean linetext;
    private final int spreadPos;
    private final String pVideoFile;
    private final String pPosterFile;

    /**
     * The two offsets advance independently; for record i, SheetInfo passes i*11 and i*2.
     */
    public SheetVideoInfo(int[] intData, int index, String[] strData, int stringIndex) {
        textNo      = intData[index++];
        posX = intData[index++];
        posY = intData[index++];
        width =intData[index++];
        height =intData[index++];
        viewmode =intData[index++];
        // Controls, autoplay, loop and the inline flag are true for any nonzero int, not only 1.
        bControls =intData[index++]!=0;
        bAutoplay =intData[index++]!=0;
        bLoop =intData[index++]!=0;
        linetext =intData[index++]!=0;
        spreadPos =intData[index++];
        // The video file name is string slot 0 of the record and the poster file name slot 1.
        pVideoFile =strData[stringIndex++];
        pPosterFile =strData[stringIndex++];
    }

    /**
     * 動画の高さ
     */
    public int getHeight() {
        return height;
    }

    /**
     * 動画の左座標
     */
    public int getPosX() {
        return posX;
    }

    /**
     * 動画の上座標
     */
    public int getPosY() {
        return posY;
    }

    /**
     * 見開きでの左右位置
     */
    public int getSpreadPos() {
        return spreadPos;
    }

    public int getTextNo() {
        return textNo;
    }

    /**
     * 再生モード
     */
    public int getViewmode() {
        return viewmode;
    }

    /**
     * 動画の幅
     */
    public int getWidth() {
        return width;
    }

    /**
     * 動画の付属画像ファイル名
     */
    public String getpPosterFile() {
        return pPosterFile;
    }

    /**
     * 動画の素材ファイル名
     */
    public String getpVideoFile() {
        return pVideoFile;
    }

    /**
     * 文字/動画のインライン属性
     */
    public boolean isLinetext() {
        return linetext;
    }

    /**
     * 自動再生するかしないか
     */
    public boolean isbAutoplay() {
        return bAutoplay;
    }

    /**
     * コントロールの表示をするかしないか
     */
    public boolean isbControls() {
        return bControls;
    }

    /**
     * ループ再生するかしないか
     */
    public boolean isbLoop() {
        return bLoop;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
