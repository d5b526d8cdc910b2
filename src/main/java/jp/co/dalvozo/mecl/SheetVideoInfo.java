/*
 * Reads one video record from two parallel buffers, eleven ints at ioff and two strings at soff,
 * and keeps position, size and spread position for layout.
 */
package jp.co.dalvozo.mecl;

import java.util.Arrays;

/**
 * One video of a composed sheet. A record is 11 ints and 2 strings: text number, x, y, width,
 * height, spread position (1 = centre of a spread), anchor ID and four playback values the
 * drawing does not use; then the video file and its poster file.
 */
public class SheetVideoInfo {
	private final int textNo;
	private final int posX;
	private final int posY;
	private final int width;
	private final int height;
	private final int spreadPos;
	private final int anchorID;
	private final int[] playback;
	private final String videoFile;
	private final String posterFile;

	SheetVideoInfo(int[] ib, int ioff, String[] sb, int soff) {
		int i = ioff;
		textNo = ib[i++];
		posX = ib[i++];
		posY = ib[i++];
		width = ib[i++];
		height = ib[i++];
		spreadPos = ib[i++];
		anchorID = ib[i++];
		// After seven reads i is ioff + 7, so this copies the four playback ints ioff + 7 to ioff
		// + 10; for ioff 22 that is ib[29] to ib[32].
		playback = Arrays.copyOfRange(ib, i, ioff + 11);
		videoFile = sb[soff];
		posterFile = sb[soff + 1];
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getSpreadPos() {
		return spreadPos;
	}
}
