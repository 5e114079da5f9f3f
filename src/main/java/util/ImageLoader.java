/*
 * loadImage tags the view and serves a memory-cache hit at once. On a miss it clears the view and
 * queues a task. The task waits on pauseLock while paused, decodes in two passes, caches the
 * bitmap and posts it to the main thread, where the tag check drops stale results. addImageCache
 * must run before loads for caching to apply, and release stops the pool for good, after which
 * loadImage only clears views.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures from content URIs into ImageViews on two worker threads, decoded down to about
 * the given size. The ImageView's tag holds the URI it waits for, so a recycled view only takes
 * the last picture asked for it.
 */
public class ImageLoader {

    /**
     * Only the application context is kept, so queued work holds no Activity.
     */
    private final Context context;
    private final int size;
    /**
     * A fixed pool of two threads on an unbounded queue, so execute never rejects while the pool
     * runs; cancelPending clears this queue.
     */
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * ImageViews may only be touched on the main thread, so results are posted through this
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object pauseLock = new Object();
    /**
     * Guarded by pauseLock; workers read it in their wait loop.
     */
    private boolean paused;
    /**
     * Read on the main thread when a result is posted, so a change applies to results that have
     * not yet arrived.
     */
    private boolean fadeIn = true;
    /**
     * Null until addImageCache runs; the keys are URI strings and the sizes are in kilobytes.
     */
    private LruCache<String, Bitmap> memoryCache;

    public ImageLoader(Context context, int size) {
        this.context = context.getApplicationContext();
        this.size = size;
    }

    /** Adds a memory cache of the config's share of the memory the VM may use. */
    public void addImageCache(FragmentManager fragmentManager, ImageLoaderConfigs.ImageLoaderConfig config) {
        // With the default ratio of 0.1 and a 256 MiB heap, 268435456 × 0.1 / 1024 = 26214.4,
        // which rounds to 26214 KB.
        final int maxKb = Math.round(config.memoryCacheRatio * Runtime.getRuntime().maxMemory() / 1024);
        // LruCache rejects a maximum size of zero or less, so a tiny ratio still gives a
        // one-kilobyte cache.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts in whole kilobytes to match maxKb, with at least 1 so tiny bitmaps still
                // count; a 1000x800 ARGB_8888 bitmap counts 3,200,000 / 1024 = 3125.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /** When enabled, a picture that arrives from a worker fades in; otherwise it shows at once. */
    public void setFlingEnabled(boolean enabled) {
        fadeIn = enabled;
    }

    /** While paused, loads wait before decoding. */
    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            // Only resuming wakes the waiting workers; they recheck paused in a loop, so a
            // spurious wakeup or a quick re-pause keeps them waiting.
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    /** Drops the cached pictures, e.g. while the screen is hidden. */
    public void flush() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /** Drops the loads not yet started. */
    public void cancelPending() {
        // Tasks already running keep going; only queued ones are removed, and their views stay
        // empty.
        executor.getQueue().clear();
    }

    public void release() {
        // shutdownNow interrupts running workers, so one waiting on pauseLock leaves through
        // InterruptedException without decoding.
        executor.shutdownNow();
        flush();
    }

    public void loadImage(final String uri, final ImageView imageView) {
        // The tag is set first, so an older task still decoding for this view finds a different
        // tag and drops its bitmap.
        imageView.setTag(uri);
        final Bitmap cached = memoryCache == null ? null : memoryCache.get(uri);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clearing keeps a recycled view from showing its previous picture until the new one
        // arrives.
        imageView.setImageDrawable(null);
        // After release, execute would throw RejectedExecutionException, so the view is simply
        // left empty.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            synchronized (pauseLock) {
                while (paused) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            final Bitmap bitmap = decode(Uri.parse(uri));
            // An unreadable picture leaves the view blank and is not cached, so a later call tries
            // again.
            if (bitmap == null) {
                return;
            }
            if (memoryCache != null) {
                memoryCache.put(uri, bitmap);
            }
            handler.post(() -> {
                // The view may have been rebound to another URI while this task decoded, so the
                // tag is compared at delivery time.
                if (!uri.equals(imageView.getTag())) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
                if (fadeIn) {
                    imageView.setAlpha(0f);
                    imageView.animate().alpha(1f).setDuration(200);
                }
            });
        });
    }

    /** Halves the sample size while both sides stay at least size; null when it cannot be read. */
    private Bitmap decode(Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the width and height into options and returns no bitmap.
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // For size 200 and a 1000x800 picture: halves 500x400 pass, so 2; quarters 250x200
            // pass, so 4; eighths 125x100 fail, so 4 is kept and the decode is 250x200.
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // The first pass consumed its stream, so the URI is opened again for the real decode.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or a denied read, gives null, which loadImage
            // treats as "show nothing".
            return null;
        }
    }
}
