package app.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's MediaStore images provider (authority "media"), for Robolectric
 * runs: it serves the picture files under a root folder, one sub-folder a bucket.
 * query() on content://media/external/images/media answers _id, bucket_id (the folder name's
 * hashCode), bucket_display_name (the folder name) and date_added (the file's modification time
 * in seconds), honouring a selection "column=?" with its argument and a sort order
 * "column [ASC|DESC]". A picture's id is its index + 1 in the path-sorted file list. openFile()
 * on .../media/<id> opens that file.
 * Register it with Robolectric.buildContentProvider(MediaStoreStub.class).create(info) where
 * info.authority is "media", after setting root (default: the system property media.root).
 */
public class MediaStoreStub extends ContentProvider {

    public static File root = System.getProperty("media.root") == null ? null : new File(System.getProperty("media.root"));

    private static final List<String> COLUMNS = Arrays.asList("_id", "bucket_id", "bucket_display_name", "date_added");

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Pictures in path order. */
    private static List<File> files() {
        final List<File> files = new ArrayList<>();
        final File[] dirs = root == null ? null : root.listFiles(File::isDirectory);
        if (dirs == null) {
            return files;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            final File[] pictures = dir.listFiles((d, name) ->
                    name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|webp|gif|bmp)"));
            if (pictures != null) {
                Arrays.sort(pictures);
                files.addAll(Arrays.asList(pictures));
            }
        }
        return files;
    }

    /**
     * Matches any path that begins external/images/media, so query() on a single picture's URI
     * such as .../media/5 returns every picture, while the platform provider returns only that
     * one.
     */
    private static boolean isImagesUri(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && segments.subList(0, 3).equals(Arrays.asList("external", "images", "media"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isImagesUri(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final List<File> files = files();
        final List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            final File file = files.get(i);
            final String bucket = file.getParentFile().getName();
            rows.add(new Object[]{(long) i + 1, bucket.hashCode(), bucket, file.lastModified() / 1000});
        }
        if (selection != null) {
            final String[] parts = selection.split("=");
            if (parts.length != 2 || !parts[1].trim().equals("?") || selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Unsupported selection " + selection);
            }
            final int column = column(parts[0].trim());
            rows.removeIf(row -> !String.valueOf(row[column]).equals(selectionArgs[0]));
        }
        if (sortOrder != null) {
            final String[] parts = sortOrder.trim().split("\\s+");
            final int column = column(parts[0]);
            final Comparator<Object[]> order = Comparator.comparing(row -> (Comparable) row[column]);
            rows.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        final String[] names = projection != null ? projection : COLUMNS.toArray(new String[0]);
        final MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : rows) {
            final Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row[column(names[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static int column(String name) {
        final int index = COLUMNS.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown column " + name);
        }
        return index;
    }

    private static File file(Uri uri) throws FileNotFoundException {
        final List<File> files = files();
        final long id = isImagesUri(uri) && uri.getPathSegments().size() == 4 ? ContentUris.parseId(uri) : -1;
        if (id < 1 || id > files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return files.get((int) id - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform provider reports a MIME type for image URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws here, while the platform provider lets apps insert, update and delete
        // their own images.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
