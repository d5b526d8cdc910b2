/*
 * Drives the app's screens end to end under Robolectric. Each test gets an app freshly started by
 * AppStart.run on its main screen, and goes through tabs, detail screens, the page and speech
 * viewers, downloads, sharing, tweets, movies and text windows by tapping views and dispatching
 * touch events. A screen started for a result is rebuilt with start from the intent its caller
 * recorded, and dialogs are reached through their fragment tags. Asynchronous work is waited for
 * with AppStart.idleUntil, whose condition is polled while the main looper moves on, so every wait
 * ends either when its condition holds or with a failed assertion after 30 s.
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;

import jp.co.dalvozo.dialog.MessageDialog;
import jp.co.dalvozo.dialog.TweetDialogFragment;
import jp.co.dalvozo.dialog.TweetSettingsDialogFragment;
import jp.co.dalvozo.dialog.TweetTimelineDialogFragment;
import jp.co.dalvozo.dialog.ViewerSettingsDialog;
import jp.co.dalvozo.library.CropActivity;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.MrswActivityHelp;
import jp.co.dalvozo.library.MrswActivitySearch;
import jp.co.dalvozo.library.MrswActivityMainTest;
import jp.co.dalvozo.library.MrswActivityTweetOauth;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.SpeechActivity;
import jp.co.dalvozo.navigation.NavigationWindow;
import jp.co.dalvozo.viewer.ui.ArticleView;
import jp.co.dalvozo.viewer2.BasePageView;
import jp.co.dalvozo.viewer2.MoviePlayerView;
import jp.co.dalvozo.viewer2.PageViewer;
import jp.co.dalvozo.viewer2.ReaderTest;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;
import jp.co.dalvozo.speech.engine.SpeechController;
import jp.co.dalvozo.toolbar.SpeechToolbar;
import jp.ractive.newsstandhachimaruhero.R;
import mortweet.TweetServer;

/**
 * The qualifiers fix a 400 x 1200 dp screen, so layout sizes, and the fractions and bitmaps read
 * off them, are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MainScreenTest {
	/**
	 * A new app is started before every test, and its store server is stopped after the test in
	 * stop.
	 */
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
		// The checks must have been answered in exactly this order. Each entry appears only when
		// its button was shown and clicked, so a missing or repeated step fails here.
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
	public void issuesTheSubscriptionPutsOnTheShelfAreAnnounced() {
		NotificationManager notices = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by the id the app posted it under; null means it was never posted, which the
		// next assertion reports.
		Notification notice = shadowOf(notices).getNotification(996);
		assertNotNull("no new-contents notice", notice);
		assertEquals(app.activity.getString(R.string.message_add_contents_advertisement),
				notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The big text lists the issues named by the notice: January and February 2019 must be in
		// it and December 2018 must not.
		String issues = notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
		assertTrue(issues, issues.contains("January 2019"));
		assertTrue(issues, issues.contains("February 2019"));
		assertFalse(issues, issues.contains("December 2018"));
	}

	@Test
	public void tabsListTheIssuesOfTheServersCatalog() {
		// Tabs are selected by index in the order the first test asserts: 0 Shelf, 1 Latest, 2
		// Monthly. shown() collects the texts of the whole window.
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
		// The shelf title's tap starts ShelfDetailActivity for a result; open rebuilds the screen
		// from that intent and returns its texts.
		assertTrue(open(ShelfDetailActivity.class, app.activity).contains("January 2019"));

		Screen.selectTab(app.activity.getWindow().getDecorView(), 2);
		Screen.tap(app.activity.getWindow().getDecorView(), "December 2018");
		Activity backIssue = start(BackIssueDetailsActivity.class, app.activity);
		List<String> details = Screen.texts(backIssue.getWindow().getDecorView());
		assertTrue(details.toString(), details.contains("December issue"));

		// The back-issue screen's "see more" hands the article list its issue.
		Screen.tap(backIssue.getWindow().getDecorView(), backIssue.getString(R.string.action_see_more));
		// The article list is started without a result, so its intent is taken with
		// getNextStartedActivity. The issue id travels in a bundle stored under the key bundle.
		Intent list = shadowOf(backIssue).getNextStartedActivity();
		assertEquals("2018-12", list.getBundleExtra("bundle").getString("issueId"));
		List<String> articles = Screen.texts(Robolectric.buildActivity(ArticleListActivity.class, list).setup().get().getWindow().getDecorView());
		assertTrue(articles.toString(), articles.contains("Hero of the year"));
		assertTrue(articles.toString(), articles.contains("Winter gear"));

		// An article tapped there opens the article itself.
		Screen.tap(backIssue.getWindow().getDecorView(), "Winter gear");
		// The tap goes to the back-issue screen, which must show this title too, so open takes the
		// next start recorded for backIssue.
		List<String> article = open(ArticleDetailsActivity.class, backIssue);
		assertTrue(article.toString(), article.contains("Coats and boots for heroes"));
	}

	@Test
	public void ownedFreeAndTrialIssuesOpenInTheViewerAndReturn() {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 1);
		Screen.tap(main, "Read");
		// readAndReturn expects the viewer started with request code 10001 here and for the free
		// issue; the trial read below is expected with 10009.
		readAndReturn(app.activity, 10001);

		Screen.selectTab(main, 2);
		Screen.tap(main, "November 2018");
		Activity free = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		readAndReturn(free, 10001);

		// main still has the Monthly tab selected from above, so October 2018 is tapped without
		// selecting the tab again.
		Screen.tap(main, "October 2018");
		Activity paid = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(paid.getWindow().getDecorView(), paid.getString(R.string.action_read_trial));
		readAndReturn(paid, 10009);
	}

	/**
	 * The catalog reads its issues aloud, and September 2018 is a text issue (Spanish, so Android's
	 * TextToSpeech speaks it) whose own speech settings aren't enabled: Read opens it in the speech
	 * viewer, which shows its text and reads it row by row, the row being read highlighted; the play
	 * button stops and plays, and the playback rate dialog sets the engine's rate.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // libmecl binds to the sandbox of the viewer tests
	public void aTextIssueIsReadAloudInTheSpeechViewer() {
		// Registers Spanish with the shadow engine before the viewer opens, so the engine reports
		// a voice for that language when asked.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 2);
		Screen.tap(main, "September 2018");
		final Activity free = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		// awaitViewer answers any permission request on the way; the speech viewer is then built
		// from the start it recorded.
		awaitViewer(free);
		final SpeechActivity speech = start(SpeechActivity.class, free);
		View screen = speech.getWindow().getDecorView();
		List<String> read = new ArrayList<>();

		// It plays on its own from the first row. Stopped, it reads no further.
		readUntil(speech, read, 1);
		// read now holds the first sentence, paired with the row that was highlighted while it was
		// spoken.
		View play = screen.findViewById(jp.co.dalvozo.library.R.id.mrsw_speech_play_pause_button);
		play.performClick();
		// 20 idle steps give 2 s of looper time and 200 ms of real time, room for the viewer to
		// start another row had the stop not held.
		for (int i = 0; i < 20; i++) {
			AppStart.idle();
		}
		assertEquals(1, spoken().size());
		// Once stopped, the button's content description switches to the play description, so the
		// same button now offers play.
		assertEquals(speech.getString(jp.co.dalvozo.library.R.string.mrsw_content_description_play), play.getContentDescription());

		// Play reads on from the next row to the end.
		play.performClick();
		// read already holds one entry, so this waits for two more, three in all.
		readUntil(speech, read, 3);
		// Each entry is the spoken text followed by the highlighted row in brackets; matching
		// halves show that the row being spoken was the one highlighted.
		assertEquals(Arrays.asList("Hola mundo. (Hola mundo.)", "Buenos dias. (Buenos dias.)", "Adios. (Adios.)"), read);

		screen.findViewById(jp.co.dalvozo.library.R.id.mrsw_speech_settings_button).performClick();
		AppStart.idle();
		// The dialog is taken right after one idle step; if it does not show under the tag, the
		// call chain throws a NullPointerException instead of failing an assertion.
		SeekBar rate = (SeekBar) AppStart.shownDialog(speech, "SpeechViewerSettings").findViewById(jp.co.dalvozo.library.R.id.mrsw_seekbar_playback_rate);
		rate.setProgress(rate.getProgress() + 5);
		// setProgress never calls onStopTrackingTouch, so the test calls it as the end of a drag
		// would. Both the engine's rate and the stored preference must then read 1.5.
		shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
		assertEquals(1.5, SpeechController.getSpeechRate(), 0.001);
		assertEquals(1.5f, LibraryManager.getInstance().getViewerPreferences().getSpeechPlaybackRate(), 0.001f);
	}

	/**
	 * Runs the speech viewer until the text-to-speech engine has spoken count sentences, noting each
	 * one with the row highlighted while it was spoken.
	 */
	private static void readUntil(final Activity speech, final List<String> read, final int count) {
		// Each poll adds at most one sentence, the oldest spoken one not yet in read, so entries
		// keep the engine's order. The wait ends only when exactly count entries are noted and the
		// engine is silent.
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
		// The most recently created TextToSpeech; before any exists, an empty list is returned
		// rather than null, so callers can compare sizes straight away.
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
		// Only rows that exist as list children are examined. Several highlighted rows are joined
		// with no separator, and none gives an empty string.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = rows.getChildAt(i).findViewById(jp.co.dalvozo.library.R.id.mrsw_speech_list_item_text);
			// The colours are compared exactly as ints, so a row tinted slightly off the accent
			// does not count.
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
		// The main activity is paused and stopped as it would be behind the detail screen, then
		// restarted below before its shelf is checked.
		app.controller.pause().stop();
		Screen.tap(detail.getWindow().getDecorView(), detail.getString(R.string.action_download));
		final ProgressDialog[] progress = new ProgressDialog[1];
		AppStart.idleUntil("the download did not end", new AppStart.Condition() {
			@Override
			public boolean holds() {
				// Every dialog shown counts, also one shown and closed within one idle step.
				for (Dialog shown : ShadowDialog.getShownDialogs()) {
					if (shown instanceof ProgressDialog) {
						progress[0] = (ProgressDialog) shown;
					}
				}
				return progress[0] != null && !progress[0].isShowing();
			}
		});
		// The dialog counted the package's files up to the last one.
		assertTrue(progress[0].getMax() > 1);
		// Max equal to progress, e.g. 12 of 12, means the counter reached the last file before the
		// dialog closed.
		assertEquals(progress[0].getMax(), progress[0].getProgress());
		assertEquals(detail.getString(R.string.message_download_success), ShadowToast.getTextOfLatestToast());
		// The download action must be gone from the detail screen once the download has succeeded.
		assertFalse(Screen.texts(detail.getWindow().getDecorView()).contains(detail.getString(R.string.action_download)));

		detail.finish();
		// Restarted in the platform's order after finishing the detail screen: restart, start,
		// resume.
		app.controller.restart().start().resume();
		AppStart.idle();
		View cover = Screen.find(main, "February 2019");
		// The cache bar is a sibling of the cover title, found through the title's parent, and
		// must read 100 for the downloaded issue.
		ProgressBar cached = ((View) cover.getParent()).findViewById(R.id.progressbar_cache);
		assertEquals(100, cached.getProgress());
	}

	@Test
	public void theViewersClipSharesTheCroppedPageWithTheAppsShareText() throws Exception {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 1);
		Screen.tap(main, "Read");
		// viewerStarted takes the viewer's start for a result off the main screen's list, and the
		// viewer is built from that intent.
		MrswActivityMain viewer = Robolectric.buildActivity(MrswActivityMain.class, viewerStarted(app.activity).intent).setup().get();
		AppStart.idle();
		// The drawer's Clip section offers the crop.
		MrswActivityMainTest.clickDrawer(viewer, 301);
		// Drawer row 301 starts CropActivity for a result from the viewer.
		final CropActivity crop = start(CropActivity.class, viewer);
		// The crop frame is laid over the page once the page is drawn.
		AppStart.idleUntil("the crop frame did not show", new AppStart.Condition() {
			@Override
			public boolean holds() {
				return cropFrame(crop.getWindow().getDecorView());
			}
		});
		// The crop action starts a chooser with a plain start, read next as the next started
		// activity rather than one for a result.
		shadowOf(crop).clickMenuItem(jp.co.dalvozo.library.R.id.mrsw_action_crop);

		Intent chooser = shadowOf(crop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Google Play: "));
		// The stream is the crop written to the app's shared images (the provider's cache-path).
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file name is the URI's last path segment under cacheDir/images. A non-null
		// decodeFile shows that a readable image was written there.
		File image = new File(new File(crop.getCacheDir(), "images"), stream.getLastPathSegment());
		assertNotNull(stream.toString(), BitmapFactory.decodeFile(image.getPath()));
	}

	/**
	 * The latest issue is tweet-enabled: the start-up tutorial shows on the viewer's first open
	 * only; the user signs in to the tweet server; the tweet button shows the tweet tutorial once,
	 * then the page's timeline; a point picked on the page takes a tweet, which the timeline then
	 * lists.
	 */
	@Test
	public void tweetsArePostedFromThePageAndListedInItsTimeline() throws Exception {
		// The tweet server stand-in, where the app's strings point the viewer.
		String authority = app.activity.getString(R.string.tweet_api_authority);
		TweetServer server = new TweetServer(Integer.parseInt(authority.substring(authority.lastIndexOf(':') + 1)),
				new File("stubs/mortweet/admin"));
		server.start();
		try {
			View main = app.activity.getWindow().getDecorView();
			Screen.selectTab(main, 1);
			Screen.tap(main, "Read");
			final MrswActivityMain viewer = openViewer(app.activity);
			// The tutorial must show on this first open; the end of the test checks that it does
			// not show again.
			closeTutorial(viewer, jp.co.dalvozo.library.R.string.mrsw_tutorial_startup_title01);

			// Sign-in: the tweet settings' login opens the sign-in page, whose form sends the screen
			// name to the callback page; the screen reads the page's oauthCallback() by an alert.
			// Robolectric has no web engine, so the test loads the pages in its place.
			clickDrawer(viewer, 401);
			// Drawer row 401 opens the tweet settings dialog, whose sign-in entry, tapped by its
			// title, starts the sign-in screen for a result.
			Screen.tap(dialog(viewer, TweetSettingsDialogFragment.TAG), viewer.getString(jp.co.dalvozo.library.R.string.mrsw_activity_title_tweet_oauth));
			MrswActivityTweetOauth signIn = start(MrswActivityTweetOauth.class, viewer);
			WebView web = signIn.findViewById(jp.co.dalvozo.library.R.id.mrsw_widget_webview);
			ShadowWebView engine = shadowOf(web);
			// The URL the sign-in screen loaded becomes the callback URL by replacing its
			// /app/oauth path and adding the screen-name query the form would send.
			String callback = engine.getLastLoadedUrl().replace("/app/oauth", "/app/twitter/callback?screen_name=hero80");
			URLConnection page = new URL(callback).openConnection();
			String body = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			// The callback is fetched over a real connection, and its Set-Cookie header is copied
			// into the CookieManager for that URL, so the session exists as if the page had loaded
			// in the screen.
			CookieManager.getInstance().setCookie(callback, page.getHeaderField("Set-Cookie"));
			// The load and finish callbacks are called by hand in the order a page load raises
			// them; the screen answers by loading the javascript URL checked next.
			engine.getWebViewClient().onLoadResource(web, callback);
			engine.getWebViewClient().onPageFinished(web, callback);
			assertEquals("javascript:alert(window.oauthCallback());", engine.getLastLoadedUrl());
			// The body of oauthCallback is cut from after the text return followed by a space to
			// before the closing semicolon and brace, wrapped in brackets and parsed as a JSON
			// array, so an escaped string literal comes out unescaped: return "a\"b"; } gives a"b.
			String alert = new JSONArray("[" + body.substring(body.indexOf("return ") + 7, body.indexOf("; }")) + "]").getString(0);
			// The alert text is handed to the screen's chrome client as the page's alert would be;
			// the JsResult's empty callback ignores confirm and cancel.
			engine.getWebChromeClient().onJsAlert(web, callback, alert, new JsResult(result -> { }));
			assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

			// The first tap on the tweet button shows the tweet tutorial, then the empty timeline.
			tapTweetButton(viewer);
			// Only this first tap shows the tweet tutorial; the second tap below goes straight to
			// the timeline.
			closeTutorial(viewer, jp.co.dalvozo.library.R.string.mrsw_tutorial_tweet_title01);
			assertTrue(Screen.texts(dialog(viewer, TweetTimelineDialogFragment.TAG))
					.contains(viewer.getString(jp.co.dalvozo.library.R.string.mrsw_tweet_timeline_result_empty_area)));
			((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(TweetTimelineDialogFragment.TAG)).dismiss();

			// A long press on the page offers a tweet there; empty text can't be posted.
			longPress(viewer);
			// The long press shows an action offering a new tweet, tapped by its title.
			Screen.tap(viewer.getWindow().getDecorView(), viewer.getString(jp.co.dalvozo.library.R.string.mrsw_tweet_dialog_title_new));
			View editor = dialog(viewer, TweetDialogFragment.TAG);
			Toolbar bar = editor.findViewById(jp.co.dalvozo.library.R.id.mrsw_widget_toolbar);
			// The subtitle shows the screen name sent with the callback, so the sign-in must have
			// been stored.
			assertEquals("@hero80", bar.getSubtitle().toString());
			assertFalse(bar.getMenu().findItem(jp.co.dalvozo.library.R.id.mrsw_action_post).isEnabled());
			((EditText) editor.findViewById(jp.co.dalvozo.library.R.id.mrsw_edittext_input)).setText("Hero of the month!");
			// performIdentifierAction returns true when the menu item ran; the post is finished
			// once the editor fragment is gone from the fragment manager.
			assertTrue(bar.getMenu().performIdentifierAction(jp.co.dalvozo.library.R.id.mrsw_action_post, 0));
			AppStart.idleUntil("the tweet was not posted", new AppStart.Condition() {
				@Override
				public boolean holds() {
					return viewer.getSupportFragmentManager().findFragmentByTag(TweetDialogFragment.TAG) == null;
				}
			});

			tapTweetButton(viewer);
			List<String> timeline = Screen.texts(dialog(viewer, TweetTimelineDialogFragment.TAG));
			assertTrue(timeline.toString(), timeline.containsAll(Arrays.asList("@hero80", "Hero of the month!")));

			// Opened again, the viewer shows no tutorial.
			viewer.onBackPressed();
			// The viewer's result is passed back to the main screen by hand, as the platform does
			// after Back, before Read is tapped again.
			shadowOf(app.activity).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
			Screen.tap(main, "Read");
			// The reopened viewer has no tutorial fragment at all, not merely a hidden one.
			assertNull(openViewer(app.activity).getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Waits until the caller has started the viewer, answering the permission request on the way.
	 */
	private static void awaitViewer(final Activity caller) {
		AppStart.idleUntil("the viewer did not open", new AppStart.Condition() {
			@Override
			public boolean holds() {
				// Called on every poll, because the permission screen may only come up after the
				// caller's own steps. The start is only peeked, so start() can still take it.
				AppStart.answerPermissionRequest(caller);
				return shadowOf(caller).peekNextStartedActivityForResult() != null;
			}
		});
	}

	private static MrswActivityMain openViewer(final Activity caller) {
		// openViewer returns only when a page view is in the viewer's window, which every test
		// that taps pages depends on.
		awaitViewer(caller);
		final MrswActivityMain viewer = start(MrswActivityMain.class, caller);
		AppStart.idleUntil("the viewer showed no page", new AppStart.Condition() {
			@Override
			public boolean holds() {
				return ReaderTest.find(viewer.getWindow().getDecorView(), BasePageView.class) != null;
			}
		});
		return viewer;
	}

	/**
	 * The tutorial shows its first panel's title; its close button closes it.
	 */
	private static void closeTutorial(FragmentActivity viewer, int title) {
		View tutorial = dialog(viewer, "TutorialDialogFragment");
		// The title is checked before the close button is tapped, so a tutorial showing another
		// panel fails here.
		assertTrue(Screen.texts(tutorial).contains(viewer.getString(title)));
		Screen.tap(tutorial, viewer.getString(jp.co.dalvozo.library.R.string.mrsw_button_close));
	}

	/**
	 * The window of the dialog shown under the tag, once it shows.
	 */
	private static View dialog(final FragmentActivity activity, final String tag) {
		AppStart.idleUntil("no dialog " + tag, new AppStart.Condition() {
			@Override
			public boolean holds() {
				return AppStart.shownDialog(activity, tag) != null;
			}
		});
		// The decor view of the dialog's own window is returned, so Screen searches and taps
		// inside the dialog rather than the activity.
		return AppStart.shownDialog(activity, tag).getWindow().getDecorView();
	}

	/**
	 * Taps the drawer's row for the entry: the drawer gives each row its entry's id.
	 */
	private static void clickDrawer(Activity viewer, int entry) {
		ListView list = viewer.findViewById(jp.co.dalvozo.library.R.id.mrsw_menu_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no convertView builds a fresh row for each index just to read its id;
			// the click passes the adapter's item id, as a real tap would.
			View row = list.getAdapter().getView(i, null, list);
			if (row.getId() == entry) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no drawer entry " + entry);
	}

	/**
	 * The tweet button shows with the reader's menu, which shows at the start.
	 */
	private static void tapTweetButton(Activity viewer) {
		View button = viewer.findViewById(jp.co.dalvozo.library.R.id.mrsw_fab_tweet);
		// performClick fires even on a hidden button, so visibility is asserted first.
		assertTrue(button.isShown());
		button.performClick();
	}

	/**
	 * A finger held a second in the middle of the first page.
	 */
	private static void longPress(MrswActivityMain viewer) {
		View page = ReaderTest.find(viewer.getWindow().getDecorView(), BasePageView.class);
		View pages = (View) page.getParent();
		// Page coordinates are turned into the parent's touch coordinates by subtracting its
		// scroll; e.g. a page at left 400, the parent scrolled by 400 and a width of 300 give x =
		// 150, the page's middle.
		float x = page.getLeft() - pages.getScrollX() + page.getWidth() / 2f;
		float y = page.getTop() - pages.getScrollY() + page.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The press is held for one second of looper time, past the platform's long-press timeout,
		// before the up event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
		AppStart.idle();
	}

	/**
	 * The viewer opens for the request, the user reads and goes back to the calling screen.
	 */
	static void readAndReturn(final Activity caller, int requestCode) {
		ShadowActivity.IntentForResult viewer = viewerStarted(caller);
		assertEquals(MrswActivityMain.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(requestCode, viewer.requestCode);
		// The result is delivered by hand with RESULT_OK and no data; the caller must then show
		// its container again.
		shadowOf(caller).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		AppStart.idle();
		assertTrue(caller.findViewById(R.id.container).isShown());
	}

	private static boolean cropFrame(View view) {
		// Matched by simple class name. A frame that is not shown makes only that branch false,
		// and the search goes on with its siblings.
		if (view.getClass().getSimpleName().equals("CropFrameView")) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (cropFrame(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The viewer's start for a result, once the caller's download and permission steps are done.
	 */
	static ShadowActivity.IntentForResult viewerStarted(final Activity caller) {
		AppStart.idleUntil("the viewer did not open", new AppStart.Condition() {
			@Override
			public boolean holds() {
				AppStart.answerPermissionRequest(caller);
				return shadowOf(caller).peekNextStartedActivityForResult() != null;
			}
		});
		// Unlike awaitViewer, this takes the start off the list, so start() would not find it
		// afterwards.
		return shadowOf(caller).getNextStartedActivityForResult();
	}

	private List<String> shown() {
		return Screen.texts(app.activity.getWindow().getDecorView());
	}

	private static String tabTitle(TabLayout tabs, int index) {
		// The title is read from text_title in the tab's custom view.
		return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.text_title)).getText().toString();
	}

	/**
	 * The screen that the caller started for a result, built from the same intent.
	 */
	static <T extends Activity> T start(Class<T> type, Activity caller) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// The class is checked before building, so a start of another screen fails with both class
		// names shown.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, started.intent).setup().get();
		// One idle step lets the new screen's first posted work run before callers read it.
		AppStart.idle();
		return activity;
	}

	private static List<String> open(Class<? extends Activity> type, Activity caller) {
		return Screen.texts(start(type, caller).getWindow().getDecorView());
	}

	/**
	 * August 2018's sheets carry navigation panels: red and green on page 1, amber (running past the
	 * page's right edge) and blue on page 2. A tap on a panel opens the navigation window over the
	 * reader, the panel enlarged in it; its right and left fifths step to the next and previous
	 * panel across pages, the reader following. The panel past the edge shows clipped at it, stepped
	 * onto or tapped. Past the last or the first panel a toast says so and the window closes, as a
	 * tap in its middle does. A tap on the page outside the panels still toggles the menu.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the panel shown is read off the window's pixels
	public void aPanelTappedOnThePageOpensInTheNavigationWindow() {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 2);
		Screen.tap(main, "August 2018");
		Activity free = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		MrswActivityMain viewer = openViewer(free);
		View screen = viewer.getWindow().getDecorView();
		ViewGroup content = viewer.findViewById(jp.co.dalvozo.library.R.id.mrsw_layout_activity_view);

		// tapPage takes a page index and a point in page coordinates; (300, 600) on page 0 must
		// open the window on the green panel.
		ReaderTest.tapPage(screen, 0, 300, 600);
		showsPanel(viewer, Color.rgb(60, 160, 60), 0);
		// 0.9 of the width lies in the right fifth; e.g. a width of 400 gives x = 360, past 320,
		// where that fifth starts.
		tapWindow(content, 0.9f);
		showsPanel(viewer, Color.rgb(200, 160, 40), 1);
		tapWindow(content, 0.9f);
		showsPanel(viewer, Color.rgb(60, 60, 200), 1);
		tapWindow(content, 0.9f);
		closedWith(viewer, jp.co.dalvozo.library.R.string.mrsw_frame_last);

		// The second pass starts on page 1's amber panel and steps backward with taps at 0.1 of
		// the width, inside the left fifth.
		ReaderTest.tapPage(screen, 1, 500, 100);
		showsPanel(viewer, Color.rgb(200, 160, 40), 1);
		tapWindow(content, 0.1f);
		showsPanel(viewer, Color.rgb(60, 160, 60), 0);
		tapWindow(content, 0.1f);
		showsPanel(viewer, Color.rgb(200, 60, 60), 0);
		tapWindow(content, 0.1f);
		closedWith(viewer, jp.co.dalvozo.library.R.string.mrsw_frame_first);

		ReaderTest.tapPage(screen, 0, 300, 200);
		showsPanel(viewer, Color.rgb(200, 60, 60), 0);
		// The count is taken before the middle tap, so the check below shows that closing from the
		// middle raises no toast.
		int toasts = ShadowToast.shownToastCount();
		tapWindow(content, 0.5f);
		assertNull(ReaderTest.find(screen, NavigationWindow.class));
		assertEquals(toasts, ShadowToast.shownToastCount());

		final View bar = viewer.findViewById(jp.co.dalvozo.library.R.id.mrsw_menu_top_toolbar);
		assertTrue(bar.isShown());
		// This point on page 0 lies outside every panel: the tap hides the menu bar instead of
		// opening a window, and the reader stays on page 0.
		ReaderTest.tapPage(screen, 0, 300, 400);
		AppStart.idleUntil("the menu did not hide", new AppStart.Condition() {
			@Override
			public boolean holds() {
				return !bar.isShown();
			}
		});
		assertEquals(0, ((PageViewer) ReaderTest.find(screen, PageViewer.class)).getCurrentViewNumber());
	}

	/**
	 * The navigation window shows the panel of the colour in its middle, and the reader is on the
	 * page.
	 */
	private static void showsPanel(MrswActivityMain viewer, final int color, int page) {
		final View screen = viewer.getWindow().getDecorView();
		AppStart.idleUntil("no panel " + Integer.toHexString(color), new AppStart.Condition() {
			@Override
			public boolean holds() {
				View window = ReaderTest.find(screen, NavigationWindow.class);
				// A width of 0 means the window is not laid out yet, and a zero-sized bitmap
				// cannot be created.
				if (window == null || window.getWidth() == 0) {
					return false;
				}
				// The window is drawn into an offscreen bitmap, which needs the NATIVE graphics
				// mode on the test. The centre pixel is matched per channel within 15, e.g. (60,
				// 160, 60) accepts (70, 150, 65).
				Bitmap shown = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(shown));
				int middle = shown.getPixel(window.getWidth() / 2, window.getHeight() / 2);
				return Math.abs(Color.red(middle) - Color.red(color)) < 16 && Math.abs(Color.green(middle) - Color.green(color)) < 16
						&& Math.abs(Color.blue(middle) - Color.blue(color)) < 16;
			}
		});
		// The page number is asserted only after the panel shows, so the reader has followed the
		// window by then.
		assertEquals(page, ((PageViewer) ReaderTest.find(screen, PageViewer.class)).getCurrentViewNumber());
	}

	private static void closedWith(MrswActivityMain viewer, int toast) {
		assertEquals(viewer.getString(toast), ShadowToast.getTextOfLatestToast());
		assertNull(ReaderTest.find(viewer.getWindow().getDecorView(), NavigationWindow.class));
	}

	/**
	 * A tap on the reader's content at the fraction of its width, halfway down, where the window
	 * lies over the reader.
	 */
	private static void tapWindow(View content, float across) {
		// Down and up 50 ms apart make a tap, not a long press; the point is at the given fraction
		// of the width, e.g. 0.5 of 400 gives x = 200, halfway down.
		float x = content.getWidth() * across;
		float y = content.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppStart.idle();
	}

	/**
	 * November 2018 has a movie on its first page: its full-screen button plays it over the whole
	 * reader from where it was, a tap there toggles its controls, and Back returns to the page.
	 */
	@Test
	public void aMoviesFullScreenButtonPlaysItOverTheReader() {
		// The player knows the clip as a minute long.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// The second argument is the preparation delay, 0 here, so preparing the clip
				// completes without waiting.
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 2);
		Screen.tap(main, "November 2018");
		Activity free = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		MrswActivityMain viewer = openViewer(free);
		View screen = viewer.getWindow().getDecorView();
		View page = ReaderTest.find(screen, BasePageView.class);

		// A tap on the movie plays it on the page.
		ReaderTest.tapPage(screen, 0, 150, 200);
		// The player found inside the page gets a surface from playOn before it can play.
		playOn((MoviePlayerView) ReaderTest.find(page, MoviePlayerView.class));
		// Three seconds of looper time pass; the seek bar must then read at least 2, and its value
		// is kept to compare after the switch to full screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		int played = ((SeekBar) page.findViewById(jp.co.dalvozo.library.R.id.mrsw_seekbar_play_position)).getProgress();
		assertTrue(played >= 2);

		page.findViewById(jp.co.dalvozo.library.R.id.mrsw_button_fullscreen).performClick();
		ViewGroup content = viewer.findViewById(jp.co.dalvozo.library.R.id.mrsw_layout_activity_view);
		// The full-screen player is the last child added to the reader's content, so it is drawn
		// over the rest, and its size must equal the content's.
		View full = content.getChildAt(content.getChildCount() - 1);
		assertTrue(full instanceof MoviePlayerView);
		playOn((MoviePlayerView) full);
		assertEquals(content.getWidth(), full.getWidth());
		assertEquals(content.getHeight(), full.getHeight());
		// Progress at least as far as before shows that full screen goes on from where the page's
		// player was.
		assertTrue(((SeekBar) full.findViewById(jp.co.dalvozo.library.R.id.mrsw_seekbar_play_position)).getProgress() >= played);
		View controls = full.findViewById(jp.co.dalvozo.library.R.id.mrsw_button_play_pause);
		assertTrue(controls.isShown());
		// Two taps in the middle must first hide and then show the controls again.
		tapWindow(full, 0.5f);
		assertFalse(controls.isShown());
		tapWindow(full, 0.5f);
		assertTrue(controls.isShown());

		viewer.onBackPressed();
		AppStart.idle();
		// Back removes the full-screen player from its parent without finishing the viewer, and
		// the page shows again.
		assertNull(full.getParent());
		assertFalse(viewer.isFinishing());
		assertTrue(page.isShown());
	}

	/**
	 * The player's surface exists (Robolectric makes none by itself), so the movie plays.
	 */
	private static void playOn(final MoviePlayerView player) {
		AppStart.idleUntil("the movie got no surface", new AppStart.Condition() {
			@Override
			public boolean holds() {
				return ReaderTest.find(player, SurfaceView.class) != null;
			}
		});
		SurfaceView surface = (SurfaceView) ReaderTest.find(player, SurfaceView.class);
		// Each callback registered on the fake holder gets surfaceCreated once, as a real surface
		// would raise it.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		AppStart.idle();
	}

	/**
	 * Read opens the June 2018 text issue in the page viewer. In popup
	 * mode a tap on a text region where it is drawn shows its own text in a window of sheets, more
	 * of them at a larger text size, the default size among those the size bar offers; a web link in
	 * the text opens the browser, and a word selected by a long press goes to the search, which
	 * finds it. In mode "nothing" a tap toggles the menu.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // libmecl binds to the sandbox of the viewer tests
	public void aTextRegionOpensInTheTextWindow() throws Exception {
		MrswActivityMain viewer = openTextIssue();
		// y = 100 on the first page hits the first text region; its window must need more than one
		// sheet at the default size.
		ViewPager sheets = tapText(viewer, 100);
		assertTrue(sheets.getAdapter().getCount() > 1);
		// More than 100 dark pixels on the first sheet show that text was actually drawn, not only
		// laid out.
		assertTrue("no text drawn", darkPixels(sheets.getChildAt(0)) > 100);

		// A long press on the first word, the finger moved to its end: Search looks the word up.
		int cell = LibraryManager.getInstance().getViewerPreferences().getCharSize();
		// The char size is used as one text cell in pixels: the press at half a cell is the first
		// character's middle, and the move to 8.5 cells ends in the ninth cell of the same row;
		// e.g. a cell of 20 gives (10, 10) to (170, 10).
		long down = SystemClock.uptimeMillis();
		sheets.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cell / 2f, cell / 2f, 0));
		// One second of looper time passes the long-press timeout; the move at 1100 ms and the up
		// at 1200 ms end the selection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		sheets.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_MOVE, cell * 8.5f, cell / 2f, 0));
		sheets.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, cell * 8.5f, cell / 2f, 0));
		AppStart.idle();
		// The selection's action menu is the latest popup window; its Search entry starts the
		// search screen for a result.
		Screen.tap(shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView(),
				viewer.getString(jp.co.dalvozo.library.R.string.mrsw_drawer_item_search));
		// The count is taken before the search screen is built, so the wait below ends at the
		// first toast the search shows.
		final int toasts = ShadowToast.shownToastCount();
		Activity search = start(MrswActivitySearch.class, viewer);
		assertEquals("Hachimaru", search.getIntent().getBundleExtra("args").getString("queryText"));
		AppStart.idleUntil("the search did not end", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(search.getString(jp.co.dalvozo.library.R.string.mrsw_search_message_format_matches_found, "1"),
				ShadowToast.getTextOfLatestToast());

		// The second region's text starts with a web link.
		sheets = tapText(viewer, 275);
		// At y = 275 the second region opens; a tap two cells in and half a cell down lands on the
		// link that starts its text, and the browser is started without a result.
		long tap = SystemClock.uptimeMillis();
		sheets.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, cell * 2, cell / 2f, 0));
		sheets.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, cell * 2, cell / 2f, 0));
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/heroe/taller", browser.getDataString());

		// Text size 6, then 14 in the text settings: the larger text takes more sheets. The bar's
		// end gives the default size again.
		setTextSize(viewer, 0);
		// tapText closes any open window first, so each sheet count comes from a freshly opened
		// window laid out at the size just set.
		int small = tapText(viewer, 100).getAdapter().getCount();
		setTextSize(viewer, 8);
		assertTrue(tapText(viewer, 100).getAdapter().getCount() > small);
		setTextSize(viewer, 10);
		assertEquals(viewer.getResources().getInteger(jp.co.dalvozo.library.R.integer.mrsw_default_char_size),
				LibraryManager.getInstance().getViewerPreferences().getCharSize());

		// Mode "nothing": a tap on the text only toggles the menu.
		View settings = textTab(viewer);
		// The radio button for mode nothing is clicked, and the settings are dismissed before the
		// page is tapped.
		settings.findViewById(jp.co.dalvozo.library.R.id.mrsw_radio_text_event_ignore).performClick();
		((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG)).dismiss();
		AppStart.idle();
		View menu = viewer.findViewById(jp.co.dalvozo.library.R.id.mrsw_menu_top);
		// The window left from the size checks is closed first, so the translationY read next
		// belongs to the menu with no window over the page.
		closeTextWindow(viewer);
		float shown = menu.getTranslationY();
		tapPage(viewer, 100);
		assertNull(ReaderTest.find(viewer.getWindow().getDecorView(), ArticleView.class));
		// A changed translationY is taken as the menu toggling, and no text window may have
		// opened.
		assertTrue(menu.getTranslationY() != shown);
	}

	/**
	 * Read on June 2018, a read-aloud content whose own speech settings are enabled, opens it in the
	 * page viewer.
	 */
	private MrswActivityMain openTextIssue() throws Exception {
		MrswActivityMain viewer = readJune();
		closeTutorial(viewer, jp.co.dalvozo.library.R.string.mrsw_tutorial_startup_title01);
		return viewer;
	}

	private MrswActivityMain readJune() {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 2);
		// June 2018 lies below the rows on screen, and RecyclerView creates no views for rows off
		// screen, so the list holding September 2018 is scrolled to its end first.
		scrollToEnd(Screen.find(main, "September 2018"));
		Screen.tap(main, "June 2018");
		Activity free = start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		return openViewer(free);
	}

	/**
	 * Scrolls the list that shows the view to its end.
	 */
	private static void scrollToEnd(View view) {
		while (!(view instanceof RecyclerView)) {
			view = (View) view.getParent();
		}
		RecyclerView list = (RecyclerView) view;
		// Walks up to the nearest RecyclerView ancestor and scrolls to the last position, e.g.
		// position 7 of 8 items.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		AppStart.idle();
	}

	/**
	 * Taps the first page at (150, y) of its 300 x 400 and waits for the page to settle.
	 */
	private static void tapPage(MrswActivityMain viewer, float y) {
		ReaderTest.tapPage(viewer.getWindow().getDecorView(), 0, 150, y);
		// Ten idle steps, 1 s of looper time, let the page's tap handling and any window it opens
		// settle before returning.
		for (int i = 0; i < 10; i++) {
			AppStart.idle();
		}
	}

	/**
	 * Taps the text region at page height y; the sheets of the text window that opens.
	 */
	private static ViewPager tapText(final MrswActivityMain viewer, float y) {
		// Closes any open window first so the tap reaches the page, then waits until the new
		// window's pager has built at least one sheet.
		closeTextWindow(viewer);
		tapPage(viewer, y);
		AppStart.idleUntil("no text window", new AppStart.Condition() {
			@Override
			public boolean holds() {
				View window = ReaderTest.find(viewer.getWindow().getDecorView(), ArticleView.class);
				View pager = window != null ? ReaderTest.find(window, ViewPager.class) : null;
				return pager != null && ((ViewPager) pager).getChildCount() > 0;
			}
		});
		return (ViewPager) ReaderTest.find(ReaderTest.find(viewer.getWindow().getDecorView(), ArticleView.class), ViewPager.class);
	}

	/**
	 * A tap beside the text window, when one shows, closes it.
	 */
	private static void closeTextWindow(MrswActivityMain viewer) {
		View window = ReaderTest.find(viewer.getWindow().getDecorView(), ArticleView.class);
		if (window != null) {
			long down = SystemClock.uptimeMillis();
			// Sent to the window at its bottom-left pixel, x = 1 and y = height - 1; the assertion
			// fails if that did not close it.
			window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, window.getHeight() - 1, 0));
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, window.getHeight() - 1, 0));
			AppStart.idle();
			assertNull(ReaderTest.find(viewer.getWindow().getDecorView(), ArticleView.class));
		}
	}

	private static int darkPixels(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				// Counts pixels that are fairly opaque, alpha above 128, and dark, with a channel
				// sum below 200; e.g. (60, 60, 60) sums to 180 and counts, (80, 80, 80) sums to
				// 240 and does not.
				if (Color.alpha(pixel) > 128 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 200) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The viewer settings (from the drawer), which open on their Text tab for a text content.
	 */
	private static View textTab(MrswActivityMain viewer) {
		// Drawer row 601 opens the viewer settings dialog, found under its tag.
		clickDrawer(viewer, 601);
		return dialog(viewer, ViewerSettingsDialog.TAG);
	}

	/**
	 * The text settings' size bar at the position given, the settings then closed.
	 */
	private static void setTextSize(MrswActivityMain viewer, int progress) {
		View settings = textTab(viewer);
		// The text section is opened and one idle step lets it show before its size bar is looked
		// up.
		settings.findViewById(jp.co.dalvozo.library.R.id.mrsw_layout_text).performClick();
		AppStart.idle();
		SeekBar size = settings.findViewById(jp.co.dalvozo.library.R.id.mrsw_seekbar_font_size);
		size.setProgress(progress);
		// As a drag's end would, onStopTrackingTouch is called by hand, because setProgress alone
		// does not call it.
		shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG)).dismiss();
		AppStart.idle();
	}

	/**
	 * The catalog draws and reads aloud: June 2018's drawer offers the annotations and its help has
	 * their section and the speech one. In popup mode the speech settings open, and for Spanish
	 * their button opens the platform's speech settings. Speech mode in the page viewer: choosing
	 * Speech shows the speech toolbar across the reader; a tap on a text region opens its window and,
	 * while the language has no voice, asks for one; with a voice it reads the region aloud in
	 * order, the text read highlighted, until the window is closed; the toolbar's bar sets the rate.
	 * Back while it reads leaves the app running, and the viewer opened again keeps the mode; Popup
	 * hides the toolbar, and so does its stash button.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // libmecl binds to the sandbox of the viewer tests
	public void theSpeechModeReadsATextRegionAloud() throws Exception {
		MrswActivityMain viewer = openTextIssue();
		ListView drawer = viewer.findViewById(jp.co.dalvozo.library.R.id.mrsw_menu_drawer);
		List<Integer> entries = new ArrayList<>();
		// Rows are built fresh from the adapter so that every row id is collected, including rows
		// not on screen; 201, 202 and 203 must all be present.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			entries.add(drawer.getAdapter().getView(i, null, drawer).getId());
		}
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList(201, 202, 203)));
		// Drawer row 701 starts the help screen for a result, read through open.
		clickDrawer(viewer, 701);
		List<String> help = open(MrswActivityHelp.class, viewer);
		assertTrue(help.toString(), help.contains(viewer.getString(jp.co.dalvozo.library.R.string.mrsw_help_section_edit)));
		assertTrue(help.toString(), help.contains(viewer.getString(jp.co.dalvozo.library.R.string.mrsw_help_section_speech)));

		// The speech settings in popup mode: the highlight on; the platform's speech settings.
		View settings = textTab(viewer);
		settings.findViewById(jp.co.dalvozo.library.R.id.mrsw_layout_speech).performClick();
		AppStart.idle();
		settings.findViewById(jp.co.dalvozo.library.R.id.mrsw_layout_expand_display_text).performClick();
		Screen.tap(settings, viewer.getString(jp.co.dalvozo.library.R.string.mrsw_speech_dictionary_go_to_settings));
		// The platform's TTS settings action is started for a result; only its action is checked.
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(viewer).getNextStartedActivityForResult().intent.getAction());
		((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG)).dismiss();
		AppStart.idle();

		// Choosing speech mode must show the speech toolbar inside the reader, found by class.
		chooseTextMode(viewer, jp.co.dalvozo.library.R.id.mrsw_radio_text_event_speech);
		SpeechToolbar toolbar = (SpeechToolbar) ReaderTest.find(viewer.getWindow().getDecorView(), SpeechToolbar.class);
		assertTrue(toolbar.isShown());
		SeekBar rate = toolbar.findViewById(jp.co.dalvozo.library.R.id.mrsw_seekbar_playback_rate);
		// The rate bar must take more than half the toolbar's width, e.g. more than 200 of 400 px.
		assertTrue(rate.getWidth() + " of " + toolbar.getWidth(), rate.getWidth() > toolbar.getWidth() / 2);

		// Without a Spanish voice on the device, a tap on the text asks for one.
		tapText(viewer, 100);
		// With no Spanish voice registered yet, the tap raises the message dialog; No dismisses it
		// before the voice is added.
		View prompt = dialog(viewer, MessageDialog.TAG);
		assertTrue(Screen.texts(prompt).contains(viewer.getString(jp.co.dalvozo.library.R.string.mrsw_speech_system_message_settings)));
		Screen.tap(prompt, viewer.getString(jp.co.dalvozo.library.R.string.mrsw_button_no));
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));

		// Read in order, the text being read highlighted; closing the window stops the reading.
		final ViewPager sheets = tapText(viewer, 100);
		// Two sentences are spoken in order: the first whole, the second checked by its start
		// only.
		AppStart.idleUntil("not read aloud", () -> spoken().size() >= 2);
		assertEquals("Hachimaru tiene un heroe que sale cada manana a recorrer el barrio.", spoken().get(0).trim());
		assertTrue(spoken().get(1).trim().startsWith("Saluda a los vecinos"));
		AppStart.idleUntil("no text highlighted", () -> accentPixels(sheets) > 100);
		closeTextWindow(viewer);
		// Speaking must stop once the window closes; the count must then stay the same over 20
		// idle steps, and fewer than 5 sentences may have been spoken in all.
		AppStart.idleUntil("still reading", () -> !SpeechController.isSpeaking());
		int read = spoken().size();
		for (int i = 0; i < 20; i++) {
			AppStart.idle();
		}
		assertEquals(read, spoken().size());
		assertTrue(read < 5);

		// The toolbar's own rate bar is moved by 18, and the stop callback is called by hand; the
		// rate must again be 1.5 in both places.
		rate.setProgress(rate.getProgress() + 18);
		shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
		assertEquals(1.5, SpeechController.getSpeechRate(), 0.001);
		assertEquals(1.5f, LibraryManager.getInstance().getViewerPreferences().getSpeechPlaybackRate(), 0.001f);

		// Back while a region is read: the reading thread ends without a fault.
		final List<Throwable> faults = new ArrayList<>();
		// Uncaught exceptions of any thread, the reading thread included, are collected instead of
		// ending the run; the handler is reset in finally so later tests keep the default.
		Thread.setDefaultUncaughtExceptionHandler((thread, fault) -> faults.add(fault));
		try {
			tapText(viewer, 100);
			AppStart.idleUntil("not read aloud", () -> SpeechController.isSpeaking());
			viewer.onBackPressed();
			// Robolectric does not destroy a finishing activity by itself, so onDestroy is run
			// through the instrumentation, and 1.5 s of real time lets the reading thread end.
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(viewer);
			Thread.sleep(1500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals(new ArrayList<Throwable>(), faults);

		// Opened again, the viewer keeps the speech mode.
		viewer = readJune();
		// readJune reopens the viewer without closing a tutorial; the speech toolbar must show at
		// once, since the mode was kept.
		toolbar = (SpeechToolbar) ReaderTest.find(viewer.getWindow().getDecorView(), SpeechToolbar.class);
		assertTrue(toolbar.isShown());
		chooseTextMode(viewer, jp.co.dalvozo.library.R.id.mrsw_radio_text_event_popup);
		assertFalse(toolbar.isShown());
		chooseTextMode(viewer, jp.co.dalvozo.library.R.id.mrsw_radio_text_event_speech);
		assertTrue(toolbar.isShown());
		// The stash button hides the toolbar without changing the mode in the settings.
		toolbar.findViewById(jp.co.dalvozo.library.R.id.mrsw_button_stash_away).performClick();
		assertFalse(toolbar.isShown());
	}

	/**
	 * The text mode's button on the Text tab, the settings then closed.
	 */
	private static void chooseTextMode(MrswActivityMain viewer, int button) {
		textTab(viewer).findViewById(button).performClick();
		((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG)).dismiss();
		AppStart.idle();
	}

	/**
	 * Pixels of the current sheet in the highlight's colour (the accent).
	 */
	private static int accentPixels(ViewPager sheets) {
		View sheet = null;
		for (int i = 0; i < sheets.getChildCount(); i++) {
			// The current sheet is the child whose left edge equals the pager's scroll x; e.g.
			// with sheets 300 wide and a scroll of 300, it is the second.
			if (sheets.getChildAt(i).getLeft() == sheets.getScrollX()) {
				sheet = sheets.getChildAt(i);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
		sheet.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				// A visible pixel with red above 200 and blue below 100 counts as accent; green is
				// not checked, so (230, 80, 40) counts.
				if (Color.alpha(pixel) > 0 && Color.red(pixel) > 200 && Color.blue(pixel) < 100) {
					count++;
				}
			}
		}
		return count;
	}
}
