/*
 * Callback notified with a single string through onTextChanged.
 */
package jp.co.dalvozo.common.listener;

public interface TextListener {
    void onTextChanged(String name);
}
