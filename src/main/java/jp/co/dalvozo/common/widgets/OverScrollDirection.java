/*
 * Axis along which OverScrollLayout measures the drag and moves its view.
 */
package jp.co.dalvozo.common.widgets;

public enum OverScrollDirection {
	Horizontal,
	Vertical
}
