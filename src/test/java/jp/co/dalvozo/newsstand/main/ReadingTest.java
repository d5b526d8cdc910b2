package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.ractive.newsstandhachimaruhero.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ReadingTest {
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
	public void ownedFreeAndTrialIssuesOpenInTheViewerAndReturn() {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 1);
		Screen.tap(main, "Read");
		readAndReturn(app.activity, 10001);

		Screen.selectTab(main, 2);
		Screen.tap(main, "November 2018");
		Activity free = MainScreenTest.start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(free.getWindow().getDecorView(), free.getString(R.string.action_read));
		readAndReturn(free, 10001);

		Screen.tap(main, "October 2018");
		Activity paid = MainScreenTest.start(BackIssueDetailsActivity.class, app.activity);
		Screen.tap(paid.getWindow().getDecorView(), paid.getString(R.string.action_read_trial));
		readAndReturn(paid, 10009);
	}

	@Test
	public void downloadShowsItsProgressAndLandsInTheShelf() {
		View main = app.activity.getWindow().getDecorView();
		Screen.selectTab(main, 0);
		Screen.tap(main, "February 2019");
		final Activity detail = MainScreenTest.start(ShelfDetailActivity.class, app.activity);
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
}
