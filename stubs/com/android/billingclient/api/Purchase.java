// Stand-in for Play Billing 2.x (com.android.billingclient:billing, not served on Maven Central):
// a purchase read from its JSON, as the real class does. The stand-in store never makes one; only
// a test's own `new Purchase(json, signature)` does.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
	private final JSONObject json;

	/**
	 * The signature argument is ignored in this stub; the real class keeps it and returns it from
	 * getSignature().
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public String getSku() {
		return json.optString("productId");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public String getPurchaseToken() {
		return json.optString("token", json.optString("purchaseToken"));
	}

	/**
	 * 1 purchased, 2 pending, 0 unspecified (the JSON's own 0 = purchased, 4 = pending).
	 */
	public int getPurchaseState() {
		switch (json.optInt("purchaseState", 0)) {
			case 0:
				return 1;
			case 4:
				return 2;
			default:
				return 0;
		}
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", true);
	}

	public static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchaseList;

		public PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
			this.billingResult = billingResult;
			this.purchaseList = purchaseList;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchaseList;
		}
	}
}
