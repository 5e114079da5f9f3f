/*
 * Launches the app from APrepare under Robolectric and follows the chain of started activities for
 * up to ten screens. Each screen is built and set up. Its main looper is run eleven seconds ahead,
 * then polled for three seconds so background results land. Its visible view tree is printed, and
 * the next explicit intent is taken from the application's record of started activities. Intents
 * without a component are printed by action and skipped. The media provider is registered first so
 * gallery screens can query it.
 */
package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.stubs.MediaStoreStub;
import jp.co.lanrano.android.app.quick.activity.APrepare;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the launcher activity under Robolectric as the launcher
 * does, lets the start flow run, and prints every screen it reaches with the ids and texts of its
 * visible views. -Dpicture=FILE hands a picture in as a shared image; -Dmedia.root=DIR is the
 * folder of picture folders that the media provider stand-in serves to the in-app gallery.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Robolectric.buildContentProvider(MediaStoreStub.class).create(media);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), APrepare.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The empty default means launching as the launcher does.
        String picture = System.getProperty("picture", "");
        if (!picture.isEmpty()) {
            // The path is made absolute so the file URI names the picture wherever the run starts.
            intent = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), APrepare.class)
                    .setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture).getAbsoluteFile()));
        }
        // The cap of ten ends the walk even if screens keep starting one another.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Class<? extends Activity> type = activityClass(intent);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs every main-looper task posted up to eleven seconds ahead, such as delayed
            // screen changes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
            for (int i = 0; i < 30; i++) { // work handed to background threads comes back to the main looper
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + type.getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
            // Takes the next recorded start; null ends the walk.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component names no class this loop could build.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("   (started " + intent.getAction() + ")");
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the explicit component; an unknown name stops the run with
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        // An invisible view and its whole subtree are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Entry names are looked up only for ids above 0x7f000000; other ids and NO_ID add
        // nothing.
        String line = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        // Only view classes from the app.crop and jp.co packages print their sizes.
        if (view.getClass().getName().startsWith("app.crop") || view.getClass().getName().startsWith("jp.co")) {
            line += " " + view.getWidth() + "x" + view.getHeight();
        }
        // A view with nothing to report prints no line, but its children are still walked.
        if (!line.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + " " + line.trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so the output lists views flat in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
