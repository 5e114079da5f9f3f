/*
 * Lists the picture buckets of MediaStore.Images, each with one cover picture. onCreateView
 * queries all pictures once, newest first, and keeps only the first row seen for each bucket id.
 * Each bucket therefore appears once, ordered by its newest picture, with that picture as cover.
 * Thumbnails load through an ImageLoader sized to 80 dp. A tap passes the bucket's id and name to
 * the hosting activity.
 */
package app.crop;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.lanrano.android.app.quick.R;
import util.ImageLoader;

/**
 * Lists the picture folders (buckets) of MediaStore.Images with their newest picture.
 * A tap hands the bucket to the activity's BucketSelectListener.
 */
public class BucketListFragment extends Fragment {

    public interface BucketSelectListener {
        void onBucketSelected(int id, String name);
    }

    private static class Bucket {
        final int id;
        final String name;
        final long coverId;

        Bucket(int id, String name, long coverId) {
            this.id = id;
            this.name = name;
            this.coverId = coverId;
        }
    }

    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 80 dp in pixels, for example 240 at density 3.
        imageLoader = new ImageLoader(requireContext(), (int) (80 * getResources().getDisplayMetrics().density));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView listView = (ListView) inflater.inflate(R.layout.fragment_bucket_list, container, false);
        final List<Bucket> buckets = queryBuckets();
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return buckets.size();
            }

            @Override
            public Object getItem(int position) {
                return buckets.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The bucket id doubles as the list item id.
                return buckets.get(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when given; otherwise inflates a new one, not attached
                // to the list.
                final View view = convertView != null ? convertView
                        : inflater.inflate(R.layout.item_bucket, parent, false);
                final Bucket bucket = buckets.get(position);
                ((TextView) view.findViewById(R.id.gallery_bucket_name)).setText(bucket.name);
                imageLoader.loadImage(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        bucket.coverId).toString(), (ImageView) view.findViewById(R.id.gallery_bucket_thumb));
                return view;
            }
        });
        // The activity is cast to BucketSelectListener, so a host that does not implement it
        // throws ClassCastException on the first tap.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final Bucket bucket = buckets.get(position);
            ((BucketSelectListener) getActivity()).onBucketSelected(bucket.id, bucket.name);
        });
        return listView;
    }

    @Override
    public void onDestroy() {
        imageLoader.release();
        super.onDestroy();
    }

    /** Buckets in the order of their newest picture. */
    private List<Bucket> queryBuckets() {
        final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // LinkedHashMap keeps insertion order, which here is the cursor's newest-first order. It
        // also allows one hash lookup per row.
        final Map<Integer, Bucket> buckets = new LinkedHashMap<>();
        try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                final int id = cursor.getInt(1);
                Bucket bucket = buckets.get(id);
                // Only a bucket's first row creates it, so its name and cover come from its newest
                // picture; later rows change nothing.
                if (bucket == null) {
                    bucket = new Bucket(id, cursor.getString(2), cursor.getLong(0));
                    buckets.put(id, bucket);
                }
            }
        }
        // A copy in first-seen order, which the adapter indexes by position.
        return new ArrayList<>(buckets.values());
    }
}
