package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class DrawableResources {
    public static final int noteCornerIcon = R.drawable.note_corner_icon;
    public static final int noteTitleBackground = R.drawable.note_title_background;
    public static final int noteTitleIcon = R.drawable.note_title_icon;
}
