/*
 * Builds the text settings page, where three radio buttons pick a text mode stored through
 * LibraryManager. onViewCreated first checks a button to match the stored mode and hides the
 * speech controls when speech is unavailable. Only after that does it attach the listeners, so the
 * first check does not write a mode. The speech button also reports its change to the
 * ViewerSettingsDialog, which is found by tag. Taps on the speech and text rows ask that dialog to
 * open the matching detail settings.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class ViewerSettingsTextFragment extends android.support.v4.app.Fragment
{	
	protected static final String TAG = "y";

	public static ViewerSettingsTextFragment newInstance()
	{
		return new ViewerSettingsTextFragment();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.mrsw_dialog_viewer_settings_text, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		RadioButton speechButton = (RadioButton)view.findViewById(R.id.mrsw_radio_text_event_speech);
		RadioButton popupButton = (RadioButton)view.findViewById(R.id.mrsw_radio_text_event_popup);
		RadioButton ignoreButton = (RadioButton)view.findViewById(R.id.mrsw_radio_text_event_ignore);
		
		LibraryManager libMan = LibraryManager.getInstance();
		// The vertical mode is shown on the speech button when speech is available, and on the
		// popup button otherwise; for example, with speech off and vertical mode stored, popup is
		// checked and every speech control is hidden.
		if (libMan.isSpeechEnabled()) {
			//検索利用可能
			if (libMan.getViewerPreferences().isTextModeVertical()) {
				speechButton.setChecked(true);
			}
		} else {
			//検索利用不可
			if (libMan.getViewerPreferences().isTextModeVertical()) {
				popupButton.setChecked(true);
			}
			speechButton.setVisibility(View.GONE);
			view.findViewById(R.id.mrsw_layout_speech_offset).setVisibility(View.GONE);
			view.findViewById(R.id.mrsw_layout_speech).setVisibility(View.GONE);
			view.findViewById(R.id.mrsw_layout_speech_option).setVisibility(View.GONE);
		}
		
		// These are checked after the vertical cases, so a horizontal mode always selects popup
		// and an off mode selects ignore.
		if (libMan.getViewerPreferences().isTextModeHorizontal()) {
			popupButton.setChecked(true);
		} else if (libMan.getViewerPreferences().isTextModeOff()) {
			ignoreButton.setChecked(true);
		}
		
		speechButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only the checked change writes a mode, so a button being unchecked cannot
				// overwrite the mode another button just set.
				if (isChecked) {
					LibraryManager.getInstance().setTextMode(0x02);
				}
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
				if (fragment != null && fragment instanceof ViewerSettingsDialog)
				{
					Bundle extras = new Bundle();
					// Unlike the other two buttons, this one notifies the dialog on both check and
					// uncheck, and sends action 203 with the new state.
					extras.putInt("action", 203);
					extras.putBoolean("enabled", isChecked);
					((ViewerSettingsDialog)fragment).notifyCallbackWithType(extras);
				}
			}
		});

		// The popup and ignore buttons only store their mode and do not notify the dialog.
		popupButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					LibraryManager.getInstance().setTextMode(0x01);
				}
			}
		});
		
		ignoreButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					LibraryManager.getInstance().setTextMode(0x00);
				}
			}
		});

		view.findViewById(R.id.mrsw_layout_speech).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 設定リスナーを呼び出す
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
				if (fragment != null && fragment instanceof ViewerSettingsDialog)
				{
					((ViewerSettingsDialog)fragment).showSpeechSettings();
				}
			}
		});

		view.findViewById(R.id.mrsw_layout_text).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 設定リスナーを呼び出す
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
				if (fragment != null && fragment instanceof ViewerSettingsDialog)
				{
					((ViewerSettingsDialog) fragment).showTextSettings();
				}
			}
		});
	}
}
