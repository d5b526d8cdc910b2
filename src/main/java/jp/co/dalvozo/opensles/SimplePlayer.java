/*
 * Playback contract with positions in milliseconds and rates as floats; OpenSLESPlayer implements
 * it over native OpenSL ES.
 */
package jp.co.dalvozo.opensles;

public interface SimplePlayer {
    interface OnCompletionListener {
        void onCompletion(SimplePlayer player);
    }

    interface OnErrorListener {
        /**
         * OpenSLESPlayer calls this on its Handler thread and ignores the boolean result.
         */
        boolean onError(SimplePlayer player, int what, int extra);
    }

    int getCurrentPosition();

    int getDuration();

    float getMaxPlaybackRate();

    float getMinPlaybackRate();

    float getPlaybackRate();

    boolean isPlaying();

    void pause();

    void prepare();

    void release();

    void reset();

    void seekTo(int msec);

    void setDataSource(String path);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setPlaybackRate(float rate);

    void start();
}
