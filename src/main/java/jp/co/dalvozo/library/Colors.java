package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class Colors {
    public static final int selectionHandle = R.color.selectionHandle;
    public static final int selectionHighlight = R.color.selectionHighlight;
    public static final int textHighlight = R.color.textHighlight;
}
