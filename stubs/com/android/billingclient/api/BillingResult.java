// Stand-in for Play Billing 2.x (com.android.billingclient:billing, not served on Maven Central):
// the result of a billing call.
package com.android.billingclient.api;

public final class BillingResult {
	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
