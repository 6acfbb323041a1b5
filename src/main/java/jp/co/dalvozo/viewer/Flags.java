package jp.co.dalvozo.viewer;

/**
 * A tappable item on a page: a link, a media region or an annotation. Media types are coded as
 * 0x3nn for video (771 shows as an image) and 0x4nn for audio.
 */
public class Flags {

    /**
     * The code of a `<source type>`: a decimal code as it is, or a media type; 0 when unknown.
     */
    public static int parse(String type) {
        if (type == null) {
            return 0;
        }
        if (type.matches("\\d+")) {
            return Integer.parseInt(type);
        }
        switch (type) {
            case "video/mp4":
                return 770;
            case "image/gif":
                return 771;
            case "audio/mpeg":
                return 1025;
            case "audio/mp4":
                return 1026;
            case "audio/aac":
                return 1027;
            default:
                if (type.startsWith("video/")) {
                    return 769;
                }
                return type.startsWith("audio/") ? 1028 : 0;
        }
    }

    /** Audio types, which a page marks with its audio badge. */
    public static boolean isAnnotationType(int type) {
        return (type >> 8) == 4;
    }

    /** Video types, which a page marks with its video badge. */
    public static boolean isFlaggedType(int type) {
        return (type >> 8) == 3;
    }
}
