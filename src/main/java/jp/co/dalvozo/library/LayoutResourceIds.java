/*
 * Gives layout resource ids the names callers use for them. Each constant holds the value of its
 * R.layout field, so renaming a layout file means changing only its R reference here while callers
 * keep the name. Most names are the camel-case form of the file name, with two exceptions.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class LayoutResourceIds {
    public static final int account = R.layout.account;
    public static final int alignToolbar = R.layout.align_toolbar;
    public static final int colorSwatch = R.layout.color_swatch;
    public static final int commentHeader = R.layout.comment_header;
    public static final int commentItem = R.layout.comment_item;
    public static final int dialogConfig = R.layout.dialog_config;
    public static final int dialogTip = R.layout.dialog_tip;
    public static final int editToolbar = R.layout.edit_toolbar;
    /**
     * emptyComments, emptyOutline and emptyView are three separate layouts with their own ids, not
     * one layout under three names.
     */
    public static final int emptyComments = R.layout.empty_comments;
    public static final int emptyOutline = R.layout.empty_outline;
    public static final int emptyView = R.layout.empty_view;
    public static final int fragmentFontSettings = R.layout.fragment_font_settings;
    public static final int fragmentItemList = R.layout.fragment_item_list;
    /**
     * helpListItem, helpPage and helpTabs are three separate layouts, apart from layoutHelp.
     */
    public static final int helpListItem = R.layout.help_list_item;
    public static final int helpPage = R.layout.help_page;
    public static final int helpTabs = R.layout.help_tabs;
    public static final int layoutHelp = R.layout.layout_help;
    /**
     * layoutMain does not follow its resource name: the layout file is mrsw_tab_pager, so look for
     * that name, not layoutMain, among the layouts.
     */
    public static final int layoutMain = R.layout.mrsw_tab_pager;
    public static final int layoutSearchView = R.layout.layout_search_view;
    public static final int layoutTweetOauth = R.layout.layout_tweet_oauth;
    public static final int lineSpacing = R.layout.line_spacing;
    public static final int pageGridItem = R.layout.page_grid_item;
    public static final int pageIdInput = R.layout.page_id_input;
    public static final int pageThumbnailItem = R.layout.page_thumbnail_item;
    public static final int radioListLayout = R.layout.radio_list_layout;
    public static final int readingSettings = R.layout.reading_settings;
    public static final int recyclerList = R.layout.recycler_list;
    public static final int searchResultItem = R.layout.search_result_item;
    public static final int settingsDialogLayout = R.layout.settings_dialog_layout;
    public static final int shelfItem = R.layout.shelf_item;
    public static final int shelfList = R.layout.shelf_list;
    /**
     * sound_controller keeps the snake-case resource spelling, unlike the names around it, so
     * callers must use it as written.
     */
    public static final int sound_controller = R.layout.sound_controller;
    public static final int styleToolbar = R.layout.style_toolbar;
    public static final int textInput = R.layout.text_input;
    public static final int textSizePanel = R.layout.text_size_panel;
    public static final int thumbnailListFragment = R.layout.thumbnail_list_fragment;
    /**
     * tipFooterPage and tipPage are two distinct layouts, each with its own id, apart from
     * dialogTip.
     */
    public static final int tipFooterPage = R.layout.tip_footer_page;
    public static final int tipPage = R.layout.tip_page;
    public static final int tocItem = R.layout.toc_item;
    public static final int tweetListItem = R.layout.tweet_list_item;
}
