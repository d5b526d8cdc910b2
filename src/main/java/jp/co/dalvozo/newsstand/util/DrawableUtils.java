/*
 * Tints drawables with a color resource using SRC_IN, which keeps the drawable's alpha shape and
 * replaces its colors.
 */
package jp.co.dalvozo.newsstand.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

public class DrawableUtils {
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawable, @ColorRes int color) {
        // mutate gives this drawable its own state, so the filter does not reach other drawables
        // loaded from the same resource, which share constant state.
        Drawable d = ContextCompat.getDrawable(context, drawable).mutate();
        d.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static void tintDrawable(Context context, Drawable drawable, @ColorRes int color) {
        // Tints the passed drawable in place and returns nothing, so callers keep using their own
        // reference.
        drawable.mutate().setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
    }
}
