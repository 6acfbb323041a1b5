package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class MenuIds {
    public static final int imageShare = R.menu.image_share;
    public static final int mainMenu = R.menu.main_menu;
    public static final int viewer = R.menu.viewer;
}
