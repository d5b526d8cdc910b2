/*
 * Holds process-wide app state in static fields that screens read and write through static getters
 * and setters, and builds that state in onCreate. onCreate clears an existing disk cache on a
 * background thread, creates notification channels on Android O and later, and opens the shelf
 * database. It then starts Firebase, registers the activity tracker and initializes AppContext,
 * and only after that builds the shared helpers and the pinned-id list, so their getters return
 * null before onCreate has run. The tracker counts started activities and switches the launch mode
 * to All when the app returns from the background.
 */
package jp.co.dalvozo.newsstand.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.dalvozo.newsstand.callbacks.StatusListener;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.model.SubscriptionStatusResponse;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.feature.notification.NotificationChannels;
import jp.co.dalvozo.newsstand.service.ContentViewerController;
import jp.co.dalvozo.newsstand.service.DiskCache;
import jp.co.dalvozo.newsstand.service.HttpClient;
import jp.co.dalvozo.newsstand.service.ThumbnailLoader;

public class AppApplication extends Application {
	/**
	 * Start mode read by screens: onCreate sets None, ActivityTracker sets All on a return from
	 * the background, and a ViewerAfter value is reset to None at the next activity start.
	 */
	public enum LaunchMode {
		None,
		All,
		ViewerStart,
		ViewerAfter
	}

	/**
	 * Starts true and only clearFirstLaunch sets it false; being static, it becomes true again
	 * only when a new process starts.
	 */
	private static boolean firstLaunch = true;
	private static LaunchMode startMode;
	private static int tabIndex;
	private static Issue currentData;
	private static boolean reloadRequired;
	private static SubscriptionStatusResponse dataSource;
	private static StatusListener downloadState;
	private static InfoDatReader session;
	private static HttpClient repository;
	private static ThumbnailLoader preferences;
	private static ContentViewerController stateHolder;
	/**
	 * Stays null until onCreate, so pin, unpin and isPinned must not run before it; pin checks
	 * isPinned first, so each id is stored at most once.
	 */
	private static ArrayList<String> pinnedIds;

	private static Toast toast;
	/**
	 * Started minus stopped activities as counted by ActivityTracker; 0 means no activity of the
	 * app is started.
	 */
	private static int activityCount;

	private static boolean premium;
	private static boolean viewerVisible = false;
	private static boolean shelfVisible = false;
	private static boolean backNumberVisible = false;
	/**
	 * Per-product flags keyed by product code in insertion order; a code that was never set counts
	 * as enabled in isProductEnabled.
	 */
	private static final LinkedHashMap<String, Boolean> productStates = new LinkedHashMap<>();

	public static InfoDatReader getSession() {
		return session;
	}

	public static void setTabIndex(int tabIndex) {
		AppApplication.tabIndex = tabIndex;
	}

	/**
	 * Resolves the string through AppContext, so AppContext.init must have run; gravity -1 keeps
	 * the default toast position.
	 */
	public static void showToastResource(@StringRes int resId, int duration) {
		Context context = AppContext.getInstance().getContext();
		showToastAt(context.getString(resId), duration, -1);
	}

	public static void pin(String assetId) {
		if (!isPinned(assetId)) {
			pinnedIds.add(assetId);
		}
	}

	public static void showToast(String message, int duration) {
		AppApplication.showToastAt(message, duration, -1);
	}

	/**
	 * Cancels the previous toast first so a new message replaces the one still showing; only a
	 * positive gravity is applied, so -1 or 0 keep the system placement.
	 */
	public static void showToastAt(String message, int duration, int gravity) {
		AppApplication.cancelToast();

		Context context = AppContext.getInstance().getContext();
		AppApplication.toast = Toast.makeText(context, message, duration);

		if (gravity > 0) {
			AppApplication.toast.setGravity(gravity, 0, 0);
		}

		AppApplication.toast.show();
	}

	public static void setProductState(String productCode, boolean state) {
		productStates.put(productCode, state);
	}

	public static void setDataSource(SubscriptionStatusResponse dataSource) {
		AppApplication.dataSource = dataSource;
	}

	public static void setCurrentData(Issue currentData) {
		AppApplication.currentData = currentData;
	}

	public static void setCurrentDataAndReload(Issue currentData, boolean reloadData) {
		AppApplication.currentData = currentData;
		AppApplication.reloadRequired = reloadData;
	}

	public static void setStartMode(LaunchMode startMode) {
		AppApplication.startMode = startMode;
	}

	public static void setDownloadState(StatusListener downloadState) {
		AppApplication.downloadState = downloadState;
	}

	public static void setReloadRequired(boolean reloadData) {
		AppApplication.reloadRequired = reloadData;
	}

	public static HttpClient getRepository() {
		return repository;
	}

	public static void unpin(String assetId) {
		if (isPinned(assetId)) {
			pinnedIds.remove(assetId);
		}
	}

	public static void setPremium(boolean premium) {
		AppApplication.premium = premium;
	}

	public static ThumbnailLoader getPreferences() {
		return preferences;
	}

	public static boolean isPinned(String assetId) {
		return pinnedIds.contains(assetId);
	}

	public static void setViewerVisible(boolean visible) {
		viewerVisible = visible;
	}

	public static ContentViewerController getStateHolder() {
		return stateHolder;
	}

	/**
	 * Returns the stored flag, or true when the code is absent, e.g. with an empty map
	 * isProductEnabled("X") gives true.
	 */
	public static boolean isProductEnabled(String productCode) {
		Boolean state = productStates.get(productCode);
		if (state != null) {
			return state;
		}
		return true;
	}

	public static void setShelfVisible(boolean visible) {
		shelfVisible = visible;
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	public static void setBackNumberVisible(boolean visible) {
		backNumberVisible = visible;
	}

	/**
	 * 現在のActivityの数からアプリケーションが非アクティブ状態であるかを返す
	 *
	 * @return Activityの数が 0 以下の場合はtrue
	 */
	public static boolean hasNoActivity() {
		return activityCount < 1;
	}

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static void clearFirstLaunch() {
		firstLaunch = false;
	}

	public static LaunchMode getStartMode() {
		return startMode;
	}

	public static SubscriptionStatusResponse getDataSource() {
		return dataSource;
	}

	public static int getTabIndex() {
		return tabIndex;
	}

	public static Issue getCurrentData() {
		return currentData;
	}

	public static boolean isReloadRequired() {
		return reloadRequired;
	}

	public static StatusListener getDownloadState() {
		return downloadState;
	}

	/**
	 * Returns true at the first product flag that is true; otherwise falls back to premium or any
	 * of the three visibility flags, so an empty map with all flags false gives false.
	 */
	public static boolean hasAnyPurchase() {
		for (boolean state: getProductStates().values()) {
			if (state) {
				return true;
			}
		}
		return premium || viewerVisible || shelfVisible || backNumberVisible;
	}

	public static boolean isPremium() {
		return premium;
	}

	public static boolean isViewerVisible() {
		return viewerVisible;
	}

	public static boolean isShelfVisible() {
		return shelfVisible;
	}

	public static boolean isBackNumberVisible() {
		return backNumberVisible;
	}

	public static LinkedHashMap<String, Boolean> getProductStates() {
		return productStates;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		{
			// Existence is checked on the calling thread, but clear runs on a new thread so
			// onCreate does not wait for it.
			final DiskCache cache = new DiskCache(getApplicationContext());

			if (cache.exists()) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						cache.clear();
					}
				})).start();
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android Oから通知チャンネルを作成する
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// getSystemService can return null; in that case no channel is created and startup
			// continues.
			if (notificationManager != null) {
				NotificationChannel viewerNotificationChannel = NotificationChannels.createPriorityHighChannel(getApplicationContext());
				notificationManager.createNotificationChannel(viewerNotificationChannel);

				NotificationChannel configNotificationChannel = NotificationChannels.createPriorityLowChannel(getApplicationContext());
				notificationManager.createNotificationChannel(configNotificationChannel);
			}
		}

		ShelfRepository.openDatabase(getApplicationContext());

		FirebaseApp.initializeApp(this);

		registerActivityLifecycleCallbacks(new ActivityTracker());

		// 新しいコンテキストを作成
		AppContext.init(getApplicationContext());

		// These fields are reassigned on every onCreate; being static, they otherwise keep their
		// values for the life of the process.
		session = new InfoDatReader();
		repository = new HttpClient();
		preferences = new ThumbnailLoader(getApplicationContext());
		stateHolder = new ContentViewerController();
		pinnedIds = new ArrayList<>();

		startMode = LaunchMode.None;
		tabIndex = 0;
		currentData = null;
		reloadRequired = false;
	}

	/**
	 * Only start and stop events matter; the other callbacks are left empty.
	 */
	private class ActivityTracker implements ActivityLifecycleCallbacks {
		/**
		 * Keeps the very first activity start after process launch from switching the mode to All.
		 */
		private boolean firstStart = true;

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Trace: the user leaves, so the count goes 1 to 0, and then returns; the next start
			// sees 0 and sets All. Moving between activities leaves it unchanged, because the new
			// activity starts before the old one stops, so the count is 1 at that check.
			if (startMode == LaunchMode.ViewerAfter) {
				setStartMode(LaunchMode.None);
			} else if (!firstStart) {
				// 初回起動以外に通るとき
				if (activityCount == 0) {
					setStartMode(LaunchMode.All);
				}
			}

			firstStart = false;
			// The count is incremented after the check, so the check sees the value from before
			// this activity started.
			activityCount++;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			activityCount--;
		}
	}
}
