// Stand-in for Play Billing 2.x (com.android.billingclient:billing, not served on Maven Central).
// There is no store behind it: the connection succeeds, the store knows no products and no
// purchases, a purchase flow ends unpaid (BILLING_UNAVAILABLE, reported to the listener with no
// purchases) and an acknowledgement finds nothing owned (ITEM_NOT_OWNED). Callbacks arrive on the
// main thread, as from the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Posts every asynchronous answer through a main-looper Handler, so a Robolectric test sees it
 * only after idling that looper. queryPurchases and launchBillingFlow also return their result at
 * once, and newBuilder ignores the context, which the real client keeps.
 */
public class BillingClient {
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;

	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.purchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(new BillingResult(OK));
			}
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(new BillingResult(OK), new ArrayList<SkuDetails>());
			}
		});
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(new BillingResult(OK), new ArrayList<Purchase>());
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final BillingResult unpaid = new BillingResult(BILLING_UNAVAILABLE);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				purchasesUpdatedListener.onPurchasesUpdated(unpaid, null);
			}
		});
		return unpaid;
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAcknowledgePurchaseResponse(new BillingResult(ITEM_NOT_OWNED));
			}
		});
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
