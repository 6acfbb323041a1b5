/*
 * Immutable record for one virtual page: one placement int and two strings, read from parallel
 * buffers at the given offsets. They are exposed both as public final fields and through getters.
 */
package jp.co.dalvozo.mecl;

/**
 * 出力単位内の仮想ページのデータを表すクラス。
 */
public class SheetWPageInfo {
    public static final int INT_MEMBER_NUM = 1;
    public static final int STRING_MEMBER_NUM = 2;
    
    /**
     * PLACE_MIHIRAKI equals the left and right values combined, 0x01 | 0x02.
     */
    public static final int PLACE_ONE_PAGE      = 0x00; // 単一ページ
    public static final int PLACE_MIHIRAKI_LEFT = 0x01; // 見開き左
    public static final int PLACE_MIHIRAKI_RIGHT= 0x02; // 見開き右
    public static final int PLACE_MIHIRAKI      = 0x03; // 見開き全体

    public final int placeWPage; // どのように配置するか
    public final String pSrcString;
    public final String pSrc2String;

    public SheetWPageInfo(int[] intData, int intIndex, String[] strData, int stringIndex) {
        // The single int is read at intIndex without advancing, matching INT_MEMBER_NUM of 1.
        placeWPage = intData[intIndex];
        pSrcString = strData[stringIndex++];
        pSrc2String =strData[stringIndex];
    }

    public int getPlaceWPage() {
        return placeWPage;
    }

    public String getpSrc2String() {
        return pSrc2String;
    }

    public String getpSrcString() {
        return pSrcString;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
