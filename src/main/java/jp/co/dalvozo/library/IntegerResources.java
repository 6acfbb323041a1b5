package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class IntegerResources {
    public static final int defaultCharSize = R.integer.defaultCharSize;
    public static final int scrollStopDuration = R.integer.scrollStopDuration;
}
