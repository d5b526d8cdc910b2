/*
 * Static helpers that read the screen's size, density and layout class from an Activity or
 * Context, map rectangles into scaled and scrolled coordinates, and build absolutely positioned
 * FrameLayout parameters. The density and size queries build on each other: isSmallLowDensity
 * calls isLargeScreen, which reads getScreenLayoutSize, and getDensityDpi, which reads the
 * DisplayMetrics from getDisplayMetrics2. No state is kept, so each call reads the current
 * configuration.
 */
package jp.co.dalvozo.common.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;

public final class DisplayUtils
{
    private static final String TAG = "l";

    private DisplayUtils() { }

    private static DisplayMetrics getDisplayMetrics2(Context context)
    {
    	Resources resources = context.getResources();
    	return resources.getDisplayMetrics();
    }

    public static int getDensityDpi(Context context)
    {
        return getDisplayMetrics2(context).densityDpi;
    }

    public static Point getDisplaySize(Activity activity)
    {
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);

    	return size;
    }

    public static FrameLayout.LayoutParams createLayoutParams(int x, int y,
    		int width, int height)
    {
    	FrameLayout.LayoutParams params =
    			new FrameLayout.LayoutParams(width, height);
    	// Anchoring to the top-left corner makes the left and top margins act as absolute x and y
    	// positions inside the FrameLayout.
    	params.gravity = Gravity.TOP | Gravity.LEFT;
    	params.leftMargin = x;
    	params.topMargin = y;

    	return params;
    }

    /**
     * Scales each edge and rounds it to the nearest pixel, then shifts by the scroll amount; for
     * example rect (10,20,30,40), scale 1.5 and scroll (5,0) give (15,30,45,60) and then
     * (10,30,40,60).
     */
    public static void scaleRect(Rect dest, Rect rect, float scale, int scrollX, int scrollY)
    {
    	dest.set(
    			Math.round(rect.left * scale),
    			Math.round(rect.top * scale),
    			Math.round(rect.right * scale),
    			Math.round(rect.bottom * scale));
    	dest.offset(-scrollX, -scrollY);
    }

    /**
     * Same mapping as the Rect version, but fractional edges are kept instead of rounded.
     */
    public static void scaleRect(RectF dest, Rect rect, float scale, int scrollX, int scrollY)
    {
    	dest.set(
    			rect.left * scale,
    			rect.top * scale,
    			rect.right * scale,
    			rect.bottom * scale);
    	dest.offset(-scrollX, -scrollY);
    }

    public static boolean isGreater(int x, int y)
    {
    	return x > y;
    }

    public static boolean isLandscape(Configuration newConfig)
    {
    	return (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Edges are compared inclusively, so rectangles that only touch count as intersecting: a rect
     * with right 10 against left 10 returns true.
     */
    public static boolean intersects(Rect rect, int left, int top, int right,
    		int bottom)
    {
    	return (rect.left <= right) && (rect.right >= left) &&
    			(rect.top <= bottom) && (rect.bottom >= top);
    }

    public static boolean intersects(Rect rect1, Rect rect2)
    {
    	return (rect1.left <= rect2.right) && (rect1.right >= rect2.left) &&
    			(rect1.top <= rect2.bottom) && (rect1.bottom >= rect2.top);
    }

    public static int getScreenLayoutSize(Context context)
    {
    	return context.getResources().getConfiguration().screenLayout &
    			Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Small or normal screens give NORMAL in portrait and LARGE otherwise; every other size,
     * undefined included, gives LARGE in portrait and XLARGE otherwise, so the initial UNDEFINED
     * value is never returned.
     */
    public static int getScreenSizeClass(Configuration newConfig)
    {
    	int screenSizeClass = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
    	switch (newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenSizeClass = Configuration.SCREENLAYOUT_SIZE_NORMAL;
			} else {
				screenSizeClass = Configuration.SCREENLAYOUT_SIZE_LARGE;
			}
			break;
		default:
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenSizeClass = Configuration.SCREENLAYOUT_SIZE_LARGE;
			} else {
				screenSizeClass = Configuration.SCREENLAYOUT_SIZE_XLARGE;
			}
			break;
		}

    	return screenSizeClass;
    }

    public static Rect getDisplayRect(Activity activity)
    {
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	Point size = new Point();

    	display.getSize(size);
    	return new Rect(0, 0, size.x, size.y);
    }

    public static Point getDisplaySize(Context context)
    {
		DisplayMetrics displayMetrics = getDisplayMetrics2(context);

		return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static int getStatusBarHeight(Context context)
    {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);

        return result;
    }

    /**
     * True for any layout size other than small or normal, including undefined.
     */
    public static boolean isLargeScreen(Context context)
    {
        boolean isLargeScreen = false;

        switch (getScreenLayoutSize(context))
        {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            break;

        default:
            isLargeScreen = true;
            break;
        }

        return isLargeScreen;
    }

    /**
     * True only when the screen is small or normal and the density is at most DENSITY_HIGH (240
     * dpi).
     */
    public static boolean isSmallLowDensity(Context context)
    {
        boolean isSmallLowDensity = false;

        if (!isLargeScreen(context))
        {
            if (getDensityDpi(context) <= DisplayMetrics.DENSITY_HIGH)
            {
                isSmallLowDensity = true;
            }
        }

        return isSmallLowDensity;
    }
}
