/*
 * Holds one gaiji glyph's position, size, colour, anchor and image file name, decoded from 8
 * packed ints plus one string. It keeps the MeCL it came from so it can later ask that object for
 * an anchor-based colour and for the image bytes. Unlike the other sheet records here, its fields
 * have setters and may change after construction.
 */
package jp.co.dalvozo.mecl;

public class SheetGaijiInfo {
	public static final int INT_MEMBER_NUM		= 8;
	public static final int STRING_MEMBER_NUM	= 1;

	/**
	 * Used by getColorByAnchorID and getGaijiImgFile after construction; it is the one final
	 * field.
	 */
	private final MeCL mecl;
	private int textNo;
	private int posX;
	private int posY;
	private int width;
	private int height;
	private int color;
	private int anchorID;
	private int bSetColorAnchor;
	private String pImgFile;

	public
	SheetGaijiInfo(MeCL mecl, int iarray[], int in, String sarray[], int sn) {
		this.mecl = mecl;
		int iIndex = in;
		textNo = iarray[iIndex++];
		posX = iarray[iIndex++];
		posY = iarray[iIndex++];
		width = iarray[iIndex++];
		height = iarray[iIndex++];
		color = iarray[iIndex++];
		anchorID = iarray[iIndex++];
		bSetColorAnchor = iarray[iIndex++];
		pImgFile = sarray[sn];
	}

	public int getAnchorID() {
		return anchorID;
	}

	public int getColor() {
		return color;
	}

	/**
	 * A nonzero bSetColorAnchor returns the stored colour unchanged; zero lets MeCL derive the
	 * colour from color and anchorID.
	 */
	public int getColorByAnchorID() {
		if (bSetColorAnchor != 0)
			return color;
		return mecl.getColorByAnchorID(color, anchorID);
	}

	/**
	 * Two calls: the first, with a null buffer, gives the length used to size the array, and the
	 * second fills it; a non-positive result from either call returns null.
	 */
	public byte[] getGaijiImgFile() {
		int ret = mecl.getGaijiImage(mecl.getDataSource(), pImgFile, null);
		if (ret <= 0)
			return null;
		byte data[] = new byte[ret];
		ret = mecl.getGaijiImage(mecl.getDataSource(), pImgFile, data);
		if (ret <= 0)
			return null;
		return data;
	}

	public int getHeight() {
		return height;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getTextNo() {
		return textNo;
	}

	public int getWidth() {
		return width;
	}

	public int getbSetColorAnchor() {
		return bSetColorAnchor;
	}

	public String getpImgFile() {
		return pImgFile;
	}

	public void setAnchorID(int anchorID) {
		this.anchorID = anchorID;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setPosX(int posX) {
		this.posX = posX;
	}

	public void setPosY(int posY) {
		this.posY = posY;
	}

	public void setTextNo(int textNo) {
		this.textNo = textNo;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setbSetColorAnchor(int bSetColorAnchor) {
		this.bSetColorAnchor = bSetColorAnchor;
	}

	public void setpImgFile(String pImgFile) {
		this.pImgFile = pImgFile;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
