/*
 * Literal integer resource ID for a divider height dimension.
 */
package app.resources;

public final class DimenResIds {
    public static final int DIMEN_DIVIDER_HEIGHT = 0x7f070073;
}
