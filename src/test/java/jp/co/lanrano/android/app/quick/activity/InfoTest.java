/*
 * Checks the info screen under Robolectric, always reached as a user would reach it. open() sets
 * whether the app counts as inside a consent region, builds ATop, gathers consent and runs the
 * main looper so the answer is in. It then clicks ATop's info button and builds AInfo from the
 * very intent ATop started. The shared preferences field lets tests seed and read the switches'
 * values. The ad checks depend on AdManager's request flag together with the stored ads setting.
 */
package jp.co.lanrano.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ads.AdManager;
import ads.ConsentManager;
import app.crop.AppUtils;
import app.crop.ResourceIds;
import jp.co.lanrano.android.app.quick.R;
import prefs.AppPrefs;

/** The info screen, opened from the top screen's info button, outside and inside a consent region. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppPrefs.getPreferences(app);

    /** Gathers consent as the start screen does, then opens AInfo through ATop's info button. */
    private AInfo open(boolean inConsentRegion) {
        UserMessagingPlatform.setConsentRegion(app, inConsentRegion);
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        // Errors from gathering are ignored, because the tests rely only on the state that consent
        // leaves behind.
        ConsentManager.Companion.getInstance(app).gatherConsent(top, error -> { });
        // Posted consent work runs before the click, so the info screen opens on settled state.
        idle();
        top.findViewById(R.id.topInfoButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(AInfo.class.getName(), started.intent.getComponent().getClassName());
        // AInfo gets the same intent ATop started, extras included.
        return Robolectric.buildActivity(AInfo.class, started.intent).setup().get();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only the key-down is sent, and it goes through dispatchKeyEvent like a hardware key.
     */
    private static void back(Activity a) { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void choiceDialogStoresChoiceAndLabelFollows() {
        // Choice 2 is stored before the screen opens, so the label comes from the stored value.
        AppUtils.setChoice(app, 2);
        AInfo info = open(false);
        assertEquals(app.getString(ResourceIds.choiceDisabled), text(info, R.id.choiceText));

        info.findViewById(R.id.choiceRow).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens with the stored choice's row checked, which is row 2 for choice 2.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        // Row 1 stores choice 1 and updates the label without reopening the screen.
        assertEquals(1, AppUtils.getChoice(app));
        assertEquals(app.getString(ResourceIds.choiceEnabled), text(info, R.id.choiceText));

        info.findViewById(R.id.choiceRow).performClick();
        // Row 0 does not store 0: the stored choice becomes 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, AppUtils.getChoice(app)); // auto on SDK 35
        assertEquals(app.getString(ResourceIds.choiceAuto), text(info, R.id.choiceText));
    }

    @Test
    public void switchesStartFromStoredValuesAndStoreChanges() {
        int[] ids = {R.id.optInSwitch, R.id.adsEnabledSwitch, R.id.personalizedAdsSwitch};
        String[] keys = {app.getString(ResourceIds.prefOptIn), app.getString(ResourceIds.prefAdsEnabled),
                app.getString(ResourceIds.prefPersonalizedAds)};
        boolean[] stored = {false, true, true};
        // commit() stores each seed synchronously, before the screen reads it.
        for (int i = 0; i < ids.length; i++) prefs.edit().putBoolean(keys[i], stored[i]).commit();
        AInfo info = open(false);
        for (int i = 0; i < ids.length; i++) {
            Switch view = info.findViewById(ids[i]);
            assertEquals(keys[i], stored[i], view.isChecked());
            view.performClick();
            // The default passed to getBoolean is the seeded value, so the check passes only if
            // the click wrote the flipped value.
            assertEquals(keys[i], !stored[i], prefs.getBoolean(keys[i], stored[i]));
        }
        // With "Show ads" turned off, a screen opened next loads no banner, consent or not.
        AdManager.getInstance(app).setCanRequestAds(true);
        // Ads enabled was flipped from true to false above. Even with requests allowed, the new
        // screen's container holds an AdView with no ad unit id.
        assertNull(((AdView) ((ViewGroup) open(false).findViewById(R.id.adViewContainer)).getChildAt(0)).getAdUnitId());
    }

    @Test
    public void privacyPageOpensInWebViewAndBackClosesItFirst() {
        AInfo info = open(false);
        ViewGroup container = info.findViewById(R.id.webViewContainer);
        // The child count before the click lets the test find the added WebView and later check
        // that it was removed.
        int children = container.getChildCount();
        info.findViewById(R.id.privacyPolicyButton).performClick();
        WebView page = (WebView) container.getChildAt(container.getChildCount() - 1);
        assertEquals(app.getString(ResourceIds.privacyUrl), shadowOf(page).getLastLoadedUrl());

        back(info);
        // The first back removes the WebView and keeps the screen open.
        assertEquals(children, container.getChildCount());
        assertFalse(info.isFinishing());
        back(info);
        assertTrue(info.isFinishing());
        // The second back finishes the screen with RESULT_OK and a result intent naming ATop.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals(ATop.class.getName(), shadowOf(info).getResultIntent().getComponent().getClassName());
    }

    @Test
    public void versionShareRateAndHelp() {
        AInfo info = open(false);
        assertEquals("1.0", text(info, R.id.versionText));
        info.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the app name, a fixed suffix, a newline and a store link built from
        // the package name.
        assertEquals(app.getString(ResourceIds.appName) + "(Android App)\nhttps://play.google.com/store/apps/details?id="
                + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        int[] buttons = {R.id.rateButton, R.id.helpButton};
        // Rate opens a market link for this package, and help opens the help URL resource.
        String[] pages = {"market://details?id=" + app.getPackageName(), app.getString(ResourceIds.helpUrl)};
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(pages[i], view.getDataString());
        }

        // No app takes the share intent: a message says so.
        shadowOf(app).checkActivities(true);
        info.findViewById(R.id.shareButton).performClick();
        assertEquals(app.getString(ResourceIds.shareErrorMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyOptionsShownOnlyInConsentRegionAndGuardedWhileFormIsUp() {
        // Outside a consent region the privacy options button stays hidden.
        assertEquals(View.GONE, open(false).findViewById(R.id.privacyOptionsButton).getVisibility());

        AInfo info = open(true);
        View loading = info.findViewById(R.id.loadingView);
        assertEquals(View.VISIBLE, info.findViewById(R.id.privacyOptionsButton).getVisibility());
        info.findViewById(R.id.privacyOptionsButton).performClick();
        // The loading view shows while the privacy options form is up.
        assertEquals(View.VISIBLE, loading.getVisibility());
        idle(); // the stand-in's form is answered and dismissed
        // Once the form is dismissed the loading view hides, and the absence of a toast shows no
        // error was reported.
        assertEquals(View.GONE, loading.getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bannerShownOnlyWhenAdsMayBeRequested() {
        // With ad requests not allowed, no AdView is added at all.
        assertEquals(0, ((ViewGroup) open(false).findViewById(R.id.adViewContainer)).getChildCount());

        AdManager.getInstance(app).setCanRequestAds(true);
        ViewGroup banner = open(false).findViewById(R.id.adViewContainer);
        assertEquals(1, banner.getChildCount());
        // When requests are allowed, one AdView is added with the banner ad unit id.
        assertEquals(app.getString(ResourceIds.bannerAdUnitId), ((AdView) banner.getChildAt(0)).getAdUnitId());
    }
}
