/*
 * buildSwatches turns the colour array into rows of five swatches. Each swatch is given the
 * listener and whether it matches the selected colour. setColors and setOnColorSelectedListener
 * both rebuild, because each swatch keeps the listener it was made with.
 */
package jp.co.dalvozo.common.widgets.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.co.dalvozo.common.support.DensityUtils;

/**
 * A palette of colours, shown as rows of {@link ColorSwatch}es. A tap reports the swatch's colour
 * to the listener; which colour is checked is set with setSelectedColor.
 */
public class MrswColorPalette extends LinearLayout {
	private static final int COLUMNS = 5;

	public interface ColorSelectListener {
		void onColorSelected(int color);
	}

	private int[] colors = new int[0];
	/**
	 * Starts at 0, so before setSelectedColor is called, a swatch whose colour value is 0 is built
	 * checked.
	 */
	private int selectedColor = 0;
	private ColorSelectListener listener;

	public MrswColorPalette(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setColors(int[] colors) {
		this.colors = colors;
		buildSwatches();
	}

	public void setOnColorSelectedListener(ColorSelectListener listener) {
		this.listener = listener;
		buildSwatches();
	}

	public void setSelectedColor(int color) {
		selectedColor = color;
		for (int i = 0; i < getChildCount(); i++) {
			LinearLayout row = (LinearLayout) getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				ColorSwatch swatch = (ColorSwatch) row.getChildAt(j);
				// Row i, column j holds colour i * 5 + j. With 12 colours the rows hold 5, 5 and
				// 2, and the second swatch of the last row is colors[11].
				swatch.setChecked(colors[i * COLUMNS + j] == color);
			}
		}
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	private void buildSwatches() {
		removeAllViews();
		// Swatches are 36 dp squares with a 4 dp margin on every side, converted for this device.
		int size = DensityUtils.dpToPx(getContext(), 36);
		int margin = DensityUtils.dpToPx(getContext(), 4);
		LinearLayout row = null;
		// The array must not be null; an empty one leaves the palette with no rows.
		for (int i = 0; i < colors.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				addView(row);
			}
			ColorSwatch swatch = new ColorSwatch(getContext(), colors[i], colors[i] == selectedColor, listener);
			swatch.setStrokeWidth(1);
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			row.addView(swatch, params);
		}
	}
}
