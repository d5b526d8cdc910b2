/*
 * Adds nothing beyond the page-change callback it inherits.
 */
package jp.co.dalvozo.viewer2;

public interface PageTurnListener extends PageChangeListener {
	
}
