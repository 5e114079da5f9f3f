/* Stand-in for Google Mobile Ads' banner view (play-services-ads, not served by the registry).
 * There is no ad server: every loadAd ends in onAdFailedToLoad with a no-fill error, posted on the
 * main looper as the real service answers later.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * These setters overwrite freely, unlike the real AdView, which throws IllegalStateException
	 * when the ad unit ID or ad size is set a second time.
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (adUnitId == null || adSize == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			// The listener set by then hears the answer; a destroyed view reports nothing.
			if (!destroyed && adListener != null) {
				adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to show."));
			}
		});
	}

	public void pause() {
		// No ad is shown, so there is no refresh to pause.
	}

	public void resume() {
		// No ad is shown, so there is no refresh to resume.
	}

	public void destroy() {
		destroyed = true;
		removeAllViews();
	}
}
