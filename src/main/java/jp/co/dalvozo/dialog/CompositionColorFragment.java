/*
 * Builds a color-scheme picker over two color palettes, one for text and one for background, and
 * writes each choice to LibraryManager. It has three radio buttons: default, reversal and
 * customize. onCreateView adds the buttons in code and makes the mask view consume every touch.
 * onViewCreated loads one shared color array into both palettes and attaches their listeners, then
 * attaches the radio listener and only afterwards checks the saved type. That order matters:
 * RadioGroup.check fires the listener, so the initial check also sets the palette selections and
 * mask visibility, and writes the same color type back to LibraryManager.
 */
package jp.co.dalvozo.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.widgets.colorpicker.MrswColorPalette;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class CompositionColorFragment extends Fragment {
	public static final String TAG = "p";

	private MrswColorPalette textPalette;
	private MrswColorPalette backPalette;
	private RadioGroup radioGroup;
	private View maskView;
	/**
	 * Holds the most recent contrast warning, so a later readable color pair can cancel it while
	 * it is still on screen.
	 */
	private Toast toast;

	public CompositionColorFragment() {
	}

	public static CompositionColorFragment newInstance() {
		CompositionColorFragment fragment = new CompositionColorFragment();

		return fragment;
	}

	/**
	 * Compares the current text and background selections with ColorHelper.isContrastSufficient. A
	 * failing pair shows a short warning and a passing pair cancels the held toast, so the message
	 * clears as soon as a readable pair is picked. It reads both palettes, so both must be set up
	 * before it runs.
	 */
	private void showContrastWarning() {
		if (!ColorHelper.isContrastSufficient(textPalette.getSelectedColor(), backPalette.getSelectedColor())) {
			toast = Toast.makeText(getContext(), R.string.mrsw_composition_settings_message_difficult_to_read, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			if (toast != null) {
				toast.cancel();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mrsw_dialog_composition_settings_color, container, false);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.mrsw_radiogroup);
		// Each button gets a fixed resource id so the checked-change listener and the restoring
		// switch can tell them apart; the order of adding sets the display order.
		RadioButton radioButton_0 = new RadioButton(getContext());
		radioButton_0.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioButton_0.setText(R.string.mrsw_composition_settings_value_color_type_default);
		radioButton_0.setId(R.id.mrsw_composition_settings_color_default);
		radioGroup.addView(radioButton_0);
		RadioButton radioButton_1 = new RadioButton(getContext());
		radioButton_1.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioButton_1.setText(R.string.mrsw_composition_settings_value_color_type_reversal);
		radioButton_1.setId(R.id.mrsw_composition_settings_color_reversal);
		radioGroup.addView(radioButton_1);
		RadioButton radioButton_2 = new RadioButton(getContext());
		radioButton_2.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioButton_2.setText(R.string.mrsw_composition_settings_value_color_type_customize);
		radioButton_2.setId(R.id.mrsw_composition_settings_color_customize);
		radioGroup.addView(radioButton_2);
		maskView = rootView.findViewById(R.id.mrsw_layout_mask);
		// the mask swallows touches so the palettes cannot be used unless "customize" is selected
		maskView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final LibraryManager libraryManager = LibraryManager.getInstance();
		// Both palettes offer the same colors, taken from one resource array.
		final int[] colorList = getResources().getIntArray(R.array.mrsw_color_picker_composition);
		textPalette = (MrswColorPalette) view.findViewById(R.id.mrsw_color_palette_char);
		if (textPalette != null) {
			textPalette.setColors(colorList);
			textPalette.setOnColorSelectedListener(new MrswColorPalette.ColorSelectListener() {
				@Override
				public void onColorSelected(int color) {
					// Saves the picked text color, marks it on the palette, then checks contrast
					// against the background palette's current selection.
					LibraryManager libraryManager = LibraryManager.getInstance();
					libraryManager.setCompositionCharColor(color);
					textPalette.setSelectedColor(color);
					showContrastWarning();
				}
			});
		}
		backPalette = (MrswColorPalette) view.findViewById(R.id.mrsw_color_palette_back);
		if (backPalette != null) {
			backPalette.setColors(colorList);
			backPalette.setOnColorSelectedListener(new MrswColorPalette.ColorSelectListener() {
				@Override
				public void onColorSelected(int color) {
					// Same sequence as the text palette, for the background color.
					LibraryManager libraryManager = LibraryManager.getInstance();
					libraryManager.setCompositionBackColor(color);
					backPalette.setSelectedColor(color);
					showContrastWarning();
				}
			});
		}
		// color types: 0 = default, 1 = reversal, 2 = customize
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Each branch stores the type, moves both palette selections and sets the mask; the
			// three ids differ, so at most one branch runs for a given checkedId.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				LibraryManager libraryManager = LibraryManager.getInstance();
				if (checkedId == R.id.mrsw_composition_settings_color_default) {
					libraryManager.setCompositionColorType(0);
					// Preset colors change only the palette selection and are not saved as char or
					// back colors. So after switching to reversal and back to customize, the
					// customize branch restores the saved custom pair.
					textPalette.setSelectedColor(Color.BLACK);
					backPalette.setSelectedColor(Color.WHITE);
					maskView.setVisibility(View.VISIBLE);
				}
				if (checkedId == R.id.mrsw_composition_settings_color_reversal) {
					libraryManager.setCompositionColorType(1);
					textPalette.setSelectedColor(Color.WHITE);
					backPalette.setSelectedColor(Color.BLACK);
					maskView.setVisibility(View.VISIBLE);
				}
				if (checkedId == R.id.mrsw_composition_settings_color_customize) {
					libraryManager.setCompositionColorType(2);
					textPalette.setSelectedColor(libraryManager.getViewerPreferences().getCompositionCharColor());
					backPalette.setSelectedColor(libraryManager.getViewerPreferences().getCompositionBackColor());
					maskView.setVisibility(View.GONE);
				}
			}
		});
		// Runs after the listener is attached so that the listener syncs the palettes and mask. A
		// stored type other than 0, 1 or 2 checks nothing and leaves the mask in its layout state.
		switch (libraryManager.getViewerPreferences().getCompositionColorType()) {
		case 0:
			radioGroup.check(R.id.mrsw_composition_settings_color_default);
			break;
		case 1:
			radioGroup.check(R.id.mrsw_composition_settings_color_reversal);
			break;
		case 2:
			radioGroup.check(R.id.mrsw_composition_settings_color_customize);
			break;
		default:
			break;
		}
	}
}
