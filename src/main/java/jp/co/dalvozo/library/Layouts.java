package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class Layouts {
    public static final int colorPicker = R.layout.color_picker;
    public static final int switchSettings = R.layout.switch_settings;
    public static final int tabSettings = R.layout.tab_settings;
    public static final int toolbarDialog = R.layout.toolbar_dialog;
}
