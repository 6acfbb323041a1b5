/*
 * Holds page-layout settings for a layout engine as int fields with defaults, and converts them to
 * and from a flat 85-element int array. loadFromArray and toArray use the same fixed order, so an
 * array from toArray loads back into identical fields, and set copies another instance by that
 * round trip. Most accessors pass the field straight through; character size, character pitch and
 * line pitch are kept in a raw form that their getters and setters convert, and the
 * character-pitch conversion also depends on jikan.
 */
package jp.co.dalvozo.mecl;

/**
 * EPUBLIBの詳細設定を保持するクラスです。
 */
public class Bookform {
	
	//-----------------------------------------------------------------------------
	// 定数
	//-----------------------------------------------------------------------------
	
	/** EPUBLIBレイアウトエンジン側のUTR50カスタムタグの解析リビジョン6を示す定数 */
	public static final int UTR50_REV6 = 0;
	
	/** EPUBLIBレイアウトエンジン側のUTR50カスタムタグの解析リビジョン11を示す定数 */
	public static final int UTR50_REV11 = 1;
	
	//-----------------------------------------------------------------------------
	// フィールド
	//-----------------------------------------------------------------------------
	
	// 【ページサイズ】
	private int paperSizeH;
	/**
	 * paperSizeH and paperSizeW have no initializer, so they stay 0 unless a setter or
	 * loadFromArray writes them.
	 */
	private int paperSizeW;
	
	// 【文字方向】
	private int mihiraki      = 0; // 0:横組み 1:縦組み
	private int toji          = 1; // ( mihiraki=1 )のとき 0:右綴じ 1:左綴じ
	private int textDir       = 1; // 0:右綴じ 1:左綴じ(固定)
	
	// 【判型】
	private int danNum        = 1;     // 判型のサンプル
	/**
	 * The font IDs in this group are stored and transferred exactly as given; no accessor checks
	 * them.
	 */
	private int noKanji       = 1;     // 漢字のフォントIDを指定
	private int noKana        = 1;     // 仮名のフォントIDを指定
	private int noRoman       = 1;     // 欧文のフォントIDを指定
	private int noKjHashira   = 1;     // umが本文として使用するフォントを指定(漢字ノンブル、柱共通)
	private int noKnHashira   = 1;     // umが本文として使用するフォントを指定(仮名ノンブル、柱共通)
	private int noRoHashira   = 1;     // umが本文として使用するフォントを指定(欧文ノンブル、柱共通)
	private int noNombre      = 1;     // ノンブルのフォントIDを指定
	private int noRuby        = 1;     // ルビのフォントIDを指定
	/**
	 * Raw forms: the array carries these as stored, while getCharSizeH and getCharSizeW convert
	 * with 0.352778, the millimetres in one point, and rounding.
	 */
	private int charSizeHRaw  = 45861; // サンプルの設定値は13pt
	private int charSizeWRaw  = 45861; // サンプルの設定値は13pt
	private int charColor     = 0;     // 文字の色(パレット番号を指定)
	/**
	 * Read through getJiOkuri, which divides by 1000 and adds 10 more when jikan is 1, so this
	 * default reads as 10 with jikan 0.
	 */
	private int jiOkuriRaw    = 10000; // 字送り 送り量（×0.001）
	/**
	 * getGyoOkuri and setGyoOkuri convert between this raw value and whole units by a factor of
	 * 1000.
	 */
	private int gyoOkuriRaw   = 17000; // 行送り 送り量（×0.001）
	/**
	 * Unlike the two pitches above, danKan and the four aki fields below are returned and set as
	 * raw thousandths with no conversion.
	 */
	private int danKan        = 17000; // 段間 送り量（×0.001）
	private int akiTop        = 20000; // 版面上アキ量（×0.001）
	private int akiBottom     = 20000; // 版面下アキ量（×0.001）
	private int akiLIn        = 20000; // 版面左内アキ量（×0.001）
	private int akiROut       = 20000; // 版面右外アキ量（×0.001）
	private int danCharMax    = 25;    // サンプルの設定値は、一段当たりの文字数
	private int gyokan        = 0;     // 行間均等
	private int jisuJiOkuri   = 1;     // 分数 bABS_jiOkuri,tRateSize_jiOkuri
	private int jisuGyoOkuri  = 1;     // 分数 bABS_gyoOkuri,tRateSize_gyoOkuri
	private int jisuDanKan    = 1;     // 分数 bABS_danKan, tRateSize_danKan
	private int jisuAkiTop    = 1;     // 分数 bABS_akiTop, tRateSize_akiTop
	private int jisuAkiBottom = 1;     // 分数 bABS_akiBottom,tRateSize_akiBottom
	private int jisuAkiLIn    = 1;     // 分数 bABS_akiL_In,tRateSize_akiL_In
	private int jisuAkiROut   = 1;     // 分数 bABS_akiR_Out,tRateSize_akiR_Out
	private int jisuIntHasNom = 1;     // 分数 bABS_intHasNom,tRateSize_intHasNom
	private int perCszHashira = 0;     // 柱を個別のcszHashiraで出力
	private int perCszNombre  = 0;     // ノンブルを個別のcszNombreで出力
	private int placeHashira  = 1;     // 0:小口  1:天
	private int placeNombre   = 2;     // 0:外寄り2:天
	private int charNombre    = 0;     // 例えば Page x 表示 表示させない：0
	/**
	 * Header and folio character sizes pass through their accessors unconverted, unlike
	 * charSizeHRaw and charSizeWRaw.
	 */
	private int cszHashira    = 28222;
	private int cszNombre     = 28222;
	private int cclrHashira   = 0;    
	private int cclrNombre    = 0;    
	/**
	 * intHasNom and the four header and footer offsets below are likewise returned exactly as
	 * stored.
	 */
	private int intHasNom     = 10000; // サンプルの設定値は10mm
	private int hakiHeader    = 30000; // サンプルの設定値は30mm
	private int vakiHeader    = 30000; // サンプルの設定値は30mm
	private int hakiFooter    = 30000; // サンプルの設定値は30mm
	private int vakiFooter    = 30000; // サンプルの設定値は30mm
	/**
	 * These four jisu flags default to 0, while the jisu flags for pitch, column gap, margins and
	 * intHasNom above default to 1.
	 */
	private int jisuHakiHeader= 0;
	private int jisuVakiHeader= 0;
	private int jisuHakiFooter= 0;
	private int jisuVakiFooter= 0;
	
	
	// 【詳細設定１】
	private int nKinsoku       = 0; // 禁則処理 0:JIS準拠 1:JIS補足参考資料B付表準拠(加筆停止)
	
	// 【詳細設定２】
	private int burasage      = 1; // 0:ぶら下げ処理をしない 1:する
	private int gyoParen      = 1; // 0:行アキ処理をしない 1:する
	private int b4aki         = 1; // モードＴにおいて、２ＥＭ上アキを使用する場合１０ｍｍ未満を０、それ以外の値を１にします。
	private int ruby          = 1; // ０：（小）表示する １：（大）表示する
	private int rubyKata      = 1; // ０：熟語ルビ たて長又は よこ長で表示する １：ルビのパターン情報を参照してたて長／よこ長のパターンで表示する
	private int rubyJustYoko  = 1; // ０：行端で折り返す １：折り返さない
	private int rubyJustTate  = 1; // ０：行端で折り返す １：折り返さない
	private int rubyKake      = 1; // p_rubyKata=1の場合の処理指定 ０：親文字の括弧の中に納める １：括弧からはみ出す
	private int yosokuAki     = 1; // ０：アキをつくる １つくらない
	private int choOnAki      = 1; // ０：アキをつくらない １：つくる
	private int kakkoAki      = 0; // 0:ぶらさげ処理をしない 1:する
	private int kindTayoAuto  = 1; // 多様指定を下記optionに従って時系列方向に繋ぐ
	private int jisuTayoAuto  = 2; // 字数(2 or 4)把握できない文字(外字等)のみ40131を亀甲文字として使う。
	/**
	 * The default 0 equals UTR50_REV6.
	 */
	private int compatMCBook  = 0; // v2ts変換後に有効化する
	private int showHashira   = 0; 
	private int turnRomanAuto = 0; // 欧文回転 与えられたコードに対して最低限の回転をおこなう。
	private int logicHyphen   = 0; // 0:感嘆符等のアキ関係、カギ括弧のぶら下げなどのレイアウトを再現する 1:感嘆符等のアキ関係、カギ括弧のぶら下げなどのレイアウトを無視する
	private int kindGyoAlign  = 0; // 最終行下詰め 0:均等割り付け 1:下づめ
	private int tentukiStartGyo=0; // floatingを次のページの先頭に出力 0:しない 1:する
	private int tentuki       = 0; // popup内floatingを文末に処理 0:しない 1:末尾にfloating全体を一括で処理する
	/**
	 * Also read by getJiOkuri and setJiOkuri, which shift the character pitch by 10000 raw units
	 * when it is 1.
	 */
	private int jikan         = 0; // 0：JIS既定値 （1.0%：4字）,  1:（行長の2.5%：100字）,  2:（行長の1.25%：100字）,  3:（行長の5%:100字）
	private int noAdjustBoxline = 0; // 箱線アキ量調整なし 0:する 1:しない
	private int keepCIDCode   = 0; // CIDコードからUCSコードへ逆引きを行わない 0:行う 1:行わない
	private int nTayoEM       = 0; // 多様文字の先頭バイトが0xFC-0xFFの際(未定義双閉じ括弧) EMと隣り合わせで配置する
	private int ligature      = 0; // リガチャを無効化する
	/**
	 * lang and the fields after it occupy the final seven array positions, 78 through 84, in both
	 * loadFromArray and toArray.
	 */
	private int lang          = 0; // 1:英語 0:日本語
	private int vertRev       = 0; // 縦組みの回転処理
	private int ignoreIndentByFloat = 0;	// 0:字下げを無視しない 1:無視する(下げ量2mm)
	private int correctCMap   = 0;	// 辞書のCMapを修正しない 0:修正する 1:修正しない
	private int autoRepQuote = 0;	// 0:規則に従います 1:縦中横のダブルクォーテーションを使用します
	private int applyRubyFont = 0;	// ルビの描画方法
	private int noAdjustFloatingPos = 0;	// 0:設定に応じて隣接Floatingの配置を調整する 1:調整しない
	
	//-----------------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------------
	
	
	/**
	 * bookform関連の設定値を保持するインスタンスを生成します。
	 * toArray()で保持している値を取得できます。
	 * デフォルトではコンストラクタに配列を指定する必要はありません。
	 */
	public Bookform() {
		// nop
	}
	
	/**
	 * The array must follow the order of toArray and hold at least 85 elements; values are copied
	 * raw, without the conversions the setters apply.
	 */
	public Bookform(final int[] array) {
		loadFromArray(array);
	}
	
	
	//-----------------------------------------------------------------------------
	// getter
	//-----------------------------------------------------------------------------
	
	public int getAkiBottom() {
		return akiBottom;
	}
	public int getAkiL_In() {
		return akiLIn;
	}
	public int getAkiR_Out() {
		return akiROut;
	}
	public int getAkiTop() {
		return akiTop;
	}
	public int getApplyRubyFont() {
		return applyRubyFont;
	}
	public int getB4aki() {
		return b4aki;
	}
	public int getCclrHashira() {
		return cclrHashira;
	}
	public int getCclrNombre() {
		return cclrNombre;
	}
	public int getCharColor() {
		return charColor;
	}
	public int getCharNombre() {
		return charNombre;
	}
	public int getCharSizeH() {
		// Converts the raw value back to points with rounding: 4586 / 0.352778 / 1000 is about
		// 12.9997, and adding 0.5 before truncating gives 13.
		return (int)(charSizeHRaw / 0.352778 / 1000.0 + 0.5);
	}
	public int getCharSizeW() {
		// Same conversion as getCharSizeH, applied to the width.
		return (int)(charSizeWRaw / 0.352778 / 1000.0 + 0.5);
	}
	public int getCszHashira() {
		return cszHashira;
	}
	public int getCszNombre() {
		return cszNombre;
	}
	public int getDanCharMax() {
		return danCharMax;
	}
	public int getDanKan() {
		// Returns raw thousandths, e.g. the default 17000, whereas getGyoOkuri turns the same
		// stored number into 17.
		return danKan;
	}
	public int getDanNum() {
		return danNum;
	}
	public int getGyoOkuri() {
		// Integer division drops any remainder: 17000 reads as 17, and an array value of 17500
		// also reads as 17 and is stored back as 17000 by setGyoOkuri.
		return gyoOkuriRaw / 1000;
	}
	public int getHakiFooter() {
		return hakiFooter;
	}
	public int getHakiHeader() {
		return hakiHeader;
	}
	public int getIntHasNom() {
		return intHasNom;
	}
	/**
	 * With jikan 0 a raw 10500 reads as 10 because the division truncates; with jikan 1 a raw 0
	 * also reads as 10.
	 */
	public int getJiOkuri() {
		// When jikan is 1 the getter adds 10000 and the setter subtracts 10000. A value set under
		// one jikan value and read under another is therefore shifted by 10.
		return jikan==1 ? (jiOkuriRaw + 10000) / 1000 : jiOkuriRaw / 1000;
	}
	public int getJisuTayoAuto() {
		return jisuTayoAuto;
	}
	public int getKindGyoAlign() {
		return kindGyoAlign;
	}
	public int getKindTayoAuto() {
		return kindTayoAuto;
	}
	
	public int getLang() {
		return lang;
	}
	
	/**
	 * リガチャを強制的に無効化する
	 */
	public int getLigature() {
		return ligature;
	}
	
	/**
	 * 隣接Floatingの配置を調整しない(1:調整しない 0:調整する)
	 */
	public int getNoAdjustFloatingPos() {
		return noAdjustFloatingPos;
	}
	
	public int getPaperSizeH() {
		return paperSizeH;
	}
	public int getPaperSizeW() {
		return paperSizeW;
	}
	public int getPlaceHashira() {
		return placeHashira;
	}
	public int getPlaceNombre() {
		return placeNombre;
	}
	public int getShowHashira() {
		return showHashira;
	}
	public int getTextDir() {
		return textDir;
	}
	public int getVakiFooter() {
		return vakiFooter;
	}
	public int getVakiHeader() {
		return vakiHeader;
	}
	
	/**
	 * 縦組みの回転処理
	 */
	public int getVertRev() {
		return vertRev;
	}
	
	public int getbAutoRepQuote() {
		return autoRepQuote;
	}
	public int getbBurasage() {
		return burasage;
	}
	public int getbChoOnAki() {
		return choOnAki;
	}
	
	/**
	 * EPUBLIBレイアウトエンジン側のUTR50カスタムタグ解析を切り替える。
	 */
	public int getbCompati_MCBook() {
		return compatMCBook;
	}
	
	/**
	 * VCP辞書で修正せずに辞書に登録されているCMapを参照する場合、1
	 */
	public int getbCorrectCMap() {
		return correctCMap;
	}
	public int getbGyoParen() {
		return gyoParen;
	}
	public int getbGyokan() {
		return gyokan;
	}
	public int getbIgnoreIndentByFloat() {
		return ignoreIndentByFloat;
	}
	public int getbJikan() {
		// Besides being exposed here, this value chooses the jiOkuri conversion used by getJiOkuri
		// and setJiOkuri.
		return jikan;
	}
	public int getbJisu_akiBottom() {
		return jisuAkiBottom;
	}
	public int getbJisu_akiL_In() {
		return jisuAkiLIn;
	}
	public int getbJisu_akiR_Out() {
		return jisuAkiROut;
	}
	public int getbJisu_akiTop() {
		return jisuAkiTop;
	}
	public int getbJisu_danKan() {
		return jisuDanKan;
	}
	public int getbJisu_gyoOkuri() {
		return jisuGyoOkuri;
	}
	public int getbJisu_hakiFooter() {
		return jisuHakiFooter;
	}
	public int getbJisu_hakiHeader() {
		return jisuHakiHeader;
	}
	public int getbJisu_intHasNom() {
		return jisuIntHasNom;
	}
	public int getbJisu_jiOkuri() {
		return jisuJiOkuri;
	}
	public int getbJisu_vakiFooter() {
		return jisuVakiFooter;
	}
	public int getbJisu_vakiHeader() {
		return jisuVakiHeader;
	}
	public int getbKakkoAki() {
		return kakkoAki;
	}
	public int getbKeepCIDCode() {
		return keepCIDCode;
	}
	public int getbLogicHyphen() {
		return logicHyphen;
	}
	public int getbMihiraki() {
		return mihiraki;
	}
	public int getbNoAdjustBoxline() {
		return noAdjustBoxline;
	}
	public int getbPer_cszHashira() {
		return perCszHashira;
	}
	public int getbPer_cszNombre() {
		return perCszNombre;
	}
	public int getbRuby() {
		return ruby;
	}
	public int getbRubyJustTate() {
		return rubyJustTate;
	}
	public int getbRubyJustYoko() {
		return rubyJustYoko;
	}
	public int getbRubyKake() {
		return rubyKake;
	}
	public int getbRubyKata() {
		return rubyKata;
	}
	public int getbTentuki() {
		return tentuki;
	}
	public int getbTentukiStartGyo() {
		return tentukiStartGyo;
	}
	public int getbTurnRomanAuto() {
		return turnRomanAuto;
	}
	public int getbYosokuAki() {
		return yosokuAki;
	}
	public int getfNoKana() {
		return noKana;
	}
	public int getfNoKanji() {
		return noKanji;
	}
	public int getfNoKjHashira() {
		return noKjHashira;
	}
	public int getfNoKnHashira() {
		return noKnHashira;
	}
	public int getfNoNombre() {
		return noNombre;
	}
	public int getfNoRoHashira() {
		return noRoHashira;
	}
	public int getfNoRoman() {
		return noRoman;
	}
	public int getfNoRuby() {
		return noRuby;
	}
	public int getnKinsoku() {
		return nKinsoku;
	}
	public int getnTayoEM() {
		return nTayoEM;
	}
	public int getnToji() {
		return toji;
	}
	
	
	//-----------------------------------------------------------------------------
	// setter
	//-----------------------------------------------------------------------------
	
	
	public void set(final Bookform bookform) {
		// Copies every field from the argument through its 85-element array, raw values included,
		// so no conversion or jikan shift is applied; a null argument throws NullPointerException.
		final int[] array = bookform.toArray();
		loadFromArray(array);
	}
	
	/**
	 * Stored as raw thousandths with no conversion or range check, as with every setter here
	 * except set, setCharSizeH, setCharSizeW, setGyoOkuri and setJiOkuri.
	 */
	public void setAkiBottom(final int akiBottom) {
		this.akiBottom = akiBottom;
	}
	
	public void setAkiL_In(final int akiLIn) {
		this.akiLIn = akiLIn;
	}
	
	public void setAkiR_Out(final int akiROut) {
		this.akiROut = akiROut;
	}
	
	public void setAkiTop(final int akiTop) {
		this.akiTop = akiTop;
	}
	
	/**
	 * ルビの描画方法について切り替える。
	 * @param applyRubyFont ルビの描画方法
	 */
	public void setApplyRubyFont(int applyRubyFont) {
		this.applyRubyFont = applyRubyFont;
	}
	
	public void setB4aki(final int b4aki) {
		this.b4aki = b4aki;
	}
	
	public void setCclrHashira(final int cclrHashira) {
		this.cclrHashira = cclrHashira;
	}
	
	public void setCclrNombre(final int cclrNombre) {
		this.cclrNombre = cclrNombre;
	}
	
	public void setCharColor(final int charColor) {
		this.charColor = charColor;
	}
	
	public void setCharNombre(final int charNombre) {
		this.charNombre = charNombre;
	}
	
	/**
	 * Converts points to the raw form, truncating: 13 * 0.352778 * 1000 = 4586.11 stores 4586,
	 * which getCharSizeH reads back as 13.
	 */
	public void setCharSizeH(int charSizeH) {
		charSizeHRaw = (int)(charSizeH * 0.352778 * 1000.0);
	}
	
	/**
	 * Width counterpart of setCharSizeH, with the same truncation.
	 */
	public void setCharSizeW(int charSizeW) {
		charSizeWRaw = (int)(charSizeW * 0.352778 * 1000.0);
	}
	
	public void setCszHashira(final int cszHashira) {
		this.cszHashira = cszHashira;
	}
	
	public void setCszNombre(final int cszNombre) {
		this.cszNombre = cszNombre;
	}
	
	public void setDanCharMax(int danCharMax) {
		this.danCharMax = danCharMax;
	}
	
	public void setDanKan(final int danKan) {
		this.danKan = danKan;
	}
	
	public void setDanNum(final int danNum) {
		this.danNum = danNum;
	}
	
	/**
	 * Stores whole units times 1000, so 17 becomes 17000; inputs above 2147483 wrap around in int
	 * arithmetic.
	 */
	public void setGyoOkuri(int gyoOkuri) {
		gyoOkuriRaw = gyoOkuri * 1000;
	}
	
	public void setHakiFooter(final int hakiFooter) {
		this.hakiFooter = hakiFooter;
	}
	
	public void setHakiHeader(final int hakiHeader) {
		this.hakiHeader = hakiHeader;
	}
	
	public void setIntHasNom(final int intHasNom) {
		this.intHasNom = intHasNom;
	}
	
	/**
	 * Reads the current jikan, so call setbJikan first: with jikan 1, setJiOkuri(10) stores 0, and
	 * getJiOkuri then returns (0 + 10000) / 1000 = 10.
	 */
	public void setJiOkuri(int jiOkuri) {
		jiOkuriRaw = jikan==1 ? jiOkuri * 1000 - 10000 : jiOkuri * 1000;
	}
	
	public void setJisuTayoAuto(final int jisuTayoAuto) {
		this.jisuTayoAuto = jisuTayoAuto;
	}
	
	public void setKindGyoAlign(final int kindGyoAlign) {
		this.kindGyoAlign = kindGyoAlign;
	}
	
	public void setKindTayoAuto(final int kindTayoAuto) {
		this.kindTayoAuto = kindTayoAuto;
	}
	
	public void setLang(int lang) {
		this.lang = lang;
	}
	
	/**
	 * リガチャを無効化するか切り替える。
	 * @param ligature 0:する 1:しない
	 */
	public void setLigature(int ligature) {
		this.ligature = ligature;
	}
	
	/**
	 * 隣接Floatingの配置を調整するかしないか
	 * @param noAdjustFloatingPos 1:調整しない 0:調整する
	 */
	public void setNoAdjustFloatingPos(int noAdjustFloatingPos) {
		this.noAdjustFloatingPos = noAdjustFloatingPos;
	}
	
	public void setPaperSizeH(final int paperSizeH) {
		this.paperSizeH = paperSizeH;
	}
	
	public void setPaperSizeW(final int paperSizeW) {
		this.paperSizeW = paperSizeW;
	}
	
	public void setPlaceHashira(final int placeHashira) {
		this.placeHashira = placeHashira;
	}
	
	public void setPlaceNombre(final int placeNombre) {
		this.placeNombre = placeNombre;
	}
	
	public void setShowHashira(final int showHashira) {
		this.showHashira = showHashira;
	}
	
	public void setTextDir(final int textDir) {
		this.textDir = textDir;
	}
	
	public void setVakiFooter(final int vakiFooter) {
		this.vakiFooter = vakiFooter;
	}
	
	public void setVakiHeader(final int vakiHeader) {
		this.vakiHeader = vakiHeader;
	}
	
	public void setVertRev(int vertRev) {
		this.vertRev = vertRev;
	}
	
	public void setbAutoRepQuote(final int autoRepQuote) {
		this.autoRepQuote = autoRepQuote;
	}
	
	public void setbBurasage(final int burasage) {
		this.burasage = burasage;
	}
	
	public void setbChoOnAki(final int choOnAki) {
		this.choOnAki = choOnAki;
	}
	
	/**
	 * EPUBLIBレイアウトエンジン側のカスタムタグの解析を切り替える。
	 * @param compatMCBook {@link #UTR50_REV11} または {@link #UTR50_REV6}
	 */
	public void setbCompati_MCBook(int compatMCBook) {
		this.compatMCBook = compatMCBook;
	}
	
	/**
	 * VCP辞書で修正せずに辞書に登録されているCMapを参照する。
	 * @param correctCMap 0:修正する 1:修正しない
	 */
	public void setbCorrectCMap(int correctCMap) {
		this.correctCMap = correctCMap;
	}
	
	public void setbGyoParen(final int gyoParen) {
		this.gyoParen = gyoParen;
	}
	
	public void setbGyokan(final int gyokan) {
		this.gyokan = gyokan;
	}
	
	/**
	 * Floatingがページの先頭にあった場合に字下げを無視しない(0) する(1)
	 */
	public void setbIgnoreIndentByFloat(int ignoreIndentByFloat) {
		this.ignoreIndentByFloat = ignoreIndentByFloat;
	}
	
	/**
	 * Changing jikan after setJiOkuri changes what getJiOkuri returns without rewriting
	 * jiOkuriRaw, so set jikan before the pitch.
	 */
	public void setbJikan(final int jikan) {
		this.jikan = jikan;
	}
	
	public void setbJisu_akiBottom(int jisu_akiBottom) {
		this.jisuAkiBottom = jisu_akiBottom;
	}
	
	public void setbJisu_akiL_In(int jisu_akiL_In) {
		this.jisuAkiLIn = jisu_akiL_In;
	}
	
	public void setbJisu_akiR_Out(int jisu_akiR_Out) {
		this.jisuAkiROut = jisu_akiR_Out;
	}
	
	public void setbJisu_akiTop(int jisu_akiTop) {
		this.jisuAkiTop = jisu_akiTop;
	}
	
	public void setbJisu_danKan(int jisu_danKan) {
		this.jisuDanKan = jisu_danKan;
	}
	
	public void setbJisu_gyoOkuri(int jisu_gyoOkuri) {
		this.jisuGyoOkuri = jisu_gyoOkuri;
	}
	
	public void setbJisu_hakiFooter(int jisu_hakiFooter) {
		this.jisuHakiFooter = jisu_hakiFooter;
	}
	
	public void setbJisu_hakiHeader(int jisu_hakiHeader) {
		this.jisuHakiHeader = jisu_hakiHeader;
	}
	
	public void setbJisu_intHasNom(int jisu_intHasNom) {
		this.jisuIntHasNom = jisu_intHasNom;
	}
	
	public void setbJisu_jiOkuri(int jisu_jiOkuri) {
		this.jisuJiOkuri = jisu_jiOkuri;
	}
	
	public void setbJisu_vakiFooter(int jisu_vakiFooter) {
		this.jisuVakiFooter = jisu_vakiFooter;
	}
	
	public void setbJisu_vakiHeader(int jisu_vakiHeader) {
		this.jisuVakiHeader = jisu_vakiHeader;
	}
	
	public void setbKakkoAki(final int kakkoAki) {
		this.kakkoAki = kakkoAki;
	}
	
	/**
	 * CIDコードからUCSコードへ逆引きを行わない(1)
	 * @param keepCIDCode 行う(0) 行わない(1)
	 */
	public void setbKeepCIDCode(final int keepCIDCode) {
		this.keepCIDCode = keepCIDCode;
	}
	
	public void setbLogicHyphen(final int logicHyphen) {
		this.logicHyphen = logicHyphen;
	}
	
	/**
	 * toji is described as meaningful only when this is 1, but the two are stored independently
	 * and neither setter checks the other.
	 */
	public void setbMihiraki(final int mihiraki) {
		this.mihiraki = mihiraki;
	}
	
	public void setbNoAdjustBoxline(final int noAdjustBoxline) {
		this.noAdjustBoxline = noAdjustBoxline;
	}
	
	public void setbPer_cszHashira(int per_cszHashira) {
		this.perCszHashira = per_cszHashira;
	}
	
	public void setbPer_cszNombre(int per_cszNombre) {
		this.perCszNombre = per_cszNombre;
	}
	
	public void setbRuby(final int ruby) {
		this.ruby = ruby;
	}
	
	public void setbRubyJustTate(final int rubyJustTate) {
		this.rubyJustTate = rubyJustTate;
	}
	
	public void setbRubyJustYoko(final int rubyJustYoko) {
		this.rubyJustYoko = rubyJustYoko;
	}
	
	public void setbRubyKake(final int rubyKake) {
		this.rubyKake = rubyKake;
	}
	
	public void setbRubyKata(final int rubyKata) {
		this.rubyKata = rubyKata;
	}
	
	public void setbTentuki(final int tentuki) {
		this.tentuki = tentuki;
	}
	
	public void setbTentukiStartGyo(final int tentukiStartGyo) {
		this.tentukiStartGyo = tentukiStartGyo;
	}
	
	public void setbTurnRomanAuto(final int turnRomanAuto) {
		this.turnRomanAuto = turnRomanAuto;
	}
	
	public void setbYosokuAki(final int yosokuAki) {
		this.yosokuAki = yosokuAki;
	}
	
	public void setfNoKana(int fNoKana) {
		this.noKana = fNoKana;
	}
	
	public void setfNoKanji(int fNoKanji) {
		this.noKanji = fNoKanji;
	}
	
	public void setfNoKjHashira(final int fNoKjHashira) {
		this.noKjHashira = fNoKjHashira;
	}
	
	public void setfNoKnHashira(final int fNoKnHashira) {
		this.noKnHashira = fNoKnHashira;
	}
	
	public void setfNoNombre(int fNoNombre) {
		this.noNombre = fNoNombre;
	}
	
	public void setfNoRoHashira(final int fNoRoHashira) {
		this.noRoHashira = fNoRoHashira;
	}
	
	public void setfNoRoman(int fNoRoman) {
		this.noRoman = fNoRoman;
	}
	
	public void setfNoRuby(int fNoRuby) {
		this.noRuby = fNoRuby;
	}
	
	public void setnKinsoku(final int nKinsoku) {
		this.nKinsoku = nKinsoku;
	}
	
	public void setnTayoEM(final int nTayoEM) {
		this.nTayoEM = nTayoEM;
	}
	
	public void setnToji(final int nToji) {
		this.toji = nToji;
	}
	
	
	//-----------------------------------------------------------------------------
	// その他のメソッド
	//-----------------------------------------------------------------------------
	
	
	private void loadFromArray( final int[] array ){
		// Assigns fields in the order shared with toArray, incrementing i before each read so the
		// first value lands at index 0. An array shorter than 85 throws
		// ArrayIndexOutOfBoundsException after the earlier fields were already overwritten; extra
		// elements are ignored, and null throws NullPointerException.
		int i = -1;
		paperSizeH     = array[++i];
		paperSizeW     = array[++i];
		mihiraki       = array[++i];
		toji           = array[++i];
		textDir        = array[++i];
		danNum         = array[++i];
		noKanji        = array[++i];
		noKana         = array[++i];
		noRoman        = array[++i];
		noKjHashira    = array[++i];
		noKnHashira    = array[++i];
		noRoHashira    = array[++i];
		noNombre       = array[++i];
		noRuby         = array[++i];
		// Raw character sizes are taken as given, bypassing the point conversion in setCharSizeH
		// and setCharSizeW.
		charSizeHRaw   = array[++i];
		charSizeWRaw   = array[++i];
		charColor      = array[++i];
		// Pitches are loaded raw; the jikan offset that setJiOkuri applies is not applied here.
		jiOkuriRaw     = array[++i];
		gyoOkuriRaw    = array[++i];
		danKan         = array[++i];
		akiTop         = array[++i];
		akiBottom      = array[++i];
		akiLIn         = array[++i];
		akiROut        = array[++i];
		danCharMax     = array[++i];
		gyokan         = array[++i];
		jisuJiOkuri    = array[++i];
		jisuGyoOkuri   = array[++i];
		jisuDanKan     = array[++i];
		jisuAkiTop     = array[++i];
		jisuAkiBottom  = array[++i];
		jisuAkiLIn     = array[++i];
		jisuAkiROut    = array[++i];
		jisuIntHasNom  = array[++i];
		perCszHashira  = array[++i];
		perCszNombre   = array[++i];
		placeHashira   = array[++i];
		placeNombre    = array[++i];
		charNombre     = array[++i];
		cszHashira     = array[++i];
		cszNombre      = array[++i];
		cclrHashira    = array[++i];
		cclrNombre     = array[++i];
		intHasNom      = array[++i];
		hakiHeader     = array[++i];
		vakiHeader     = array[++i];
		hakiFooter     = array[++i];
		vakiFooter     = array[++i];
		jisuHakiHeader = array[++i];
		jisuVakiHeader = array[++i];
		jisuHakiFooter = array[++i];
		jisuVakiFooter = array[++i];
		nKinsoku       = array[++i];
		burasage       = array[++i];
		gyoParen       = array[++i];
		b4aki          = array[++i];
		ruby           = array[++i];
		rubyKata       = array[++i];
		rubyJustYoko   = array[++i];
		rubyJustTate   = array[++i];
		rubyKake       = array[++i];
		yosokuAki      = array[++i];
		choOnAki       = array[++i];
		kakkoAki       = array[++i];
		kindTayoAuto   = array[++i];
		jisuTayoAuto   = array[++i];
		compatMCBook   = array[++i];
		showHashira    = array[++i];
		turnRomanAuto  = array[++i];
		logicHyphen    = array[++i];
		kindGyoAlign   = array[++i];
		tentukiStartGyo= array[++i];
		tentuki        = array[++i];
		// jikan is loaded as stored, and the jiOkuriRaw loaded earlier is not adjusted for it.
		jikan          = array[++i];
		noAdjustBoxline = array[++i];
		keepCIDCode    = array[++i];
		nTayoEM        = array[++i];
		ligature       = array[++i];
		lang           = array[++i];
		vertRev        = array[++i];
		ignoreIndentByFloat = array[++i];
		correctCMap	   = array[++i];
		autoRepQuote   = array[++i];
		applyRubyFont  = array[++i];
		// The last index read is 84, which fixes the minimum array length at 85.
		noAdjustFloatingPos  = array[++i];
	}
	
	
	/**
	 * 保持している設定値を配列で返します。
	 * @return 設定値の配列
	 */
	public int[] toArray() {
		// Builds a new 85-element array on each call in the loadFromArray order, holding the raw
		// forms of character size and pitches, so changes to it do not reach this instance.
		return new int[]{
				paperSizeH,paperSizeW,mihiraki,toji,textDir,danNum,noKanji,noKana,noRoman,noKjHashira,noKnHashira,noRoHashira,noNombre,noRuby,
				charSizeHRaw,charSizeWRaw,charColor,jiOkuriRaw,gyoOkuriRaw,danKan,akiTop,akiBottom,akiLIn,akiROut,danCharMax,gyokan,jisuJiOkuri,
				jisuGyoOkuri,jisuDanKan,jisuAkiTop,jisuAkiBottom,jisuAkiLIn,jisuAkiROut,jisuIntHasNom,perCszHashira,perCszNombre,placeHashira,
				placeNombre,charNombre,cszHashira,cszNombre,cclrHashira,cclrNombre,intHasNom,hakiHeader,vakiHeader,hakiFooter,vakiFooter,
				jisuHakiHeader,jisuVakiHeader,jisuHakiFooter,jisuVakiFooter,nKinsoku,burasage,gyoParen,b4aki,ruby,rubyKata,rubyJustYoko,
				rubyJustTate,rubyKake,yosokuAki,choOnAki,kakkoAki,kindTayoAuto,jisuTayoAuto,compatMCBook,showHashira,turnRomanAuto,
				logicHyphen,kindGyoAlign,tentukiStartGyo,tentuki,jikan,noAdjustBoxline,keepCIDCode,nTayoEM,ligature,
				lang,	// 英語か日本語か
				vertRev,// 縦書き時の回転処理
				ignoreIndentByFloat,	// Floatingがページの先頭にあった場合に下げ量2mmを利用
				correctCMap,	// 辞書のCMapを修正するか
				autoRepQuote,	// 縦中横のダブルクォーテーションの扱い
				applyRubyFont,	// ルビの描画方法について切り替える。
				noAdjustFloatingPos // 隣接Floatingの配置を調整しない(1:調整しない 0:調整する)
		};
	}
	
	/**
	 * Delegates to Object, so the text shows the class name and hash code rather than any setting.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
	
}
