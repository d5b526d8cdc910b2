/*
 * Holds the twelve ints that rectangle and background records both start with, read in a fixed
 * order from an int buffer at a given offset; subclasses call this constructor first and then read
 * their own fields from off + INT_MEMBER_NUM.
 */
package jp.co.dalvozo.mecl;

/**
 * The box that a rectangle or a background record of a composed sheet starts with: 12 ints, left,
 * top, right, bottom and the corner radii x and y for left-top, right-top, left-bottom and
 * right-bottom.
 */
abstract class SheetBoxInfo {
	/**
	 * Length of the box part of a record; subclasses use it to find where their own fields start,
	 * so it must match the twelve reads in the constructor.
	 */
	static final int INT_MEMBER_NUM = 12;

	private final int left;
	private final int top;
	private final int right;
	private final int bottom;
	private final int radiusLeftTopX;
	private final int radiusLeftTopY;
	private final int radiusRightTopX;
	private final int radiusRightTopY;
	private final int radiusLeftBottomX;
	private final int radiusLeftBottomY;
	private final int radiusRightBottomX;
	private final int radiusRightBottomY;

	/**
	 * Reads buf[off] through buf[off + 11]; an offset less than 12 from the end of the buffer
	 * throws ArrayIndexOutOfBoundsException.
	 */
	SheetBoxInfo(int[] buf, int off) {
		int i = off;
		left = buf[i++];
		top = buf[i++];
		right = buf[i++];
		bottom = buf[i++];
		radiusLeftTopX = buf[i++];
		radiusLeftTopY = buf[i++];
		radiusRightTopX = buf[i++];
		radiusRightTopY = buf[i++];
		radiusLeftBottomX = buf[i++];
		radiusLeftBottomY = buf[i++];
		radiusRightBottomX = buf[i++];
		radiusRightBottomY = buf[i++];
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
