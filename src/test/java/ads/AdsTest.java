package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.crop.DefaultConfigRes;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Runs gatherConsent to its end and returns what its listener was given (one call). */
	private List<FormError> gather(ConsentManager consent) {
		List<FormError> answers = new ArrayList<>();
		consent.gatherConsent(activity, answers::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		return answers;
	}

	@Test
	public void outsideConsentRegionAdsMayBeRequestedWithoutForm() {
		ConsentManager consent = ConsentManager.Companion.getInstance(activity);
		assertFalse(consent.canRequestAds());

		assertNull(gather(consent).get(0));
		assertTrue(consent.canRequestAds());
		assertFalse(consent.isPrivacyOptionsRequired());
		assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, consent.getConsentStatus());

		// No privacy options to show here: the form reports an error.
		List<FormError> errors = new ArrayList<>();
		consent.showConsentForm(activity, errors::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(errors.get(0));
	}

	@Test
	public void insideConsentRegionFormIsShownThenAdsMayBeRequested() {
		UserMessagingPlatform.setConsentRegion(activity, true);
		ConsentManager consent = ConsentManager.Companion.getInstance(activity);

		consent.gatherConsent(activity, error -> { });
		assertFalse(consent.canRequestAds());
		shadowOf(Looper.getMainLooper()).runOneTask(); // consent information updated: form showing
		assertTrue(consent.isConsentFormShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(consent.isConsentFormShowing());

		assertTrue(consent.canRequestAds());
		assertTrue(consent.isPrivacyOptionsRequired());
		assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getConsentStatus());

		// The answer is kept: a later launch shows no form and keeps consent.
		ConsentManager later = ConsentManager.Companion.getInstance(activity);
		assertNull(gather(later).get(0));
		assertEquals(ConsentInformation.ConsentStatus.OBTAINED, later.getConsentStatus());

		List<FormError> errors = new ArrayList<>();
		later.showConsentForm(activity, errors::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, errors.size());
		assertNull(errors.get(0));
	}

	@Test
	public void bannerRequestWithoutAdServerReportsNoFill() {
		AdView adView = new AdView(activity);
		adView.setAdUnitId("unit");
		adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, 400));
		adView.loadAd(new AdRequest.Builder().build());
		List<LoadAdError> errors = new ArrayList<>();
		// The listener set after loadAd, as the screens do, hears the answer.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				errors.add(error);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, errors.size());
		assertEquals(AdRequest.ERROR_CODE_NO_FILL, errors.get(0).getCode());
		// The space the screens reserve matches the banner's height.
		assertEquals(AdsUtil.INSTANCE.toPixels(adView.getAdSize().getHeight()), AdsUtil.INSTANCE.getBannerHeight(400), 0.01f);
	}

	@Test
	public void remoteConfigAnswersFromDefaultsXml() {
		FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		config.setDefaultsAsync(DefaultConfigRes.defaultConfigXml);
		assertTrue(config.getBoolean("ads_enabled"));
		assertEquals(43200L, config.getLong("config_fetch_interval"));
		assertEquals(0L, config.getLong("missing"));
		assertFalse(config.fetchAndActivate().getResult());
	}
}
