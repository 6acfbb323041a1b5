package jp.co.dalvozo.library;

/**
 * Constant values only, with no logic.
 */
public final class AttrIds {
    public static final int attrOne = 2130772027;
    public static final int attrTwo = 2130772028;
    public static final int attrThree = 2130772029;
    public static final int attrFour = 2130772032;
}
