package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class ImageIds {
    public static final int placeholderImage = R.drawable.placeholder_image;
}
