package jp.co.dalvozo.mecl;

/**
 * リンクに関する情報を保持するクラスです。<br>
 * 本クラスのオブジェクトを取得しない場合、本クラスは使用しません。
 */
public class AnchorInfo {
	//-------------------------------------------------------------------------
	//  位置の定数
	//-------------------------------------------------------------------------
	public static final int	TEXT_POSITION	= 101;	/** リンクテキストの位置を定義します。※現在は未使用 */
	
	//-------------------------------------------------------------------------
	//  種類の定数
	//-------------------------------------------------------------------------
	public static final int	NO_SUPPORT		= 0;	/** サポートしていないプロトコルです。 */
	/**
	 * Link types are stored as plain ints; the values 0 to 9 are what getAttrType reports back to
	 * callers.
	 */
	public static final int	LABEL			= 1;	/** 内部リンクです。 */
	public static final int	HTTP			= 2;	/** webへのリンクです。 */
	public static final int	EMAIL			= 3;	/** Emailアプリケーションへのリンクです。 */
	public static final int	TEL				= 4;	/** 電話アプリケーションへのリンクです。 */
	public static final int	SMS				= 5;	/** Smsアプリケーションへのリンクです。 */
	public static final int	AUDIO			= 6;	/** オーディオコンテンツへのリンクです。 */
	public static final int	NOTE			= 7;	/** ノートコンテンツへのリンクです。 */
	public static final int	MOVIE			= 8;	/** ムービーコンテンツへのリンクです。 */
	public static final int	ALTINFO			= 9;	/** 本文コンテンツへのリンクです。 */
	
	/** アンカー情報の格納用配列の有効な要素数です。 */
	public static final int ANCHOR_INFO_MEMBER_NUM = 3;
	
	/** アンカーのテキストです。 */
	private final String	attrText;
	
	/** アンカー種類です。 */
	private final int		attrType;
	
	/** アンカーの位置です。 */
	private final int		textPos;
	
	/**
	 * このクラスのインスタンスを新規作成します。
	 * 本クラスのオブジェクトを取得しない場合、本クラスは使用しません。
	 * @param attrText リンクテキスト
	 * @param attrType リンクのプロトコル種類
	 * @param textPos リンクテキストの位置 ※現在は未使用
	 */
	public AnchorInfo(final String attrText, final int attrType, final int textPos) {
		// No range check is done, so attrType may hold a value outside NO_SUPPORT through ALTINFO
		// and is stored as given.
		this.attrText = attrText;
		this.attrType = attrType;
		this.textPos = textPos;
	}
	
	/**
	 * このクラスのインスタンスを新規作成します。
	 * @param attrText リンクテキスト
	 * @param attr リンクの種類<code>[0]</code> とリンクテキストの位置<code>[1]</code>
	 */
	public AnchorInfo(final String attrText, final int[] attr) {
		// The array must hold at least two elements: index 0 is the link type and index 1 is the
		// text position. A shorter array throws ArrayIndexOutOfBoundsException, and any extra
		// elements are ignored.
		this(attrText, attr[0], attr[1]);
	}
	
	//-------------------------------------------------------------------------
	//  getter
	//-------------------------------------------------------------------------
	

	/**
	 * リンクテキストを返します。
	 * @return リンクテキスト
	 */
	public String getAttrText() {
		return attrText;
	}

	/**
	 * リンクの種類を返します。<br>
	 * 設定可能な値は本クラスの種類の定数 {@link #NO_SUPPORT} から {@link #ALTINFO} までを渡します。
	 * @return リンクの種類
	 */
	public int getAttrType() {
		return attrType;
	}

	/**
	 * リンクの位置を返します。<br>
	 * 設定可能な値は本クラスの種類の定数 {@link #TEXT_POSITION} です。
	 * ※現在は未使用
	 * @return リンクの位置
	 */
	@Deprecated
	public int getTextPos() {
		// This returns the stored position unchanged; the constructor accepts any int here, not
		// only TEXT_POSITION.
		return textPos;
	}
}
