// Stand-in for Play Billing 2.x (com.android.billingclient:billing, not served on Maven Central).
package com.android.billingclient.api;

public class BillingFlowParams {
	private SkuDetails skuDetails;

	public static Builder newBuilder() {
		return new Builder();
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails skuDetails) {
			params.skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
