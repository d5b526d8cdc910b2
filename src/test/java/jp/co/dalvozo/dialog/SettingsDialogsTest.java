/*
 * Robolectric tests of the viewer's settings dialogs. Before each test, content is opened with a
 * custom-composition element whose attributes allow direction and ruby-visibility changes. Each
 * test then shows a dialog or fragment in the host activity and drives its widgets. It checks
 * either which views the current layout contains or what the manager's viewer preferences hold
 * afterwards.
 */
package jp.co.dalvozo.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsDialogsTest {
	/**
	 * Reassigned by openContent before every test; the stored settings asserted below are read
	 * back through it.
	 */
	private LibraryManager manager;
	private AppCompatActivity activity;

	@Before
	public void openContent() throws Exception {
		manager = Viewer.open("<customComposition enabled=\"true\" changeableDirection=\"true\" changeableRubyVisibility=\"true\"/>");
		activity = Viewer.host();
	}

	/**
	 * Packs the two arguments ContainerDialogFragment.newInstance reads: an int "type" and a fixed
	 * title. The two callers pass different types and find different widgets in the returned
	 * fragment's view.
	 */
	private ContainerDialogFragment showContainer(int type) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("title", "t");
		return Viewer.show(activity, ContainerDialogFragment.newInstance(args));
	}

	@Test
	public void viewerSettingsDialogOpensWithItsTabs() {
		ViewerSettingsDialog dialog = Viewer.show(activity, ViewerSettingsDialog.newInstance());
		TabLayout tabs = (TabLayout) dialog.getView().findViewById(R.id.mrsw_widget_tablayout);
		// Without text in the content, the Text tab is left out.
		assertEquals(2, tabs.getTabCount());
		assertTrue(dialog.getView().findViewById(R.id.mrsw_seekbar_transparency) != null);
	}

	@Test
	public void viewerSettingsChildScreensOpenWithTheirLayouts() {
		ViewerSettingsDialog dialog = Viewer.show(activity, ViewerSettingsDialog.newInstance());
		// Viewer.idle runs pending main-thread work after each switch, so the new screen's views
		// exist before the search.
		dialog.showTextSettings();
		Viewer.idle();
		assertTrue(dialog.getView().findViewById(R.id.mrsw_seekbar_font_size) != null);
		dialog.showFontSettings();
		Viewer.idle();
		assertTrue(dialog.getView().findViewById(R.id.mrsw_switch_auto_download) != null);
		dialog.showAdvancedSettings();
		Viewer.idle();
		assertTrue(dialog.getView().findViewById(R.id.mrsw_seekbar_line_spacing) != null);
	}

	/**
	 * The settings may be closed while the voice data is still being deleted; the deletion still
	 * ends with its message.
	 */
	@Test
	public void closingTheSettingsDuringAVoiceDataDeletionEndsItQuietly() {
		ViewerSettingsDialog dialog = Viewer.show(activity, ViewerSettingsDialog.newInstance());
		dialog.showSpeechSettings();
		Viewer.idle();
		// What the confirmation's delete button sends.
		Bundle delete = new Bundle();
		delete.putInt("action", 23);
		// Fed straight into the dialog's result callback as a positive button, the path a tap on
		// the confirmation takes, so no confirmation is shown.
		dialog.onDialogResult(delete, DialogInterface.BUTTON_POSITIVE);
		// Two back steps: the first leaves the speech screen and the second closes the settings
		// while the deletion may still run.
		dialog.navigateBack();
		Viewer.idle();
		dialog.navigateBack();
		// Advancing the main looper by a second lets the deletion finish and post its toast after
		// the dialog is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(activity.getString(R.string.mrsw_message_common_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textSettingsStoreTheFontSize() {
		// commitNow attaches the fragment synchronously, so its seek bar can be found right after.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TextSettingsFragment.newInstance()).commitNow();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.mrsw_seekbar_font_size);
		seekBar.setProgress(4);
		// No real touch ends the drag, so the listener's stop callback is called by hand; the test
		// expects progress 4 to be stored as char size 10.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(10, manager.getViewerPreferences().getCharSize());
	}

	@Test
	public void directionDialogStoresTheDirection() {
		ContainerDialogFragment dialog = showContainer(611);
		((RadioButton) dialog.getView().findViewById(R.id.mrsw_composition_settings_direction_vertical)).performClick();
		assertEquals(2, manager.getViewerPreferences().getCompositionDirection());
	}

	@Test
	public void colourDialogStoresTextAndBackgroundColours() {
		ContainerDialogFragment dialog = showContainer(612);
		((RadioButton) dialog.getView().findViewById(R.id.mrsw_composition_settings_color_customize)).performClick();
		int[] colors = activity.getResources().getIntArray(R.array.mrsw_color_picker_composition);
		ViewGroup charPalette = (ViewGroup) dialog.getView().findViewById(R.id.mrsw_color_palette_char);
		ViewGroup backPalette = (ViewGroup) dialog.getView().findViewById(R.id.mrsw_color_palette_back);
		((ViewGroup) charPalette.getChildAt(0)).getChildAt(4).performClick();
		((ViewGroup) backPalette.getChildAt(0)).getChildAt(3).performClick();

		assertEquals(2, manager.getViewerPreferences().getCompositionColorType());
		assertEquals(colors[4], manager.getViewerPreferences().getCompositionCharColor());
		assertEquals(colors[3], manager.getViewerPreferences().getCompositionBackColor());
		// The clicked cell's first child must now be visible, marking it as chosen.
		View checked = ((ViewGroup) charPalette.getChildAt(0)).getChildAt(4);
		assertEquals(View.VISIBLE, ((ViewGroup) checked).getChildAt(0).getVisibility());
	}
}
