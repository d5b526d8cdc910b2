/*
 * Plain mutable holder of two ints that start at zero until set, with no checks on the values
 * stored.
 */
package jp.co.dalvozo.mecl;

/**
 * Text direction and ruby setting last applied to the book form, kept so that a change can be
 * told apart from the current value.
 */
public class MeCLParams {
	private int direction;
	private int ruby;

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getRuby() {
		return ruby;
	}

	public void setRuby(int ruby) {
		this.ruby = ruby;
	}
}
