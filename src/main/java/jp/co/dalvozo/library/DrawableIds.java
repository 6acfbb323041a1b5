/*
 * Gives the viewer's drawables fixed names, keeping the name callers use apart from the resource
 * file name. Renaming a drawable file then means changing only its R reference here.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class DrawableIds {
    public static final int bottomArrow = R.drawable.bottom_arrow;
    /**
     * Play and pause come as two separate pairs of drawables, button_pause and button_play here
     * and ic_speech_pause and ic_speech_play below, each pair with its own ids.
     */
    public static final int buttonPause = R.drawable.button_pause;
    public static final int buttonPlay = R.drawable.button_play;
    /**
     * closeIcon and iconClose point to two different drawables, close_icon and icon_close; they
     * are not aliases of one another.
     */
    public static final int closeIcon = R.drawable.close_icon;
    public static final int icHighlightOff = R.drawable.ic_highlight_off;
    public static final int icHighlightOn = R.drawable.ic_highlight_on;
    public static final int icSpeechPause = R.drawable.ic_speech_pause;
    public static final int icSpeechPlay = R.drawable.ic_speech_play;
    public static final int iconClose = R.drawable.icon_close;
    public static final int iconFontInstalled = R.drawable.icon_font_installed;
    public static final int iconFontNotInstalled = R.drawable.icon_font_not_installed;
    /**
     * Each numbered menu icon maps to the resource with the same number, for example iconMenu503
     * to icon_menu503.
     */
    public static final int iconMenu101 = R.drawable.icon_menu101;
    public static final int iconMenu201 = R.drawable.icon_menu201;
    public static final int iconMenu202 = R.drawable.icon_menu202;
    public static final int iconMenu203 = R.drawable.icon_menu203;
    public static final int iconMenu301 = R.drawable.icon_menu301;
    public static final int iconMenu401 = R.drawable.icon_menu401;
    public static final int iconMenu501 = R.drawable.icon_menu501;
    public static final int iconMenu502 = R.drawable.icon_menu502;
    public static final int iconMenu503 = R.drawable.icon_menu503;
    public static final int iconMenu504 = R.drawable.icon_menu504;
    public static final int iconMenu601 = R.drawable.icon_menu601;
    public static final int iconMenu701 = R.drawable.icon_menu701;
    public static final int iconMenu702 = R.drawable.icon_menu702;
    public static final int imageBackground = R.drawable.image_background;
    public static final int navigationBack = R.drawable.navigation_back;
    public static final int navigationIcon = R.drawable.navigation_icon;
    /**
     * page_background keeps the snake-case spelling of its resource, unlike the camel-case names
     * around it, so callers must use it as written.
     */
    public static final int page_background = R.drawable.page_background;
    public static final int thumbnailAudio = R.drawable.thumbnail_audio;
    public static final int thumbnailPlaying = R.drawable.thumbnail_playing;
    /**
     * thumbnailVideo and thumbnailVideoActive are two separate drawables, as are thumbnailAudio
     * and thumbnailPlaying.
     */
    public static final int thumbnailVideo = R.drawable.thumbnail_video;
    public static final int thumbnailVideoActive = R.drawable.thumbnail_video_active;
    public static final int tintableBackground = R.drawable.tintable_background;
    public static final int topArrow = R.drawable.top_arrow;
}
