package jp.co.dalvozo.library;

/**
 * Constant values only, with no logic.
 */
public final class LayoutIds {
    public static final int layoutOne = 2130903040;
    public static final int layoutTwo = 2130903041;
    public static final int layoutThree = 2130903042;
}
