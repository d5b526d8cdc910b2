/*
 * Stateless float and int arithmetic for screen units and times; only dpToPx reads the device,
 * through the context's display density.
 */
package jp.co.dalvozo.common.support;

import android.content.Context;

/**
 * Unit conversions used by the page views and media controllers: dp to pixels, view to content
 * coordinates, scale ratios, and seconds (seek bar progress) to milliseconds.
 */
public final class DensityUtils
{
	private DensityUtils()
	{
	}

	public static int dpToPx(Context context, float dp)
	{
		// Rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Moves cur toward target by the given fraction of the remaining distance.
	 */
	public static float approach(float cur, float target, float rate)
	{
		// Example: cur 0, target 100 and rate 0.2 give 20. A rate of 1 lands on the target, and a
		// rate of 0 stays put.
		return cur + (target - cur) * rate;
	}

	public static float distance(float x1, float y1, float x2, float y2)
	{
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The factor that scales size to target.
	 */
	public static float scaleFactor(int size, int target)
	{
		// Float division, so a size of 0 gives infinity rather than an exception, or NaN when
		// target is also 0.
		return (float) target / size;
	}

	public static float getScale(int src, int dst)
	{
		return scaleFactor(src, dst);
	}

	/**
	 * Inverse of the drawing transform (content * scale - scroll).
	 */
	public static int toContentCoordinate(float v, float scroll, float scale)
	{
		// Example: v 100, scroll 50 and scale 2 give 75. The cast truncates toward zero.
		return (int) ((v + scroll) / scale);
	}

	public static float square(float v)
	{
		return v * v;
	}

	public static int toMillis(int seconds)
	{
		// Int arithmetic: values above 2,147,483 seconds overflow. parseDelay avoids this by
		// multiplying as long.
		return seconds * 1000;
	}

	public static int toProgress(int millis)
	{
		// Truncates, so 1999 ms gives 1.
		return millis / 1000;
	}

	public static int millisToProgress(int millis)
	{
		return toProgress(millis);
	}

	public static int progressToMillis(int progress)
	{
		return toMillis(progress);
	}

	/**
	 * An ad's display time in seconds, as a delay in milliseconds.
	 */
	public static long parseDelay(int seconds)
	{
		return seconds * 1000L;
	}
}
