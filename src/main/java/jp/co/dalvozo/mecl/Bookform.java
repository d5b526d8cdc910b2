/*
 * Holds its own int array of at least LENGTH entries, so every named index exists even when a
 * shorter or null array is passed in; each getter and setter reads or writes one slot, and toArray
 * hands back a copy.
 */
package jp.co.dalvozo.mecl;

/**
 * The engine's book form (text direction, ruby, character size, pitches and colour) as the int
 * array that MeCL.loadMccBookform reads and updateBookform writes back. Sizes are in tenths.
 * Entries past the named ones are kept unchanged.
 */
public class Bookform {
	static final int TEXT_DIR = 0;
	static final int RUBY = 1;
	static final int CHAR_SIZE_W = 2;
	static final int CHAR_SIZE_H = 3;
	static final int JI_OKURI = 4;
	static final int GYO_OKURI = 5;
	static final int CHAR_COLOR = 6;
	static final int LENGTH = 7;

	private final int[] values;

	public Bookform(int[] values) {
		// Example: a 5-entry input gives 7 slots with the last two zero, and a 10-entry input
		// keeps all 10.
		this.values = new int[Math.max(LENGTH, values != null ? values.length : 0)];
		if (values != null) {
			System.arraycopy(values, 0, this.values, 0, values.length);
		}
	}

	public int[] toArray() {
		// A clone, so changes to the returned array do not reach this form, and later setter calls
		// do not reach an array already handed out.
		return values.clone();
	}

	public int getTextDir() {
		return values[TEXT_DIR];
	}

	public void setTextDir(int textDir) {
		values[TEXT_DIR] = textDir;
	}

	public int getbRuby() {
		return values[RUBY];
	}

	public void setbRuby(int ruby) {
		values[RUBY] = ruby;
	}

	public void setCharSizeW(int charSizeW) {
		values[CHAR_SIZE_W] = charSizeW;
	}

	public int getCharSizeH() {
		return values[CHAR_SIZE_H];
	}

	public void setCharSizeH(int charSizeH) {
		values[CHAR_SIZE_H] = charSizeH;
	}

	public int getJiOkuri() {
		return values[JI_OKURI];
	}

	public void setJiOkuri(int jiOkuri) {
		values[JI_OKURI] = jiOkuri;
	}

	public int getGyoOkuri() {
		return values[GYO_OKURI];
	}

	public void setGyoOkuri(int gyoOkuri) {
		values[GYO_OKURI] = gyoOkuri;
	}

	public int getCharColor() {
		return values[CHAR_COLOR];
	}

	public void setCharColor(int charColor) {
		values[CHAR_COLOR] = charColor;
	}
}
