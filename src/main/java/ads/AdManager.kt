/*
 * Keeps three consent results in the app preferences through properties that hold no copy of their
 * own. Each getter reads the stored value and each setter writes it with apply, which saves in the
 * background. getInstance builds a new wrapper on every call, and all wrappers read and write the
 * same keys.
 */
package ads

import android.content.Context
import prefs.AppPrefs

/**
 * The stored consent answer, kept in the app preferences so that later screens and launches read
 * the last answer of the consent service.
 */
class AdManager private constructor(context: Context) {

    private val prefs = AppPrefs.getPreferences(context)

    var canRequestAds: Boolean
        get() = prefs.getBoolean(KEY_CAN_REQUEST_ADS, false)
        set(value) = prefs.edit().putBoolean(KEY_CAN_REQUEST_ADS, value).apply()

    var privacyOptionsRequired: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_OPTIONS_REQUIRED, false)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY_OPTIONS_REQUIRED, value).apply()

    /**
     * Reads 0 until a status has been stored.
     */
    var consentStatus: Int
        get() = prefs.getInt(KEY_CONSENT_STATUS, 0)
        set(value) = prefs.edit().putInt(KEY_CONSENT_STATUS, value).apply()

    companion object {
        private const val KEY_CAN_REQUEST_ADS = "ads_can_request_ads"
        private const val KEY_PRIVACY_OPTIONS_REQUIRED = "ads_privacy_options_required"
        private const val KEY_CONSENT_STATUS = "ads_consent_status"

        // Passing the application context means an activity handed in is not used to open the
        // preferences.
        @JvmStatic
        fun getInstance(context: Context): AdManager = AdManager(context.applicationContext)
    }
}
