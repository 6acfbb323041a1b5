/*
 * Holds one background box, made of a text number, edge coordinates, four corner radius pairs,
 * colour and alpha, read from 15 consecutive ints of a packed array and exposed through read-only
 * getters; SheetImgInfo.loadCapInfo builds these for caption text.
 */
package jp.co.dalvozo.mecl;

public class SheetBgInfo {
	/**
	 * Stride of one record: loadCapInfo sizes its buffer as count times this value and steps its
	 * offset by it, so it must equal the number of reads in the constructor.
	 */
	public static final int INT_MEMBER_NUM		= 15;

	private final int textNo;
	private final int left;
	private final int top;
	private final int right;
	private final int bottom;
	private final int radiusLeftTopX;
	private final int radiusLeftTopY;
	private final int radiusRightTopX;
	private final int radiusRightTopY;
	private final int radiusLeftBottomX;
	private final int radiusLeftBottomY;
	private final int radiusRightBottomX;
	private final int radiusRightBottomY;
	private final int bgColor;
	private final int bgAlpha;

	public
	SheetBgInfo(int iarray[], int in) {
		// Reads start at offset in and follow declaration order; for the second record of a
		// buffer, in is 15 and the last read is index 29, so the array must hold at least in + 15
		// ints.
		int iIndex = in;
		textNo = iarray[iIndex++];
		left = iarray[iIndex++];
		top = iarray[iIndex++];
		right = iarray[iIndex++];
		bottom = iarray[iIndex++];
		radiusLeftTopX = iarray[iIndex++];
		radiusLeftTopY = iarray[iIndex++];
		radiusRightTopX = iarray[iIndex++];
		radiusRightTopY = iarray[iIndex++];
		radiusLeftBottomX = iarray[iIndex++];
		radiusLeftBottomY = iarray[iIndex++];
		radiusRightBottomX = iarray[iIndex++];
		radiusRightBottomY = iarray[iIndex++];
		bgColor = iarray[iIndex++];
		bgAlpha = iarray[iIndex++];
	}

	public int getBgAlpha() {
		return bgAlpha;
	}

	public int getBgColor() {
		return bgColor;
	}

	public int getBottom() {
		return bottom;
	}

	public int getLeft() {
		return left;
	}

	public int getRadiusLeftBottomX() {
		return radiusLeftBottomX;
	}

	public int getRadiusLeftBottomY() {
		return radiusLeftBottomY;
	}

	public int getRadiusLeftTopX() {
		return radiusLeftTopX;
	}

	public int getRadiusLeftTopY() {
		return radiusLeftTopY;
	}

	public int getRadiusRightBottomX() {
		return radiusRightBottomX;
	}

	public int getRadiusRightBottomY() {
		return radiusRightBottomY;
	}

	public int getRadiusRightTopX() {
		return radiusRightTopX;
	}

	public int getRadiusRightTopY() {
		return radiusRightTopY;
	}

	public int getRight() {
		return right;
	}

	public int getTextNo() {
		return textNo;
	}

	public int getTop() {
		return top;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
