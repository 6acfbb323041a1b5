/*
 * Describes one laid-out character, with its codes, position, size, colour, pitch, font number,
 * rotation, direction, anchor and several marker flags, decoded from 21 consecutive ints of a
 * packed array. Its fields are package-private and non-final. toArray writes them back in the same
 * order the constructor reads them, so the two lists and INT_MEMBER_NUM must stay in step.
 * isNormal tests the marker flags together, and toString prints every field by name.
 */
package jp.co.dalvozo.mecl;

public class SheetCharInfo {

	//アンカー属性
	/** 未対応 */
	public static final int ANCHOR_ATTR_NO_SUPPORT  = 0;
	/** ラベル */
	public static final int ANCHOR_ATTR_LABEL       = 1;
	/** HTTP */
	public static final int ANCHOR_ATTR_HTTP        = 2;
	/** E-Mail */
	public static final int ANCHOR_ATTR_EMAIL       = 3;
	/** 電話番号 */
	public static final int ANCHOR_ATTR_TEL         = 4;
	/** SMS(Short Message Service) */
	public static final int ANCHOR_ATTR_SMS         = 5;
	/** 音声再生 */
	public static final int ANCHOR_ATTR_AUDIO       = 6;
	/** 脚注 */
	public static final int ANCHOR_ATTR_NOTE        = 7;
	/** テキスト配置 */
	public static final int ANCHOR_ATTR_TEXT_POSITION = 101;

	/**
	 * Equals both the number of reads in the constructor and the length of the array toArray
	 * returns; change all three together.
	 */
	public static final int INT_MEMBER_NUM = 21;

	int uniCode;			// uniCode
	int cidCode;			// cidCode
	int textNo;				// TextNo
	int posX;				// orgX座標
	int posY;				// orgY座標
	int charSizeW;			// 文字(画像)幅
	int charSizeH;			// 文字(画像)高さ
	int color;				// 文字色
	int pitch;				// 文字ピッチ
	int bodyStart;			// BODY開始座標
	int fNo;
	int rotate;
	int textDir;
	int bRubyText;
	int bKentenText;
	int anchorID;
	int bNombre;
	int bHashira;
	int bCtrlChar;
	int bSetColorAnchor;
	int bOblique;

	/**
	 * Package-private, so records are built inside this package; each field takes the next slot
	 * from in onward, so the array needs at least in + 21 ints.
	 */
	SheetCharInfo(int iarray[], int in) {
		int iIndex = in;
		uniCode = iarray[iIndex++];
		cidCode = iarray[iIndex++];
		textNo = iarray[iIndex++];
		posX = iarray[iIndex++];
		posY = iarray[iIndex++];
		charSizeW = iarray[iIndex++];
		charSizeH = iarray[iIndex++];
		color = iarray[iIndex++];
		pitch = iarray[iIndex++];
		bodyStart = iarray[iIndex++];
		fNo = iarray[iIndex++];
		rotate = iarray[iIndex++];
		textDir = iarray[iIndex++];
		bRubyText = iarray[iIndex++];
		bKentenText = iarray[iIndex++];
		anchorID = iarray[iIndex++];
		bNombre = iarray[iIndex++];
		bHashira = iarray[iIndex++];
		bCtrlChar = iarray[iIndex++];
		bSetColorAnchor = iarray[iIndex++];
		bOblique = iarray[iIndex++];
	}

	/**
	 * Returns a new array in constructor order, so new SheetCharInfo(c.toArray(), 0) rebuilds a
	 * record with the same values.
	 */
	int[] toArray() {
		return new int[]{
			uniCode,
			cidCode,
			textNo,
			posX,
			posY,
			charSizeW,
			charSizeH,
			color,
			pitch,
			bodyStart,
			fNo,
			rotate,
			textDir,
			bRubyText,
			bKentenText,
			anchorID,
			bNombre,
			bHashira,
			bCtrlChar,
			bSetColorAnchor,
			bOblique,
		};
	}

	public int getAnchorID() {
		return anchorID;
	}

	public int getBodyStart() {
		return bodyStart;
	}

	public int getCharSizeH() {
		return charSizeH;
	}

	public int getCharSizeW() {
		return charSizeW;
	}

	public int getCidCode() {
		return cidCode;
	}

	public int getColor() {
		return color;
	}

	public int getPitch() {
		return pitch;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getRotate() {
		return rotate;
	}

	public int getTextDir() {
		return textDir;
	}

	public int getTextNo() {
		return textNo;
	}

	public int getUniCode() {
		return uniCode;
	}

	public int getbCtrlChar() {
		return bCtrlChar;
	}

	public int getbHashira() {
		return bHashira;
	}

	public int getbKentenText() {
		return bKentenText;
	}

	public int getbNombre() {
		return bNombre;
	}

	public int getbOblique() {
		return bOblique;
	}

	public int getbRubyText() {
		return bRubyText;
	}

	public int getbSetColorAnchor() {
		return bSetColorAnchor;
	}

	public int getfNo() {
		return fNo;
	}

	/**
	 * True when the ruby, kenten, nombre, hashira and control-character flags are all zero;
	 * anchorID, bSetColorAnchor and bOblique play no part. For example bRubyText = 1 makes it
	 * false whatever the other flags hold.
	 */
	public boolean isNormal() {
		return bRubyText == 0 && bKentenText == 0 && bNombre == 0 && bHashira == 0 && bCtrlChar == 0;
	}

	@Override
	public String toString() {
		return
		"{ " +
			"uniCode=" +            uniCode +
			", cidCode=" +          cidCode +
			", textNo=" +           textNo +
			", posX=" +             posX +
			", posY=" +             posY +
			", charSizeW=" +        charSizeW +
			", charSizeH=" +        charSizeH +
			", color=" +            color +
			", pitch=" +            pitch +
			", bodyStart=" +        bodyStart +
			", fNo=" +              fNo +
			", rotate=" +           rotate +
			", textDir=" +          textDir +
			", bRubyText=" +        bRubyText +
			", bKentenText=" +      bKentenText +
			", anchorID=" +         anchorID +
			", bNombre=" +          bNombre +
			", bHashira=" +         bHashira +
			", bCtrlChar=" +        bCtrlChar +
			", bSetColorAnchor=" +  bSetColorAnchor +
			", bOblique=" +         bOblique +
		" }";
	}
}
