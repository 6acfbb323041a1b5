package jp.co.dalvozo.mecl;

/**
 * 文字範囲に指定する色
 */

public class RangeColor {
	/** 開始文字位置 */
	public int mStart = 0;
	/** 終了文字位置 */
	public int mEnd = 0;
	/** 指定色 */
	public int mColor = 0;
}
