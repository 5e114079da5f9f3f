/* Stand-in for Google Mobile Ads' initialization callback (play-services-ads, not served by the
 * registry). The stand-in has no adapters, so it reports no status.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete();
}
