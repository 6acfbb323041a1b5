/*
 * Holds one audio element's position, size and playback flags, read once from a flat int array and
 * a string array and then exposed read-only through getters.
 */
package jp.co.dalvozo.mecl;

public class SheetAudioInfo {
	/**
	 * Ints consumed per record, so a caller walking a packed array of several audio entries
	 * advances its offset by 8 for each entry.
	 */
	public static final int INT_MEMBER_NUM		= 8;
	public static final int STRING_MEMBER_NUM	= 1;

	private final int textNo;
	private final int posX;
	private final int posY;
	private final int width;
	private final int height;
	private final boolean bControls;
	private final boolean bAutoplay;
	private final boolean bLoop;
	private final String pAudio;

	public
	SheetAudioInfo(int iarray[], int in, String sarray[], int sn) {
		int iIndex = in;
		textNo = iarray[iIndex++];
		posX = iarray[iIndex++];
		posY = iarray[iIndex++];
		width = iarray[iIndex++];
		height = iarray[iIndex++];
		// Flags arrive as ints; any nonzero value reads as true, not just 1.
		bControls = iarray[iIndex++] != 0;
		bAutoplay = iarray[iIndex++] != 0;
		bLoop = iarray[iIndex++] != 0;
		pAudio = sarray[sn];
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

	public String getpAudio() {
		return pAudio;
	}

	public boolean isbAutoplay() {
		return bAutoplay;
	}

	public boolean isbControls() {
		return bControls;
	}

	public boolean isbLoop() {
		return bLoop;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
