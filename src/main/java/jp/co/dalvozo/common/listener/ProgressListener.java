/*
 * Callback pair: onProgress reports an index, onResult adds count and message.
 */
package jp.co.dalvozo.common.listener;

public interface ProgressListener {
    void onProgress(int index);

    void onResult(int index, int count, String message);
}
