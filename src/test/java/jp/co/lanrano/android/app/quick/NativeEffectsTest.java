/*
 * Checks the native effects pixel by pixel. Each check builds ARGB_8888 bitmaps from int arrays,
 * calls one GraffitiView native and compares the output pixels. openEdit must run first, because
 * the natives are reached through the view of a launched AEdit that opened a stored picture. Only
 * the red channel carries values, so expected colours are red(n), and the mask's alpha becomes the
 * output alpha.
 */
package jp.co.lanrano.android.app.quick;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.crop.ResourceIds;
import jp.co.lanrano.android.app.quick.activity.AEdit;
import prefs.AppPrefs;

import static org.junit.Assert.assertArrayEquals;

/**
 * The eight natives of libLanraNoNDK on 3x3 and 1x3 pictures with known pixels, called on the
 * GraffitiView of a real AEdit. Strokes paint their mask with Canvas, which paints nothing under
 * LEGACY graphics, so the natives are called directly.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEffectsTest {

    private static final int O = 0xFF000000;
    private static final int HALF = 0x80000000;
    // Red channel of the 3x3 picture; its overall average is (502 + 4) / 9 = 56.
    private static final int[] SRC = {red(10), red(20), red(30), red(40), red(99), red(60), red(70), red(80), red(93)};
    // Pixel 0 is half painted, pixel 8 not at all.
    private static final int[] MASK = {HALF, O, O, O, O, O, O, O, 0};

    private GraffitiView view;

    private static int red(int r) {
        // Shifts the value into the red byte under full alpha, so red(42) is 0xFF2A0000.
        return O | r << 16;
    }

    private static Bitmap bitmap(int w, int... pixels) {
        // The height is the pixel count over the width: 9 pixels at width 3 give three rows, and 3
        // pixels give one row.
        Bitmap bitmap = Bitmap.createBitmap(w, pixels.length / w, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, pixels.length / w);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private interface Effect {
        void apply(Bitmap src, Bitmap mask, Bitmap out);
    }

    /** The effect on SRC under MASK: each colour with the mask's alpha, nothing where it is clear. */
    private static void assertEffect(Effect effect, int... rgb) {
        // The output starts all zero, so a pixel the effect leaves alone stays 0.
        Bitmap out = bitmap(3, new int[9]);
        effect.apply(bitmap(3, SRC), bitmap(3, MASK), out);
        int[] expected = new int[9];
        // Because & binds tighter than |, the alpha comes from the mask and the colour from rgb:
        // pixel 0 with red(42) expects 0x802A0000. The loop stops at 8, so pixel 8 stays 0 under
        // its clear mask.
        for (int i = 0; i < 8; i++) expected[i] = MASK[i] | rgb[i] & 0xFFFFFF;
        assertArrayEquals(expected, pixels(out));
    }

    @Before
    public void openEdit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = TestPictures.write(new File(app.getCacheDir(), "native.png"), 40, 30, 0);
        AppPrefs.getPreferences(app).edit()
                .putString(app.getString(ResourceIds.sharedUriPrefKey), Uri.fromFile(file).toString()).commit();
        AEdit edit = Robolectric.buildActivity(AEdit.class, new Intent(app, AEdit.class)).setup().get();
        view = AEdit.getGraffitiViewStatic(edit);
    }

    @Test
    public void mosaics() {
        // Blocks of 2: {10, 20, 40, 99} -> 42, {30, 60} -> 45, {70, 80} -> 75.
        int a = red(42), b = red(45), c = red(75);
        // The expected values are pixels 0 to 7 in row order; pixel 8 gets nothing.
        assertEffect((s, m, o) -> view.nativePointMosaic(s, m, o, 2), a, a, b, a, a, b, c, c);
        // One block of 3: its centre pixel everywhere.
        int m = red(99);
        // Later lambdas name the mask k, because the local m is now in scope and a lambda
        // parameter cannot shadow it.
        assertEffect((s, k, o) -> view.nativePointMosaic2(s, k, o, 3), m, m, m, m, m, m, m, m);
        // Split along the top-left to bottom-right diagonal: {10, 20, 30, 99, 60, 93} -> 52 and {40, 70, 80} -> 63.
        int up = red(52), low = red(63);
        assertEffect((s, k, o) -> view.nativePointMosaicTriangle(s, k, o, 3), up, up, up, low, up, up, low, low);
        // A cell larger than the picture holds it all: the overall average.
        int all = red(56);
        assertEffect((s, k, o) -> view.nativePointMosaicHoneycomb(s, k, o, 100), all, all, all, all, all, all, all, all);
    }

    @Test
    public void blur() {
        // Radius 1 box blur (edges repeated): the centre is the average of all nine, a corner
        // averages rows {10, 10, 20} -> 13 and {40, 40, 99} -> 60, then columns {13, 13, 60} -> 29.
        Bitmap out = bitmap(3, new int[9]);
        view.nativeLanraNo(bitmap(3, SRC), bitmap(3, MASK), out, 1);
        int[] blurred = pixels(out);
        // Pixel 0 takes the mask's half alpha and pixel 8 stays 0 under its clear mask.
        assertArrayEquals(new int[] {HALF | 29 << 16, red(56), 0}, new int[] {blurred[0], blurred[4], blurred[8]});
    }

    @Test
    public void mergesAndEraser() {
        // Source alpha: full, 20% (0x33) and none; 20% of the way from 100 to 200 is 120.
        Bitmap src = bitmap(3, red(200), 0x33000000 | 200 << 16, 0x00FFFFFF);
        Bitmap dst = bitmap(3, red(100), red(100), red(100));
        view.nativePutBlurImgAlpha(src, dst);
        // 0x33 is 51, and 51/255 = 0.2 of the way from 100 to 200 gives 120.
        assertArrayEquals(new int[] {red(200), red(120), red(100)}, pixels(dst));
        dst = bitmap(3, red(100), red(100), red(100));
        view.nativePutBlurImg(src, dst);
        // Here any nonzero source alpha copies the source colour in full, so pixel 1 becomes 200
        // and keeps the destination's full alpha.
        assertArrayEquals(new int[] {red(200), red(200), red(100)}, pixels(dst));
        // The eraser brings the original back by the mask's alpha and leaves the rest.
        Bitmap base = bitmap(3, red(100), red(100), red(100));
        // The mask is opaque, 20% and clear, and the third picture is the colour restored.
        view.nativePointEraser(base, bitmap(3, O, 0x33000000, 0), bitmap(3, red(200), red(200), red(200)));
        assertArrayEquals(new int[] {red(200), red(120), red(100)}, pixels(base));
    }
}
