/*
 * Wraps a native library, loaded as "mecl", behind an object that holds a native handle and a
 * lifecycle state, and exposes text layout, search, rasterizing, font, image and decryption calls.
 * After construction, initializeDoc moves an instance from STATE_IDLE to STATE_INITIALIZED. One of
 * the setDataSource methods then moves it to STATE_SET_DATA, and compositeBySheetNo or
 * compositeByTextNo move it to STATE_COMPOSITED. Many methods compare state with these ordered
 * constants and throw IllegalStateException when called too early. Most operations pass
 * nativePointer and their arguments to a matching native method, turning booleans into 1 or 0 and
 * flat int arrays into Rect, FindAlttextResult or SheetInfo objects. One static lock serializes
 * many of these calls across every instance and the static helpers, but some forwarders call
 * native code without it.
 */
package jp.co.dalvozo.mecl;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.util.Locale;

/**
 * Instances share more than the class: the static block loads the library once for all of them,
 * and the static lock makes locked calls on different instances wait for each other.
 */
public class MeCL {
	/**
	 * The states are ordered 0 to 3, so a check such as state < STATE_SET_DATA rejects every
	 * earlier state at once. Composing needs at least STATE_SET_DATA, and position and anchor
	 * queries need STATE_COMPOSITED.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_INITIALIZED = 1;
	public static final int STATE_SET_DATA = 2;
	public static final int STATE_COMPOSITED = 3;

	/**
	 * Category that the first constructor computes from the physical diagonal and passes to
	 * nativeInitializeRootPath; the second constructor always uses DISPLAY_SIZE_TYPE_SMALL.
	 */
	public static final int DISPLAY_SIZE_TYPE_SMALL = 0;
	public static final int DISPLAY_SIZE_TYPE_MIDIUM = 1;
	public static final int DISPLAY_SIZE_TYPE_LARGE = 2;
	/**
	 * Inclusive upper bounds for the whole-number diagonal from the first constructor: 5 or less
	 * is small, 6 or 7 is medium, and 8 or more is large.
	 */
	public static final int DISPLAY_SIZE_THRESHOLD_SMALL = 5;
	public static final int DISPLAY_SIZE_THRESHOLD_MIDIUM = 7;

	/**
	 * Static monitor shared by all instances and by the static helpers, so a synchronized native
	 * call on one instance blocks synchronized calls on every other instance.
	 */
	private static final Object lock = new Object();

	/**
	 * Last path or uri passed to a setDataSource method. It is assigned before the native call, so
	 * it keeps the new value even when that call fails and FileNotFoundException is thrown.
	 */
	private String dataSource = null;

	/**
	 * Handle returned by nativeInitializeRootPath and passed as the first argument of every
	 * instance native call; release sets it to 0.
	 */
	private long nativePointer;
	private int displayWidth;
	private int displayHeight;
	private int dpi;
	private int areaWidth;
	private int areaHeight;
	/**
	 * Number of the last sheet that compositeBySheetNo tried, or -1 before any composition.
	 */
	private int sheetNo = -1;

	private int displaySizeType;
	/**
	 * Reused across compositions: nativeCompositionBySheetNo fills it, and the same array object
	 * is handed to each new SheetInfo.
	 */
	private int[] compositionBuffer = new int[15];
	/**
	 * Lifecycle position. Only initializeDoc, the setDataSource methods, the composite methods and
	 * release change it.
	 */
	private int state = STATE_IDLE;
	/**
	 * 0 makes getGaijiImage use nativeGetGaijiImage with the file name; any other value uses the
	 * Mag variant with the file's directory. Only the second constructor can set a nonzero value.
	 */
	private int magMode;

	/**
	 * While null, prepareContentFile returns -1 and existsContentFile returns false.
	 */
	private IContentFileManager contentFileManager = null;

	static {
		// A failed library load is swallowed and nativeClassInit is skipped, so the class still
		// loads. Later native calls then throw UnsatisfiedLinkError, which checkVersionCode
		// catches and reports as false.
		try {
			System.loadLibrary("mecl");
			nativeClassInit();
		} catch (UnsatisfiedLinkError e) {
		}
	}

	/**
	 * Builds an instance from real display metrics, deriving displaySizeType from the physical
	 * diagonal, then checks shopId against the native side. The state stays STATE_IDLE, so
	 * initializeDoc must follow before any data source can be set.
	 */
	public MeCL(String rootPath, AssetManager assetManager, int displayWidth, int displayHeight, int dpi, String shopId) throws InvalidKeyException {
		this.magMode = 0;
		this.sheetNo = -1;
		this.compositionBuffer = new int[15];
		this.state = STATE_IDLE;
		this.contentFileManager = null;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.dpi = dpi;
		// diagonal size of the display in inches, rounded half up to one decimal and truncated
		double cmSize = new BigDecimal(Math.sqrt(Math.pow(displayWidth, 2) + Math.pow(displayHeight, 2)) / dpi).setScale(1, BigDecimal.ROUND_HALF_UP).intValue();
		// Example: 1080 x 1920 at 440 dpi gives a diagonal of about 5.007, which rounds to 5.0 and
		// truncates to 5, so SMALL. 1600 x 2560 at 320 dpi gives about 9.43, which truncates to 9,
		// so LARGE. Rounding comes before truncation, so 5.96 becomes 6.0 and lands in MEDIUM,
		// while 5.94 becomes 5.9 and stays SMALL.
		if (cmSize <= DISPLAY_SIZE_THRESHOLD_SMALL) {
			displaySizeType = DISPLAY_SIZE_TYPE_SMALL;
		} else if (cmSize <= DISPLAY_SIZE_THRESHOLD_MIDIUM) {
			displaySizeType = DISPLAY_SIZE_TYPE_MIDIUM;
		} else {
			displaySizeType = DISPLAY_SIZE_TYPE_LARGE;
		}
		// On this path magMode and flags are 0 and every table string is null. The returned handle
		// must exist before the shop id check below can run.
		nativePointer = nativeInitializeRootPath(rootPath, assetManager, displaySizeType, 0, 0, null, null, null, null, null, null);
		// Any nonzero result from the check ends construction with InvalidKeyException, so the
		// caller never receives the instance.
		if (this.nativeCheckShopId(nativePointer, shopId) != 0) {
			throw new InvalidKeyException();
		}
	}

	/**
	 * Builds an instance from a root path and a set of table strings, with no shop id check and no
	 * display metrics. magMode is kept for getGaijiImage, and the caller is expected to pass real
	 * sizes to initializeDoc(width, height, dpi).
	 */
	public MeCL(String rootPath, int dpi, int magMode, int flags, MeCLTables tables) {
		this.magMode = magMode;
		this.sheetNo = -1;
		this.compositionBuffer = new int[15];
		this.state = STATE_IDLE;
		this.contentFileManager = null;
		this.dpi = dpi;
		// Display and area sizes start at a fixed 10 by 10 and the size type at SMALL with no
		// calculation. initializeDoc(width, height, dpi) overwrites these sizes while the state is
		// still STATE_IDLE.
		this.displayWidth = 10;
		this.displayHeight = 10;
		areaWidth = 10;
		areaHeight = 10;
		displaySizeType = DISPLAY_SIZE_TYPE_SMALL;
		// The six table strings are passed in the order viewer, form, composition, paragraph
		// style, character style and font. On this path the asset manager is null and the display
		// size type is 0.
		nativePointer = nativeInitializeRootPath(rootPath, null, 0, magMode, flags,
				tables.getViewerSetting(), tables.getFormSetting(),
				tables.getCompSetting(),
				tables.getParagStyle(), tables.getCharStyle(), tables.getFont());
		// Runs only after nativePointer is assigned, because setDisableMihiraki forwards that
		// handle.
		setDisableMihiraki(1);
	}

	/**
	 * Always throws. It reads the native detail status and formats its first three values in hex
	 * and the next two in decimal, so the returned array needs at least five elements or the
	 * indexing itself throws.
	 */
	private void throwDetailedError() {
		int[] detailErr = nativeGetDetailErrStatus(nativePointer);
		throw new IllegalStateException(String.format("error status: 0x%X,0x%X,0x%X,%d,%d", detailErr[0], detailErr[1], detailErr[2], detailErr[3], detailErr[4]));
	}

	/**
	 * Plain holder for one record from nativeFindAllAlttext: the begin and end text numbers of an
	 * alt text, the kind of command it belongs to, and that command's begin and end text numbers.
	 */
	public static class FindAlttextResult {
		/**
		 * Values that targetCommandType is compared against: unknown, image or gaiji command.
		 */
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_UNKNOWN = 0;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_IMG = 1;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI = 2;

		public int alttextBeginTextNo;
		public int alttextEndTextNo;
		public int targetCommandType;
		public int targetCommandBeginTextNo;
		public int targetCommandEndTextNo;

		public FindAlttextResult(int alttextBeginTextNo, int alttextEndTextNo, int targetCommandType, int targetCommandBeginTextNo, int targetCommandEndTextNo) {
			this.alttextBeginTextNo = alttextBeginTextNo;
			this.alttextEndTextNo = alttextEndTextNo;
			this.targetCommandType = targetCommandType;
			this.targetCommandBeginTextNo = targetCommandBeginTextNo;
			this.targetCommandEndTextNo = targetCommandEndTextNo;
		}

		@Override
		public String toString() {
			return "[alttextBeginTextNo=" + alttextBeginTextNo +
					", alttextEndTextNo=" + alttextEndTextNo + ", targetCommandType=" +
					targetCommandType + ", targetCommandBeginTextNo=" +
					targetCommandBeginTextNo + ", targetCommandEndTextNo=" +
					targetCommandEndTextNo + "]";
		}
	}

	/**
	 * Returns true only when the native library reports version code 14. A mismatch is logged with
	 * both numbers. Any Error, including UnsatisfiedLinkError when the library failed to load in
	 * the static block, is printed and yields false.
	 */
	public static boolean checkVersionCode() {
		try {
			int versionCode = nativeGetVersionCode();
			if (versionCode == 14) {
				return true;
			}
			Log.e("MeCL", String.format(Locale.ENGLISH, "version code mismatch(%d, %d)", 14, versionCode));
		} catch (java.lang.Error e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Callback set through setContentFileManager; the instance delegates prepareContentFile and
	 * existsContentFile to it.
	 */
	public interface IContentFileManager {
		int prepareContentFile(String uri);

		boolean existsContentFile(String uri);
	}

	/**
	 * Delegates to the installed manager, or returns -1 when none is installed.
	 */
	public int prepareContentFile(String uri) {
		if (contentFileManager != null) {
			return contentFileManager.prepareContentFile(uri);
		}
		return -1;
	}

	/**
	 * Delegates to the installed manager, or returns false when none is installed.
	 */
	public boolean existsContentFile(String uri) {
		if (contentFileManager != null) {
			return contentFileManager.existsContentFile(uri);
		}
		return false;
	}

	public void setContentFileManager(IContentFileManager contentFileManager) {
		this.contentFileManager = contentFileManager;
	}

	private native static void nativeClassInit();

	/**
	 * Creates the native document context and returns the handle kept in nativePointer. The two
	 * constructors call it with different argument sets.
	 */
	private native long nativeInitializeRootPath(String rootPath, AssetManager assetManager, int displaySizeType, int magMode, int flags, String viewerSetting, String formSetting, String compSetting, String paragStyle, String charStyle, String font);

	private native void nativeRelease(long pointer);

	private native int nativeCompositionBySheetNo(long pointer, int sheetNo, int[] buffer);

	private native int nativeGetSheetCount(long pointer);

	private native int nativeGetLinkPosFromLabel(long pointer, String label);

	private native int[] nativeGetV2TextPositionArray(long pointer, int[] buffer);

	private native int[] nativeGetCharInfoByTextNo(long pointer, int textNo);

	private native int nativeGetSheetNoFromTextNo(long pointer, int textNo);

	private native int nativeSearchFullText(long pointer, String searchWord, int[] beginTextNo, int[] endTextNo, int needCheckGaiji);

	private native int nativeGetImgInfo(long pointer, int[] work, String[] ary);

	private native int nativeGetAudioInfo(long pointer, int[] work, String[] ary);

	private native byte[] nativeGetDecryptedBytesFromFile(long pointer, String path);

	private native int nativeWriteDecryptedFileFromFile(long pointer, String inputFilePath, String outputFilePath);

	/**
	 * Answers with the required size when buffer is null and fills buffer otherwise, as
	 * readImageBytes and getImage use it.
	 */
	private native int nativeGetImage(long pointer, String name, byte[] buffer);

	private native String nativeGetContentOriginalText(long pointer, String uri);

	private native void nativeUpdateAreaSize(long pointer, int areaWidth, int areaHeight);

	private native void nativeUpdateDisplaySize(long pointer, int displayWidth, int displayHeight);

	private native int nativeGetMihiraki(long pointer);

	private native void nativeSetInheritCharColor(long pointer, int inherit);

	private native void nativeSetDisableMihiraki(long pointer, int disableMihiraki);

	private native void nativeSetDisableModifyCharColor(long pointer, int disable);

	private native void nativeSetDisableLinkColor(long pointer, int disable);

	private native void nativeSetAvailableFontFlag(long pointer, int flag);

	private native int nativeSetTargetContent(long pointer, String path, int newFileFlag, int annotationFlag);

	private native int nativeSetTargetContentText(long pointer, String text);

	private native int nativeSetTargetContentMag(long pointer, String path);

	private native int nativeGetGaijiImage(long pointer, String fileName, String imgRefID, byte[] buffer);

	private native int nativeGetGaijiImageMag(long pointer, String fileName, String imgRefID, byte[] buffer);

	private native String nativeGetLinkTitle(long pointer, String label, int linkType);

	private native int[] nativeLoadBookform(long pointer);

	private native int[] nativeFindAllAlttext(long pointer, int needCheckGaiji);

	private native int nativeFindAlttext(long pointer, int focusIndex, int forward, int jumpFlag, int[] imgOffset);

	private native int nativeFindText(long pointer, String searchWord, int beginTextno, int[] endTextno, int forward, int wordSearch, int needCheckGaiji);

	private native String nativeGetCapString(long pointer, int sheetNo);

	private native int nativeGetGaijiInfo(long pointer, int gaijiNo, int[] work, String[] ary);

	private native int nativeGetRectInfo(long pointer, int rectNo, int[] work);

	private native int nativeGetFrameBgInfo(long pointer, int[] work);

	private native int nativeGetCharBgInfo(long pointer, int charNo, int[] work);

	private native int nativeGetFrameLineInfo(long pointer, int[] work);

	private native int[] nativeGetLinkPos(long pointer, String linkLabel, int[] linkNo);

	private native int[] nativeGetFontInfo(long pointer, int[] fontinfoBuff);

	private native String nativeGetFontLabel(long pointer, int fontNo);

	private native int nativeGetVideoInfo(long pointer, int[] work, String[] ary);

	private native int nativeGetWPageInfo(long pointer, int[] eye, String[] file);

	private native int nativeGetRefImageInfo(long pointer, String path, int gyoIndex, String[] imagename);

	private native int nativeGetCharInfo(long pointer, int charPosition, int[] work);

	private native int nativeGetLineInfo(long pointer, int lineNo, int[] work);

	private native String nativeGetReadableText(long pointer, int linkNo, int charPos, int autoComplete, int[] charOffset);

	private native String nativeGetReadableTextForHontoSpeech(long pointer, int linkno, int charno, int autoComplete, int[] offset);

	private native int nativeGetCaptionHeight(long pointer, int sheetNo);

	private native String nativeGetAnchorInfo(long pointer, int anchorNo, int anchorType, int checkGaiji, int[] storage);

	private native int[] nativeGetViewerOverrideValue(long pointer, String mccContentsFile, String shopIdString);

	private native int[] nativeGetViewerDefaultValue(long pointer);

	private native int[] nativeGetViewerValidity(long pointer);

	private native void nativeSetLinkColors(long pointer, int linkColor, int enteredLinkColor, int pushedLinkColor);

	private native void nativeSetViewerType(long pointer, int viewerType);

	private native void nativeSetCalcSpaceMultiplyingFactor(long pointer, double spaceMultiplyingFactor);

	private native static void nativeSetCallback(MeCL parent);

	private native void nativeSetPlatformMedia(long pointer, int platformMedia);

	private native int nativeSetBookform(long pointer, int[] bookform);

	private native String nativeGetContentSubstring(long pointer, int beginTextNo, int endTextNo);

	private native int nativeGetColorByAnchorID(long pointer, int anchorId, int colorType);

	/**
	 * Called by getTextRangeArea first with a null rect array to get the rectangle count, then
	 * with an array of four ints per rectangle.
	 */
	private native int nativeGetTextRangeRect(long pointer, int textNo, int charIndex, int charCount, int[] textNoArray, int[] rectArray);

	private native String nativeGetTextRangeStr(long pointer, int textNo, int checkGaiji, int needTrim);

	private native String nativeGetTextByTextPosition(long pointer, int linkno, int offset, int length, int needTrim);

	private native String nativeGetTextByTextPosition2(long pointer, int linkno, int offset, int length, int checkGaiji, int needTrim);

	private native int nativeGetCharPos(long pointer, int textNo, int lineOffset);

	private native int nativeGetCharPosForHontoSpeech(long pointer, int linkno, int charno);

	private native int nativeRasterizeSingleChar(long pointer, int[] buffer, int r, int g, int b, int[] charPosition, int mode, int transColor);

	private native int nativeRasterizeSingleChar2(long pointer, int[] buffer, int r, int g, int b, int mode, float rotate, int[] charInfo, int transColor);

	private native int nativeTextNoFromPos(long pointer, int x, int y);

	private native int[] nativeGetTableTextNoFromPos(long pointer, int x, int y, int sheetNo, int[] boundingRect);

	private native int[] nativeGetDetailErrStatus(long pointer);

	private native int nativeGetStripCommandLength(long pointer, int textno, int charno);

	private native int nativeGetLastTextNoFromSheetNo(long pointer, int sheetNo);

	private native int nativeGetTopTextNoFromSheetNo(long pointer, int sheetNo);

	private native int nativeSizeThatFits(long pointer, int textNo, int length, int width, int height, int options, int[] result);

	private native int nativeAddRawFont(long pointer, String fontName, int[] buffer, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont, int hbfnThickSynthesis, int hbfnRadiusThicken, int hbfnAdjustmentHalfFont);

	private native int nativeAddStorageFont(long pointer, String fontLabel, String filename, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont, int hbfnThickSynthesis, int hbfnRadiusThicken, int hbfnAdjustmentHalfFont);

	private native int nativeAddStorageFont2(long pointer, String fontLabel, String filename, String filename2, String filename3, String filename4, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont);

	private native int nativeAddStorageSplitFonts(long pointer, String fontLabel, String filename, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont, int hbfnThickSynthesis, int hbfnRadiusThicken, int hbfnAdjustmentHalfFont);

	private native int nativeGetContentNum(long pointer);

	private native String nativeGetContentName(long pointer, int uriNo);

	private native String nativeGetContentDir(long pointer, int uriNo);

	private native int nativeGetContentSize(long pointer, int uriNo);

	private native int nativeGetSheetCharCID(long pointer, int charPosition);

	private native int nativeGetSheetUsedFontNoList(long pointer, int[] usedFontNoListCount);

	private native int nativeGetUserId(long pointer);

	private native String nativeGetUtf16Text(long pointer, String str);

	private native String nativeGetMccVersion(long pointer);

	private native String nativeGetBookInfo(long pointer, int bookNo);

	private native int nativeGetGroupImageCount(long pointer, String fileName, String areaId);

	/**
	 * Called by getGroupImage first with a null buffer to learn the size, then with a buffer of
	 * that size.
	 */
	private native int nativeGetGroupImage(long pointer, String fileName, String areaId, int imgNo, byte[] buffer, int keepRatio);

	private native int nativeInitializeDoc(long pointer, int displayWidth, int displayHeight, int dpi);

	private native int nativeExpandPaperSize(long pointer);

	private native int nativeCheckShopId(long pointer, String shopId);

	private native static void nativeSetResources(Resources resources);

	private native int nativeRasterizeChar(long pointer, int[] imageBuffer, int textNo, int imageOffsetX, int imageOffsetY, int rotate, float zoom, int[] rangeColors, int negative);

	private native int nativeRasterizeCaptionChar(long pointer, int[] imageBuffer, int charIndex);

	private native static int nativeGetVersionCode();

	private native static byte[] nativeGetEncryptFileBytes(String filepath, int key);

	private native static int nativeDecodeFileToFile(String filename, String storageFilename, int key);

	private native static byte[] nativeReadMcryptInputStream(InputStream is, int key);

	private native static int nativeDecodeMcryptStreamToStream(InputStream is, OutputStream os);

	private native static byte[] nativeUnicodeToSJIS(String text);

	private native static byte[] nativeUnicodeToEUCJP(String text);

	private native static String nativeDecodeTimedProductKey(String timedProductKey);

	private native static String nativeEncodeMCMagazineUID(String uid);

	private native static void nativeFinalizeClass();

	private native static void nativeFreePointer(long ptr);

	private native static int nativeDecodeStreamToFile(InputStream is, String srcFilename, int key);

	private native static int nativeConvertMCC(String filename, int width, int height);

	private native static String nativeGetOrgFileName(String orgWorkDataPath, String shopIdString, String userIdHex, String orgFile);

	private native static int[] nativeGetViewerValidityOnMemory(byte[] mcc);

	private native static int[] nativeGetViewerDefaultValueOnMemory(byte[] mcc, byte[] mccImage);

	/**
	 * Each locked static helper takes the shared lock for the native call alone and returns
	 * whatever the native side returns, including null.
	 */
	public static byte[] GetEncryptFileBytes(String filepath, int key) {
		byte[] data;
		synchronized (lock) {
			data = nativeGetEncryptFileBytes(filepath, key);
		}
		return data;
	}

	public static int WriteEncryptFile(String filename, String rcvFilename, int key) {
		int rcv;
		synchronized (lock) {
			rcv = nativeDecodeFileToFile(filename, rcvFilename, key);
		}
		return rcv;
	}

	public static byte[] readMcryptInputStream(InputStream is, int key) {
		byte[] data;
		synchronized (lock) {
			data = nativeReadMcryptInputStream(is, key);
		}
		return data;
	}

	public static int decodeMcryptStreamToStream(InputStream is, OutputStream os) {
		int nativeDecodeMcryptStreamToStream;
		synchronized (lock) {
			nativeDecodeMcryptStreamToStream = nativeDecodeMcryptStreamToStream(is, os);
		}
		return nativeDecodeMcryptStreamToStream;
	}

	/**
	 * Unlike the decoding helpers, the two charset conversions run without the lock.
	 */
	public static byte[] unicodeToSJIS(String str) {
		return nativeUnicodeToSJIS(str);
	}

	public static byte[] unicodeToEUCJP(String str) {
		return nativeUnicodeToEUCJP(str);
	}

	public static String decodeTimedProductKey(String timedProductKey) {
		String ret;
		synchronized (lock) {
			ret = nativeDecodeTimedProductKey(timedProductKey);

		}
		return ret;
	}

	public static String encodeUID(String uid) {
		synchronized (lock) {
			return nativeEncodeMCMagazineUID(uid);
		}
	}

	public static void finalizeClass() {
		synchronized (lock) {
			nativeFinalizeClass();
		}
	}

	/**
	 * Frees a raw pointer without the lock and without touching any instance's nativePointer or
	 * state.
	 */
	public static void freePointer(long ptr) {
		nativeFreePointer(ptr);
	}

	public static int decodeStreamToFile(InputStream is, String destFilename, int key) {
		int nativeDecodeStreamToFile;
		synchronized (lock) {
			nativeDecodeStreamToFile = nativeDecodeStreamToFile(is, destFilename, key);
		}
		return nativeDecodeStreamToFile;
	}

	public static int convertMCC(String filename, int width, int height) {
		synchronized (lock) {
			int ret = nativeConvertMCC(filename, width, height);
			return ret;
		}
	}

	/**
	 * Normalizes orgFile before handing all four values to the native lookup. A null orgFile
	 * throws NullPointerException at endsWith.
	 */
	public static String getOriginalName(String orgWorkDataPath, String shopIdString, String userIdHex, String orgFile) {
		// cut off anything that follows the last ".dat"
		if (!orgFile.endsWith(".dat")) {
			// Example: "book.dat.tmp" becomes "book.dat". "book.bin" has no ".dat", so lastIndexOf
			// gives -1 and the name passes through unchanged.
			int lastIndexOf = orgFile.lastIndexOf(".dat");
			if (lastIndexOf >= 0) {
				orgFile = orgFile.substring(0, lastIndexOf) + ".dat";
			}
		}
		return nativeGetOrgFileName(orgWorkDataPath, shopIdString, userIdHex, orgFile);
	}

	public static void setResources(Resources resources) {
		nativeSetResources(resources);
	}

	/**
	 * Returns the array the native call returns, which may not be the array passed in, so callers
	 * must use the return value.
	 */
	public int[] getV2TextPositionArray(int[] buffer) {
		synchronized (lock) {
			buffer = nativeGetV2TextPositionArray(nativePointer, buffer);
		}
		return buffer;
	}

	/**
	 * Returns the screen rectangles covering charCount characters from charIndex in text textNo,
	 * or null when the native side reports none. It requires STATE_COMPOSITED and holds the lock
	 * for both native calls and the optional text lookup.
	 */
	public Rect[] getTextRangeArea(int textNo, int charIndex, int charCount, int[] textNoArray, String[] textStr) {
		synchronized (lock) {
			if (state < STATE_COMPOSITED) {
				throw new IllegalStateException("state = " + state);
			}
			// The native call writes text numbers into this array, so a two-element scratch array
			// is supplied when the caller passes none.
			if (textNoArray == null) {
				textNoArray = new int[2];
			}
			int rcv = nativeGetTextRangeRect(nativePointer, textNo, charIndex, charCount, textNoArray, null);
			if (rcv >= 1) {
				// Four ints per rectangle, read as left, top, right and bottom.
				int[] rectArray = new int[rcv * 4];
				nativeGetTextRangeRect(nativePointer, textNo, charIndex, charCount, textNoArray, rectArray);
				Rect[] rect = new Rect[rcv];
				int i = 0;
				// i steps by 4 per rectangle. With rcv = 2, rect[0] comes from indices 0 to 3 and
				// rect[1] from indices 4 to 7.
				for (int j = 0; j < rcv; j++) {
					int i2 = i + 1;
					rect[j] = new Rect(rectArray[i], rectArray[i2], rectArray[i2 + 1], rectArray[i2 + 2]);
					i = i2 + 3;
				}
				// When a holder is given, slot 0 receives the text lookup built from the two
				// values the first native call wrote into textNoArray. A null result becomes an
				// empty string, so callers never see null there.
				if (textStr != null) {
					textStr[0] = nativeGetTextRangeStr(nativePointer, textNoArray[0], textNoArray[1], 0);
					if (textStr[0] == null) {
						textStr[0] = "";
					}
				}
				return rect;
			}
		}
		return null;
	}

	/**
	 * Runs without a state check or the lock.
	 */
	public String getTextRangeStr(int textNo, int checkGaiji, boolean needTrim) {
		return nativeGetTextRangeStr(nativePointer, textNo, checkGaiji, needTrim ? 1 : 0);
	}

	/**
	 * Checks the state but does not take the lock.
	 */
	public int getCharPos(int textNo, int lineOffset) {
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException("state = " + state);
		}
		return nativeGetCharPos(nativePointer, textNo, lineOffset);
	}

	public int getCharPosForHontoSpeech(int linkno, int charno) {
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException("state = " + state);
		}
		return nativeGetCharPosForHontoSpeech(nativePointer, linkno, charno);
	}

	/**
	 * Returns -1 before STATE_SET_DATA instead of throwing, unlike the text queries.
	 */
	public int rasterizeSingleChar(int[] buffer, int r, int g, int b, int[] charPosition, int mode, int transColor) {
		if (state < STATE_SET_DATA) {
			return -1;
		}
		return nativeRasterizeSingleChar(nativePointer, buffer, r, g, b, charPosition, mode, transColor);
	}

	/**
	 * A null charInfo throws NullPointerException at toArray, but only after the state check
	 * passes.
	 */
	public int rasterizeSingleChar2(int[] buffer, int r, int g, int b, int mode, float rotate, SheetCharInfo charInfo, int transColor) {
		if (state < STATE_SET_DATA) {
			return -1;
		}
		return nativeRasterizeSingleChar2(nativePointer, buffer, r, g, b, mode, rotate, charInfo.toArray(), transColor);
	}

	/**
	 * Draws the characters of text textNo into imageBuffer at the given offset, rotation and zoom,
	 * with optional colored ranges. negative is passed as 1 or 0.
	 */
	int rasterizeChar(int[] imageBuffer, int textNo, int imageOffsetX, int imageOffsetY, int rotate, float zoom, RangeColor[] rangeColors, boolean negative) {
		synchronized (lock) {
			int nRet;
			int[] rgArray = null;
			if (rangeColors != null) {
				// start, end and color of each range, flattened
				rgArray = new int[rangeColors.length * 3];
				for (int idx = 0; idx < rangeColors.length; idx++) {
					rgArray[idx * 3 + 0] = rangeColors[idx].mStart;
					rgArray[idx * 3 + 1] = rangeColors[idx].mEnd;
					rgArray[idx * 3 + 2] = rangeColors[idx].mColor;
				}
			}
			nRet = nativeRasterizeChar(nativePointer, imageBuffer, textNo, imageOffsetX, imageOffsetY, rotate, zoom, rgArray, negative ? 1 : 0);
			return nRet;

		}
	}

	int rasterizeCaptionChar(int[] imageBuffer, int charIndex) {
		synchronized (lock) {
			int rasterizeCaptionChar = nativeRasterizeCaptionChar(nativePointer, imageBuffer, charIndex);
			return rasterizeCaptionChar;
		}
	}

	/**
	 * Takes the lock but does not check the state. The result array is filled by the native side.
	 */
	public int SizeThatFits(int textNo, int length, int width, int height, int options, int[] result) {
		synchronized (lock) {
			return nativeSizeThatFits(nativePointer, textNo, length, width, height, options, result);
		}
	}

	public String getTextByTextPosition(int linkno, int offset, int length, boolean needTrim) {
		return nativeGetTextByTextPosition(nativePointer, linkno, offset, length, needTrim ? 1 : 0);
	}

	public String getTextByTextPosition(int linkno, int offset, int length, boolean checkGaiji, boolean needTrim) {
		return nativeGetTextByTextPosition2(nativePointer, linkno, offset, length, checkGaiji ? 1 : 0, needTrim ? 1 : 0);
	}

	/**
	 * Turns the flat native array into records of five ints each. A null native result gives null;
	 * an empty array gives an empty result array.
	 */
	public FindAlttextResult[] findAllAlttext(boolean needCheckGaiji) {
		int[] ret = nativeFindAllAlttext(nativePointer, needCheckGaiji ? 1 : 0);
		FindAlttextResult[] result = null;
		if (ret != null) {
			// Integer division drops a trailing partial record: 10 ints give 2 results, and 12
			// ints also give 2.
			result = new FindAlttextResult[ret.length / 5];
			for(int idx = 0; idx < result.length; idx++) {
				result[idx] = new FindAlttextResult(ret[idx * 5 + 0], ret[idx * 5 + 1], ret[idx * 5 + 2], ret[idx * 5 + 3], ret[idx * 5 + 4]);
			}
		}
		return result;
	}

	/**
	 * This and the next three lookups take the lock but do not check the state.
	 */
	public int getTopTextNoFromSheetNo(int sheetNo) {
		synchronized (lock) {
			int topTextNo = nativeGetTopTextNoFromSheetNo(nativePointer, sheetNo);
			return topTextNo;
		}
	}

	public int getLastTextNoFromSheetNo(int sheetNo) {
		synchronized (lock) {
			int lastTextNo = nativeGetLastTextNoFromSheetNo(nativePointer, sheetNo);
			return lastTextNo;
		}
	}

	public int getSheetNoFromTextNo(int textNo) {
		synchronized (lock) {
			int sheetNo = nativeGetSheetNoFromTextNo(nativePointer, textNo);
			return sheetNo;
		}
	}

	public int[] getTableTextNoFromPos(int x, int y, int sheetNo, int[] boundingRect) {
		synchronized (lock) {
			int[] tableTextNoFromPos = nativeGetTableTextNoFromPos(nativePointer, x, y, sheetNo, boundingRect);
			return tableTextNoFromPos;
		}
	}

	/**
	 * Takes the lock and requires a composed sheet, since positions only make sense on a laid-out
	 * page.
	 */
	public int getTextNoFromPos(int x, int y) {
		synchronized (lock) {
			if (state < STATE_COMPOSITED) {
				throw new IllegalStateException("state = " + state);
			}
			return nativeTextNoFromPos(nativePointer, x, y);
		}
	}

	/**
	 * All font registration methods hold the lock for the native call and return the native status
	 * unchanged.
	 */
	public int addRawFont(String fontName, int[] buffer, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont, int hbfnThickSynthesis, int hbfnRadiusThicken, int hbfnAdjustmentHalfFont) {
		synchronized (lock) {
			int addRawFont = nativeAddRawFont(nativePointer, fontName, buffer, bfnThickSynthesis, bfnRadiusThicken, bfnWidthSynthesis, bfnHeightSynthesis, bfnRadiusHeightThicken, bfnAdjustmentHalfFont, hbfnThickSynthesis, hbfnRadiusThicken, hbfnAdjustmentHalfFont);
			return addRawFont;
		}
	}

	public int addStorageFont(String fontLabel, String filename, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont, int hbfnThickSynthesis, int hbfnRadiusThicken, int hbfnAdjustmentHalfFont) {
		synchronized (lock) {
			int addStorageFont = nativeAddStorageFont(nativePointer, fontLabel, filename, bfnThickSynthesis, bfnRadiusThicken, bfnWidthSynthesis, bfnHeightSynthesis, bfnRadiusHeightThicken, bfnAdjustmentHalfFont, hbfnThickSynthesis, hbfnRadiusThicken, hbfnAdjustmentHalfFont);
			return addStorageFont;
		}
	}

	/**
	 * The four-file overload takes no hbfn parameters, unlike the single-file variants.
	 */
	public int addStorageFont(String fontLabel, String filename, String filename2, String filename3, String filename4, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont) {
		synchronized (lock) {
			int addStorageFont = nativeAddStorageFont2(nativePointer, fontLabel, filename, filename2, filename3, filename4, bfnThickSynthesis, bfnRadiusThicken, bfnWidthSynthesis, bfnHeightSynthesis, bfnRadiusHeightThicken, bfnAdjustmentHalfFont);
			return addStorageFont;
		}
	}

	public int addStorageSplitFonts(String fontLabel, String filename, int bfnThickSynthesis, int bfnRadiusThicken, int bfnWidthSynthesis, int bfnHeightSynthesis, int bfnRadiusHeightThicken, int bfnAdjustmentHalfFont, int hbfnThickSynthesis, int hbfnRadiusThicken, int hbfnAdjustmentHalfFont) {
		synchronized (lock) {
			int addStorageSplitFonts = nativeAddStorageSplitFonts(nativePointer, fontLabel, filename, bfnThickSynthesis, bfnRadiusThicken, bfnWidthSynthesis, bfnHeightSynthesis, bfnRadiusHeightThicken, bfnAdjustmentHalfFont, hbfnThickSynthesis, hbfnRadiusThicken, hbfnAdjustmentHalfFont);
			return addStorageSplitFonts;
		}
	}

	/**
	 * Any nonzero native value counts as true.
	 */
	public boolean isMihiraki() {
		return nativeGetMihiraki(nativePointer) != 0;
	}

	public void setInheritCharColor(boolean inherit) {
		nativeSetInheritCharColor(nativePointer, inherit ? 1 : 0);
	}

	public void setDisableMihiraki(int disableMihiraki) {
		nativeSetDisableMihiraki(nativePointer, disableMihiraki);
	}

	public void setDisableModifyCharColor(boolean disable) {
		nativeSetDisableModifyCharColor(nativePointer, disable ? 1 : 0);
	}

	/**
	 * 本設定を有効化することにより、リンク情報を保持したテキストに対しても、リンクの上書き表示を無効化することができます。
	 */
	public void setDisableLinkColor(boolean disable) {
		// Updates the Java drawing helper before the native side, so both use the same setting.
		SheetDrawUtils.setDisableLinkColor(disable);
		nativeSetDisableLinkColor(nativePointer, disable ? 1 : 0);
	}

	public void setAvailableFontFlag(int flag) {
		nativeSetAvailableFontFlag(nativePointer, flag);
	}

	/**
	 * Requires at least STATE_SET_DATA; endTextno is an out-array the native side fills.
	 */
	public int findText(String searchWord, int beginTextno, int[] endTextno, boolean forward, boolean wordSearch, boolean needCheckGaiji) {
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException("state = " + state);
		}
		return nativeFindText(nativePointer, searchWord, beginTextno, endTextno, forward ? 1 : 0, wordSearch ? 1 : 0, needCheckGaiji ? 1 : 0);
	}

	/**
	 * Same search with the gaiji check turned off.
	 */
	public int searchFullText(String searchWord, int[] beginTextNo, int[] endTextNo) {
		return searchFullText(searchWord, beginTextNo, endTextNo, false);
	}

	public int searchFullText(String searchWord, int[] beginTextNo, int[] endTextNo, boolean needCheckGaiji) {
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException("state = " + state);
		}
		return nativeSearchFullText(nativePointer, searchWord, beginTextNo, endTextNo, needCheckGaiji ? 1 : 0);
	}

	public int findAlttext(int focusIndex, boolean forward, boolean jumpFlag, int[] imgOffset) {
		return nativeFindAlttext(nativePointer, focusIndex, forward ? 1 : 0, jumpFlag ? 1 : 0, imgOffset);
	}

	/**
	 * Requires a composed sheet. The native side fills a three-slot array, and AnchorInfo is built
	 * from the label and the first two slots. A null label yields null.
	 */
	public AnchorInfo getAnchorInfo(int anchorNo, int anchorType, int checkGaiji) {
		synchronized (lock) {
			if (state < STATE_COMPOSITED) {
				throw new IllegalStateException("state = " + state);
			}
			int[] storage = new int[3];
			String linkLabel = nativeGetAnchorInfo(nativePointer, anchorNo, anchorType, checkGaiji, storage);
			if (linkLabel == null) {
				return null;
			}
			return new AnchorInfo(linkLabel, storage[0], storage[1]);
		}
	}

	public int getColorByAnchorID(int anchorId, int colorType) {
		return nativeGetColorByAnchorID(nativePointer, anchorId, colorType);
	}

	/**
	 * Checks the state inside the lock, unlike getCharPos, which checks it without locking.
	 */
	public int getLinkPosFromLabel(String label) {
		synchronized (lock) {
			if (state < STATE_SET_DATA) {
				throw new IllegalStateException("state = " + state);
			}
			return nativeGetLinkPosFromLabel(nativePointer, label);
		}
	}

	int[] getLinkPos(String linkLabel, int[] linkNo) {
		return nativeGetLinkPos(nativePointer, linkLabel, linkNo);
	}

	public String getContentOriginalText(String uri) {
		return nativeGetContentOriginalText(nativePointer, uri);
	}

	public String getContentSubstring(int beginTextNo, int endTextNo) {
		return nativeGetContentSubstring(nativePointer, beginTextNo, endTextNo);
	}

	int getGaijiInfo(int gaiji_no, int[] work, String[] ary) {
		return nativeGetGaijiInfo(nativePointer, gaiji_no, work, ary);
	}

	int getRectInfo(int rect_no, int[] work) {
		return nativeGetRectInfo(nativePointer, rect_no, work);
	}

	int getFrameBgInfo(int[] work) {
		return nativeGetFrameBgInfo(nativePointer, work);
	}

	int getCharBgInfo(int char_no, int[] work) {
		return nativeGetCharBgInfo(nativePointer, char_no, work);
	}

	int getFrameLineInfo(int[] work) {
		return nativeGetFrameLineInfo(nativePointer, work);
	}

	public int expandPaperSize() {
		synchronized (lock) {
			int expandPaperSize = nativeExpandPaperSize(nativePointer);
			return expandPaperSize;
		}
	}

	/**
	 * Needs only STATE_INITIALIZED, so a book form can be set before any data source.
	 */
	public void updateBookform(Bookform bookform) {
		synchronized (lock) {
			if (state < STATE_INITIALIZED) {
				throw new IllegalStateException("state = " + state);
			}
			nativeSetBookform(nativePointer, bookform.toArray());
		}
	}

	int[] getFontInfo(int[] fontinfo_buff) {
		return nativeGetFontInfo(nativePointer, fontinfo_buff);
	}

	String getFontLabel(int font_no) {
		return nativeGetFontLabel(nativePointer, font_no);
	}

	int getVideoInfo(int[] work, String[] ary) {
		return nativeGetVideoInfo(nativePointer, work, ary);
	}

	int getWPageInfo(int[] eye, String[] file) {
		return nativeGetWPageInfo(nativePointer, eye, file);
	}

	int getRefImageInfo(String path, int gyoIndex, String[] imagename) {
		return nativeGetRefImageInfo(nativePointer, path, gyoIndex, imagename);
	}

	int getCharInfo(int charPosition, int[] camelcaseword) {
		return nativeGetCharInfo(nativePointer, charPosition, camelcaseword);
	}

	int[] getCharInfoByTextNo(int textNo) {
		return nativeGetCharInfoByTextNo(nativePointer, textNo);
	}

	int getLineInfo(int lineNo, int[] work) {
		return nativeGetLineInfo(nativePointer, lineNo, work);
	}

	int getSheetUsedFontNoList(int[] usedFontNoListCount) {
		synchronized (lock) {
			int sheetUsedFontNoList = nativeGetSheetUsedFontNoList(nativePointer, usedFontNoListCount);
			return sheetUsedFontNoList;
		}
	}

	int getSheetCharCid(int charPosition) {
		synchronized (lock) {
			int sheetCharCID = nativeGetSheetCharCID(nativePointer, charPosition);
			return sheetCharCID;
		}
	}

	public String getReadableText(int linkNo, int charPos, boolean autoComplete, int[] charOffset) {
		return nativeGetReadableText(nativePointer, linkNo, charPos, autoComplete ? 1 : 0, charOffset);
	}

	public String getReadableTextForHontoSpeech(int linkno, int charno, boolean autoComplete, int[] offset) {
		return nativeGetReadableTextForHontoSpeech(nativePointer, linkno, charno, autoComplete ? 1 : 0, offset);
	}

	int getCaptionHeight(int sheetNo) {
		synchronized (lock) {
			int captionHeight = nativeGetCaptionHeight(nativePointer, sheetNo);
			return captionHeight;
		}
	}

	/**
	 * Runs without a state check or the lock. The returned array comes straight from native code.
	 */
	public int[] getViewerOverrideValue(String mccContentsFile, String shopIdString) {
		return nativeGetViewerOverrideValue(nativePointer, mccContentsFile, shopIdString);
	}

	int[] getViewerDefaultValue() {
		return nativeGetViewerDefaultValue(nativePointer);
	}

	/**
	 * The two on-memory static variants work on raw byte arrays, need no instance or handle, and
	 * run without the lock.
	 */
	public static int[] getViewerDefaultValueOnMemory(byte[] mccBuffer, byte[] mglImageBuffer) {
		return nativeGetViewerDefaultValueOnMemory(mccBuffer, mglImageBuffer);
	}

	int[] getViewerValidity() {
		return nativeGetViewerValidity(nativePointer);
	}

	public static int[] getViewerValidityOnMemory(byte[] mccBuffer) {
		return nativeGetViewerValidityOnMemory(mccBuffer);
	}

	/**
	 * Stores the three colors both in the Java drawing helper and in the native context, so both
	 * draw links the same way.
	 */
	public void setLinkColors(int linkColor, int enteredLinkColor, int pushedLinkColor) {
		SheetDrawUtils.setLinkColor(linkColor, enteredLinkColor, pushedLinkColor);
		nativeSetLinkColors(nativePointer, linkColor, enteredLinkColor, pushedLinkColor);
	}

	public void setViewerType(int viewerType) {
		nativeSetViewerType(nativePointer, viewerType);
	}

	public void setCalcSpaceMultiplyingFactor(double spaceMultiplyingFactor) {
		nativeSetCalcSpaceMultiplyingFactor(nativePointer, spaceMultiplyingFactor);
	}

	/**
	 * Turns on CJK handling in the drawing helper first, then registers this instance with the
	 * native side through nativeSetCallback.
	 */
	public void enableCJK() {
		SheetDrawUtils.enableCJK();
		nativeSetCallback(this);
	}

	/**
	 * Turns the three int flags into booleans, where nonzero means true, and returns
	 * SheetDrawUtils.getPitch unchanged.
	 */
	public int getPitchCallback(long fount_pointer, long face, int size, int renderBufferWidth, int pageWidth, int mojikumiList, int ft_bswp, int ft_higp, int cid) {
		int ft_bigp = SheetDrawUtils.getPitch(size, renderBufferWidth, pageWidth, mojikumiList != 0, ft_bswp != 0, ft_higp != 0, cid);
		return ft_bigp;
	}

	public void setPlatformMedia(int platformMedia) {
		nativeSetPlatformMedia(nativePointer, platformMedia);
	}

	/**
	 * Lays out the sheet that contains textNo. It checks the state, maps the text number to a
	 * sheet, and delegates to compositeBySheetNo; the lock is reentrant, so the nested
	 * synchronized block does not deadlock.
	 */
	public SheetInfo compositeByTextNo(int textNo) {
		synchronized (lock) {
			if (state < STATE_SET_DATA) {
				throw new IllegalStateException("state = " + state);
			}
			// Negative text numbers are clamped to 0, so -5 lays out the sheet that contains text
			// 0.
			if (textNo < 0) {
				textNo = 0;
			}
			// A sheet number below 1 means the native side could not place the text, so the
			// detailed error is thrown.
			int aSheetNo = nativeGetSheetNoFromTextNo(nativePointer, textNo);
			if (aSheetNo < 1) {
				throwDetailedError();
			}
			SheetInfo sheetInfo = compositeBySheetNo(aSheetNo);
			state = STATE_COMPOSITED;
			return sheetInfo;
		}
	}

	/**
	 * Lays out sheet aSheetNo into compositionBuffer and wraps the result in a SheetInfo. A number
	 * below 1, or one the native side rejects with -2, falls back to the last sheet. It returns
	 * null when the document has no sheets and throws for any other failure.
	 */
	public SheetInfo compositeBySheetNo(int aSheetNo) {
		synchronized (lock) {
			if (state < STATE_SET_DATA) {
				throw new IllegalStateException("state = " + state);
			}
			// Example: with 12 sheets, passing 0 lays out sheet 12. With 0 sheets the method
			// returns null instead of throwing.
			if (aSheetNo < 1) {
				aSheetNo = nativeGetSheetCount(nativePointer);
				if (aSheetNo < 1) {
					return null;
				}
			}
			int rcv = nativeCompositionBySheetNo(nativePointer, aSheetNo, compositionBuffer);
			// -2: sheet number out of range, retry with the last sheet
			if (rcv == -2) {
				aSheetNo = nativeGetSheetCount(nativePointer);
				if (aSheetNo < 1) {
					return null;
				}
				// rcv is replaced by the retry's result, so a failed retry reaches the error check
				// below.
				rcv = nativeCompositionBySheetNo(nativePointer, aSheetNo, compositionBuffer);
			}
			// Recorded before the result check, so after a failure getSheetNo still reports the
			// sheet that was attempted.
			this.sheetNo = aSheetNo;
			if (rcv <= 0) {
				throwDetailedError();
			}
			// rcv, the positive native result, goes to SheetInfo together with the shared buffer.
			SheetInfo sheetInfo = new SheetInfo(this, compositionBuffer, rcv);
			state = STATE_COMPOSITED;
			return sheetInfo;
		}
	}

	public int getSheetCount() {
		synchronized (lock) {
			int sheetCount = nativeGetSheetCount(nativePointer);
			return sheetCount;
		}

	}

	/**
	 * Returns -1 until a composition has been attempted.
	 */
	public int getSheetNo() {
		return sheetNo;
	}

	public int getUserId() {
		int userId = nativeGetUserId(nativePointer);
		return userId;
	}

	public int getState() {
		return state;
	}

	/**
	 * Frees the native context, zeroes the handle and resets the state to STATE_IDLE, all under
	 * the lock. The Java fields such as sizes, sheetNo and dataSource are left unchanged.
	 */
	public void release() {
		synchronized (lock) {
			nativeRelease(nativePointer);
			nativePointer = 0;
			state = STATE_IDLE;
		}
	}

	/**
	 * Moves STATE_IDLE to STATE_INITIALIZED using the stored display size and dpi. A nonzero
	 * native result throws with the current state in the message. In any later state it returns 0
	 * and makes no native call.
	 */
	public int initializeDoc() {
		int ret;
		synchronized (lock) {
			if (state == STATE_IDLE) {
				ret = nativeInitializeDoc(nativePointer, displayWidth, displayHeight, dpi);
				if (ret != 0) {
					throw new IllegalStateException("state = " + state);
				}
				state = STATE_INITIALIZED;
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Same transition, but first stores the given size and dpi, with the area size following the
	 * display size.
	 */
	public int initializeDoc(int displayWidth, int displayHeight, int dpi) {
		int ret;
		synchronized (lock) {
			if (state == STATE_IDLE) {
				this.displayWidth = displayWidth;
				this.displayHeight = displayHeight;
				this.areaWidth = displayWidth;
				this.areaHeight = displayHeight;
				this.dpi = dpi;
				ret = nativeInitializeDoc(nativePointer, displayWidth, displayHeight, dpi);
				if (ret != 0) {
					throw new IllegalStateException("state = " + state);
				}
				state = STATE_INITIALIZED;
			} else {
				// In later states only the size is updated, through updateDisplaySize, and the dpi
				// argument is not applied.
				ret = 0;
				updateDisplaySize(displayWidth, displayHeight);
			}
		}
		return ret;
	}

	/**
	 * Loads magazine-mode content. It needs any state past STATE_IDLE and moves to STATE_SET_DATA;
	 * a nonzero native result is reported as FileNotFoundException.
	 */
	public void setDataSourceMag(String path) throws FileNotFoundException {
		synchronized (lock) {
			if (state == STATE_IDLE) {
				throw new IllegalStateException("state = " + state);
			}
			// Assigned before the native call, so a failed load still leaves the new path in
			// dataSource.
			this.dataSource = path;
			if (nativeSetTargetContentMag(nativePointer, path) != 0) {
				throw new FileNotFoundException();
			}
			state = STATE_SET_DATA;
		}
	}

	public int[] loadMccBookform() {
		return nativeLoadBookform(nativePointer);
	}

	/**
	 * Resets the area size to match the display. Unchanged sizes return at once without the state
	 * check, so the call is harmless even in STATE_IDLE.
	 */
	public void updateDisplaySize(int displayWidth, int displayHeight) {
		if (displayWidth != this.displayWidth || displayHeight != this.displayHeight) {
			synchronized (lock) {
				if (state < STATE_INITIALIZED) {
					throw new IllegalStateException("state = " + state);
				} else {
					this.displayWidth = displayWidth;
					this.displayHeight = displayHeight;
					this.areaWidth = displayWidth;
					this.areaHeight = displayHeight;
					nativeUpdateDisplaySize(nativePointer, displayWidth, displayHeight);
				}
			}
		}
	}

	/**
	 * Changes only the area size. As with the display size, equal values skip both the lock and
	 * the state check.
	 */
	public void updateAreaSize(int areaWidth, int areaHeight) {
		if (areaWidth != this.areaWidth || areaHeight != this.areaHeight) {
			synchronized (lock) {
				if (state < STATE_INITIALIZED) {
					throw new IllegalStateException("state = " + state);
				} else {
					this.areaWidth = areaWidth;
					this.areaHeight = areaHeight;
					nativeUpdateAreaSize(nativePointer, areaWidth, areaHeight);
				}
			}
		}
	}

	public int getStripCommandLength(int textno, int charno) {
		int length = nativeGetStripCommandLength(nativePointer, textno, charno);
		return length;
	}

	/**
	 * -1 for both flags is what the one-argument form passes to the native side.
	 */
	public void setDataSource(String path) throws FileNotFoundException {
		setDataSource(path, -1, -1);
	}

	public void setDataSource(String path, int newFileFlag, int annotationFlag) throws FileNotFoundException {
		// このAPIを使用する場合は事前にinitializeDocを実施し、STATE_INITIALIZEDにする必要があります。
		synchronized (lock) {
			if (state == STATE_IDLE) {
				throw new IllegalStateException("state = " + state);
			}
			// Stored before the native call, so the field changes even when FileNotFoundException
			// is thrown.
			this.dataSource = path;
			if (nativeSetTargetContent(nativePointer, path, newFileFlag, annotationFlag) != 0) {
				throw new FileNotFoundException();
			}
			state = STATE_SET_DATA;
		}
	}

	/**
	 * Only the text is given to the native side; uri is just kept in dataSource. A native failure
	 * is reported as FileNotFoundException, even though no file is read here.
	 */
	public void setDataSourceText(String uri, String text) throws FileNotFoundException {
		synchronized (lock) {
			if (state == STATE_IDLE) {
				throw new IllegalStateException("state = " + state);
			}
			dataSource = uri;
			if (nativeSetTargetContentText(nativePointer, text) != 0) {
				throw new FileNotFoundException();
			}
			state = STATE_SET_DATA;
		}
	}

	/**
	 * Takes the lock but does not check the state. The native status is returned unchanged.
	 */
	public int writeDecryptedFileFromFile(String inputFilePath, String outputFilePath) {
		synchronized (lock) {
			int result = nativeWriteDecryptedFileFromFile(nativePointer, inputFilePath, outputFilePath);
			return result;
		}
	}


	public byte[] getDecryptedBytesFromFile(String path) {
		synchronized (lock) {
			byte[] buffer = nativeGetDecryptedBytesFromFile(nativePointer, path);
			return buffer;
		}
	}

	/**
	 * Returns the image bytes for name, or null when either the size query or the read reports 0
	 * or less.
	 */
	public byte[] getImage(String name) {
		// the first call with no buffer returns the required size
		int imgSize = readImageBytes(name, null);
		// Each readImageBytes call takes the lock on its own, so another thread can run native
		// calls between the size query and the read.
		if (imgSize > 0) {
			byte[] buffer = new byte[imgSize];
			imgSize = readImageBytes(name, buffer);
			if (imgSize > 0) {
				return buffer;
			}
		}
		return null;
	}

	/**
	 * Package-level getters for the current area size, which follows the display size except after
	 * updateAreaSize.
	 */
	int local_getAreaWidth() {
		return areaWidth;
	}

	int local_getAreaHeight() {
		return areaHeight;
	}

	int getImgInfo(int[] work, String[] ary) {
		return nativeGetImgInfo(nativePointer, work, ary);
	}

	int getAudioInfo(int[] work, String[] ary) {
		return nativeGetAudioInfo(nativePointer, work, ary);
	}

	String getBookInfo(int book_no) {
		return nativeGetBookInfo(nativePointer, book_no);
	}

	String getCapString(int sheetNo) {
		return nativeGetCapString(nativePointer, sheetNo);
	}

	String getLinkTitle(String label, int linkType) {
		return nativeGetLinkTitle(nativePointer, label, linkType);
	}

	String getContentDir(int uri_no) {
		return nativeGetContentDir(nativePointer, uri_no);
	}

	String getContentName(int uri_no) {
		return nativeGetContentName(nativePointer, uri_no);
	}

	int getContentSize(int uri_no) {
		return nativeGetContentSize(nativePointer, uri_no);
	}

	String getUtf16Text(String str) {
		return nativeGetUtf16Text(nativePointer, str);
	}

	int getContentNum() {
		return nativeGetContentNum(nativePointer);
	}

	public String getMccVersion() {
		return nativeGetMccVersion(nativePointer);
	}

	int getGroupImageCount(String fileName, String areaId) {
		return nativeGetGroupImageCount(nativePointer, fileName, areaId);
	}

	/**
	 * Same two-step size-then-fill read as getImage, but the native calls run without the lock.
	 */
	byte[] getGroupImage(String fileName, String areaId, int imgNo, int keepRatio) {
		// the first call with no buffer returns the required size
		int bufferSize = nativeGetGroupImage(nativePointer, fileName, areaId, imgNo, null, keepRatio);
		if (bufferSize > 0) {
			byte[] buffer = new byte[bufferSize];
			bufferSize = nativeGetGroupImage(nativePointer, fileName, areaId, imgNo, buffer, keepRatio);
			if (bufferSize > 0) {
				return buffer;
			}
		}
		return null;
	}

	String getDataSource() {
		return dataSource;
	}

	/**
	 * In mode 0 the file name is passed as is; otherwise only its directory part goes to the Mag
	 * variant.
	 */
	int getGaijiImage(String fileName, String imgRefID, byte[] mgfImagePath) {
		int gaijiImage;
		if (magMode == 0) {
			gaijiImage = nativeGetGaijiImage(nativePointer, fileName, imgRefID, mgfImagePath);
		} else {
			// Example: "/work/book/page.xml" gives "/work/book". A name with no "/" makes
			// lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
			String workDir = fileName.substring(0, fileName.lastIndexOf("/"));
			gaijiImage = nativeGetGaijiImageMag(nativePointer, workDir, imgRefID, mgfImagePath);
		}
		return gaijiImage;
	}

	int getDisplaySizeType() {
		return displaySizeType;
	}

	/**
	 * With a null buffer the return value is the needed size; with a buffer it is the native read
	 * result.
	 */
	int readImageBytes(String name, byte[] buffer) {
		synchronized (lock) {
			int nRet = nativeGetImage(nativePointer, name, buffer);
			return nRet;
		}
	}

}
