// Stand-in for Play Billing 2.x (com.android.billingclient:billing, not served on Maven Central).
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);
	void onBillingServiceDisconnected();
}
