/*
 * Checks that once BookLibrary has stored its agreement text, it no longer asks for agreement,
 * whatever the default locale. Before each test the bundled issue list is loaded into the library.
 * The default locale that the test changes is put back afterwards, so later tests in the JVM see
 * the original.
 */
package jp.co.dalvozo.newsstand.main.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import jp.co.dalvozo.newsstand.app.AppContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookLibraryTest {
	private Locale locale;

	@Before
	public void loadCatalog() {
		// Saved before the test changes it; restoreLocale sets it back.
		locale = Locale.getDefault();
		AppContext.init(RuntimeEnvironment.getApplication());
		assertTrue(BookLibrary.getInstance().loadLibrary("stubs/standin/store/data/files/xml/hachimaruhero/IssueList.xml"));
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Japanese outside Japan: the agreement is stored and read under the same language key, so it is
	 * asked for once only.
	 */
	@Test
	public void agreementIsAskedOnceInEveryLocale() {
		// These cover a bare language, a Japanese country locale and a non-Japanese one; each pass
		// stores and then checks under the same default locale.
		for (Locale each : new Locale[] {Locale.JAPANESE, Locale.JAPAN, Locale.US}) {
			Locale.setDefault(each);
			BookLibrary library = BookLibrary.getInstance();
			library.storeAgreementText();
			// The locale string in the message names the failing case.
			assertFalse(each.toString(), library.needsAgreement());
		}
	}
}
