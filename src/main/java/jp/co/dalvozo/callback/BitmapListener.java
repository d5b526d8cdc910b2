/*
 * Callback that receives a loaded bitmap together with its index.
 */
package jp.co.dalvozo.callback;

import android.graphics.Bitmap;

public interface BitmapListener {
	public void onImageLoaded(int index, Bitmap bitmap);
}
