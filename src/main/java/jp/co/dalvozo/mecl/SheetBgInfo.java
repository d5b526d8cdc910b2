package jp.co.dalvozo.mecl;

/**
 * One character or frame background of a composed sheet. A record is 15 ints: left, top, right,
 * bottom, RGB colour, alpha (0 to 1000), the corner radii x and y for left-top, right-top,
 * left-bottom and right-bottom, and the text number it belongs to.
 */
public class SheetBgInfo {
	private final int left;
	private final int top;
	private final int right;
	private final int bottom;
	private final int bgColor;
	private final int bgAlpha;
	private final int radiusLeftTopX;
	private final int radiusLeftTopY;
	private final int radiusRightTopX;
	private final int radiusRightTopY;
	private final int radiusLeftBottomX;
	private final int radiusLeftBottomY;
	private final int radiusRightBottomX;
	private final int radiusRightBottomY;
	private final int textNo;

	SheetBgInfo(int[] buf, int off) {
		int i = off;
		left = buf[i++];
		top = buf[i++];
		right = buf[i++];
		bottom = buf[i++];
		bgColor = buf[i++];
		bgAlpha = buf[i++];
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

	public int getBgColor() {
		return bgColor;
	}

	public int getBgAlpha() {
		return bgAlpha;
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
