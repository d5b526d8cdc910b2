package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.dalvozo.library.CropActivity;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.MrswActivityMainTest;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;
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
	public void issuesTheSubscriptionPutsOnTheShelfAreAnnounced() {
		NotificationManager notices = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(notices).getNotification(996);
		assertNotNull("no new-contents notice", notice);
		assertEquals(app.activity.getString(R.string.message_add_contents_advertisement),
				notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		String issues = notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
		assertTrue(issues, issues.contains("January 2019"));
		assertTrue(issues, issues.contains("February 2019"));
		assertFalse(issues, issues.contains("December 2018"));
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

	@Test
	public void theViewersClipSharesTheCroppedPageWithTheAppsShareText() throws Exception {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 1);
		Screen.tap(main, "Read");
		MrswActivityMain viewer = Robolectric.buildActivity(MrswActivityMain.class, viewerStarted(app.activity).intent).setup().get();
		AppStart.idle();
		// The drawer's Clip section offers the crop.
		MrswActivityMainTest.clickDrawer(viewer, 301);
		final CropActivity crop = start(CropActivity.class, viewer);
		// The crop frame is laid over the page once the page is drawn.
		AppStart.idleUntil("the crop frame did not show", new AppStart.Condition() {
			@Override
			public boolean holds() {
				return cropFrame(crop.getWindow().getDecorView());
			}
		});
		shadowOf(crop).clickMenuItem(jp.co.dalvozo.library.R.id.mrsw_action_crop);

		Intent chooser = shadowOf(crop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Google Play: "));
		// The stream is the crop written to the app's shared images (the provider's cache-path).
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		File image = new File(new File(crop.getCacheDir(), "images"), stream.getLastPathSegment());
		assertNotNull(stream.toString(), BitmapFactory.decodeFile(image.getPath()));
	}

	/**
	 * The viewer opens for the request, the user reads and goes back to the calling screen.
	 */
	static void readAndReturn(final Activity caller, int requestCode) {
		ShadowActivity.IntentForResult viewer = viewerStarted(caller);
		assertEquals(MrswActivityMain.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(requestCode, viewer.requestCode);
		shadowOf(caller).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		AppStart.idle();
		assertTrue(caller.findViewById(R.id.container).isShown());
	}

	private static boolean cropFrame(View view) {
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
		return shadowOf(caller).getNextStartedActivityForResult();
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
