/*
 * Wraps the User Messaging Platform's ConsentInformation for one application context.
 * gatherConsent first refreshes the consent information. Only if that succeeds does it load and
 * show the form, and only when one is required. It calls the listener exactly once, with the
 * update error, the form error or null. The status getters read ConsentInformation each time, so
 * they reflect the last completed update.
 */
package ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/** Asks the consent service for the user's answer and shows its forms. */
class ConsentManager private constructor(context: Context) {

    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    /**
     * Obtained once per instance; the getters below query it live.
     */
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /** True from the consent form's showing until it is dismissed. */
    var isConsentFormShowing = false
        private set

    /**
     * Only REQUIRED gives true; the other requirement statuses all give false.
     */
    val isPrivacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    val consentStatus: Int
        get() = consentInformation.consentStatus

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    /**
     * Updates the consent information, shows the consent form when the service asks for it, then
     * calls the listener with the error of either step, or null.
     */
    fun gatherConsent(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        consentInformation.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                // Set before loading begins, so it is also true while the form loads. The callback
                // clears it whether or not a form was shown.
                isConsentFormShowing = true
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    isConsentFormShowing = false
                    listener.consentGatheringComplete(formError)
                }
            },
            { requestError -> listener.consentGatheringComplete(requestError) }
        )
    }

    /** Shows the privacy options form, where the user can change the answer. */
    fun showConsentForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener)
    }

    companion object {
        /**
         * Each call makes a new wrapper, and isConsentFormShowing belongs to one instance. Read it
         * on the instance that gatherConsent was started on.
         */
        fun getInstance(context: Context): ConsentManager = ConsentManager(context.applicationContext)
    }
}
