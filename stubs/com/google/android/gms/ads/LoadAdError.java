/* Stand-in for Google Mobile Ads' load error (play-services-ads, not served by the registry).
 * The app reads nothing of it.
 */
package com.google.android.gms.ads;

public final class LoadAdError {

	/**
	 * Code and message are dropped, while the real error keeps both.
	 */
	public LoadAdError(int code, String message) {
	}
}
