/*
 * Runs at launch and first starts consent gathering. The app flow then starts exactly once, from
 * whichever comes first: the consent callback or a delayed timeout. Starting the flow enables
 * analytics when ads may be requested, starts a remote config fetch whose values go to AppUtils,
 * and checks storage permission below Android 13. Once permission is settled, a Uri shared into
 * the activity is saved and ACrop opens; otherwise ATop opens, and both paths finish this
 * activity. Denials show a rationale or denied view. The user can retry from there, or visit app
 * settings and come back through onActivityResult.
 */
package jp.co.lanrano.android.app.quick.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.crop.AppUtils;
import app.crop.DefaultConfigRes;
import app.crop.ResIds;
import app.crop.ResourceIds;

import java.util.concurrent.TimeUnit;

import databinding.PrepareBinding;

import ads.AdManager;
import ads.AdsPrefs;
import ads.ConsentManager;

import prefs.AppPrefs;

import kotlin.Unit;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.ump.FormError;

/* Start screen: gathers ad consent, sets up remote config and the storage
 * permission, then opens the crop or the top screen.
 */
public final class APrepare extends Activity implements View.OnClickListener {

	/**
	 * Holds no members; it only provides a static instance built through the marker constructor.
	 */
	public static final Companion Companion = new Companion(null);

	/**
	 * Single-entry arrays that hasStoragePermissions loops over and requestStoragePermission
	 * passes whole.
	 */
	private static final String[] writeStoragePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private static final String[] readStoragePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Used only for the round trip to the app settings screen. It is kept apart from the runtime
	 * permission request code 10.
	 */
	private final int permissionRequestCode = 2222;

	private boolean initialCheckPending = true;
	/** Whether the flow has been launched. */
	private boolean startPending = true;
	/**
	 * Assigned true by the timeout runnable just before it starts the flow.
	 */
	private boolean timeoutPending;
    private boolean hasStoragePermission;
	private boolean hasSharedUri;
	private Uri sharedUri;
	private PrepareBinding binding;

	/**
	 * Set once consent gathering has finished, so a later timeout run returns early.
	 */
	private boolean timedOut;
	private Runnable timeoutRunnable;

	private ConsentManager consentManager;
	/**
	 * Not a consent manager itself: an AdManager that stores the consent results written at the
	 * end of onConsentInfoUpdated.
	 */
	private AdManager consentPreferences;
	private FirebaseRemoteConfig remoteConfig;


	private void requestStoragePermission() {

		// P is API 28. API 29 and above asks for READ_EXTERNAL_STORAGE and older levels ask for
		// WRITE_EXTERNAL_STORAGE, matching the checks in hasStoragePermissions.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.P ) {
			ActivityCompat.requestPermissions(this, readStoragePermissions, 10);
		} else {
			ActivityCompat.requestPermissions(this, writeStoragePermissions, 10);
		}
	}

	private void applyAdBannerHeight() {
		// getAdSize runs twice here. With an adaptive height of 50, the call receives 65.0f and
		// 50.
		AppUtils.INSTANCE.setAdBannerHeight(
			getApplicationContext(),
			getAdSize().getHeight() + 15.0f,
			getAdSize().getHeight()
		);
	}

	/**
	 * Called only when hasSharedUri is true, so uri is non-null here. commit is synchronous, so
	 * the value is on disk before ACrop starts. Any exception is swallowed, and the crop screen
	 * opens anyway.
	 */
	private void saveSharedUri(Uri uri) {
		try {
			SharedPreferences prefs =
					AppPrefs.getPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(
					getResources().getString(ResourceIds.sharedUriPrefKey),
					String.valueOf(uri)
			);
			editor.commit();
		} catch (Exception e) {
		}
	}

	private void applyRemoteConfig() {
		boolean showConsent = remoteConfig.getBoolean(
				getString(ResourceIds.configKeyShowConsentForm)
		);

		boolean adsEnabled = remoteConfig.getBoolean(
				getString(ResourceIds.configKeyAdsEnabled)
		);

		long showInterval = remoteConfig.getLong(
				getString(ResourceIds.configKeyShowInterval)
		);

		long alwaysShowInterval = remoteConfig.getLong(
				getString(ResourceIds.configKeyAlwaysShowInterval)
		);

		// All five values are handed to AppUtils in a single call, so they are saved together.
		int fetchInterval = (int) remoteConfig.getLong(
				getString(ResourceIds.configKeyFetchInterval)
		);

		AppUtils.INSTANCE.saveRemoteConfig(
				getApplicationContext(),
				showConsent,
				adsEnabled,
				showInterval,
				alwaysShowInterval,
				fetchInterval
		);
	}

	/**
	 * Used after every permission outcome that lets the app proceed. It is the only place choosing
	 * between the crop and top screens.
	 */
	private void navigateAfterPermission() {
		if ( hasSharedUri ) {
			openCropScreen();
		} else {
			openTopScreen();
		}
	}

	/**
	 * Setting timedOut before startAppFlow makes the pending timeout runnable return early if it
	 * fires later.
	 */
	private void onConsentFlowComplete() {
		timedOut = true;
		startAppFlow();
	}

	private void startAppFlow() {
		// Only the first caller gets past this. The consent callback and the timeout may both
		// arrive, and onDestroy also clears the flag.
		if (!startPending) return;
		startPending = false;

		// Check current status and enable Firebase logging accordingly.
		if ( consentManager.canRequestAds() ) {
			// Collection is only switched on here, never off, so a no-consent launch leaves the
			// existing setting alone.
			FirebaseAnalytics.getInstance(getApplicationContext())
					.setAnalyticsCollectionEnabled(true);
		}

		initRemoteConfig();

		// This branch must come first. hasStoragePermissions returns false on Android 13 and
		// above, so the later branches would otherwise keep asking for permission.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			navigateAfterPermission();
		} else if ( hasStoragePermission ) {
			navigateAfterPermission();
		} else {
			requestStoragePermission();
		}
	}

	private boolean resolveSharedUri() {

		sharedUri = null;

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// The extra is turned into text and then parsed back. A Uri survives this as is,
				// and a String extra is parsed into a Uri as well.
				Object streamObject = bundle.get(Intent.EXTRA_STREAM);
				if (streamObject != null) sharedUri = Uri.parse(streamObject.toString());
			}

		} catch ( NullPointerException ne ) {
			ne.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// Falls back to the intent's data Uri only when no stream extra was found or it failed.
		if ( sharedUri == null ) {
			try {
				sharedUri = getIntent().getData();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		return sharedUri != null;
	}

	private boolean hasStoragePermissions() {

		int sdkVersion = Build.VERSION.SDK_INT;

		// On API 33 and above this always reports false. startAppFlow and onActivityResult check
		// that level before consulting the result.
		if ( sdkVersion >= Build.VERSION_CODES.TIRAMISU ) {
			return false;
		} else if ( sdkVersion > Build.VERSION_CODES.P ) {
			// Returns false at the first permission not granted; true is returned only after every
			// entry passes.
			for (String permission : readStoragePermissions){
				if ( android.content.pm.PackageManager.PERMISSION_GRANTED !=
						ContextCompat.checkSelfPermission(
								getBaseContext(),
								permission
						)
				) return false;
			}
		} else {
			for ( String permission : writeStoragePermissions ){
				if ( android.content.pm.PackageManager.PERMISSION_GRANTED !=
						ContextCompat.checkSelfPermission(
								getBaseContext(),
								permission
						)
				) return false;
			}
		}

		return true;
	}

	private void exitApp() {
		finish();
	}

	private AdSize getAdSize() {

		// Screen metrics used for the ad width.
		DisplayMetrics displayMetrics = AppUtils.INSTANCE.getDisplayMetrics(this);
		// The division below gives dp: 1080 px at density 2.625 gives 411.
		float density = displayMetrics.density;
		// This is in pixels. In onCreate the container has not been laid out yet, so it reads 0
		// there and the screen width below is used.
		float adWidthPixels = binding.adViewContainer.getWidth();

		// If the ad hasn't been laid out, default to the full screen width
		if (adWidthPixels == 0) {
			adWidthPixels = displayMetrics.widthPixels;
		}

		// Get Adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				this, (int) (adWidthPixels/density)
		);
	}

	private void bindClickListeners() {
		findViewById(ResIds.requestPermissionButton).setOnClickListener(this);
		findViewById(ResIds.openSettingsButton).setOnClickListener(this);
		findViewById(ResIds.closeButton).setOnClickListener(this);
	}

	/**
	 * Any exception during setup is swallowed, leaving remoteConfig possibly set but without its
	 * fetch listener.
	 */
	private void initRemoteConfig() {

		try {
			remoteConfig = FirebaseRemoteConfig.getInstance();

			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
					.build();

			// Set Remote Config Settings
			remoteConfig.setConfigSettingsAsync(
					configSettings
			);

			//Set in-app default values
			remoteConfig.setDefaultsAsync(
					DefaultConfigRes.defaultConfigXml
			);

			// The minimum cache age is 12 hours, which is 43200 seconds. Its Task is not awaited;
			// the fetchAndActivate call below is the one with a listener.
			remoteConfig.fetch(TimeUnit.HOURS.toSeconds(12));

			fetchRemoteConfig();

		} catch ( Exception e ) {
		}

	}


	/**
	 * Only builds the runnable; onCreate posts it on the main looper.
	 */
	private void scheduleTimeout() {
		this.timeoutRunnable =
				new Runnable() {
					public void run() {
						// A run while the consent form is up does nothing and is not posted again,
						// so startup then waits for onConsentInfoUpdated.
						if (consentManager.isConsentFormShowing()) return;
						if (timedOut) return;

						timeoutPending = true;
						startAppFlow();
					}
				};
	}

	private void openCropScreen() {

		// Initialization happens only once, however many times the crop screen is opened.
		if ( ! AppUtils.INSTANCE.isInitialized(getApplicationContext()) ) {
			AppUtils.INSTANCE.initialize(this);
		}

		saveSharedUri(sharedUri);
		openCropActivity();
	}

	private void openCropActivity() {
		Intent openActivity =
				new Intent(
						getApplicationContext(),
						ACrop.class
				);
		startActivity(openActivity);
		// Finishing removes this screen, so Back from ACrop does not return here.
		finish();
	}

	private void openTopScreen() {
		Intent mainActivity =
				new Intent(
						getApplicationContext(),
						ATop.class
				);
		// Tells ATop it was started by this screen.
		mainActivity.putExtra("request_by_prepare", true);
		startActivity(mainActivity);
		finish();
	}

	private void openAppSettings() {
		Intent appDetailsIntent = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package Uri points the settings screen at this app's details page.
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		appDetailsIntent.setData(uri);
		startActivityForResult(appDetailsIntent, permissionRequestCode);
	}

	/**
	 * Called when consent gathering has finished; stores the consent state
	 * and continues the start flow.
	 */
	private final void onConsentInfoUpdated(
			FormError error
	) {
		// The stored canRequestAds is read before it is overwritten below, so it still holds the
		// value saved on the previous run. Example: consent fails now, but the last run allowed
		// ads, so ads are still initialized.
		if ( error != null && consentPreferences.getCanRequestAds() ) {
			AdsPrefs.INSTANCE.initializeAds(
					this,
					() -> APrepare.this.createDefaultConsentResult()
			);
		}

		if ( consentManager.canRequestAds() ) {
			AdsPrefs.INSTANCE.initializeAds(
					this,
					() -> APrepare.this.createConsentResult()
			);
		}

		// Rebuilds the options menu when privacy options must be offered.
		if ( consentManager.isPrivacyOptionsRequired() ) {
			invalidateOptionsMenu();
		}

		// Written after the checks above so that the next launch's error branch sees this run's
		// result.
		consentPreferences.setCanRequestAds(consentManager.canRequestAds());
		consentPreferences.setPrivacyOptionsRequired(consentManager.isPrivacyOptionsRequired());
		consentPreferences.setConsentStatus(consentManager.getConsentStatus());

		/* no matter the answer is NO or YES */
		onConsentFlowComplete();
	}

	/**
	 * These three do nothing. They only serve as the completion callbacks passed to initializeAds.
	 */
	private Unit createDefaultConsentResult() {
		return Unit.INSTANCE;
	}

	private Unit createConsentResult() {
		return Unit.INSTANCE;
	}

	private Unit createConsentResultOnCreate() {
		return Unit.INSTANCE;
	}

	private void fetchRemoteConfig() {

		// The listener ignores whether the task succeeded. applyRemoteConfig reads whatever values
		// are active at that point.
		remoteConfig.fetchAndActivate()
				.addOnCompleteListener(
					task -> onRemoteConfigFetched(
							APrepare.this,
							task
					)
				);

	}

	private static final void onRemoteConfigFetched(
			APrepare prepare,
			com.google.android.gms.tasks.Task task
	) {
		prepare.applyRemoteConfig();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only the settings round trip uses 2222. The result code is not used; permission is
		// checked again instead.
		if ( requestCode == permissionRequestCode ) {

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
				navigateAfterPermission();
			} else if ( hasStoragePermission = hasStoragePermissions() ) {
				navigateAfterPermission();
			} else {
				requestStoragePermission();
			}

			// The denied view is hidden after returning from settings, whichever branch was taken.
			findViewById(ResIds.permissionDeniedView).setVisibility(android.view.View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if ( id == ResIds.requestPermissionButton ) {
			findViewById(ResIds.permissionRationaleView).setVisibility(android.view.View.GONE);
			// The assignment updates the field and tests it in one step.
			if ( hasStoragePermission = hasStoragePermissions() ) {
				navigateAfterPermission();
			} else {
				requestStoragePermission();
			}
		} else if ( id == ResIds.openSettingsButton ) {
			openAppSettings();
		} else if ( id == ResIds.closeButton ) {
			finish();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		binding = PrepareBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		hasStoragePermission = hasStoragePermissions();
		hasSharedUri = resolveSharedUri();
		applyAdBannerHeight();
		bindClickListeners();

		consentPreferences =
				AdManager.Companion.getInstance(
						getApplicationContext()
				);

		consentManager =
				ConsentManager.Companion.getInstance(
						getApplicationContext()
				);

		consentManager.gatherConsent(
				this,
				error -> APrepare.this.onConsentInfoUpdated(error)
		);

		if (consentManager.canRequestAds()) {
			AdsPrefs.INSTANCE.initializeAds(
					this,
					() -> APrepare.this.createConsentResultOnCreate()
			);
		}

		scheduleTimeout();

		// 10 seconds when the launch state is 0, otherwise 5 seconds
		int timeoutSeconds = AppUtils.INSTANCE.getLaunchState(this) == 0 ? 10 : 5;

		android.os.Handler handler =
				new android.os.Handler(
						android.os.Looper.getMainLooper()
				);
		// The callback is never removed. After the flow has started or the screen is destroyed,
		// startPending turns a late run into a no-op.
		handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000L);
	}

	@Override
	protected void onDestroy() {

		// A start that has not happened yet is dropped with the screen.
		startPending = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(
			int keyCode,
			KeyEvent event) {
		// Back finishes the activity and is consumed. Other keys return false without going to the
		// base Activity handler.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			exitApp();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		// Matches the code used by requestStoragePermission.
		if ( requestCode == 10 ) {

			for ( int grantResult : grantResults ) {

				if (grantResult == android.content.pm.PackageManager.PERMISSION_GRANTED)
					continue;

				// The rationale check returns true when the user denied but may be asked again,
				// which shows the rationale view. Otherwise, for example after a permanent denial,
				// the denied view is shown.
				if ( ActivityCompat.shouldShowRequestPermissionRationale(
						this,
						(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) ?
							Manifest.permission.READ_EXTERNAL_STORAGE :
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						)
				) {
					findViewById(ResIds.permissionRationaleView).setVisibility(android.view.View.VISIBLE);
				} else {
					findViewById(ResIds.permissionDeniedView).setVisibility(android.view.View.VISIBLE);
				}

				// The first denied entry decides, and the method stops without navigating.
				return;
			}

			// Reached when every result was granted. An empty grantResults array skips the loop
			// and also lands here.
			hasStoragePermission = true;
			navigateAfterPermission();
		}
	}

	public static final class Companion {
		private Companion() {}

	    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
	        this();
	    }
	}
}
