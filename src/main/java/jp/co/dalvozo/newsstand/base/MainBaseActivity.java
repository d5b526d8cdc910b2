/*
 * Base activity for the main screen of an issue reader and store. It sends start intents,
 * notification actions and URI deep links to tabs, detail screens and the content viewer. It runs
 * in-app purchases and account checks, and it rebuilds the local shelf from purchase and
 * subscription state. Most follow-up work is posted to mainHandler so it runs after the current
 * callback returns. Dialog dismissals go through deferredRunner so they wait while the activity is
 * paused. A restore runs restorePurchases, then verifyPurchaseReceipt, then refreshPurchases, and
 * viewer results in onActivityResult lead to a download, a preflight run or cache deletion.
 */
package jp.co.dalvozo.newsstand.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.dalvozo.common.billing.PurchaseInfo;
import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.common.listener.ProgressListener;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.app.AppNavigation;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.app.AppTypes.Tab;
import jp.co.dalvozo.newsstand.app.AppTypes.TabAction;
import jp.co.dalvozo.newsstand.app.WidgetProvider;
import jp.co.dalvozo.newsstand.model.DigitalIdAccount;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.model.SubscriptionStatusResponse;
import jp.co.dalvozo.newsstand.util.ConnectionChecker;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.callbacks.StatusListener;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.dialog.AlertDialogFragment;
import jp.co.dalvozo.newsstand.dialog.BaseDialogFragment;
import jp.co.dalvozo.newsstand.dialog.ChangeAccountDialog;
import jp.co.dalvozo.newsstand.dialog.FilterDialog;
import jp.co.dalvozo.newsstand.dialog.IssueDialog;
import jp.co.dalvozo.newsstand.dialog.ProgressDialogFragment;
import jp.co.dalvozo.newsstand.dialog.SubscriptionInfoDialog;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconActivity;
import jp.co.dalvozo.newsstand.feature.bookmark.BookmarksActivity;
import jp.co.dalvozo.newsstand.feature.cover.CoverImageActivity;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthCallback;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthenticationActivity;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdResponse;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdUtils;
import jp.co.dalvozo.newsstand.feature.help.HelpFragment;
import jp.co.dalvozo.newsstand.feature.map.MapActivity;
import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.co.dalvozo.newsstand.feature.share.ShareHelper;
import jp.co.dalvozo.newsstand.firebase.AnalyticsHelper;
import jp.co.dalvozo.newsstand.main.MainTabsFragment;
import jp.co.dalvozo.newsstand.main.ShelfDetailActivity;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;
import jp.co.dalvozo.newsstand.network.StoreServerClient;
import jp.co.dalvozo.newsstand.service.BillingHelper;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * Subclasses supply the layout and the fragment tagged "MainFragment". This class keeps the shared
 * purchase, shelf and viewer flow, and answers dialog button callbacks and the ResultCallback and
 * StatusListener codes sent by fragments and helpers.
 */
public abstract class MainBaseActivity extends AppCompatActivity
        implements BaseDialogFragment.BaseDialogListener, ResultCallback, StatusListener {
	@SuppressWarnings("unused")
    private static final String LOG_TAG = "a";

    /**
     * Holds back Runnables while paused and runs them on resume. Dialog dismissals use it so that
     * a dismiss requested after onPause is not run while the activity's state may already be
     * saved.
     */
    public static class RunnableQueue {
        /**
         * Tasks submitted while paused, in submission order. The list is cleared after every
         * resume.
         */
        private List<Runnable> queued = new ArrayList<>();
        /**
         * Starts unpaused, so tasks run at once until onPause first sets this.
         */
        private boolean paused = false;

        protected RunnableQueue() {
        }

        /**
         * Runs the task on the calling thread when not paused, otherwise appends it to the queue.
         * Nothing is dropped, so a dismissal queued twice runs twice.
         */
        public void runOrQueue(Runnable task) {
            if (paused) {
                queued.add(task);
            } else {
                task.run();
            }
        }

        /**
         * onPause sets true and onResume sets false. Unpausing flushes every queued task in order
         * and then empties the queue.
         */
        public void setPaused(boolean paused) {
            this.paused = paused;

            // Pausing again while already paused only keeps collecting. Tasks run only on the
            // change to unpaused.
            if (!this.paused) {
                for (Runnable r : queued) {
                    r.run();
                }
                queued.clear();
            }
        }
    }

    /**
     * Queue of stored accounts for the one-by-one check started by downloadSubscriptionList.
     * processNextSubscription removes the head before each check.
     */
    private List<DigitalIdAccount> pendingIssues;

    /**
     * Shared by dismissPurchaseDialog and dismissPurchaseDialogs. onResume and onPause toggle it.
     */
    protected RunnableQueue deferredRunner = new RunnableQueue();

    /**
     * Set by showProgressDialog and cleared when dismissed. onNewIntent uses a non-null value to
     * skip auto-download actions while a dialog is up.
     */
    protected ProgressDialogFragment progressDialog = null;
    /**
     * Set by showDigitalIdState and closed by dismissPurchaseDialogs.
     */
    protected SubscriptionInfoDialog purchaseStateDialog = null;
    /**
     * Set by showPurchaseActionDialog and closed by dismissPurchaseDialog.
     */
    protected IssueDialog purchaseActionDialog = null;

    /**
     * Catalog singleton assigned in onCreate. Almost every lookup below depends on it, so none of
     * them may run before onCreate.
     */
    protected BookLibrary issueRepository = null;

    /**
     * The billing SKU chosen in onPair. The confirmation dialog's callbackAction 22 later starts
     * the purchase with this value.
     */
    protected String pendingPurchaseId = null;
    /**
     * Lets restorePurchases show at most one account alert per restore. It is reset when the last
     * account's callback arrives.
     */
    protected boolean restoreAlertShown = false;
    /**
     * Working list for refreshPurchases and markAvailableIssues. It holds issue ids the current
     * subscription makes available and is cleared at the start and end of each refresh.
     */
    private List<String> newlyAvailableIds = new ArrayList<>();
    /**
     * Ids to remove from the shelf in refreshPurchases. deleteNextCache also replaces it with the
     * state holder's pending deletes and consumes it head first in deleteCache.
     */
    private List<String> cacheDeleteIds = new ArrayList<>();
    /**
     * Issues with a negative id that the response does not list as in-app purchases.
     * markAvailableIssues checks them against their own date range.
     */
    private List<String> timedIssueIds = new ArrayList<>();
    /**
     * Key returned by the server for an openPreflight link. openViewerForSession reads it.
     */
    private String viewerSessionKey = null;
    /**
     * Set once the billing client reports setup success and cleared on disconnect. startPurchase
     * uses it to choose between launching at once and connecting first.
     */
    protected boolean billingReady = false;

    /**
     * Created when the activity is built, so tasks posted to it run on the main looper after the
     * current callback.
     */
    protected Handler mainHandler = new Handler();

    /**
     * True when the issue range and the subscription range overlap. Subtracting 10000 lets the
     * subscription start up to 10000 ms after the issue end. With issueStart 500000, issueEnd
     * 1500000, subStart 1000000 and subEnd 2000000, the checks 500000 <= 2000000 and 990000 <=
     * 1500000 both pass.
     */
    private static boolean isWithinPeriod(long issueStart, long issueEnd, long subStart, long subEnd) {
        return (issueStart <= subEnd)
                && (subStart - 10000 <= issueEnd);
    }

    /**
     * Reads a start and end time from a product id built as one leading character, then two
     * yyyyMMddhhmmss stamps joined by "-", optionally followed by "/" and more text. Both stamps
     * are read in Tokyo time and returned as epoch milliseconds in a two-element array.
     */
    static long[] parseIssuePeriod(String productId) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        // Drops the first character and anything from the first "/" onward. Without a "/" the
        // whole rest of the id is used.
        String monthString = productId.substring(1, productId.contains("/") ? productId.indexOf("/") : productId.length());
        // The split limit of 2 keeps any later "-" in the second part. An id with no "-" gives one
        // element, so dates[1] throws, and markAvailableIssues catches that.
        String[] dates = monthString.split("-", 2);

        // parse with a ParsePosition returns null instead of throwing on bad text, so getTime
        // below throws a NullPointerException that callers must catch.
        Date startDate = dateFormat.parse(dates[0], new ParsePosition(0));
        Date endDate = dateFormat.parse(dates[1], new ParsePosition(0));

        return new long[] {startDate.getTime(), endDate.getTime()};
    }

    /**
     * Picks the detail screen for a deep-linked issue. A known category opens
     * BackIssueDetailsActivity (code 3) named after it. A missing or unknown category opens
     * ShelfDetailActivity (code 1) named after the shelf tab. It writes "parentName" into the
     * caller's args before passing them on.
     */
    private void openCategoryView(Bundle args) {
        int flag;
        String categoryId = args.getString("categoryId");

        if (!TextUtils.isEmpty(categoryId)) {
            Catalog.Categories.Category category = issueRepository.getSubscription(categoryId);
            if (category != null) {
                flag = 3;
                args.putString("parentName", category.getName());
            } else {
                flag = 1;
                args.putString("parentName", getString(R.string.tab_name_shelf));
            }
        } else {
            flag = 1;
            args.putString("parentName", getString(R.string.tab_name_shelf));
        }

        // A null target view is enough here because codes 1 and 3 in notifyResultWithView do not
        // use it.
        notifyResultWithView(flag, args, null);
    }

	/**
	 * Turns a status code into display text. Known negative codes become string resources, storage
	 * codes -1001 to -1009 become fixed two-line texts, and other negatives become a generic text
	 * with the number. Positive codes pass through as resource ids. For example, -20101 gives the
	 * invalid-parameter resource and -1234 gives the generic text ending in "(-1234)". A code of 0
	 * leaves res at 0 and text null, so it returns null.
	 */
	private static String errorMessageFor(int code) {
		// 正の値は文字列リソースIDとして扱う
		int res = code;
		String text = null;

		switch (code) {
		case -10004:
			res = R.string.mrsw_message_cancel_unsupported_contents_format;
			break;
		case -10003:
			res = R.string.mrsw_message_cancel_not_included_trial;
			break;
		case -10002:
			res = R.string.mrsw_message_cancel_loaded_full_already;
			break;
		case -10001:
			res = R.string.mrsw_message_cancel_not_connect_network;
			break;
		case -20220:
			res = R.string.mrsw_message_error_file_io_exception;
			break;
		case -20210:
			res = R.string.mrsw_message_error_network_exception;
			break;
		case -20106:
			res = R.string.mrsw_message_error_storage_write_error;
			break;
		case -20104:
			res = R.string.mrsw_message_error_invalid_content;
			break;
		case -20103:
			res = R.string.mrsw_message_error_cannot_open_content;
			break;
		case -20102:
			res = R.string.mrsw_message_error_no_performed_initialize;
			break;
		case -20101:
			res = R.string.mrsw_message_error_invalid_parameter;
			break;
		// The SD card cases come from DeviceUtils.getExternalStorageStatus, whose non-zero results
		// startDownload and openViewerIfReady pass here.
		case -1001:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードが装着されていますが、読み取り専用・書き込み不可です");
			res = 0;
			break;
		case -1002:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードが装着されていません");
			res = 0;
			break;
		case -1003:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードが装着されていますが、USBストレージとしてPCなどにマウント中です");
			res = 0;
			break;
		case -1004:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードをアンマウントする前に、取り外されています");
			res = 0;
			break;
		case -1005:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードのチェック中です");
			res = 0;
			break;
		case -1006:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードは装着されていますがブランクであるか、またはサポートされていないファイルシステムを利用しています");
			res = 0;
			break;
		// -1007 and -1008 share one message.
		case -1007:
		case -1008:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードをマウントすることができません");
			res = 0;
			break;
		case -1009:
			text = String.format("%s\n設定を確認して、再起動してください", "SDカードを利用することができません");
			res = 0;
			break;
		default:
			// A positive code not listed stays in res and is loaded as a resource id below.
			if (code < 0) {
				text = String.format(Locale.ROOT, "エラーが発生しました(%d)", code);
				res = 0;
			}
			break;
		}

		// res 0 marks the text branch. Any other value must be a valid string resource or
		// getString throws.
		return res != 0 ? AppContext.getInstance().getContext().getString(res) : text;
	}

	/**
	 * Callers pass either a negative status code or an R.string id, as errorMessageFor accepts
	 * both. The dialog does not finish the activity.
	 */
	protected void showErrorMessage(int code) {
		showMessage(errorMessageFor(code));
	}

	/**
	 * Opens the current issue with a progress callback so it downloads, showing a progress dialog
	 * until the callback reports completion. It needs AppApplication's current data to be set
	 * first, as notifyResult case 3, autoDownload and verifyDigitalId do. Any failure reaches
	 * showErrorMessage at the end.
	 */
	private void startDownload() {
		int result = DeviceUtils.getExternalStorageStatus();

        // A non-zero storage status skips the whole block, and that status is shown as the
        // matching SD card message.
        if (result == 0) {
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onProgress(int result) {
                    // Every outcome first closes the progress and subscription dialogs. The close
                    // is queued if the activity is paused.
                    dismissPurchaseDialogs();

                    // Decides whether the state holder's downloadAll runs after the message. Only
                    // the default error branch clears it.
                    boolean clearState = true;

                    switch (result) {
                    case 0: {
                        AppApplication.showToastResource(R.string.message_download_success, Toast.LENGTH_SHORT);
                        break;
                    }
                    // -10000 shows the suspend message but still counts as done for downloadAll
                    // and onReady.
                    case -10000: {
                        showErrorMessage(R.string.message_download_suspend);
                        break;
                    }
                    // These two cancel codes return early, skipping both downloadAll and onReady.
                    case -10003:
                    case -10004: {
                        showErrorMessage(result);
                        return;
                    }
                    // Other errors skip downloadAll but still refresh the main view through
                    // onReady.
                    default: {
                        showErrorMessage(result);
                        clearState = false;
                        break;
                    }
                    }

                    if (clearState) {
                        AppApplication.getStateHolder().downloadAll();
                    }

                    onReady();
                }

                // Progress updates resize the bar on each call. The size is set again every time,
                // so a changing total is followed.
                @Override
                public void onResult(int size, int offset, String c) {
                    if (progressDialog != null) {
                        progressDialog.setMaxProgress(size);
                        progressDialog.updateProgress(offset);
                    }
                }
            };

            Issue data = AppApplication.getCurrentData();
            // The reload flag is handed to openContentWithCallback. Deep links set it from
            // is_trial, and notifyResult cases set it through setCurrentDataAndReload.
            boolean premium = AppApplication.isReloadRequired();

            if (data != null) {
                // A zero result means the work started. The access time is stored and the progress
                // dialog appears, and the listener above ends it.
                result = AppApplication.getStateHolder().openContentWithCallback(data, premium, listener);
                if (result == 0) {
                    ShelfRepository.updateIssueAccess(data, String.valueOf(System.currentTimeMillis()));
                    showProgressDialog(21, getString(R.string.progress_download));
                    return;
                }

                // -20212 is replaced by a viewer-error string resource, so the message comes from
                // a resource instead of the generic code text.
                if (result == -20212) {
                    result = R.string.message_error_show_viewer;
                }
            } else {
                // Without current data, -20104 reports invalid content.
                result = -20104;
            }
        }

		showErrorMessage(result);
	}

    /**
     * Handles the auto-download notification action. It works only while the preference reports
     * the initial purchase state, and it downloads the catalog's current item if that item is not
     * already stored.
     */
    private void autoDownload() {
        if (!AppPreferences.getInstance().isPurchaseStateInitial()) {
            return;
        }

        Issue issueItem = issueRepository.getCurrentItem();
        if (issueItem == null) {
            return;
        }

        // The current item becomes the current data with reload false, as startDownload reads it
        // from AppApplication.
        AppApplication.setCurrentDataAndReload(issueItem, false);

        if (!AppApplication.getStateHolder().isDownloaded(issueItem.getId())) {
            // Posting runs the download after the current intent handling finishes.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDownload();
                }
            });
        }
    }

	/**
	 * Starts the billing purchase for a SKU. When billing is not yet ready, it connects first and
	 * launches from the setup callback. setDownloadState is called before each launch.
	 */
	private void startPurchase(final Activity context, final String productId) {
		if (billingReady) {
            AppApplication.setDownloadState(this);
			BillingHelper.launchPurchaseFlow(context, productId);
        } else {
		    // The listener stays registered after setup, and a later disconnect clears
		    // billingReady so the next call reconnects.
		    BillingHelper.registerListener(new com.android.billingclient.api.BillingClientStateListener() {
		        @Override
                public void onBillingServiceDisconnected() {
                    billingReady = false;
                }

                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                    // Response code 0 is the billing library's OK code.
                    if (billingResult.getResponseCode() == 0) {
                        billingReady = true;
                        AppApplication.setDownloadState(MainBaseActivity.this);
                        BillingHelper.launchPurchaseFlow(context, productId);
                    } else {
                        // A failed setup is reported unless the catalog is premium and has no
                        // notices.
                        if (!issueRepository.isPremium() || issueRepository.hasAnyNotice(false)) {
                            showErrorMessage(R.string.iab_error_purchase_failed);
                        }
                    }
                }
            });
        }
	}

	/**
	 * Runs one deep-link host against the catalog. Hosts that only switch tabs or open screens
	 * return at once. openViewer, openEulaView and openBackNumberView with an issue id build a
	 * task posted to mainHandler at the end.
	 */
	private void handleDeepLink(Uri data) {
		// An intent relaunched from recents carries this flag. Replacing the flags and returning
		// keeps an old link from running again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return;
		}

		if (data == null) {
			return;
		}

		// The URI host names the action, for example a link with host openShelfView selects the
		// shelf tab.
		String action = data.getHost();
		if (TextUtils.isEmpty(action)) {
			return;
		}

		Runnable task;
		// Needs issue_id. page_no and is_trial are optional.
		if (action.equalsIgnoreCase("openViewer")) {
			final String issueId = data.getQueryParameter("issue_id");
			final String pageNo = data.getQueryParameter("page_no");
			final String isTrial = data.getQueryParameter("is_trial");

			if (issueId == null) {
				return;
			}

			String purchaseId = issueId;
			// "latest" stands for the catalog's current item. If there is no current item, the
			// literal "latest" is looked up and the link stops when nothing matches.
			if ("latest".equals(issueId)) {
				Catalog.Shelf.ShelfSlot currentItem = issueRepository.getCurrentItem();
				if (currentItem != null) {
					purchaseId = currentItem.getId();
				}
			}

			final Issue issue = issueRepository.findItem(purchaseId);

			if (issue == null) {
				return;
			}

			// An issue with no shelf entry is opened with reload true, so the viewer treats it as
			// not owned.
			boolean isLocalAsset = !ShelfRepository.hasShelfEntry(purchaseId);
			AppApplication.setCurrentDataAndReload(issue, isLocalAsset);

			// A page number positions the viewer. For an issue not on the shelf, unless is_trial
			// is "true", a warning toast is also shown.
			if (!TextUtils.isEmpty(pageNo)) {
				AppApplication.getStateHolder().setCurrentPosition(purchaseId, pageNo);

				if (isLocalAsset && (TextUtils.isEmpty(isTrial) || !Boolean.parseBoolean(isTrial))) {
					AppApplication.showToastResource(R.string.message_url_scheme_open_warning, Toast.LENGTH_LONG);
				}
			}

			task = new Runnable() {
				@Override
                public void run() {
					openViewerIfReady();
				}
			};
		} else if (action.equalsIgnoreCase("openShelfView")) {
			Bundle args = new Bundle();
			showTab(Tab.Shelf, args);
			return;
		} else if (action.equalsIgnoreCase("openStoreView")) {
			Bundle args = new Bundle();
			showTab(Tab.Latest, args);
			return;
		} else if (action.equalsIgnoreCase("openBackNumberView")) {
			// With issue_id, the link opens that issue's details. Without it, the link opens a
			// category on the back-number tab by its zero-based position.
			final Bundle args = new Bundle();
			final String issueId = data.getQueryParameter("issue_id");

            if (!TextUtils.isEmpty(issueId)) {
                args.putString("issueId", issueId);

                // An issue not on the shelf needs its category id from getItemTitle. The
                // back-number tab is selected for that category, and the detail screen opens only
                // when the catalog also holds the issue.
                if (!ShelfRepository.hasShelfEntry(issueId)) {
                    final String categoryId = issueRepository.getItemTitle(issueId);
                    if (TextUtils.isEmpty(categoryId)) {
                        return;
                    }

                    args.putString("categoryId", categoryId);
                    showTab(Tab.BackNumber, args);

                    if (!issueRepository.containsItem(issueId)) {
                        return;
                    }

                    task = new Runnable() {
                        @Override
                        public void run() {
                            openCategoryView(args);
                        }
                    };
                } else {
                    // An issue on the shelf switches to the shelf tab first, then posts the detail
                    // screen.
                    Bundle emptyArgs = new Bundle();
                    showTab(Tab.Shelf, emptyArgs);

                    task = new Runnable() {
                        @Override
                        public void run() {
                            openCategoryView(args);
                        }
                    };
                }
            } else {
                // getSubscriptions returns a LinkedHashMap, so the category index below follows
                // its insertion order.
                LinkedHashMap<String, Catalog.Categories.Category> items = issueRepository.getSubscriptions();
                if (items == null) {
                    return;
                }

                // No category parameter opens the first subscription's category.
                if (TextUtils.isEmpty(data.getQueryParameter("category"))) {
                    args.putString("categoryId", issueRepository.getFirstSubscriptionId());
                    showTab(Tab.BackNumber, args);
                    return;
                }

                // Non-numeric text makes Integer.valueOf throw, and a negative index makes
                // values.get throw. Both are caught and ignored. For example, category=1 with
                // three categories opens the second, and category=3 opens nothing.
                try {
                    int category = Integer.valueOf(data.getQueryParameter("category"));
                    List<Catalog.Categories.Category> values = new ArrayList<>(items.values());

                    if (category < values.size()) {
                        Catalog.Categories.Category matchedItem = values.get(category);
                        args.putString("categoryId", matchedItem.getId());
                        showTab(Tab.BackNumber, args);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
		} else if (action.equalsIgnoreCase("openConfigView")) {
		    // The settings screen returns with request code 10301, and RESULT_OK there runs
		    // restorePurchases.
		    SettingsActivity.start(this, 10301);
		    return;
		} else if (action.equalsIgnoreCase("openEulaView")) {
			// Posted so the EULA fragment is added after the current dispatch. If there is no
			// EULA, showEula shows a toast and calls onEulaUnavailable.
			task = new Runnable() {
                @Override
                public void run() {
                    showEula(false); // eulaがなかったらトーストを表示し停止
                }
            };
		} else if (action.equalsIgnoreCase("showAlert")) {
			// Title and message come straight from the query and may be null.
			final String title = data.getQueryParameter("title");
			final String message = data.getQueryParameter("message");

			showAlertDialog(title, message);
			return;
		} else if (action.equalsIgnoreCase("openPreflight")) {
			AppApplication.showToastResource(R.string.message_url_scheme_open_preflight, Toast.LENGTH_LONG);

			// host, uid and is_trial describe a viewer session on the server. is_trial sets the
			// reload flag used later by openViewerForSession.
			final String serverUrl = data.getQueryParameter("host");
			final String userId = data.getQueryParameter("uid");
			final String isTrial = data.getQueryParameter("is_trial");
			AppApplication.setReloadRequired(!TextUtils.isEmpty(isTrial) && Boolean.parseBoolean(isTrial));

			// Only the app's own server is asked for the viewer key.
			if (!TextUtils.isEmpty(serverUrl) && serverUrl.equalsIgnoreCase(AppApplication.getSession().getServerAuthority())
					&& !TextUtils.isEmpty(userId)) {
				StoreServerClient.verifyMcmToken(serverUrl, userId, new TextListener() {
					@Override
					public void onTextChanged(String key) {
						// The key is stored before posting, because openViewerForSession reads the
						// field and not a parameter.
						viewerSessionKey = key;

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								openViewerSession();
							}
						});
					}
				});
			}
			return;
		} else if (action.equalsIgnoreCase("openDigitalIdView")) {
		    // With the feature off, the link is ignored.
		    if (!DigitalIdUtils.isDigitalIdEnabled()) {
		        return;
            }

			// fragmentId 2 selects the page the subscription info dialog opens on. Non-empty id
			// and password values from the link are passed on to fill it.
			Bundle args = new Bundle();
			args.putInt("fragmentId", 2);

			String params = data.getQueryParameter("id");
			if (!TextUtils.isEmpty(params)) {
				args.putString("id", params);
			}

			params = data.getQueryParameter("password");
			if (!TextUtils.isEmpty(params)) {
				args.putString("password", params);
			}

			showDigitalIdState(args);
			return;
		} else if (action.equalsIgnoreCase("openSubscriptionView")) {
			// Moves to the latest tab, then, for the catalog's current item, asks for the purchase
			// dialog through notifyResult code 8.
			Bundle args = new Bundle();
            showTab(Tab.Latest, args);

            Catalog.Shelf.ShelfSlot currentItem = issueRepository.getCurrentItem();
			if (currentItem != null) {
                String issueId = currentItem.getId();

                args = new Bundle();
				args.putString("issueId", issueId);
                notifyResult(8, args);
			}

			return;
		} else if (action.equalsIgnoreCase("openMapView")) {
			// The map opens only when the catalog enables it.
			if (issueRepository.isMapEnabled()) {
				MapActivity.start(this);
			}
			return;
		} else {
			action.equalsIgnoreCase("openBeaconView");
			return;
		}

		// Only branches that set task get this far.
		mainHandler.post(task);
	}

	/**
	 * Despite the name, this posts a device notification with the given title, message and id.
	 * refreshPurchases uses id 996 for added issues and 997 for removed ones.
	 */
	public void sendAnalyticsEvent(String title, String message, int notifyId) {
		PushNotifications.showNotification(getApplicationContext(), title, message, notifyId);
	}

	/**
	 * Shared message dialog. callbackAction 1 makes a positive button press finish the activity
	 * when willFinish is true, and onCancel2 does the same on cancel.
	 */
	private void showMessageDialog(String title, String message, boolean finish) {
		hideProgress();

		AlertDialogFragment dialog;

		Bundle args = new Bundle();
		// dialogType 11 is the plain message dialog type used for every alert in this class.
		args.putInt("dialogType", 11);
		args.putInt("callbackAction", 1);
		args.putString("title", title);
		args.putString("message", message);
		args.putBoolean("willFinish", finish);
		dialog = AlertDialogFragment.newInstance(args);

        String tag = "CommonDialogMessage";

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(dialog, tag);
		// commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, where
		// commit would throw.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Error message whose positive button (callbackAction 3) opens the app settings and then
	 * finishes. Cancelling also finishes because willFinish is true. onRequestPermissionsResult
	 * uses it after a denial.
	 */
	protected void showFinishingMessage(int code) {
		AlertDialogFragment dialog;

		Bundle args = new Bundle();
		args.putInt("dialogType", 11);
		args.putInt("callbackAction", 3);
		args.putString("message", errorMessageFor(code));
		args.putBoolean("willFinish", true);
		dialog = AlertDialogFragment.newInstance(args);

        String tag = "CommonDialogMessage";

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(dialog, tag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The dialog is kept in purchaseActionDialog so dismissPurchaseDialog can close it after a
	 * purchase.
	 */
	public void showPurchaseActionDialog(Bundle args) {
		purchaseActionDialog = IssueDialog.newInstance(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(purchaseActionDialog, "DialogPurchaseAction");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Subscription info dialog, kept so dismissPurchaseDialogs can close it. Deep links and
	 * callbackAction 11 open it with fragmentId 2.
	 */
	protected void showDigitalIdState(Bundle args) {
        purchaseStateDialog = SubscriptionInfoDialog.newInstance(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(purchaseStateDialog, "DialogPurchaseState");
        transaction.commitAllowingStateLoss();
    }

	/**
	 * Shown when a restore reports code "2". It first removes the stored account for the fixed
	 * provider key, so later restores stop checking it.
	 */
	protected void showAccountExpired() {
	    DigitalIdAccount account = ShelfRepository.getSubscriptionAccount("niconico");
	    if (account != null) {
	        ShelfRepository.removeSubscriptionAccount(account.getId());
        }

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.feature_digital_id));
        args.putString("message", getString(R.string.subscription_account_message_result_expired));
        args.putInt("dialogType", 11);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);

        String tag = "CommonDialogMessage";

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shown before a purchase when no purchase account is stored.
     */
    protected void showAccountSelection() {
	    ChangeAccountDialog dialog = ChangeAccountDialog.newInstance();

        String tag = "DialogSelectAccount";

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, tag);
        transaction.commitAllowingStateLoss();
    }

	/**
	 * Progress dialog of the given type. Type 21 is used for downloads and 23 for restores. The
	 * title is the current issue's title when one is set. The reference is kept so progress
	 * updates and dismissal can reach it.
	 */
	private void showProgressDialog(int type, String message) {
		Bundle args = new Bundle();
		args.putInt("dialogType", type);

		Issue data = AppApplication.getCurrentData();
		if (data != null) {
			args.putString("title", data.getTitle());
		}

		args.putString("message", message);

		progressDialog = ProgressDialogFragment.newInstance(args);

		String tag = "CommonDialogProgress";

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(progressDialog, tag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Plain alert without a callback action, so its button only closes it.
	 */
	protected void showAlertDialog(String title, String message) {
		hideProgress();

		AlertDialogFragment dialog;

		Bundle args = new Bundle();
		args.putInt("dialogType", 11);
		args.putString("title", title);
		args.putString("message", message);
		dialog = AlertDialogFragment.newInstance(args);

		// Putting the title into the tag lets alerts with different titles exist side by side.
		String tag = "CommonDialogMessage" + title;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(dialog, tag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Closes the purchase action dialog through deferredRunner, so a call made while paused waits
	 * until onResume. The reference is kept after dismissal.
	 */
	public void dismissPurchaseDialog() {
		deferredRunner.runOrQueue(new Runnable() {
			@Override
			public void run() {
				if (purchaseActionDialog != null) {
					purchaseActionDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Closes the progress and subscription info dialogs through deferredRunner and clears both
	 * references. The progress reference then no longer blocks auto-download actions in
	 * onNewIntent.
	 */
	private void dismissPurchaseDialogs() {
		deferredRunner.runOrQueue(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (purchaseStateDialog != null) {
					purchaseStateDialog.dismiss();
					purchaseStateDialog = null;
				}
			}
		});
	}

	/**
	 * Handles a request to get one issue. Free issues go straight to the shelf. Otherwise the
	 * issue becomes the current data and, once billing is ready, its content path decides the
	 * route: a known billing purchase goes through account selection or startPurchase, and a free
	 * product id goes through a confirmation dialog. Anything else ends in the purchase-data error
	 * toast.
	 */
	@Override
	public void onMessage(String productId) {
		Issue issueItem = issueRepository.findItem(productId);

		if (issueItem != null) {
			// Code 5 with disableFinish adds the issue without closing this activity.
			if (issueItem.isFree()) {
				Bundle args = new Bundle();
				args.putString("issueId", issueItem.getId());
				args.putBoolean("disableFinish", true);
				notifyResult(5, args);
				return;
			}

			// Set before the billing check so onButtonClick case 21 and startDownload find this
			// issue later.
			AppApplication.setCurrentData(issueItem);

			if (!isInventoryReady()) {
				AppApplication.showToastResource(R.string.message_error_get_inventory_data, Toast.LENGTH_LONG);
				return;
			}

			String purchaseId = issueItem.getContentPath();
			if (!TextUtils.isEmpty(purchaseId)) {
				// containsPurchase decides whether this path is a known billing purchase.
				if (BillingHelper.containsPurchase(purchaseId)) {
					// A purchase needs a stored account. Without one the account chooser opens
					// instead, and the purchase is not started here.
					if (TextUtils.isEmpty(AppPreferences.getInstance().getPurchaseAccount())) {
						showAccountSelection();
					} else {
						startPurchase(this, purchaseId);
					}
					return;
				}

				// Free products are registered with the server after the confirmation dialog. The
				// positive button leads to onButtonClick case 21.
				if (Issue.isFreeProduct(purchaseId)) {
					if (ConnectionChecker.isOnline(AppContext.getInstance().getContext())) {
						Bundle args = new Bundle();
						args.putInt("dialogType", 11);
						args.putInt("callbackAction", 21);
						args.putString("message", getString(R.string.message_inappbilling_purchased));

						AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
						String tag = "CommonDialogMessage";

						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.add(dialog, tag);
						transaction.commitAllowingStateLoss();
					} else {
						AppApplication.showToastResource(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
					}
					return;
				}
			}
		}

		// Reached when the issue is unknown, its content path is empty, or the path matches
		// neither check.
		AppApplication.showToastResource(R.string.message_error_get_purchase_data, Toast.LENGTH_LONG);
	}

    /**
     * Handles a subscription purchase for a billing SKU and a catalog product id. It first checks
     * inventory readiness and the existing purchase state. Unlimited products are registered on
     * the server without billing. Other products need an account and, when the current issue is
     * already on the shelf, a confirmation before startPurchase.
     */
    @Override
    public void onPair(String billingSku, String productId) {
        int resId;
        int duration = Toast.LENGTH_LONG;

        if (!isInventoryReady()) {
            resId = R.string.message_error_get_inventory_data;
        } else if (!TextUtils.isEmpty(productId)) {
            // In the initial purchase state the subscription already counts as active, so only a
            // message is shown. Unlimited products get a different text.
            if (AppPreferences.getInstance().isPurchaseStateInitial()) {
                resId = Catalog.ProductList.Product.isUnlimited(productId) ?
                        R.string.message_subscription_subscribed2 : R.string.message_subscription_subscribed;
                showErrorMessage(resId);
                return;
            }

            if (Catalog.ProductList.Product.isUnlimited(productId)) {
                // Unlimited products are tied to a shelf slot with the fixed id "9999" and the
                // billing SKU. The purchase time is stored now so later refreshes can compute the
                // subscription range.
                final Catalog.Shelf.ShelfSlot shelf = new Catalog.Shelf.ShelfSlot();
                shelf.setId("9999");
                shelf.setGooglePlayProductId(billingSku);

                Date date1 = new Date();
                final long purchaseTime = date1.getTime();
                AppPreferences.getInstance().setSubscriptionPurchaseState(0);
                AppPreferences.getInstance().setSubscriptionPurchaseTime(purchaseTime);

                // The fourth argument of createInAppPurchase is a label, here "Free_Subscription",
                // placed in the PurchaseInfo.
                final PurchaseInfo item = createInAppPurchase(shelf.getId(), billingSku, "Free_Subscription", purchaseTime);

                FlagListener listener = new FlagListener() {
                    @Override
                    public void onFlagChanged(boolean success) {
                        // Purchase type 16 is the value refreshPurchases treats as
                        // subscription-granted when deciding what stays available.
                        ShelfRepository.addIssue(shelf, 16);

                        AppApplication.showToastResource(R.string.message_subscription_start, Toast.LENGTH_LONG);
                        dismissPurchaseDialog();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posting the receipt check runs it on the main looper, where it
                                // ends in refreshPurchases.
                                verifyPurchaseReceipt();
                            }
                        });
                    }
                };

                StoreServerClient.registerPurchaseInfo(shelf.getId(), item, listener);
                return;
            }

            // Kept for the confirmation dialog path, whose callbackAction 22 calls startPurchase
            // with it later.
            pendingPurchaseId = billingSku;

            if (TextUtils.isEmpty(AppPreferences.getInstance().getPurchaseAccount())) {
                showAccountSelection();
                return;
            }

            Catalog.Shelf.ShelfSlot currentItem = issueRepository.getCurrentItem();

            if (currentItem != null) {
                // When the current issue is already owned, a type 12 dialog asks for confirmation
                // before buying the subscription.
                if (ShelfRepository.hasShelfEntry(currentItem.getId())) {
                    Bundle args = new Bundle();
                    args.putInt("dialogType", 12);
                    args.putInt("callbackAction", 22);
                    args.putString("message", getString(R.string.message_subscription_subscribed4));

                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
                    String tag = "CommonDialogMessage";

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(dialog, tag);
                    transaction.commitAllowingStateLoss();
                    return;
                }

                // When there is no current item, nothing is started and no message is shown.
                startPurchase(this, pendingPurchaseId);
            }

            return;
        } else {
            resId = R.string.message_error_get_purchase_data;
        }

        AppApplication.showToastResource(resId, duration);
    }

    /**
     * Passes the tab request to the main tabs fragment. Without the "MainFragment" fragment the
     * call does nothing.
     */
    public void showTab(Tab tab, Bundle args) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (fragment instanceof MainTabsFragment) {
            ((MainTabsFragment) fragment).selectTab(tab, args);
        }
    }

	/**
	 * Carries out the action stored as callbackAction in a dialog's args. Only the positive button
	 * counts, and unknown or missing actions do nothing.
	 */
	@Override
	public void onButtonClick(BaseDialogFragment dialog, Bundle args, int requestCode) {
		if (requestCode != DialogInterface.BUTTON_POSITIVE) {
			return;
		}

		switch (args.getInt("callbackAction", -1)) {
		// Plain message: finish only when the dialog asked for it.
		case 1:
			if (args.getBoolean("willFinish")) {
				finish();
			}
			break;
		// Opens the homepage and always finishes.
		case 2:
			AppNavigation.openHomepage(getApplicationContext());
			finish();
			break;
		case 3:
			AppNavigation.openAppSettings(getApplicationContext());

			if (args.getBoolean("willFinish")) {
				finish();
			}
			break;
		// Authentication returns through onActivityResult with request code 10401.
		case 10:
			startActivityForResult(new Intent(getApplicationContext(),
                    AuthenticationActivity.class), 10401);
			break;
		case 11:
            Bundle args2 = new Bundle();
            args2.putInt("fragmentId", 2);
            showDigitalIdState(args2);
			break;
		// Registers a free single product for the current data set by onMessage. A null current
		// data or content path throws here. Success adds the issue with type 16 and refreshes
		// through onClose. The current data is cleared either way.
		case 21: {
			final Issue data = AppApplication.getCurrentData();

			final String productId = data.getContentPath();
			if (productId == null) {
				throw new NullPointerException("productId must not be null");
			}

			Date date = new Date();
			long purchaseTime = date.getTime();
			PurchaseInfo item = createInAppPurchase(data.getId(), productId, "Free_SingleProduct", purchaseTime);

			FlagListener listener = new FlagListener() {
				@Override
				public void onFlagChanged(boolean success) {
                    if (success) {
                        ShelfRepository.addIssue(data, 16);
                        onClose();
                    } else {
                        AppApplication.showToastResource(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
                    }

					AppApplication.setCurrentData((Issue) null);
				}
			};

			StoreServerClient.registerPurchaseInfo(data.getId(), item, listener);
			break;
		}
		// Confirmed subscription purchase from onPair, using the SKU stored then.
		case 22:
		    startPurchase(this, pendingPurchaseId);
			break;
		// Refreshes the shelf tab when the main fragment is present.
		case 30:
		    {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
                if (fragment instanceof MainTabsFragment) {
                    ((MainTabsFragment) fragment).refreshShelf();
                }
            }
			break;
		}
	}

	/**
	 * Cancelling a message dialog finishes the activity only when willFinish was set.
	 */
	@Override
	public void onCancel2(BaseDialogFragment dialog, Bundle args) {
		if (args.getBoolean("willFinish")) {
			finish();
		}
	}

	@Override
	public void onDismiss2(BaseDialogFragment dialog, Bundle args) {
	}

    /**
     * Starts deleting the cached content the state holder reports as pending, one id at a time,
     * starting with the first. An empty list returns without calling onReady.
     */
    private void deleteNextCache() {
        cacheDeleteIds = AppApplication.getStateHolder().getPendingDeletes();
        if (cacheDeleteIds.isEmpty()) {
            return;
        }

        deleteCache(cacheDeleteIds.get(0));
    }

    /**
     * Deletes one cached item on a new thread by calling the state holder's startDownload with the
     * id. The result is handled on the main thread, which removes the head of cacheDeleteIds and
     * starts the next id. After the last id it dismisses dialogs and refreshes through onReady.
     */
    private void deleteCache(final String productId) {
        new Thread() {
            @Override
            public void run() {
                final int error = AppApplication.getStateHolder().startDownload(productId);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error stops the chain with a message, except for the "preflight" id,
                        // whose errors are ignored. runPreflight uses that id too.
                        if (error != 0 && !productId.equals("preflight")) {
                            showErrorMessage(R.string.message_delete_cache_error);
                            return;
                        }

                        // The head is removed only after its deletion finishes, so a list of three
                        // ids runs as three threads, one after another.
                        if (cacheDeleteIds.size() > 0) {
                            cacheDeleteIds.remove(0);

                            if (cacheDeleteIds.size() > 0) {
                                deleteCache(cacheDeleteIds.get(0));
                                return;
                            }
                        }

                        dismissPurchaseDialogs();
                        onReady();
                    }
                });
            }
        }.start();
    }

	/**
	 * Checks external storage, then permissions, before opening the current data in the viewer.
	 */
	private void openViewerIfReady() {
		int status = DeviceUtils.getExternalStorageStatus();

		if (status != 0) {
			AppApplication.showToast(errorMessageFor(status), Toast.LENGTH_SHORT);
			return;
		}

		// requestPermissions returning false means nothing was requested, so the viewer opens now.
		// When it returns true, onRequestPermissionsResult opens it later under the same request
		// code 2.
		if (!PermissionUtils.requestPermissions(this, 2)) {
			openViewer();
		}
	}

	/**
	 * Opens the current data in the viewer activity. Error statuses seen while open are shown as
	 * toasts, except 0, 1 and -10000.
	 */
	private void openViewer() {
		final boolean async = AppApplication.isReloadRequired();
		final jp.co.dalvozo.common.listener.StatusListener listener = new jp.co.dalvozo.common.listener.StatusListener() {
			@Override
			public void onStatusChanged(int status) {
				if (status != 1 && status != 0 && status != -10000) {
					AppApplication.showToast(AppContext.getInstance().getContext()
							.getString(R.string.message_error_open_viewer, status), Toast.LENGTH_SHORT);
				}
			}
		};
        // Request code 10009 marks a reload-mode open and 10001 a normal one. onActivityResult
        // then deletes pending caches after 10009 and calls downloadAll after 10001. The variable
        // is then reused for the open result.
        int viewerResult = async ? 10009 : 10001;
        viewerResult = AppApplication.getStateHolder().openContent(MainBaseActivity.this, viewerResult, AppApplication.getCurrentData(), async, listener);

		// A successful open uploads a location log and an analytics event. Only a normal open
		// updates the issue's last-read time.
		if (viewerResult == 0) {
			StoreServerClient.uploadLocationLog(AppApplication.getCurrentData().getId(), async);
			AnalyticsHelper.logOpenViewer(getApplicationContext(),
					AppApplication.getCurrentData().getId(), AppApplication.getCurrentData().getTitle());

            if (!async) {
                ShelfRepository.updateIssueInfo(AppApplication.getCurrentData(), String.valueOf(System.currentTimeMillis()));
            }
		} else {
			// -20212 maps to the viewer-error resource, like in startDownload.
			showErrorMessage(viewerResult == -20212 ? R.string.message_error_show_viewer : viewerResult);
		}
	}

	/**
	 * The same storage and permission gate as openViewerIfReady, for the server session from
	 * openPreflight. Permission request code 3 leads to openViewerForSession.
	 */
	private void openViewerSession() {
		int status = DeviceUtils.getExternalStorageStatus();

		if (status != 0) {
			AppApplication.showToast(errorMessageFor(status), Toast.LENGTH_SHORT);
			return;
		}

		if (!PermissionUtils.requestPermissions(this, 3)) {
			openViewerForSession();
		}
	}

	/**
	 * Opens the viewer from the session key fetched by openPreflight, under request code 10008, so
	 * its result runs runPreflight in onActivityResult.
	 */
	private void openViewerForSession() {
		final jp.co.dalvozo.common.listener.StatusListener listener = new jp.co.dalvozo.common.listener.StatusListener() {
			@Override
			public void onStatusChanged(int status) {
				if (status != 1 && status != 0 && status != -10000) {
					AppApplication.showToast(AppContext.getInstance().getContext()
							.getString(R.string.message_error_open_viewer, status), Toast.LENGTH_SHORT);
				}
			}
		};
		int viewerTask = AppApplication.getStateHolder().openFromJson(MainBaseActivity.this,
				10008, this.viewerSessionKey, AppApplication.isReloadRequired(), listener);

		if (viewerTask != 0) {
			showErrorMessage(viewerTask);
		}
	}

	/**
	 * Light refresh after a single change: updates the shelf badge and reloads only the visible
	 * page.
	 */
	@Override
	public void onReady() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (fragment instanceof MainTabsFragment) {
            MainTabsFragment mainFragment = (MainTabsFragment) fragment;
            mainFragment.updateShelfBadge();
            mainFragment.refreshCurrentPage();
        }
    }

	/**
	 * Full refresh after a purchase rebuild: badge plus every page.
	 */
	public void refreshMainView() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (fragment instanceof MainTabsFragment) {
            MainTabsFragment mainFragment = (MainTabsFragment) fragment;
            mainFragment.updateShelfBadge();
            mainFragment.refreshAllPages();
        }
    }

    /**
     * Used at start and after detail screens report updateTab. It also reloads the shelf and
     * latest lists.
     */
    public void refreshMainWithUpdate() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (fragment instanceof MainTabsFragment) {
            MainTabsFragment mainFragment = (MainTabsFragment) fragment;
            mainFragment.updateShelfBadge();
            mainFragment.refreshCurrentPage();
            mainFragment.refreshShelfAndLatest();
        }
    }

	/**
	 * Runs the action for a code sent by fragments and dialogs. Unknown codes do nothing. Codes 1
	 * and 2 differ only in the reload flag passed to setCurrentDataAndReload. Code 3 downloads
	 * instead of opening. Codes 33 and 34 set a stored page before opening.
	 */
	@Override
	public void notifyResult(final int what, Bundle args) {
		switch (what) {
		case 1:
		{
			final String issueId = args.getString("issueId");
			// Reload true here makes the viewer take the reload path, the same flag deep links set
			// for issues not on the shelf.
			AppApplication.setCurrentDataAndReload(issueRepository.findItem(issueId), true);

			mainHandler.post(new Runnable() {
				@Override
                public void run() {
					openViewerIfReady();
				}
			});
			break;
		}
		case 2:
		{
			final String issueId = args.getString("issueId");
			AppApplication.setCurrentDataAndReload(issueRepository.findItem(issueId), false);

			mainHandler.post(new Runnable() {
				@Override
                public void run() {
					openViewerIfReady();
				}
			});
			break;
		}
		case 3:
		{
			final String issueId = args.getString("issueId");
			AppApplication.setCurrentDataAndReload(issueRepository.findItem(issueId), false);

			mainHandler.post(new Runnable() {
				@Override
                public void run() {
					startDownload();
				}
			});
			break;
		}
		// Adds a free issue to the shelf with type 1 if it is not there yet. Unless disableFinish
		// is set, the activity ends with a purchase result, which a caller's onActivityResult
		// handles under 10101.
		case 5:
		{
			final String issueId = args.getString("issueId");
			final Issue item = issueRepository.findItem(issueId);

			if (item != null) {
			    if (!ShelfRepository.hasShelfEntry(item.getId())) {
                    ShelfRepository.addIssue(item, 1);
                }

				if (!args.getBoolean("disableFinish", false)) {
					Intent intent = new Intent();
					intent.putExtra("detail_after_type", TabAction.purchase);
					setResult(RESULT_OK, intent);
					finish();
				}

				AppApplication.showToastResource(R.string.message_get_finish, Toast.LENGTH_SHORT);
			}
			break;
		}
		case 6:
			showTab(Tab.BackNumber, args);
			break;
		case 7:
			ArticleListActivity.start(this, args);
			break;
		case 8:
			showPurchaseActionDialog(args);
			break;
		case 32:
		    showFilterSettings();
			break;
		case 33:
		case 34:
		{
			final String issueId = args.getString("issueId");
			final String pageId = args.getString("pageId");

			// The stored page must be set before the issue is made current so the viewer opens at
			// that page.
			AppApplication.getStateHolder().setCurrentPosition(issueId, pageId);
			AppApplication.setCurrentDataAndReload(issueRepository.findItem(issueId), false);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    openViewerIfReady();
                }
            });
            break;
        }
        case 31:
		    BookmarksActivity.start(this);
		    break;
        // Shares the issue through other apps. Unknown ids do nothing.
        case 10:
        {
            String issueId = args.getString("issueId");
            final Issue data = issueRepository.findItem(issueId);
            if (data != null) {
                ShareHelper.shareToApps(this, data);
            }
            break;
        }
		}
	}

    /**
     * The filter dialog has no callback here. The fragments that read the settings react to it.
     */
    private void showFilterSettings() {
        FilterDialog dialog = FilterDialog.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "DialogFilterSettings");
        transaction.commitAllowingStateLoss();
    }

	/**
	 * Opens a detail screen for code 0, 1, 3 or 5. Codes 1, 3 and 5 use request code 10101, whose
	 * purchase or updateTab result is handled in onActivityResult. Only the cover screen (code 0,
	 * request 10102) uses targetView.
	 */
	@Override
	public void notifyResultWithView(int code, Bundle extras, View targetView) {
		switch (code) {
		case 0:
			CoverImageActivity.start(this, 10102, extras, targetView);
			break;
		case 1:
			ShelfDetailActivity.start4(this, 10101, extras);
			break;
		case 3:
			BackIssueDetailsActivity.startForResult(this, 10101, extras);
			break;
		case 5:
			ArticleDetailsActivity.startForResult(this, 10101, extras);
			break;
		}
	}

	/**
	 * Shows the license agreement when the catalog has an agreement key. With no key,
	 * onEulaUnavailable runs after a toast. Offline with no cached file, an error dialog finishes
	 * the activity. Otherwise the help fragment is added. When showButton is true it also sets the
	 * bar title and calls onEulaShown.
	 */
	protected void showEula(boolean showButton) {
		hideProgress();

		if (TextUtils.isEmpty(BookLibrary.getInstance().getAgreementKey())) {
			AppApplication.showToast("not exist EULA.", Toast.LENGTH_SHORT);

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onEulaUnavailable();
				}
			});
		} else {

			final String fileName = AppFilePaths.getEulaPath();

			if (!ConnectionChecker.isOnline(AppContext.getInstance().getContext()) && !FileUtils.fileExists(fileName)) {
				showErrorFinishDialog(R.string.message_error_get_contents_data);
			} else {
				Bundle args = new Bundle();
				args.putBoolean("showButton", showButton);

                AppNavigation.addFragment(getSupportFragmentManager(),
                        HelpFragment.newInstance(args), "EulaFragment");

				if (showButton) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(R.string.help_eula_header);
                    }

					onEulaShown(false);
				}
			}
		}
	}

	/**
	 * Takes a string resource id and finishes the activity when the dialog closes.
	 */
	protected void showErrorFinishDialog(int code) {
		showMessageDialog(null, getString(code), true);
	}

	protected void showMessage(String message) {
		showMessageDialog(null, message, false);
	}

	/**
	 * Hook for subclasses. It runs when there is no EULA and after an accepted EULA result
	 * (10201).
	 */
	protected void onEulaUnavailable() {
	}

	/**
	 * Hook for subclasses, called after the EULA fragment is shown with its button.
	 */
	protected void onEulaShown(boolean animated) {
	}

	/**
	 * Start-up work once the main tabs are ready. It updates home-screen widgets with the current
	 * cover, downloads pending content, posts cache deletion and runs the start intent's action.
	 * The intent's action is cleared so a later call does not repeat it. It ends with log uploads
	 * and a refresh.
	 */
	protected void handleStartIntent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
				final int[] ids = manager.getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class));

				// Widgets are updated only when the catalog has a current item. The bitmap arrives
				// later in onResourceReady.
				Catalog.Shelf.ShelfSlot currentItem = issueRepository.getCurrentItem();

				if (currentItem != null) {
					String imageUrl = currentItem.getCoverArtUrl();
					String imageKey = currentItem.getUpdated();

					// The updated timestamp serves as the image key, so a changed cover is loaded
					// again instead of served from an old entry.
					AppApplication.getPreferences().loadThumbnailBitmap(imageUrl, imageKey).into(
							new SimpleTarget<Bitmap>() {
								@Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
									WidgetProvider.updateWidgets(getApplicationContext(), manager, ids, bitmap);
								}
							});
				}
			}
		});

		AppApplication.getStateHolder().downloadAll();

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				deleteNextCache();
			}
		});
		hideProgress();

		// スタートインテントの取得と処理
		Intent intent = getIntent();
		if (intent != null) {
			String type = intent.getAction();
			// Clearing the action before handling keeps a recreated activity from handling the
			// same notification twice.
			intent.setAction(null);

			if (type != null) {
				Runnable task = null;
				if (type.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD")) {
					task = new Runnable() {
						@Override
						public void run() {
							autoDownload();
						}
					};
				} else if (type.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD")) {
					task = new Runnable() {
						@Override
						public void run() {
							downloadSubscriptionList();
						}
					};
				} else if (type.equalsIgnoreCase("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY")) {
					// Launches from recents skip the beacon screen, like deep links in
					// handleDeepLink.
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
						task = new Runnable() {
							@Override
							public void run() {
								showBeaconActivity();
							}
						};
					}
				} else if (type.equalsIgnoreCase("android.intent.action.VIEW")) {
					// The URI is captured before intent.setData(null) clears it below.
					final Uri data = intent.getData();

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							handleDeepLink(data);
						}
					});

					intent.setData(null);
				}

				if (task != null) {
					mainHandler.post(task);
				}
			}
		}

		StoreServerClient.uploadBannerLog();
		StoreServerClient.uploadDeviceInfo();
		refreshMainWithUpdate();
	}

	private void showBeaconActivity() {
		BeaconActivity.start(this);
	}

	/**
	 * Runs the "preflight" step of the state holder on a background thread and shows the inline
	 * progress indicator until it ends. The result is not checked.
	 */
	private void runPreflight() {
		showProgress();

		new Thread() {
			@Override
			public void run() {
				AppApplication.getStateHolder().startDownload("preflight");

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});
			}
		}.start();
	}

    /**
     * The indicator is optional in the layout. Without it, both methods do nothing.
     */
    protected void showProgress() {
        View progressIndicator = findViewById(R.id.progress_indicator);

        if (progressIndicator != null) {
            if (progressIndicator.getVisibility() != View.VISIBLE) {
                progressIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void hideProgress() {
        View progressIndicator = findViewById(R.id.progress_indicator);

        if (progressIndicator == null) {
            return;
        }

        // INVISIBLE keeps the indicator's space in the layout, unlike GONE.
        if (progressIndicator.getVisibility() == View.VISIBLE) {
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Snapshot of stored accounts, checked one after another from the notification action.
     */
    private void downloadSubscriptionList() {
        pendingIssues = ShelfRepository.getSubscriptionAccounts();

        processNextSubscription();
    }

    /**
     * Returns when the queue is empty. Otherwise it removes the head and checks it, and the next
     * call comes from the callback. The order follows getSubscriptionAccounts.
     */
    private void processNextSubscription() {
        if (pendingIssues.isEmpty()) {
            return;
        }

        DigitalIdAccount account = pendingIssues.get(0);
        pendingIssues.remove(0);

        verifyDigitalId(account);
    }

    /**
     * Registers one account with the server. On result "0" or "3002", if the error entries include
     * the catalog's current issue and it is not yet downloaded, the issue is downloaded and the
     * chain stops. In every other case the next account is checked.
     */
    private void verifyDigitalId(final DigitalIdAccount account) {
        AuthCallback callback = new AuthCallback() {
            // Failures go through onSuccess with null lists, so each path ends in the same queue
            // logic.
            @Override
            public void onError(String errorCode) {
                onSuccess(errorCode, null, null);
            }

            @Override
            public void onSuccess(String result, List<DigitalIdResponse.IssueEntry> errors, List<DigitalIdResponse.IssueEntry> warnings) {
                if (result.equals("0") || result.equals("3002")) {
                    int size = errors.size();

                    if (size > 0) {
                        Catalog.Shelf.ShelfSlot currentItem = issueRepository.getCurrentItem();
                        if (currentItem == null) {
                            return;
                        }

                        String currentIssueId = currentItem.getId();
                        // The chain also moves on when the current issue is already downloaded,
                        // since there is nothing to fetch.
                        if (TextUtils.isEmpty(currentIssueId)
                                || AppApplication.getStateHolder().isDownloaded(currentIssueId)) {
                            return;
                        }

                        boolean disabled = false;

                        for (int i = 0; i < size; ++i) {
                            String issueId = errors.get(i).getIssueId();

                            if (currentIssueId.equals(issueId)) {
                                AppApplication.setCurrentDataAndReload(currentItem, false);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startDownload();
                                    }
                                });
                                disabled = true;
                            }
                        }

                        // Stopping here means accounts after this one are not checked in this run.
                        if (disabled) {
                            return;
                        }
                    }
                }

                processNextSubscription();
            }
        };
        StoreServerClient.registerDigitalId(account.getId(), account.getAccessCode(), callback);
    }

	/**
	 * Any denied permission shows the finishing message, which opens settings and closes the
	 * activity. When all are granted, request code 2 opens the viewer and 3 the preflight session.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
	    for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFinishingMessage(R.string.message_error_permission);
                    }
                });

                return;
            }
        }

		switch (requestCode) {
            case 2: {
                openViewer();
                break;
            }
            case 3: {
                openViewerForSession();
                break;
            }
		}
	}

    /**
     * Restore flow: clear pending SKUs, switch to the shelf and show the restore progress dialog.
     * Then re-register every stored account and, from the last account's callback, verify
     * receipts. verifyPurchaseReceipt ends in refreshPurchases(false), which closes the dialog.
     */
    public void restorePurchases() {
        BillingHelper.clearPendingSkus();
        showTab(Tab.Shelf, new Bundle());
        showProgressDialog(23, getString(R.string.progress_restore));

        FlagListener listener = new FlagListener() {
            @Override
            public void onFlagChanged(boolean success) {
                final List<DigitalIdAccount> issues = ShelfRepository.getSubscriptionAccounts();
                final int count = issues.size();

                // Each account is registered at once, without waiting for the previous one. The
                // position is captured so the callback for the last list entry can start the
                // receipt check.
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        final DigitalIdAccount item = issues.get(i);

                        final int position = i;
                        StoreServerClient.registerDigitalId(item.getId(), item.getAccessCode(), new AuthCallback() {
                            @Override
                            public void onError(String errorCode) {
                                onSuccess(errorCode, null, null);
                            }

                            @Override
                            public void onSuccess(String result, List<DigitalIdResponse.IssueEntry> errors, List<DigitalIdResponse.IssueEntry> warnings) {
                                // Error "2002" shows an alert and "2" removes the expired account.
                                // restoreAlertShown keeps to one alert per restore.
                                if (!result.equals("0")) {
                                    if (!restoreAlertShown && result.equals("2002")) {
                                        showAlertDialog(getString(R.string.subscription_account_result_2002_3_title), getString(R.string.subscription_account_result_2002_3));
                                        restoreAlertShown = true;
                                    }

                                    if (!restoreAlertShown && result.equals("2")) {
                                        showAccountExpired();
                                        restoreAlertShown = true;
                                    }
                                }

                                // With three accounts, the callback for index 2 resets the alert
                                // flag and posts verifyPurchaseReceipt.
                                if (position == count - 1) {
                                    restoreAlertShown = false;

                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            verifyPurchaseReceipt();
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else if (DigitalIdUtils.getOauthType() == 1) {
                    // With no stored accounts and OAuth type 1, a registration with empty
                    // credentials still runs first. Its result is ignored and receipts are
                    // verified next.
                    StoreServerClient.registerDigitalId("", "", new AuthCallback() {
                        @Override
                        public void onError(String errorCode) {
                            onSuccess(errorCode, null, null);
                        }

                        @Override
                        public void onSuccess(String result, List<DigitalIdResponse.IssueEntry> errors, List<DigitalIdResponse.IssueEntry> warnings) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    verifyPurchaseReceipt();
                                }
                            });
                        }
                    });
                } else {
                    // Otherwise receipts are verified at once.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            verifyPurchaseReceipt();
                        }
                    });
                }
            }
        };

        StoreServerClient.checkSubscriptionStatus(listener);
    }

    /**
     * Restores receipts on the server, then syncs the subscription, then rebuilds the shelf on the
     * main thread without the start-up notice. A failed restore closes dialogs and shows a toast.
     */
    protected void verifyPurchaseReceipt() {
        StoreServerClient.restoreReceipt(new FlagListener() {
            @Override
            public void onFlagChanged(boolean success) {
                if (success) {
                    StoreServerClient.syncSubscription(new FlagListener() {
                        @Override
                        public void onFlagChanged(boolean success) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshPurchases(false);
                                }
                            });
                        }
                    });
                } else {
                    dismissPurchaseDialogs();

                    AppApplication.showToastResource(R.string.message_error_get_purchase_receipt, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Refreshes the visible page and closes the purchase action dialog. Purchase completions and
     * detail results with TabAction.purchase call it.
     */
    @Override
    public void onClose() {
        onReady();
        dismissPurchaseDialog();
    }

	private boolean isInventoryReady() {
		return BillingHelper.isReady();
	}

	/**
	 * Builds the purchase record for server registration. The product key is the session's package
	 * key, a dot and primary, so package key "k" with primary "9999" gives "k.9999". The fourth
	 * argument is stored in the record's product id slot. The account string is empty.
	 */
	private PurchaseInfo createInAppPurchase(String primary, String billingSku, String productId, long purchaseTime) {
		String word1 = AppApplication.getSession().getPackageKey();
		String word2 = ".";
		String word3 = primary;

		String productKey = String.format("%s%s%s", word1, word2, word3);

		String packageName = getPackageName();
		String accountAuth = "";

		return new PurchaseInfo("inapp", productKey, packageName, billingSku, purchaseTime, 0, productId, accountAuth);
	}

    /**
     * Marks timed issues available when their own range, read from the billing product id,
     * overlaps the given window. Such issues are added to the shelf with type 2 if missing. Ids
     * whose product id cannot be parsed are logged and skipped.
     */
    private void markAvailableIssues(final long startAt, long endAt) {
        for (String issueId : timedIssueIds) {
            Issue issueItem = issueRepository.findItem(issueId);

            if (issueItem != null) {
                try {
                    long[] availabilityPeriod = parseIssuePeriod(issueItem.getGooglePlayProductId());
                    long start = availabilityPeriod[0];
                    long end = availabilityPeriod[1];

                    // The slot window is passed first and the issue range second, so the 10000 ms
                    // slack applies to the issue's start.
                    if (isWithinPeriod(startAt, endAt, start, end)) {
                        if (!ShelfRepository.hasShelfEntry(issueId)) {
                            ShelfRepository.addIssue(issueItem, 2);
                        }

                        newlyAvailableIds.add(issueId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Rebuilds the shelf from the catalog, the server subscription response and stored
	 * subscription dates. It removes expired free issues, syncs purchased ones and grants issues
	 * covered by subscription periods. It removes shelf entries no longer covered and posts
	 * notices listing what was added and removed. showNotice true continues to onMainReady;
	 * otherwise dialogs close and every page refreshes.
	 */
	protected void refreshPurchases(boolean showNotice) {
        List<Issue> newlyAvailableItems = new ArrayList<>();
        List<String> newlyDeletedTitles = new ArrayList<>();

        // The three shared lists start empty so entries from an earlier run cannot leak in.
        newlyAvailableIds.clear();
        cacheDeleteIds.clear();
        timedIssueIds.clear();

        // Response stored earlier by the server client. It may be null, and it is cleared below
        // once its periods are used.
        SubscriptionStatusResponse response = AppApplication.getDataSource();

        for (Issue item : issueRepository.getAllItems()) {
            int purchaseState = ShelfRepository.getPurchaseType(item.getId());

            // A free issue stays when it is within its enable and disable dates, has purchase type
            // 64 or 32, or is not on the shelf. Otherwise it leaves the shelf and its title goes
            // into the removal notice.
            if (item.isFree()) {
                if (IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate())
                        || purchaseState == 64 || purchaseState == 32
                        || !ShelfRepository.hasShelfEntry(item.getId())) {
                    continue;
                }

                ShelfRepository.removeIssue(item.getId());
                newlyDeletedTitles.add(item.getTitle());
                continue;
            }

            // Issues with a negative id are kept when type 64. When the response does not list
            // them as in-app purchases they become timed issues, checked by date later. When
            // listed and already shelved they are left alone.
            if (item.hasNegativeId()) {
                if (purchaseState == 64) {
                    continue;
                }

                if (response == null || !response.hasInApp(item.getId())) {
                    timedIssueIds.add(item.getId());
                    continue;
                }

                if (ShelfRepository.hasShelfEntry(item.getId())) {
                    continue;
                }
            } else {
                // Without a response, normal issues are not changed.
                if (response == null) {
                    continue;
                }

                // A normal issue missing from the response is removed unless its type is 64, or 32
                // while on the shelf.
                if (!response.hasInApp(item.getId()) && purchaseState != 64) {
                    if (ShelfRepository.hasShelfEntry(item.getId()) && purchaseState != 32) {
                        ShelfRepository.removeIssue(item.getId());
                    }

                    continue;
                }

                // A shelved issue of type 32 is inserted again as type 16 with its read and access
                // dates kept.
                if (ShelfRepository.hasShelfEntry(item.getId())) {
                    if (purchaseState == 32) {
                        ShelfRepository.insertIssue(item, ShelfRepository.getLastReadDate(item.getId()),
                                ShelfRepository.getLastAccessDate(item.getId()), 16);
                    }

                    continue;
                }
            }

            // Issues reaching this line are owned but not yet on the shelf, so they are added as
            // type 16.
            ShelfRepository.addIssue(item, 16);
        }

        // サブスクの契約状態をもとに期間限定配信・サブスクリプション期間の処理
        LinkedHashMap<String, Catalog.Shelf.ShelfSlot> catalogs = issueRepository.getItems();

        // The subscription step needs the catalog's shelf slots. Without them the shelf additions
        // and removals below are skipped, and only the notices and refresh run.
        if (catalogs != null) {
            // A premium catalog in the initial purchase state makes every slot available and sets
            // the state to 0. The purchase time is recorded only when none is stored.
            if (issueRepository.isPremium()) {
                // プレミアムの場合は全部追加
                if (AppPreferences.getInstance().isPurchaseStateInitial()) {
                    for (Catalog.Shelf.ShelfSlot shelf : catalogs.values()) {
                        newlyAvailableIds.add(shelf.getId());
                    }

                    AppPreferences.getInstance().setSubscriptionPurchaseState(0);

                    if (AppPreferences.getInstance().getSubscriptionPurchaseDate() == null) {
                        Date date = new Date();
                        AppPreferences.getInstance().setSubscriptionPurchaseTime(date.getTime());
                    }
                }
            } else if (response != null) {
                // Each slot's window runs from its release time to the release time of the slot
                // visited before it, starting at Long.MAX_VALUE. With a subscription from 1000000
                // to 2000000 and slots released at 2500000, 1500000 and 500000, the first fails
                // (2500000 > 2000000). The second (1500000 to 2500000) passes. The third (500000
                // to 1500000) passes because 990000 <= 1500000.
                for (SubscriptionStatusResponse.SubscriptionPeriod period : response.getSubscriptions()) {
                    long endTime = period.getValidUntilTimestampMsec();
                    long beginTime = period.getInitiationTimestampMsec();
                    long currentTime = Long.MAX_VALUE;

                    // 期間限定配信号の処理
                    for (Catalog.Shelf.ShelfSlot shelf : catalogs.values()) {
                        long issueDate = IsoDateUtils.parseMillis(shelf.getReleased());

                        // A matching slot is granted, and timed issues overlapping the same window
                        // are checked as well.
                        if (isWithinPeriod(issueDate, currentTime, beginTime, endTime)) {
                            if (!newlyAvailableIds.contains(shelf.getId())) {
                                newlyAvailableIds.add(shelf.getId());
                            }

                            markAvailableIssues(issueDate, currentTime);
                        } else if (ShelfRepository.getPurchaseType(shelf.getId()) == 16) {
                            newlyAvailableIds.add(shelf.getId());
                        }

                        currentTime = IsoDateUtils.parseMillis(shelf.getReleased());
                    }
                }

                // Clearing the response makes later refreshes fall back to the stored subscription
                // dates.
                AppApplication.setDataSource((SubscriptionStatusResponse) null);
            } else if (AppPreferences.getInstance().getSubscriptionValidUntilDate() != null &&
                    AppPreferences.getInstance().getSubscriptionPurchaseDate() != null) {
                // Without a response, the stored purchase and valid-until dates give one period,
                // walked the same way.
                long endTime = AppPreferences.getInstance().getSubscriptionValidUntilDate().getTime();
                long beginTime = AppPreferences.getInstance().getSubscriptionPurchaseDate().getTime();
                long currentTime = Long.MAX_VALUE;

                // 期間限定配信号の処理
                for (Catalog.Shelf.ShelfSlot shelf : catalogs.values()) {
                    long issueDate = IsoDateUtils.parseMillis(shelf.getReleased());

                    if (isWithinPeriod(issueDate, currentTime, beginTime, endTime)) {
                        if (!newlyAvailableIds.contains(shelf.getId())) {
                            newlyAvailableIds.add(shelf.getId());
                        }

                        markAvailableIssues(issueDate, currentTime);
                    } else if (ShelfRepository.getPurchaseType(shelf.getId()) == 16) {
                        newlyAvailableIds.add(shelf.getId());
                    }

                    currentTime = IsoDateUtils.parseMillis(shelf.getReleased());
                }
            }

            // Shelf issues under the user token that were not granted are marked for removal, as
            // are timed issues that matched no window.
            for (String issueId : ShelfRepository.getIssueIdsByBook(issueRepository.getUserToken())) {
                if (!newlyAvailableIds.contains(issueId)) {
                    cacheDeleteIds.add(issueId);
                }
            }

            for (String issueId : timedIssueIds) {
                if (!newlyAvailableIds.contains(issueId)) {
                    cacheDeleteIds.add(issueId);
                }
            }

            // Granted issues missing from the shelf are added as type 32 and listed in the
            // addition notice.
            for (String issueId : newlyAvailableIds) {
                if (!ShelfRepository.hasShelfEntry(issueId)) {
                    Issue issueItem = issueRepository.findItem(issueId);
                    if (issueItem != null) {
                        ShelfRepository.addIssue(issueItem, 32);
                        newlyAvailableItems.add(issueItem);
                    }
                }
            }

            // Clearing here keeps the working lists empty between refreshes. deleteNextCache fills
            // cacheDeleteIds again from the state holder.
            newlyAvailableIds.clear();

            for (String issueId : cacheDeleteIds) {
                if (ShelfRepository.hasShelfEntry(issueId)) {
                    ShelfRepository.removeIssue(issueId);
                }
            }

            cacheDeleteIds.clear();
        }

        // Each notice starts with its title line, then one indented line per issue, for example
        // the title, a line separator, then " " and the issue title.
        if (!newlyAvailableItems.isEmpty()) {
            String title = getString(R.string.message_add_contents_advertisement);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(title);
            for (Issue item : newlyAvailableItems) {
                stringBuilder.append(System.getProperty("line.separator"));
                stringBuilder.append(" ");
                stringBuilder.append(item.getTitle());
            }

            String message = stringBuilder.toString();
            sendAnalyticsEvent(title, message, 996);
        }

        if (!newlyDeletedTitles.isEmpty()) {
            String title = getString(R.string.message_removed_contents);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(title);
            for (String item : newlyDeletedTitles) {
                stringBuilder.append(System.getProperty("line.separator"));
                stringBuilder.append(" ");
                stringBuilder.append(item);
            }

            String message = stringBuilder.toString();
            sendAnalyticsEvent(title, message, 997);
        }

        // At start-up the tabs reload and the start intent is handled. After a restore the
        // progress dialog closes and all pages refresh instead.
        if (showNotice) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMainReady();
                }
            });
        } else {
            dismissPurchaseDialogs();
            hideProgress();
            refreshMainView();
        }
    }

    /**
     * Runs after the first shelf rebuild: reloads the tabs, jumps to the latest tab without
     * animation on first launch, then posts handleStartIntent.
     */
    protected void onMainReady() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
		if (fragment instanceof MainTabsFragment) {
		    ((MainTabsFragment) fragment).reloadTabs();
        }

        if (AppApplication.isFirstLaunch()) {
            Bundle args = new Bundle();
            args.putBoolean("smoothScroll", false);
            showTab(Tab.Latest, args);
        }

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handleStartIntent();
			}
		});
	}

	/**
	 * Handles actions delivered to an existing instance. The action is cleared first so it is
	 * handled once. A notice cancels its notification and shows its message. Auto-download actions
	 * cancel notification 1 and are ignored while a progress dialog exists. Beacon and VIEW
	 * actions post their handlers.
	 */
	@Override
	protected void onNewIntent(Intent data) {
		super.onNewIntent(data);

		if (data == null) {
			return;
		}

		String type = data.getAction();
		data.setAction(null);

		if (type == null) {
			return;
		}

		Runnable task = null;
		int lastNotifyId;
		if (type.equalsIgnoreCase("jp.co.dalvozo.notification.action.NOTICE")) {
			lastNotifyId = data.getIntExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", -1);
			// -1 is the default when the notice carries no id, and then no notification is
			// cancelled.
			if (lastNotifyId != -1) {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) {
					manager.cancel(lastNotifyId);
				}
			}

			final String message = data.getStringExtra("jp.co.dalvozo.notification.extras.MESSAGE");
			if (!TextUtils.isEmpty(message)) {
				showMessage(message);
			}
			data.setData(null);
			return;
		} else if (type.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD")) {
			lastNotifyId = 1;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
                manager.cancel(lastNotifyId);
            }

            // A non-null progress dialog means a download or restore is shown, so a second one is
            // not started.
            if (progressDialog != null) {
			    return;
            }

			task = new Runnable() {
                @Override
                public void run() {
                    autoDownload();
                }
            };
		} else if (type.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD")) {
            lastNotifyId = 1;
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(lastNotifyId);
            }

            if (progressDialog != null) {
                return;
            }

            task = new Runnable() {
                @Override
                public void run() {
                    downloadSubscriptionList();
                }
            };
		} else if (type.equalsIgnoreCase("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY")) {
			if ((data.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                 task = new Runnable() {
                     @Override
                     public void run() {
                         showBeaconActivity();
                     }
                 };
			}
		} else if (type.equalsIgnoreCase("android.intent.action.VIEW")) {
		    // The URI is captured before data.setData(null) below clears it.
		    final Uri uri = data.getData();

            task = new Runnable() {
                @Override
                public void run() {
                    handleDeepLink(uri);
                }
            };
		} else {
			// Unknown actions return without clearing the data.
			return;
		}

		if (task != null) {
			mainHandler.post(task);
		}

		data.setData(null);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every catalog call in this class goes through this reference, so it must be set before
		// any dialog or intent handling.
		this.issueRepository = BookLibrary.getInstance();

		if (this.purchaseActionDialog != null) {
			this.purchaseActionDialog.dismissAllowingStateLoss();
			this.purchaseActionDialog = null;
		}

		if (this.purchaseStateDialog != null) {
			this.purchaseStateDialog.dismissAllowingStateLoss();
			this.purchaseStateDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queued dismissals run now that fragment transactions are allowed again.
		deferredRunner.setPaused(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissals requested from here on wait for onResume.
		deferredRunner.setPaused(true);
	}

	/**
	 * Handles results by request code. Detail screens (10101), EULA (10201), settings (10301) and
	 * authentication (10401) return early. Viewer codes 10001, 10008 and 10009 share the error
	 * check, the optional log upload and the follow-up step. Other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Detail screens pass a TabAction: purchase refreshes through onClose, updateTab through
		// refreshMainWithUpdate.
		case 10101:
		    if (resultCode == RESULT_OK) {
		        if (data != null && data.hasExtra("detail_after_type")) {
                    TabAction action = (TabAction) data.getSerializableExtra("detail_after_type");
                    if (action == TabAction.purchase) {
                        onClose();
                    } else if (action == TabAction.updateTab) {
                        refreshMainWithUpdate();
                    }
                }
            }
            return;
		case 10201:
            // An accepted EULA is stored and the subclass hook runs. Cancel finishes the activity,
            // and RESULT_FIRST_USER shows the content error and finishes.
            if (resultCode == RESULT_OK) {
                issueRepository.storeAgreementText();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEulaUnavailable();
                    }
                });
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode == RESULT_FIRST_USER) {
			    showErrorFinishDialog(R.string.message_error_get_contents_data);
			}
			return;
		// Settings returning OK start a full restore.
		case 10301: {
			if (resultCode == RESULT_OK) {
                restorePurchases();
            }
			return;
		}
		case 10401: {
		    if (resultCode == RESULT_OK) {
		        // The authentication screen returns its response in the "response" extra. Whatever
		        // the result, the callback switches to the shelf, shows the restore progress and
		        // verifies receipts.
		        Bundle bundle = data.getExtras();

		        if (bundle != null) {
                    AuthCallback callback = new AuthCallback() {
                        @Override
                        public void onError(String errorCode) {
                            onSuccess(errorCode, null, null);
                        }

                        @Override
                        public void onSuccess(String result, List<DigitalIdResponse.IssueEntry> errors, List<DigitalIdResponse.IssueEntry> warnings) {
                            showTab(Tab.Shelf, new Bundle()); // 本棚タブへ切り替え
                            showProgressDialog(23, getString(R.string.progress_restore));

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    verifyPurchaseReceipt();
                                }
                            });
                        }
                    };
                    DigitalIdUtils.handleResponse(bundle.getString("response"), callback);
                }
            }
			return;
		}

		// These are the viewer request codes used by openViewer and openViewerForSession.
		case 10001:
		case 10008:
		case 10009:
			break;
		// リクエストのチェック
		default:
			return;
		}

		// 終了ステータスのチェック
		if (resultCode == Activity.RESULT_FIRST_USER) {
			// RESULT_FIRST_USER carries a viewer error in the extras. Listed codes keep their own
			// message, and any other code becomes -20999, which errorMessageFor shows as the
			// generic text with the number.
			Bundle extras = data.getExtras();
			if (extras != null) {
				int error = AppApplication.getStateHolder().getReturnCode(extras);

				switch (error) {
				case -20220:
				case -20210:
				case -20106:
				case -20104:
				case -20103:
				case -10004:
				case -10003:
				case -10002:
				case -10001:
					break;
				default:
					error = -20999;
					break;
				}

				showErrorMessage(error);
			}
		}

		// ユーザログ
		if (getResources().getBoolean(R.bool.enabled_logging)) {
			// With the logging flag on, the current issue's app log is uploaded and the Google API
			// client is disconnected.
			Issue currentData = AppApplication.getCurrentData();
			if (currentData != null) {
				StoreServerClient.uploadAppLog(currentData.getId());
			}

			StoreServerClient.disconnectGoogleApi();
		}

		// リクエストからの分岐
		Runnable task;
		// After a reload-mode viewer (10009), pending caches are deleted. After a session viewer
		// (10008), preflight runs. After a normal viewer (10001), downloadAll runs.
		switch (requestCode) {
		case 10009: {
			task = new Runnable() {
				@Override
                public void run() {
					deleteNextCache();
				}
			};
			mainHandler.post(task);
			break;
		}
		case 10008:
			task = new Runnable() {
				@Override
                public void run() {
					runPreflight();
				}
			};
			mainHandler.post(task);
			break;
		default:
			AppApplication.getStateHolder().downloadAll();
			break;
		}

		// Records that the app is back from the viewer, then refreshes the visible page.
		AppApplication.setStartMode(AppApplication.LaunchMode.ViewerAfter);
		onReady();
	}
}
