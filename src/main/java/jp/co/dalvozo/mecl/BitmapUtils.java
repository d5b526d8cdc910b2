/*
 * Static helpers that turn memory failures in decoding and scaling into null results, pick a
 * power-of-two sample size for decoding, and test how close the heap is to its limit.
 */
package jp.co.dalvozo.mecl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers for sheet drawing. Decoding and scaling answer null instead of throwing when
 * memory runs out, so the callers can retry at a smaller size or skip the image.
 */
class BitmapUtils {

	static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
		try {
			// The true argument asks for filtered scaling; a zero or negative size raises
			// IllegalArgumentException, which also yields null.
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (OutOfMemoryError | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size.
	 */
	static int getBitmapSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		// Example: a 1000x800 source and a 300x200 request: 2 gives 500x400, both large enough,
		// while 4 gives 250x200 and 250 is below 300, so 2 is returned; a zero or negative request
		// keeps 1.
		while (reqWidth > 0 && reqHeight > 0
				&& srcWidth / (sampleSize * 2) >= reqWidth && srcHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * True when less than an eighth of the heap the VM may grow to is left.
	 */
	static boolean isLowMemory() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return runtime.maxMemory() - used < runtime.maxMemory() / 8;
	}
}
