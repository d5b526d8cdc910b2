/*
 * Brings a test to the state the app reaches at its start: fresh settings singletons, the local
 * store server on a free port, the session initialised, and both catalogs downloaded and loaded.
 * start runs these steps in that order, while startServer and resetSettings can also be called on
 * their own. Downloads go through the app's repository on its own threads. For that reason
 * idleUntil polls a condition while sleeping in real time and advancing Robolectric's main looper,
 * and pause gives the app's threads real time to run.
 */
package jp.co.dalvozo.newsstand.feature;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import jp.co.dalvozo.library.ViewerPreferences;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.co.dalvozo.newsstand.service.HttpClient;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import standin.store.StoreServer;

/**
 * Test host piece: the store server stand-in on a free port, the app's session pointed at it (as
 * the app's own start does) and the catalog downloaded from it.
 */
public final class LocalStore {
	private LocalStore() {
	}

	/**
	 * The settings are cleared and the port property is set before the session is initialised, so
	 * the session starts only after both are in place.
	 */
	public static StoreServer start() throws Exception {
		resetSettings();
		StoreServer server = startServer();
		AppApplication.getSession().init(RuntimeEnvironment.getApplication());
		// The catalogs (latest and back issues) come from the server, as at the app's start.
		assertTrue(BookLibrary.getInstance().loadLibrary(download(AppFilePaths.getRemoteIssueListPath(), AppFilePaths.getIssueListPath())));
		// The back-issue list loads after the latest issues. A failed download still returns the
		// path, so the result of the load is what reports the failure.
		assertTrue(BookLibrary.getInstance().loadFromFile(download(AppFilePaths.getRemoteBackIssueListPath(), AppFilePaths.getBackIssueListPath()), true));
		return server;
	}

	/**
	 * The store server stand-in on a free port, with the app's setting store.port pointing at it.
	 */
	public static StoreServer startServer() throws Exception {
		// Port 0 lets the server take any free port; getPort then gives the one it got.
		StoreServer server = StoreServer.start(0);
		System.setProperty("store.port", String.valueOf(server.getPort()));
		return server;
	}

	private static String download(String url, final String path) {
		// A one-element array lets the callback, which may run on another thread, flag completion
		// to the waiting loop.
		final boolean[] done = new boolean[1];
		AppApplication.getRepository().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onSuccess(InputStream input) {
				FileUtils.copyStreamToFile(input, path);
				done[0] = true;
			}

			@Override
			public void onFailure(Exception e) {
				// A failure also ends the wait, so an unreachable server costs one failed load
				// instead of the full 30 s timeout.
				done[0] = true;
			}
		});
		idleUntil("no reply from " + url, () -> done[0]);
		return path;
	}

	/**
	 * The settings singletons keep the preferences of the first test's application; each test
	 * reads and writes its own.
	 */
	public static void resetSettings() throws Exception {
		for (Class<?> type : new Class<?>[]{AppPreferences.class, NotificationSettings.class, ViewerPreferences.class}) {
			// Each class must declare a static field named instance. A missing field throws
			// NoSuchFieldException out of this method, and set with a null target works only on a
			// static field.
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Runs the main thread (and the fake clock) in small steps until the condition holds, at most
	 * 30 s of real time.
	 */
	public static void idleUntil(String what, Condition condition) {
		// Each round sleeps 20 ms of real time and advances the fake clock by 200 ms, so a wait on
		// a three-second app timer takes about 15 rounds. The 30 s deadline is measured in real
		// time only.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			// The description becomes the assertion message, naming the wait that failed.
			assertTrue(what, System.currentTimeMillis() < deadline);
			pause(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/**
	 * Real time for the threads of the app (server replies, the beacon agent, timers).
	 */
	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than swallowed, so the caller's thread still
			// sees it.
			Thread.currentThread().interrupt();
		}
	}
}
