/*
 * Runs the app's startup sequence as a chain of steps. Each step ends by posting the next one to
 * mainHandler. The chain checks Play services and notification intents, downloads the issue and
 * back-issue lists (reusing a saved file when a download fails), shows the agreement when needed,
 * gets the accounts permission and a Google account, and initializes the state holder. It then
 * connects billing, restores purchases, re-registers digital-ID subscription accounts, fetches the
 * optional recommendation and beacon files, and ends in refreshPurchases(true). The resumePending
 * and accountRetryPending flags are shared by handleStartIntent, onResume, onSetupResult and
 * onDismiss2, and decide whether the chain restarts or an account chooser appears.
 */
package jp.co.dalvozo.newsstand.main;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.app.AppNavigation;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.app.AppTypes;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.base.PermissionUtils;
import jp.co.dalvozo.newsstand.model.DigitalIdAccount;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.AccountUtils;
import jp.co.dalvozo.newsstand.util.DrawableUtils;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.callbacks.ActionCallback;
import jp.co.dalvozo.newsstand.callbacks.StatusListener;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.dialog.AlertDialogFragment;
import jp.co.dalvozo.newsstand.dialog.BaseDialogFragment;
import jp.co.dalvozo.newsstand.dialog.ChangeAccountDialog;
import jp.co.dalvozo.newsstand.dialog.ConfirmPermissionsDialogFragment;
import jp.co.dalvozo.newsstand.dialog.StartUpDialog;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerRepository;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconActivity;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconService;
import jp.co.dalvozo.newsstand.feature.beacon.data.BeaconLoader;
import jp.co.dalvozo.newsstand.feature.coupon.CouponActivity;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthCallback;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdResponse;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdUtils;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;
import jp.co.dalvozo.newsstand.feature.map.MapActivity;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;
import jp.co.dalvozo.newsstand.feature.search.SearchActivity;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.co.dalvozo.newsstand.feature.share.ShareHelper;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.network.StoreServerClient;
import jp.co.dalvozo.newsstand.network.UrlFactory;
import jp.co.dalvozo.newsstand.service.BillingHelper;
import jp.co.dalvozo.newsstand.service.HttpClient;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * Main screen activity. It hosts the tab fragment and the navigation drawer, and receives
 * startup-dialog results through StartUpListener and dialog callbacks through ActionCallback.
 */
public class MainActivity extends MainBaseActivity implements StartUpDialog.StartUpListener, ActionCallback {

    private final static String TAG = "MainActivity";

    /**
     * Set by setupDrawer; stays null until the state holder has been initialized, so onBackPressed
     * checks it before use.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Non-null only while a startup dialog created by showStartUpDialog is pending; onSetupResult
     * clears it on success, which lets a later call create a new dialog.
     */
    private StartUpDialog startUpDialog = null;

    /**
     * Captured in onCreateOptionsMenu and used by the drawer toggle to hide and restore toolbar
     * items.
     */
    private Menu optionsMenu;

    /**
     * Set by checkAccount when no matching Google account was found; handleStartIntent consumes it
     * by opening the account selection.
     */
    private boolean accountRetryPending = false;
    /**
     * While true, onResume does not restart openViewer. onCreate sets it, and onResume sets it
     * again when it restarts the chain itself; onSetupResult, a dismissed ChangeAccountDialog, or
     * handleStartIntent without a pending account retry clears it.
     */
    private boolean resumePending = false;

    /**
     * Thrown by verifyAccount when several Google accounts exist and none matches the saved
     * purchase account.
     */
    private static class AccountMismatchException extends Exception {

        public AccountMismatchException() {
            super();
        }

    }

    /**
     * Thrown by verifyAccount when the device has no Google account at all.
     */
    private static class NoAccountException extends Exception {

        public NoAccountException() {
            super();
        }

    }

    /**
     * Handles the result of a billing purchase flow. On success it registers each purchase with
     * the store server; on "already owned" it re-registers the cached purchase for the current
     * issue or for pendingPurchaseId. Other response codes are ignored.
     */
    protected PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            // 0 is the Play Billing OK response code.
            if (responseCode == 0) {
                // Records which account made this purchase by copying the current purchase account
                // into the last-purchase slot.
                AppPreferences.getInstance().setLastPurchaseAccount(AppPreferences.getInstance().getPurchaseAccount());
                for (Purchase purchase : purchases) {
                    // Each purchase is classified by BillingHelper as an in-app (single issue) or
                    // a subscription purchase; a purchase that is neither is skipped.
                    if (BillingHelper.isInAppPurchase(purchase)) {
                        Issue issue = AppApplication.getCurrentData();
                        // The issue shown when the purchase started is put on the shelf before its
                        // server registration is started.
                        ShelfRepository.addIssue(issue, 16);
                        FlagListener listener = new FlagListener() {
                            @Override
                            public void onFlagChanged(boolean value) {
                                // Closes whatever download-state listener is registered when
                                // registration finishes; none may be registered, hence the null
                                // check.
                                StatusListener state = AppApplication.getDownloadState();
                                if (state != null) {
                                    state.onClose();
                                }
                            }
                        };
                        StoreServerClient.registerPurchase(issue.getId(), purchase, listener);
                    }
                    else if (BillingHelper.isSubsPurchase(purchase)) {
                        // After a subscription is registered, the purchase list is refreshed
                        // without continuing to the next startup step (flag false).
                        FlagListener listener = new FlagListener() {
                            @Override
                            public void onFlagChanged(boolean value) {
                                // Posting through mainHandler makes refreshPurchases run on that
                                // handler's thread rather than inside the server callback.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshPurchases(false);
                                    }
                                });
                            }
                        };
                        // The progress shown here stays up until the refresh triggered by the
                        // registration callback handles it.
                        showProgress();
                        // Subscriptions pass an empty issue id, while in-app purchases pass the
                        // current issue's id.
                        StoreServerClient.registerPurchase("", purchase, listener);
                    }
                }
            }
            // 7: the item is already owned
            else if (responseCode == 7) {
                Issue issue = AppApplication.getCurrentData();
                if (issue != null) {
                    // Only a purchase already cached by the inventory queries can be
                    // re-registered; if the product is not cached, nothing happens.
                    Purchase purchase = BillingHelper.getInAppDetails(issue.getProductId());
                    if (purchase != null) {
                        AppApplication.showToastResource(R.string.message_item_already_owned, Toast.LENGTH_SHORT);
                        // The owned issue is shelved again and registered just as for a fresh
                        // purchase, after a toast tells the user it was already owned.
                        ShelfRepository.addIssue(issue, 16);
                        FlagListener listener = new FlagListener() {
                            @Override
                            public void onFlagChanged(boolean value) {
                                onClose();
                                // Clearing the current issue makes the next "already owned" result
                                // take the pendingPurchaseId branch instead of reusing this issue.
                                AppApplication.setCurrentData((Issue)null);
                            }
                        };
                        StoreServerClient.registerPurchase(issue.getId(), purchase, listener);
                    }
                }
                else if (!TextUtils.isEmpty(pendingPurchaseId)) {
                    // With no current issue, the subscription purchase for pendingPurchaseId is
                    // looked up in the subscription cache.
                    Purchase purchase = BillingHelper.getSubsDetails(pendingPurchaseId);
                    if (purchase != null) {
                        StoreServerClient.registerPurchase("", purchase, new FlagListener() {
                            @Override
                            public void onFlagChanged(boolean value) {
                                onClose();
                                // Cleared after registration so the same subscription id is not
                                // registered again on a later result.
                                pendingPurchaseId = null;
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * First listener of the inventory chain. It receives subscription product details from
     * showBeaconActivity, caches them, then queries in-app details for every shelf slot and passes
     * the result to purchaseHistoryListener.
     */
    private final SkuDetailsResponseListener productDetailsListener =  new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            // A null list (for example after a failed query) is not cached, but the chain still
            // continues to the in-app query.
            if (list != null) {
                BillingHelper.cachePurchases(list);
            }
            List<String> skuList = new ArrayList<String>();
            // Works on a copy of the shelf items, so changes to the repository during iteration do
            // not affect this loop.
            LinkedHashMap<String, Catalog.Shelf.ShelfSlot> items = issueRepository.copyItems();
            if (items != null) {
                for (Catalog.Shelf.ShelfSlot slot : items.values()) {
                    String productId = slot.getProductId();
                    // Slots without a product id are free or not for sale and are left out of the
                    // in-app query.
                    if (!TextUtils.isEmpty(productId)) {
                        skuList.add(productId);
                    }
                }
            }
            // An empty skuList is still queried so the chain always reaches
            // purchaseHistoryListener.
            BillingHelper.querySkuDetailsInApp(skuList, purchaseHistoryListener);
        }
    };

    /**
     * Second listener of the inventory chain: caches in-app product details, caches every owned
     * subscription and in-app purchase, then restores receipts and syncs subscriptions on the
     * server before moving on to showFilterSettings.
     */
    private final SkuDetailsResponseListener purchaseHistoryListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            if (list != null) {
                BillingHelper.cachePurchases(list);
            }
            // Subscription purchases are cached before in-app ones; the "already owned" branch of
            // purchaseUpdateListener later reads both caches.
            List<Purchase> subsNotes = BillingHelper.querySubsPurchases().getPurchasesList();

            if (subsNotes != null) {
                for (Purchase purchase : subsNotes) {
                    BillingHelper.cacheSubsDetails(purchase);
                }
            }
            List<Purchase> inappPurchases = BillingHelper.queryInAppPurchases().getPurchasesList();
            if (inappPurchases != null) {
                for (Purchase purchase : inappPurchases) {
                    BillingHelper.cacheInAppDetails(purchase);
                }
            }
            // Receipt restore and subscription sync run strictly one after the other, and their
            // success flags are ignored, so startup continues even if either fails.
            StoreServerClient.restoreReceipt(new FlagListener() {
                @Override
                public void onFlagChanged(boolean success) {
                    StoreServerClient.syncSubscription(new FlagListener() {
                        @Override
                        public void onFlagChanged(boolean success) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showFilterSettings();
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    /**
     * Validates the Google account, then continues startup with processNextSubscription. On API
     * levels below O, a missing account ends the app with a message and stops here. A mismatch, or
     * a missing account on O and above, only sets accountRetryPending so the account chooser
     * appears later in handleStartIntent.
     */
    private void checkAccount() {
        boolean accountMissing = false;
        try {
            verifyAccount();
        }
        catch (AccountMismatchException ex) {
            accountMissing = true;
        }
        catch (NoAccountException ex) {
            accountMissing = true;
            // From O on, the app can let the user pick an account through the system chooser, so a
            // missing account is not fatal there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                showFinishingMessage(R.string.message_error_account_unregistered);
                return;
            }
        }
        if (accountMissing) {
            accountRetryPending = true;
        }

        // Posted rather than called directly so the next step runs after the current permission or
        // dialog callback has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processNextSubscription();
            }
        });
    }

    /**
     * Starts Partytrack tracking with the app id and key from the catalog credentials; it does
     * nothing when there are no credentials or the key is empty.
     */
    private void sendPartyTrackInfo() {
        Catalog.AppCredentials credentials = BookLibrary.getInstance().getCatalog();
        if (credentials == null) {
            return;
        }

        String appKey = credentials.getAppKeyValue();
        if (TextUtils.isEmpty(appKey)) {
            return;
        }

        int appId =  credentials.getAppId();

        it.partytrack.sdk.Track.start(getApplicationContext(), appId, appKey);
    }

    /**
     * Builds the navigation drawer: a toggle bound to the toolbar, the menu and header, icon
     * tinting, per-feature item visibility and the item click handler. It does nothing if the
     * layout lacks a toolbar or a drawer, which leaves drawerLayout null for onBackPressed.
     */
    private void setupDrawer() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        if (toolbar != null && drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    // Hides every toolbar action while the drawer is open. This relies on
                    // onCreateOptionsMenu having set optionsMenu before the drawer is first
                    // opened.
                    for (int i = 0; i < optionsMenu.size(); i++) {
                        optionsMenu.getItem(i).setVisible(false);
                    }
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    for (int i = 0; i < optionsMenu.size(); i++) {
                        // Share and filter-settings actions stay hidden after closing; every other
                        // action is shown again.
                        if (optionsMenu.getItem(i).getItemId() != R.id.action_share && optionsMenu.getItem(i).getItemId() != R.id.action_filter_settings) {
                            optionsMenu.getItem(i).setVisible(true);
                        }
                    }
                    super.onDrawerClosed(drawerView);
                }
            };

            NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
            if (navigationView != null) {
                // Menu and header are inflated in code rather than from the layout, so the header
                // view is fetched by index 0 afterwards.
                navigationView.inflateMenu(R.menu.drawer);
                navigationView.inflateHeaderView(R.layout.components_drawer_header);
                View header = navigationView.getHeaderView(0);
                if (header != null) {
                    TextView productInfo = (TextView) header.findViewById(R.id.text_product_name);
                    if (getResources().getBoolean(R.bool.invisible_app_title)) {
                        productInfo.setVisibility(View.GONE);
                    }
                    else {
                        // The product line shows the server authority prefix followed by the
                        // device id, with no separator, unless a resource flag hides it.
                        productInfo.setText(String.format("%s%s", getString(R.string.server_authority_prefix), issueRepository.getDeviceId()));
                    }
                    TextView publisherInfo = (TextView) header.findViewById(R.id.text_publisher_name);
                    publisherInfo.setText(issueRepository.getMediaId());
                }

                // Tints every drawer icon with the primary dark color so they match the theme.
                int count = navigationView.getMenu().size();
                for (int i = 0; i < count; i++) {
                    DrawableUtils.tintDrawable(getApplicationContext(), navigationView.getMenu().getItem(i).getIcon(), R.color.primary_dark);
                }

                // Map, beacon and search entries follow repository feature flags; notice, coupon
                // and share are always hidden here, although their click handlers remain.
                navigationView.getMenu().findItem(R.id.drawer_item_map).setVisible(issueRepository.isPremium());
                navigationView.getMenu().findItem(R.id.drawer_item_beacon).setVisible(issueRepository.isFeatureBEnabled());
                navigationView.getMenu().findItem(R.id.drawer_item_search).setVisible(issueRepository.isReadOnly());
                navigationView.getMenu().findItem(R.id.drawer_item_notice).setVisible(false);
                navigationView.getMenu().findItem(R.id.drawer_item_coupon).setVisible(false);
                navigationView.getMenu().findItem(R.id.drawer_item_share).setVisible(false);

                // Each selection opens the matching screen, then closes the drawer and returns
                // true so the item is shown as handled.
                navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.drawer_item_info) {
                            showDigitalIdState(new Bundle());
                        }
                        else
                        if (id == R.id.drawer_item_search) {
                            SearchActivity.start(MainActivity.this);
                        }
                        else
                        if (id == R.id.drawer_item_coupon) {
                            CouponActivity.start(MainActivity.this);
                        }
                        else
                        if (id == R.id.drawer_item_map) {
                            MapActivity.start(MainActivity.this);
                        }
                        else
                        if (id == R.id.drawer_item_beacon) {
                            BeaconActivity.start(MainActivity.this);
                        }
                        else
                        if (id == R.id.drawer_item_settings) {
                            // Settings is opened with request code 10301 so its result can be
                            // recognised when it returns.
                            SettingsActivity.start(MainActivity.this, 10301);
                        }
                        else
                        if (id == R.id.drawer_item_help) {
                            HelpActivity.start(MainActivity.this);
                        }
                        else
                        if (id == R.id.drawer_item_share) {
                            String subject = getString(R.string.app_name);
                            // The share text is the app name, a trial-reading label and a URL
                            // ending with the user token.
                            String message = subject + " 最新刊試読: http://viewer.example/webtrial/data/" + issueRepository.getUserToken();
                            Uri imageUri = AppContext.getInstance().getResourceUri();
                            ShareHelper.shareWithImage(MainActivity.this, "Choose Share App", subject, message, imageUri);
                        }

                        // Closes the drawer even for ids not handled above.
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        return true;
                    }
                });
            }

            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    /**
     * Checks the device's Google accounts. With exactly one, it is saved as the purchase account.
     * With none, NoAccountException is thrown. With two or more, the previously saved purchase
     * account must be among them, or AccountMismatchException is thrown. Example: accounts a and b
     * with saved account c cause a mismatch; with saved account b verification passes and nothing
     * is written.
     */
    private void verifyAccount() throws AccountMismatchException, NoAccountException {
        AccountManager manager = AccountManager.get(getApplicationContext());
        List<String> accounts = AccountUtils.getGoogleAccountNames(manager);
        switch (accounts.size()) {
            case 1:
                String singleName = accounts.get(0);
                AppPreferences.getInstance().setPurchaseAccount(singleName);
                break;
            case 0:
                throw new NoAccountException();
            // With several accounts the saved choice is kept as is; the user must choose
            // explicitly via the account selection.
            default:
                String accountName = AppPreferences.getInstance().getPurchaseAccount();
                if (!accounts.contains(accountName)) {
                    throw new AccountMismatchException();
                }
                break;
        }
    }

    /**
     * Adds the startup dialog once. The null check prevents a second dialog while one is pending,
     * and commitAllowingStateLoss lets the add happen even after the activity state has been
     * saved.
     */
    private void showStartUpDialog() {
        if (startUpDialog == null) {
            startUpDialog = StartUpDialog.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(startUpDialog, "DialogStartUp");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Downloads the back-issue list to its local path and continues with runPreflight. If the
     * download fails, an older saved copy is used when present; otherwise runPreflight is skipped
     * and the chain jumps to downloadSubscriptionList.
     */
    protected void deleteNextCache() {
        HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(InputStream input) {
                try {
                    // The stream is written to disk before the next step so that runPreflight can
                    // parse the file.
                    FileUtils.copyStreamToFile(input, AppFilePaths.getBackIssueListPath());

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runPreflight();
                        }
                    });
                }
                catch (Exception ex) {
                    // A write error ends the app with a contents-data error instead of continuing
                    // with a partial file.
                    showFinishingMessage(R.string.message_error_get_contents_data);
                }
                finally {
                    FileUtils.closeQuietly(input);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                // The failure path reuses a file left by an earlier successful download.
                if (FileUtils.fileExists(AppFilePaths.getBackIssueListPath())) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runPreflight();
                        }
                    });
                }
                else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadSubscriptionList();
                        }
                    });
                }
            }
        };

        // The request is started asynchronously; all further progress happens in the callback.
        AppApplication.getRepository().get(AppFilePaths.getRemoteBackIssueListPath(), callback);
    }

    /**
     * Parses the saved back-issue list into the repository and moves on to
     * downloadSubscriptionList; a parse failure ends the app with a contents-data error.
     */
    protected void runPreflight() {
        String fileName =  AppFilePaths.getBackIssueListPath();
        boolean loaded = issueRepository.loadFromFile(fileName, true);
        if (loaded) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadSubscriptionList();
                }
            });
        }
        else {
            showFinishingMessage(R.string.message_error_get_contents_data);
        }
    }

    /**
     * Branches on whether the user still has to accept the agreement. showEula(true) shows it, and
     * acceptance comes back through run2; otherwise onEulaUnavailable continues straight to the
     * permission step.
     */
    protected void downloadSubscriptionList() {
        if (BookLibrary.getInstance().needsAgreement()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showEula(true);
                }
            });
        }
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onEulaUnavailable();
                }
            });
        }
    }

    /**
     * Continues startup after the account check. If the viewer is already open, it goes directly
     * to billing. Otherwise it checks the version requirement, initializes the state holder, and
     * on success continues to showBeaconActivity, mapping failures to finishing messages. Tracking
     * is started in all cases except when the update dialog returns early.
     */
    protected void processNextSubscription() {
        // The state holder is already set up when the viewer is open, so initialization and the
        // drawer setup are skipped.
        if (AppApplication.getStateHolder().isViewerOpen()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showBeaconActivity();
                }
            });
        }
        else {
            // The variable is true when isUpdateRequired("2.0.6") returns false; in that case a
            // dialog that finishes the app on close is shown and startup stops.
            boolean updateRequired = !issueRepository.isUpdateRequired("2.0.6");
            if (updateRequired) {
                Bundle payload = new Bundle();
                // dialogType 11 and callbackAction 2 are keys read by AlertDialogFragment;
                // willFinish makes closing the dialog end the activity.
                payload.putInt("dialogType", 11);
                payload.putInt("callbackAction", 2);
                payload.putString("message", getString(R.string.message_error_need_update_application));
                payload.putBoolean("willFinish", true);
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(payload);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, "CommonDialogMessage");
                transaction.commitAllowingStateLoss();
                return;
            }

            // initialize returns 0 on success; any code other than 0 or -20106 is reported as a
            // contents-data error.
            switch (AppApplication.getStateHolder().initialize()) {
                // -20106: the storage could not be written
                case -20106: {
                    int errorId = R.string.mrsw_message_error_storage_write_error;
                    showFinishingMessage(errorId);
                    break;
                }
                case 0: {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showBeaconActivity();
                        }
                    });
                    break;
                }
                default: {
                    int errorId = R.string.message_error_get_contents_data;
                    showFinishingMessage(errorId);
                    break;
                }
            }

            // The drawer is built even after an error message, once the repository data it reads
            // (device id, media id, feature flags) is loaded.
            setupDrawer();
        }

        sendPartyTrackInfo();
    }

    /**
     * Connects the billing client and, once it is ready, starts the inventory chain: subscription
     * details, then in-app details, then purchase caching and server restore, ending in
     * showFilterSettings. If setup fails, showFilterSettings is reached directly. billingReady
     * follows the connection state.
     */
    protected void showBeaconActivity() {
        BillingHelper.initialize(this, purchaseUpdateListener);
        // The listener is registered right after initialize so setup results are not missed.
        BillingHelper.registerListener(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the Play Billing OK response code.
                if (billingResult.getResponseCode() == 0) {
                    billingReady = true;
                    // Caches from an earlier connection are cleared so the chain rebuilds them
                    // from fresh query results.
                    BillingHelper.clearCaches();

                    // Subscription product ids come from the repository's notices; entries with an
                    // empty product id are skipped.
                    ArrayList<String> productIds = new ArrayList<String>();
                    LinkedHashMap<String, Catalog.ProductList.Product> items = issueRepository.getNotices();
                    if (items != null) {
                        for (Catalog.ProductList.Product item : items.values()) {
                            if (!TextUtils.isEmpty(item.getProductId())) {
                                productIds.add(item.getProductId());
                            }
                        }
                    }
                    BillingHelper.querySkuDetailsSubs(productIds, productDetailsListener);
                }
                else {
                    // The inventory error is shown unless the only notices are global ones.
                    // Example: no global notice gives an error; a global notice plus some notice
                    // for which hasAnyNotice(false) is true also gives an error.
                    if (!issueRepository.hasGlobalNotice() || issueRepository.hasAnyNotice(false)) {
                        showErrorMessage(R.string.iab_error_inventory_failed);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFilterSettings();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server for the subscription status and then continues with dismissPurchaseDialogs,
     * whatever the success flag was.
     */
    protected void showFilterSettings() {
        StoreServerClient.checkSubscriptionStatus(new FlagListener() {
            @Override
            public void onFlagChanged(boolean success) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissPurchaseDialogs();
                    }
                });
            }
        });
    }

    /**
     * Re-registers every stored digital-ID subscription account with the store server and
     * continues to isInventoryReady. With no stored accounts, an empty registration is sent when
     * the OAuth type is 1; otherwise isInventoryReady is called directly.
     */
    protected void dismissPurchaseDialogs() {
        ArrayList<DigitalIdAccount> accounts = ShelfRepository.getSubscriptionAccounts();
        int count = accounts.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Copied into a final local so each callback knows its account's position in the
                // list.
                final int index = i;
                AuthCallback callback = new AuthCallback() {
                    @Override
                    public void onError(String status) {
                        // Errors are routed through onSuccess with the same status so that the
                        // last account still advances the chain.
                        onSuccess(status, null, null);
                    }

                    @Override
                    public void onSuccess(String status, List<DigitalIdResponse.IssueEntry> addedIssues, List<DigitalIdResponse.IssueEntry> deletedIssues) {
                        // Non-zero statuses may show one alert. restoreAlertShown keeps the 2002
                        // and 2 alerts from appearing more than once per round, and 2002 wins if
                        // both would apply.
                        if (!status.equals("0")) {
                            if (!restoreAlertShown && status.equals("2002")) {
                                showAlertDialog(getString(R.string.subscription_account_result_2002_3_title), getString(R.string.subscription_account_result_2002_3));
                                restoreAlertShown = true;
                            }
                            if (!restoreAlertShown && status.equals("2")) {
                                showAccountExpired();
                                restoreAlertShown = true;
                            }
                        }
                        // Only the callback of the last account (index count minus 1) resets the
                        // alert flag and continues. Example: with 3 accounts, the callback for
                        // index 2 advances even if the callback for index 0 has not arrived yet.
                        if (index == count - 1) {
                            restoreAlertShown = false;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isInventoryReady();
                                }
                            });
                        }
                    }
                };
                DigitalIdAccount account = accounts.get(i);
                StoreServerClient.registerDigitalId(account.getAccountId(), account.getPassword(), callback);
            }
        }
        else
        if (DigitalIdUtils.getOauthType() == 1) {
            // With no stored accounts but OAuth type 1, an empty registration is still sent; its
            // result is ignored and the chain continues either way.
            StoreServerClient.registerDigitalId("", "", new AuthCallback() {
                @Override
                public void onError(String status) {
                    onSuccess(status, null, null);
                }

                @Override
                public void onSuccess(String status, List<DigitalIdResponse.IssueEntry> addedIssues, List<DigitalIdResponse.IssueEntry> deletedIssues) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isInventoryReady();
                        }
                    });
                }
            });
        }
        else {
            // No accounts and a different OAuth type: nothing to register, so the chain moves on.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    isInventoryReady();
                }
            });
        }
    }

    /**
     * When the option flag is set, downloads the recommendation file and loads it through
     * deleteCache before continuing to downloadNotice. Otherwise it goes straight to
     * downloadNotice.
     */
    protected void isInventoryReady() {
        if (issueRepository.isOptionEnabled()) {
            // Whichever path the callback takes, the chain ends in downloadNotice, so a missing
            // recommendation file never stops startup.
            HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
                @Override
                public void onSuccess(InputStream input) {
                    try {
                        final String fileName = AppFilePaths.getRecommendPath();
                        FileUtils.copyStreamToFile(input, fileName);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deleteCache(fileName);
                            }
                        });
                    }
                    catch (Exception ex) {
                        // A write failure skips the banner load but still continues.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadNotice();
                            }
                        });
                    }
                    finally {
                        FileUtils.closeQuietly(input);
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    // The download failed: an older saved recommendation file is loaded if it
                    // exists; otherwise the banner is skipped.
                    final String deleteFile = AppFilePaths.getRecommendPath();
                    if (FileUtils.fileExists(deleteFile)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deleteCache(deleteFile);
                            }
                        });
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadNotice();
                            }
                        });
                    }
                }
            };
            AppApplication.getRepository().get(AppFilePaths.getRemoteRecommendPath(), callback);
        }
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadNotice();
                }
            });
        }
    }

    /**
     * When feature B is enabled, stores the beacon base URL and file path in preferences,
     * downloads the beacon file and continues to onNoticeLoaded. Otherwise, or when no usable file
     * exists, it goes straight to refreshPurchases(true).
     */
    protected void downloadNotice() {
        if (issueRepository.isFeatureBEnabled()) {
            // UrlFactory.buildUrl is called with selector 3 for the beacon base URL, which is
            // saved along with the local beacon path for the beacon code to read later.
            AppPreferences.getInstance().setBeaconBaseUrl(UrlFactory.buildUrl(3));
            AppPreferences.getInstance().setBeaconFileName(AppFilePaths.getBeaconsPath());
            HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
                @Override
                public void onSuccess(InputStream input) {
                    try {
                        FileUtils.copyStreamToFile(input, AppFilePaths.getBeaconsPath());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onNoticeLoaded();
                            }
                        });
                    }
                    catch (Exception ex) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshPurchases(true);
                            }
                        });
                    }
                    finally {
                        FileUtils.closeQuietly(input);
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    // The download failed: an older beacon file is used if one exists.
                    if (FileUtils.fileExists(AppFilePaths.getBeaconsPath())) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onNoticeLoaded();
                            }
                        });
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshPurchases(true);
                            }
                        });
                    }
                }
            };
            AppApplication.getRepository().get(AppFilePaths.getRemoteBeaconsPath(), callback);
        }
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshPurchases(true);
                }
            });
        }
    }

    /**
     * Loads the beacon file and starts the beacon service when loading succeeds. Both branches
     * then continue to refreshPurchases(true), so a bad beacon file only skips the service.
     */
    protected void onNoticeLoaded() {
        if (BeaconLoader.getInstance().load()) {
            // The beacon file is in place: the service watches its entries in the background.
            BeaconService.start(this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshPurchases(true);
                }
            });
        }
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshPurchases(true);
                }
            });
        }
    }

    /**
     * Receives results from dialogs and fragments. Request code 0 is the agreement result: 1
     * stores the agreement, removes the agreement fragment, restores the title and continues to
     * onEulaUnavailable; 0 finishes the activity; -1 ends with a contents-data error. Other
     * request codes are ignored.
     */
    @Override
    public void run2(int requestCode, Bundle args) {
        switch (requestCode) {
            case 0:
                int result = args.getInt("result");
                if (result == 1) {
                    // The accepted agreement text is stored so needsAgreement can report it as
                    // accepted on later launches.
                    issueRepository.storeAgreementText();

                    AppNavigation.removeFragment(getSupportFragmentManager(), "EulaFragment");
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(R.string.app_name);
                    }

                    // The drawer indicator is turned back on now that the agreement fragment is
                    // gone.
                    onEulaShown(true);

                    // The permission step is posted so it runs after the fragment removal has been
                    // handled.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onEulaUnavailable();
                        }
                    });
                }
                if (result == 0) {
                    finish();
                }
                if (result == -1) {
                    showFinishingMessage(R.string.message_error_get_contents_data);
                }
                break;
        }
    }

    @Override
    public void onCancel2(BaseDialogFragment dialog, Bundle args) {
        super.onCancel2(dialog, args);
    }

    @Override
    public void onButtonClick(BaseDialogFragment dialog, Bundle args, int which) {
        super.onButtonClick(dialog, args, which);
    }

    /**
     * Calls AppApplication.isFirstLaunch() before delegating to the base refresh; the return value
     * is discarded.
     */
    @Override
    protected void refreshPurchases(boolean flagNext) {
        AppApplication.isFirstLaunch();
        super.refreshPurchases(flagNext);
    }

    /**
     * Called by the startup dialog. On success, both pending flags are cleared, the Latest tab is
     * shown and receipt verification is posted. On failure the activity finishes.
     */
    @Override
    public void onSetupResult(boolean success) {
        if (success) {
            accountRetryPending = false;
            resumePending = false;
            // The Latest tab is shown first so the progress indicator appears over it while
            // receipts are checked.
            showTab(AppTypes.Tab.Latest, new Bundle());
            showProgress();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    verifyPurchaseReceipt();
                }
            });
            // Cleared so showStartUpDialog can create a new dialog if it is needed again.
            startUpDialog = null;
        }
        else {
            finish();
        }
    }

    /**
     * After the account-change dialog is dismissed, resumePending is cleared so a later onResume
     * may restart the chain.
     */
    @Override
    public void onDismiss2(BaseDialogFragment dialog, Bundle arguments) {
        super.onDismiss2(dialog, arguments);
        if (dialog instanceof ChangeAccountDialog) {
            resumePending = false;
        }
    }

    /**
     * Enables or disables the drawer indicator; before setupDrawer has run there is no toggle and
     * nothing changes.
     */
    @Override
    protected void onEulaShown(boolean newState) {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(newState);
        }
    }

    /**
     * Loads the given recommendation file into the banner repository, then continues to
     * downloadNotice whether or not loading succeeded.
     */
    protected void deleteCache(String filePath) {
        if (BannerRepository.getInstance().load(filePath)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadNotice();
                }
            });
        }
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadNotice();
                }
            });
        }
    }

    /**
     * Permission step. If isAccountPermissionMissing reports true, the explanation dialog is shown
     * first. Otherwise permissions are requested with request code 1, and checkAccount is called
     * right away only when requestPermissions returns false; when it returns true, checkAccount
     * runs from onRequestPermissionsResult.
     */
    @Override
    protected void onEulaUnavailable() {
        if (PermissionUtils.isAccountPermissionMissing(getApplicationContext())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    openViewerForSession();
                }
            });
        }
        else
        {
            if (!PermissionUtils.requestPermissions(this, 1)) {
                checkAccount();
            }
        }
    }

    @Override
    protected void onMainReady() {
        super.onMainReady();
    }

    /**
     * Runs after the base start-intent handling. Once the initial configuration is complete, it
     * applies notification defaults, opens the account selection if a retry is pending, and may
     * send the first-launch push test. Before that, it asks for a Google account through the
     * system chooser on O and above, or shows the startup dialog on older versions.
     */
    @Override
    protected void handleStartIntent() {
        super.handleStartIntent();

        if (AppPreferences.getInstance().isCompletionInitialConfig()) {
            NotificationSettings.getInstance().initDefaults();

            // The flag set by checkAccount is consumed here, so the selection opens only once per
            // failed check.
            if (accountRetryPending) {
                accountRetryPending = false;
                showAccountSelection();
            }
            else {
                // Without an account retry, resumePending is released so onResume can restart the
                // chain later.
                resumePending = false;
            }

            // isFirstLaunch is read here before clearFirstLaunch at the end of this method resets
            // it.
            if (AppApplication.isFirstLaunch()) {
                if (getResources().getBoolean(R.bool.check_push_icon)) {
                    // Sends a sample push event with id 999 when the check_push_icon resource flag
                    // is set, so the notification icon can be checked.
                    sendAnalyticsEvent("[NotificationTest] メッセージテスト", getString(R.string.sample_text_ex_long), 999);
                }
            }
        }
        else {
            // Request code 7001 links the chooser's answer to onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String[] accountTypes = new String[] { "com.google" };
                Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null);
                startActivityForResult(intent, 7001);
            }
            else {
                showStartUpDialog();
            }
        }

        // Dynamic launcher shortcuts exist from API 25 on; all of them are removed at each start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = getSystemService(ShortcutManager.class);
            manager.removeAllDynamicShortcuts();
        }

        AppApplication.clearFirstLaunch();
    }

    /**
     * Handles the account chooser (request 7001). A picked Google account leads to the startup
     * dialog; cancelling ends the app with an account-unregistered message. Any other result code
     * or account type does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7001) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    String authType, account;
                    Bundle extras = data.getExtras();
                    // Both the account name and type must be present, and the type must be Google,
                    // before setup continues.
                    if ((account = extras.getString(AccountManager.KEY_ACCOUNT_NAME)) != null
                            && (authType = extras.getString(AccountManager.KEY_ACCOUNT_TYPE)) != null
                            && authType.equals("com.google")) {
                        showStartUpDialog();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    showFinishingMessage(R.string.message_error_account_unregistered);
                    break;
            }
        }
    }

    /**
     * Back closes an open drawer first; only when no drawer is open, or none was built, does the
     * default back handling run.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the layout, toolbar and main tab fragment, initializes Facebook when an app id is
     * configured, resets the launch mode, then posts the splash handling and openViewer, which
     * starts the chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_actionbar_drawer);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
            setSupportActionBar(toolbar);
        }

        // The tab fragment is added only on a fresh start; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, MainTabsFragment.newInstance(), "MainFragment")
                    .commit();
        }

        // The Facebook SDK is started and app events enabled only when the facebook_app_id string
        // is not empty.
        if (!TextUtils.isEmpty(AppContext.getInstance().getContext().getString(R.string.facebook_app_id))) {
            com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
            com.facebook.FacebookSdk.setAutoLogAppEventsEnabled(true);
            com.facebook.appevents.AppEventsLogger.activateApp(this);
        }

        // Resetting the launch mode here keeps onResume from starting openViewer a second time.
        if (AppApplication.getStartMode() != AppApplication.LaunchMode.None) {
            AppApplication.setStartMode(AppApplication.LaunchMode.None);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                openViewerIfReady();
            }
        });

        // Set before openViewer is posted so the first onResume, which runs before the posted
        // task, does not start the chain again.
        resumePending = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                openViewer();
            }
        });
    }

    /**
     * The menu is only stored for the drawer toggle; the toolbar gets no items from this method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return true;
    }

    /**
     * Clears the dialog fields, cancels running downloads if progress was showing, closes the
     * shelf database, resets the tab index, then ends the process before the base onDestroy.
     */
    @Override
    protected void onDestroy() {
        // Downloads are cancelled only when a progress dialog exists, which is the case while the
        // startup chain or a download is running.
        if (progressDialog != null) {
            AppApplication.getStateHolder().cancelDownloads();
            progressDialog = null;
        }
        if (purchaseStateDialog != null) {
            purchaseStateDialog = null;
        }

        if (purchaseActionDialog != null) {
            purchaseActionDialog = null;
        }

        // The database is closed and the tab index reset before the process is ended below.
        ShelfRepository.closeDatabase();
        AppApplication.setTabIndex(0);
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /**
     * Request 1 is the accounts permission: without GET_ACCOUNTS the app ends with an error
     * dialog, otherwise checkAccount continues. Request 4 unchecks the location-log option in the
     * startup dialog when the first result is not granted (0 means granted). Other codes go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (!PermissionUtils.hasPermission(this, "android.permission.GET_ACCOUNTS")) {
                    showErrorFinishDialog(R.string.message_error_permission);
                }
                else {
                    checkAccount();
                }
                break;
            case 4:
                // Only the first result is read, so request 4 is expected to ask for one
                // permission at a time.
                if (grantResults[0] != 0) {
                    if (startUpDialog != null) {
                        startUpDialog.setLocationLogChecked(false);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Restarts the startup chain when the app was brought forward with launch mode All and no run
     * is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // resumePending blocks a restart while a chain started in onCreate, or by an earlier
        // resume, is still waiting for setup or account selection.
        if (!resumePending) {
            if (AppApplication.getStartMode() == AppApplication.LaunchMode.All) {
                AppApplication.setStartMode(AppApplication.LaunchMode.None);
                resumePending = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openViewer();
                    }
                });
            }
        }
    }

    /**
     * Shows the splash image for splash_show_duration milliseconds, then hides it and plays a fade
     * from full to zero opacity for splash_animation_duration. When show_splash is false, it hides
     * the splash at once; a layout without the splash view skips all of this.
     */
    protected void openViewerIfReady() {
        final View splash = findViewById(R.id.image_splash);
        if (splash != null) {
            if (getResources().getBoolean(R.bool.show_splash)) {
                splash.setVisibility(View.VISIBLE);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility is set to GONE before the fade starts, so the fade runs on a
                        // view that has already been hidden.
                        splash.setVisibility(View.GONE);

                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(getResources().getInteger(R.integer.splash_animation_duration));
                        splash.startAnimation(animation);
                    }
                }, getResources().getInteger(R.integer.splash_show_duration));
            }
            else {
                splash.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the chain. It initializes the session, checks Play services when notifications
     * are enabled, registers for push, clears notifications that opened the app, shows progress
     * and posts startDownload. An IOException from session init ends the app with an
     * initialize-failed message.
     */
    protected void openViewer() {
        try {
            AppApplication.getSession().init(getApplicationContext());

            if (getResources().getBoolean(R.bool.enabled_notification)) {
                // If Play services are missing, openViewerSession has already shown an error or
                // finishing message, so the chain stops here.
                boolean enabled = openViewerSession();
                if (!enabled) {
                    return;
                }

                if (PushNotifications.isNotificationsEnabled()) {
                    PushNotifications.registerWithoutCallback();
                }
            }

            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    // A notice intent cancels its notification by the id carried in the extras (-1
                    // means none), and shows the message only when the intent has no flags set.
                    if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.NOTICE")) {
                        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        int id = intent.getIntExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", -1);
                        if (id != -1) {
                            manager.cancel(id);
                        }
                        if (intent.getFlags() == 0) {
                            String message = intent.getStringExtra("jp.co.dalvozo.notification.extras.MESSAGE");
                            if (!TextUtils.isEmpty(message)) {
                                showMessage(message);
                            }
                        }
                    }
                    else
                    if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD")) {
                        // An auto-download intent cancels notification id 1.
                        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(1);
                    }
                }
            }

            // Progress stays visible while the rest of the chain runs.
            showProgress();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDownload();
                }
            });
        }
        catch (IOException ex) {
            showFinishingMessage(R.string.message_error_initialize_failed);
        }
    }

    /**
     * Shows the accounts-permission explanation dialog. Agreeing records the confirmation and
     * requests permissions or checks the account; quitting finishes the activity.
     * deferredRunner.runOrQueue receives the dialog code so the dialog may be shown later rather
     * than right away.
     */
    protected void openViewerForSession() {
        deferredRunner.runOrQueue(new Runnable() {
            @Override
            public void run() {
                ConfirmPermissionsDialogFragment dialog = new ConfirmPermissionsDialogFragment();
                dialog.setListener(new ConfirmPermissionsDialogFragment.ConfirmPermissionsListener() {
                    @Override
                    public void onAgree(ConfirmPermissionsDialogFragment fragment) {
                        AppPreferences.getInstance().setAccountPermissionConfirmed(true);
                        // As in onEulaUnavailable, checkAccount is called here only when
                        // requestPermissions returns false; otherwise onRequestPermissionsResult
                        // continues the flow.
                        if (!PermissionUtils.requestPermissions(MainActivity.this, 1)) {
                            checkAccount();
                        }
                    }

                    @Override
                    public void onQuit(ConfirmPermissionsDialogFragment fragment) {
                        finish();
                    }
                });
                dialog.show(getSupportFragmentManager(), ConfirmPermissionsDialogFragment.TAG);
            }
        });
    }

    /**
     * Returns true only when Google Play services report SUCCESS. Otherwise it shows the Play
     * services resolution dialog, which finishes the activity when dismissed, or a not-supported
     * finishing message, and returns false.
     */
    public boolean openViewerSession() {
        boolean available = true;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int statusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (statusCode != ConnectionResult.SUCCESS) {
            available = false;

            if (apiAvailability.isUserResolvableError(statusCode)) {
                // 9000 is the request code passed to the Play services error dialog for its
                // resolution activity.
                Dialog dialog = apiAvailability.getErrorDialog(this, statusCode, 9000);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                dialog.show();
            }
            else {
                showFinishingMessage(R.string.gcm_error_not_support);
            }
        }

        return available;
    }

    /**
     * Downloads the current issue list to its local path and continues with autoDownload. If the
     * download fails, an older saved list is used; with no saved list the app ends with a
     * contents-data error.
     */
    protected void startDownload() {
        HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(InputStream input) {
                try {
                    FileUtils.copyStreamToFile(input, AppFilePaths.getIssueListPath());

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            autoDownload();
                        }
                    });
                }
                catch (Exception ex) {
                    showFinishingMessage(R.string.message_error_get_contents_data);
                }
                finally {
                    FileUtils.closeQuietly(input);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                if (FileUtils.fileExists(AppFilePaths.getIssueListPath())) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            autoDownload();
                        }
                    });
                }
                else {
                    // There is no fallback here: without any issue list the app cannot continue.
                    showFinishingMessage(R.string.message_error_get_contents_data);
                }
            }
        };

        AppApplication.getRepository().get(AppFilePaths.getRemoteIssueListPath(), callback);
    }

    /**
     * Loads the saved issue list into the repository library and continues with deleteNextCache
     * (the back-issue list); a load failure ends the app with a contents-data error.
     */
    protected void autoDownload() {
        String fileName =  AppFilePaths.getIssueListPath();
        boolean loaded = issueRepository.loadLibrary(fileName);
        if (loaded) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deleteNextCache();
                }
            });
        }
        else {
            showFinishingMessage(R.string.message_error_get_contents_data);
        }
    }

}
