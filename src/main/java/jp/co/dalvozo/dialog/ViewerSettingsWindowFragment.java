/*
 * Builds the floating window settings page, with a transparency slider and a position spinner that
 * both write straight to LibraryManager. The slider works on an offset scale: stored alpha 80 to
 * 100 maps to slider progress 0 to 20. The spinner lists positions from a string array resource
 * and saves the chosen index.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class ViewerSettingsWindowFragment extends android.support.v4.app.Fragment
{
	private static final String TAG = "z";

	public static ViewerSettingsWindowFragment newInstance()
	{
		return new ViewerSettingsWindowFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final LibraryManager libMan = LibraryManager.getInstance();
		View view = inflater.inflate(R.layout.mrsw_dialog_viewer_settings_window, container, false);

		SeekBar seekBar = (SeekBar)view.findViewById(R.id.mrsw_seekbar_transparency);
		// With a maximum of 20 and an offset of 80, a stored alpha of 90 puts the slider at 10.
		seekBar.setMax(20);
		seekBar.setProgress(libMan.getViewerPreferences().getFloatAlpha() - 80);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The value is saved only when the drag ends, not on every progress step; for
				// example, a slider left at 15 is stored as 95.
				LibraryManager.getInstance().setFloatAlpha(seekBar.getProgress() + 80);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}
		});
		
		// 位置
		Spinner spinner = (Spinner)view.findViewById(R.id.mrsw_spinner_position);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
		String[] items = getResources().getStringArray(R.array.mrsw_viewer_settings_value_position);
		
		for (String item : items)
		{
			adapter.add(item);
		}
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The stored position is used directly as an index into the string array, so the array
		// order must match the stored values.
		spinner.setSelection(libMan.getViewerPreferences().getFloatPosition());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Every selection is saved as its index.
				LibraryManager.getInstance().setFloatPosition(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		return view;
	}
}
