/*
 * Declares lifecycle, volume, pitch and speed controls for a speech engine.
 */
package jp.co.dalvozo.speech.engine;

public interface EngineControl {
    void release();

    void setVolume(int vol);

    void setPitchAndSpeed(int pitch, int speed);

    void isReady();

    void close();
}
