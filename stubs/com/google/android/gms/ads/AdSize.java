/* Stand-in for Google Mobile Ads' banner size (play-services-ads, not served by the registry).
 * Anchored adaptive height rule of this stand-in: 15% of the width, kept between 50 and 90 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * The context is ignored here, whereas the real size also depends on the device's screen.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, Math.max(50, Math.min(90, Math.round(width * 0.15f))));
	}

	/** Height in dp. */
	public int getHeight() {
		return height;
	}
}
