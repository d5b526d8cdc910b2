/*
 * Builds Glide requests for cover thumbnails through GlideHelper, each cached on disk with
 * DiskCacheStrategy.ALL, keyed also by a caller signature so a new signature loads again, and
 * showing thumbnail_default until the image arrives. All sizes are fixed in the constructor:
 * maxSize from a tablet or phone dimension, sampleSize and targetSize from the screen and grid
 * column counts. The drawable and bitmap loaders skip animation on API 21 and later and otherwise
 * cap the size at maxSize, while the sized loader always uses the size it is given.
 */
package jp.co.dalvozo.newsstand.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.co.dalvozo.newsstand.network.AppRequestBuilder;
import jp.co.dalvozo.newsstand.network.GlideHelper;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * Loads cover thumbnails via Glide with a default placeholder image.
 */
public class ThumbnailLoader {

    private final Context context;
    private final int maxSize;
    private final int sampleSize;
    private final int targetSize;

    public ThumbnailLoader(Context ctx) {
        context = ctx;

        Resources r = context.getResources();
        // Tablets use image_cover_max_size, other devices image_cover_max_size_small.
        if (DeviceUtils.isTablet(context.getApplicationContext())) {
            maxSize = r.getDimensionPixelSize(R.dimen.image_cover_max_size);
        } else {
            maxSize = r.getDimensionPixelSize(R.dimen.image_cover_max_size_small);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // width is always the longer screen side and height the shorter, whatever the current
        // orientation.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The column count is computed with the two sides in each order, for the landscape and the
        // portrait grid.
        int landCols = LayoutUtils.getColumnCount(height, width);
        int portCols = LayoutUtils.getColumnCount(width, height);
        // The larger per-column width wins, with integer division: 1080x1920 with landCols 3 and
        // portCols 5 gives max(360, 384) = 384.
        sampleSize = Math.max(height / landCols, width / portCols);
        // Height is kept at 43:30 of the width, multiplying before dividing: 384 * 43 = 16512, and
        // 16512 / 30 = 550 after truncation.
        targetSize = (sampleSize * 43) / 30;
    }

    private static boolean supportsTransition() {
        // API level 21 is the threshold for the two request variants below.
        return 21 <= Build.VERSION.SDK_INT;
    }

    public AppRequestBuilder<Drawable> loadThumbnailDrawable(String url, String signature) {
        AppRequestBuilder<Drawable> builder = GlideHelper.getRequestManager(context)
                .load(url)
                .setDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .setSignature(new com.bumptech.glide.signature.ObjectKey(signature))
                .setPlaceholder(R.drawable.thumbnail_default);

        // On API 21 and later no size override is set; below that the request is scaled down to a
        // maxSize square with the default animation.
        if (supportsTransition()) {
            return builder.setDontAnimate();
        }
        return builder.setOverrideSize(maxSize, maxSize);
    }

    public AppRequestBuilder<Drawable> loadThumbnailDrawableSized(
            String url, String signature, int width, int height) {
        AppRequestBuilder<Drawable> builder = GlideHelper.getRequestManager(context)
                .load(url)
                .setDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .setSignature(new com.bumptech.glide.signature.ObjectKey(signature))
                .setPlaceholder(R.drawable.thumbnail_default);

        // The given width and height are applied on every API level, with no animation change.
        return builder.setOverrideSize(width, height);
    }

    public void showThumbnail(String url, String signature, ImageView target) {
        loadThumbnailDrawable(url, signature).into(target);
    }

    public AppRequestBuilder<Bitmap> loadThumbnailBitmap(String url, String signature) {
        // asBitmap comes before load so the request yields a Bitmap instead of a Drawable.
        AppRequestBuilder<Bitmap> builder = GlideHelper.getRequestManager(context)
                .asBitmap()
                .load(url)
                .setDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .setSignature(new com.bumptech.glide.signature.ObjectKey(signature))
                .setPlaceholder(R.drawable.thumbnail_default);

        if (supportsTransition()) {
            return builder.setDontAnimate();
        }
        return builder.setOverrideSize(maxSize, maxSize);
    }

    public void showScaledThumbnail(String url, String signature, ImageView target) {
        // Uses the constructor's cell width and 43:30 height, for example 384 by 550.
        loadThumbnailDrawableSized(url, signature, sampleSize, targetSize).into(target);
    }
}
