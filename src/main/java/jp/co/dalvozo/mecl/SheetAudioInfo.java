/*
 * Copies one record out of shared int and String buffers at the given offsets.
 */
package jp.co.dalvozo.mecl;

import java.util.Arrays;

/**
 * One sound of a composed sheet. A record is 8 ints (text number, x, y, width, height, anchor ID
 * and two playback values) and the sound file.
 */
public class SheetAudioInfo {
	private final int[] values;
	private final String audioFile;

	SheetAudioInfo(int[] ib, int ioff, String[] sb, int soff) {
		// copyOfRange pads with zeros when fewer than 8 ints follow ioff, and throws when ioff is
		// past the end.
		values = Arrays.copyOfRange(ib, ioff, ioff + 8);
		audioFile = sb[soff];
	}
}
