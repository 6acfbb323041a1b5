/*
 * Exposes one resource identifier as a constant set in a static initializer.
 */
package app.resource;

public final class ResIds {
    // Raw resource identifier.
    public static final int resourceId;

    static {
        resourceId = 2131952793;
    }
}
