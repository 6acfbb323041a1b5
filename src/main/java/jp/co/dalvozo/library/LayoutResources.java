package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class LayoutResources {
    public static final int floatMenu = R.layout.float_menu;
    public static final int floatMenuItem = R.layout.float_menu_item;
    public static final int imageCaption = R.layout.image_caption;
}
