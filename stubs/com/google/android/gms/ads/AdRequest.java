/* Stand-in for Google Mobile Ads' ad request (play-services-ads, not served by the registry). */
package com.google.android.gms.ads;

public class AdRequest {

	/** The server had no ad for the request. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
