/*
 * Package-private fields with no constructor, so all three start at zero.
 */
package jp.co.dalvozo.mecl;

/**
 * A colour for the text numbers mStart to mEnd, both inclusive. mColor is RGB.
 */
public class RangeColor {
	int mStart;
	int mEnd;
	int mColor;
}
