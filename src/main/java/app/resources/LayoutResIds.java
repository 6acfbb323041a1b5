/*
 * Literal integer resource ID for the tweet item layout.
 */
package app.resources;

public final class LayoutResIds {
    public static final int LAYOUT_TWEET_ITEM = 0x7f040174;
}
