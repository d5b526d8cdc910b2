/*
 * Brings the app from a cold start to its main screen for the tests in this package. run resets
 * static state the way a new process would have it, starts the store server, prepares the device
 * and builds MainActivity. It then polls the screen and answers whichever start-up check is shown,
 * until the first-start configuration is complete and no progress indicator is visible. The
 * polling helpers idle and idleUntil, and the dialog and permission helpers, are shared with the
 * tests, which keep the returned instance and must call stop to end the server.
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.library.cache.CacheDatabase;
import jp.co.dalvozo.newsstand.app.AppApplication;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.dialog.ConfirmPermissionsDialogFragment;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.ractive.newsstandhachimaruhero.R;
import standin.store.StoreServer;

/**
 * Starts the app the way its user does, in Robolectric: the store server from stubs/ runs on a free
 * port and the app's setting store.port points at it, the device has one Google account and its
 * storage mounted, and each start-up check is answered on screen as it comes: the EULA is agreed,
 * the permission notice is agreed and the permissions granted, the account is picked and the
 * first-start settings are set.
 */
public final class AppStart {
	/**
	 * The one account placed on the device, also returned as the chooser's pick, so the purchase
	 * account the tests read must equal it.
	 */
	static final String ACCOUNT = "reader@example.com";

	final StoreServer server;
	final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	/**
	 * The checks answered on screen, in order.
	 */
	final List<String> answered = new ArrayList<>();

	private AppStart(StoreServer server, ActivityController<MainActivity> controller) {
		this.server = server;
		this.controller = controller;
		this.activity = controller.get();
	}

	public static AppStart run() throws Exception {
		// Order matters: state is reset before the server starts and before MainActivity is built,
		// so that start-up sees a first launch with no settings.
		freshProcess();
		StoreServer server = LocalStore.startServer();
		// The account type given here matches the type put into the chooser's result in
		// answerShownCheck.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup runs create, start, postCreate, resume and visible, so the first check may already
		// be on screen when answering begins.
		AppStart start = new AppStart(server, Robolectric.buildActivity(MainActivity.class).setup());
		// Returns only after answerChecks reached the main screen, or fails after 30 s.
		start.answerChecks();
		return start;
	}

	/**
	 * Robolectric keeps the app's static fields from one test to the next in one JVM; a new process
	 * starts without the settings singletons, without the last app's shelf and viewer databases
	 * open, and on its first launch.
	 */
	private static void freshProcess() throws Exception {
		LocalStore.resetSettings();
		ShelfRepository.closeDatabase();
		CacheDatabase.close();
		// firstLaunch is a private static field of AppApplication, so it is set to true through
		// reflection on the class.
		Field firstLaunch = AppApplication.class.getDeclaredField("firstLaunch");
		firstLaunch.setAccessible(true);
		firstLaunch.set(null, true);
	}

	/**
	 * Runs the main thread's work for a moment, so that replies of the server threads arrive.
	 */
	static void idle() {
		try {
			// The 10 ms are real time, during which the server threads can deliver. The interrupt
			// flag is set again rather than lost.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The 100 ms are main-looper time: delayed messages due within that span run now, and no
		// real time is spent waiting for them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Idles until the condition holds, at most 30 s.
	 */
	public static void idleUntil(String what, Condition condition) {
		// The deadline is wall-clock time, while each poll moves the looper on by 100 ms. The
		// condition is tested before every step, so one that already holds returns at once, and
		// the message what is reported when time runs out.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			assertTrue(what, System.currentTimeMillis() < deadline);
			idle();
		}
	}

	public interface Condition {
		boolean holds();
	}

	private void answerChecks() {
		idleUntil("the start-up chain did not reach the main screen", new Condition() {
			@Override
			public boolean holds() {
				// Called on every poll, so each check is answered in the poll where it first
				// shows. The wait ends only when configuration is complete and the main progress
				// indicator is hidden.
				answerShownCheck();
				return AppPreferences.getInstance().isCompletionInitialConfig()
						&& activity.findViewById(R.id.progress_indicator).getVisibility() != View.VISIBLE;
			}
		});
		// One more step lets the work posted by the last answer run before the tests look at the
		// screen.
		idle();
	}

	private void answerShownCheck() {
		Fragment eula = activity.getSupportFragmentManager().findFragmentByTag("EulaFragment");
		// The user reads the EULA once its text is loaded, then agrees.
		if (eula != null && eula.getView() != null
				&& eula.getView().findViewById(R.id.progress_indicator).getVisibility() != View.VISIBLE) {
			answer("EULA agreed", eula.getView().findViewById(R.id.button_agree));
		}
		// Only a dialog that is showing counts, so a notice that has been dismissed but whose
		// fragment remains is not clicked again.
		Dialog notice = shownDialog(activity, ConfirmPermissionsDialogFragment.TAG);
		if (notice != null) {
			answer("permission notice agreed", ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE));
		}
		// Checked before the account chooser, because answerPermissionRequest takes the permission
		// screen off the started list and leaves the chooser as the next start.
		if (answerPermissionRequest(activity)) {
			answered.add("permissions granted");
		}
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Only the start with request code 7001 gets the picked account. Its result names the
		// account and its type under the AccountManager keys, as a chooser result does.
		if (chooser != null && chooser.requestCode == 7001) {
			Intent picked = new Intent()
					.putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
					.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
			answered.add("account picked");
			// receiveResult delivers this result to the activity's onActivityResult, as if the
			// chooser had returned.
			shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
		}
		Dialog setup = shownDialog(activity, "DialogStartUp");
		if (setup != null) {
			answer("first-start settings set", setup.findViewById(R.id.button_setup));
		}
	}

	private void answer(String check, View button) {
		// isShown requires the button and all of its parents to be visible. A check is recorded
		// only when its button was clicked, so answered lists only real answers, in order.
		if (button != null && button.isShown()) {
			answered.add(check);
			button.performClick();
		}
	}

	/**
	 * The user allows every permission of the request that the platform's permission screen shows;
	 * true when it showed one (for permissions held already the platform answers itself).
	 */
	static boolean answerPermissionRequest(Activity activity) {
		ShadowActivity.IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
		// A started activity that is not the permission screen is only peeked at, so it stays on
		// the list for the account-chooser check.
		if (screen == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(screen.intent.getAction())) {
			return false;
		}
		// Takes the permission screen off the started list, so the next poll does not answer it
		// twice.
		shadowOf(activity).getNextStartedActivityForResult();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// A new int array holds only 0, which is PackageManager.PERMISSION_GRANTED, so every
		// permission is reported as granted; the shadow application has been granted them too.
		int[] results = new int[request.requestedPermissions.length];
		// The result is delivered straight to the activity with the request's own code, as the
		// platform would after the user allowed everything.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return true;
	}

	static Dialog shownDialog(FragmentActivity activity, String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null when no fragment has the tag, when that fragment is not a support
		// DialogFragment, or when its dialog is not showing.
		if (fragment instanceof DialogFragment) {
			Dialog dialog = ((DialogFragment) fragment).getDialog();
			if (dialog != null && dialog.isShowing()) {
				return dialog;
			}
		}
		return null;
	}

	public void stop() {
		// Only the server is stopped; static state is reset by the next run's freshProcess.
		server.stop();
	}
}
