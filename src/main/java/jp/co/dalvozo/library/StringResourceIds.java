/*
 * Collects eighteen string ids the viewer uses, for tab and screen titles, play and pause labels,
 * search outcomes and page-tweet sign-in messages, under one class of static final int fields.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class StringResourceIds {
    public static final int helpTitle = R.string.helpTitle;
    public static final int navigationTitle = R.string.navigationTitle;
    public static final int outlineTabTitle = R.string.outlineTabTitle;
    public static final int pause = R.string.pause;
    public static final int play = R.string.play;
    /**
     * This field keeps the resource's underscore name, so it is the only one not in camel case.
     */
    public static final int playback_rate_format = R.string.playback_rate_format;
    public static final int searchFailed = R.string.searchFailed;
    public static final int searchNoResult = R.string.searchNoResult;
    public static final int searchResultCount = R.string.searchResultCount;
    public static final int searchResultTabTitle = R.string.searchResultTabTitle;
    public static final int sheetTabTitle = R.string.sheetTabTitle;
    public static final int shelf2TabTitle = R.string.shelf2TabTitle;
    /**
     * shelfTabTitle and shelf2TabTitle are separate ids, so the two shelf tabs can carry different
     * titles.
     */
    public static final int shelfTabTitle = R.string.shelfTabTitle;
    public static final int textSizeValueFormat = R.string.textSizeValueFormat;
    public static final int thumbnailTabTitle = R.string.thumbnailTabTitle;
    public static final int tweetAuthError = R.string.tweetAuthError;
    public static final int tweetAuthFailed = R.string.tweetAuthFailed;
    public static final int tweetOauthTitle = R.string.tweetOauthTitle;
}
