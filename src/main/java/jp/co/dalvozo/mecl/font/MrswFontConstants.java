/*
 * Shared constants for the font download code: the file count, data extensions, status annotation
 * and default server URL.
 */
package jp.co.dalvozo.mecl.font;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MrswFontConstants {
    /**
     * Matches the five files each component counts: .chk plus the four extensions below.
     */
    public static final int FONT_FILE_COUNT = 5;

    public static final String FONT_FILE_EXTENSION_1 = ".dat";
    public static final String FONT_FILE_EXTENSION_2 = ".tmh";
    public static final String FONT_FILE_EXTENSION_3 = ".tmv";
    public static final String FONT_FILE_EXTENSION_4 = ".pit";

    @Retention(RetentionPolicy.SOURCE)
    public @interface status {}

    protected static final String baseUrl = "https://fonts.example/MCMFonts/";
}
