/*
 * Wraps the default SharedPreferences in a lazily made singleton with typed getters and setters,
 * one key per setting, and each getter supplies its own default. Every write goes through commit,
 * so the value is on disk when the setter returns. Purchase times are stored as epoch milliseconds
 * and turned into Date and yyyy/MM/dd text when read. AppContext must be set up before the first
 * getInstance call.
 */
package jp.co.dalvozo.newsstand.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's own settings and purchase state, kept in the default shared preferences so that a
 * settings screen can bind the same keys. Subscription state 0 means an active subscription; 3
 * (the default) means none.
 */
public class AppPreferences {
	private static final String KEY_PURCHASE_ACCOUNT = "purchase_account";
	private static final String KEY_LAST_PURCHASE_ACCOUNT = "last_purchase_account";
	private static final String KEY_PURCHASE_STATE = "subscription_purchase_state";
	private static final String KEY_PURCHASE_TIME = "subscription_purchase_time";
	private static final String KEY_VALID_UNTIL_TIME = "subscription_valid_until_time";
	private static final String KEY_EXPIRATION = "subscription_expiration";
	/**
	 * A prefix only: a language code is appended, so each language keeps its own accepted policy
	 * version, for example user_policy_version_en.
	 */
	private static final String KEY_USER_POLICY_VERSION = "user_policy_version_";
	private static final String KEY_COMPLETION_INITIAL_CONFIG = "completion_initial_config";
	private static final String KEY_ACCOUNT_PERMISSION_CONFIRMED = "account_permission_confirmed";
	private static final String KEY_BEACON_ENABLED = "beacon_enabled";
	private static final String KEY_BEACON_BASE_URL = "beacon_base_url";
	private static final String KEY_BEACON_FILE_NAME = "beacon_file_name";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_SUBSCRIPTION_ACCOUNT_ENABLED = "subscription_account_enabled";
	private static final String KEY_SUBSCRIPTION_ACCOUNT_PASSWORD_ENABLED = "subscription_account_password_enabled";
	private static final String KEY_SHELF_SORT_KEY = "shelf_sort_key";
	private static final String KEY_SHELF_SELECT_ORDER = "shelf_select_order";
	private static final String KEY_AUTO_DELETE_CACHE = "auto_delete_cache";
	private static final String KEY_CACHE_HOLD_COUNT = "cache_hold_count";

	/**
	 * Made on the first getInstance call and kept for the life of the process.
	 */
	private static AppPreferences instance;

	private final SharedPreferences preferences;

	private AppPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
	}

	/**
	 * synchronized, so that two threads calling for the first time cannot each build an instance.
	 */
	public static synchronized AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	private void putString(String key, String value) {
		// commit writes synchronously and blocks the calling thread until the file is written; its
		// boolean result is dropped.
		preferences.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	private static Date toDate(long time) {
		// Zero, the default for a missing key, and negative times both map to null, which
		// formatDate turns into the empty string.
		return time > 0 ? new Date(time) : null;
	}

	private static String formatDate(Date date) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe; month
		// and day are zero-padded to two digits.
		return date != null ? new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(date) : "";
	}

	public String getPurchaseAccount() {
		// Empty string when no account has been chosen.
		return preferences.getString(KEY_PURCHASE_ACCOUNT, "");
	}

	public void setPurchaseAccount(String account) {
		putString(KEY_PURCHASE_ACCOUNT, account);
	}

	/**
	 * The id sent to the store server as "googleId" is the chosen purchase account.
	 */
	public String getGoogleId() {
		return getPurchaseAccount();
	}

	public String getLastPurchaseAccount() {
		return preferences.getString(KEY_LAST_PURCHASE_ACCOUNT, "");
	}

	public void setLastPurchaseAccount(String account) {
		putString(KEY_LAST_PURCHASE_ACCOUNT, account);
	}

	public int getSubscriptionPurchaseState() {
		// 3 is returned until a state has been saved.
		return preferences.getInt(KEY_PURCHASE_STATE, 3);
	}

	public void setSubscriptionPurchaseState(int state) {
		// Written with putInt directly; getSubscriptionPurchaseState reads it back as an int, so a
		// value of another type under this key would throw ClassCastException.
		preferences.edit().putInt(KEY_PURCHASE_STATE, state).commit();
	}

	public boolean isPurchaseStateInitial() {
		// Compares against 0, the state the class comment gives for an active subscription; the
		// default 3 gives false.
		return getSubscriptionPurchaseState() == 0;
	}

	public void setSubscriptionPurchaseTime(long time) {
		preferences.edit().putLong(KEY_PURCHASE_TIME, time).commit();
	}

	public Date getSubscriptionPurchaseDate() {
		// Reads the stored milliseconds with a default of 0, so a time that was never set yields
		// null.
		return toDate(preferences.getLong(KEY_PURCHASE_TIME, 0L));
	}

	public String getSubscriptionPurchaseDateText() {
		return formatDate(getSubscriptionPurchaseDate());
	}

	public void setSubscriptionValidUntilTime(long time) {
		preferences.edit().putLong(KEY_VALID_UNTIL_TIME, time).commit();
	}

	public Date getSubscriptionValidUntilDate() {
		return toDate(preferences.getLong(KEY_VALID_UNTIL_TIME, 0L));
	}

	public String getSubscriptionValidUntilText() {
		return formatDate(getSubscriptionValidUntilDate());
	}

	public String getSubscriptionExpiration() {
		return preferences.getString(KEY_EXPIRATION, "");
	}

	public void setSubscriptionExpiration(String expiration) {
		putString(KEY_EXPIRATION, expiration);
	}

	public String getUserPolicyVersion(String lang) {
		// Empty string until a version for this language has been saved.
		return preferences.getString(KEY_USER_POLICY_VERSION + lang, "");
	}

	public void setUserPolicyVersion(String lang, String version) {
		putString(KEY_USER_POLICY_VERSION + lang, version);
	}

	public boolean isCompletionInitialConfig() {
		return preferences.getBoolean(KEY_COMPLETION_INITIAL_CONFIG, false);
	}

	public void setCompletionInitialConfig(boolean completed) {
		putBoolean(KEY_COMPLETION_INITIAL_CONFIG, completed);
	}

	public void setAccountPermissionConfirmed(boolean confirmed) {
		putBoolean(KEY_ACCOUNT_PERMISSION_CONFIRMED, confirmed);
	}

	/**
	 * The flag set by setAccountPermissionConfirmed.
	 */
	public boolean isPermissionGranted() {
		// false until confirmation has been saved as true.
		return preferences.getBoolean(KEY_ACCOUNT_PERMISSION_CONFIRMED, false);
	}

	public boolean isBeaconEnabled() {
		// Defaults to true: beacons are on until they are turned off.
		return preferences.getBoolean(KEY_BEACON_ENABLED, true);
	}

	public void setBeaconEnabled(boolean enabled) {
		putBoolean(KEY_BEACON_ENABLED, enabled);
	}

	public String getBeaconBaseUrl() {
		// null, not empty, when never set, so callers can tell an unset URL apart.
		return preferences.getString(KEY_BEACON_BASE_URL, null);
	}

	public void setBeaconBaseUrl(String url) {
		putString(KEY_BEACON_BASE_URL, url);
	}

	public String getBeaconFileName() {
		return preferences.getString(KEY_BEACON_FILE_NAME, null);
	}

	public void setBeaconFileName(String fileName) {
		putString(KEY_BEACON_FILE_NAME, fileName);
	}

	/**
	 * A random id made on first use and kept, sent as the device's "uuid".
	 */
	public synchronized String getDeviceId() {
		// Reading, creating and storing all happen under the instance lock, so concurrent first
		// calls return the same id.
		String deviceId = preferences.getString(KEY_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			putString(KEY_DEVICE_ID, deviceId);
		}
		return deviceId;
	}

	public boolean isSubscriptionAccountEnabled() {
		return preferences.getBoolean(KEY_SUBSCRIPTION_ACCOUNT_ENABLED, false);
	}

	public void setSubscriptionAccountEnabled(boolean enabled) {
		putBoolean(KEY_SUBSCRIPTION_ACCOUNT_ENABLED, enabled);
	}

	public boolean isSubscriptionAccountPasswordEnabled() {
		return preferences.getBoolean(KEY_SUBSCRIPTION_ACCOUNT_PASSWORD_ENABLED, false);
	}

	public void setSubscriptionAccountPasswordEnabled(boolean enabled) {
		putBoolean(KEY_SUBSCRIPTION_ACCOUNT_PASSWORD_ENABLED, enabled);
	}

	/**
	 * "issueDate" or "accessDate".
	 */
	public String getShelfSortKey() {
		return preferences.getString(KEY_SHELF_SORT_KEY, "issueDate");
	}

	/**
	 * True sorts the shelf ascending.
	 */
	public boolean isShelfSelectOrder() {
		return preferences.getBoolean(KEY_SHELF_SELECT_ORDER, false);
	}

	public boolean isAutoDeleteCache() {
		return preferences.getBoolean(KEY_AUTO_DELETE_CACHE, false);
	}

	public int getCacheHoldCount() {
		// 10 when the key has never been written.
		return preferences.getInt(KEY_CACHE_HOLD_COUNT, 10);
	}
}
