/* Stand-in for Google Mobile Ads' banner listener (play-services-ads, not served by the registry). */
package com.google.android.gms.ads;

/**
 * Lacks onAdLoaded and onAdImpression, which the real listener declares.
 */
public abstract class AdListener {

	public void onAdClicked() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdOpened() {
	}
}
