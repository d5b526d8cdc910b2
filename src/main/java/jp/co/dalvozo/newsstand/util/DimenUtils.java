/*
 * Dimension helpers: a scale ratio rounded to three decimals and a dp-to-pixel conversion.
 */
package jp.co.dalvozo.newsstand.util;

import android.content.Context;
import android.util.TypedValue;

public final class DimenUtils {
    /**
     * Computes resized / maxSize rounded to 0.001: ratio(300, 100) gives 333.33, which rounds to
     * 333 and yields 0.333.
     */
    static float ratio(float maxSize, float resized) {
        return (float) DimenUtils.roundFixed((resized / maxSize) * 1000) / 1000f;
    }

    @Deprecated
    private static int roundFixed(float f) {
        int x = 1024;
        // Rounds half away from zero by scaling by 1024, adding or subtracting 512 and truncating
        // on division, e.g. 2.5 gives 3072/1024 = 3 and -2.5 gives -3.
        int z = (f < 0f) ? (int) (f * x) - x / 2 : (int) (f * x) + x / 2;
        z /= x;
        return z;
    }

    public static int dpToPx(Context context, int dp) {
        // The float result is truncated, so 10dp at density 1.33 gives 13 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
