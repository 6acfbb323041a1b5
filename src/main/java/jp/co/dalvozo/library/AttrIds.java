package jp.co.dalvozo.library;

/**
 * Constant values only, with no logic.
 */
public final class AttrIds {
    public static final int attrOne = 2130772027;
    public static final int attrTwo = 2130772028;
    public static final int attrThree = 2130772029;
    public static final int attrFour = 2130772032;

    // Names the code reads, each an alias of its generated resource id.
    public static final int bubbleIn = R.anim.bubble_in;
    public static final int bubbleOut = R.anim.bubble_out;
    public static final int hideAnim = R.anim.hide_anim;
    public static final int showAnim = R.anim.show_anim;
}
