package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.SpeechActivity;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;
import jp.co.dalvozo.speech.engine.SpeechController;
import jp.ractive.newsstandhachimaruhero.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MainScreenTest {
	private AppStart app;

	@Before
	public void start() throws Exception {
		app = AppStart.run();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void startUpChainEndsOnTheMainScreenWithItsTabs() {
		assertEquals(Arrays.asList("EULA agreed", "permission notice agreed", "permissions granted",
				"account picked", "first-start settings set"), app.answered);
		assertFalse(BookLibrary.getInstance().needsAgreement());
		assertEquals(AppStart.ACCOUNT, AppPreferences.getInstance().getPurchaseAccount());
		assertTrue(AppPreferences.getInstance().isCompletionInitialConfig());

		TabLayout tabs = app.activity.findViewById(R.id.widget_tablayout);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Shelf", tabTitle(tabs, 0));
		assertEquals("Latest", tabTitle(tabs, 1));
		assertEquals("Monthly", tabTitle(tabs, 2));
	}

	@Test
	public void tabsListTheIssuesOfTheServersCatalog() {
		Screen.selectTab(app.activity.getWindow().getDecorView(), 0);
		assertTrue(shown().contains("January 2019"));

		Screen.selectTab(app.activity.getWindow().getDecorView(), 1);
		List<String> latest = shown();
		assertTrue(latest.toString(), latest.contains("February 2019"));
		assertTrue(latest.toString(), latest.contains("December 2018"));

		Screen.selectTab(app.activity.getWindow().getDecorView(), 2);
		List<String> monthly = shown();
		assertTrue(monthly.toString(), monthly.contains("December 2018"));
		assertTrue(monthly.toString(), monthly.contains("November 2018"));
	}

	@Test
	public void detailScreensOpenWithTheirData() {
		Screen.selectTab(app.activity.getWindow().getDecorView(), 0);
		Screen.tap(app.activity.getWindow().getDecorView(), "January 2019");
		assertTrue(open(ShelfDetailActivity.class, app.activity).contains("January 2019"));

		Screen.selectTab(app.activity.getWindow().getDecorView(), 2);
		Screen.tap(app.activity.getWindow().getDecorView(), "December 2018");
		Activity backIssue = start(BackIssueDetailsActivity.class, app.activity);
		List<String> details = Screen.texts(backIssue.getWindow().getDecorView());
		assertTrue(details.toString(), details.contains("December issue"));

		// The back-issue screen's "see more" hands the article list its issue.
		Screen.tap(backIssue.getWindow().getDecorView(), backIssue.getString(R.string.action_see_more));
		Intent list = shadowOf(backIssue).getNextStartedActivity();
		assertEquals("2018-12", list.getBundleExtra("bundle").getString("issueId"));
		List<String> articles = Screen.texts(Robolectric.buildActivity(ArticleListActivity.class, list).setup().get().getWindow().getDecorView());
		assertTrue(articles.toString(), articles.contains("Hero of the year"));
		assertTrue(articles.toString(), articles.contains("Winter gear"));

		// An article tapped there opens the article itself.
		Screen.tap(backIssue.getWindow().getDecorView(), "Winter gear");
		List<String> article = open(ArticleDetailsActivity.class, backIssue);
		assertTrue(article.toString(), article.contains("Coats and boots for heroes"));
	}

	@Test
	public void ownedFreeAndTrialIssuesOpenInTheViewerAndReturn() {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 1);
		Screen.tap(main, "Read");
		readAndReturn(app.activity, 10001);

		Screen.selectTab(main, 2);
		Screen.tap(main, "November 2018");
		Activity free = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		readAndReturn(free, 10001);

		Screen.tap(main, "October 2018");
		Activity paid = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(paid.getWindow().getDecorView(), paid.getString(R.string.action_read_trial));
		readAndReturn(paid, 10009);
	}

	/**
	 * The catalog reads its issues aloud, and September 2018 is a text issue (Spanish, so Android's
	 * TextToSpeech speaks it): Read opens it in the speech viewer, which shows its text and reads
	 * it row by row, the row being read highlighted; the play button stops and plays, and the
	 * playback rate dialog sets the engine's rate.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // libmecl binds to the sandbox of the viewer tests
	public void aTextIssueIsReadAloudInTheSpeechViewer() {
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 2);
		Screen.tap(main, "September 2018");
		final Activity free = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		AppStart.idleUntil("the viewer did not open", new AppStart.Condition() {
			@Override
			public boolean holds() {
				AppStart.answerPermissionRequest(free);
				return shadowOf(free).peekNextStartedActivityForResult() != null;
			}
		});
		final SpeechActivity speech = start(SpeechActivity.class, free);
		View screen = speech.getWindow().getDecorView();
		List<String> read = new ArrayList<>();

		// It plays on its own from the first row. Stopped, it reads no further.
		readUntil(speech, read, 1);
		View play = screen.findViewById(jp.co.dalvozo.library.R.id.mrsw_speech_play_pause_button);
		play.performClick();
		for (int i = 0; i < 20; i++) {
			AppStart.idle();
		}
		assertEquals(1, spoken().size());
		assertEquals(speech.getString(jp.co.dalvozo.library.R.string.mrsw_content_description_play), play.getContentDescription());

		// Play reads on from the next row to the end.
		play.performClick();
		readUntil(speech, read, 3);
		assertEquals(Arrays.asList("Hola mundo. (Hola mundo.)", "Buenos dias. (Buenos dias.)", "Adios. (Adios.)"), read);

		screen.findViewById(jp.co.dalvozo.library.R.id.mrsw_speech_settings_button).performClick();
		AppStart.idle();
		SeekBar rate = (SeekBar) AppStart.shownDialog(speech, "SpeechViewerSettings").findViewById(jp.co.dalvozo.library.R.id.mrsw_seekbar_playback_rate);
		rate.setProgress(rate.getProgress() + 5);
		shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
		assertEquals(1.5, SpeechController.getSpeechRate(), 0.001);
		assertEquals(1.5f, LibraryManager.getInstance().getViewerPreferences().getSpeechPlaybackRate(), 0.001f);
	}

	/**
	 * Runs the speech viewer until the text-to-speech engine has spoken count sentences, noting each
	 * one with the row highlighted while it was spoken.
	 */
	private static void readUntil(final Activity speech, final List<String> read, final int count) {
		AppStart.idleUntil("not read aloud", new AppStart.Condition() {
			@Override
			public boolean holds() {
				List<String> spoken = spoken();
				if (spoken.size() > read.size()) {
					read.add(spoken.get(read.size()) + " (" + highlighted(speech) + ")");
				}
				return read.size() == count && !SpeechController.isSpeaking();
			}
		});
	}

	private static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts != null ? shadowOf(tts).getSpokenTextList() : new ArrayList<String>();
	}

	/**
	 * The rows of the speech viewer drawn in the accent colour.
	 */
	private static String highlighted(Activity speech) {
		ListView rows = speech.findViewById(jp.co.dalvozo.library.R.id.mrsw_speech_list);
		int accent = speech.getColor(jp.co.dalvozo.library.R.color.mrsw_colorAccent);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = rows.getChildAt(i).findViewById(jp.co.dalvozo.library.R.id.mrsw_speech_list_item_text);
			if (row.getCurrentTextColor() == accent) {
				shown.append(row.getText());
			}
		}
		return shown.toString();
	}

	@Test
	public void downloadShowsItsProgressAndLandsInTheShelf() {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 0);
		Screen.tap(main, "February 2019");
		final Activity detail = start(ShelfDetailActivity.class, app.activity);
		app.controller.pause().stop();
		Screen.tap(detail.getWindow().getDecorView(), detail.getString(R.string.action_download));
		final ProgressDialog[] progress = new ProgressDialog[1];
		AppStart.idleUntil("the download did not end", new AppStart.Condition() {
			@Override
			public boolean holds() {
				ProgressDialog shown = (ProgressDialog) AppStart.shownDialog((FragmentActivity) detail, "CommonDialogProgress");
				if (shown != null) {
					progress[0] = shown;
				}
				return progress[0] != null && shown == null;
			}
		});
		// The dialog counted the package's files up to the last one.
		assertTrue(progress[0].getMax() > 1);
		assertEquals(progress[0].getMax(), progress[0].getProgress());
		assertEquals(detail.getString(R.string.message_download_success), ShadowToast.getTextOfLatestToast());
		assertFalse(Screen.texts(detail.getWindow().getDecorView()).contains(detail.getString(R.string.action_download)));

		detail.finish();
		app.controller.restart().start().resume();
		AppStart.idle();
		View cover = Screen.find(main, "February 2019");
		ProgressBar cached = ((View) cover.getParent()).findViewById(R.id.progressbar_cache);
		assertEquals(100, cached.getProgress());
	}

	/**
	 * The viewer opens for the request, the user reads and goes back to the calling screen.
	 */
	static void readAndReturn(final Activity caller, int requestCode) {
		AppStart.idleUntil("the viewer did not open", new AppStart.Condition() {
			@Override
			public boolean holds() {
				AppStart.answerPermissionRequest(caller);
				return shadowOf(caller).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult viewer = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(MrswActivityMain.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(requestCode, viewer.requestCode);
		shadowOf(caller).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		AppStart.idle();
		assertTrue(caller.findViewById(R.id.container).isShown());
	}

	private List<String> shown() {
		return Screen.texts(app.activity.getWindow().getDecorView());
	}

	private static String tabTitle(TabLayout tabs, int index) {
		return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.text_title)).getText().toString();
	}

	/**
	 * The screen that the caller started for a result, built from the same intent.
	 */
	static <T extends Activity> T start(Class<T> type, Activity caller) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, started.intent).setup().get();
		AppStart.idle();
		return activity;
	}

	private static List<String> open(Class<? extends Activity> type, Activity caller) {
		return Screen.texts(start(type, caller).getWindow().getDecorView());
	}
}
