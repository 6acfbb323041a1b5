package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class IntegerIds {
    public static final int animDurationRes = R.integer.animDurationRes;
    public static final int animation_duration = R.integer.animation_duration;
    public static final int fadeOutDuration = R.integer.fadeOutDuration;
    public static final int hideDelayRes = R.integer.hideDelayRes;
    public static final int pageDelay = R.integer.pageDelay;
    public static final int progressIntervalRes = R.integer.progressIntervalRes;
    public static final int refreshDelay = R.integer.refreshDelay;
}
