/*
 * Follows the launch flow under Robolectric from APrepare onward. It covers consent and remote
 * config leading to ATop, a shared or viewed picture reaching ACrop through the stored URI, the
 * storage permission path on older SDKs, and ATop's buttons. Some tests overwrite
 * Build.VERSION.SDK_INT through reflection, so the value read when the test object is built is
 * written back after each test. launch() builds the screen and runs the main looper so posted work
 * has already run. next() pops the next started activity and returns its class name, or null when
 * none was started.
 */
package jp.co.lanrano.android.app.quick.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.ump.UserMessagingPlatform;

import java.time.Duration;

import ads.AdManager;
import app.crop.AppUtils;
import app.crop.ResIds;
import app.crop.ResourceIds;
import jp.co.lanrano.android.app.quick.R;
import jp.co.lanrano.android.app.quick.TestPictures;
import prefs.AppPrefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // Without this, a lowered SDK_INT would stay in the static field for later tests in the
        // same process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private APrepare launch(Intent intent) {
        APrepare prepare = Robolectric.buildActivity(APrepare.class, intent).setup().get();
        // Draining posted work means any screen the flow starts is already recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return prepare;
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each call consumes one started intent from the shadow's queue.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void withoutPictureConsentAndRemoteConfigLeadToTopOnce() {
        // A fresh install starts at launch state 0, and the shared-picture test below sees it
        // become 1.
        assertEquals(0, AppUtils.getLaunchState(app));
        // The screen is built without setup(), and the loop below steps the looper one task at a
        // time.
        ActivityController<APrepare> controller = Robolectric.buildActivity(APrepare.class, new Intent(app, APrepare.class)).create().start().resume();
        APrepare prepare = controller.get();
        // The screen stops once the next one is started, before the remote config answer arrives.
        while (shadowOf(prepare).peekNextStartedActivity() == null) shadowOf(Looper.getMainLooper()).runOneTask();
        // Stopping before idling lets the remaining posted work run against a stopped screen.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ATop.class.getName(), next(prepare));
        assertTrue(prepare.isFinishing());
        // Outside a consent region, consent ends with ads allowed.
        assertTrue(AdManager.getInstance(app).getCanRequestAds());
        // The timeout that runs later finds the flow started and opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(next(prepare));
        // The remote config defaults are stored, ads_enabled as the info screen's "Show ads": an ad
        // opening holds ads back for 60 s, and a second opening within 600 s drops the banner.
        assertTrue(AppPrefs.getPreferences(app).getBoolean(app.getString(ResourceIds.prefAdsEnabled), false));
        // now + 59_000 is 1 s before the hold ends and now + 61_000 is 1 s after it. now + 100_000
        // lies well inside the 600 s window.
        long now = System.currentTimeMillis();
        assertTrue("first opening keeps the banner", AppUtils.isAdAllowedAfterOpen(app, now));
        assertFalse(AppUtils.isAdAllowed(app, now + 59_000));
        assertTrue(AppUtils.isAdAllowed(app, now + 61_000));
        assertFalse(AppUtils.isAdAllowedAfterOpen(app, now + 100_000));
    }

    @Test
    public void insideConsentRegionTopOpensOnceTheFormIsAnswered() {
        UserMessagingPlatform.setConsentRegion(app, true);
        // The screen is only created, so everything that follows comes from onCreate and the work
        // it posts.
        APrepare prepare = Robolectric.buildActivity(APrepare.class, new Intent(app, APrepare.class)).create().get();
        assertNull(next(prepare));
        // Inside the region, ads stay disallowed until the form is answered.
        assertFalse(AdManager.getInstance(app).getCanRequestAds());
        shadowOf(Looper.getMainLooper()).idle(); // the stand-in's form is answered
        assertEquals(ATop.class.getName(), next(prepare));
        assertTrue(AdManager.getInstance(app).getCanRequestAds());

        // Back before the answer leaves for good: neither the answer nor the timeout opens a screen.
        ActivityController<APrepare> left = Robolectric.buildActivity(APrepare.class, new Intent(app, APrepare.class)).create();
        // Back is sent before the answer. The screen is then destroyed, and eleven seconds of
        // looper time cover both the answer and the timeout.
        left.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        left.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(next(left.get()));
    }

    @Test
    public void sharedPictureReachesCropThroughTheStore() throws Exception {
        Uri picture = Uri.fromFile(TestPictures.write(folder.newFile("s.png"), 120, 90, 0));
        // An ACTION_SEND with EXTRA_STREAM goes to ACrop and records launch state 1.
        APrepare prepare = launch(new Intent(Intent.ACTION_SEND).setClass(app, APrepare.class).putExtra(Intent.EXTRA_STREAM, picture));
        Intent crop = shadowOf(prepare).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, AppUtils.getLaunchState(app));
        // ACrop is built from APrepare's own intent and finds the picture through the stored URI.
        ACrop screen = Robolectric.buildActivity(ACrop.class, crop).setup().get();
        assertTrue(TestPictures.await(() -> ((android.view.ViewGroup) screen.findViewById(ResIds.cropArea)).getChildCount() > 0));

        // Without EXTRA_STREAM the intent data is the picture.
        Uri viewed = Uri.fromFile(folder.newFile("v.png"));
        launch(new Intent(Intent.ACTION_VIEW, viewed).setClass(app, APrepare.class));
        assertEquals(viewed.toString(), AppPrefs.getPreferences(app).getString(app.getString(ResourceIds.sharedUriPrefKey), null));
    }

    @Test
    public void storagePermissionBelowSdk33() {
        // Below SDK 33 the flow asks for READ_EXTERNAL_STORAGE, and restoreSdk puts the real level
        // back afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Denied with a rationale: the rationale view's button asks again.
        APrepare prepare = launch(new Intent(app, APrepare.class));
        ShadowActivity.PermissionsRequest request = shadowOf(prepare).getLastRequestedPermission();
        assertArrayEquals(new String[] {read}, request.requestedPermissions);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(read, true);
        // The result is delivered by hand, with request code 10 and a denial.
        prepare.onRequestPermissionsResult(10, request.requestedPermissions, denied);
        assertEquals(View.VISIBLE, prepare.findViewById(ResIds.permissionRationaleView).getVisibility());
        prepare.findViewById(ResIds.requestPermissionButton).performClick();
        assertEquals(View.GONE, prepare.findViewById(ResIds.permissionRationaleView).getVisibility());
        // A different request object shows the permission was asked for again.
        assertNotSame(request, shadowOf(prepare).getLastRequestedPermission());

        // Denied for good: settings open, and the grant is checked on return.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(read, false);
        prepare.onRequestPermissionsResult(10, request.requestedPermissions, denied);
        assertEquals(View.VISIBLE, prepare.findViewById(ResIds.permissionDeniedView).getVisibility());
        prepare.findViewById(ResIds.openSettingsButton).performClick();
        // Settings are opened for a result so the grant can be checked when the user comes back.
        Intent settings = shadowOf(prepare).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(read);
        // The result code is CANCELED, yet the granted permission carries the flow on to ATop, so
        // the grant is checked rather than the code.
        shadowOf(prepare).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(ATop.class.getName(), next(prepare));
        assertEquals(View.GONE, prepare.findViewById(ResIds.permissionDeniedView).getVisibility());

        // Close ends the app; an already granted permission goes straight on.
        APrepare closing = launch(new Intent(app, APrepare.class));
        closing.findViewById(ResIds.closeButton).performClick();
        assertTrue(closing.isFinishing());
        assertEquals(ATop.class.getName(), next(closing));
    }

    @Test
    public void topOpensTheChosenSourceAndInfo() {
        // The default choice is 3 on the running SDK and 0 at SDK 32.
        assertEquals(3, AppUtils.getChoice(app));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        assertEquals(0, AppUtils.getChoice(app));
        // SDK_INT is put back before ATop is built, so the loop runs at the test's own level.
        restoreSdk();
        for (int choice : new int[] {0, 3}) {
            AppUtils.setChoice(app, choice);
            ATop top = Robolectric.buildActivity(ATop.class).setup().get();
            assertTrue(AppUtils.isInitialized(app));
            top.findViewById(R.id.topOpenButton).performClick();
            Intent intent = shadowOf(top).getNextStartedActivity();
            // Choice 0 opens ImageGridActivity and choice 3 opens ACrop. Either way, the choice
            // travels as SELECT_GALLERY_TYPE.
            assertEquals((choice == 0 ? ImageGridActivity.class : ACrop.class).getName(), intent.getComponent().getClassName());
            assertEquals(choice, intent.getIntExtra("SELECT_GALLERY_TYPE", 0));
        }
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.topInfoButton).performClick();
        // Info is started for a result, which AInfo sets on its final back.
        assertEquals(AInfo.class.getName(), shadowOf(top).getNextStartedActivityForResult().intent.getComponent().getClassName());
        top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on ATop finishes it.
        assertTrue(top.isFinishing());
    }
}
