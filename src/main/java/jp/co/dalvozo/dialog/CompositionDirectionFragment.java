/*
 * Shows three composition directions as radio buttons in the shared selector layout and stores the
 * chosen one in LibraryManager as 0, 1 or 2. onCreateView adds the buttons with fixed ids.
 * onViewCreated checks the saved direction first and only then attaches the listener, so restoring
 * the selection writes nothing back and only later user picks are saved.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class CompositionDirectionFragment extends Fragment {
	public static final String TAG = "q";

	/**
	 * Assigned in onCreateView; onViewCreated depends on it already being set.
	 */
	private RadioGroup radioGroup;

	public CompositionDirectionFragment() {
	}

	public static CompositionDirectionFragment newInstance() {
		CompositionDirectionFragment fragment = new CompositionDirectionFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Shares the common selector layout. Button ids come from R so the switch and
		// listener below can match them.
		View rootView = inflater.inflate(R.layout.mrsw_dialog_common_selector, container, false);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.mrsw_radiogroup);
		// Added in display order: default, horizontal, vertical. The code matches the ids, not the
		// positions.
		RadioButton radioButton_0 = new RadioButton(getContext());
		radioButton_0.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioButton_0.setText(R.string.mrsw_composition_settings_value_direction_default);
		radioButton_0.setId(R.id.mrsw_composition_settings_direction_default);
		radioGroup.addView(radioButton_0);
		RadioButton radioButton_1 = new RadioButton(getContext());
		radioButton_1.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioButton_1.setText(R.string.mrsw_composition_settings_value_direction_horizontal);
		radioButton_1.setId(R.id.mrsw_composition_settings_direction_horizontal);
		radioGroup.addView(radioButton_1);
		RadioButton radioButton_2 = new RadioButton(getContext());
		radioButton_2.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioButton_2.setText(R.string.mrsw_composition_settings_value_direction_vertical);
		radioButton_2.setId(R.id.mrsw_composition_settings_direction_vertical);
		radioGroup.addView(radioButton_2);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LibraryManager libraryManager = LibraryManager.getInstance();
		// directions: 0 = default, 1 = horizontal, 2 = vertical
		switch (libraryManager.getViewerPreferences().getCompositionDirection()) {
		// Example: a stored direction of 1 checks the horizontal button. A value outside 0 to 2
		// reaches default and leaves every button unchecked.
		case 0:
			radioGroup.check(R.id.mrsw_composition_settings_direction_default);
			break;
		case 1:
			radioGroup.check(R.id.mrsw_composition_settings_direction_horizontal);
			break;
		case 2:
			radioGroup.check(R.id.mrsw_composition_settings_direction_vertical);
			break;
		default:
			break;
		}
		// Attached after the initial check above; attaching it first would make RadioGroup.check
		// call setCompositionDirection with the value just read.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				LibraryManager libraryManager = LibraryManager.getInstance();
				// The three ids differ, so at most one branch runs; any other id, such as -1 when
				// the group is cleared, stores nothing.
				if (checkedId == R.id.mrsw_composition_settings_direction_default) {
					libraryManager.setCompositionDirection(0);
				}
				if (checkedId == R.id.mrsw_composition_settings_direction_horizontal) {
					libraryManager.setCompositionDirection(1);
				}
				if (checkedId == R.id.mrsw_composition_settings_direction_vertical) {
					libraryManager.setCompositionDirection(2);
				}
			}
		});
	}
}
