/*
 * Static checks of Build.VERSION.SDK_INT against fixed API levels, plus thin wrappers over view
 * calls.
 */
package jp.co.dalvozo.common.support;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * API level checks and the view calls whose form depends on the API level.
 */
public final class DeviceUtils
{
	private DeviceUtils()
	{
	}

	public static void setBackground(View view, Drawable background)
	{
		// ViewCompat picks the background call that the running API level supports.
		ViewCompat.setBackground(view, background);
	}

	public static boolean isNewApiLevel()
	{
		// Same test as isLollipopOrLater: API 21 and up.
		return isLollipopOrLater();
	}

	public static boolean isLollipopOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * From API 17 a WebView asks for a user gesture before it plays media.
	 */
	public static boolean needsAutoPlayWorkaround()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Before Honeycomb bitmap pixels live outside the Java heap and must be freed by recycle().
	 */
	public static boolean shouldRecycleBitmaps()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		observer.removeOnGlobalLayoutListener(listener);
	}
}
