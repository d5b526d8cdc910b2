/*
 * Resizes a bitmap by one factor built from DensityUtils.getScale for each side, keeping its
 * aspect ratio, and returns null when given null.
 */
package jp.co.dalvozo.common.support;

import android.graphics.Bitmap;

public final class BitmapUtils
{
    private static final String TAG = "i";

    private BitmapUtils() { }

    public static Bitmap scaleBitmap(Bitmap bitmap, int widthBits, int heightBits)
    {
        Bitmap scaledBitmap = null;

        if (null != bitmap)
        {
            float widthScale = DensityUtils.getScale(bitmap.getWidth(), widthBits);
            float heightScale = DensityUtils.getScale(bitmap.getHeight(), heightBits);

            // Using the smaller factor for both axes keeps the width-to-height ratio unchanged.
            float scale = Math.min(widthScale, heightScale);

            int scaledWidth = (int)(bitmap.getWidth() * scale);
            int scaledHeight = (int)(bitmap.getHeight() * scale);

            scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }

        return scaledBitmap;
    }
}
