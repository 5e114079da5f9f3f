/* Stand-in for the User Messaging Platform's consent information (user-messaging-platform, not
 * served by the registry). The answer is kept in the app's own preferences file, as the real
 * service keeps it across launches. By default the user is outside any consent region; a test may
 * place the user inside one with UserMessagingPlatform.setConsentRegion.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class ConsentInformation {

	public static final class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;

		private ConsentStatus() {
		}
	}

	public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	static final String PREFS = "ump_stand_in";
	static final String KEY_IN_REGION = "in_consent_region";
	private static final String KEY_STATUS = "consent_status";

	private final SharedPreferences prefs;

	ConsentInformation(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Learns whether consent is needed where the user is; an answer already given is kept. */
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		// The activity and params go unused and onFailure is never called here, while the real
		// request reaches a server and can report failure through onFailure.
		int status = ConsentStatus.NOT_REQUIRED;
		if (prefs.getBoolean(KEY_IN_REGION, false)) {
			status = getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
		}
		setConsentStatus(status);
		UserMessagingPlatform.post(onSuccess::onConsentInfoUpdateSuccess);
	}

	public boolean canRequestAds() {
		int status = getConsentStatus();
		return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
	}

	public int getConsentStatus() {
		return prefs.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
	}

	/** Users in a consent region (consent required or obtained) may change their answer. */
	public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
		switch (getConsentStatus()) {
			case ConsentStatus.UNKNOWN:
				return PrivacyOptionsRequirementStatus.UNKNOWN;
			case ConsentStatus.NOT_REQUIRED:
				return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
			default:
				return PrivacyOptionsRequirementStatus.REQUIRED;
		}
	}

	void setConsentStatus(int status) {
		prefs.edit().putInt(KEY_STATUS, status).apply();
	}
}
