/*
 * Declares the release, stop and toggle operations that MoviePlayerView implements.
 */
package jp.co.dalvozo.viewer2;

interface PlaybackControl {
	
	void release();
	
	boolean stop();
	
	boolean togglePlayback();
}
