/*
 * Immutable value of one ad's display settings, set once in the constructor and read through
 * getters.
 */
package jp.co.dalvozo.common.model;

import java.io.Serializable;

/**
 * The ad that the viewer shows over a page (ReaderPageView.AdView): its URL, its size in dp and
 * how many seconds it stays. ViewerState holds it; a built instance is valid.
 */
public class CompleteSink implements Serializable {
	/**
	 * Final, and set true by the only constructor.
	 */
	private final boolean valid;
	/**
	 * A count of seconds; DensityUtils.parseDelay turns such a count into a millisecond delay.
	 */
	private final int displayTime;
	private final int width;
	private final int height;
	private final String url;

	public CompleteSink(int displayTime, int width, int height, String url) {
		this.valid = true;
		this.displayTime = displayTime;
		this.width = width;
		this.height = height;
		this.url = url;
	}

	public boolean isValid() {
		return valid;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}
}
