/*
 * Callback that reports the index of a newly selected page.
 */
package jp.co.dalvozo.viewer2;

public interface PageChangeListener {
	void onPageChanged(int position);
}
