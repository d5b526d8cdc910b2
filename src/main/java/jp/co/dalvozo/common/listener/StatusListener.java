/*
 * Callback notified with an integer status through onStatusChanged.
 */
package jp.co.dalvozo.common.listener;

public interface StatusListener {
    void onStatusChanged(int status);
}
