/*
 * Hands out one reusable int buffer for rasterizing, replacing it only when a larger size is asked
 * for.
 */
package jp.co.dalvozo.mecl;

public class SharedBuffer {

	private static SharedBuffer instance;

	private int rasterizeBuffer[] = null;

	public static SharedBuffer getInstance() {
		if (instance == null) {
			instance = new SharedBuffer();
		}
		return instance;
	}

	/**
	 * Asking for 100 then 50 returns the same 100-length array both times, with its old contents
	 * kept.
	 */
	public int[] getRasterizeBuffer(int pixels) {
		boolean flag = ((rasterizeBuffer == null) || (rasterizeBuffer.length < pixels));
		if (flag) {
			rasterizeBuffer = null;
			rasterizeBuffer = new int[pixels];
		}
		return rasterizeBuffer;
	}
}
