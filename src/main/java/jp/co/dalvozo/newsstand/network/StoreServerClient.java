/*
 * Sends the app's requests to the store server: purchase registration, subscription sync and
 * receipt restore, digital-ID login, account checks, push registration, and log, device and
 * location uploads. Most public methods first check connectivity, then send an asynchronous
 * HttpRequestTask and report back through a FlagListener, TextListener or AuthCallback, whose
 * callbacks also write subscription state into AppPreferences. Purchases chain together:
 * registerPurchase acknowledges if needed, registerPurchaseWithServer posts the purchase, and for
 * subscriptions restoreReceipt and then syncSubscription follow, which can call registerPurchase
 * again. Location upload shares one static GoogleApiClient between uploadLocationLog, its
 * callbacks and disconnectTask.
 */
package jp.co.dalvozo.newsstand.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.common.billing.PurchaseInfo;
import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.common.task.HttpRequestTask;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.model.BaseResponse;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.model.SubscriptionStatusResponse;
import jp.co.dalvozo.newsstand.util.ConnectionChecker;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.util.StringUtils;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.feature.banner.BannerTapLog;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthCallback;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdUtils;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.co.dalvozo.newsstand.firebase.AnalyticsHelper;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.service.BillingHelper;
import jp.ractive.newsstandhachimaruhero.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreServerClient {
    private static final String TAG = "a";
    /**
     * Shared by uploadLocationLog, its connection callback and disconnectTask; each
     * uploadLocationLog call replaces it with a new client, and disconnectTask sets it back to
     * null.
     */
    private static GoogleApiClient googleApiClient;

    /**
     * Disconnects and clears the shared client. It does nothing when the field is already null, so
     * running it more than once is harmless.
     */
    private static final Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        }
    };

    /**
     * Builds URLs for the API methods that take a method file name. When the resource flag is
     * true, every ".php" in the name becomes "/", so "checkSubscription.php" turns into
     * "checkSubscription/" before it is joined to the base URL.
     */
    static String buildApiUrl(String method) {
        if (AppContext.getInstance().getContext().getResources().getBoolean(R.bool.digital_id_exclude_extension))
            method = method.replace(".php", "/");
        return FileUtils.joinPath(UrlFactory.buildUrl(13), method);
    }

    /**
     * The book ID is the only parameter, added as a query string after the URL from buildApiUrl,
     * so the ".php" rewrite applies to baseUrl here as well.
     */
    public static String buildBookUrl(String baseUrl, String bookID) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_id", bookID);
        return buildApiUrl(baseUrl) + HttpUtils.toQueryString(params);
    }

    /**
     * Returns without sending when offline, when the user has turned log sending off, or when the
     * logging resource flag is false; the same three checks guard uploadAppLog and
     * uploadDeviceInfo.
     */
    public static void uploadBannerLog() {
        if (!ConnectionChecker.isConnected(AppContext.getInstance().getContext()))
            return;
        if (!NotificationSettings.getInstance().isSendLog())
            return;
        if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging))
            return;

        // An empty log gives no request at all, so no response handler runs.
        String json = BannerTapLog.toJson();
        if (TextUtils.isEmpty(json))
            return;

        // Every response, empty or not, goes to BannerTapLog, which decides what to do with the
        // uploaded entries.
        TextListener listener = new TextListener() {
            @Override
            public void onTextChanged(String result) {
                BannerTapLog.handleUploadResponse(result);
            }
        };

        String url = FileUtils.joinPath(UrlFactory.buildUrl(11), "BannerLogUpload.php");
        HttpUtils.executeParallel(new HttpRequestTask(url, json, listener));
    }

    /**
     * Uploads the stored text log for one issue, and deletes it locally only when the server
     * confirms it.
     */
    public static void uploadAppLog(final String issueId) {
        Context context = AppContext.getInstance().getContext();

        if (!ConnectionChecker.isConnected(context))
            return;
        if (!NotificationSettings.getInstance().isSendLog())
            return;
        if (!context.getResources().getBoolean(R.bool.enabled_logging))
            return;

        // With no stored text for this issue there is nothing to send, so the method ends without
        // a request.
        String text = AppApplication.getStateHolder().loadTextContent(issueId);
        if (TextUtils.isEmpty(text))
            return;

        TextListener listener = new TextListener() {
            @Override
            public void onTextChanged(String result) {
                // Only the exact body "0", in any case, counts as success; any other reply keeps
                // the log so a later call sends it again.
                if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("0")) {
                    AppApplication.getStateHolder().deleteContent(issueId);
                }
            }
        };

        String bookId = AppApplication.getSession().getBookId();
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_id", bookId);
        params.put("issue_id", issueId);
        params.put("log_body", text);

        String url = FileUtils.joinPath(UrlFactory.buildUrl(11), "AppLogUpload.php");
        HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, listener));
    }

    /**
     * Purchases not yet acknowledged go through BillingHelper.acknowledgePurchase first. Server
     * registration follows only when the result code is 0; otherwise the listener gets false.
     */
    public static void registerPurchase(final String issueId, final Purchase purchase, final FlagListener listener) {
        // An acknowledged purchase goes straight to the server; an unacknowledged one is
        // acknowledged through BillingHelper first, and registration happens in that callback.
        if (purchase.isAcknowledged()) {
            registerPurchaseWithServer(issueId, createPurchaseInfo(purchase), listener);
        } else {
            BillingHelper.acknowledgePurchase(purchase, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    if (result.getResponseCode() == 0) {
                        PurchaseInfo info = createPurchaseInfo(purchase);
                        registerPurchaseWithServer(issueId, info, listener);
                    } else {
                        listener.onFlagChanged(false);
                    }
                }
            });
        }
    }

    /**
     * Registers a PurchaseInfo built elsewhere, skipping the acknowledge step that
     * registerPurchase performs for a Purchase.
     */
    public static void registerPurchaseInfo(final String issueId, final PurchaseInfo info, final FlagListener listener) {
        registerPurchaseWithServer(issueId, info, listener);
    }

    /**
     * Looks up a token by uid. The authority goes into a Bundle that UrlFactory uses to build the
     * URL, while the uid is sent as a GET parameter.
     */
    public static void verifyMcmToken(String authority, String uid, TextListener listener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("uid", uid);

        Bundle bundle = new Bundle();
        bundle.putString("authority", authority);

        String url = UrlFactory.buildUrlWithArgs(14, bundle);
        // Unlike the other requests, this one passes two extra strings to executeParallel along
        // with the task.
        HttpUtils.executeParallel(new HttpRequestTask("GET", url, params, listener), "verifyMCM", "YOUR_TOKEN_PASSWORD");
    }

    /**
     * Logs in with a digital ID. The login route is chosen by DigitalIdUtils.getOauthType, and the
     * AuthCallback gets the result or an error code.
     */
    public static void registerDigitalId(final String userId, final String userPass, final AuthCallback callback) {
        Context context = AppContext.getInstance().getContext();

        // Offline reports the error code "-1", the same code used for an unknown OAuth type below.
        if (!ConnectionChecker.isConnected(context)) {
            callback.onError("-1");
            return;
        }

        // Type 0 sends account, password and device ID to the subscription list API; type 1 treats
        // userPass as a token for the issue list API; any other value fails at once.
        switch (DigitalIdUtils.getOauthType()) {
            case 0: {
                TextListener listener = new TextListener() {
                    @Override
                    public void onTextChanged(String result) {
                        DigitalIdUtils.handleResponse(result, userId, userPass, callback);
                    }
                };

                String bookId = AppApplication.getSession().getBookId();
                String deviceId = AppPreferences.getInstance().getDeviceId();
                requestSubscriptionList(bookId, userId, userPass, deviceId, listener);
                break;
            }
            case 1: {
                // The subscription account flag is set before the request is sent, so it stays
                // true even if the request then fails.
                AppPreferences.getInstance().setSubscriptionAccountEnabled(true);

                TextListener listener = new TextListener() {
                    @Override
                    public void onTextChanged(String result) {
                        DigitalIdUtils.handleResponse(result, callback);
                    }
                };

                String bookId = AppApplication.getSession().getBookId();
                // In this route the password argument carries the token; requestNiconicoIssueList
                // leaves token_id out when it is empty.
                String tokenId = userPass;
                requestNiconicoIssueList(bookId, tokenId, listener);
                break;
            }
            default: {
                callback.onError("-1");
                break;
            }
        }
    }

    /**
     * Asks the server for this Google ID's subscription state, stores the outcome in
     * AppPreferences and reports through the listener. Several branches hand the listener to
     * registerPurchase instead of calling it here, so exactly one route answers it for each
     * response.
     */
    public static void syncSubscription(final FlagListener listener) {
        Context context = AppContext.getInstance().getContext();

        if (!ConnectionChecker.isConnected(context)) {
            listener.onFlagChanged(false);
            return;
        }

        // An empty response skips every preference write and reaches the false result at the end.
        TextListener textListener = new TextListener() {
            @Override
            public void onTextChanged(String result) {
                // A success response sets purchase state 0 or 3 from the expiry time and stores
                // the times. It then checks the local billing record against the server, and
                // re-registers when the two disagree.
                if (!TextUtils.isEmpty(result)) {
                    PurchaseVerifyResult response = new PurchaseVerifyResult(result);

                    if (response.isSuccess()) {
                        // validUntilTime is used as epoch milliseconds; a value of 0 gives a date
                        // in 1970, which is never after now, so the state becomes 3.
                        Date expirationDate = new Date(response.getValidUntilTime());

                        if (IsoDateUtils.isAfterNow(expirationDate)) {
                            AppPreferences.getInstance().setSubscriptionPurchaseState(0);

                            // The notice product for the response's notificationId supplies a
                            // label such as " (Title)", with a leading space and parentheses;
                            // without a match the label is cleared.
                            Catalog.ProductList.Product product = BookLibrary.getInstance().getNotice(response.getNotificationId());
                            if (product != null) {
                                AppPreferences.getInstance().setSubscriptionExpiration(String.format(" (%s)", product.getTitle()));
                            } else {
                                AppPreferences.getInstance().setSubscriptionExpiration("");
                            }
                        } else {
                            AppPreferences.getInstance().setSubscriptionPurchaseState(3);
                            AppPreferences.getInstance().setSubscriptionExpiration("");
                        }

                        // Both times are stored whether or not the subscription is still valid.
                        AppPreferences.getInstance().setSubscriptionPurchaseTime(response.getPurchaseTime());
                        AppPreferences.getInstance().setSubscriptionValidUntilTime(response.getValidUntilTime());

                        // Only a subscription that BillingHelper knows locally can be compared
                        // with the server record; with none, the flow goes to
                        // retryPendingPurchase.
                        Purchase purchase = BillingHelper.getSubsDetails(response.getProductId());
                        if (purchase != null) {
                            // The server may send the purchase token as the text "null" as well as
                            // leaving it empty; both mean it has no token, so the local purchase
                            // is registered again.
                            if (TextUtils.isEmpty(response.getPurchaseToken()) || "null".equals(response.getPurchaseToken())) {
                                // purchaseToken が登録されていない場合は再処理する。
                                registerPurchase("", purchase, listener);
                                return;
                            }

                            // An empty local orderId skips this check, so only two non-empty,
                            // different IDs trigger re-registration.
                            if (!TextUtils.isEmpty(purchase.getOrderId()) && !purchase.getOrderId().equals(response.getOrderId())) {
                                // orderId が異なる場合は再処理する。
                                registerPurchase("", purchase, listener);
                                return;
                            }
                        }

                        // A true result means registerPurchase has taken over the listener, so it
                        // must not be called here as well.
                        if (retryPendingPurchase(listener)) {
                            return;
                        }

                        listener.onFlagChanged(true);
                        return;
                    }

                    // A failed server check can still count as subscribed through the global
                    // notice, when the restored receipt data holds the in-app item "9999".
                    if (BookLibrary.getInstance().hasGlobalNotice()) {
                        SubscriptionStatusResponse response2 = AppApplication.getDataSource();

                        // The data source comes from restoreReceipt and is null when the last
                        // restore failed, so this branch needs a successful restore first.
                        if (response2 != null && response2.hasInApp("9999")) {
                            AppPreferences.getInstance().setSubscriptionPurchaseState(0);

                            Catalog.ProductList.Product product = BookLibrary.getInstance().getNotice("-1");
                            if (product != null) {
                                AppPreferences.getInstance().setSubscriptionExpiration(String.format(" (%s)", product.getTitle()));
                            } else {
                                AppPreferences.getInstance().setSubscriptionExpiration("");
                            }

                            // The purchase time is set to now only when none is stored, so an
                            // earlier date is kept.
                            if (AppPreferences.getInstance().getSubscriptionPurchaseDate() == null) {
                                AppPreferences.getInstance().setSubscriptionPurchaseTime(new Date().getTime());
                            }

                            listener.onFlagChanged(true);
                            return;
                        }
                    }

                    // With no valid subscription, the state is reset to 3 and both times to 0
                    // before any pending local purchase is tried.
                    AppPreferences.getInstance().setSubscriptionPurchaseState(3);
                    AppPreferences.getInstance().setSubscriptionExpiration("");
                    AppPreferences.getInstance().setSubscriptionPurchaseTime(0L);
                    AppPreferences.getInstance().setSubscriptionValidUntilTime(0L);

                    if (retryPendingPurchase(listener)) {
                        return;
                    }
                }

                // Reached for an empty response, or after a reset when no pending purchase was
                // re-registered.
                listener.onFlagChanged(false);
            }
        };

        String bookId = AppApplication.getSession().getBookId();
        String identifier = AppPreferences.getInstance().getGoogleId();
        // Without a stored Google ID no request is made and the listener gets false at once.
        if (!TextUtils.isEmpty(identifier)) {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("googleId", identifier);
            params.put("bookId", bookId);

            String url = FileUtils.joinPath(UrlFactory.buildUrl(11), "AndroidSubscription.php");
            HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, textListener));
            return;
        }

        listener.onFlagChanged(false);
    }

    /**
     * Downloads the receipt data for this Google ID and stores it as the application's data
     * source, which syncSubscription later reads.
     */
    public static void restoreReceipt(final FlagListener listener) {
        Context context = AppContext.getInstance().getContext();

        if (!ConnectionChecker.isConnected(context)) {
            listener.onFlagChanged(false);
            return;
        }

        TextListener textListener = new TextListener() {
            @Override
            public void onTextChanged(String result) {
                // response stays null when the body is empty, so the data source is then cleared.
                SubscriptionStatusResponse response = null;
                boolean success = false;

                if (!TextUtils.isEmpty(result)) {
                    response = new SubscriptionStatusResponse(result);
                    success = response.isSuccess();

                    // Result codes are parsed as integers, so the string codes "20" and "21" count
                    // as success here too.
                    if (!response.isSuccess()) {
                        // result codes 20 and 21 are also treated as a restored receipt
                        switch (Integer.valueOf(response.getResultCode())) {
                            case 20:
                            case 21:
                                success = true;
                                break;
                        }
                    }
                }

                // On failure the data source is set to null, so old receipt data never survives a
                // failed restore.
                if (success) {
                    AppApplication.setDataSource(response);
                } else {
                    AppApplication.setDataSource((SubscriptionStatusResponse)null);
                }

                // The listener gets the same flag that decided whether the data source was kept.
                listener.onFlagChanged(success);
            }
        };

        String bookId = AppApplication.getSession().getBookId();
        String identifier = AppPreferences.getInstance().getGoogleId();
        if (!TextUtils.isEmpty(identifier)) {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("googleId", identifier);
            params.put("bookId", bookId);

            String url = FileUtils.joinPath(UrlFactory.buildUrl(11), "AndroidRestoreReceipt.php");
            HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, textListener));
            return;
        }

        listener.onFlagChanged(false);
    }

    /**
     * Fetches whether this book has subscription accounts and whether they use a password, and
     * stores both flags in preferences.
     */
    public static void checkSubscriptionStatus(final FlagListener listener) {
        Context context = AppContext.getInstance().getContext();

        if (!ConnectionChecker.isConnected(context)) {
            listener.onFlagChanged(false);
            return;
        }

        TextListener textListener = new TextListener() {
            @Override
            public void onTextChanged(String result) {
                // An empty response leaves the password flag unchanged but sets the account flag
                // to false.
                boolean status = false;
                if (!TextUtils.isEmpty(result)) {
                    PasswordResult r = new PasswordResult(result);
                    AppPreferences.getInstance().setSubscriptionAccountPasswordEnabled(r.isPasswordEnabled());
                    status = r.isAccountEnabled();
                }

                AppPreferences.getInstance().setSubscriptionAccountEnabled(status);
                // The listener always gets true once a response arrives, even an empty or failed
                // one; it means the check finished, not that an account exists. The flags above
                // hold the result.
                listener.onFlagChanged(true);
            }
        };

        String bookId = AppApplication.getSession().getBookId();
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_id", bookId);

        // This goes through buildApiUrl, so the ".php" rewrite applies; the upload and
        // registration URLs below are joined to base 11 without it.
        String url = buildApiUrl("checkSubscription.php");
        HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, textListener));
    }

    /**
     * Runs postRequest on the calling thread and returns true only when the server answers "0".
     */
    public static boolean registerPush(Hashtable<String, String> params) {
        return postRequest("AndroidPushRegist.php", params);
    }

    public static boolean unregisterPush(Hashtable<String, String> params) {
        return postRequest("AndroidPushUnRegist.php", params);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the disconnect runs later on that
     * thread, after the current callback has returned, not inside it.
     */
    public static void disconnectGoogleApi() {
        new Handler().post(disconnectTask);
    }

    /**
     * Sends the device model and OS version, at most once a month, after the same three checks
     * used by the log uploads.
     */
    public static void uploadDeviceInfo() {
        if (!ConnectionChecker.isConnected(AppContext.getInstance().getContext()))
            return;
        if (!NotificationSettings.getInstance().isSendLog())
            return;
        if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging))
            return;

        // Calendar.MONTH counts from 0, so adding 1 makes January "01" in the four-digit year and
        // two-digit month key built below.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;

        // device info is uploaded at most once a month
        final String date = String.format(Locale.getDefault(), "%04d%02d", year, month);
        // The saved key changes only after a successful upload, so a failed upload is retried on a
        // later call in the same month.
        if (date.equals(NotificationSettings.getInstance().getDeviceInfoDate()))
            return;

        // The values are captured as finals before sending; the response handler then only records
        // the month key.
        final String bookId = AppApplication.getSession().getBookId();
        final String deviceType = Build.MODEL;
        final String osVersion = String.format("Android %s", Build.VERSION.RELEASE);

        TextListener listener = new TextListener() {
            @Override
            public void onTextChanged(String result) {
                if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("0")) {
                    NotificationSettings.getInstance().setDeviceInfoDate(date);
                }
            }
        };

        Hashtable<String, String> params = new Hashtable<>();
        params.put("device_type", deviceType);
        params.put("os_ver", osVersion);
        params.put("book_id", bookId);

        String url = FileUtils.joinPath(UrlFactory.buildUrl(11), "DeviceInfoUpload.php");
        HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, listener));
    }

    /**
     * Connects a location client, reads the last known position and uploads it for this issue.
     * Each stage that cannot go on disconnects the shared client.
     */
    public static void uploadLocationLog(final String issueId, final boolean isTrial) {
        Context context = AppContext.getInstance().getContext();

        if (!ConnectionChecker.isConnected(context))
            return;
        if (!NotificationSettings.getInstance().isSendLocation())
            return;
        if (!context.getResources().getBoolean(R.bool.enabled_logging))
            return;
        // The trial flag maps to 1 and a full issue to 0, both here and when saveViewerMode
        // records a successful upload.
        if (!ShelfRepository.hasNoViewerMode(issueId, (isTrial ? 1 : 0)))
            return;

        // Permission is checked only after the connection succeeds. Either the fine or the coarse
        // location permission is enough, and with neither the client is disconnected without
        // reading a location.
        GoogleApiClient.ConnectionCallbacks connectionListener = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Context context = AppContext.getInstance().getContext();

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    disconnectGoogleApi();
                    return;
                }

                // The last known location can be null, for example with no recent fix; that case
                // also disconnects without uploading.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    TextListener listener = new TextListener() {
                        @Override
                        public void onTextChanged(String result) {
                            if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("0")) {
                                ShelfRepository.saveViewerMode(issueId, (isTrial ? 1 : 0));
                            }

                            // Here the client is disconnected at once, and whatever the result,
                            // because this runs from the HTTP response, not from inside a client
                            // callback.
                            disconnectTask.run();
                        }
                    };

                    final String bookId = AppApplication.getSession().getBookId();
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    uploadLocation(bookId, issueId, isTrial, latitude, longitude, listener);
                } else {
                    disconnectGoogleApi();
                }
            }

            // A suspended or failed connection does nothing, so the client stays in the field
            // until the next disconnect or the next uploadLocationLog call.
            @Override
            public void onConnectionSuspended(int cause) {
            }
        };

        GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
            }
        };

        // Each call builds a new client and stores it in the static field, which the callbacks
        // above read when they fire.
        googleApiClient = new GoogleApiClient.Builder(AppContext.getInstance().getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionListener)
                .addOnConnectionFailedListener(failedListener)
                .build();

        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * title stays null when BillingHelper has no entry for the sku.
     */
    private static PurchaseInfo createPurchaseInfo(Purchase purchase) {
        // The product ID from the purchase is used to look up SkuDetails; every other field is
        // copied from the Purchase.
        SkuDetails product = BillingHelper.getPurchase(purchase.getSku());

        String title = null;
        if (product != null) {
            title = product.getType();
        }

        return new PurchaseInfo(title, purchase.getOrderId(),
                purchase.getPackageName(),
                purchase.getSku(),
                purchase.getPurchaseTime(),
                purchase.getPurchaseState(),
                purchase.getDeveloperPayload(),
                purchase.getPurchaseToken());
    }

    /**
     * The account and password are sent as POST parameters together with the device UUID; the
     * response goes to DigitalIdUtils through the caller's listener.
     */
    private static void requestSubscriptionList(String bookId, String userId, String userPass, String deviceId, TextListener listener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_id", bookId);
        params.put("account", userId);
        params.put("password", userPass);
        params.put("uuid", deviceId);

        String url = buildApiUrl("SubscriptionList.php");
        HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, listener));
    }

    private static void requestNiconicoIssueList(String bookId, String tokenId, TextListener listener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_id", bookId);

        // The book ID is sent alone when the token is empty, so an empty token never goes out as
        // an empty parameter.
        if (!TextUtils.isEmpty(tokenId)) {
            params.put("token_id", tokenId);
        }

        String url = buildApiUrl("GetNiconicoIssueList.php");
        HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, listener));
    }

    private static void uploadLocation(final String bookId, final String issueId, final boolean isTrial, final double latitude, final double longitude, TextListener listener) {
        // The default locale's NumberFormat is used. Six minimum fraction digits also raise the
        // maximum to six, so 35.5 becomes "35.500000" and 139.1234567 becomes "139.123457" where a
        // period is the decimal mark.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(6);

        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_id", bookId);
        params.put("issue_id", issueId);
        // Boolean.toString sends the text "true" or "false", not the 1 or 0 used for
        // ShelfRepository.
        params.put("is_trial", Boolean.toString(isTrial));
        params.put("lat", numberFormat.format(latitude));
        params.put("lon", numberFormat.format(longitude));

        String url = FileUtils.joinPath(UrlFactory.buildUrl(11), "LocationUpload.php");
        HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, listener));
    }

    /**
     * Makes a blocking POST and returns true only for HTTP 200 with the body "0". Any exception,
     * from the URL to the read, gives false.
     */
    private static boolean postRequest(String method, Hashtable<String, String> params) {
        boolean success = false;

        try {
            String baseUrl = FileUtils.joinPath(UrlFactory.buildUrl(11), method);

            URL url = new URL(baseUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Both the connect and read timeouts are 15 seconds, so one call can block its thread
            // for up to about 30 seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // With null params nothing is written to the body, but the request is still sent as a
            // POST.
            if (params != null) {
                PrintWriter pw = new PrintWriter(conn.getOutputStream());
                pw.print(HttpUtils.encodeParams(params));
                pw.close();
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();

                // Lines are joined with no separator, so a body of "0" followed by a newline still
                // counts as "0".
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }

                if (builder.toString().equalsIgnoreCase("0")) {
                    success = true;
                }
            }
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Posts one purchase to the server. Analytics events go out first, even when offline, and
     * subscription purchases then go on to restoreReceipt and syncSubscription.
     */
    private static void registerPurchaseWithServer(final String issueId, final PurchaseInfo purchaseInfo, final FlagListener listener) {
        final String bookId = AppApplication.getSession().getBookId();
        final String identifier = AppPreferences.getInstance().getGoogleId();

        // A Google ID is required; without one, not even the analytics events are sent.
        if (TextUtils.isEmpty(identifier)) {
            listener.onFlagChanged(false);
            return;
        }

        // The purchase is logged to analytics before the connectivity check, so it is recorded
        // even when the server request never runs.
        AnalyticsHelper.logPurchase(AppContext.getInstance().getContext(), identifier, issueId, purchaseInfo);

        // The ad and tracking events need SkuDetails for price and currency, and are skipped when
        // BillingHelper has none for this product.
        SkuDetails product = BillingHelper.getPurchase(purchaseInfo.getProductId());
        if (product != null) {
            String sku = product.getSku();
            float price = product.getPriceAmountMicros() / 1000000L;
            String priceCurrencyCode = product.getPriceCurrencyCode();

            // The Facebook event is skipped when the SDK is not initialized, but the other
            // tracking event below is still sent.
            if (FacebookSdk.isInitialized()) {
                Bundle bundle = new Bundle();
                bundle.putString("fb_content_id", sku);

                AppEventsLogger logger = AppEventsLogger.newLogger(AppContext.getInstance().getContext());
                logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(priceCurrencyCode), bundle);
            }

            it.partytrack.sdk.Track.payment(sku, price, priceCurrencyCode, 1);

            // The issue event is sent only when the issue ID matches a library item; with an empty
            // ID, as in the re-registration calls, it is likely skipped.
            Issue item = BookLibrary.getInstance().findItem(issueId);
            if (item != null) {
                it.partytrack.sdk.Track.event(item.getNote());
            }
        }

        // Connectivity is checked this late so the analytics above run even offline; offline, only
        // the server registration is skipped.
        if (!ConnectionChecker.isConnected(AppContext.getInstance().getContext())) {
            listener.onFlagChanged(false);
            return;
        }

        // Captured for the response handler, which chooses the follow-up step by purchase type.
        final String purchaseType = purchaseInfo.getPurchaseType();

        TextListener textListener = new TextListener() {
            @Override
            public void onTextChanged(String result) {
                // An in-app purchase finishes here with true. A subscription restores the receipt
                // and then syncs, and the restore result is ignored, so syncSubscription alone
                // answers the listener. A success with neither type never calls the listener.
                if (!TextUtils.isEmpty(result) && new ValidityResult(result).isSuccess()) {
                    if (PurchaseInfo.isInAppType(purchaseType)) {
                        listener.onFlagChanged(true);
                    } else if (PurchaseInfo.isSubsType(purchaseType)) {
                        restoreReceipt(new FlagListener() {
                            @Override
                            public void onFlagChanged(boolean result) {
                                syncSubscription(listener);
                            }
                        });
                    }
                } else {
                    listener.onFlagChanged(false);
                }
            }
        };

        // The developer payload and token are copied from PurchaseInfo as they are; Hashtable
        // rejects null values, so each of them must be non-null.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("googleId", identifier);
        params.put("bookId", bookId);
        params.put("issueId", issueId);
        params.put("purchaseType", purchaseInfo.getPurchaseType());
        // For products that have a notification ID, the notice message for the product ID is sent
        // as notificationId.
        if (purchaseInfo.hasNotificationId()) {
            params.put("notificationId", BookLibrary.getInstance().getNoticeMessage(purchaseInfo.getProductId()));
        }
        params.put("orderId", purchaseInfo.getOrderId());
        params.put("packageName", purchaseInfo.getPackageName());
        params.put("productId", purchaseInfo.getProductId());
        params.put("developerPayload", purchaseInfo.getDeveloperPayload());
        params.put("purchaseTime", String.valueOf(purchaseInfo.getPurchaseTime()));
        params.put("purchaseState", String.valueOf(purchaseInfo.getPurchaseState()));
        params.put("purchaseToken", purchaseInfo.getPurchaseToken());

        String baseUrl = FileUtils.joinPath(UrlFactory.buildUrl(11), "AndroidRegist.php");
        HttpUtils.executeParallel(new HttpRequestTask("POST", baseUrl, params, textListener));
    }

    /**
     * Re-registers one owned subscription that has not been marked pending, when the stored state
     * is not 0 and the purchase account matches the last one. It returns true only when it has
     * handed the listener to registerPurchase.
     */
    private static boolean retryPendingPurchase(FlagListener listener) {
        // State 0 is the value syncSubscription writes for an active subscription, and it means
        // there is nothing to retry.
        if (AppPreferences.getInstance().getSubscriptionPurchaseState() == 0) {
            return false;
        }

        String purchaseAccount = AppPreferences.getInstance().getPurchaseAccount();
        String lastAccount = AppPreferences.getInstance().getLastPurchaseAccount();
        // Both account values must be non-empty and equal; an empty purchase account always skips
        // the retry.
        if (!TextUtils.isEmpty(purchaseAccount) && TextUtils.equals(purchaseAccount, lastAccount)) {
            Map<String, Purchase> subsMap = BillingHelper.getSubsDetailsMap();
            // Iterates under the map's own lock. At most one entry is registered per call: the
            // first in purchase state 1 and that is not already pending.
            synchronized (subsMap) {
                Collection<Purchase> collection = subsMap.values();
                for (Purchase subsDetails : collection) {
                    if (subsDetails.getPurchaseState() == 1 && !BillingHelper.isPending(subsDetails.getSku())) {
                        // The SKU is marked before registering, so a later sync that reaches here
                        // again skips this purchase and does not send it twice.
                        BillingHelper.markPending(subsDetails.getSku());
                        registerPurchase("", subsDetails, listener);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Parses a registration reply; only the result code "00" counts as success.
     */
    private static class ValidityResult extends BaseResponse {
        private long validUntilTime;

        ValidityResult(String json) {
            try {
                JSONObject object = new JSONObject(json);
                setResultCode(object.getString("resultCode"));
                // setSuccess runs before the expiry time is read, so a "00" reply with no
                // validUntilTime still counts as success, with an expiry of 0.
                if (getResultCode().equals("00")) {
                    setSuccess(true);
                    setValidUntilTime(object.getLong("validUntilTime"));
                }
            } catch (JSONException e) {
            }
        }

        public void setValidUntilTime(long time) {
            validUntilTime = time;
        }

        public long getValidUntilTime() {
            return validUntilTime;
        }

        @Override
        public String toString() {
            return "{ result=" + isSuccess() +
                    ", resultCode=" + getResultCode() +
                    ", validUntilTime=" + getValidUntilTime() + " }";
        }
    }

    /**
     * Parses a subscription sync reply; the getters give "" for fields that were never set.
     */
    private static class PurchaseVerifyResult extends BaseResponse {
        private long validUntilTime;
        private long purchaseTime;
        private String productId;
        private String orderId;
        private String notificationId;
        private String purchaseToken;
        private String developerPayload;

        PurchaseVerifyResult(String json) {
            try {
                JSONObject object = new JSONObject(json);
                setResultCode(object.getString("resultCode"));
                // setSuccess comes last, so a "00" reply missing any field stays unsuccessful,
                // though the fields read before the missing one keep their values.
                if (getResultCode().equals("00")) {
                    setValidUntilTime(object.getLong("validUntilTime"));
                    setPurchaseTime(object.getLong("purchaseTime"));
                    setProductId(object.getString("productId"));
                    setOrderId(object.getString("orderId"));
                    setNotificationId(object.getString("notificationId"));
                    setPurchaseToken(object.getString("purchaseToken"));
                    setDeveloperPayload(object.getString("developerPayload"));
                    setSuccess(true);
                }
            } catch (JSONException e) {
            }
        }

        public void setValidUntilTime(long time) {
            validUntilTime = time;
        }

        public long getValidUntilTime() {
            return validUntilTime;
        }

        public void setPurchaseTime(long time) {
            purchaseTime = time;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        /**
         * nullToEmpty lets syncSubscription compare and look up these values without null checks.
         */
        public String getProductId() {
            return StringUtils.nullToEmpty(productId);
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getOrderId() {
            return StringUtils.nullToEmpty(orderId);
        }

        public void setNotificationId(String id) {
            notificationId = id;
        }

        public String getNotificationId() {
            return StringUtils.nullToEmpty(notificationId);
        }

        public void setPurchaseToken(String token) {
            purchaseToken = token;
        }

        public String getPurchaseToken() {
            return StringUtils.nullToEmpty(purchaseToken);
        }

        public void setDeveloperPayload(String payload) {
            developerPayload = payload;
        }

        public String getDeveloperPayload() {
            return StringUtils.nullToEmpty(developerPayload);
        }

        @Override
        public String toString() {
            return "{ result=" + isSuccess() +
                    ", resultCode=" + getResultCode() +
                    ", validUntilTime=" + getValidUntilTime() +
                    ", purchaseTime=" + getPurchaseTime() +
                    ", productId=" + getProductId() +
                    ", orderId=" + getOrderId() +
                    ", notificationId=" + getNotificationId() +
                    ", purchaseToken=" + getPurchaseToken() +
                    ", developerPayload=" + getDeveloperPayload() + " }";
        }
    }

    /**
     * Parses an account check reply, where "result" must be exactly "0", not the "00" used by the
     * other replies.
     */
    private static class PasswordResult extends BaseResponse {
        private boolean passwordEnabled;
        private boolean accountEnabled;

        PasswordResult(String json) {
            try {
                JSONObject object = new JSONObject(json);
                // optString gives "" when "result" is missing, so the reply is then unsuccessful
                // and raises no exception.
                setResultCode(object.optString("result"));
                accountEnabled = false;

                if (getResultCode().equals("0")) {
                    setSuccess(true);
                    // parseBoolean is true only for "true" in any case. If "password" is missing,
                    // the exception comes before accountEnabled is set to true, so both flags stay
                    // false.
                    passwordEnabled = Boolean.parseBoolean(object.getString("password"));
                    accountEnabled = true;
                } else {
                    passwordEnabled = false;
                }
            } catch (JSONException e) {

            }
        }

        public boolean isPasswordEnabled() {
            return passwordEnabled;
        }

        public boolean isAccountEnabled() {
            return accountEnabled;
        }

        @Override
        public String toString() {
            return "{ result=" + isSuccess() +
                    ", resultCode=" + getResultCode() +
                    ", passwordEnabled=" + isPasswordEnabled() +
                    ", accountEnabled=" + isAccountEnabled() + " }";
        }
    }
}
