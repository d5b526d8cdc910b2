/*
 * Checks that the language the viewer state resolves for a content is the one the library manager
 * reports later. A ViewerState over a temporary work folder gets the query "en", resolveLanguage
 * picks "en" out of "ja,en", and the sample library built from that same state must answer "en"
 * and count as non-Japanese.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.viewer.SampleContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theLanguageMatchedForTheContentIsTheViewersLanguage() throws Exception {
		ViewerState state = new ViewerState(folder.newFolder("work").getPath());
		state.setQuery("en");
		// The download chain matches the metadata's languages, which consumes the query.
		assertEquals("en", state.resolveLanguage("ja,en"));

		// The library is built from the same state object, after the language was resolved on it
		// above.
		LibraryManager library = SampleContent.library(RuntimeEnvironment.getApplication(), folder.getRoot(), state);
		assertEquals("en", library.getLanguage());
		assertTrue(library.isNonJapanese());
	}
}
