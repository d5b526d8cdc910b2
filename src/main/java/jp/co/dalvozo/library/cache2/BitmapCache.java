/*
 * Holds one shared instance that forwards stream, bitmap and layout loads to ContentLoader,
 * passing the same density value on every call. withDensity sets that value on the shared
 * instance, so it applies to every later caller, not just the one that set it. decodeScaled turns
 * a scale factor into a sample size, and combineBitmaps uses it to decode several images and paste
 * them side by side into one bitmap.
 */
package jp.co.dalvozo.library.cache2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.document.SpineInfo;
import jp.co.dalvozo.library.document.StringMap;
import jp.co.dalvozo.library.document.TileLayout;

public class BitmapCache {

    private static final String TAG = "b";

    /**
     * Stays 0 until withDensity runs, and every ContentLoader call here receives it as its second
     * argument.
     */
    private int density = 0;

    /**
     * The JVM creates INSTANCE the first time the holder class is touched, so getInstance and
     * withDensity share one lazily built object without locking.
     */
    private static class SingletonHolder {
        static final BitmapCache INSTANCE = new BitmapCache();
    }

    private BitmapCache() {
    }

    public static BitmapCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Mutates the shared instance rather than making a new one, so two callers with different
     * densities overwrite each other.
     */
    public static BitmapCache withDensity(int density) {
        SingletonHolder.INSTANCE.density = density;
        return SingletonHolder.INSTANCE;
    }

    public InputStream openStream(String path) {
        return ContentLoader.openStream(path, this.density);
    }

    private Bitmap decodeWithOptions(String path, BitmapFactory.Options decodeOpts) {
        return ContentLoader.decodeBitmap(path, this.density, decodeOpts);
    }

    /**
     * 画像ファイルから縮小ロードを実施します
     */
    public Bitmap decodeScaled(String path, float scale) {
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inJustDecodeBounds = false;
        // The sample size is the truncated reciprocal: scale 0.25 gives 4, 0.3 gives 3, and 2.0
        // gives 0, which the next line raises to 1.
        int value = (int) (1.0f / scale);
        decodeOpts.inSampleSize = value < 1 ? 1 : value;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        return decodeWithOptions(path, decodeOpts);
    }

    public Bitmap decodeSized(String path, int maxW, int maxH) {
        return ContentLoader.loadScaledBitmap(path, this.density, maxW, maxH);
    }

    /**
     * Returns null if any part fails to decode or if the combined area is not positive. Direction
     * 0 draws parts in array order from left to right, and any other value draws them in reverse.
     */
    public synchronized Bitmap combineBitmaps(String parentDir, String[] fileNames, float scale, int direction) {
        Bitmap result;
        int i;
        Bitmap[] parts = new Bitmap[fileNames.length];
        int totalW = 0;
        int maxH = 0;
        for (i = 0; i < fileNames.length; i++) {
            if (parentDir == null) {
                parts[i] = decodeScaled(fileNames[i], scale);
            } else {
                parts[i] = decodeScaled(FileUtils.joinPath(parentDir, fileNames[i]), scale);
            }
            // Recycles the parts already decoded before giving up, so a failed combine leaves no
            // live bitmaps behind.
            if (parts[i] == null) {
                for (int j = 0; j < i; j++) {
                    parts[j].recycle();
                }
                return null;
            }
            totalW += parts[i].getWidth();
            if (maxH < parts[i].getHeight()) {
                maxH = parts[i].getHeight();
            }
        }
        // Guards against a zero-sized result, for example when fileNames is empty and totalW stays
        // 0.
        if (totalW * maxH <= 0) {
            return null;
        }

        result = Bitmap.createBitmap(totalW, maxH, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(result);
        int cursor = 0;
        // With three parts and direction 1, i starts at 2 and steps down, so the last file lands
        // at x = 0.
        i = direction == 0 ? 0 : parts.length - 1;
        int step = direction == 0 ? 1 : -1;
        for (int count = 0; count < parts.length; count++) {
            if (parts[i] != null) {
                c.drawBitmap(parts[i], (float) cursor, 0.0f, null);
                cursor += parts[i].getWidth();
                // Each part is recycled right after it is drawn, so the caller only ever owns the
                // combined result.
                parts[i].recycle();
                parts[i] = null;
                i += step;
            }
        }
        return result;
    }

    public TileLayout loadLayout(String path) {
        return ContentLoader.loadSlices(path, this.density);
    }

    public SpineInfo loadLayoutIndex(String path) {
        return ContentLoader.loadSlideshow(path, this.density);
    }

    public StringMap loadLayoutData(String path) {
        return ContentLoader.loadStrings(path, this.density);
    }

    public Bitmap loadBitmap(String path) {
        return ContentLoader.loadBitmap(path, this.density);
    }
}
