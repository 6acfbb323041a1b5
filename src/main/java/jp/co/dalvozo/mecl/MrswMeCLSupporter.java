/*
 * Single shared front for the MeCL engine, which composes article text into sheets. It creates and
 * tears down the engine, loads an article's data source and pushes reader preferences into the
 * Bookform. It also answers page, text-position, search and drawing requests. Every engine call
 * runs under the instance lock and is skipped, with a neutral return value, when the engine was
 * never created or failed to initialize. initializeMeCL must run first; getArticleFitSize and
 * getSheetInfoByTextPosition load an article and reapply tables, while the other queries act on
 * whichever article was loaded last.
 */
package jp.co.dalvozo.mecl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import app.book.BookMetadata;
import app.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewerSettings;
import jp.co.dalvozo.mecl.font.MrswFontManager;

public final class MrswMeCLSupporter {

	/**
	 * Paths and identity of a font stored on disk, read by addDownloadFont.
	 */
	public static class DownloadFontComponents {
		private String pathChk;
		private String pathDat;
		private String pathPit;
		private String pathTmh;
		private String pathTmv;
		private String name;
		private int number;
		private int type = 0;

		public String getName() {
			return this.name;
		}

		public int getNumber() {
			return this.number;
		}

		public String getPathChk() {
			return this.pathChk;
		}

		public String getPathDat() {
			return this.pathDat;
		}

		public String getPathPit() {
			return this.pathPit;
		}

		public String getPathTmh() {
			return this.pathTmh;
		}

		public String getPathTmv() {
			return this.pathTmv;
		}

		public int getType() {
			return this.type;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNumber(int number) {
			this.number = number;
		}

		public void setPathChk(String pathChk) {
			this.pathChk = pathChk;
		}

		public void setPathDat(String pathDat) {
			this.pathDat = pathDat;
		}

		public void setPathPit(String pathPit) {
			this.pathPit = pathPit;
		}

		public void setPathTmh(String pathTmh) {
			this.pathTmh = pathTmh;
		}

		public void setPathTmv(String pathTmv) {
			this.pathTmv = pathTmv;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	/**
	 * Describes a bundled font for addDefaultFont, which reads these private fields directly;
	 * codeRanges keeps the caller's array reference.
	 */
	public static class DefaultFontComponents {
		private String name;
		private int number = 0;
		private int type = 0;
		private int[] codeRanges = null;
		private int styleFlags = 0;
		private int weightFlags = 0;
		private int charSetFlags;

		public DefaultFontComponents(String name, int number,
		                             int type, int[] codeRanges,
		                             int styleFlags, int weightFlags,
		                             int charSetFlags) {
			this.name = name;
			this.number = number;
			this.type = type;
			this.codeRanges = codeRanges;
			this.styleFlags = styleFlags;
			this.weightFlags = weightFlags;
			this.charSetFlags = charSetFlags;
		}

		public String getName() {
			return this.name;
		}
	}

	public static class SearchResultPositions {
		/** 開始位置 */
		public int begin;
		/** 終了位置 */
		public int end;

		public SearchResultPositions(int begin, int end) {
			this.begin = begin;
			this.end = end;
		}

		public int getBegin() {
			return this.begin;
		}

		public int getEnd() {
			return this.end;
		}
	};

	/**
	 * INSTANCE is built once, when this holder class is first initialized by the first getInstance
	 * call.
	 */
	private static class InstanceHolder {
		/* インスタンス */
		static final MrswMeCLSupporter INSTANCE = new MrswMeCLSupporter();
	}

	/**
	 * Null until initializeMeCL succeeds; isCreateMeCL tests this field and every engine call is
	 * guarded by it.
	 */
	private MeCL meCL = null;
	/**
	 * Working layout settings loaded from the engine at initialization; setFont, setCharSize and
	 * applyTables change it and push it back with updateBookform.
	 */
	private Bookform bookform = null;
	/**
	 * Path of the article last loaded; compared with incoming paths so the same article is not
	 * reloaded.
	 */
	private String currentArticle = "";
	/**
	 * Reused by every getSheetBitmap call rather than allocated per call.
	 */
	private final SheetDrawUtils.SheetDrawParams sheetDrawParams = new SheetDrawUtils.SheetDrawParams();
	/**
	 * Set by the first getArticleFitSize call and never cleared.
	 */
	private boolean fitSizeCalculated = false;

	/**
	 * Supplies media bytes while drawing: gaiji and image bytes come straight from the sheet data,
	 * video posters are never supplied and no alternate image is drawn.
	 */
	private final SheetDrawUtils.SheetDrawCallback drawCallback = new SheetDrawUtils.SheetDrawCallback() {

		@Override
		public byte[] getGaijiByteArray(SheetGaijiInfo data) {
			return data.getGaijiImgFile();
		}

		@Override
		public byte[] getImageByteArray(SheetImgInfo data, int format) {
			return data.getImgFile();
		}

		@Override
		public byte[] getVideoPosterByteArray(SheetVideoInfo data) {
			return null;
		}

		@Override
		public void drawAlternateImage(Canvas canvas, Rect rect, SheetDrawUtils.SheetDrawParams params) {
		}
	};

	/**
	 * Fallback for any table left empty in the tables passed to applyTables; replaced by the
	 * tables given to initializeMeCL.
	 */
	private MeCLTables defaultTables = new MeCLTables();
	/**
	 * Bookform values captured at initialization, used to restore char color and spacing when user
	 * overrides are off.
	 */
	private BookformDefaults defaultSettings = new BookformDefaults();
	/**
	 * Direction and ruby currently in effect for the article, kept in step with bookform.
	 */
	private MeCLParams articleParams = new MeCLParams();

	/**
	 * コンストラクター
	 */
	private MrswMeCLSupporter() {
	}

	/**
	 * データソースを設定する
	 * @param strHKRTPATH データソースのパス
	 */
	private boolean applyDataSource(String strHKRTPATH) {
		// A missing data source file gives false rather than an exception.
		if (isCreateMeCL()) {
			try {
				synchronized (this) {
					meCL.setDataSourceMag(strHKRTPATH);
				}
				return true;
			} catch (FileNotFoundException e) {}
		}
		return false;
	}

	/** ページサイズを設定 */
	private void updateSheetArea(int pageWidth, int pageHeight) {
		// Setting a size one pixel smaller first means the final call always differs from the size
		// before it, even when the page size is unchanged.
		meCL.updateAreaSize(pageWidth - 1, pageHeight - 1);
		meCL.updateAreaSize(pageWidth, pageHeight);
	}

	/**
	 * Order matters: tables and bookform first, then page size, then the data source, so the
	 * article opens with the final settings. Returns false when the engine is absent or the data
	 * source file is missing.
	 */
	private boolean prepareArticle(MeCLTables tables, int pageWidth, int pageHeight) {
		if (isCreateMeCL()) {
			synchronized (this) {
				// applyTables returns false on every path, so the bookform it edited is always
				// pushed here.
				if (applyTables(tables) == false) {
					meCL.updateBookform(bookform);
				}
				updateSheetArea(pageWidth, pageHeight);
			}
			return applyDataSource(currentArticle);
		}
		return false;
	}

	private boolean applyTables(MeCLTables tables) {
		MeCLTables tempTables = new MeCLTables();
		// Each table falls back to the default when empty or null; e.g. an empty font table takes
		// defaultTables.getFont().
		tempTables.setViewerSetting(!TextUtils.isEmpty(tables.getViewerSetting()) ? tables.getViewerSetting() : defaultTables.getViewerSetting());
		tempTables.setFormSetting(!TextUtils.isEmpty(tables.getFormSetting()) ? tables.getFormSetting() : defaultTables.getFormSetting());
		tempTables.setCompSetting(!TextUtils.isEmpty(tables.getCompSetting()) ? tables.getCompSetting() : defaultTables.getCompSetting());
		tempTables.setParagStyle(!TextUtils.isEmpty(tables.getParagStyle()) ? tables.getParagStyle() : defaultTables.getParagStyle());
		tempTables.setCharStyle(!TextUtils.isEmpty(tables.getCharStyle()) ? tables.getCharStyle() : defaultTables.getCharStyle());
		tempTables.setFont(!TextUtils.isEmpty(tables.getFont()) ? tables.getFont() : defaultTables.getFont());
		synchronized (this) {
			// Index 0 is taken as the direction and index 1 as the ruby flag; null or shorter
			// arrays are ignored.
			int[] viewerSetting = meCL.getViewerOverrideValue(tempTables.getViewerSetting(), tempTables.getFormSetting());
			if ((viewerSetting != null) && (viewerSetting.length >= 2)) {
				if (articleParams.getDirection() != viewerSetting[0]) {
					bookform.setTextDir(viewerSetting[0]);
					// The value is read back from bookform so articleParams holds what bookform
					// actually stores.
					articleParams.setDirection(bookform.getTextDir());
				}
				if (articleParams.getRuby() != viewerSetting[1]) {
					bookform.setbRuby(viewerSetting[1]);
					articleParams.setRuby(bookform.getbRuby());
				}
			}
			ViewerSettings viewerSettings = ReaderSettings.getInstance().getPreferences();
			// Custom color: the user's char color is used and the engine is told not to modify it
			// and to inherit it. Otherwise the default color is restored and the modify flag
			// follows the engine settings.
			if (viewerSettings.isCompositionColorTypeCustom()) {
				bookform.setCharColor(viewerSettings.getCompositionCharColor());
				meCL.setDisableModifyCharColor(true);
				meCL.setInheritCharColor(true);
			} else {
				bookform.setCharColor(defaultSettings.getCharColor());
				meCL.setDisableModifyCharColor(ReaderSettings
						.getInstance()
						.getEngineSettingsOwner()
						.getMetaInfo()
						.isDisableLightnessAdjustment());
				meCL.setInheritCharColor(false);
			}
			BookMetadata.ViewSettings bookViewSettings = ReaderSettings
					.getInstance()
					.getEngineSettingsOwner()
					.getSettings();
			// User composition settings apply only when the user enabled them and the book allows
			// it; they run after the viewer overrides above and so take precedence.
			if (viewerSettings.isCompositionAvailable() && bookViewSettings.isEnabled()) {
				// Direction is changed only when the chosen direction is not horizontal.
				if (!viewerSettings.isCompositionDirectionHorizontal() && bookViewSettings.isChangeableDirection()) {
					int directionIndex = viewerSettings.getCompositionDirectionIndex();
					bookform.setTextDir(directionIndex);
					articleParams.setDirection(directionIndex);
				}
				if (viewerSettings.isCompositionRubyEnabled() && bookViewSettings.isChangeableRubyVisibility()) {
					int ruby = viewerSettings.getCompositionRuby();
					bookform.setbRuby(ruby);
					articleParams.setRuby(ruby);
				}
				bookform.setGyoOkuri(viewerSettings.getAdjustedLineSpacing());
				bookform.setJiOkuri(viewerSettings.getAdjustedCharSpacing());
			} else {
				// Spacing is reset to the stored defaults only when the bookform differs from
				// them.
				if (defaultSettings.isSpacingChanged(bookform)) {
					bookform.setGyoOkuri(defaultSettings.getLineSpacing());
					bookform.setJiOkuri(defaultSettings.getCharSpacing());
				}
			}
			ReaderSettings readerSettings = ReaderSettings.getInstance();
			String fontName = viewerSettings.getFontSelected();
			if (viewerSettings.isFontSettingsEnabled()) {
				int fontNo = MrswFontManager.getFontNo(fontName);
				// A font name the manager doesn't know gives 0, which is mapped to font 1 because
				// setFont ignores 0.
				setFont((fontNo != 0) ? fontNo : 1);
			} else {
				setFont(readerSettings.getDefaultFontNo());
			}
		}
		return false;
	}

	/**
	 * ストリームを別のストリームにデコードする
	 * @param inputStream ソースとなるストリーム
	 * @param outputStream 出力先ストリーム
	 */
	public static int decodeMcryptStreamToStream(InputStream inputStream, OutputStream outputStream) {
		return MeCL.decodeMcryptStreamToStream(inputStream, outputStream);
	}

	/**
	 * ストリームをファイルにデコードする
	 * @param is ストリーム
	 * @param outPath 出力先ファイル
	 * @param data_len データ長
	 */
	public static int decodeStreamToFile(InputStream is, String outPath, int data_len) {
		return MeCL.decodeStreamToFile(is, outPath, data_len);
	}

	/**
	 * 期限付きのプロダクトキーをデコードする
	 */
	public static String decodeTimedProductKey(String path) {
		return MeCL.decodeTimedProductKey(path);
	}

	/**
	 * UID のエンコード
	 * @return エンコードされた UID、対象外の場合は入力値
	 */
	public static String encodeUID(String product_cd) {
		// Only all-digit codes are encoded: "12345" goes through MeCL.encodeUID, while "A123" is
		// returned unchanged.
		String text = product_cd;
		if (StringUtils.isDigits(product_cd)) {
			text = MeCL.encodeUID(product_cd);
		}
		return text;
	}

	/**
	 * MrswMeCLSupporter クラスのインスタンスを返す
	 */
	public static MrswMeCLSupporter getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/** 文字列を EUC-JP に変換する */
	public static byte[] unicodeToEUCJP(String text) {
		return MeCL.unicodeToEUCJP(text);
	}

	/** 文字列を Shift_JIS に変換する */
	public static byte[] unicodeToSJIS(String text) {
		return MeCL.unicodeToSJIS(text);
	}

	/**
	 * 指定した暗号化ファイルを書く
	 * @param path 書き込み先ファイルパス
	 * @param data 書き込みデータ
	 * @param key キー
	 */
	public static int writeEncryptFile(String path, String data, int key) {
		return MeCL.WriteEncryptFile(path, data, key);
	}

	/**
	 * デフォルトフォントを追加する
	 * @param resources android.content.res.Resources
	 * @param params Tags for DefaultFont settings.
	 * @return -1:error
	 */
	public int addDefaultFont(Resources resources, DefaultFontComponents params) {
		int retvalue = -1;
		// Resources are handed to the engine class before the instance check, so they are set even
		// without an engine.
		MeCL.setResources(resources);
		if (isCreateMeCL()) {
			synchronized (this) {
				retvalue = meCL.addRawFont(params.name, params.codeRanges,
						params.styleFlags, params.weightFlags, params.charSetFlags,
						params.type, params.number, -1, -1, 1, 0);
			}
		}
		return retvalue;
	}

	/**
	 * 外部ダウンロードフォントを追加する
	 * @param params Tags for External Font settings.
	 * @return -1:error
	 */
	public int addDownloadFont(DownloadFontComponents params) {
		int retvalue = -1;
		if (isCreateMeCL()) {
			synchronized (this) {
				// pathChk is not passed; null data, horizontal, vertical and pitch paths are sent
				// as empty strings.
				retvalue = meCL.addStorageFont(params.name,
						StringUtils.nullToEmpty(params.pathDat),
						StringUtils.nullToEmpty(params.pathTmh),
						StringUtils.nullToEmpty(params.pathTmv),
						StringUtils.nullToEmpty(params.pathPit),
						params.type, params.number, -1, -1, 3, 3);
			}
		}
		return retvalue;
	}

	public void drawSheet(Canvas canvas, SheetInfo info, int pageWidth, int pageHeight, SheetDrawUtils.SheetDrawParams params) {
		// colorMode is true when the black composition color type is selected; the background is
		// drawn first so foreground elements lie on top.
		boolean colorMode = (ReaderSettings.getInstance().getPreferences().isCompositionColorTypeBlack());
		SheetDrawUtils.drawSheetBackgroundElements(canvas, info, pageWidth, pageHeight, colorMode, params, drawCallback);
		SheetDrawUtils.drawSheetForegroundElements(canvas, info, pageWidth, pageHeight, null, colorMode, params, drawCallback);
	}

	/** MeCL を解放します */
	public void finalizeMeCL() {
		if (isCreateMeCL()) {
			synchronized (this) {
				// The instance is released before the class-level cleanup.
				meCL.release();
				MeCL.finalizeClass();
				meCL = null;
			}
		}
	}

	/**
	 * 指定の文字列に一致する文字列を文書内から探す
	 * @param find_str 検索する文字列
	 * @param from 開始文字位置
	 */
	public int findText(String find_str, int from, int[] position) {
		// Defaults: matched and hiragKata on, eitherRuby off.
		return findText(find_str, from, position, true, true, false);
	}

	/**
	 * 指定の文字列に一致する文字列を文書内から探す
	 * @param find_str 検索する文字列
	 * @param from 開始文字位置
	 * @return 例外発生時は -1
	 */
	public int findText(String find_str, int from, int[] position, boolean matched, boolean hiragKata, boolean eitherRuby) {
		// 0 when the engine is absent and -1 if the engine throws; otherwise the engine's result,
		// with match positions written into position.
		int result = 0;
		try {
			if (isCreateMeCL()) {
				synchronized (this) {
					result = meCL.findText(find_str, from, position, matched, hiragKata, eitherRuby);
				}
			}
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	/**
	 * 指定座標のアンカー文字列の情報を取得する
	 * @param sheet_no 頁番号
	 * @param px 横ピクセル位置
	 * @param py 縦ピクセル位置
	 * @return アンカーの情報
	 */
	public AnchorInfo getAnchorInfo(int sheet_no, int px, int py) {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getAnchorInfo(sheet_no, px, py);
			}
		}
		return null;
	}

	/** 現在の記事の組方向を取得します */
	public int getArticleDirection() {
		return articleParams.getDirection();
	};

	public int getArticleFitSize(String articlePath, MeCLTables meclTables, int pageWidth, int pageHeight, int px_right, int px_left, int py_top, int[] ansPaddingXyWh) {
		// Set before any check, so it becomes true even without an engine.
		fitSizeCalculated = true;
		if (TextUtils.isEmpty(articlePath) == false) {
			// The article is reloaded only when the path changes; with an empty or unchanged path,
			// meclTables and the page size are not reapplied.
			if (TextUtils.equals(articlePath, currentArticle) == false) {
				currentArticle = articlePath;
				prepareArticle(meclTables, pageWidth, pageHeight);
			}
		}
		if (isCreateMeCL()) {
			synchronized (this) {
				// Returns -1 without an engine.
				return meCL.SizeThatFits(pageWidth, pageHeight, px_right, px_left, py_top, ansPaddingXyWh);
			}
		} else {
			return -1;
		}
	}

	/** 現在の記事のシーツ数を取得します */
	public int getArticleSheetCount() {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getSheetCount();
			}
		}
		return 0;
	}

	/** 現在のシーツ番号を取得します */
	public int getArticleSheetNo() {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getSheetNo();
			}
		}
		return 0;
	}

	/**
	 * 指定された位置の文字列の中でMeCLの文字位置を取得する
	 */
	public int getCharPos(int pos_x, int pos_y) {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getCharPos(pos_x, pos_y);
			}
		}
		return 0;
	}

	/**
	 * 文字サイズを取得する
	 */
	public int getCharSize() {
		if (isCreateMeCL()) {
			synchronized (this) {
				// bookform keeps size in tenths: a stored 120 returns 12. Returns -1 without an
				// engine.
				return bookform.getCharSizeH() / 10;
			}
		}
		return -1;
	}

	/** 指定の暗号化ファイルを読み込む */
	public byte[] getDecryptFileBytes(String path, int key) {
		// A static engine call, still made under the instance lock so it never overlaps the other
		// engine calls made here.
		synchronized (this) {
			return MeCL.GetEncryptFileBytes(path, key);
		}
	}

	/**
	 * 指定ページの最後の文字位置を取得する
	 * @param page_no ページ番号（０からカウント）
	 * @return 指定page番号の最後の文字位置
	 */
	public int getLastTextPositionByPageIndex(int page_no) {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getLastTextNoFromSheetNo(page_no);
			}
		}
		return -1;
	}

	/** 指定の文字位置の部分の読むテクストを取得する */
	public String getReadableText(int begin, int end, boolean flagInline, int[] position) {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getReadableText(begin, end, flagInline, position);
			}
		}
		return null;
	}

	/**
	 * 指定した２点の範囲の文字列の場所を取得する
	 */
	public Rect[] getSelectedArea(int mode, int marker_touch_sx, int marker_touch_sy, int marker_touch_ex, int marker_touch_ey, String[] ansStr, int[] ansPos) {
		Rect[] rect = null;
		if (isCreateMeCL()) {
			synchronized (this) {
				// Both touch points are first turned into text numbers, then the range between
				// them is measured; the engine takes ansPos before ansStr.
				int start_pos = meCL.getTextNoFromPos(marker_touch_sx,marker_touch_sy);
				int end_pos = meCL.getTextNoFromPos(marker_touch_ex,marker_touch_ey);
				rect = meCL.getTextRangeArea(mode,start_pos,end_pos,ansPos,ansStr);
			}
		}
		return rect;
	}

	/**
	 * 指定の頁をビットマップで取得する
	 * @param sheetNo 頁番号
	 * @param pageWidth 横幅
	 * @param pageHeight 縦幅
	 * @result nullにはならない / 失敗した場合は透明のbitmapが返る
	 */
	public Bitmap getSheetBitmap(int sheetNo, int pageWidth, int pageHeight) {
		// The bitmap is created before the sheet is fetched, so a missing sheet still yields a
		// blank, transparent bitmap of the requested size.
		Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
		SheetInfo info = getSheetInfoByIndex(sheetNo);
		if (info != null) {
			Canvas canvas = new Canvas(bitmap);
			boolean colorMode = ReaderSettings.getInstance().getPreferences().isCompositionColorTypeBlack();
			// Whole-page params: zero offset and scale 1.0.
			sheetDrawParams.set(pageWidth, pageHeight, 0, 0, 1.0f);
			SheetDrawUtils.drawSheetBackgroundElements(canvas, info, pageWidth, pageHeight, colorMode, sheetDrawParams, drawCallback);
			SheetDrawUtils.drawSheetForegroundElements(canvas, info, pageWidth, pageHeight, null, colorMode, sheetDrawParams, drawCallback);
		}
		return bitmap;
	}

	/**
	 * 指定頁の情報の取得
	 * @param sheet_no 頁番号
	 * @return シーツ情報クラス
	 */
	public SheetInfo getSheetInfoByIndex(int sheet_no) {
		if (isCreateMeCL()) {
			try {
				synchronized (this) {
					// A composition that throws IllegalStateException gives null.
					return meCL.compositeBySheetNo(sheet_no);
				}
			} catch (IllegalStateException e) {}
		}
		return null;
	}

	/**
	 * 指定のテクスト位置の情報を返す
	 * @param strHKRTPATH データソースのパス
	 * @param tables テーブルデータ
	 * @param pageWidth 横幅
	 * @param pageHeight 縦幅
	 * @param textNo テクスト位置
	 * @return シーツ情報クラス
	 */
	public SheetInfo getSheetInfoByTextPosition(String strHKRTPATH, MeCLTables tables, int pageWidth, int pageHeight, int textNo) {
		if (isCreateMeCL()) {
			try {
				if (TextUtils.isEmpty(strHKRTPATH) == false) {
					// Unlike getArticleFitSize, tables and page size are reapplied below even when
					// the article hasn't changed.
					if (TextUtils.equals(strHKRTPATH, currentArticle) == false) {
						currentArticle = strHKRTPATH;
					}
				}
				// A failed prepare, such as a missing data source, returns null.
				if (prepareArticle(tables, pageWidth, pageHeight)) {
					synchronized (this) {
						return meCL.compositeByTextNo(textNo);
					}
				}
			} catch (IllegalStateException e) {}
		}
		return null;
	}

	/**
	 * 指定の文字位置がある頁を取得する
	 * @param pos テクスト位置
	 */
	public int getSheetNoFromTextPosition(int pos) {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getSheetNoFromTextNo(pos);
			}
		}
		return -1;
	}

	/**
	 * 選択範囲の文字列の場所を取得する
	 */
	public Rect[] getTextRangeArea(int mode, int start_pos, int end_pos, String ansStr[], int[] ansPos) {
		// The lock is taken before the engine check here; the result is null without an engine.
		synchronized (this) {
			Rect[] rect = null;
			if (isCreateMeCL()) {
				rect = meCL.getTextRangeArea(mode, start_pos, end_pos, ansPos, ansStr);
			}
			return rect;
		}
	}

	/** 指定位置のテクストを取得する */
	public String getTextRangeStr(int from, int to) {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getTextRangeStr(from, to, false);
			}
		}
		return "";
	}

	/**
	 * 指定ページの最初の文字位置を取得する
	 * @param page_no ページ番号（０からカウント）
	 * @return 指定page番号の最初の文字位置
	 */
	public int getTopTextPositionByPageIndex(int page_no) {
		if (isCreateMeCL()) {
			synchronized (this) {
				return meCL.getTopTextNoFromSheetNo(page_no);
			}
		}
		return -1;
	}

	/**
	 * MeCL を初期化する
	 */
	public synchronized void initializeMeCL(String vdb_path, int px_width, int px_height, int display_pixel_density, MeCLTables meclTables) {
		try {
			meCL = new MeCL(vdb_path, px_width, px_height, display_pixel_density, meclTables);
			new ViewerInfo(meCL).updateFontInfo();  // フォント情報を更新する
			meCL.initializeDoc();                        // meCL を初期化
			bookform = new Bookform(meCL.loadMccBookform());		// meCLから bookform 更新
			// The book's kanji font number becomes the reader's default font.
			ReaderSettings.getInstance().setDefaultFontNo(bookform.getfNoKanji());//フォント番号追加
			meCL.updateBookform(bookform);
			defaultTables = meclTables;
			defaultSettings.storeDefaults(bookform);
			articleParams.setDirection(bookform.getTextDir());
			articleParams.setRuby(bookform.getbRuby());
		} catch (Exception e) {
			// Any failure leaves meCL null, so every other method does nothing.
			meCL = null;
		}
	}

	/**
	 * MrswMeCL インスタンスを作成して初期化されているか
	 */
	public boolean isCreateMeCL() {
		return (meCL != null);
	}

	public boolean isFitSizeCalculatedOnce() {
		return fitSizeCalculated;
	}

	/**
	 * 文字サイズを設定する
	 * @param sz 文字サイズを設定
	 */
	public void setCharSize(int sz) {
		if (isCreateMeCL()) {
			synchronized (this) {
				// Sizes are kept in tenths: setCharSize(12) stores 120 for both height and width.
				sz *= 10;
				bookform.setCharSizeH(sz);
				bookform.setCharSizeW(sz);
				meCL.updateBookform(bookform);
			}
		}
	}

	/**
	 * 文中フォント番号を設定する
	 * @param number フォント番号（0 の場合は何もしない）
	 */
	public void setFont(int number) {
		if (isCreateMeCL()) {
			synchronized (this) {
				// 0 is skipped; otherwise kanji, kana and roman fonts all take the same number.
				if (number != 0) {
					bookform.setfNoKanji(number);
					bookform.setfNoKana(number);
					bookform.setfNoRoman(number);
					meCL.updateBookform(bookform);
				}
			}
		}
	}
}
