/*
 * Callback notified with a new integer count through onCountChanged.
 */
package jp.co.dalvozo.common.listener;

public interface CountListener {
    void onCountChanged(int count);
}
