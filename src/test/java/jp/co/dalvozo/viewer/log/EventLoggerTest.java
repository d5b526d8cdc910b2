/*
 * Checks that EventLogger writes its rows for the content whose LibraryManager was created last,
 * and only while that content's state has logging on. A quiet open first, then an open, an edit
 * event and a clip end under a logging state, must export as exactly three rows.
 */
package jp.co.dalvozo.viewer.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.viewer.SampleContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventLoggerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void logsForTheContentOpenNowWithTheEditToolItWasGiven() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This state never turns logging on, so its open must add no row.
		SampleContent.library(app, folder.getRoot(), new ViewerState(folder.newFolder("quiet").getPath()));
		EventLogger.logOpen(app);

		// A later content, opened with logging on, is the one logged for.
		ViewerState logging = new ViewerState(folder.newFolder("logging").getPath());
		logging.setLoggingEnabled(true);
		SampleContent.library(app, folder.getRoot(), logging);
		EventLogger.logOpen(app);
		// The rows below expect tool 3 to be logged as highlight, both for the event and for the
		// clip end.
		EventLogger.onEvent(app, EventLogger.toolName(3));
		EventLogger.logClipEnd(app, EventLogger.toolName(3), false);

		// split drops trailing empty strings, so a closing newline does not count as a row.
		String[] rows = ContentCacheManager.exportLogCsv(app, SampleContent.CONTENT_ID).split("\n");
		assertEquals(3, rows.length);
		assertTrue(rows[0], rows[0].contains(",open,"));
		assertTrue(rows[1], rows[1].contains(",edit,") && rows[1].contains(",highlight,"));
		assertTrue(rows[2], rows[2].contains(",edit,") && rows[2].contains(",highlight,"));
	}
}
