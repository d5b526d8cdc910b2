/*
 * Immutable snapshot of a player's position, whether it is playing and whether it is fullscreen.
 * All three are fixed at construction with no setters, and toString prints them in that order.
 */
package jp.co.dalvozo.common.model.content;

public class PlaybackState {
	private int playPosition;
	private boolean isPlaying;
	private boolean isFullscreen;

	/**
	 * The values are stored as given, with no range check on playPosition.
	 */
	public PlaybackState(int playPosition, boolean isPlaying, boolean isFullscreen) {
		this.playPosition = playPosition;
		this.isPlaying = isPlaying;
		this.isFullscreen = isFullscreen;
	}
	
	public boolean isFullscreen() {
		return isFullscreen;
	}
	
	public int getPlayPosition() {
		return playPosition;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("{ ");
		sb.append("playPosition=").append(playPosition);
		sb.append(", ");
		sb.append("isPlaying=").append(isPlaying);
		sb.append(", ");
		sb.append("isFullscreen=").append(isFullscreen);
		sb.append(" }");

		return sb.toString();
	}

}
