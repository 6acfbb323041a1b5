/*
 * Wraps Android bitmap allocation and decoding so that an OutOfMemoryError is caught, printed and
 * turned into a null return, while a shared static flag records that it happened. The scaled
 * decoders make two passes: they read the image bounds first, derive a sample size from them with
 * getBitmapSampleSize, then decode again with that size. createScaledBitmap resizes in software by
 * averaging blocks of source pixels into each destination pixel.
 */
package jp.co.dalvozo.mecl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap関連に便利な機能を提供します。
 *
 */
public class BitmapUtils {
	/**
	 * Shared by every caller; each catch block below sets it to true and nothing in this class
	 * sets it back to false.
	 */
	private static boolean lowMemory = false;
	
	/**
	 * Returns null instead of throwing when allocation runs out of memory, so callers must check
	 * the result.
	 */
	public static Bitmap createBitmap(final int width, final int height, final Bitmap.Config config) {
		Bitmap bitmap;
		
		try {
			bitmap = Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			
			bitmap = null;
			lowMemory = true;
		}
		
		return bitmap;
	}
	
	public static Bitmap createBitmap(final Bitmap source) {
		Bitmap bitmap;
		
		try {
			bitmap = Bitmap.createBitmap(source);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			
			bitmap = null;
			lowMemory = true;
		}
		
		return bitmap;
	}
	
	/**
	 * Each destination pixel averages the source block from x*srcWidth/dstWidth to
	 * (x+1)*srcWidth/dstWidth-1; for srcWidth 10 and dstWidth 4 the columns are 0-1, 2-4, 5-6 and
	 * 7-9. Returns null if the destination cannot be allocated.
	 */
	public static Bitmap createScaledBitmap(final Bitmap src, final int dstWidth, final int dstHeight) {
		Bitmap dst = createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		
		if (dst != null) {
			final int srcWidth = src.getWidth();
			final int srcHeight = src.getHeight();
			final int[] srcPixels = new int[srcWidth * srcHeight];
			final int[] dstPixels = new int[dstWidth * dstHeight];
			
			int count;
			int color;
			int alpha, red, green, blue;
			int srcX0, srcX1, srcY0, srcY1;
			
			int x, y, srcX, srcY;
			
			src.getPixels(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
			// Loads the destination's current pixels so that a pixel whose block contributes
			// nothing keeps its existing value.
			dst.getPixels(dstPixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);
			
			for (y=0; y<dstHeight; y++) {
				for (x=0; x<dstWidth; x++) {
					srcX0 = (x + 0) * srcWidth / dstWidth;
					srcX1 = (x + 1) * srcWidth / dstWidth - 1;
					
					// When enlarging, the end can fall below the start, e.g. srcWidth 2, dstWidth
					// 4, x 0 gives 0 and -1; clamping makes the block a single source pixel.
					if (srcX1 < srcX0) {
						srcX1 = srcX0;
					}
					
					srcY0 = (y + 0) * srcHeight / dstHeight;
					srcY1 = (y + 1) * srcHeight / dstHeight - 1;
					
					if (srcY1 < srcY0) {
						srcY1 = srcY0;
					}
					
					count = alpha = red = green = blue = 0;
					
					for (srcY=srcY0; srcY<=srcY1; srcY++) {
						if (srcY < 0 || srcHeight <= srcY) {
							continue;
						}
						
						for (srcX=srcX0; srcX<=srcX1; srcX++) {
							if (srcX < 0 || srcWidth <= srcX) {
								continue;
							}
								
							color = srcPixels[srcY * srcWidth + srcX];
							
							// The unsigned shift keeps alpha in 0..255 instead of sign-extending
							// the top byte.
							alpha += color >>> 24;
							red += (color >> 16) & 0xFF;
							green += (color >> 8) & 0xFF;
							blue += color & 0xFF;
							
							++count;
						}
					}
					
					if (count > 0) {
						// Integer division truncates each channel mean; red values 255 and 0
						// average to 127.
						color = (alpha / count) << 24 | (red / count) << 16 | (green / count) << 8 | (blue / count);
						dstPixels[y * dstWidth + x] = color;
					}
				}
			}
			
			// getPixels filled a separate array, so the results reach the bitmap only through this
			// call.
			dst.setPixels(dstPixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);
		}
		
		return dst;
	}
	
	public static Bitmap decodeByteArray(final byte[] data, final int offset, final int length) {
		return decodeByteArray(data, offset, length, null);
	}
	
	public static Bitmap decodeByteArray(final byte[] data, final int offset, final int length, final BitmapFactory.Options opts) {
		Bitmap bitmap;
		
		try {
			bitmap = BitmapFactory.decodeByteArray(data, offset, length, opts);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			
			bitmap = null;
			lowMemory = true;
		}
		
		return bitmap;
	}
	
	public static Bitmap decodeResource(final Resources res, final int id) {
		return decodeResource(res, id, null);
	}
	
	public static Bitmap decodeResource(final Resources res, final int id, final BitmapFactory.Options opts) {
		Bitmap bitmap;
		
		try {
			bitmap = BitmapFactory.decodeResource(res, id, opts);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			
			bitmap = null;
			lowMemory = true;
		}
		
		return bitmap;
	}
	
	/**
	 * Width or height 0 returns null before any decode, which also keeps the divisor in
	 * getBitmapSampleSize nonzero. The first pass, with inJustDecodeBounds, only fills outWidth
	 * and outHeight and its return value is ignored; the RGB_565 preference stays set for the
	 * second pass.
	 */
	public static Bitmap decodeScaledByteArray(final byte[] data, final int offset, final int length, final int width, final int height) {
		if (width == 0 || height == 0) {
			return null;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		decodeByteArray(data, offset, length, opts);
		
		opts.inJustDecodeBounds = false;
		
		// Both requested sides become the larger one, so 3000x2000 with a request of 800x600 gives
		// max 800 and a sample size of max(3, 2) = 3.
		final int max = Math.max(width, height);
		opts.inSampleSize = getBitmapSampleSize(opts.outWidth, opts.outHeight, max, max);
		
		return decodeByteArray(data, offset, length, opts);
	}
	
	/**
	 * Same two-pass sequence as decodeScaledByteArray, reading the bounds from a resource instead.
	 */
	public static Bitmap decodeScaledResource(final Resources res, final int id, final int width, final int height) {
		if (width == 0 || height == 0) {
			return null;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		decodeResource(res, id, opts);
		
		opts.inJustDecodeBounds = false;
		
		final int max = Math.max(width, height);
		opts.inSampleSize = getBitmapSampleSize(opts.outWidth, opts.outHeight, max, max);
		
		return decodeResource(res, id, opts);
	}
	
	/**
	 * Integer division floors each ratio, so the decoded image may stay larger than requested.
	 * With the 2048 cap a 4000x3000 image requested at 5000 gives max(1, 1) = 1, and an image
	 * smaller than the request gives 0, raised to 1. Both requested sizes must be nonzero.
	 */
	public static int getBitmapSampleSize(final int imageWidth, final int imageHeight, final int reqWidth, final int reqHeight) {
		// 要求サイズは最大2048pxに制限する
		final int width = Math.min(reqWidth, 2048);
		final int height = Math.min(reqHeight, 2048);
		
		final int sampleSize = Math.max(imageWidth / width, imageHeight / height);
		
		return sampleSize < 1 ? 1 : sampleSize;
	}
	
	public static boolean isLowMemory() {
		return lowMemory;
	}
}
