package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class IntegerResourceIds {
    public static final int editLinesLarge = R.integer.editLinesLarge;
    public static final int editLinesNormal = R.integer.editLinesNormal;
    public static final int maxPageIdLength = R.integer.maxPageIdLength;
}
