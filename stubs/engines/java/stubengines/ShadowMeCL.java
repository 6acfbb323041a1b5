// Stand-in for the native text engine behind jp.co.dalvozo.mecl.MeCL (libmecl), which can't be
// had here. Under Robolectric the class's native methods answer their defaults (0, null, false);
// this shadow gives the few answers the Java code checks: the engine's version, an engine
// pointer, and plain (key 0) files as they are. Shop-id, timed-key and keyed decryption refuse.
// It keeps the article text it is given and answers from it: sheets are a plain grid of
// character cells (the character size from the bookform), text numbers are the text's UTF-16
// byte offsets after a 2-byte mark, finds and readable text are taken from the text as it is.
// Nothing is drawn.
package stubengines;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeCL.class)
public class ShadowMeCL {
    /** Text numbers a character takes: the text is numbered in UTF-16 bytes, after a 2-byte mark. */
    private static final int STEP = 2;

    private static int number(int index) {
        return 2 + index * STEP;
    }

    private static int index(int textNo) {
        return Math.max(0, textNo - 2) / STEP;
    }

    private String rootPath = "";
    private String text = "";
    private int areaWidth = 320;
    private int areaHeight = 320;
    private int dpi = 160;
    private int charSizeTenths = 130;
    private int sheetNo = 1;

    @Implementation
    protected static int nativeGetVersionCode() {
        return 14;
    }

    @Implementation
    protected long nativeInitializeRootPath(String rootPath, AssetManager assetManager, int displaySizeType, int magMode, int flags,
                                            String view, String form, String composition, String paragraphStyle, String characterStyle, String fonts) {
        this.rootPath = rootPath;
        return 1L;
    }

    @Implementation
    protected int nativeInitializeDoc(long pointer, int displayWidth, int displayHeight, int dpi) {
        nativeUpdateAreaSize(pointer, displayWidth, displayHeight);
        this.dpi = dpi > 0 ? dpi : 160;
        return 0;
    }

    @Implementation
    protected void nativeUpdateAreaSize(long pointer, int areaWidth, int areaHeight) {
        this.areaWidth = Math.max(1, areaWidth);
        this.areaHeight = Math.max(1, areaHeight);
    }

    @Implementation
    protected void nativeUpdateDisplaySize(long pointer, int displayWidth, int displayHeight) {
        nativeUpdateAreaSize(pointer, displayWidth, displayHeight);
    }

    @Implementation
    protected int[] nativeLoadBookform(long pointer) {
        return new Bookform().toArray();
    }

    @Implementation
    protected int nativeSetBookform(long pointer, int[] bookform) {
        charSizeTenths = Math.max(10, new Bookform(bookform).getCharSizeH());
        return 0;
    }

    @Implementation
    protected int nativeSetTargetContentMag(long pointer, String path) {
        File file = new File(path).isAbsolute() ? new File(path) : new File(rootPath, path);
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int nativeSetTargetContent(long pointer, String path, int newFileFlag, int annotationFlag) {
        return nativeSetTargetContentMag(pointer, path);
    }

    @Implementation
    protected int nativeSetTargetContentText(long pointer, String text) {
        this.text = text != null ? text : "";
        return 0;
    }

    /** The side of a character cell in pixels: the character size in points at the engine's dpi. */
    private int cell() {
        return Math.max(1, charSizeTenths * dpi / 720);
    }

    private int columns() {
        return Math.max(1, areaWidth / cell());
    }

    private int perSheet() {
        return columns() * Math.max(1, areaHeight / cell());
    }

    @Implementation
    protected int nativeGetSheetCount(long pointer) {
        return Math.max(1, (text.length() + perSheet() - 1) / perSheet());
    }

    @Implementation
    protected int nativeGetSheetNoFromTextNo(long pointer, int textNo) {
        return Math.min(nativeGetSheetCount(pointer), index(textNo) / perSheet() + 1);
    }

    @Implementation
    protected int nativeGetTopTextNoFromSheetNo(long pointer, int sheetNo) {
        return number((sheetNo - 1) * perSheet());
    }

    @Implementation
    protected int nativeGetLastTextNoFromSheetNo(long pointer, int sheetNo) {
        return number(Math.min(text.length(), sheetNo * perSheet()) - 1);
    }

    /** Lays out one sheet: its counts (characters only) and text numbers; -2 past the last sheet. */
    @Implementation
    protected int nativeCompositionBySheetNo(long pointer, int sheetNo, int[] buffer) {
        int count = nativeGetSheetCount(pointer);
        if (sheetNo > count) {
            return -2;
        }
        this.sheetNo = sheetNo;
        java.util.Arrays.fill(buffer, 0);
        int top = nativeGetTopTextNoFromSheetNo(pointer, sheetNo);
        int last = nativeGetLastTextNoFromSheetNo(pointer, sheetNo);
        buffer[0] = Math.max(0, (last - top) / STEP + 1);
        buffer[9] = sheetNo;
        buffer[10] = top;
        buffer[11] = last;
        buffer[12] = -1;
        buffer[13] = sheetNo == count ? 1 : 0;
        return 1;
    }

    /** The character records of the composed sheet, 21 ints each: code, text number, cell. */
    @Implementation
    protected int nativeGetCharInfo(long pointer, int charPosition, int[] work) {
        int top = nativeGetTopTextNoFromSheetNo(pointer, sheetNo);
        int count = Math.max(0, (nativeGetLastTextNoFromSheetNo(pointer, sheetNo) - top) / STEP + 1);
        if (work != null) {
            int cell = cell();
            for (int i = 0; i < count; i++) {
                int at = i * 21;
                work[at] = text.charAt(index(top) + i);
                work[at + 2] = top + i * STEP;
                work[at + 3] = (i % columns()) * cell;
                work[at + 4] = (i / columns()) * cell;
                work[at + 5] = cell;
                work[at + 6] = cell;
                work[at + 7] = 0xff000000;
                work[at + 8] = cell;
                work[at + 10] = 1;
            }
        }
        return count;
    }

    /** The text number of the cell at a point of the composed sheet. */
    @Implementation
    protected int nativeTextNoFromPos(long pointer, int x, int y) {
        int index = Math.max(0, y) / cell() * columns() + Math.min(columns() - 1, Math.max(0, x) / cell());
        return Math.min(nativeGetTopTextNoFromSheetNo(pointer, sheetNo) + index * STEP, nativeGetLastTextNoFromSheetNo(pointer, sheetNo));
    }

    /** The cells of the characters from {@code begin} to {@code end} that lie on a sheet. */
    @Implementation
    protected int nativeGetTextRangeRect(long pointer, int sheet, int begin, int end, int[] textNos, int[] rects) {
        int top = nativeGetTopTextNoFromSheetNo(pointer, sheet);
        int from = Math.max(Math.min(begin, end), top);
        int to = Math.min(Math.max(begin, end), nativeGetLastTextNoFromSheetNo(pointer, sheet));
        if (textNos != null && textNos.length >= 2) {
            textNos[0] = from;
            textNos[1] = to;
        }
        int count = Math.max(0, (to - from) / STEP + 1);
        if (rects != null) {
            int cell = cell();
            for (int i = 0; i < count; i++) {
                int index = (from - top) / STEP + i;
                int x = (index % columns()) * cell;
                int y = (index / columns()) * cell;
                rects[i * 4] = x;
                rects[i * 4 + 1] = y;
                rects[i * 4 + 2] = x + cell;
                rects[i * 4 + 3] = y + cell;
            }
        }
        return count;
    }

    /**
     * The next {@code word} at or after {@code begin}: the text numbers of its first and last
     * characters, and that of the character after it; -1 when there is none.
     */
    @Implementation
    protected int nativeFindText(long pointer, String word, int begin, int[] found, int forward, int wordSearch, int needCheckGaiji) {
        int at = text.indexOf(word, index(begin));
        if (at < 0) {
            return -1;
        }
        if (found != null && found.length >= 2) {
            found[0] = number(at);
            found[1] = number(at + word.length() - 1);
        }
        return number(at + word.length());
    }

    /** The text from {@code begin} through {@code end}. */
    @Implementation
    protected String nativeGetTextRangeStr(long pointer, int begin, int end, int needTrim) {
        return nativeGetReadableText(pointer, begin, end, 0, null);
    }

    /** The text from {@code begin} through {@code end} (to the end when negative); null when empty. */
    @Implementation
    protected String nativeGetReadableText(long pointer, int begin, int end, int autoComplete, int[] length) {
        int from = index(begin);
        int to = end < 0 ? text.length() : Math.min(text.length(), index(end) + 1);
        if (from >= to) {
            return null;
        }
        String readable = text.substring(from, to);
        if (length != null && length.length > 0) {
            length[0] = readable.length();
        }
        return readable;
    }

    @Implementation
    protected int nativeGetCharPos(long pointer, int textNo, int offset) {
        return Math.min(textNo + offset * STEP, number(text.length()));
    }

    /** The size the whole text takes within {@code maxWidth} by {@code maxHeight}; -1 when it doesn't fit. */
    @Implementation
    protected int nativeSizeThatFits(long pointer, int width, int height, int maxWidth, int maxHeight, int options, int[] result) {
        int cell = cell();
        int columns = Math.max(1, Math.min(text.length(), maxWidth / cell));
        int rows = (text.length() + columns - 1) / columns;
        if (rows * cell > maxHeight) {
            return -1;
        }
        result[0] = columns * cell;
        result[1] = rows * cell;
        return 0;
    }

    @Implementation
    protected int[] nativeGetDetailErrStatus(long pointer) {
        return new int[5];
    }

    /** No shop id is valid here. */
    @Implementation
    protected int nativeCheckShopId(long pointer, String shopId) {
        return -1;
    }

    @Implementation
    protected static String nativeDecodeTimedProductKey(String timedProductKey) {
        return null;
    }

    @Implementation
    protected static byte[] nativeGetEncryptFileBytes(String filepath, int key) {
        if (key != 0) {
            return null;
        }
        try {
            return Files.readAllBytes(Paths.get(filepath));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static int nativeDecodeFileToFile(String filename, String storageFilename, int key) {
        if (key != 0) {
            return -1;
        }
        try {
            Files.copy(Paths.get(filename), Paths.get(storageFilename), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static String nativeEncodeMCMagazineUID(String uid) {
        return uid;
    }
}
