/*
 * Drives the crop screen under Robolectric from picture to cut. open() stores the picture's URI in
 * the shared preferences before the activity is built, and cropView() waits for the CropView that
 * is attached later. touch() and pinch() hand synthetic MotionEvents straight to the view's
 * onTouch, and frame() reads its private frame fields. Results are checked through the integers
 * written to the preferences on Done and through BitmapLoader.loadCroppedBitmap, which ties the
 * visible frame to the stored rectangle and to the bitmap that is cut.
 */
package jp.co.lanrano.android.app.quick.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import ads.AdManager;
import ads.AdsUtil;
import app.crop.AppUtils;
import app.crop.BitmapLoader;
import app.crop.CropView;
import app.crop.ResIds;
import app.crop.ResourceIds;
import jp.co.lanrano.android.app.quick.R;
import jp.co.lanrano.android.app.quick.TestPictures;
import prefs.AppPrefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private ACrop open(Uri saved, int type) throws Exception {
        return open(saved, new Intent(context, ACrop.class).putExtra("SELECT_GALLERY_TYPE", type));
    }

    private ACrop open(Uri saved, Intent intent) throws Exception {
        // A null URI leaves any stored picture as it is, which the picker tests need. commit()
        // writes synchronously, so the value is there when the activity reads it.
        if (saved != null) AppPrefs.getPreferences(context).edit().putString(context.getString(ResourceIds.sharedUriPrefKey), saved.toString()).commit();
        ActivityController<ACrop> controller = Robolectric.buildActivity(ACrop.class, intent);
        // This is called on the built but not yet created activity, so the initialization happens
        // before setup() runs onCreate.
        AppUtils.initialize(controller.get());
        return controller.setup().get();
    }

    private static CropView cropView(ACrop crop) throws Exception {
        ViewGroup area = crop.findViewById(ResIds.cropArea);
        // The view is added asynchronously. If it does not appear within await's five seconds, the
        // test fails here rather than with a cast or null error.
        assertTrue("crop view added", TestPictures.await(() -> area.getChildCount() > 0));
        return (CropView) area.getChildAt(0);
    }

    private static int pref(int key) {
        // The default of -1 marks a key that was never written, so an absent value cannot pass for
        // a stored size.
        return AppPrefs.getPreferences(RuntimeEnvironment.getApplication()).getInt(RuntimeEnvironment.getApplication().getString(key), -1);
    }

    private static void touch(CropView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and metaState is 0. The event goes straight to
        // onTouch, bypassing the view hierarchy's dispatch.
        view.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void pinch(CropView view, int action, float x1, float y1, float x2, float y2) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The first pointer keeps the default id 0 and the second gets id 1, so the two fingers
        // are told apart.
        ids[1].id = 1;
        at[0].x = x1; at[0].y = y1; at[1].x = x2; at[1].y = y2;
        long now = SystemClock.uptimeMillis();
        // This builds a two-pointer event with unit x and y precision, and zero for meta state,
        // button state, device, edge flags, source and flags.
        view.onTouch(view, MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float frame(CropView view, String field) {
        // Fields are read by name through reflection, so renaming them in CropView breaks these
        // tests only when they run.
        return ReflectionHelpers.<Float>getField(view, field);
    }

    @Test
    public void aspectAndDragBecomeTheRectangleThatIsCut() throws Exception {
        // Opened from the pager (from_activity 1): done finishes the pager and the grid too.
        ImageDetailActivity.detailActivity = Robolectric.buildActivity(Activity.class).get();
        ImageGridActivity.activeActivity = Robolectric.buildActivity(Activity.class).get();
        ACrop crop = open(Uri.fromFile(TestPictures.write(folder.newFile("a.png"), 400, 300, 0)),
                new Intent(context, ACrop.class).putExtra("from_activity", 1));
        CropView view = cropView(crop);
        assertEquals(View.GONE, crop.findViewById(R.id.loadingIndicator).getVisibility());
        // The crop area's layout width is the view's width truncated to whole pixels.
        assertEquals((int) view.getViewW(), crop.findViewById(ResIds.cropArea).getLayoutParams().width);
        // The stored original width is the file's 400 pixels, not a width on screen.
        assertEquals(400, pref(ResourceIds.keyOriginalImageWidth));

        crop.findViewById(ResIds.aspect1x1Label).performClick();
        // The chosen aspect is marked by a colour filter on its icon, and the free aspect's icon
        // loses its filter.
        assertNotNull(((ImageView) crop.findViewById(ResIds.aspect1x1Icon)).getColorFilter());
        assertNull(((ImageView) crop.findViewById(ResIds.aspectFreeIcon)).getColorFilter());
        // The square frame is centred; the first drag on its body, beside the centre third and
        // clear of the handles, moves it to the right edge.
        float bodyX = frame(view, "cropLeft") + 60, centerY = view.getViewH() / 2;
        touch(view, MotionEvent.ACTION_DOWN, bodyX, centerY);
        touch(view, MotionEvent.ACTION_MOVE, bodyX + 40, centerY);
        touch(view, MotionEvent.ACTION_UP, bodyX + 40, centerY);

        crop.findViewById(ResIds.btnDone).performClick();
        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("From_ACropActivity_Cropped", false));
        assertTrue(crop.isFinishing() && ImageDetailActivity.detailActivity.isFinishing() && ImageGridActivity.activeActivity.isFinishing());
        // In picture pixels, the largest 1:1 frame in 400 x 300 is 300 x 300, centred at x = 50.
        // Dragged to the right edge, it starts at 400 - 300 = 100.
        assertEquals(300, pref(ResourceIds.keyCropWidth));
        assertEquals(300, pref(ResourceIds.keyCropHeight));
        assertEquals(100, pref(ResourceIds.keyCropX));
        // The cut bitmap has the stored 300 x 300 size, so the saved rectangle and the loader
        // agree.
        Bitmap cut = BitmapLoader.loadCroppedBitmap(context, 720);
        assertEquals(300, cut.getWidth());
        assertEquals(300, cut.getHeight());

        // A pinch with both fingers between the frame's sides but above and below it shrinks it.
        float x = frame(view, "cropLeft") + 10, width = frame(view, "cropWidth"), h = view.getViewH();
        // The action carries pointer index 1 in its index bits, which is how Android encodes a
        // second finger going down. The fingers start 2 px from the top and bottom of the view.
        pinch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 2, x + 10, h - 2);
        // Each finger moves 18 px toward the middle, narrowing their vertical gap, so the frame's
        // width must drop below the value read before the gesture.
        pinch(view, MotionEvent.ACTION_MOVE, x, 20, x + 10, h - 20);
        assertTrue(frame(view, "cropWidth") < width);
    }

    @Test
    public void exifRotationIsAppliedAndStored() throws Exception {
        // Orientation 6 is the EXIF case for a 90 degree clockwise turn. Type 0 starts no picker
        // here, and the stored URI is loaded.
        ACrop crop = open(Uri.fromFile(TestPictures.write(folder.newFile("r.jpg"), 300, 200, 6)), 0);
        CropView view = cropView(crop);
        // The rotation is stored as 90 while the original width stays the file's 300, so crop
        // values are kept in the file's coordinates.
        assertEquals(90, pref(ResourceIds.keyRotation));
        assertEquals(300, pref(ResourceIds.keyOriginalImageWidth));
        // A 300 x 200 picture turned by 90 degrees is laid out taller than wide.
        assertTrue(view.getViewH() > view.getViewW());
        crop.findViewById(ResIds.btnDone).performClick();
        // The whole picture, cut from the file as stored, comes back turned upright.
        assertEquals(300, pref(ResourceIds.keyCropWidth));
        Bitmap cut = BitmapLoader.loadCroppedBitmap(context, 720);
        // 300 x 200 as stored becomes 200 x 300, because width and height swap under the turn.
        assertEquals(200, cut.getWidth());
        assertEquals(300, cut.getHeight());
    }

    @Test
    public void unreadablePictureShowsTheErrorAndBackCloses() throws Exception {
        // The file is never created, so loading it fails.
        ACrop crop = open(Uri.fromFile(new File(folder.getRoot(), "missing.png")), 0);
        // The message comes only after the asynchronous load fails, so the test polls for it.
        assertTrue(TestPictures.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(context.getString(ResourceIds.pickErrorMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, crop.findViewById(R.id.loadingIndicator).getVisibility());
        crop.findViewById(ResIds.btnBack).performClick();
        assertTrue(crop.isFinishing());
        // Back from the error state finishes the screen without opening another one.
        assertNull(shadowOf(crop).getNextStartedActivity());
    }

    @Test
    public void pickersStartTheirIntentsLoadTheResultAndCancelGoesToTop() throws Exception {
        Uri picture = Uri.fromFile(TestPictures.write(folder.newFile("p.png"), 200, 200, 0));
        // Type 3 asks for ACTION_PICK_IMAGES directly. Type 1 wraps a GET_CONTENT request, pinned
        // to one package, in EXTRA_INTENT.
        for (int type : new int[] {1, 3}) {
            ACrop crop = open(null, type);
            Intent request = shadowOf(crop).getNextStartedActivityForResult().intent;
            if (type == 3) {
                assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
            } else {
                Intent inner = request.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
                assertEquals("com.google.android.apps.photos", inner.getPackage());
            }
            // A successful result carries the picked URI as its data. The screen stores that URI
            // under the shared key and builds the crop view from it.
            shadowOf(crop).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
            cropView(crop);
            assertEquals(picture.toString(), AppPrefs.getPreferences(context).getString(context.getString(ResourceIds.sharedUriPrefKey), null));
            crop.findViewById(ResIds.btnBack).performClick();
            // Back after a picked picture opens ATop instead of only closing.
            assertEquals(ATop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());

            ACrop cancelled = open(null, type);
            // A cancelled picker with no data also leads to ATop, for both picker types.
            shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertEquals(ATop.class.getName(), shadowOf(cancelled).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void bannerFollowsConsentAndStopsAtTheOpeningCap() throws Exception {
        Uri picture = Uri.fromFile(TestPictures.write(folder.newFile("b.png"), 100, 100, 0));
        // The banner height is set before the screen opens. The ad space is expected at 65
        // converted by AdsUtil.toPixels.
        AppUtils.setAdBannerHeight(context, 65f, 50);
        // Ads are allowed before the screen is built. The last check shows that a screen built
        // with ads disallowed gets no banner.
        AdManager.getInstance(context).setCanRequestAds(true);
        ACrop crop = open(picture, 0);
        ViewGroup container = crop.findViewById(R.id.adViewContainer);
        AdView ad = (AdView) container.getChildAt(0);
        assertEquals(context.getString(ResourceIds.adUnitId), ad.getAdUnitId());
        assertNotNull(ad.getAdSize());
        assertEquals((int) AdsUtil.INSTANCE.toPixels(65f), crop.findViewById(R.id.cropAdsSpace).getLayoutParams().height);
        ad.getAdListener().onAdOpened();
        ad.getAdListener().onAdOpened();
        ad.getAdListener().onAdClosed();
        // Two openings and a close still leave the banner in place.
        assertEquals(1, container.getChildCount());
        ad.getAdListener().onAdOpened(); // the third opening reaches maxAdOpenCount
        ad.getAdListener().onAdClosed();
        // After the third opening, the close removes the AdView from its container.
        assertEquals(0, container.getChildCount());

        AdManager.getInstance(context).setCanRequestAds(false);
        assertEquals(0, ((ViewGroup) open(picture, 0).findViewById(R.id.adViewContainer)).getChildCount());
    }
}
