/*
 * Reads one line record of nine consecutive ints from a shared buffer into final fields, which the
 * getters expose for drawing.
 */
package jp.co.dalvozo.mecl;

/**
 * One underline or frame line of a composed sheet. A record is 9 ints: start x, start y, end x,
 * end y, width, style (1 solid, 2 double, 3 dashed, 4 dotted), RGB colour, draw order (1 behind
 * the text, 0 in front) and the text number it belongs to.
 */
public class SheetLineInfo {
	private final int startPosX;
	private final int startPosY;
	private final int endPosX;
	private final int endPosY;
	private final int lineWidth;
	private final int lineStyle;
	private final int lineColor;
	private final int drawOrder;
	private final int textNo;

	/**
	 * Reads buf[off] to buf[off + 8] in record order; a caller walking several records moves off
	 * by 9 each time, so the third record starts at off 18. A buffer that is too short throws
	 * ArrayIndexOutOfBoundsException.
	 */
	SheetLineInfo(int[] buf, int off) {
		int i = off;
		startPosX = buf[i++];
		startPosY = buf[i++];
		endPosX = buf[i++];
		endPosY = buf[i++];
		lineWidth = buf[i++];
		lineStyle = buf[i++];
		lineColor = buf[i++];
		drawOrder = buf[i++];
		textNo = buf[i++];
	}

	public int getStartPosX() {
		return startPosX;
	}

	public int getStartPosY() {
		return startPosY;
	}

	public int getEndPosX() {
		return endPosX;
	}

	public int getEndPosY() {
		return endPosY;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public int getLineColor() {
		return lineColor;
	}

	public int getDrawOrder() {
		return drawOrder;
	}
}
