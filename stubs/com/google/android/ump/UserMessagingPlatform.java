/* Stand-in for the User Messaging Platform (user-messaging-platform, not served by the registry).
 * Showing a form here means the user answers it at once: the consent form leaves consent obtained,
 * and both forms are dismissed with no error. Callbacks come on the main looper.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

	private UserMessagingPlatform() {
	}

	public static ConsentInformation getConsentInformation(Context context) {
		// Builds a new object on each call, sharing state only through the preferences file, while
		// the real method hands back one shared instance.
		return new ConsentInformation(context);
	}

	/** Shows the consent form only while consent is required. */
	public static void loadAndShowConsentFormIfRequired(Activity activity,
			ConsentForm.OnConsentFormDismissedListener listener) {
		ConsentInformation info = getConsentInformation(activity);
		if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
			info.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
		}
		post(() -> listener.onConsentFormDismissed(null));
	}

	public static void showPrivacyOptionsForm(Activity activity,
			ConsentForm.OnConsentFormDismissedListener listener) {
		ConsentInformation info = getConsentInformation(activity);
		FormError error = null;
		if (info.getPrivacyOptionsRequirementStatus()
				!= ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
			error = new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required.");
		}
		final FormError result = error;
		post(() -> listener.onConsentFormDismissed(result));
	}

	/** For tests: places the user inside (or outside) a region where consent is required. */
	public static void setConsentRegion(Context context, boolean inRegion) {
		context.getApplicationContext().getSharedPreferences(ConsentInformation.PREFS, Context.MODE_PRIVATE)
				.edit().putBoolean(ConsentInformation.KEY_IN_REGION, inRegion).apply();
	}

	static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
