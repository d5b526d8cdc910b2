/*
 * Opens the help screen with the local store running and checks that the license section is shown.
 * It then follows the EULA item until the EULA text downloaded from the server appears.
 */
package jp.co.dalvozo.newsstand.feature.help;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.ractive.newsstandhachimaruhero.R;
import standin.store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	private StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalStore.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The help lists its sections; its EULA item shows the store's EULA, downloaded.
	 */
	@Test
	public void helpAndEulaShow() {
		final HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.text_title_license).isShown());

		activity.findViewById(R.id.text_title_eula).performClick();
		// text_eula can be absent until the EULA is shown, so the condition checks for null before
		// reading its text.
		LocalStore.idleUntil("no EULA shown", () -> {
			TextView eula = (TextView) activity.findViewById(R.id.text_eula);
			return eula != null && eula.getText().length() > 0;
		});
		String eula = ((TextView) activity.findViewById(R.id.text_eula)).getText().toString();
		// The EULA text is the assertion message, so a failure shows what was received.
		assertTrue(eula, eula.contains("Terms of use"));
	}
}
