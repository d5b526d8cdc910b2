/*
 * Applies a parsed digital ID response to the local shelf and reports the outcome through
 * AuthCallback. Both handleResponse overloads add each listed issue that is neither on the shelf
 * nor removed, looking it up in BookLibrary and storing it with purchase type 64. They delete
 * removed issues that carry that type, then call onSuccess; empty text gives onError("-1"). The
 * first overload decides by result code and saves or removes the account it is given, while the
 * second decides by isSuccess and stores the refresh token. The other methods read the
 * digital_id_oauth_type resource.
 */
package jp.co.dalvozo.newsstand.feature.digitalid;

import android.content.res.Resources;
import android.text.TextUtils;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.model.DigitalIdAccount;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

public class DigitalIdUtils {

    private static final String TAG = "c";

    public static void handleResponse(String response, String accountId, String accountKey, AuthCallback callback) {
        if (!TextUtils.isEmpty(response)) {
            DigitalIdResponse.ResponseParser obj = new DigitalIdResponse.ResponseParser(response);
            // Only codes "0" and "3002" change the shelf; any other code skips the loop.
            if (obj.getResultCode().equals("0") || obj.getResultCode().equals("3002")) {
                for (DigitalIdResponse.IssueEntry entry : obj.getIssues()) {
                    // An entry not on the shelf and not removed is added if the catalog knows its
                    // id. A removed entry is deleted only if it carries purchase type 64, so
                    // issues obtained another way stay on the shelf. An entry already on the shelf
                    // and not removed is left alone.
                    if (!ShelfRepository.hasShelfEntry(entry.getIssueId()) && !entry.getRemoved()) {
                        Issue item = BookLibrary.getInstance().findItem(entry.getIssueId());
                        if (item != null) {
                            ShelfRepository.addIssue(item, 64);
                        }
                    } else if (entry.getRemoved()) {
                        if (entry.isDownloaded()) {
                            ShelfRepository.removeIssue(entry.getIssueId());
                        }
                    }
                }
            }

            // A non-numeric code, for example "", becomes 9999, which matches neither test below.
            // "3002" gives 3002, which falls in the 3000–3999 range, so the account is saved;
            // "2002" removes it.
            int resultCode = 0;
            try {
                resultCode = Integer.parseInt(obj.getResultCode());
            } catch (NumberFormatException ignored) {
                resultCode = 9999;
            }
            if (obj.getResultCode().equals("0") || (3000 <= resultCode && resultCode < 4000)) {
                ShelfRepository.saveSubscriptionAccount(accountId, accountKey);
            } else if (resultCode == 2002) {
                ShelfRepository.removeSubscriptionAccount(accountId);
            }

            if (callback != null) {
                // onSuccess runs for every non-empty response, whatever its code, so the callback
                // has to check the code itself.
                callback.onSuccess(obj.getResultCode(), obj.getIssues(), obj.getOverdownloaded());
            }
        } else {
            if (callback != null) {
                callback.onError("-1");
            }
        }

        return;
    }

    public static void handleResponse(String response, AuthCallback callback) {
        if (!TextUtils.isEmpty(response)) {
            DigitalIdResponse.ResponseParser obj = new DigitalIdResponse.ResponseParser(response);
            // When nothing set success, the shelf and the stored account are left untouched, but
            // onSuccess is still called below.
            if (obj.isSuccess()) {
                for (DigitalIdResponse.IssueEntry entry : obj.getIssues()) {
                    if (ShelfRepository.hasShelfEntry(entry.getIssueId())) {
                        if (entry.getRemoved()) {
                            if (entry.isDownloaded()) {
                                ShelfRepository.removeIssue(entry.getIssueId());
                            }
                        }
                    } else {
                        if (!entry.getRemoved()) {
                            Issue item = BookLibrary.getInstance().findItem(entry.getIssueId());
                            if (item != null) {
                                ShelfRepository.addIssue(item, 64);
                            }
                        }
                    }
                }

                DigitalIdAccount oldAccount = ShelfRepository.getSubscriptionAccount("niconico");
                if (!TextUtils.isEmpty(obj.getRefreshTokenId())) {
                    ShelfRepository.saveSubscriptionAccount("niconico", obj.getRefreshTokenId());
                }
                // A stored account without a new refresh token is reported as error "2"
                if (oldAccount != null) {
                    // For example, a stored account with id "x" and a response with no token gives
                    // onError("2") and no onSuccess, even though the shelf changes above have
                    // already been applied.
                    if (!TextUtils.isEmpty(oldAccount.getAccountId())) {
                        if (TextUtils.isEmpty(obj.getRefreshTokenId())) {
                            if (callback != null) {
                                callback.onError("2");
                            }
                            return;
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(obj.getResultCode(), obj.getIssues(), obj.getOverdownloaded());
            }
        } else {
            if (callback != null) {
                callback.onError("-1");
            }
        }
    }

    public static boolean isDigitalIdEnabled() {
        // A resource value of -1 means digital ID is off; any other value, including ones
        // getOauthType does not recognise, counts as enabled.
        return (AppContext.getInstance().getContext().getResources().getInteger(R.integer.digital_id_oauth_type) != -1);
    }

    public static boolean isValidType(int type) {
        return (type != -1);
    }

    /**
     * Type 0 counts only while subscription accounts are enabled in AppPreferences, and any value
     * other than 0 or 1 maps to -1. So isValidType(getOauthType()) can be false even when
     * isDigitalIdEnabled() is true.
     */
    public static int getOauthType() {
        Resources resources = AppContext.getInstance().getContext().getResources();
        switch (resources.getInteger(R.integer.digital_id_oauth_type)) {
            case 0:
                if (AppPreferences.getInstance().isSubscriptionAccountEnabled()) {
                    return 0;
                }
                return -1;
            case 1:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Values other than -1, 0 and 1 give "UNKNOWN".
     */
    public static String typeName(int type) {
        switch (type) {
            case -1:
                return "NONE";
            case 0:
                return "BASIC";
            case 1:
                return "NICONICO";
            default:
                return "UNKNOWN";
        }
    }
}
