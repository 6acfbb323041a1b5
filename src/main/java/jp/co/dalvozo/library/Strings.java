package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class Strings {
    public static final int copiedToClipboard = R.string.copiedToClipboard;
    public static final int copy = R.string.copy;
    public static final int copyToFont = R.string.copyToFont;
    public static final int note = R.string.note;
    public static final int search = R.string.search;
    public static final int selectionContainsGaiji = R.string.selectionContainsGaiji;
    public static final int selectionGaijiOnly = R.string.selectionGaijiOnly;
    public static final int selectionLabel = R.string.selectionLabel;
    public static final int textLengthLimit = R.string.textLengthLimit;
}
