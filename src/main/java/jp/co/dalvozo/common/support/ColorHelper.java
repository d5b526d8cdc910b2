/*
 * Converts and adjusts packed ARGB colours and applies tints. parseColor looks names up in a
 * lower-case name table before falling back to the platform parser, while darken and the contrast
 * check do plain colour arithmetic. The tint and background methods resolve colour or drawable
 * resource ids through ContextCompat and apply colours with SRC_IN, which keeps a shape's alpha
 * but replaces its colour. The only shared state is the name table, filled on the first parseColor
 * call.
 */
package jp.co.dalvozo.common.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageButton;

import java.util.HashMap;

import jp.co.dalvozo.library.R;

public class ColorHelper
{
	private static final String TAG = "c";

	/**
	 * Null until the first parseColor call fills it; every key is lower case, which is why lookups
	 * lower-case their input.
	 */
	private static HashMap<String, Integer> colorNames;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ColorHelper()
	{
		// hide constructor
	}

	/**
	 * colorToHSV drops alpha and HSVToColor(float[]) returns an opaque colour, so a translucent
	 * input comes back fully opaque.
	 */
	public static int darken(int colour)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		// hsv[2] runs from 0 to 1, so halving it keeps hue and saturation: pure red 255,0,0 has
		// value 1.0, becomes 0.5, and comes back as a dark red of about 128,0,0; black stays
		// black.
		hsv[2] *= 0.5f; // value component
		colour = Color.HSVToColor(hsv);
		return colour;
	}

	/**
	 * Returns a packed ARGB int; a null str throws NullPointerException at toLowerCase before any
	 * lookup.
	 */
	public static int parseColor(String str)
	{
		// The table is filled only on the first call, and later calls reuse it.
		if (colorNames == null)
		{
			colorNames = new HashMap<String, Integer>();

			// transparent is stored as white with zero alpha, not as the int 0.
			colorNames.put("transparent", Color.argb(0, 255, 255, 255));
			colorNames.put("black", Color.argb(255, 0, 0, 0));
			colorNames.put("silver", Color.argb(255, 192, 192, 192));
			colorNames.put("gray", Color.argb(255, 128, 128, 128));
			colorNames.put("white", Color.argb(255, 255, 255, 255));
			colorNames.put("maroon", Color.argb(255, 128, 0, 0));
			colorNames.put("red", Color.argb(255, 255, 0, 0));
			colorNames.put("purple", Color.argb(255, 128, 0, 128));
			colorNames.put("fuchsia", Color.argb(255, 255, 0, 255));
			colorNames.put("green", Color.argb(255, 0, 128, 0));
			colorNames.put("lime", Color.argb(255, 0, 255, 0));
			colorNames.put("olive", Color.argb(255, 128, 128, 0));
			colorNames.put("yellow", Color.argb(255, 255, 255, 0));
			colorNames.put("navy", Color.argb(255, 0, 0, 128));
			colorNames.put("blue", Color.argb(255, 0, 0, 255));
			colorNames.put("teal", Color.argb(255, 0, 128, 128));
			colorNames.put("aqua", Color.argb(255, 0, 255, 255));

			// This list repeats several earlier names such as aqua, black and blue with the same
			// values, so those puts replace equal ints; gray and grey spellings both map to one
			// colour.
			colorNames.put("aliceblue", Color.argb(255, 240, 248, 255));
			colorNames.put("antiquewhite", Color.argb(255, 250, 235, 215));
			colorNames.put("aqua", Color.argb(255, 0, 255, 255));
			colorNames.put("aquamarine", Color.argb(255, 127, 255, 212));
			colorNames.put("azure", Color.argb(255, 240, 255, 255));
			colorNames.put("beige", Color.argb(255, 245, 245, 220));
			colorNames.put("bisque", Color.argb(255, 255, 228, 196));
			colorNames.put("black", Color.argb(255, 0, 0, 0));
			colorNames.put("blanchedalmond", Color.argb(255, 255, 235, 205));
			colorNames.put("blue", Color.argb(255, 0, 0, 255));
			colorNames.put("blueviolet", Color.argb(255, 138, 43, 226));
			colorNames.put("brown", Color.argb(255, 165, 42, 42));
			colorNames.put("burlywood", Color.argb(255, 222, 184, 135));
			colorNames.put("cadetblue", Color.argb(255, 95, 158, 160));
			colorNames.put("chartreuse", Color.argb(255, 127, 255, 0));
			colorNames.put("chocolate", Color.argb(255, 210, 105, 30));
			colorNames.put("coral", Color.argb(255, 255, 127, 80));
			colorNames.put("cornflowerblue", Color.argb(255, 100, 149, 237));
			colorNames.put("cornsilk", Color.argb(255, 255, 248, 220));
			colorNames.put("crimson", Color.argb(255, 220, 20, 60));
			colorNames.put("cyan", Color.argb(255, 0, 255, 255));
			colorNames.put("darkblue", Color.argb(255, 0, 0, 139));
			colorNames.put("darkcyan", Color.argb(255, 0, 139, 139));
			colorNames.put("darkgoldenrod", Color.argb(255, 184, 134, 11));
			colorNames.put("darkgray", Color.argb(255, 169, 169, 169));
			colorNames.put("darkgreen", Color.argb(255, 0, 100, 0));
			colorNames.put("darkgrey", Color.argb(255, 169, 169, 169));
			colorNames.put("darkkhaki", Color.argb(255, 189, 183, 107));
			colorNames.put("darkmagenta", Color.argb(255, 139, 0, 139));
			colorNames.put("darkolivegreen", Color.argb(255, 85, 107, 47));
			colorNames.put("darkorange", Color.argb(255, 255, 140, 0));
			colorNames.put("darkorchid", Color.argb(255, 153, 50, 204));
			colorNames.put("darkred", Color.argb(255, 139, 0, 0));
			colorNames.put("darksalmon", Color.argb(255, 233, 150, 122));
			colorNames.put("darkseagreen", Color.argb(255, 143, 188, 143));
			colorNames.put("darkslateblue", Color.argb(255, 72, 61, 139));
			colorNames.put("darkslategray", Color.argb(255, 47, 79, 79));
			colorNames.put("darkslategrey", Color.argb(255, 47, 79, 79));
			colorNames.put("darkturquoise", Color.argb(255, 0, 206, 209));
			colorNames.put("darkviolet", Color.argb(255, 148, 0, 211));
			colorNames.put("deeppink", Color.argb(255, 255, 20, 147));
			colorNames.put("deepskyblue", Color.argb(255, 0, 191, 255));
			colorNames.put("dimgray", Color.argb(255, 105, 105, 105));
			colorNames.put("dimgrey", Color.argb(255, 105, 105, 105));
			colorNames.put("dodgerblue", Color.argb(255, 30, 144, 255));
			colorNames.put("firebrick", Color.argb(255, 178, 34, 34));
			colorNames.put("floralwhite", Color.argb(255, 255, 250, 240));
			colorNames.put("forestgreen", Color.argb(255, 34, 139, 34));
			colorNames.put("fuchsia", Color.argb(255, 255, 0, 255));
			colorNames.put("gainsboro", Color.argb(255, 220, 220, 220));
			colorNames.put("ghostwhite", Color.argb(255, 248, 248, 255));
			colorNames.put("gold", Color.argb(255, 255, 215, 0));
			colorNames.put("goldenrod", Color.argb(255, 218, 165, 32));
			colorNames.put("gray", Color.argb(255, 128, 128, 128));
			colorNames.put("green", Color.argb(255, 0, 128, 0));
			colorNames.put("greenyellow", Color.argb(255, 173, 255, 47));
			colorNames.put("grey", Color.argb(255, 128, 128, 128));
			colorNames.put("honeydew", Color.argb(255, 240, 255, 240));
			colorNames.put("hotpink", Color.argb(255, 255, 105, 180));
			colorNames.put("indianred", Color.argb(255, 205, 92, 92));
			colorNames.put("indigo", Color.argb(255, 75, 0, 130));
			colorNames.put("ivory", Color.argb(255, 255, 255, 240));
			colorNames.put("khaki", Color.argb(255, 240, 230, 140));
			colorNames.put("lavender", Color.argb(255, 230, 230, 250));
			colorNames.put("lavenderblush", Color.argb(255, 255, 240, 245));
			colorNames.put("lawngreen", Color.argb(255, 124, 252, 0));
			colorNames.put("lemonchiffon", Color.argb(255, 255, 250, 205));
			colorNames.put("lightblue", Color.argb(255, 173, 216, 230));
			colorNames.put("lightcoral", Color.argb(255, 240, 128, 128));
			colorNames.put("lightcyan", Color.argb(255, 224, 255, 255));
			colorNames.put("lightgoldenrodyellow", Color.argb(255, 250, 250, 210));
			colorNames.put("lightgray", Color.argb(255, 211, 211, 211));
			colorNames.put("lightgreen", Color.argb(255, 144, 238, 144));
			colorNames.put("lightgrey", Color.argb(255, 211, 211, 211));
			colorNames.put("lightpink", Color.argb(255, 255, 182, 193));
			colorNames.put("lightsalmon", Color.argb(255, 255, 160, 122));
			colorNames.put("lightseagreen", Color.argb(255, 32, 178, 170));
			colorNames.put("lightskyblue", Color.argb(255, 135, 206, 250));
			colorNames.put("lightslategray", Color.argb(255, 119, 136, 153));
			colorNames.put("lightslategrey", Color.argb(255, 119, 136, 153));
			colorNames.put("lightsteelblue", Color.argb(255, 176, 196, 222));
			colorNames.put("lightyellow", Color.argb(255, 255, 255, 224));
			colorNames.put("lime", Color.argb(255, 0, 255, 0));
			colorNames.put("limegreen", Color.argb(255, 50, 205, 50));
			colorNames.put("linen", Color.argb(255, 250, 240, 230));
			colorNames.put("magenta", Color.argb(255, 255, 0, 255));
			colorNames.put("maroon", Color.argb(255, 128, 0, 0));
			colorNames.put("mediumaquamarine", Color.argb(255, 102, 205, 170));
			colorNames.put("mediumblue", Color.argb(255, 0, 0, 205));
			colorNames.put("mediumorchid", Color.argb(255, 186, 85, 211));
			colorNames.put("mediumpurple", Color.argb(255, 147, 112, 219));
			colorNames.put("mediumseagreen", Color.argb(255, 60, 179, 113));
			colorNames.put("mediumslateblue", Color.argb(255, 123, 104, 238));
			colorNames.put("mediumspringgreen", Color.argb(255, 0, 250, 154));
			colorNames.put("mediumturquoise", Color.argb(255, 72, 209, 204));
			colorNames.put("mediumvioletred", Color.argb(255, 199, 21, 133));
			colorNames.put("midnightblue", Color.argb(255, 25, 25, 112));
			colorNames.put("mintcream", Color.argb(255, 245, 255, 250));
			colorNames.put("mistyrose", Color.argb(255, 255, 228, 225));
			colorNames.put("moccasin", Color.argb(255, 255, 228, 181));
			colorNames.put("navajowhite", Color.argb(255, 255, 222, 173));
			colorNames.put("navy", Color.argb(255, 0, 0, 128));
			colorNames.put("oldlace", Color.argb(255, 253, 245, 230));
			colorNames.put("olive", Color.argb(255, 128, 128, 0));
			colorNames.put("olivedrab", Color.argb(255, 107, 142, 35));
			colorNames.put("orange", Color.argb(255, 255, 165, 0));
			colorNames.put("orangered", Color.argb(255, 255, 69, 0));
			colorNames.put("orchid", Color.argb(255, 218, 112, 214));
			colorNames.put("palegoldenrod", Color.argb(255, 238, 232, 170));
			colorNames.put("palegreen", Color.argb(255, 152, 251, 152));
			colorNames.put("paleturquoise", Color.argb(255, 175, 238, 238));
			colorNames.put("palevioletred", Color.argb(255, 219, 112, 147));
			colorNames.put("papayawhip", Color.argb(255, 255, 239, 213));
			colorNames.put("peachpuff", Color.argb(255, 255, 218, 185));
			colorNames.put("peru", Color.argb(255, 205, 133, 63));
			colorNames.put("pink", Color.argb(255, 255, 192, 203));
			colorNames.put("plum", Color.argb(255, 221, 160, 221));
			colorNames.put("powderblue", Color.argb(255, 176, 224, 230));
			colorNames.put("purple", Color.argb(255, 128, 0, 128));
			colorNames.put("red", Color.argb(255, 255, 0, 0));
			colorNames.put("rosybrown", Color.argb(255, 188, 143, 143));
			colorNames.put("royalblue", Color.argb(255, 65, 105, 225));
			colorNames.put("saddlebrown", Color.argb(255, 139, 69, 19));
			colorNames.put("salmon", Color.argb(255, 250, 128, 114));
			colorNames.put("sandybrown", Color.argb(255, 244, 164, 96));
			colorNames.put("seagreen", Color.argb(255, 46, 139, 87));
			colorNames.put("seashell", Color.argb(255, 255, 245, 238));
			colorNames.put("sienna", Color.argb(255, 160, 82, 45));
			colorNames.put("silver", Color.argb(255, 192, 192, 192));
			colorNames.put("skyblue", Color.argb(255, 135, 206, 235));
			colorNames.put("slateblue", Color.argb(255, 106, 90, 205));
			colorNames.put("slategray", Color.argb(255, 112, 128, 144));
			colorNames.put("slategrey", Color.argb(255, 112, 128, 144));
			colorNames.put("snow", Color.argb(255, 255, 250, 250));
			colorNames.put("springgreen", Color.argb(255, 0, 255, 127));
			colorNames.put("steelblue", Color.argb(255, 70, 130, 180));
			colorNames.put("tan", Color.argb(255, 210, 180, 140));
			colorNames.put("teal", Color.argb(255, 0, 128, 128));
			colorNames.put("thistle", Color.argb(255, 216, 191, 216));
			colorNames.put("tomato", Color.argb(255, 255, 99, 71));
			colorNames.put("turquoise", Color.argb(255, 64, 224, 208));
			colorNames.put("violet", Color.argb(255, 238, 130, 238));
			colorNames.put("wheat", Color.argb(255, 245, 222, 179));
			colorNames.put("white", Color.argb(255, 255, 255, 255));
			colorNames.put("whitesmoke", Color.argb(255, 245, 245, 245));
			colorNames.put("yellow", Color.argb(255, 255, 255, 0));
			colorNames.put("yellowgreen", Color.argb(255, 154, 205, 50));
		}

		// Lower-casing lets "Navy" and "NAVY" hit the table; the fallback below still gets the
		// original string.
		Integer c = colorNames.get(str.toLowerCase());

		if (c == null)
		{
			// Anything not in the table, such as "#ff8000" or "#80ff8000", goes to
			// Color.parseColor, which throws IllegalArgumentException on text it cannot read.
			return Color.parseColor(str);
		}

		return c;
	}

	/**
	 * Each call creates a new filter; with SRC_IN it paints every opaque pixel grey while
	 * transparent pixels stay transparent.
	 */
	public static ColorFilter createGreyColorFilter(Context c)
	{
		return new PorterDuffColorFilter(ContextCompat.getColor(c, R.color.mrsw_grey400), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * d is a drawable resource id; the loaded drawable is tinted in place with the primary colour
	 * and then returned.
	 */
	public static Drawable tintDrawable(Context c, int d)
	{
		Drawable s = ContextCompat.getDrawable(c, d);
		tintPrimary(c, s);
		return s;
	}

	/**
	 * d is a drawable resource id and col a colour resource id, both resolved through
	 * ContextCompat; an ARGB value passed as col would be looked up as a resource id and fail with
	 * Resources.NotFoundException if no such id exists.
	 */
	public static Drawable tintDrawableWith(Context c, int d, int col)
	{
		Drawable s = ContextCompat.getDrawable(c, d);
		// The filter is set on the drawable object itself, so it stays on that object wherever it
		// is drawn.
		s.setColorFilter(ContextCompat.getColor(c, col), PorterDuff.Mode.SRC_IN);
		return s;
	}

	/**
	 * Changes d in place and returns nothing; tintDrawable relies on this.
	 */
	public static void tintPrimary(Context c, Drawable d)
	{
		d.setColorFilter(ContextCompat.getColor(c, R.color.mrsw_colorPrimary), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * col is a colour resource id, not an ARGB value.
	 */
	public static void tintDrawableColor(Context c, Drawable d, int col)
	{
		d.setColorFilter(ContextCompat.getColor(c, col), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * on picks the active colour and off the normal colour.
	 */
	public static void tintDrawableState(Context c, Drawable d, boolean on)
	{
		d.setColorFilter(ContextCompat.getColor(c, on ? R.color.mrsw_active : R.color.mrsw_normal), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ImageView.setColorFilter tints the button's image content, not its background.
	 */
	public static void tintButtonPrimary(Context c, ImageButton b)
	{
		b.setColorFilter(ContextCompat.getColor(c, R.color.mrsw_colorPrimary), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * col is a colour resource id, not an ARGB value.
	 */
	public static void tintButton(Context c, ImageButton b, int col)
	{
		b.setColorFilter(ContextCompat.getColor(c, col), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Same active or normal choice as tintDrawableState, applied to the button's image.
	 */
	public static void tintButtonState(Context c, ImageButton b, boolean on)
	{
		b.setColorFilter(ContextCompat.getColor(c, on ? R.color.mrsw_active : R.color.mrsw_normal), PorterDuff.Mode.SRC_IN);
	}

	// contrast ratio of the relative luminances above 4.5
	public static boolean isContrastSufficient(int col1, int col2)
	{
		// Each channel from 0 to 255 is converted to linear light before weighting, so l1 and l2
		// are relative luminances running from 0 for black to 1 for white; alpha is ignored.
		float l1 = luminance(linearize(Color.red(col1)), linearize(Color.green(col1)), linearize(Color.blue(col1)));
		float l2 = luminance(linearize(Color.red(col2)), linearize(Color.green(col2)), linearize(Color.blue(col2)));
		// The 0.05 terms keep the ratio finite when one colour is black, and max over min makes
		// the argument order irrelevant. Black against white gives 1.05 / 0.05 = 21, which passes;
		// a ratio of exactly 4.5 fails because the test is strict.
		return ((Math.max(l1, l2) + 0.05f) / (Math.min(l1, l2) + 0.05f) > 4.5);
	}

	/**
	 * The three weights sum to 1 and weigh green most, so inputs in 0..1 give a result in 0..1.
	 */
	private static float luminance(float r, float g, float b)
	{
		return 0.2126f * r + 0.7152f * g + 0.0722f * b;
	}

	/**
	 * Below the 0.03928 threshold the curve is linear, above it a 2.4 power. Channel 10 gives
	 * 0.0392, just under the threshold, so 0.0392 / 12.92 ≈ 0.0030; channel 128 gives 0.502, so
	 * ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
	 */
	private static float linearize(int value)
	{
		float x = value / 255f;
		x = (x > 0.03928f) ? (float) Math.pow(((x + 0.055f) / 1.055f), 2.4f) : (x / 12.92f);
		return x;
	}

	/**
	 * on picks the passive colour instead of the active one used by tintButtonState.
	 */
	public static void tintButtonPassive(Context c, ImageButton b, boolean on)
	{
		b.setColorFilter(ContextCompat.getColor(c, on ? R.color.mrsw_passive : R.color.mrsw_normal), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Resource id 0 clears the background, so a button that is not editable shows none.
	 */
	public static void setEditBackground(Context c, ImageButton b, boolean editable)
	{
		b.setBackgroundResource(editable ? R.drawable.mrsw_edit_background_selected_editable : 0);
	}
}
