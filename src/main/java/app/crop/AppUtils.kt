/*
 * Gathers the app's preference-backed settings into static helpers that Java can call. initialize
 * measures the screen once and stores the display height and the crop area's width and height
 * under resource-named keys. isInitialized and getLaunchState report whether that has happened.
 * saveRemoteConfig stores the remote values. The two ad time checks read them and share a single
 * last-opening time. The picture source choice has a default that depends on the platform level.
 */
package app.crop

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.widget.Toast
import jp.co.lanrano.android.app.quick.R
import prefs.AppPrefs

/**
 * Screen measures, the sizes the crop and edit views read at construction, the remote config
 * values with the ad time rule, and the picture source choice.
 */
object AppUtils {
    /**
     * These keys are named here; the display sizes and the ads-enabled flag use resource-string
     * keys from ResourceIds instead.
     */
    private const val KEY_LAUNCH_STATE = "launch_state"
    private const val KEY_VIEW_INITIALIZED = "view_initialized"
    private const val KEY_AD_SPACE_HEIGHT = "ad_space_height"
    private const val KEY_AD_BANNER_HEIGHT = "ad_banner_height"
    private const val KEY_SHOW_CONSENT = "show_consent"
    private const val KEY_SHOW_INTERVAL = "ad_show_interval"
    private const val KEY_ALWAYS_SHOW_INTERVAL = "ad_always_show_interval"
    private const val KEY_FETCH_INTERVAL = "config_fetch_interval"
    private const val KEY_LAST_AD_OPEN = "last_ad_open"
    private const val KEY_CHOICE = "picture_source"

    @JvmStatic
    fun getDisplayMetrics(activity: Activity): DisplayMetrics = activity.resources.displayMetrics

    @JvmStatic
    fun getScreenWidth(activity: Activity): Int = getDisplayMetrics(activity).widthPixels

    /**
     * Returns the same value as getDisplayHeight; the activity is only used as a Context.
     */
    @JvmStatic
    fun getScreenHeight(activity: Activity): Int = getDisplayHeight(activity)

    /**
     * The result is truncated: 1080 px at density 2.75 is 392.7, returned as 392.
     */
    @JvmStatic
    fun getScreenWidthDp(context: Context): Int =
        (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density).toInt()

    @JvmStatic
    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Height in pixels of the status and navigation bars, taken from the display height.
     */
    @JvmStatic
    fun getBarInset(context: Context, displayHeight: Int): Int {
        val res = context.resources
        var inset = 0
        // Each system dimension is looked up by name. An id of 0 means the platform has no such
        // resource, and it adds nothing.
        for (name in arrayOf("status_bar_height", "navigation_bar_height")) {
            val id = res.getIdentifier(name, "dimen", "android")
            if (id != 0) inset += res.getDimensionPixelSize(id)
        }
        // The cap keeps the inset from exceeding the height it is later subtracted from.
        return minOf(inset, displayHeight)
    }

    /**
     * True for normal, large and xlarge layouts and also for an undefined size; only the small
     * layout gives false.
     */
    @JvmStatic
    fun isLargeScreen(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) !=
            Configuration.SCREENLAYOUT_SIZE_SMALL

    /**
     * Stores the display height, the crop area's available size and the editor's view size, all
     * in pixels, and marks the first launch as done.
     */
    @JvmStatic
    fun initialize(activity: Activity) {
        val res = activity.resources
        val width = getScreenWidth(activity)
        val displayHeight = getDisplayHeight(activity)
        // The crop screen's two bars in pixels. Together with the system bars they are subtracted
        // from the display height.
        val barHeight = res.getDimension(R.dimen.crop_focus_bar_height) + res.getDimension(R.dimen.crop_tab_bar_height)
        // Example: a 2400 px display with 200 px of system bars and 300 px of crop bars gives
        // 1900. toInt drops any fraction.
        val areaHeight = (displayHeight - getBarInset(activity, displayHeight) - barHeight).toInt()
        // Unlike apply, commit writes before returning, so a read right afterwards sees the sizes.
        // The available size and the view size get identical values.
        AppPrefs.getPreferences(activity).edit()
            .putInt(res.getString(ResourceIds.keyDisplayHeight), displayHeight)
            .putInt(res.getString(ResourceIds.keyAvailableWidth), width)
            .putInt(res.getString(ResourceIds.keyAvailableHeight), areaHeight)
            .putInt(res.getString(ResourceIds.pref_view_width), width)
            .putInt(res.getString(ResourceIds.pref_view_height), areaHeight)
            .putBoolean(KEY_VIEW_INITIALIZED, true)
            .putInt(KEY_LAUNCH_STATE, 1)
            .commit()
    }

    @JvmStatic
    fun isInitialized(context: Context): Boolean =
        AppPrefs.getPreferences(context).getBoolean(KEY_VIEW_INITIALIZED, false)

    /** 0 until the first initialize, 1 after. */
    @JvmStatic
    fun getLaunchState(context: Context): Int = AppPrefs.getPreferences(context).getInt(KEY_LAUNCH_STATE, 0)

    /** Both heights in dp. */
    @JvmStatic
    fun setAdBannerHeight(context: Context, spaceHeight: Float, bannerHeight: Int) {
        // The space height is stored as a float and the banner height as an int.
        AppPrefs.getPreferences(context).edit()
            .putFloat(KEY_AD_SPACE_HEIGHT, spaceHeight)
            .putInt(KEY_AD_BANNER_HEIGHT, bannerHeight)
            .apply()
    }

    /**
     * Reads the stored space height and gives 0 before setAdBannerHeight has run.
     */
    @JvmStatic
    fun getBannerHeight(context: Context): Float = AppPrefs.getPreferences(context).getFloat(KEY_AD_SPACE_HEIGHT, 0f)

    /** The intervals are in seconds. */
    @JvmStatic
    fun saveRemoteConfig(
        context: Context, showConsent: Boolean, adsEnabled: Boolean,
        showInterval: Long, alwaysShowInterval: Long, fetchInterval: Int
    ) {
        // The ads-enabled flag goes under the resource-named key that both ad checks read.
        AppPrefs.getPreferences(context).edit()
            .putBoolean(KEY_SHOW_CONSENT, showConsent)
            .putBoolean(context.getString(ResourceIds.prefAdsEnabled), adsEnabled)
            .putLong(KEY_SHOW_INTERVAL, showInterval)
            .putLong(KEY_ALWAYS_SHOW_INTERVAL, alwaysShowInterval)
            .putInt(KEY_FETCH_INTERVAL, fetchInterval)
            .apply()
    }

    /*
     * The ad time rule: ads show only while remote config enables them and at least showInterval
     * seconds have passed since the last ad opening. An opening is recorded; the banner then stays
     * only when the opening before it was at least alwaysShowInterval seconds earlier.
     */
    @JvmStatic
    fun isAdAllowed(context: Context, now: Long): Boolean {
        val prefs = AppPrefs.getPreferences(context)
        // now is in milliseconds, and the interval is converted from seconds. With showInterval 60
        // and the last opening at 1,000,000, a now of 1,050,000 gives 50,000, less than 60,000, so
        // false. With nothing stored, ads count as enabled and the gap and interval start from 0,
        // so any now of 0 or more passes.
        return prefs.getBoolean(context.getString(ResourceIds.prefAdsEnabled), true) &&
            now - prefs.getLong(KEY_LAST_AD_OPEN, 0L) >= prefs.getLong(KEY_SHOW_INTERVAL, 0L) * 1000
    }

    @JvmStatic
    fun isAdAllowedAfterOpen(context: Context, now: Long): Boolean {
        val prefs = AppPrefs.getPreferences(context)
        // Read before it is overwritten, so the gap measured is between this opening and the one
        // before.
        val previous = prefs.getLong(KEY_LAST_AD_OPEN, 0L)
        // The opening is recorded even when the result is false.
        prefs.edit().putLong(KEY_LAST_AD_OPEN, now).apply()
        // Example: alwaysShowInterval 300, previous opening 100,000, now 350,000 gives a gap of
        // 250,000, less than 300,000, so false.
        return prefs.getBoolean(context.getString(ResourceIds.prefAdsEnabled), true) &&
            now - previous >= prefs.getLong(KEY_ALWAYS_SHOW_INTERVAL, 0L) * 1000
    }

    /** The picture source: 0 or 3 auto (in-app gallery or system photo picker), 1 Google Photos, 2 files. */
    @JvmStatic
    fun getChoice(context: Context): Int = AppPrefs.getPreferences(context)
        .getInt(KEY_CHOICE, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 3 else 0)

    /**
     * No range check is made; any int is stored and later returned by getChoice unchanged.
     */
    @JvmStatic
    fun setChoice(context: Context, choice: Int) {
        AppPrefs.getPreferences(context).edit().putInt(KEY_CHOICE, choice).apply()
    }

    @JvmStatic
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
