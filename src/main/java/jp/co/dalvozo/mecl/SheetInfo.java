/*
 * Holds one output-unit page pulled from a MeCL instance. The constructor copies the scalar page
 * fields from dataNum, then fetches each element kind into typed record arrays: characters,
 * images, lines, frame lines, rectangles, backgrounds, gaiji, virtual pages, audio and video. Each
 * fetch calls MeCL once with null buffers to get a record count, sizes flat buffers as count times
 * the record stride, calls again to fill them, and slices records by offset. Count and index
 * getters read those arrays, while the raster, caption, reference-image and font methods call the
 * same MeCL at call time.
 */
package jp.co.dalvozo.mecl;

/**
 * 出力単位ページのデータを表すクラス。
 */
public class SheetInfo {
    // 固定定数（デフォルト定数）
    public static final int DATA_INFO_CHAR_NO          = 0; // 文字数
    public static final int DATA_INFO_LINE_NO          = 1; // 線数
    public static final int DATA_INFO_FRAME_LINE_NO    = 2; // 枠線数
    public static final int DATA_INFO_RECT_NO          = 3; // 四角図形数
    public static final int DATA_INFO_CHAR_BG_NO       = 4; // 文字背景数
    public static final int DATA_INFO_FRAME_BG_NO      = 5; // 枠背景数
    public static final int DATA_INFO_IMG_NO           = 6; // 画像数
    public static final int DATA_INFO_GAIJI_NO         = 7; // 外字数
    public static final int DATA_INFO_WPAGE_NO         = 8; // 仮想ページ数
    public static final int DATA_INFO_SHEET_NO         = 9; // 出力単位ごとのユニークな番号
    public static final int DATA_INFO_TOP_TEXT_NO      = 10; // 先頭tex_no
    public static final int DATA_INFO_LAST_TEXT_NO     = 11; // 最終tex_no
    public static final int DATA_INFO_REF_INDEX        = 12; // 関連情報のindex
    public static final int DATA_INFO_LAST_PAGE_FLG_NO = 13; // 最終ページフラグ
    public static final int DATA_INFO_MIHIRAKI_FLG_NO  = 14; // 見開きかどうか
    /**
     * Number of slots, one past the last index above. The constructor reads every slot from 0 to
     * 14, so dataNum needs at least this many entries whenever errorCode is positive.
     */
    public static final int DATA_NUM_INFO_NUM          = 15;
    
    // エラーコード
    public static final int MECL_ERR_NO_MEMORY    = -1;
    /**
     * The general codes run from -1 down to -3 and the constructor codes from -100 down to -108.
     * All are negative, which fits the errorCode <= 0 checks that treat any non-positive value as
     * a failed page.
     */
    public static final int MECL_ERR_NO_DATA      = -2;
    public static final int MECL_ERR_NO_PAGE_DATA = -3;
    // コンストラクタのエラーコード
    public static final int MECL_CERR_NO_SPACE           = -100;
    public static final int MECL_CERR_INVALID_CONSTRUCTION = -101;
    public static final int MECL_CERR_INVALID_RUBYFMT      = -102;
    public static final int MECL_CERR_INVALID_IMGSIZE      = -103;
    public static final int MECL_CERR_INVALID_IMGFMT       = -104;
    public static final int MECL_CERR_INVALID_IMGPUT       = -105;
    public static final int MECL_CERR_INVALID_EXCMAIN      = -106;
    public static final int MECL_CERR_COMMANDPROC        = -107;
    public static final int MECL_CERR_FAILURE              = -108;

    /**
     * Scalar page fields start at -1 (mihirakiFlg at 0) and keep these values when the constructor
     * returns early on a non-positive errorCode.
     */
    private int sheetNo = -1;
    private int topTextNo = -1;
    private int lastTextNo = -1;
    private int refIndex = -1;
    private int lastPageFlg = -1;
    private int mihirakiFlg = 0;

    /**
     * Each element array stays null until its fetch succeeds, and the count getters report a null
     * array as 0. The int beside each array is copied from dataNum; getCharCount reports
     * charCount, while the other count getters use array lengths instead.
     */
    private SheetCharInfo[]     charInfos = null;
    private int                 charCount = 0;
    private SheetLineInfo[]     lineInfos = null;
    private int                 lineNo = 0;
    private SheetLineInfo[]     frameLineInfos = null;
    private int                 frameLineNo = 0;
    private SheetRectInfo[]     rectInfos = null;
    private int                 rectNo = 0;
    private SheetBgInfo[]       charBgInfos = null;
    private int                 charBgNo = 0;
    private SheetBgInfo[]       frameBgInfos = null;
    private int                 frameBgNo = 0;
    private SheetImgInfo[]      imgInfos = null;
    private int                 imgNo = 0;
    private SheetGaijiInfo[]    gaijiInfos = null;
    private int                 gaijiNo = 0;
    private SheetWPageInfo[]    wPageInfos = null;
    private int                 wPageNo = 0;
    private SheetAudioInfo[]    audioInfos = null;
    private int                 audioNo = 0;
    private SheetVideoInfo[]    videoInfos = null;
    private int                 videoNo = 0;
    /**
     * Filled lazily by loadRefInfoStrings with three strings: slot 0 is the group key passed to
     * the image calls, slot 1 the title and slot 2 the caption.
     */
    private String[]            refInfoStrings = null;

    private MeCL mecl;
    /**
     * A positive value means the page loaded; zero or negative turns fetching, rasterizing and the
     * reference getters into early returns.
     */
    private int  errorCode;

    /**
     * The scalars are copied before any element fetch, so isMihiraki() already reflects this page
     * when the image records are built below.
     */
    public SheetInfo(MeCL mcl, int[] dataNum, int errorCode) {
        this.mecl = mcl;
        this.errorCode = errorCode;
        // On failure the instance keeps only mecl and errorCode; the arrays stay null and the
        // scalars keep their initial values.
        if(errorCode <= 0) return;
        this.charCount = dataNum[DATA_INFO_CHAR_NO];
        this.lineNo    = dataNum[DATA_INFO_LINE_NO];
        this.frameLineNo = dataNum[DATA_INFO_FRAME_LINE_NO];
        this.rectNo    = dataNum[DATA_INFO_RECT_NO];
        this.charBgNo  = dataNum[DATA_INFO_CHAR_BG_NO];
        this.frameBgNo = dataNum[DATA_INFO_FRAME_BG_NO];
        this.imgNo     = dataNum[DATA_INFO_IMG_NO];
        this.gaijiNo   = dataNum[DATA_INFO_GAIJI_NO];
        this.wPageNo   = dataNum[DATA_INFO_WPAGE_NO];
        this.sheetNo   = dataNum[DATA_INFO_SHEET_NO];
        this.topTextNo = dataNum[DATA_INFO_TOP_TEXT_NO];
        this.lastTextNo = dataNum[DATA_INFO_LAST_TEXT_NO];
        this.refIndex   = dataNum[DATA_INFO_REF_INDEX];
        this.lastPageFlg = dataNum[DATA_INFO_LAST_PAGE_FLG_NO];
        this.mihirakiFlg = dataNum[DATA_INFO_MIHIRAKI_FLG_NO];
        int numInfo;
        numInfo = mecl.getCharInfo(-1, null);
        if(numInfo > 0) {
            // Each character record is 21 ints, so three records need 63 ints and record 2 starts
            // at offset 42.
            int[] charInfoArray = new int[numInfo * 21];
            // Only a positive result from the fill pass creates the array. Otherwise charInfos
            // stays null and getCharInfo returns null for every index, even though getCharCount
            // still reports the dataNum value.
            if(this.mecl.getCharInfo(-1, charInfoArray) > 0) {
                charInfos = new SheetCharInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    charInfos[i] = new SheetCharInfo(charInfoArray, i * 21);
                }
            }
        }
        // Image records are 16 ints plus one string each; record i starts at int offset i*16 and
        // string offset i.
        numInfo = mecl.getImgInfo(null, null);
        if(numInfo > 0) {
            int[] imgInfoArray = new int[numInfo * 16];
            String[] strImgInfoArray = new String[numInfo * 1];
            if(mecl.getImgInfo(imgInfoArray, strImgInfoArray) > 0) {
                imgInfos = new SheetImgInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    // Each image also receives the MeCL handle, its own index and the spread flag,
                    // which is already set because the scalars were copied above.
                    imgInfos[i] = new SheetImgInfo(mecl, isMihiraki(), i,
                            imgInfoArray, i * 16,
                            strImgInfoArray, i * 1);
                }
            }
        }
        numInfo = mecl.getLineInfo(-1, null);
        if(numInfo > 0) {
            // Line and frame-line buffers use SheetLineInfo.INT_MEMBER_NUM as the stride, so that
            // constant must equal the number of ints the SheetLineInfo constructor reads.
            int[] lineInfoArray = new int[numInfo * SheetLineInfo.INT_MEMBER_NUM];
            if(mecl.getLineInfo(-1, lineInfoArray) > 0) {
                lineInfos  = new SheetLineInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    lineInfos[i] = new SheetLineInfo(lineInfoArray, i * SheetLineInfo.INT_MEMBER_NUM);
                }
            }
        }
        
        // Frame lines take no leading -1 argument but otherwise follow the same count-then-fill
        // pattern and share the line record layout.
        numInfo = mecl.getFrameLineInfo(null);
        if(numInfo > 0) {
            int[] frameLineInfoArray = new int[numInfo * SheetLineInfo.INT_MEMBER_NUM];
            if(mecl.getFrameLineInfo(frameLineInfoArray) > 0) {
                frameLineInfos = new SheetLineInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    frameLineInfos[i] = new SheetLineInfo(frameLineInfoArray, i * SheetLineInfo.INT_MEMBER_NUM);
                }
            }
        }

        numInfo = mecl.getRectInfo(-1, null);
        if(numInfo > 0) {
            // With 18 ints per rectangle, two rectangles need 36 ints and the second one starts at
            // offset 18.
            int[] intRectInfoArray = new int[numInfo * SheetRectInfo.INT_MEMBER_NUM];
            if(mecl.getRectInfo(-1, intRectInfoArray) > 0) {
                rectInfos  = new SheetRectInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    rectInfos[i] = new SheetRectInfo(intRectInfoArray, i * SheetRectInfo.INT_MEMBER_NUM);
                }
            }
        }

        numInfo = mecl.getCharBgInfo(-1, null);
        if(numInfo > 0) {
            // Character and frame backgrounds share a 15-int SheetBgInfo layout.
            int[] bgInfoArray = new int[numInfo * 15];
            if(mecl.getCharBgInfo(-1, bgInfoArray) > 0) {
                charBgInfos = new SheetBgInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    charBgInfos[i] = new SheetBgInfo(bgInfoArray, i * 15);
                }
            }
        }

        numInfo = mecl.getFrameBgInfo(null);
        if(numInfo > 0) {
            int[] frameBgInfoArray = new int[numInfo * 15];
            if(mecl.getFrameBgInfo(frameBgInfoArray) > 0) {
                frameBgInfos = new SheetBgInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    frameBgInfos[i] = new SheetBgInfo(frameBgInfoArray, i * 15);
                }
            }
        }

        numInfo = mecl.getGaijiInfo(-1, null, null);
        if(numInfo > 0) {
            // Gaiji records are 8 ints and one string each, and each SheetGaijiInfo also receives
            // the MeCL handle.
            int[] intGaijiInfoArray = new int[numInfo * 8];
            String[] strGaijiInfoArray = new String[numInfo * 1];
            if(mecl.getGaijiInfo(-1, intGaijiInfoArray, strGaijiInfoArray) > 0) {
                gaijiInfos  = new SheetGaijiInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    gaijiInfos[i] = new SheetGaijiInfo(mecl,
                            intGaijiInfoArray, i * 8,
                            strGaijiInfoArray, i * 1);
                }
            }
        }

        numInfo = mecl.getWPageInfo(null, null);
        if(numInfo > 0) {
            // Virtual-page strides are 1 int and 2 strings, so record i reads int i and strings 2i
            // and 2i+1.
            int[] intWPageInfoArray = new int[numInfo * SheetWPageInfo.INT_MEMBER_NUM];
            String[] strWPageInfoArray = new String[numInfo * SheetWPageInfo.STRING_MEMBER_NUM];
            if(mecl.getWPageInfo(intWPageInfoArray, strWPageInfoArray) > 0) {
                wPageInfos = new SheetWPageInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    wPageInfos[i] = new SheetWPageInfo(intWPageInfoArray, i * SheetWPageInfo.INT_MEMBER_NUM,
                            strWPageInfoArray, i * SheetWPageInfo.STRING_MEMBER_NUM);
                }
            }
        }

        numInfo = mecl.getAudioInfo(null, null);
        if(numInfo > 0) {
            // Audio records are 8 ints and one string each.
            int[] intAudioInfoArray = new int[numInfo * 8];
            String[] strAudioInfoArray = new String[numInfo * 1];
            if(mecl.getAudioInfo(intAudioInfoArray, strAudioInfoArray) > 0) {
                audioInfos = new SheetAudioInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    audioInfos[i] = new SheetAudioInfo(intAudioInfoArray, i * 8,
                            strAudioInfoArray, i * 1);
                }
            }
        }

        numInfo = mecl.getVideoInfo(null, null);
        if(numInfo > 0) {
            // Video strides come from SheetVideoInfo: 11 ints and 2 strings per record.
            int[] intVideoInfoArray = new int[numInfo * SheetVideoInfo.INT_MEMBER_NUM];
            String[] strVideoInfoArray = new String[numInfo * SheetVideoInfo.STRING_MEMBER_NUM];
            if(mecl.getVideoInfo(intVideoInfoArray, strVideoInfoArray) > 0) {
                videoInfos = new SheetVideoInfo[numInfo];
                for(int i = 0; i < numInfo; i++) {
                    videoInfos[i] = new SheetVideoInfo(intVideoInfoArray, i * SheetVideoInfo.INT_MEMBER_NUM,
                            strVideoInfoArray, i * SheetVideoInfo.STRING_MEMBER_NUM);
                }
            }
        }
    }

    /**
     * Fetches the reference strings for refIndex once per instance. The array is assigned before
     * the MeCL call, so later calls never fetch again, even if the call filled nothing.
     */
    private void loadRefInfoStrings() {
        if(refInfoStrings == null) {
            refInfoStrings = new String[3];
            mecl.getRefImageInfo(mecl.getDataSource(), refIndex, refInfoStrings);
        }
    }

    /**
     * 音声の個数を取得する。
     */
    public int getAudioCount() {
        // Count getters like this one return the built array's length, or 0 when the fetch was
        // skipped or yielded nothing.
        return audioInfos != null ? audioInfos.length : 0;
    }

    /**
     * 音声情報を取得する。
     * @param index 音声のインデックス（0～有効な個数-1）
     * @return SheetAudioInfo[index]
     */
    public SheetAudioInfo getAudioInfo(int index) {
        // Index getters like this one return null for a negative or too-large index, or for a
        // missing array, instead of throwing.
        return (audioInfos != null && index >= 0 && index < audioInfos.length) ? audioInfos[index] : null;
    }
    
    /**
     * Delegates straight to MeCL without checking errorCode, so the result comes from MeCL's
     * current state, not from data copied when this page was built.
     */
    public int getCaptionHeight(int captionWidth) {
        return mecl.getCaptionHeight(captionWidth);
    }

    /**
     * Like getCaptionHeight, this checks neither errorCode nor the pixels length before handing
     * the buffer to MeCL.
     */
    public void getCaptionPixels(int[] pixels, int captionWidth) {
        mecl.rasterizeCaptionChar(pixels, captionWidth);
    }

    /**
     * 文字背景の個数を取得する。
     */
    public int getCharBgCount() {
        return charBgInfos != null ? charBgInfos.length : 0;
    }

    /**
     * 文字背景情報を取得する。
     * @param index 文字背景のインデックス（0～有効な個数-1）
     * @return SheetBgInfo[index]
     */
    public SheetBgInfo getCharBgInfo(int index) {
        return (charBgInfos != null && index >= 0 && index < charBgInfos.length) ? charBgInfos[index] : null;
    }

    /**
     * 文字の個数を取得する。
     */
    public int getCharCount() {
        // Comes from dataNum, not from the charInfos length, so it can be positive while
        // getCharInfo returns null when the character fetch yielded nothing.
        return charCount;
    }

    /**
     * 文字情報を取得する。
     * @param index 文字のインデックス（0～有効な個数-1）
     * @return SheetCharInfo[index]
     */
    public SheetCharInfo getCharInfo(int index) {
        return (charInfos != null && index >= 0 && index < charInfos.length) ? charInfos[index] : null;
    }

    /**
     * tex_noから文字情報を取得する。
     *
     * @param tex_no 文字に対応づけられたtex_no
     * @return SheetCharInfo
     */
    public SheetCharInfo getCharInfoByTextNo(int tex_no) {
        // Queries MeCL on each call instead of searching charInfos. The returned array is parsed
        // as a single record from offset 0, and a null result gives null.
        int[] charInfo = mecl.getCharInfoByTextNo(tex_no);
        if(charInfo != null) return new SheetCharInfo(charInfo, 0);
        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 見出し枠背景の個数を取得する。
     */
    public int getFrameBgCount() {
        return frameBgInfos != null ? frameBgInfos.length : 0;
    }

    /**
     * 見出し枠背景情報を取得する。
     * @param index 見出し枠背景のインデックス（0～有効な個数-1）
     * @return SheetBgInfo[index]
     */
    public SheetBgInfo getFrameBgInfo(int index) {
        return (frameBgInfos != null && index >= 0 && index < frameBgInfos.length) ? frameBgInfos[index] : null;
    }

    /**
     * 見出し枠線の個数を取得する。
     */
    public int getFrameLineCount() {
        return frameLineInfos != null ? frameLineInfos.length : 0;
    }

    /**
     * 見出し枠線情報を取得する。
     * @param index 見出し枠線のインデックス（0～有効な個数-1）
     * @return SheetLineInfo[index]
     */
    public SheetLineInfo getFrameLineInfo(int index) {
        return (frameLineInfos != null && index >= 0 && index < frameLineInfos.length) ? frameLineInfos[index] : null;
    }

    /**
     * 外字の個数を取得する。
     */
    public int getGaijiCount() {
        return gaijiInfos != null ? gaijiInfos.length : 0;
    }

    /**
     * 外字情報を取得する
     * @param index 外字のインデックス（0～有効な個数-1）
     * @return SheetGaijiInfo[index]
     */
    public SheetGaijiInfo getGaijiInfo(int index) {
        return (gaijiInfos != null && index >= 0 && index < gaijiInfos.length) ? gaijiInfos[index] : null;
    }

    /**
     * tex_noから外字情報を取得する
     *
     * @param tex_no 外字に対応づけられたtex_no
     * @return SheetGaijiInfo
     */
    public SheetGaijiInfo getGaijiInfoByTextNo(int tex_no) {
        // Linear search of the cached gaiji. The first record with a matching text number wins,
        // null entries are skipped, and no match or no array gives null.
        if(gaijiInfos != null) {
            for(SheetGaijiInfo gaiji : gaijiInfos){
                if(gaiji != null && gaiji.getTextNo() == tex_no) {
                    return gaiji;
                }
            }
        }
        return null;
    }

    /**
     * 画像の個数を取得する。
     */
    public int getImgCount() {
        return imgInfos != null ? imgInfos.length : 0;
    }

    /**
     * 画像情報を取得する。
     * @param index 画像のインデックス（0～有効な個数-1）
     * @return SheetImgInfo[index]
     */
    public SheetImgInfo getImgInfo(int index) {
        return (imgInfos != null && index >= 0 && index < imgInfos.length) ? imgInfos[index] : null;
    }

    /**
     * 出力単位データの末尾のtex_noを取得する。
     */
    public int getLastTextNo() {
        return lastTextNo;
    }

    /**
     * lineの個数を取得する。
     */
    public int getLineCount() {
        return lineInfos != null ? lineInfos.length : 0;
    }

    /**
     * line情報を取得する。
     * @param index lineのインデックス（0～有効な個数-1）
     * @return SheetLineInfo[index]
     */
    public SheetLineInfo getLineInfo(int index) {
        return (lineInfos != null && index >= 0 && index < lineInfos.length) ? lineInfos[index] : null;
    }

    /**
     * 文字や線や画像を描画したバッファに格納する。
     *
     * 出力単位ページの文字や線や画像をそのまま描画する場合、使用する。
     * 幅と高さにはareaWidth、areaHeightが使われる。
     * intをARGBカラーとして扱う。
     *
     * @param pixels 戻り値の格納先
     */
    public void getPixels(int[] pixels) {
        // Uses MeCL's area size as the target size, with no shift, scale 1.0, no color ranges and
        // care marks hidden. Pixels must hold at least area width times height ints, or nothing is
        // drawn.
        getPixels(pixels, mecl.local_getAreaWidth(), mecl.local_getAreaHeight(), 0, 0, 1.0f, null, false);
    }

    /**
     * 文字や線や画像を描画したバッファに格納する。
     *
     * 出力単位ページの文字や線や画像をそのまま描画する場合、使用する。
     * RangeColor型で部分的に色指定を行う。
     * intをARGBカラーとして扱う。
     * widthとheightには、描画先pixelsのサイズを設定すること。
     *
     * @param pixels 戻り値の格納先
     * @param width 出力単位ページの描画を行う領域の横幅
     * @param height 出力単位ページの描画を行う領域の縦幅
     * @param shiftX 出力単位ページの描画位置の調整値
     * @param shiftY 出力単位ページの描画位置の調整値
     * @param scale 出力単位ページの拡大縮小率
     * @param colorRanges 色を付ける文字のrevidx範囲指定。null可。
     * @param hogokakkoVisible 配慮符号を表示するかどうか
     */
    public void getPixels(int[] pixels, int width, int height, int shiftX, int shiftY, float scale, RangeColor[] colorRanges, boolean hogokakkoVisible) {
        // Both guards return silently and leave pixels untouched: one for a failed page, one for a
        // buffer smaller than width*height. For example, 100 by 50 needs 5000 ints.
        if(errorCode <= 0) return;
        if(pixels.length < (width * height)) return;
        mecl.rasterizeChar(pixels, width, height, shiftX, shiftY, scale, colorRanges, hogokakkoVisible);
    }

    /**
     * 文字や線や画像を描画したバッファを返す。
     *
     * 出力単位ページの文字や線や画像をそのまま描画する場合、使用する。
     * RangeColor型で部分的に色指定を行う。
     * intをARGBカラーとして扱う。
     *
     * @param colorRanges 色を付ける文字のrevidx範囲指定。null可。
     * @param hogokakkoVisible 配慮符号を表示するかどうか
     * @see #getPixels(int[], int, int, int, int, float, RangeColor[], boolean)
     */
    @Deprecated
    public int[] getPixels(RangeColor[] colorRanges, boolean hogokakkoVisible) {
        if(errorCode <= 0) return null;
        // Allocates a fresh buffer of MeCL's area size on every call.
        int[] pixels = new int[mecl.local_getAreaWidth() * mecl.local_getAreaHeight()];
        mecl.rasterizeChar(pixels, 0, 0, 0, 0, 1.0f, colorRanges, hogokakkoVisible);
        return pixels;
    }

    /**
     * 四角図形の個数を取得する。
     */
    public int getRectCount() {
        return rectInfos != null ? rectInfos.length : 0;
    }

    /**
     * 四角枠情報を取得する。
     * @param index 四角枠のインデックス（0～有効な個数-1）
     * @return SheetRectInfo[index]
     */
    public SheetRectInfo getRectInfo(int index) {
        return (rectInfos != null && index >= 0 && index < rectInfos.length) ? rectInfos[index] : null;
    }

    /**
     * 関連情報の画像グループの画像数を取得する。
     * @return 画像数
     */
    public int getRefGroupImageCount() {
        // The reference getters share one pattern: return an empty value for a failed page, load
        // the reference strings once, then read a slot or use slot 0 as the group key.
        if(errorCode <= 0) return 0;
        loadRefInfoStrings();
        return mecl.getGroupImageCount(mecl.getDataSource(), refInfoStrings[0]);
    }

    /**
     * 関連情報のグループ内の、画像バイナリを取得する。
     * @param index 0～データ数-1
     * @return 関連情報の画像データ
     */
    public byte[] getRefGroupImageBytes(int index) {
        if(errorCode <= 0) return null;
        loadRefInfoStrings();
        // Passes 3 and the caller's index to the group call; no range check on index is done here.
        return mecl.getGroupImage(mecl.getDataSource(), refInfoStrings[0], 3, index);
    }

    /**
     * 関連情報の画像バイナリを取得する。
     * @return 関連情報の画像データ
     */
    public byte[] getRefImageBytes() {
        if(errorCode <= 0) return null;
        loadRefInfoStrings();
        // The same group call as getRefGroupImageBytes, but with 0 and 0 as the last two
        // arguments.
        return mecl.getGroupImage(mecl.getDataSource(), refInfoStrings[0], 0, 0);
    }

    /**
     * 関連情報のcaptionを取得する。NULLの場合はnull。
     */
    public String getRefImageCaption() {
        if(errorCode <= 0) return null;
        loadRefInfoStrings();
        return refInfoStrings[2];
    }

    /**
     * 関連情報のtitleを取得する。NULLの場合はnull。
     */
    public String getRefImageTitle() {
        if(errorCode <= 0) return null;
        loadRefInfoStrings();
        return refInfoStrings[1];
    }

    /**
     * 関連情報のindexを取得する。該当なしの場合は-1。
     */
    public int getRefIndex() {
        return refIndex;
    }

    public int getSheetCharCID(int revidx) {
        // Passes through to MeCL at call time, without the errorCode check.
        return mecl.getSheetCharCid(revidx);
    }

    /**
     * 出力単位ごとのユニークな番号
     */
    public int getSheetNo() {
        return sheetNo;
    }

    /**
     * 出力単位ページデータ先頭のtex_noを取得する。
     */
    public int getTopTextNo() {
        return topTextNo;
    }

    /**
     * Lets MeCL fill the caller's array and returns MeCL's result unchanged.
     */
    public int getUsedFontNoList(int[] usedFontNoList) {
        return mecl.getSheetUsedFontNoList(usedFontNoList);
    }

    /**
     * 動画の個数を取得する。
     */
    public int getVideoCount() {
        return videoInfos != null ? videoInfos.length : 0;
    }

    /**
     * 動画情報を取得する。
     * @param index 動画のインデックス（0～有効な個数-1）
     * @return SheetVideoInfo[index]
     */
    public SheetVideoInfo getVideoInfo(int index) {
        return (videoInfos != null && index >= 0 && index < videoInfos.length) ? videoInfos[index] : null;
    }

    /**
     * 仮想ページの個数を取得する。
     */
    public int getWPageCount() {
        return wPageInfos != null ? wPageInfos.length : 0;
    }

    /**
     * 仮想ページ情報を取得する。
     * @param index 仮想ページのインデックス（0～有効な個数-1）
     * @return SheetWPageInfo[index]
     */
    public SheetWPageInfo getWPageInfo(int index) {
        return (wPageInfos != null && index >= 0 && index < wPageInfos.length) ? wPageInfos[index] : null;
    }

    /**
     * 最終ページかどうかを取得する。
     *
     * @return 最終ページのときはtrue
     */
    public boolean isLastPage() {
        // Any nonzero flag counts as the last page. A page built with a non-positive errorCode
        // keeps the initial -1, so it reports true.
        return lastPageFlg != 0;
    }

    /**
     * 見開きかどうかを取得する。
     * @return 見開きのときはtrue
     */
    public boolean isMihiraki() {
        // Any nonzero flag counts as a spread; the initial 0 makes a failed page report false.
        return mihirakiFlg != 0;
    }
}
