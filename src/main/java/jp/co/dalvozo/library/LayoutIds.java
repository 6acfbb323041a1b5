/*
 * Gathers layout and array resource ids under the names the viewer code reads. The first three are
 * fixed numeric ids. The rest alias generated R constants, so they follow the resource build.
 * drawerSections and paletteColors point into R.array, not R.layout, so they name array resources
 * rather than layouts.
 */
package jp.co.dalvozo.library;

public final class LayoutIds {
    public static final int layoutOne = 2130903040;
    public static final int layoutTwo = 2130903041;
    public static final int layoutThree = 2130903042;

    // Names the code reads, each an alias of its generated resource id.
    public static final int activityEdit = R.layout.activity_edit;
    public static final int controlsLayoutRes = R.layout.controls_layout_res;
    public static final int dialogContainer = R.layout.dialog_container;
    public static final int dialogTextSize = R.layout.dialog_text_size;
    public static final int drawerSections = R.array.drawerSections;
    public static final int editMenu = R.layout.edit_menu;
    public static final int fragmentAbout = R.layout.fragment_about;
    public static final int fragmentDisplayMode = R.layout.fragment_display_mode;
    public static final int fragmentTextSize = R.layout.fragment_text_size;
    public static final int fragmentViewSettings = R.layout.fragment_view_settings;
    public static final int imageShare = R.layout.image_share;
    public static final int layoutMain = R.layout.mrsw_viewer_main;
    public static final int paletteColors = R.array.paletteColors;
    public static final int positionSelector = R.layout.position_selector;
    public static final int speechListItem = R.layout.speech_list_item;
    public static final int speechViewer = R.layout.speech_viewer;
}
