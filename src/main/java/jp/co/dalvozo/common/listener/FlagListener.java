/*
 * Callback notified with a new boolean value through onFlagChanged.
 */
package jp.co.dalvozo.common.listener;

public interface FlagListener {
    void onFlagChanged(boolean flag);
}
