/*
 * Runs the crop step: it gets a picture URI from one of four sources chosen by the
 * SELECT_GALLERY_TYPE extra, builds a CropView for it on the IO dispatcher, puts it into the crop
 * container and lets the user pick an aspect before moving on to AEdit. Type 0 reads the URI
 * stored in preferences. Types 1 and 2 go through openPicker and onActivityResult, and type 3 goes
 * through the photo picker launcher and handlePickedUri. Both result paths call loadPicture, which
 * stores the URI under the same preference key and starts setupCropView in the main-thread scope.
 * The isCropActive and isLoading flags let setupCropView and onPictureLoadTimeout settle which of
 * them ends a slow load.
 */
package jp.co.lanrano.android.app.quick.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ads.AdManager
import ads.AdsUtil
import app.crop.AppUtils
import app.crop.ColorIds
import app.crop.CropView
import app.crop.IntegerIds
import app.crop.ResIds
import app.crop.ResourceIds
import com.TryRoom
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import databinding.ActivityCropBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.AppPrefs

/**
 * Lets the user pick an image and choose a crop aspect before editing.
 */
class ACrop : AppCompatActivity() , View.OnClickListener {

    /**
     * Assigned first thing in onCreate; any access before inflation throws, because the property
     * is lateinit.
     */
    private lateinit var binding: ActivityCropBinding
    /**
     * Stays null unless setupAdView ran while ads could be requested; the lifecycle callbacks only
     * forward to it when it is set.
     */
    private var adView: AdView? = null
    /**
     * Counts onAdOpened callbacks for this activity's banner and is compared with the
     * maxAdOpenCount integer resource.
     */
    private var adOpenCount = 0
    /**
     * Set from preferences (type 0), from the returned intent data (types 1 and 2) or from the
     * picker callback (type 3), and passed to the CropView constructor.
     */
    private var pictureUri: Uri? = null
    /**
     * Parent that receives the CropView; setCropSize resizes it, and onDestroy empties and drops
     * it.
     */
    private var cropContainer: RelativeLayout? = null
    /**
     * Null until setupCropView finishes construction; it stays null if the constructor throws and
     * goes back to null in releaseCropView, so the click handlers check it first.
     */
    private var cropView: CropView? = null
    /**
     * Id of the aspect icon currently tinted, so the next highlight can clear its filter; it
     * starts at 0, before any icon is highlighted.
     */
    private var selectedAspectId = 0
    /**
     * Read from the from_activity extra, with -1 when absent; only the value 1 makes
     * finishImageActivities close the image detail and grid screens.
     */
    private var sourceActivity = 0
    /**
     * onActivityResult accepts this code and requestCodePick alike, and treats both results the
     * same way.
     */
    private val requestCodeCrop = 111
    private val requestCodePick = 112
    /**
     * Work here runs on the main thread. setupCropView switches to IO only to construct the view,
     * and onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Registered while the activity is being constructed, as the result API requires registration
     * before the activity starts; only gallery type 3 launches it.
     */
    private val pickImageLauncher = registerForActivityResult(PickVisualMedia()) { uri ->
        handlePickedUri(uri)
    }
    private var requestCodeDefault = 200
    /**
     * onPictureLoadTimeout sets this to false, so a CropView that finishes building afterwards is
     * released instead of attached.
     */
    private var isCropActive = true
    /**
     * Stays true while setupCropView is building the view; onPictureLoadTimeout leaves the screen
     * itself only when this is false.
     */
    private var isLoading = false
    private var canShowAd = true
    /**
     * 0 reuses the saved URI, 1 and 2 open a system chooser, and 3 opens the photo picker; the
     * value also decides what back does.
     */
    private var galleryType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // From API 30 the status bar is hidden through the insets controller; older versions use
        // the fullscreen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.run {
                hide(WindowInsets.Type.statusBars())
            }
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        val actionBar = supportActionBar
        if (actionBar != null) actionBar.hide()
        // Cleared so that only the source chosen below sets the picture for this launch.
        pictureUri = null
        // Has to run before any path reaches setupCropView, because that method adds the CropView
        // into the container looked up here.
        setupViews()

        try {
            sourceActivity = intent.getIntExtra("from_activity", -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            galleryType = intent.getIntExtra("SELECT_GALLERY_TYPE", 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A value outside 0 to 3 starts no load at all and leaves the aspect bar without a
        // picture.
        when (galleryType) {
            0 -> {
                val sharePrefs = AppPrefs.getPreferences(applicationContext)
                try {
                    // A missing key yields defaultUriValue, which the check below treats as having
                    // no picture. If parsing fails, pictureUri stays null.
                    pictureUri = Uri.parse(
                        sharePrefs.getString(
                            getString(ResourceIds.sharedUriPrefKey),
                            getString(ResourceIds.defaultUriValue)
                        )
                    )
                } catch (e: Exception) {
                }
                // This path skips loadPicture because the URI already came from preferences, so
                // nothing is written back.
                if (pictureUri != null && pictureUri.toString() != getString(ResourceIds.defaultUriValue)) {
                    setupAdView(binding.cropAdsSpace,binding.adViewContainer,getString(ResourceIds.adUnitId))
                    scope.launch {
                        setupCropView()
                    }
                }
            }
            // The picked image comes back through onActivityResult under requestCodePick.
            1,2  -> openPicker()
            3 -> {
                // Only images are offered. handlePickedUri gets a null uri when the user cancels.
                pickImageLauncher.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly
                    )
                )
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView?.resume()
        }
    }

    override fun onPause() {
        if (adView != null) {
            adView?.pause()
        }
        super.onPause()
    }

    /**
     * The CropView is released and the scope cancelled first. A setupCropView still suspended in
     * withContext then fails with cancellation, which its catch turns into a return, so nothing is
     * added to the container being emptied.
     */
    override fun onDestroy() {
        cropView?.release()
        scope.cancel()

        if (cropContainer != null) {
            cropContainer!!.removeAllViews()
        }
        cropContainer = null
        try {
            // Walks every view under cropRoot and drops drawables, backgrounds and listeners; a
            // failure is only printed.
            val baseLayout = findViewById<View>(ResIds.cropRoot)
            clearViewTree(baseLayout)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The banner is destroyed last and the reference dropped, so later lifecycle calls skip
        // it.
        if (adView != null) {
            adView?.destroy()
        }
        adView = null
        System.gc()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // onBackPressedAction handles gallery types 0 to 3; any other value falls through to
            // the default back handling.
            if (onBackPressedAction()) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Resizes the crop container to the given size.
     */
    fun setCropSize(widthDp: Int, heightDp: Int) {
        // A zero in either dimension leaves the container unchanged. The values go straight into
        // layoutParams.width and height, which Android reads as pixels; for example, a viewW of
        // 1080.6 becomes 1080.
        if (widthDp != 0 && heightDp != 0) {
            if (cropContainer != null) {
                val params = cropContainer!!.layoutParams
                params.width = widthDp
                params.height = heightDp
                cropContainer!!.setLayoutParams(params)
                cropContainer!!.gravity = Gravity.CENTER
            }
        }
    }

    private fun openEditor() {
        // Only a result of zero or more moves on; a negative result leaves the user on the crop
        // screen.
        val cropped = cropView!!.saveCropRect()
        if (cropped >= 0) {
            // Image screens are closed only when this activity came from them (sourceActivity 1);
            // then AEdit starts with a flag saying a crop was saved.
            finishImageActivities()
            // Launch next Activity, and finish this one
            val intent = Intent(applicationContext, AEdit::class.java)
            intent.putExtra("From_ACropActivity_Cropped", true)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Shared exit for cancel, back and load failure: the same screen cleanup as openEditor, then
     * ATop with CALL_TOP.
     */
    private fun openTop() {
        finishImageActivities()
        // Launch next Activity, and finish this one
        val intent = Intent(applicationContext, ATop::class.java)
        intent.putExtra("CALL_TOP", true)
        startActivity(intent)
        finish()
    }

    /**
     * RESULT_OK with no data URI falls back to the picture URI saved under sharedUriPrefKey. A
     * cancel returns to the top screen, and any other result code does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestCodeCrop ||
            requestCode == requestCodePick
        ) {
            if (resultCode == RESULT_OK && data != null) {
                // The banner is set up before the picture loads, as it is on the other paths.
                setupAdView(binding.cropAdsSpace,binding.adViewContainer,getString(ResourceIds.adUnitId))
                pictureUri = if (data.data != null) { // picked image
                    data.data
                } else { // no data: fall back to the saved picture URI
                    // A successful result without data reuses the URI that the last loadPicture
                    // stored.
                    Uri.parse(AppPrefs.getPreferences(applicationContext).getString(getString(ResourceIds.sharedUriPrefKey), ""))
                }
                if (pictureUri == null) {
                    return
                }
                loadPicture(pictureUri)
            } else if (resultCode == RESULT_CANCELED) {
                // Any result other than OK with data or cancel is ignored.
                openTop()
            }
        }
    }

    override fun onClick(view: View) {
        // Each aspect has an icon and a label that share one branch. The CropView aspect is
        // changed first, then the icon is tinted; aspect taps before the CropView exists do
        // nothing.
        try {
            val id = view.id
            if (id == ResIds.btnDone) {
                // Done is ignored until the CropView has been built.
                if (cropView == null) return
                openEditor()
            } else if (id == ResIds.btnBack) { // back
                onBackPressedAction()
            } else if (id == ResIds.aspectOriginalIcon || id == ResIds.aspectOriginalLabel) { // original size
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_ORIGINAL)
                    highlightAspectButton(ResIds.aspectOriginalIcon, ResIds.aspectOriginalLabel)
                }
            } else if (id == ResIds.aspectFreeIcon || id == ResIds.aspectFreeLabel) { // free form
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_FREE)
                    highlightAspectButton(ResIds.aspectFreeIcon, ResIds.aspectFreeLabel)
                }
            } else if (id == ResIds.aspect1x1Icon || id == ResIds.aspect1x1Label) { // 1:1
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_1_1)
                    highlightAspectButton(ResIds.aspect1x1Icon, ResIds.aspect1x1Label)
                }
            } else if (id == ResIds.aspect3x4Icon || id == ResIds.aspect3x4Label) { // 3:4
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_3_4)
                    highlightAspectButton(ResIds.aspect3x4Icon, ResIds.aspect3x4Label)
                }
            } else if (id == ResIds.aspect4x3Icon || id == ResIds.aspect4x3Label) { // 4:3
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_4_3)
                    highlightAspectButton(ResIds.aspect4x3Icon, ResIds.aspect4x3Label)
                }
            } else if (id == ResIds.aspect4x5Icon || id == ResIds.aspect4x5Label) { // 4:5
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_4_5)
                    highlightAspectButton(ResIds.aspect4x5Icon, ResIds.aspect4x5Label)
                }
            } else if (id == ResIds.aspect5x4Icon || id == ResIds.aspect5x4Label) { // 5:4
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_5_4)
                    highlightAspectButton(ResIds.aspect5x4Icon, ResIds.aspect5x4Label)
                }
            } else if (id == ResIds.aspect2x3Icon || id == ResIds.aspect2x3Label) { // 2:3
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_2_3)
                    highlightAspectButton(ResIds.aspect2x3Icon, ResIds.aspect2x3Label)
                }
            } else if (id == ResIds.aspect3x2Icon || id == ResIds.aspect3x2Label) { // 3:2
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_3_2)
                    highlightAspectButton(ResIds.aspect3x2Icon, ResIds.aspect3x2Label)
                }
            } else if (id == ResIds.aspect9x16Icon || id == ResIds.aspect9x16Label) { // 9:16
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_9_16)
                    highlightAspectButton(ResIds.aspect9x16Icon, ResIds.aspect9x16Label)
                }
            } else if (id == ResIds.aspect16x9Icon || id == ResIds.aspect16x9Label) { // 16:9
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_16_9)
                    highlightAspectButton(ResIds.aspect16x9Icon, ResIds.aspect16x9Label)
                }
            } else if (id == ResIds.aspect2x1Icon || id == ResIds.aspect2x1Label) { // 2:1
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_2_1)
                    highlightAspectButton(ResIds.aspect2x1Icon, ResIds.aspect2x1Label)
                }
            } else if (id == ResIds.aspect1x2Icon || id == ResIds.aspect1x2Label) { // 1:2
                if (cropView != null) {
                    cropView!!.setCropAspect(cropView!!.ASPECT_1_2)
                    highlightAspectButton(ResIds.aspect1x2Icon, ResIds.aspect1x2Label)
                }
            }
        } catch (e: KotlinNullPointerException) {
        }
    }

    /**
     * Set up whatever is in your Layout XML file, as usual.
     */
    private fun setupViews() {
        // Every icon and label listed here sends its clicks to onClick.
        cropContainer = findViewById<RelativeLayout>(ResIds.cropArea)
        findViewById<View>(ResIds.btnDone).setOnClickListener(this)
        findViewById<View>(ResIds.btnBack).setOnClickListener(this)
        findViewById<View>(ResIds.aspectFreeIcon).setOnClickListener(this)
        findViewById<View>(ResIds.aspectOriginalIcon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect1x1Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect3x4Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect4x3Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect4x5Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect5x4Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect2x3Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect3x2Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect9x16Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect16x9Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect1x2Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspect2x1Icon).setOnClickListener(this)
        findViewById<View>(ResIds.aspectFreeLabel).setOnClickListener(this)
        findViewById<View>(ResIds.aspectOriginalLabel).setOnClickListener(this)
        findViewById<View>(ResIds.aspect1x1Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect3x4Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect4x3Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect4x5Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect5x4Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect2x3Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect3x2Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect9x16Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect16x9Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect1x2Label).setOnClickListener(this)
        findViewById<View>(ResIds.aspect2x1Label).setOnClickListener(this)
        // Free form is tinted at start; this changes only the tint, since no CropView exists yet.
        highlightAspectButton(ResIds.aspectFreeIcon, ResIds.aspectFreeLabel)
    }

    private fun setProgressVisible(visible: Boolean) {
        binding.loadingIndicator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private suspend fun setupCropView() {
        try {
            // The spinner and isLoading are set before the switch to IO, so a timeout during
            // construction sees the load still running.
            setProgressVisible(true)
            isLoading = true
            // build the crop view off the main thread
            withContext(Dispatchers.IO) {
                // The constructor runs on the IO dispatcher with the activity itself as context.
                // If it throws, the method returns before attaching anything.
                cropView = CropView(activityContext, pictureUri)
            }
        } catch (_: Exception) {
            return
        }
        try {
            // A timeout reported while building wins: the new view is released with the pick-error
            // toast instead of being shown.
            if (!isCropActive) {
                releaseCropView()
            } else {
                cropView?.let { cv ->
                    cropContainer?.addView(cv)
                    // The container takes the size the CropView reports for itself; its float
                    // viewW and viewH are truncated to whole pixels.
                    setCropSize(cv.viewW.toInt(), cv.viewH.toInt())
                    cv.invalidate()
                }
            }
            // Clearing isLoading here lets a later onPictureLoadTimeout exit the screen directly.
            isLoading = false
            setProgressVisible(false)
        } catch (_: Exception) {
        }
    }

    private fun handlePickedUri(uri: Uri?) {
        if (uri != null) {
            setupAdView(binding.cropAdsSpace, binding.adViewContainer, getString(ResourceIds.adUnitId))
            pictureUri = uri
            loadPicture(pictureUri)
        } else {
            // ユーザーがキャンセルした場合
            openTop()
        }
    }


    /**
     * Besides releasing and dropping the view, this shows the same pick-error toast that
     * onPictureLoadTimeout uses.
     */
    private fun releaseCropView() {
        cropView?.release()
        cropView = null
        AppUtils.showToast(applicationContext, getString(ResourceIds.pickErrorMessage))
    }

    private fun highlightAspectButton(leftId: Int, rightId: Int) {
        // The previous icon's filter is cleared first. Only the icon, leftId, is tinted and
        // remembered; the label id is not used here.
        try {
            findViewById<ImageView>(selectedAspectId).clearColorFilter()
        } catch (e: NullPointerException) {
        }
        selectedAspectId = leftId
        findViewById<ImageView>(leftId).setColorFilter(ContextCompat.getColor(this, ColorIds.aspectSelected))
    }

    private fun onBackPressedAction(): Boolean {
        // Type 0 just finishes without opening the top screen. Types 1, 2 and 3 open the top
        // screen, and any other value returns false.
        if (galleryType != 0) {
            when (galleryType) {
                3,1,2 -> {
                    openTop()
                    return true
                }
                else -> return false
            }
        } else {
            finish()
            return true
        }
    }

    private fun openPicker() {
        val type = "image/*"
        val intent = Intent()
        // type 1 picks from Google Photos
        if (galleryType == 1) {
            intent.action = Intent.ACTION_GET_CONTENT
            intent.type = type
            // Get content from only GooglePhoto
            intent.setPackage("com.google.android.apps.photos")
        } else {
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            intent.type = type
        }

        val chooserIntent = Intent.createChooser(
            intent,
            "Select Picture"
        )
        startActivityForResult(chooserIntent, requestCodePick)
    }

    private fun getAdSize(): AdSize {
        val displayMetrics: DisplayMetrics = AppUtils.getDisplayMetrics(this@ACrop)
        val density = displayMetrics.density
        val adWidthPixels: Float = binding.adViewContainer.width.toFloat()
        // The container width is 0 before layout, so the screen width is used instead; for
        // example, 1080 px at density 2.75 gives an ad width of 392 dp.
        val adWidth = ((if (adWidthPixels == 0f) displayMetrics.widthPixels.toFloat() else adWidthPixels) / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this@ACrop, adWidth)
    }

    private fun setupAdView(space: RelativeLayout, adContainer: RelativeLayout, adUnitId: String) =
        if (AdManager.getInstance(this@ACrop.applicationContext).canRequestAds) {
            val params = space.layoutParams
            params.height =
                AdsUtil.toPixels(AppUtils.getBannerHeight(this@ACrop.applicationContext)).toInt()
            adView = AdView(this@ACrop)
            adContainer.addView(adView)
            this@ACrop.loadBannerAd(adContainer, adUnitId)
        } else Unit

    private fun loadBannerAd(adContainer: RelativeLayout, adUnitId: String) {
        // If ads are not allowed now, this returns before the unit id or size is set, leaving the
        // empty AdView in place.
        canShowAd = AppUtils.isAdAllowed(this.applicationContext, System.currentTimeMillis())
        if (!canShowAd) return
        adView?.adUnitId = adUnitId
        adView?.adSize = this@ACrop.getAdSize()
        adView?.loadAd(AdRequest.Builder().build())
        adView?.adListener = object : AdListener() {
            override fun onAdClicked() = Unit
            override fun onAdClosed() {
                // The banner is removed only once canShowAd has turned false, for instance after
                // onAdOpened reaches the open limit.
                if (!canShowAd) {
                    adView?.removeAllViews()
                    adContainer.removeAllViews()
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) = Unit
            // Each opening both recomputes the permission and counts toward maxAdOpenCount. With a
            // limit of 3, the third opening turns ads off for the rest of this activity.
            override fun onAdOpened() {
                adOpenCount++
                canShowAd = AppUtils.isAdAllowedAfterOpen(this@ACrop.applicationContext, System.currentTimeMillis())
                if (adOpenCount >= resources.getInteger(IntegerIds.maxAdOpenCount)) {
                    canShowAd = false
                }
            }
        }
        if (adView != null) {
            TryRoom.DianePie()
        }
    }

    fun onPictureLoadTimeout() {
        // Called from outside this class. If no build is running, it shows the error and goes to
        // the top screen, even when a CropView was already attached. If a build is running,
        // setupCropView sees the flag and releases the view itself.
        isCropActive = false
        if (!isLoading) {
            AppUtils.showToast(applicationContext, getString(ResourceIds.pickErrorMessage))
            openTop()
        }
    }


    private fun finishImageActivities() {
        // Both screens are reached through their static references; any failure, such as a
        // reference not yet set, is swallowed.
        if (sourceActivity == 1) {
            try {
                ImageDetailActivity.detailActivity.finish()
            } catch (e: Exception) {
                e.message
            }
            try {
                ImageGridActivity.activeActivity.finish()
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /**
     * Gives the CropView the activity itself rather than the application context.
     */
    private val activityContext: Context
        get() = this

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * A null uri does nothing. Otherwise the URI is stored first, so a later launch with gallery
     * type 0 reopens the same picture.
     */
    private fun loadPicture(uri: Uri?) {
        uri?.run {
            saveLastUri(this)
            try {
                scope.launch { setupCropView() }
            } catch (e: Exception) {
                e.printStackTrace()
                AppUtils.showToast(applicationContext, getString(ResourceIds.pickErrorMessage))
            }
        }
    }
    /**
     * commit writes synchronously on the calling thread; a failure to store is silently ignored.
     */
    private fun saveLastUri(uri: Uri) = try {
        val resource = this.resources
        val editor = AppPrefs.getPreferences(applicationContext).edit()
        editor.putString(resource.getString(ResourceIds.sharedUriPrefKey), uri.toString())
        editor.commit()
    } catch (_: Exception) {
    }

    /**
     * Runs depth first: each view's image, description and background are dropped, its children
     * are cleared next, and its own listeners are cleared last.
     */
    private fun clearViewTree(root: View) {
        try {
            if (root is ImageView) {
                root.setImageDrawable(null)
                root.contentDescription = null
            }
            root.background = null
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    clearViewTree(root.getChildAt(i))
                }
            }
            root.setOnClickListener(null)
            root.setOnLongClickListener(null)
            root.setOnKeyListener(null)
        } catch (e: Exception) {
            // ignore
        }
    }
}
