package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class StyleResourceIds {
    public static final int compactDialogStyle = R.style.compactDialogStyle;
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int searchResultTextMain = R.style.searchResultTextMain;
    public static final int searchResultTextSub = R.style.searchResultTextSub;
}
