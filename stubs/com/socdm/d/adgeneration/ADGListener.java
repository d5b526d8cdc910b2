/*
 * Stand-in for the AdGeneration ad SDK's listener (com.socdm.d.adgeneration.ADGListener), which
 * no registry serves.
 */
package com.socdm.d.adgeneration;

public abstract class ADGListener {
	public abstract void onReceiveAd();

	public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
	}

	public void onOpenUrl() {
	}
}
