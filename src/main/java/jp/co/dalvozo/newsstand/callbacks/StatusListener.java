/*
 * Declares listener callbacks for ready and close events, a text message, and a pairing with two
 * strings.
 */
package jp.co.dalvozo.newsstand.callbacks;

public interface StatusListener {
    void onReady();

    void onClose();

    void onMessage(String message);

    void onPair(String token, String revision);
}
