package jp.co.dalvozo.mecl;

/**
 * One rectangle of a composed sheet. A record is 18 ints: left, top, right, bottom, line width,
 * line style (1 solid, 2 double, 3 dashed, 4 dotted), RGB line colour, rect type (the sides drawn:
 * 1 left, 2 top, 4 right, 8 bottom), draw order (1 behind the text, 0 in front), the corner radii
 * x and y for left-top, right-top, left-bottom and right-bottom, and the text number it belongs
 * to.
 */
public class SheetRectInfo {
	private final int left;
	private final int top;
	private final int right;
	private final int bottom;
	private final int lineWidth;
	private final int lineStyle;
	private final int lineColor;
	private final int rectType;
	private final int drawOrder;
	private final int radiusLeftTopX;
	private final int radiusLeftTopY;
	private final int radiusRightTopX;
	private final int radiusRightTopY;
	private final int radiusLeftBottomX;
	private final int radiusLeftBottomY;
	private final int radiusRightBottomX;
	private final int radiusRightBottomY;
	private final int textNo;

	SheetRectInfo(int[] buf, int off) {
		int i = off;
		left = buf[i++];
		top = buf[i++];
		right = buf[i++];
		bottom = buf[i++];
		lineWidth = buf[i++];
		lineStyle = buf[i++];
		lineColor = buf[i++];
		rectType = buf[i++];
		drawOrder = buf[i++];
		radiusLeftTopX = buf[i++];
		radiusLeftTopY = buf[i++];
		radiusRightTopX = buf[i++];
		radiusRightTopY = buf[i++];
		radiusLeftBottomX = buf[i++];
		radiusLeftBottomY = buf[i++];
		radiusRightBottomX = buf[i++];
		radiusRightBottomY = buf[i++];
		textNo = buf[i++];
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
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

	public int getRadiusLeftTopX() {
		return radiusLeftTopX;
	}

	public int getRadiusLeftTopY() {
		return radiusLeftTopY;
	}

	public int getRadiusRightTopX() {
		return radiusRightTopX;
	}

	public int getRadiusRightTopY() {
		return radiusRightTopY;
	}

	public int getRadiusLeftBottomX() {
		return radiusLeftBottomX;
	}

	public int getRadiusLeftBottomY() {
		return radiusLeftBottomY;
	}

	public int getRadiusRightBottomX() {
		return radiusRightBottomX;
	}

	public int getRadiusRightBottomY() {
		return radiusRightBottomY;
	}
}
