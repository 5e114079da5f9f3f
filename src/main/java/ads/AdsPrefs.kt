package ads

import android.app.Activity
import com.google.android.gms.ads.MobileAds

/** Starts the ad service once and keeps the user's personalized-ads choice. */
object AdsPrefs {

    private var started = false
    private var personalized = false

    /** Starts the ad service on the first call; [onReady] runs once it is ready. */
    fun initializeAds(activity: Activity, onReady: () -> Unit) {
        if (started) {
            onReady()
            return
        }
        started = true
        MobileAds.initialize(activity) { onReady() }
    }

    fun setPersonalized(personalized: Boolean) {
        this.personalized = personalized
    }
}
