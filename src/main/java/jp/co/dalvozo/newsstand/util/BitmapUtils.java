/*
 * Scales a bitmap proportionally to about maxWidth wide, with filtering: 200x300 to width 100
 * gives ratio 0.5 and 100x150. A null bitmap yields null, and a larger maxWidth scales up.
 */
package jp.co.dalvozo.newsstand.util;

import android.graphics.Bitmap;

public final class BitmapUtils {
    public static Bitmap scaleToWidth(Bitmap bitmap, int maxWidth) {
        if (bitmap != null) {
            float ratio = DimenUtils.ratio(bitmap.getWidth(), maxWidth);

            return Bitmap.createScaledBitmap(bitmap,
                    (int) ((float) bitmap.getWidth() * ratio),
                    (int) ((float) bitmap.getHeight() * ratio),
                    true);
        } else {
            return null;
        }
    }
}
