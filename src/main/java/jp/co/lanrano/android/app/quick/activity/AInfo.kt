package jp.co.lanrano.android.app.quick.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.crop.AppUtils
import app.crop.IntegerIds
import app.crop.ResIds
import app.crop.ResourceIds
import com.TryRoom
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import databinding.ActivityInfoBinding
import ads.AdManager
import ads.AdsPrefs
import ads.AdsUtil
import ads.ConsentManager
import prefs.AppPrefs

class AInfo : Activity(), View.OnClickListener {

    /**
     * Ad view
     */
    private var adView: AdView? = null

    /**
     * Counts ad opens for this activity instance only, starting again at 0 when it is recreated.
     */
    private var adOpenCount: Int = 0

    /**
     * Ad allow status, if set to false, ad is not allowed.
     */
    private var adsAllowed: Boolean = true

    /**
     * Container to show the privacy policy web view.
     */
    private var webViewContainer: FrameLayout? = null

    private lateinit var googleMobileAdsConsentManager: ConsentManager
    private lateinit var binding: ActivityInfoBinding

    /**
     * Selected option
     */
    private var selectedOption: Int = 0

    private fun loadBanner(adsSpace: RelativeLayout, adViewSpace: RelativeLayout, id: String) {
        // When ads are disabled no AdView is created, so adView stays null and every later adView
        // call is skipped.
        if (!AdManager.getInstance(applicationContext).canRequestAds) return

        // Set the ad dimension.
        adsSpace.layoutParams.height = AdsUtil.getBannerHeight(
            AppUtils.getScreenWidthDp(applicationContext)
        ).toInt()

        // The ad view is attached before loadAdInto runs, and stays attached even if loadAdInto
        // returns early.
        adView = AdView(this)
        adViewSpace.addView(adView)

        // Start loading.
        loadAdInto(adViewSpace, id)
    }

    /**
     * Show user option on screen.
     *
     * @param option option number
     */
    private fun updateChoiceLabel(option: Int) {
        // Any value other than 1 or 2, including 0 and 3, shows the auto label.
        val res: Int = when (option) {
            1 -> ResourceIds.choiceEnabled
            2 -> ResourceIds.choiceDisabled
            else -> ResourceIds.choiceAuto
        }

        binding.choiceText.text = getString(res)
    }

    /**
     * Try to display version name on app.
     */
    private fun showVersionName() {
        var version: String

        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            version = pInfo.versionName.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the version text is shown empty.
            version = ""
        }

        val textView: TextView = findViewById(ResIds.versionText)
        textView.text = version
    }

    /**
     * Current screen state: stateWebView while the privacy page is shown,
     * stateDefault otherwise.
     */
    private var currentState = 221
    /**
     * These values are only compared with each other; currentState starts equal to stateDefault.
     */
    private val stateWebView = 222
    private val stateDefault = 221

    /**
     * Opens Privacy Policy page.
     * 1. create and add web view to container
     * 2. load the privacy policy page
     */
    private fun openPrivacyPage() {
        // Only a NullPointerException falls back to an external viewer with the same URL; other
        // exceptions propagate, and the state switches only after loadUrl returns.
        try {
            // Create and add webview to show a privacy policy page.
            val webView = WebView(this)
            webViewContainer?.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // Check consent.
            val url: String = try {
                // If the consent check throws, the plain privacy URL is used.
                if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) {
                    Uri.parse(getString(ResourceIds.consentPrivacyUrl)).toString()
                } else {
                    Uri.parse(getString(ResourceIds.privacyUrl)).toString()
                }
            } catch (e: Exception) {
                Uri.parse(getString(ResourceIds.privacyUrl)).toString()
            }

            // Start loading page.
            webView.loadUrl(url)

            // Show web page on screen.
            currentState = stateWebView
        } catch (e: NullPointerException) {
            // Fall back to an external viewer when the web view cannot be used.
            val uri: Uri = try {
                if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) {
                    Uri.parse(getString(ResourceIds.consentPrivacyUrl))
                } else {
                    Uri.parse(getString(ResourceIds.privacyUrl))
                }
            } catch (ex: Exception) {
                Uri.parse(getString(ResourceIds.privacyUrl))
            }
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Set consent personalized ads to user preferences.
     *
     * @param consentPersonalizedAds consent personalized ads
     */
    private fun setPersonalizedAdsPref(consentPersonalizedAds: Boolean) {
        // AdsPrefs is updated even when writing the stored preference fails.
        AdsPrefs.setPersonalized(consentPersonalizedAds)

        try {
            val prefs = AppPrefs.getPreferences(this)
            val editor = prefs.edit()
            editor.putBoolean(getString(ResourceIds.prefPersonalizedAds), consentPersonalizedAds)
            // Written with commit here, while the other switches use apply.
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Store ads enabled preferences.
     *
     * @param adsEnabled ads enabled preference
     */
    private fun setAdsEnabledPref(adsEnabled: Boolean) {
        try {
            val prefs = AppPrefs.getPreferences(applicationContext)
            val editor = prefs.edit()
            editor.putBoolean(getString(ResourceIds.prefAdsEnabled), adsEnabled)
            editor.apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Store user's current preferences to application prefs.
     *
     * @param enable enable Opt In
     */
    private fun setOptInPref(enable: Boolean) {
        try {
            val prefs = AppPrefs.getPreferences(applicationContext)
            val editor = prefs.edit()
            editor.putBoolean(getString(ResourceIds.prefOptIn), enable)
            editor.apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Set the result and finish the current activity.
     */
    private fun finishWithResult() {
        // Returns RESULT_OK with an intent naming ATop before finishing.
        setResult(Activity.RESULT_OK, Intent(applicationContext, ATop::class.java))
        finish()
    }

    /**
     * To share application with a user.
     */
    private fun shareApp() {
        val appPackageName: String = packageName
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")

        // Share the store link with another app.
        val intent: Intent = android.content.Intent().apply {
            action = android.content.Intent.ACTION_SEND

            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, """
                ${getString(ResourceIds.appName)}(Android App)
                $uri
                """.trimIndent())
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // When no app can take the share intent, a toast is shown instead.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            AppUtils.showToast(applicationContext, getString(ResourceIds.shareErrorMessage))
        }
    }

    /**
     * To handle going back to previous activity.
     */
    private fun handleBack() {
        if (currentState == stateDefault) {
            finishWithResult()
        } else if (currentState == stateWebView) {
            currentState = stateDefault
            // Relies on openPrivacyPage having added the web view as the last child of
            // webViewContainer while in stateWebView.
            webViewContainer!!.removeViewAt(webViewContainer!!.childCount - 1)
        }
    }

    /**
     * Show the privacy options form.
     */
    private fun showPrivacyOptions() {
        // The visible loading view acts as a guard, so repeated taps do not open a second consent
        // form.
        if (binding.loadingView.visibility == View.GONE) {
            binding.loadingView.visibility = View.VISIBLE
            // The callback always hides the loading view and shows the error message only when one
            // is passed.
            googleMobileAdsConsentManager.showConsentForm(this) { error ->
                binding.loadingView.visibility = View.GONE
                error?.let {
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * To try from Android market page.
     */
    private fun openMarketPage(): Boolean {
        // Returns false when no app handles the market URI; the result is ignored by onClick.
        try {
            val uri = Uri.parse("market://details?id=${packageName}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            return true
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * To setup views for this activity.
     */
    private fun setupViews() {
        // Show the privacy options button only when required.
        if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) {
            // Shown and wired only when consent is required; otherwise the button keeps its layout
            // visibility and has no listener.
            findViewById<View>(ResIds.privacyOptionsButton).visibility = View.VISIBLE
            findViewById<View>(ResIds.privacyOptionsButton).setOnClickListener(this)
        }
        // Its id matches no branch in onClick, so taps on it are consumed with no action.
        findViewById<View>(ResIds.clickBlocker).setOnClickListener(this)

        findViewById<View>(ResIds.backButton).setOnClickListener(this)
        findViewById<View>(ResIds.rateButton).setOnClickListener(this)
        findViewById<View>(ResIds.shareButton).setOnClickListener(this)
        findViewById<View>(ResIds.helpButton).setOnClickListener(this)
        findViewById<View>(ResIds.privacyPolicyButton).setOnClickListener(this)
        webViewContainer = findViewById<FrameLayout>(ResIds.webViewContainer)

        showVersionName()

        // Set initial value of opt in.
        var optIn = false
        var adsEnabled = false
        var consentPersonalizedAds = false
        // If reading preferences throws, all three switches start unchecked; otherwise opt-in
        // defaults to true and the others to false.
        try {
            val prefs = AppPrefs.getPreferences(applicationContext)

            // Set initial value of opt in value.
            optIn = prefs.getBoolean(getString(ResourceIds.prefOptIn), true)

            // Set initial consent personalized ads.
            consentPersonalizedAds =
                prefs.getBoolean(getString(ResourceIds.prefPersonalizedAds), false)

            // Set initial ads enabled preference.
            adsEnabled = prefs.getBoolean(getString(ResourceIds.prefAdsEnabled), false)
        } catch (e: Exception) {
        }

        // Set up the view for options.
        selectedOption = AppUtils.getChoice(this)
        updateChoiceLabel(selectedOption)

        binding.choiceRow.setOnClickListener { showChoiceDialog(selectedOption) }

        // The checked state is restored before the listener is attached, so restoring it does not
        // write the preference back.
        binding.optInSwitch.isChecked = optIn
        binding.optInSwitch.setOnCheckedChangeListener { buttonView, isChecked -> setOptInPref(isChecked) }

        binding.adsEnabledSwitch.isChecked = adsEnabled
        binding.adsEnabledSwitch.setOnCheckedChangeListener { buttonView, isChecked -> setAdsEnabledPref(isChecked) }

        binding.personalizedAdsSwitch.isChecked = consentPersonalizedAds
        binding.personalizedAdsSwitch.setOnCheckedChangeListener { buttonView, isChecked -> setPersonalizedAdsPref(isChecked) }
    }

    private fun getAdSize(): AdSize {
        val displayMetrics = AppUtils.getDisplayMetrics(this)
        val scaleDensity = displayMetrics.density

        // Use the container width, or the screen width before layout.
        var adWidthPixels = binding.adViewContainer.width.toFloat()
        // Width is 0 before the container is laid out, so the full screen width in pixels is used
        // instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = displayMetrics.widthPixels.toFloat()
        }

        // Get view width to calculate the ad width.
        val adWidth = (adWidthPixels / scaleDensity).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Loads the ad
     *
     */
    private fun loadAdInto(container: RelativeLayout, id: String) {
        // Check whether ads may be shown now.
        adsAllowed = AppUtils.isAdAllowed(applicationContext, System.currentTimeMillis())

        // IF ADS ARE enabled
        if (!adsAllowed) return

        // Load adaptive ads
        adView?.adUnitId = id
        adView?.setAdSize(getAdSize())

        // Create ad request
        adView?.loadAd(AdRequest.Builder().build())

        adView?.adListener = object : AdListener() {
            override fun onAdOpened() {
                // Check if individual ad should be allowed, based on the ad open count.
                adOpenCount++
                adsAllowed = AppUtils.isAdAllowedAfterOpen(applicationContext, System.currentTimeMillis())

                // Once the open count reaches the configured maximum, ads stay disallowed whatever
                // isAdAllowedAfterOpen returned.
                if (adOpenCount >= resources.getInteger(IntegerIds.maxAdOpenCount)) {
                    adsAllowed = false
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
            }

            override fun onAdClosed() {
                // The banner is removed only on a close after ads became disallowed; otherwise it
                // stays in place.
                if (!adsAllowed) {
                    adView?.removeAllViews()
                    container.removeAllViews()
                }
            }

            override fun onAdClicked() {
            }
        }

        adView?.let {
            TryRoom.DianePie()
        }
    }

    /**
     * Show a Dialog for user option selection.
     */
    private fun showChoiceDialog(beforeOption: Int) {
        val options = arrayOf<CharSequence>(
            getString(ResourceIds.choiceAuto), getString(ResourceIds.choiceEnabled),
            getString(ResourceIds.choiceDisabled)
        )

        // Correct the initial selection.
        val beforeValue: Int = when (beforeOption) {
            // Stored value 3 is the auto choice, which sits at list index 0; values 0, 1 and 2 are
            // already list indices.
            3 -> 0
            else -> beforeOption
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(getString(ResourceIds.choiceDialogTitle))

        // Show dialog.
        builder.setSingleChoiceItems(options, beforeValue) { dialog, which ->
            val value: Int = if (which == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                3
            } else if (which == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                0
            } else {
                if (which == 1) {
                    1
                } else {
                    2
                }
            }

            /*
             * Set the user's preference.
             */
            AppUtils.setChoice(this, value)
            selectedOption = value
            // The list index yields the same label as the stored value, because 0 and 3 both fall
            // through to auto.
            updateChoiceLabel(which)
            dialog.cancel()
        }.setPositiveButton(getString(ResourceIds.buttonOk)) { dialog, which -> }.show()
    }

    override fun onClick(v: View) {
        if (v.id == ResIds.backButton) {
            handleBack()
        } else if (v.id == ResIds.rateButton) {
            openMarketPage()
        } else if (v.id == ResIds.shareButton) {
            shareApp()
        } else if (v.id == ResIds.helpButton) {
            val uri = Uri.parse(getString(ResourceIds.helpUrl))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else if (v.id == ResIds.privacyPolicyButton) {
            openPrivacyPage()
        } else if (v.id == ResIds.privacyOptionsButton) {
            showPrivacyOptions()
        }
    }

    /* ############################################################## *
     * #                                                            # *
     * #                        Activity                            # *
     * #                                                            # *
     * ############################################################## */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Must be assigned before setupViews, which reads isPrivacyOptionsRequired from this lateinit
        // property.
        googleMobileAdsConsentManager = ConsentManager.getInstance(applicationContext)

        // Set the ad banner.
        val adsSpace = binding.infoAdsSpace
        val adViewSpace = binding.adViewContainer
        val id = getString(ResourceIds.bannerAdUnitId)
        loadBanner(adsSpace, adViewSpace, id)

        // To set up the view for this activity.
        setupViews()
    }

    override fun onDestroy() {
        // The ad view is destroyed before the reference is cleared.
        adView?.destroy()
        adView = null

        // Clean up.
        System.gc()
        super.onDestroy()
    }

    /* ############################################################## *
     * #                                                            # *
     * #                           Key                              # *
     * #                                                            # *
     * ############################################################## */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back goes through handleBack so an open privacy page closes before the activity
        // finishes; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }

        return false
    }

    /* ############################################################## *
     * #                                                            # *
     * #                    Activity life cycle                     # *
     * #                                                            # *
     * ############################################################## */
    override fun onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume.
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }
}
