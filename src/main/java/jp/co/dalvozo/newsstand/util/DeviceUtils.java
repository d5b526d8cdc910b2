/*
 * Reads device facts: the external storage state mapped to numeric codes, display and screen sizes
 * in pixels, and tablet checks from the configuration's screen-layout size bucket.
 */
package jp.co.dalvozo.newsstand.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

public final class DeviceUtils {
    /**
     * Returns 0 for mounted and a distinct code from -1001 to -1008 for each listed state; any
     * other state string gives -1009. Every comparison ignores case.
     */
    public static int getExternalStorageStatus() {
        final String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return 0;
        } else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return -1001;
        } else if (state.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
            return -1002;
        } else if (state.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
            return -1003;
        } else if (state.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
            return -1004;
        } else if (state.equalsIgnoreCase("checking")) {
            return -1005;
        } else if (state.equalsIgnoreCase("nofs")) {
            return -1006;
        } else if (state.equalsIgnoreCase("unmountable")) {
            return -1007;
        } else if (state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
            return -1008;
        } else {
            return -1009;
        }
    }

    /**
     * Reads the size from the activity's window display, while getScreenSize reads the resource
     * display metrics and needs only a Context.
     */
    public static Point getDisplaySize(Activity activity) {
        Display disp = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        disp.getSize(displaySize);
        return displaySize;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);

        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * True for large and xlarge, and also for an undefined size bucket, because that value falls
     * to the default branch.
     */
    public static boolean isTablet(Context context) {
        switch (getScreenLayoutSize(context)) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return false;
            default:
                return true;
        }
    }

    /**
     * True only for xlarge or an undefined size bucket; large counts as a plain tablet here.
     */
    public static boolean isLargeTablet(Context context) {
        switch (getScreenLayoutSize(context)) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return false;
            default:
                return true;
        }
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        Resources res = context.getResources();
        return res.getDisplayMetrics();
    }

    private static int getScreenLayoutSize(Context context) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // The mask keeps only the size bits of screenLayout, dropping the other layout bits, so
        // the switch cases can match.
        return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
