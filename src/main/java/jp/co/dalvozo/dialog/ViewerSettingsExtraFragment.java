/*
 * Builds the extra viewer settings page: a switch for turning pages on tap and a check box for
 * showing the tap area. Changes are sent to the ViewerSettingsDialog, which is looked up by tag in
 * the activity's fragment manager rather than through the parent fragment. The check box is
 * enabled only while the switch is on, and updateTapAreaEnabled keeps these two in step at
 * creation and on every toggle. The switch state is only reported to the dialog, while the check
 * box state is saved directly through LibraryManager.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class ViewerSettingsExtraFragment extends android.support.v4.app.Fragment
{
	private static final String TAG = "w";
	
	/**
	 * Both widgets are kept as fields because the row click handler and updateTapAreaEnabled use
	 * them outside onCreateView.
	 */
	private SwitchCompat turningPageSwitch = null;
	private CheckBox tapAreaCheckBox = null;
	
	public static ViewerSettingsExtraFragment newInstance()
	{
		return new ViewerSettingsExtraFragment();
	}

	/**
	 * This does nothing before the check box field is assigned, which is why the initial call in
	 * onCreateView comes after it.
	 */
	private void updateTapAreaEnabled(boolean isEnabled) {
		if (tapAreaCheckBox != null) {
			if (isEnabled) {
				tapAreaCheckBox.setEnabled(true);
			} else {
				tapAreaCheckBox.setEnabled(false);
			}
		}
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
		View view = inflater.inflate(R.layout.mrsw_dialog_viewer_settings_extra, container, false);
		
		boolean isChecked = libMan.getViewerPreferences().isTurningPageOnTapEnabled();
		// タップによるページめくりの有効/無効設定
		turningPageSwitch = (SwitchCompat)view.findViewById(R.id.mrsw_switch_turning_page_on_tap);
		// The stored state is applied before the listener is attached, so creating the view sends
		// no notification.
		turningPageSwitch.setChecked(isChecked);
		turningPageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
				if (fragment != null && fragment instanceof ViewerSettingsDialog)
				{
					Bundle extras = new Bundle();
					// The action id 1001 and the new state are sent to the dialog; this fragment
					// does not persist the switch value itself.
					extras.putInt("action", 1001);
					extras.putBoolean("enabled", isChecked);
					((ViewerSettingsDialog)fragment).notifyCallbackWithType(extras);
				}
				// The check box follows the switch even when no dialog is found, so it is disabled
				// as soon as the switch is turned off.
				updateTapAreaEnabled(isChecked);
			}
		});
		
		view.findViewById(R.id.mrsw_layout_turning_page_on_tap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (turningPageSwitch != null) {
					// toggle() fires the switch listener, so tapping the row notifies the dialog
					// and updates the check box just like tapping the switch.
					turningPageSwitch.toggle();
				}
			}
		});
		
		// タップ領域の表示設定
		tapAreaCheckBox = (CheckBox)view.findViewById(R.id.mrsw_check_display_tap_area);
		tapAreaCheckBox.setChecked(libMan.getViewerPreferences().isDisplayTapArea());
		tapAreaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				LibraryManager libMan = LibraryManager.getInstance();
				// The flag is saved first so the dialog sees the new tap area setting when it
				// handles the notification below.
				libMan.setDisplayTapArea(checked);
				
				boolean isTappingPageEnabled = libMan.getViewerPreferences().isTurningPageOnTapEnabled();
				// This reads the saved preference, not the switch, and re-sends action 1001 with
				// enabled true only when tap turning is on, so the dialog can refresh its tap area
				// display.
				if (isTappingPageEnabled) {
					Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
					if (fragment != null && fragment instanceof ViewerSettingsDialog) {
						Bundle extras = new Bundle();
						extras.putInt("action", 1001);
						extras.putBoolean("enabled", true);
						((ViewerSettingsDialog) fragment).notifyCallbackWithType(extras);
					}
				}
			}
		});
		
		// The check box state is set from the switch's starting value; for example, if tap turning
		// is stored as off, the check box starts disabled.
		updateTapAreaEnabled(isChecked);
		
		// 縦スクロールの設定は表示しない
		view.findViewById(R.id.mrsw_layout_vertical_scroll).setVisibility(View.GONE);
		
		return view;
	}

}
