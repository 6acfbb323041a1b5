package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class LayoutResIds {
    public static final int bubbleLayout = R.layout.bubble_layout;
    public static final int headerLayout = R.layout.header_layout;
    public static final int imageLayout = R.layout.image_layout;
    public static final int itemLayout = R.layout.item_layout;
    public static final int tweetLayout = R.layout.tweet_layout;
}
