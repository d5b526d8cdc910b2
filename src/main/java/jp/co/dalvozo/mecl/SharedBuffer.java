/*
 * Hands out one lazily created int array for reuse, replacing it only when a larger length is
 * requested; the returned array may be longer than asked and keeps earlier contents.
 */
package jp.co.dalvozo.mecl;

public class SharedBuffer {

    private static SharedBuffer instance = null;

    public static SharedBuffer getInstance() {
        if(instance == null) {
            instance = new SharedBuffer();
        }
        return instance;
    }

    private int[] rasterizeBuffer = null;

    public int[] getRasterizeBuffer(int length) {
        if(rasterizeBuffer == null || rasterizeBuffer.length < length) {
            rasterizeBuffer = null;
            rasterizeBuffer = new int[length];
        }
        return rasterizeBuffer;
    }

}
