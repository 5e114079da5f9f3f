/*
 * Drives the in-app gallery under Robolectric against MediaStoreStub, which serves PNG files
 * written under a temporary folder. Each test builds activities directly, clicks adapter items and
 * idles the main looper so posted fragment changes take effect. It then checks the title, the
 * shown fragment, ImageRepository and the started intents. One test walks from the grid through
 * the pager to crop and edit and then reopens the grid; the other covers Back.
 */
package gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.crop.BucketImagesFragment;
import app.crop.BucketListFragment;
import app.crop.ResIds;
import app.crop.ResourceIds;
import app.stubs.MediaStoreStub;
import jp.co.lanrano.android.app.quick.R;
import jp.co.lanrano.android.app.quick.TestPictures;
import jp.co.lanrano.android.app.quick.activity.ACrop;
import jp.co.lanrano.android.app.quick.activity.AEdit;
import jp.co.lanrano.android.app.quick.activity.ATop;
import jp.co.lanrano.android.app.quick.activity.ImageDetailActivity;
import jp.co.lanrano.android.app.quick.activity.ImageGridActivity;
import model.ImageRepository;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static final String MEDIA = "content://media/external/images/media/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Camera/a.png (id 1), Camera/b.png (id 2, newer) and Download/c.png (id 3, newest). */
    @Before
    public void setUp() throws Exception {
        // The root is set before any files are written or the provider is created, so the stub
        // serves this test's folder.
        MediaStoreStub.root = folder.getRoot();
        // The modification times order the buckets and pictures: Download (3,000,000) is the
        // newest bucket, and in Camera b (id 2) comes before a (id 1).
        writePng("Camera/a.png", 1_000_000L);
        writePng("Camera/b.png", 2_000_000L);
        writePng("Download/c.png", 3_000_000L);
        final ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaStoreStub.class).create(info);
    }

    private void writePng(String path, long modified) throws Exception {
        final File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        // Writes a 1000x800 picture and stamps the returned file with the given time.
        TestPictures.write(file, 1000, 800, 0).setLastModified(modified);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AdapterView<?> view, int position) {
        // Builds the item's view from the adapter and performs the click as a user tap would, so
        // the activity's item listener runs.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
        // Idling runs the fragment changes and posts that the click queued, before the test looks
        // at the screen.
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Fragment shown(ImageGridActivity activity) {
        // Whatever fragment currently fills the grid's container tells list mode from image mode.
        return activity.getSupportFragmentManager().findFragmentById(ResIds.gridFragmentContainer);
    }

    @Test
    public void gridToPagerToCropAndEditThenReopensSavedBucket() throws Exception {
        final ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        // Buckets come newest first.
        final AdapterView<?> buckets = grid.findViewById(R.id.gallery_bucket_list);
        assertEquals(2, buckets.getAdapter().getCount());
        // Camera is at position 1 because Download's only picture is newer.
        assertEquals("Camera", text(buckets.getAdapter().getView(1, null, buckets), R.id.gallery_bucket_name));

        click(buckets, 1);
        assertEquals("Camera", text(grid.getWindow().getDecorView(), ResIds.gridTitle));
        final AdapterView<?> images = grid.findViewById(R.id.gallery_image_grid);
        assertEquals(2, images.getAdapter().getCount());
        // Camera's pictures come newest first: b (id 2), then a (id 1).
        assertEquals(2L, ImageRepository.images.get(0).getId());
        assertEquals(1L, ImageRepository.images.get(1).getId());

        // Position 1 is picture a, id 1, which the detail page below expects.
        click(images, 1);
        final Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position_image", -1));
        assertEquals(1, intent.getIntExtra("from_activity", -1));
        // The bucket id sent is the bucket name's hashCode.
        assertEquals("Camera".hashCode(), intent.getIntExtra("bucket_id", 0));

        final ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        final ViewPager pager = detail.findViewById(ResIds.imagePager);
        // The pager opens on the position passed in the intent.
        assertEquals(1, pager.getCurrentItem());
        // The page shows its picture, decoded off the main thread.
        final ImageView page = pageView(detail, MEDIA + "1");
        assertTrue(TestPictures.await(() -> page.getDrawable() != null));

        // Page 0 holds id 2, so crop must store MEDIA + "2" as the shared URI.
        pager.setCurrentItem(0);
        idle();
        detail.findViewById(ResIds.cropButton).performClick();
        assertEquals(MEDIA + "2", AppPrefs.getPreferences(detail)
                .getString(detail.getString(ResourceIds.sharedUriPrefKey), null));
        assertEquals(ACrop.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        detail.findViewById(ResIds.editButton).performClick();
        assertEquals(AEdit.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Editing finishes both the grid and the detail screen.
        assertTrue(grid.isFinishing());
        assertTrue(detail.isFinishing());

        // The pager saved bucket and position: a new grid opens on that bucket.
        final ImageGridActivity reopened = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        assertEquals("Camera", text(reopened.getWindow().getDecorView(), ResIds.gridTitle));
        // The reopened grid goes straight to the image list rather than the bucket list.
        assertTrue(shown(reopened) instanceof BucketImagesFragment);
        assertEquals(2, ((AdapterView<?>) reopened.findViewById(R.id.gallery_image_grid)).getAdapter().getCount());
    }

    private static ImageView pageView(ImageDetailActivity detail, String uri) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            // Pages are matched by their "uri" argument, not their position, because the pager
            // also keeps neighbouring pages.
            if (fragment instanceof ImageFragment && uri.equals(fragment.requireArguments().getString("uri"))) {
                return (ImageView) fragment.requireView();
            }
        }
        // Fails the test when no page for the URI was created.
        throw new AssertionError("no page for " + uri);
    }

    @Test
    public void backButtonAndKeyReturnToListThenTop() {
        final ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        // Position 0 is Download, the newest bucket.
        click(grid.findViewById(R.id.gallery_bucket_list), 0);
        assertEquals("Download", text(grid.getWindow().getDecorView(), ResIds.gridTitle));

        grid.findViewById(ResIds.gridBackButton).performClick();
        idle();
        // The back button returns to the bucket list and restores the default title.
        assertEquals(grid.getString(ResourceIds.defaultTitle), text(grid.getWindow().getDecorView(), ResIds.gridTitle));
        assertTrue(shown(grid) instanceof BucketListFragment);

        click(grid.findViewById(R.id.gallery_bucket_list), 1);
        grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(shown(grid) instanceof BucketListFragment);
        // At the bucket list a second Back leaves the grid: it starts ATop and finishes. No idle
        // is needed because the start is recorded at once.
        grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ATop.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        assertTrue(grid.isFinishing());
    }
}
