/*
 * Gives the viewer's raw font data files fixed names. As R.raw ids they can be opened as byte
 * streams through Resources.openRawResource, and each constant holds the value of its R.raw field.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class FontResources {
    public static final int hangulDat = R.raw.hangul_dat;
    public static final int hangulPit = R.raw.hangul_pit;
    public static final int reiminDat = R.raw.reimin_dat;
    public static final int reiminPit = R.raw.reimin_pit;
    /**
     * Only reimin and ryumin have tmh and tmv files, four entries each; the other five families
     * have just a dat and a pit, so no such id exists for them.
     */
    public static final int reiminTmh = R.raw.reimin_tmh;
    public static final int reiminTmv = R.raw.reimin_tmv;
    public static final int ryuminDat = R.raw.ryumin_dat;
    public static final int ryuminPit = R.raw.ryumin_pit;
    public static final int ryuminTmh = R.raw.ryumin_tmh;
    public static final int ryuminTmv = R.raw.ryumin_tmv;
    public static final int simplifiedChineseDat = R.raw.simplified_chinese_dat;
    public static final int simplifiedChinesePit = R.raw.simplified_chinese_pit;
    public static final int thaiDat = R.raw.thai_dat;
    public static final int thaiPit = R.raw.thai_pit;
    public static final int traditionalChineseDat = R.raw.traditional_chinese_dat;
    public static final int traditionalChinesePit = R.raw.traditional_chinese_pit;
    public static final int vietnameseDat = R.raw.vietnamese_dat;
    public static final int vietnamesePit = R.raw.vietnamese_pit;
}
