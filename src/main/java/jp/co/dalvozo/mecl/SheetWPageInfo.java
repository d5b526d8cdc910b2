/*
 * Reads one W-page record: the text number comes from the int buffer at ioff, and the page and
 * label come from the string buffer at soff and soff + 1.
 */
package jp.co.dalvozo.mecl;

/**
 * One W-page link of a composed sheet. A record is 1 int (the text number) and 2 strings (the
 * linked page and its label).
 */
public class SheetWPageInfo {
	private final int textNo;
	private final String page;
	private final String label;

	SheetWPageInfo(int[] ib, int ioff, String[] sb, int soff) {
		textNo = ib[ioff];
		page = sb[soff];
		label = sb[soff + 1];
	}
}
