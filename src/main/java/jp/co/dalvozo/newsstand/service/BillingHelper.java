/*
 * Static wrapper around one shared Play Billing client plus caches that are each locked on
 * themselves: SkuDetails by sku, in-app and subscription Purchase objects by sku, and a list of
 * pending skus. initialize must run before registerListener, the queries, launchPurchaseFlow and
 * acknowledgePurchase, since those use billingClient without a null check. The product-type
 * checks, the price lookup and launchPurchaseFlow read only the SkuDetails that cachePurchases
 * stored, so the sku-details results have to be cached there before a purchase can be launched.
 * clearCaches empties the three maps; pending skus are cleared separately.
 */
package jp.co.dalvozo.newsstand.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps Google Play Billing API for in-app purchases.
 * Holds cached purchase data, handles acknowledgement,
 * and provides product detail queries.
 */
public class BillingHelper {

    /**
     * Null until initialize and never reset here, so isReady reports only that initialize ran, not
     * that the connection has been set up.
     */
    private static BillingClient billingClient;
    /**
     * Holds SkuDetails (product details), not Purchase objects, keyed by sku and filled only by
     * cachePurchases.
     */
    private static final Map<String, SkuDetails> purchaseMap = new HashMap<>();
    /**
     * In-app Purchase objects keyed by sku, written by cacheInAppDetails.
     */
    private static final Map<String, Purchase> inAppDetailsMap = new HashMap<>();
    /**
     * Subscription Purchase objects keyed by sku, written by cacheSubsDetails and exposed as the
     * live map by getSubsDetailsMap.
     */
    private static final Map<String, Purchase> subsDetailsMap = new HashMap<>();
    /**
     * A List kept free of duplicates by markPending.
     */
    private static final List<String> pendingSkus = new ArrayList<>();

    /** Must be called first with a valid context and purchases updated listener. */
    public static void initialize(Context ctx, PurchasesUpdatedListener listener) {
        // Only the first call builds the client, so a later call with another context or listener
        // is ignored and the first listener keeps receiving every purchase update.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(ctx)
                    .setListener(listener)
                    .enablePendingPurchases()
                    .build();
        }
    }

    public static boolean isReady() {
        return billingClient != null;
    }

    public static void registerListener(BillingClientStateListener listener) {
        // The connection result arrives later at the listener; calling this before initialize
        // throws NullPointerException because billingClient is still null.
        billingClient.startConnection(listener);
    }

    // ---- IN-APP PRODUCTS ----

    public static void querySkuDetailsInApp(List<String> skus, SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // The "inapp" type string must match the one isInAppPurchase compares against.
        builder.setSkusList(skus).setType("inapp");
        billingClient.querySkuDetailsAsync(builder.build(), listener);
    }

    public static Purchase.PurchasesResult queryInAppPurchases() {
        // Returns synchronously, unlike the sku-details queries, which report through their
        // listener.
        return billingClient.queryPurchases("inapp");
    }

    /**
     * A null purchase is ignored, and a purchase with the same sku replaces the earlier entry.
     */
    public static void cacheInAppDetails(Purchase details) {
        if (details != null) {
            synchronized (inAppDetailsMap) {
                inAppDetailsMap.put(details.getSku(), details);
            }
        }
    }

    public static Purchase getInAppDetails(String sku) {
        synchronized (inAppDetailsMap) {
            // Null when nothing was cached for the sku, including after clearCaches.
            return inAppDetailsMap.get(sku);
        }
    }

    /**
     * Looks up purchaseMap by the purchase sku and compares the product type with the same "inapp" string that
     * querySkuDetailsInApp sends. Both strings must stay in step.
     */
    public static boolean isInAppPurchase(Purchase details) {
        synchronized (purchaseMap) {
            // Returns false when the sku has no cached SkuDetails, for example before
            // cachePurchases has run; details itself must not be null.
            SkuDetails p = purchaseMap.get(details.getSku());
            return p != null && TextUtils.equals(p.getType(), "inapp");
        }
    }


    // ---- SUBSCRIPTIONS ----

    public static void querySkuDetailsSubs(List<String> skus, SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // The "subs" type string must match the one isSubsPurchase compares against.
        builder.setSkusList(skus).setType("subs");
        billingClient.querySkuDetailsAsync(builder.build(), listener);
    }

    public static Purchase.PurchasesResult querySubsPurchases() {
        return billingClient.queryPurchases("subs");
    }

    public static void cacheSubsDetails(Purchase details) {
        // A null purchase is ignored, and a purchase with the same sku replaces the earlier entry.
        if (details != null) {
            synchronized (subsDetailsMap) {
                subsDetailsMap.put(details.getSku(), details);
            }
        }
    }

    public static Purchase getSubsDetails(String sku) {
        synchronized (subsDetailsMap) {
            return subsDetailsMap.get(sku);
        }
    }

    public static boolean isSubsPurchase(Purchase details) {
        synchronized (purchaseMap) {
            SkuDetails p = purchaseMap.get(details.getSku());
            // False when the sku isn't cached or its cached type is anything other than "subs".
            return p != null && TextUtils.equals(p.getType(), "subs");
        }
    }


    // ---- PURCHASE ACTIONS ----

    public static BillingResult launchPurchaseFlow(Activity activity, String sku) {
        synchronized (purchaseMap) {
            // The SkuDetails comes only from the cache, so the sku must have passed through
            // cachePurchases first; the lock is held until launchBillingFlow returns, so cache
            // writers wait meanwhile.
            SkuDetails purchase = purchaseMap.get(sku);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(purchase).build();
            return billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    public static void acknowledgePurchase(Purchase details, AcknowledgePurchaseResponseListener listener) {
        // The purchase token identifies which purchase to acknowledge; the outcome is reported
        // asynchronously to the listener.
        AcknowledgePurchaseParams acknParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(details.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknParams, listener);
    }


    // ---- PURCHASE CACHE ----

    public static void cachePurchases(List<SkuDetails> purchases) {
        // A null list is ignored; each entry replaces any earlier one with the same sku, and
        // cached skus absent from the list stay.
        if (purchases != null) {
            synchronized (purchaseMap) {
                for (SkuDetails p : purchases) {
                    purchaseMap.put(p.getSku(), p);
                }
            }
        }
    }

    public static SkuDetails getPurchase(String sku) {
        synchronized (purchaseMap) {
            return purchaseMap.get(sku);
        }
    }

    /**
     * Returns the cached SkuDetails price string for the sku, or null when initialize never ran or
     * the sku isn't cached.
     */
    public static String getPurchaseToken(String sku) {
        if (isReady()) {
            synchronized (purchaseMap) {
                SkuDetails p = purchaseMap.get(sku);
                return p != null ? p.getPrice() : null;
            }
        }
        return null;
    }

    public static boolean containsPurchase(String sku) {
        synchronized (purchaseMap) {
            return purchaseMap.containsKey(sku);
        }
    }

    /**
     * Each map is locked and cleared on its own, so a reader may briefly see purchaseMap empty
     * while the purchase maps still hold entries; pendingSkus is not touched.
     */
    public static void clearCaches() {
        synchronized (purchaseMap) {
            purchaseMap.clear();
        }
        synchronized (inAppDetailsMap) {
            inAppDetailsMap.clear();
        }
        synchronized (subsDetailsMap) {
            subsDetailsMap.clear();
        }
    }

    public static Map<String, Purchase> getSubsDetailsMap() {
        // Returns the live map itself, so iterating it outside synchronized(subsDetailsMap) can
        // overlap with cacheSubsDetails.
        return subsDetailsMap;
    }


    // ---- PENDING SKUS ----

    public static boolean isPending(String sku) {
        synchronized (pendingSkus) {
            return pendingSkus.contains(sku);
        }
    }

    public static void markPending(String sku) {
        synchronized (pendingSkus) {
            // Check and add happen under one lock, so marking "a" twice still leaves one entry.
            if (!pendingSkus.contains(sku)) {
                pendingSkus.add(sku);
            }
        }
    }

    public static void clearPendingSkus() {
        synchronized (pendingSkus) {
            pendingSkus.clear();
        }
    }
}
