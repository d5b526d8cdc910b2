/*
 * Holds a single delay constant, and the private constructor prevents instances.
 */
package jp.co.dalvozo.viewer2;

/**
 * Timing constants of the page views.
 */
final class ViewerConfig {
	/**
	 * Milliseconds to wait before capturing the note layer's drawing cache, so that the layer
	 * added just before has been laid out.
	 */
	static final long REFRESH_DELAY = 100L;

	private ViewerConfig() {
	}
}
