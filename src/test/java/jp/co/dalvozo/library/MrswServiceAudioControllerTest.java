/*
 * Checks the path from a tap on a page's audio region to the audio controller service and back to
 * the viewer. The viewer is opened on page 3, and a tap at the region's centre must start the
 * service with a PREPARE_PLAYLIST intent. The test then runs that service itself and waits for its
 * package-scoped PREPARE_PLAYLIST broadcast and for a SEND_STATE broadcast reporting Playing. The
 * second test drives the service with no viewer: a pause arrives before the loaded playlist is
 * delivered on the main looper, and the service must still be running and playing after the
 * watchdog's next tick.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import jp.co.dalvozo.viewer.SampleContent;
import jp.co.dalvozo.viewer2.BasePageView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MrswServiceAudioControllerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aTapOnThePagesAudioPlaysItThroughTheAudioService() throws Exception {
		// The sample is opened at "3"; in the view tree, page 3 is the view with index 2.
		MrswActivityMain viewer = MrswActivityMainTest.show(SampleContent.open(folder.getRoot(), null, "3"), 3).get();

		// Page 3 links region r3 (100,500 200x200 of 600x800) to the audio asset.
		View page = findPage(viewer.findViewById(R.id.mrsw_layout_activity_view), 2);
		// The 600x800 page is fitted inside the view with its aspect kept, so scale is the smaller
		// ratio; a 1200x1200 view gives min(2, 1.5) = 1.5.
		float scale = Math.min(page.getWidth() / 600f, page.getHeight() / 800f);
		// Half the unused space is added to the scaled region centre (200,600); with the 1200x1200
		// view, x = (1200-900)/2 + 300 = 450 and y = 0 + 900 = 900.
		tap(page, (page.getWidth() - 600 * scale) / 2 + 200 * scale, (page.getHeight() - 800 * scale) / 2 + 600 * scale);

		final Application app = RuntimeEnvironment.getApplication();
		final ShadowApplication shadowApp = shadowOf(app);
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// peek leaves the intent queued, so getNextStartedService below still returns it.
				return shadowApp.peekNextStartedService() != null;
			}
		});
		Intent prepare = shadowApp.getNextStartedService();
		assertEquals("action.PREPARE_PLAYLIST", prepare.getAction());
		assertTrue(prepare.getStringExtra("extra.FILE_PATH").endsWith("sample/page3.wav"));

		// Robolectric does not run started services, so the test builds the service from the same
		// intent and delivers it with start id 1.
		Robolectric.buildService(MrswServiceAudioController.class, prepare).create().startCommand(0, 1);
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent sent : shadowApp.getBroadcastIntents()) {
					if ("action.PREPARE_PLAYLIST".equals(sent.getAction())) {
						// The loaded playlist is announced to the viewer's own receiver only.
						assertEquals(app.getPackageName(), sent.getPackage());
						return true;
					}
				}
				return false;
			}
		});
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent sent : shadowApp.getBroadcastIntents()) {
					if ("action.SEND_STATE".equals(sent.getAction())
							&& sent.getSerializableExtra("extra.STATE") == MrswServiceAudioController.PlaybackState.Playing) {
						// The Playing state must carry the track's length in milliseconds, 2000
						// here.
						assertEquals(2000, sent.getIntExtra("extra.DURATION", 0));
						return true;
					}
				}
				return false;
			}
		});

		// The service reported itself running, so the viewer's receiver passes media keys on.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
		// Idling delivers the media-button broadcast to the viewer's receiver, which must then
		// start the service with the pause action.
		shadowOf(Looper.getMainLooper()).idle();
		Intent pause = shadowApp.getNextStartedService();
		assertNotNull(pause);
		assertEquals("action.CONTROLLER_PAUSE", pause.getAction());
	}

	/**
	 * A pause while the playlist loads leaves it Prepared, which starts the idle watchdog. A play
	 * then starts the track, and the watchdog's next tick does not stop the service under it.
	 */
	@Test
	public void playAfterAPauseDuringLoadingKeepsTheServiceRunning() throws Exception {
		final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		// The service is created directly with no viewer, and each command below gets the next
		// start id.
		MrswServiceAudioController service = Robolectric.buildService(MrswServiceAudioController.class).create().get();
		// The loaded playlist is delivered on the main looper, so the pause finds it still loading.
		service.onStartCommand(new Intent("action.PREPARE_PLAYLIST")
				.putExtra("extra.FILE_PATH", SampleContent.class.getResource("sample/page3.wav").getPath()), 0, 1);
		service.onStartCommand(new Intent("action.CONTROLLER_PAUSE"), 0, 2);
		// Seeing the PREPARE_PLAYLIST broadcast means the loaded playlist has been delivered after
		// the pause was handled.
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent sent : shadowApp.getBroadcastIntents()) {
					if ("action.PREPARE_PLAYLIST".equals(sent.getAction())) {
						return true;
					}
				}
				return false;
			}
		});
		service.onStartCommand(new Intent("action.CONTROLLER_PLAY"), 0, 3);
		// Idling runs what the play command posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The watchdog checks once a second; the track lasts 2 s.
		Thread.sleep(1500);
		// This idle runs whatever the watchdog posted during the sleep.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse("the watchdog stopped the playing service", shadowOf(service).isStoppedBySelf());
		List<Intent> sent = shadowApp.getBroadcastIntents();
		// The last broadcast must be a SEND_STATE reporting Playing, so no later stop or state
		// change was announced.
		assertEquals("action.SEND_STATE", sent.get(sent.size() - 1).getAction());
		assertEquals(MrswServiceAudioController.PlaybackState.Playing, sent.get(sent.size() - 1).getSerializableExtra("extra.STATE"));
	}

	/**
	 * Depth-first search for the page view with the given index that is also ready; a view with
	 * that index that is not ready is passed over, and the search goes on into its children if it
	 * is a group.
	 */
	private static View findPage(View view, int index) {
		if (view instanceof BasePageView && ((BasePageView) view).getIndex() == index && ((BasePageView) view).isReady()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findPage(((ViewGroup) view).getChildAt(i), index);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Sends a DOWN and an UP 50 ms apart at one point, in the view's own coordinates.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A single tap is confirmed once the double-tap time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
