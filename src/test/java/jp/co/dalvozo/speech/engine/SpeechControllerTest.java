/*
 * Speaks a three-sentence Spanish article through SpeechController and checks both the texts
 * handed to TextToSpeech and the order of the playback listener's calls. A TestContent in a
 * temporary folder provides the article. The MeCL supporter is initialised on that article and
 * must find a sheet for it before speech starts. Spanish is then made available on the shadow
 * TextToSpeech, the controller is initialised with a listener and started, and the test polls
 * until the listener's close is recorded.
 */
package jp.co.dalvozo.speech.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.TestContent;

// libmecl binds to one sandbox a JVM: its tests share the viewer tests' NATIVE graphics sandbox.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechControllerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheArticleSentenceBySentenceAndReportsToTheListener() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestContent content = new TestContent(context, folder.getRoot(), "Hola mundo. Buenos dias. Adios");
		MeCLTables tables = content.library.getBookSession().getTables();
		MrswMeCLSupporter mecl = MrswMeCLSupporter.getInstance();
		mecl.initializeMeCL(content.library.getBasePath(), 160, content.library.getBookType(), content.library.getDisplayMode(), tables);
		// The sheet lookup must succeed first, which shows the tables from initializeMeCL cover
		// the article.
		assertNotNull(mecl.getSheetInfoByTextPosition(TestContent.ARTICLE, tables, 300, 400, 0));

		// Registers Spanish with the shadow TextToSpeech, matching the "es" language given to
		// initialize.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
		// A synchronized list, so appends from the controller's callbacks and reads from the test
		// thread are serialized.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		assertTrue(SpeechController.initialize(context, "es", content.library.getBookSession().getOptions(), new SpeechCallback() {
			@Override
			public void onFinished() {
				events.add("unavailable");
			}
		}));
		// Each method records a label; the expected list at the end fixes the order in which the
		// controller calls them, and isReady must never be called.
		SpeechController.setPlaybackListener(new EngineControl() {
			@Override
			public void release() {
				events.add("started");
			}

			@Override
			public void setVolume(int position) {
			}

			@Override
			public void setPitchAndSpeed(int start, int end) {
				events.add("highlight " + start + "-" + end);
			}

			@Override
			public void isReady() {
				events.add("paused");
			}

			@Override
			public void close() {
				events.add("stopped");
			}
		});

		// The controller is static: a speech viewer that an earlier test in this JVM opened leaves it
		// paused, where the app ends its process when the viewer closes. A new process starts unpaused.
		SpeechController.setPaused(false);
		SpeechController.speakFrom(context, 0, 0);
		// At most 500 rounds of 10 ms, about 5 seconds, each idling the main looper.
		for (int i = 0; i < 500 && !events.contains("stopped"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The text is split after each period, with the following space kept on the sentence
		// before it; the last sentence has none.
		assertEquals(Arrays.asList("Hola mundo. ", "Buenos dias. ", "Adios"),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		// A "paused" entry anywhere, or a missing highlight, fails this check.
		assertEquals(Arrays.asList("started", "highlight 0-24", "highlight 26-50", "highlight 52-62", "stopped"), events);
	}
}
