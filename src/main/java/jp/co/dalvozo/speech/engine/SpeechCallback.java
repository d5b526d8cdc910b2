/*
 * Single-method callback that SpeechController hands to each speech engine it creates.
 */
package jp.co.dalvozo.speech.engine;

public interface SpeechCallback {
	void onFinished() ;
}
