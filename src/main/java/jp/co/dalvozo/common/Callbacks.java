/*
 * Groups the app's listener interfaces as nested types so a caller implements only the one it
 * needs; the outer class holds no state or behaviour. Each interface carries one kind of event:
 * page scroll, select and release, a view size, a loaded resource with an id and a string, a
 * selected text rect with coordinates, an index change, a loaded bitmap with its index, and
 * playback progress or a state change.
 */
package jp.co.dalvozo.common;

import android.graphics.Bitmap;

/**
 * コールバックインターフェースをまとめたクラスです.
 */
public class Callbacks
{
	/**
	 * ページ遷移が発生した際に呼び出されるコールバックインターフェースです.
	 */
	public static interface OnPageChangeListener {
		public void onPageScrolled(int isHorizontal);
		public void onPageSelected(int isSelected);
		public void onPageReleased(int isReleased);
	}

	/**
	 * サイズが変更された際に呼び出されるコールバックインターフェースです.
	 */
	public static interface OnSizeChangedListener {
		public void onSizeChanged(int width, int height);
	}

	/**
	 * リソースの読み込みを検知した際に呼び出されるコールバックインターフェースです.
	 */
	public static interface OnResourceListener {
		public void onResourceLoaded(int returnId, String returnStr);
	}

	/**
	 * テキスト選択の検知時に呼び出されるコールバックインターフェースです.
	 */
	public static interface OnTextSelectedListener {
		public void onTextSelected(String rect, int x, int y);
	}

	/**
	 * ページのインデックス変更を検知した際に呼び出されるコールバックインターフェースです.
	 */
	public static interface OnIndexListener {
		public void onIndexChanged(int index);
	}
	
	public static interface OnBitmapLoadedListener {
		public void onBitmapLoaded(int index, Bitmap bitmap);
	}
	
	/**
	 * 再生状態の変化を検知するためのコールバックインタフェースです.
	 */
	public interface OnPlaybackListener {
		public void onPlaybackProgress(int progress);
		public void onPlaybackStateChanged();
	}

}
