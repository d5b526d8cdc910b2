/*
 * Checks that the settings screen saves each switched option where later readers find it, and that
 * its restore button ends the screen with RESULT_OK. The test sets every option to a known value,
 * flips all four switches by click, then reads the values back through a new settings object and
 * the default shared preferences.
 */
package jp.co.dalvozo.newsstand.feature.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.ractive.newsstandhachimaruhero.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Test
	public void switchesAreSavedAndRestoringAsksTheCaller() throws Exception {
		// Clears stored settings first, so values left by an earlier test in the same JVM cannot
		// decide the result.
		LocalStore.resetSettings();
		NotificationSettings settings = NotificationSettings.getInstance();
		settings.setAutoDownload(false);
		settings.setSendLog(false);
		settings.setSendLocation(false);
		// Each option starts at the opposite of what its click should give, so every assertion
		// below fails if its switch did not save.
		AppPreferences.getInstance().setBeaconEnabled(true);

		Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		activity.findViewById(R.id.switch_auto_download).performClick();
		activity.findViewById(R.id.switch_viewer_log).performClick();
		activity.findViewById(R.id.switch_location_log).performClick();
		activity.findViewById(R.id.switch_beacon).performClick();

		// A new reader of the settings file sees what was switched.
		NotificationSettings saved = new NotificationSettings();
		// A second NotificationSettings instance, not the singleton, is read here, so the values
		// must have reached storage and not only memory.
		assertTrue(saved.isAutoDownload());
		assertTrue(saved.isSendLog());
		assertTrue(saved.isSendLocation());
		// Read straight from the default preferences file, named after the package plus
		// _preferences; the default true makes a missing key fail the check just as an unsaved
		// switch would.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("beacon_enabled", true));

		activity.findViewById(R.id.button_restore).performClick();
		// The restore result is only visible through the shadow, which records the code set by
		// setResult; isFinishing then shows the screen closed itself.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
