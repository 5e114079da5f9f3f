/*
 * Copies an image picked through a content Uri into one private app file, reads its EXIF
 * orientation, and decodes that copy with a power-of-two sample size chosen so the result still
 * covers a requested side, which is first snapped to a 36-pixel grid. Static fields carry state
 * between calls: copyUriToCache sets exifRotation, which loadBitmapFromUri then applies and saves,
 * and decodeSavedBitmap stores the file's width and height in preferences. loadCroppedBitmap reads
 * those saved values plus a crop rectangle from preferences and decodes just that region, so it
 * depends on earlier calls having saved them. sampleSize is public and rewritten by every decode.
 */
package app.crop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import prefs.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapLoader
{
    /**
     * Every load writes to and decodes from this one file in app-private storage, so a new
     * selection replaces the previous copy.
     */
    private static  String IMAGE_FILE_NAME = "selected.image";
    /**
     * Power-of-two divisor used by the most recent decode; decodeSavedBitmap and loadCroppedBitmap
     * overwrite it, and the crop fallback divides its coordinates by the value decodeSavedBitmap
     * has just set.
     */
    public static int sampleSize = 1;
    private static String imagePath;
    /**
     * Degrees (0, 90, 180 or 270) read from the copy's EXIF by copyUriToCache, set to 0 when the
     * copy fails, and read by loadBitmapFromUri; loadCroppedBitmap uses a same-named local read
     * from preferences instead.
     */
    private static int exifRotation;
    private static Uri sourceUri;

    /**
     * Returns the largest power of two that does not exceed the smaller of the two size ratios, so
     * both decoded sides stay at or above the target; for 4000x3000 into 1000x1000 the ratios are
     * 4 and 3, n doubles from 1 to 2 and stops because 4 > 3, giving 2. An original no larger than
     * the target gives 1.
     */
    static int computeSampleSize(int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
        double widthRatio = (double) originalWidth / (double) targetWidth;
        double heightRatio = (double) originalHeight / (double) targetHeight;
        double minRatio = Math.min(widthRatio, heightRatio);

        float n = 1.0f;
        while((n * 2) <= minRatio) {
            n *= 2;
        }
        return (int) n;
    }

    /**
     * Decodes the private copy in two passes over freshly opened streams: a bounds-only pass reads
     * the stored size and saves it to preferences, then a full pass decodes with the chosen sample
     * size, and scaleBitmapDown trims the result. A 720x720 request on a 4000x3000 file gives
     * targets 960x720, ratios of about 4.17 each, sample size 4 and a 1000x750 bitmap, which
     * scaleBitmapDown returns unchanged because its area is under 1587600. Opening the file throws
     * when no copy exists.
     */
    public static Bitmap decodeSavedBitmap(Context context, int requestWidth, int requestHeight) throws IOException {
        InputStream stream = null;
        File destinationFile = context.getFileStreamPath(BitmapLoader.IMAGE_FILE_NAME);
        Uri fileUri = Uri.fromFile(destinationFile);
        try {
            stream = context.getContentResolver().openInputStream(fileUri);
        } catch (Exception e) { // FileNotFoundException, NullPointerException
            throw e;
        }

        BitmapFactory.Options options =  new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; the stream is used up, so it is closed here and reopened for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        if (stream != null){
            stream.close();
        }
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        // These are the stored, unrotated dimensions; loadCroppedBitmap swaps them back when the
        // saved rotation is 90 or 270.
        saveImageSize(context, originalWidth, originalHeight);

        // Width is the requested width, or larger so the height reaches its request; passing the
        // arguments swapped gives the matching height, so 720x720 on a 4000x3000 file yields 960
        // and 720.
        int targetWidth = computeTargetDimension(requestWidth, requestHeight, originalWidth, originalHeight);
        int targetHeight = computeTargetDimension(requestHeight, requestWidth, originalHeight, originalWidth);

        options.inJustDecodeBounds = false;
        sampleSize = computeSampleSize(originalWidth, originalHeight, targetWidth, targetHeight);
        // Requests wider than 320 on an image whose longer side is under 3400 never decode at 4 or
        // more: a 3000x2000 file asked for 360 gets targets 540x360 and sample 4, which drops to 2
        // and decodes 1500x1000.
        if (requestWidth > 320){
            if ((Math.max(originalWidth, originalHeight) < 3400) && (sampleSize >= 4)){
                sampleSize = 2;
            }
        }
        options.inSampleSize = sampleSize;
        try {
            stream = context.getContentResolver().openInputStream(fileUri);
        } catch (Exception e) { // FileNotFoundException, NullPointerException
            throw e;
        }
        // decodeStream returns null for undecodable data; scaleBitmapDown passes null through, so
        // the caller receives null.
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        if (stream != null){
            stream.close();
        }

        return scaleBitmapDown(bitmap, targetWidth, targetHeight);
    }

    /**
     * Decodes only the saved crop rectangle of the private copy with BitmapRegionDecoder, rotates
     * it by the saved rotation, and scales it toward targets that cover the snapped side; if the
     * region decoder throws IOException it decodes the whole copy and cuts the rectangle out
     * instead. With side 756 (what a request of 720 snaps to), a 4000x3000 original and a
     * 2000x1000 crop, the targets are 1512x756, the sample size is 2 and the 1000x500 region comes
     * back unscaled.
     */
    public static Bitmap loadCroppedBitmap(Context context, float requestSide) {
        float side;
        Bitmap bitmap = null;
        side = adjustToGrid(requestSide);
        Resources resources = context.getResources();
        SharedPreferences pref = AppPrefs.getPreferences(context);
        // Stored dimensions saved by decodeSavedBitmap, defaulting to 100 when absent; they feed
        // only the sample-size choice and its cap, not the crop rectangle.
        float originalWidth = pref.getInt(resources.getString(ResourceIds.keyOriginalImageWidth), 100);
        float originalHeight = pref.getInt(resources.getString(ResourceIds.keyOriginalImageHeight), 100);
        int exifRotation = pref.getInt(resources.getString(ResourceIds.keyRotation), 100);
        if ((exifRotation == 90) || (exifRotation == 270)){
            // for a rotation by 90 or 270 degrees the stored width and height are switched
            originalWidth = pref.getInt(resources.getString(ResourceIds.keyOriginalImageHeight), 100);
            originalHeight = pref.getInt(resources.getString(ResourceIds.keyOriginalImageWidth), 100);
        }
        // The rectangle goes straight to decodeRegion on the stored file, so it must be in
        // unrotated file pixels; missing keys give an empty rectangle at 0,0.
        int x = pref.getInt(resources.getString(ResourceIds.keyCropX), 0);
        int y = pref.getInt(resources.getString(ResourceIds.keyCropY), 0);
        int w = pref.getInt(resources.getString(ResourceIds.keyCropWidth), 0);
        int h = pref.getInt(resources.getString(ResourceIds.keyCropHeight), 0);
        Rect rect = new Rect(x, y, x + w, y + h);
        float width = rect.width();
        float height = rect.height();
        // Targets cover a side-by-side square at the crop's aspect by the same rule as in
        // decodeSavedBitmap; a 2000x1000 crop with side 756 gives 1512 and 756.
        int targetWidth = computeTargetDimension(Math.round(side), Math.round(side), Math.round(width), Math.round(height));
        int targetSide  = computeTargetDimension(Math.round(side), Math.round(side), Math.round(height), Math.round(width));

        BitmapRegionDecoder decoder = null;
        BitmapFactory.Options options =  new BitmapFactory.Options();
        // Reset so crops whose area is at most side squared decode at full resolution; the sample
        // size below is taken from the whole image's size against the crop's targets.
        sampleSize = 1;
        if ((width * height) > (side * side)){
            sampleSize = computeSampleSize(Math.round(originalWidth), Math.round(originalHeight), targetWidth, targetSide);
        }
        if (side > 320){
            if ((Math.max(originalWidth, originalHeight) < 3400) && (sampleSize >= 4)){
                sampleSize = 2;
            }
        }
        options.inSampleSize = sampleSize;
        try {
            File destinationFile = context.getFileStreamPath(BitmapLoader.IMAGE_FILE_NAME);
            String fileName = destinationFile.getAbsolutePath();
            try {
                decoder = BitmapRegionDecoder.newInstance(fileName, false);
                bitmap = decoder.decodeRegion(rect, options);
                // rotateBitmap recycles the unrotated region whenever it produces a new bitmap.
                bitmap = rotateBitmap(bitmap, exifRotation);
            } catch (IOException e) {
                e.printStackTrace();
                // fall back to decoding the whole image and cutting the region out of it
                bitmap = decodeSavedBitmap(context, Math.round(side), Math.round(side));
                // decodeSavedBitmap has just reset sampleSize, so dividing by it maps file
                // coordinates into the downsampled whole image; with sample 2, a 2000x1000 crop at
                // 400,300 becomes 1000x500 at 200,150.
                bitmap = Bitmap.createBitmap(bitmap, Math.round((float) x / sampleSize), Math.round((float) y / sampleSize), Math.round((float) width / sampleSize), Math.round((float) height / sampleSize));
                bitmap = rotateBitmap(bitmap, exifRotation);

            } finally {
                // Released on both the region path and the fallback path.
                if (decoder != null) {
                    decoder.recycle();
                }
            }

            if ((exifRotation != 0) && (exifRotation != 180)){
                // rotated image, target width and height are switched
                bitmap = scaleBitmapDown(bitmap, Math.round(targetSide), Math.round(targetWidth));
            } else {
                bitmap = scaleBitmapDown(bitmap, Math.round(targetWidth), Math.round(targetSide));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag of the file at the given path to degrees; an unreadable file,
     * a missing tag or any orientation other than the four plain rotations, including the mirrored
     * ones, yields 0.
     */
    public static int readExifRotation(String filename) {
        int result;
        result = 0;

        ExifInterface exif = null;
        try{
            exif = new ExifInterface(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null){
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1){
                switch(orientation){
                    case ExifInterface.ORIENTATION_NORMAL:
                        result = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Snaps the side, copies and decodes the Uri through copyUriToCache, then applies and saves
     * the exifRotation that call has just set, so these three steps must stay in this order. On
     * OutOfMemoryError it retries recursively with half the side, snapped again: 756 halves to
     * 378, which snaps to 360. Any other exception, including a failed copy, returns null.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri, float requestSide) {
        Bitmap bitmap = null;
        float side;
        side = adjustToGrid(requestSide);
        try {
            bitmap = copyUriToCache(context, uri, Math.round(side), Math.round(side));
            bitmap = rotateBitmap(bitmap, exifRotation);
            saveRotation(context, exifRotation);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // OutOfMemoryError extends VirtualMachineError > Error > Throwable
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return loadBitmapFromUri(context, uri, side/2);  // repeat with a smaller size
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    /**
     * Returns the first dimension so that the box it forms with the second covers width by height
     * at the original's aspect: if the original scaled to the requested width is shorter than the
     * requested height, the width grows to height divided by the height-to-width ratio, otherwise
     * it is kept. For 720x720 and 4000x3000 the ratio is 0.75 and 540 < 720, so the result is 960.
     * Zero width and height return the original width, zero width alone scales the original width
     * by height over original height, and zero height alone returns width.
     */
    private static int computeTargetDimension(int width, int height, int originalWidth, int originalHeight) {
        int result;
        result = -1;
        if((width == 0) && (height == 0)){
            result = originalWidth;
        } else if (width == 0) {
            double ratio = (double)height / (double)originalHeight;
            result = (int)(originalWidth * ratio );
        } else if ((height == 0)){
            result = width;
        } else {
            double ratioOriginalHeightToWidth = (double)originalHeight / originalWidth;
            long a;
            if ((width * ratioOriginalHeightToWidth) < height) {
                a = Math.round((double)height / ratioOriginalHeightToWidth);
                // a is a long, so Math.round widens it to float and returns an int.
                result = Math.round(a);
            } else {
                result = width;
            }
        }

        return result;
    }

    /**
     * Rotates about the centre; createBitmap sizes the result to the rotated bounds, so 90 and 270
     * swap width and height. When a new bitmap is made the source is recycled, so callers must use
     * only the returned one; angle 0, a null source or an OutOfMemoryError returns the source as
     * it was.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        if (angle == 0 || source == null ){
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, (float) source.getWidth() / 2, (float) source.getHeight() / 2);
        try {
            Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            if (source != bitmap) {
                source.recycle();
                source = bitmap;
            }
        } catch (OutOfMemoryError ex) {
            // not enough memory to rotate, the original bitmap is returned
        }
        return source;
    }

    /**
     * commit writes both sizes synchronously on the calling thread, before decodeSavedBitmap goes
     * on to the full decode.
     */
    private static void saveImageSize(Context context, int originalWidth, int originalHeight){
        Resources resources = context.getResources();
        SharedPreferences.Editor editorTemp = AppPrefs.getPreferences(context).edit();
        editorTemp.putInt(resources.getString(ResourceIds.keyOriginalImageWidth), originalWidth);
        editorTemp.putInt(resources.getString(ResourceIds.keyOriginalImageHeight), originalHeight);
        editorTemp.commit();
    }

    /**
     * Stored for loadCroppedBitmap, which reads this key to rotate the cropped region.
     */
    public static void saveRotation(Context context, int rotation) {
        Resources resources = context.getResources();
        SharedPreferences.Editor editorTemp = AppPrefs.getPreferences(context).edit();
        editorTemp.putInt(resources.getString(ResourceIds.keyRotation), rotation);
        editorTemp.commit();
    }

    // The image behind the uri is copied to the internal storage of the application,
    // its rotation is read from the EXIF data of the copy
    // and the copy is decoded to a Bitmap
    public static Bitmap copyUriToCache(Context context, Uri sourceUriCandidate, int requestWidth, int requestHeight) throws IOException {
        InputStream sourceStream = context.getContentResolver().openInputStream(sourceUriCandidate);
        FileOutputStream outStream = null;
        if (sourceStream != null) {
            try {
                // MODE_PRIVATE replaces any earlier copy's content instead of appending to it.
                outStream = context.openFileOutput(IMAGE_FILE_NAME, Context.MODE_PRIVATE);
                int read = 0;
                byte[] bytes = new byte[4096];
                // read returns -1 at end of stream; only the bytes actually read are written.
                while ((read = sourceStream.read(bytes)) != -1) {
                    outStream.write(bytes, 0, read);
                }
                outStream.flush();
                // Closed before readExifRotation reopens the file by path, so the EXIF reader sees
                // every written byte.
                outStream.close();
                File destinationFile = context.getFileStreamPath(IMAGE_FILE_NAME);
                imagePath = destinationFile.getAbsolutePath();
                exifRotation = BitmapLoader.readExifRotation(imagePath);
                sourceUri = sourceUriCandidate; // copy is successful, the uri is saved to a member field
            } catch (Exception e) {
                e.printStackTrace();
                exifRotation = 0; // no rotation is applied when the copy failed
                if (outStream != null) {
                    outStream.close();
                }
                sourceStream.close();
                throw e;
            }
            sourceStream.close();
        }

        // A failed copy has thrown above; without a source stream this decodes whatever file is
        // at IMAGE_FILE_NAME.
        return decodeSavedBitmap(context, requestWidth, requestHeight);
    }

    // Scales a large bitmap down to the given size, keeping small bitmaps unchanged
    public static Bitmap scaleBitmapDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Returns the bitmap unchanged when it is null, fits the bounds, or has at most 1587600
        // pixels. Bounds over 1440000 pixels get an exact resize to maxWidth by maxHeight,
        // ignoring the bitmap's own aspect. Smaller bounds leave bitmaps of up to 6000000 pixels
        // alone; larger ones are resized so the shorter bound becomes 1200, or the longer one when
        // the bounds are more than 2:1. The input is recycled whenever a new bitmap is returned.
        if ((bitmap == null) || (bitmap.getWidth() <= maxWidth) && (bitmap.getHeight() <= maxHeight)){
            return bitmap;
        }
        int thresholdArea = 1587600; // 1260 * 1260
        if (bitmap.getHeight() * bitmap.getWidth() <= thresholdArea){
            return bitmap;
        }
        if (maxWidth * maxHeight > 1440000) {  // 1200 * 1200;
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            bitmap.recycle();
            bitmap = newBitmap;
        } else if (bitmap.getWidth() * bitmap.getHeight() <= 6000000) {
            return bitmap;
        } else {
            // Bounds 960x720 on a 4000x3000 bitmap give ratios 1.25 and 1.67; the larger wins, so
            // the result is 1600x1200, which can exceed the bounds. Bounds 1440x540 are over 2:1,
            // so the smaller ratio 0.83 gives 1200x450.
            float ratioX = 1200f / maxWidth;
            float ratioY = 1200f / maxHeight;
            float ratio = Math.max(ratioX, ratioY);
            if (Math.max(maxWidth, maxHeight) / (float) Math.min(maxWidth, maxHeight) > 2f){
                ratio = Math.min(ratioX, ratioY);
            }
            int width = Math.round(ratio * maxWidth);
            int height = Math.round(ratio * maxHeight);
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = newBitmap;
        }
        return bitmap;
    }

    /**
     * A remainder modulo 36 under 4% of the rounded value moves up to the next multiple: 700 has
     * remainder 16 < 28 and becomes 720, 750 has 30, which is not under 30, and becomes 720, and
     * an exact 720 has remainder 0 and becomes 756. Requests below 35.5 become 0, which
     * computeTargetDimension treats as asking for the original size.
     */
    private static float adjustToGrid(float request){
        // rounds to a multiple of the grid step: up when the remainder is small, down otherwise
        int gridStep = 36;
        int remainder = Math.round(request) % gridStep;
        float rounded = Math.round(request);
        float result;
        if (remainder < (0.04f * rounded)) {
            result = rounded + (gridStep - remainder);
        } else {
            result = rounded - remainder;
        }
        return result;
    }
}
