/*
 * Passes the activity to MobileAds.initialize and runs onReady from its completion callback. The
 * personalized flag lives only in memory and starts as false in each process.
 */
package ads

import android.app.Activity
import com.google.android.gms.ads.MobileAds

/** Starts the ad service and keeps the user's personalized-ads choice. */
object AdsPrefs {

    private var personalized = false

    /** Starts the ad service; [onReady] runs once it is ready. */
    fun initializeAds(activity: Activity, onReady: () -> Unit) {
        MobileAds.initialize(activity) { onReady() }
    }

    fun setPersonalized(personalized: Boolean) {
        this.personalized = personalized
    }
}
