package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class RawResources {
    public static final int ttsData = R.raw.tts_data;
}
