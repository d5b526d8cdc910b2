/*
 * Reads one background record out of a shared int buffer: the base constructor takes the box part,
 * then colour, alpha and text number follow at off + 12.
 */
package jp.co.dalvozo.mecl;

/**
 * One character or frame background of a composed sheet. A record is 15 ints: the box (see
 * SheetBoxInfo), RGB colour, alpha (0 to 1000) and the text number it belongs to.
 */
public class SheetBgInfo extends SheetBoxInfo {
	private final int bgColor;
	private final int bgAlpha;
	private final int textNo;

	SheetBgInfo(int[] buf, int off) {
		super(buf, off);
		int i = off + INT_MEMBER_NUM;
		bgColor = buf[i++];
		bgAlpha = buf[i++];
		textNo = buf[i++];
	}

	public int getBgColor() {
		return bgColor;
	}

	public int getBgAlpha() {
		return bgAlpha;
	}
}
