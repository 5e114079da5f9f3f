/* Stand-in for the User Messaging Platform's consent form types (user-messaging-platform, not
 * served by the registry): only the dismissal callback is used.
 */
package com.google.android.ump;

public interface ConsentForm {

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}
}
