/*
 * Describes one image on a sheet along with its caption. The constructor reads 16 ints and one
 * string from packed arrays, asks MeCL for the caption string and its line, rect, background and
 * gaiji records, then computes a clip rectangle through SheetDrawUtils from the area size MeCL
 * reports. Image bytes are not held: getImgFile and getTransitionImgFile fetch them from MeCL on
 * each call, and getTransitionNum gives the frame count in transition group mode. drawRect is the
 * one field set after construction, through setDrawRect.
 */
package jp.co.dalvozo.mecl;

import android.graphics.Rect;

public class SheetImgInfo {
	/** imgPosY から imgPosY+height を基準座標に描画する */
	public static final int VIEW_MODE_SEPARATION	= 0x0000;
	/** imgPosY-textPosY から phisBottom を基準座標に描画する */
	public static final int VIEW_MODE_INTEGRATION	= 0x0001;
	/** textPosY から phisBottom を基準座標に描画する */
	public static final int VIEW_MODE_INLINE		= 0x0002;

	/** 位置指定なし */
	public static final int VIEW_POSITION_NONE		= 0x0000;
	/** 右寄せ */
	public static final int VIEW_POSITION_RIGHT		= 0x0001;
	/** 左寄せ */
	public static final int VIEW_POSITION_LEFT		= 0x0002;
	/** 見開き */
	public static final int VIEW_POSITION_CENTER	= 0x0003;

	/**
	 * 拡大なし
	 */
	public static final int FIT_MODE_NONE			= 0x0000;
	/**
	 * 全領域拡大縮小
	 */
	public static final int FIT_MODE_FULL			= 0x0001;
	/**
	 * 拡大可能な場合は、縦横同一比率で全領域に収まるまで拡大
	 */
	public static final int FIT_MODE_FULLIN			= 0x0002;
	/**
	 * 縦横同一比率で全領域に収まる最大に拡大（縮小は行わず、トリミング可）
	 */
	public static final int FIT_MODE_FULLFIT		= 0x0003;
	/**
	 * ページ全領域拡大縮小
	 */
	public static final int FIT_MODE_PAGE			= 0x0004;
	/**
	 * 拡大可能な場合は、縦横同一比率でページ全領域に収まるまで拡大
	 */
	public static final int FIT_MODE_PAGEIN			= 0x0005;
	/**
	 * 縦横同一比率でページ全領域に収まる最大に拡大（縮小は行わず、トリミング可）
	 */
	public static final int FIT_MODE_PAGEFIT		= 0x0006;
	/**
	 * 文字行の基準幅に合わせて、縦横同一比率で領域に収まるまで拡大（縮小可）
	 */
	public static final int FIT_MODE_LINEFIT		= 0x0007;

	// グループマネージャ情報
	public static final int GROUP_MODE_NONE			= 0x0000;
	/**
	 * アスペクト比モード
	 */
	public static final int GROUP_MODE_ASPECTRATIO	= 0x0001;
	/**
	 * 解像度モード
	 */
	public static final int GROUP_MODE_RESOLUTION	= 0x0002;
	/**
	 * 動画モード
	 */
	public static final int GROUP_MODE_TRANSITION	= 0x0003;

	/**
	 * 内側
	 */
	public static final int ALIGN_IN				= 0x0000;
	/**
	 * 中央揃え
	 */
	public static final int ALIGN_CENTER			= 0x0001;
	/**
	 * 頭揃え(左揃え)
	 */
	public static final int ALIGN_HEAD				= 0x0002;
	/**
	 * 尻揃え(右揃え)
	 */
	public static final int ALIGN_END				= 0x0003;

	/**
	 * テキスト外
	 */
	public static final int LINETEXT_OUT			= 0x0000;
	/**
	 * テキスト内
	 */
	public static final int LINETEXT_IN 			= 0x0001;
	/**
	 * テキストは無視
	 */
	public static final int LINETEXT_OFF 			= 0x0002;

	/**
	 * Ints consumed per record from iarray, read in declaration order from textNo through capPosY.
	 */
	public static final int INT_MEMBER_NUM = 16;
	public static final int STRING_MEMBER_NUM = 1;

	/**
	 * Kept after construction for image fetches and for getViewPosition, which reads the area
	 * width at call time.
	 */
	private MeCL mecl;

	// 画像関連
	private final int textNo;
	private final int imgPosX;
	private final int imgPosY;
	private final int width;
	private final int height;
	private final int viewmode;
	private final int fitmode;
	private final int groupmode;
	private final int align;
	private final int bFitLarge;
	private final int anchorID;
	private final int linetext;
	private final int spreadPos;

	private final int capHeight;
	private final int capPosX;
	private final int capPosY;
	private final String pImgFile;

	/**
	 * Computed once in the constructor from the area size MeCL reported then; it is not recomputed
	 * when that size changes.
	 */
	private final Rect imgRect;

	// キャプション関連
	private String capString = null;
	/**
	 * The caption arrays stay null when MeCL reports no records or the fill call returns a
	 * non-positive value; the count getters then return 0 and the index getters null.
	 */
	private SheetLineInfo[] lineInfos = null;
	private SheetRectInfo[] rectInfos = null;
	private SheetBgInfo[] bgInfos = null;
	private SheetGaijiInfo[] gaijiInfos = null;

	/**
	 * Null until setDrawRect is called; nothing in this class assigns it otherwise.
	 */
	private Rect drawRect = null;

	public
	SheetImgInfo(MeCL mecl, boolean clip, int capTextNo, int iarray[], int in, String sarray[], int sn) {
		this.mecl = mecl;

		// load image info
		int iIndex = in;
		textNo = iarray[iIndex++];
		imgPosX = iarray[iIndex++];
		imgPosY = iarray[iIndex++];
		width = iarray[iIndex++];
		height = iarray[iIndex++];
		viewmode = iarray[iIndex++];
		fitmode = iarray[iIndex++];
		groupmode = iarray[iIndex++];
		align = iarray[iIndex++];
		bFitLarge = iarray[iIndex++];
		anchorID = iarray[iIndex++];
		linetext = iarray[iIndex++];
		spreadPos = iarray[iIndex++];
		capHeight = iarray[iIndex++];
		capPosX = iarray[iIndex++];
		capPosY = iarray[iIndex++];

		// getSheetImageClipRect receives this object, so every image field and the caption data
		// are assigned before that call; imgRect itself is still null while it runs.
		int sIndex = sn;
		pImgFile = sarray[sIndex++];

		// load caption info
		loadCapInfo(mecl, capTextNo);

		// create sheetImage clip rect
		imgRect = SheetDrawUtils.getSheetImageClipRect(this, this.mecl.local_getAreaWidth(), this.mecl.local_getAreaHeight(), clip);
	}

	public int getAlign() {
		return align;
	}

	public int getAnchorID() {
		return anchorID;
	}

	public int getCapCharBgCount() {
		return bgInfos != null ? bgInfos.length : 0;
	}

	/**
	 * Any index outside 0..length-1, or no records at all, yields null rather than an exception;
	 * the other getCap...Info methods behave the same way.
	 */
	public SheetBgInfo getCapCharBgInfo(int index) {
		if (bgInfos == null || index < 0 || index >= bgInfos.length)
			return null;
		return bgInfos[index];
	}

	public int getCapGaijiCount() {
		return gaijiInfos != null ? gaijiInfos.length : 0;
	}

	public SheetGaijiInfo getCapGaijiInfo(int index) {
		if (gaijiInfos == null || index < 0 || index >= gaijiInfos.length)
			return null;
		return gaijiInfos[index];
	}

	public int getCapHeight() {
		return capHeight;
	}


	public int getCapLineCount() {
		return lineInfos != null ? lineInfos.length : 0;
	}

	public SheetLineInfo getCapLineInfo(int index) {
		if (lineInfos == null || index < 0 || index >= lineInfos.length)
			return null;
		return lineInfos[index];
	}

	public int getCapPosX() {
		return capPosX;
	}

	public int getCapPosY() {
		return capPosY;
	}

	public int getCapRectCount() {
		return rectInfos != null ? rectInfos.length : 0;
	}

	public SheetRectInfo getCapRectInfo(int index) {
		if (rectInfos == null || index < 0 || index >= rectInfos.length)
			return null;
		return rectInfos[index];
	}

	public String getCapString() {
		return capString;
	}

	public Rect getDrawRect() {
		return drawRect;
	}

	public int getFitmode() {
		return fitmode;
	}

	public int getGroupmode() {
		return groupmode;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Same as getTransitionImgFile(0); bytes are fetched from MeCL on every call, not cached.
	 */
	public byte[] getImgFile() {
		return getTransitionImgFile(0);
	}

	public int getImgPosX() {
		return imgPosX;
	}

	public int getImgPosY() {
		return imgPosY;
	}

	public Rect getImgRect() {
		return imgRect;
	}

	public int getLinetext() {
		return linetext;
	}

	public int getSpreadPos() {
		return spreadPos;
	}

	public int getTextNo() {
		return textNo;
	}

	/**
	 * Passes the file name, groupmode and frame index n to MeCL, so the meaning of n depends on
	 * the group mode.
	 */
	public byte[] getTransitionImgFile(int n) {
		return mecl.getGroupImage(mecl.getDataSource(), pImgFile, groupmode, n);
	}

	/**
	 * Outside GROUP_MODE_TRANSITION it returns 0 without calling MeCL, so a loop from 0 to this
	 * count fetches no frames.
	 */
	public int getTransitionNum() {
		if (groupmode != GROUP_MODE_TRANSITION)
			return 0;
		return mecl.getGroupImageCount(mecl.getDataSource(), pImgFile);
	}

	/**
	 * Only VIEW_MODE_INTEGRATION gets a side; spreadPos 1 gives CENTER. Otherwise the image centre
	 * is compared with half the area width using integer division: with area width 1000, imgPosX
	 * 100 and width 300 the centre is 250 < 500, giving LEFT, while imgPosX 400 gives 550 and
	 * RIGHT.
	 */
	public int getViewPosition() {
		if (viewmode != VIEW_MODE_INTEGRATION)
			return VIEW_POSITION_NONE;
		if (spreadPos == 1)
			return VIEW_POSITION_CENTER;
		return (imgPosX + (width / 2) < mecl.local_getAreaWidth() / 2)
				? VIEW_POSITION_LEFT
				: VIEW_POSITION_RIGHT;
	}

	public int getViewmode() {
		return viewmode;
	}

	public int getWidth() {
		return width;
	}

	public int getbFitLarge() {
		return bFitLarge;
	}

	public String getpImgFile() {
		return pImgFile;
	}

	public void setDrawRect(Rect drawRect) {
		this.drawRect = drawRect;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Each record type uses two calls: one with null buffers returns the count, then a buffer of
	 * count times the per-record int size is filled and sliced into objects at fixed stride
	 * offsets. A failed fill leaves that array null. Line and rect strides are the literals 9 and
	 * 18; background and gaiji strides use their classes' INT_MEMBER_NUM.
	 */
	private void loadCapInfo(MeCL mecl, int capTextNo) {
		// load caption string
		capString = mecl.getCapString(capTextNo);

		// load line info (9 ints per line)
		int lCount = mecl.getLineInfo(capTextNo, null);
		if (lCount > 0) {
			// For example 3 lines need 27 ints, and the records start at offsets 0, 9 and 18.
			int iarray[] = new int[lCount * 9];
			if (mecl.getLineInfo(capTextNo, iarray) > 0) {
				lineInfos = new SheetLineInfo[lCount];
				int iIndex = 0;
				for (int i = 0; i < lCount; i++, iIndex += 9) {
					lineInfos[i] = new SheetLineInfo(iarray, iIndex);
				}
			}
		}

		// load rect info (18 ints per rect)
		int rCount = mecl.getRectInfo(capTextNo, null);
		if (rCount > 0) {
			// With a stride of 18, rect i starts at offset 18 * i, e.g. the third rect at 36.
			int iarray[] = new int[rCount * 18];
			if (mecl.getRectInfo(capTextNo, iarray) > 0) {
				rectInfos = new SheetRectInfo[rCount];
				int iIndex = 0;
				for (int i = 0; i < rCount; i++, iIndex += 18) {
					rectInfos[i] = new SheetRectInfo(iarray, iIndex);
				}
			}
		}

		// load charbg info
		int bCount = mecl.getCharBgInfo(capTextNo, null);
		if (bCount > 0) {
			int iarray[] = new int[bCount * SheetBgInfo.INT_MEMBER_NUM];
			if (mecl.getCharBgInfo(capTextNo, iarray) > 0) {
				bgInfos = new SheetBgInfo[bCount];
				int iIndex = 0;
				for (int i = 0; i < bCount; i++, iIndex += SheetBgInfo.INT_MEMBER_NUM) {
					bgInfos[i] = new SheetBgInfo(iarray, iIndex);
				}
			}
		}

		// load gaiji info
		int gCount = mecl.getGaijiInfo(capTextNo, null, null);
		if (gCount > 0) {
			int iarray[] = new int[gCount * SheetGaijiInfo.INT_MEMBER_NUM];
			String sarray[] = new String[gCount * SheetGaijiInfo.STRING_MEMBER_NUM];
			if (mecl.getGaijiInfo(capTextNo, iarray, sarray) > 0) {
				gaijiInfos = new SheetGaijiInfo[gCount];
				int iIndex = 0;
				int sIndex = 0;
				// Int and string offsets advance together, so gaiji i reads ints from 8 * i and
				// the string at index i.
				for (int i = 0; i < gCount; i++, iIndex += SheetGaijiInfo.INT_MEMBER_NUM, sIndex += SheetGaijiInfo.STRING_MEMBER_NUM) {
					gaijiInfos[i] = new SheetGaijiInfo(mecl, iarray, iIndex, sarray, sIndex);
				}
			}
		}
	}
}
