package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class MenuResourceIds {
    public static final int pageIdInputMenu = R.menu.page_id_input_menu;
    public static final int textInputMenu = R.menu.text_input_menu;
}
