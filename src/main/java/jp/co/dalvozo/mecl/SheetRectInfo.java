/*
 * Reads one rectangle record: the base constructor takes the twelve box ints, then six rectangle
 * fields follow in order.
 */
package jp.co.dalvozo.mecl;

/**
 * One rectangle of a composed sheet. A record is 18 ints: the box (see SheetBoxInfo), line width,
 * line style (1 solid, 2 double, 3 dashed, 4 dotted), RGB line colour, rect type (the sides drawn:
 * 1 left, 2 top, 4 right, 8 bottom), draw order (1 behind the text, 0 in front) and the text
 * number it belongs to.
 */
public class SheetRectInfo extends SheetBoxInfo {
	private final int lineWidth;
	private final int lineStyle;
	private final int lineColor;
	private final int rectType;
	private final int drawOrder;
	private final int textNo;

	SheetRectInfo(int[] buf, int off) {
		super(buf, off);
		// Starts after the box: for a record at off 36, the line width is buf[48] and the text
		// number is buf[53], the record's eighteenth int.
		int i = off + INT_MEMBER_NUM;
		lineWidth = buf[i++];
		lineStyle = buf[i++];
		lineColor = buf[i++];
		rectType = buf[i++];
		drawOrder = buf[i++];
		textNo = buf[i++];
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

	public int getRectType() {
		return rectType;
	}

	public int getDrawOrder() {
		return drawOrder;
	}
}
