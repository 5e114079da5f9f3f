/*
 * Shows one MediaStore bucket's pictures in a grid. onCreateView queries the picture ids of the
 * bucket named in the arguments, newest first, stores them as ImageRepository.images and adapts
 * that shared list to the grid. Each cell's picture is loaded through an ImageLoader made in
 * onCreate and released in onDestroy. A tap starts ImageDetailActivity with the tapped position,
 * which indexes the list just stored, together with the bucket arguments.
 */
package app.crop;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.co.lanrano.android.app.quick.R;
import jp.co.lanrano.android.app.quick.activity.ImageDetailActivity;
import model.ImageItem;
import model.ImageRepository;
import util.ImageLoader;

/**
 * One bucket's pictures in a grid, newest first. The query fills ImageRepository.images in grid
 * order, and a tap opens ImageDetailActivity at that index.
 */
public class BucketImagesFragment extends Fragment {

    private ImageLoader imageLoader;
    private int cellSize;

    /**
     * All values travel in the arguments Bundle, so a fragment the system re-creates gets them
     * back.
     */
    public static BucketImagesFragment newInstance(int bucketId, String bucketName, boolean flag, int position, int fromActivity) {
        final Bundle args = new Bundle();
        args.putInt("bucket_id", bucketId);
        args.putString("bucket_name", bucketName);
        args.putBoolean("flag", flag);
        args.putInt("position", position);
        args.putInt("from_activity", fromActivity);
        final BucketImagesFragment fragment = new BucketImagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A third of the screen width in pixels, used as both the loader's size and each cell's
        // height. For example, 1080 px gives 360 px cells.
        cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        imageLoader = new ImageLoader(requireContext(), cellSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final GridView gridView = (GridView) inflater.inflate(R.layout.fragment_bucket_images, container, false);
        // The static list is replaced each time the view is built. The adapter reads the field on
        // every call, so a later replacement changes what this grid shows.
        ImageRepository.images = queryImages(args.getInt("bucket_id"));
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ImageRepository.images.size();
            }

            @Override
            public Object getItem(int position) {
                return ImageRepository.images.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The MediaStore _ID, from which the content URI for the loader is built.
                return ImageRepository.images.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view already has its scale type and cell height; only a new one needs
                // them set.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(parent.getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                }
                // A recycled view receives the request for its new position's picture.
                imageLoader.loadImage(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        getItemId(position)).toString(), view);
                return view;
            }
        });
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            final Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
            // Both extras carry the same grid position.
            intent.putExtra("extra_image", position);
            intent.putExtra("position_image", position);
            intent.putExtra("bucket_id", args.getInt("bucket_id"));
            intent.putExtra("bucket_name", args.getString("bucket_name"));
            intent.putExtra("from_activity", args.getInt("from_activity"));
            startActivity(intent);
        });
        // Scrolls so the item at the position argument is shown.
        gridView.setSelection(args.getInt("position"));
        return gridView;
    }

    @Override
    public void onDestroy() {
        imageLoader.release();
        super.onDestroy();
    }

    private ArrayList<ImageItem> queryImages(int bucketId) {
        final ArrayList<ImageItem> images = new ArrayList<>();
        // The bucket id is passed as a selection argument rather than joined into the text.
        // try-with-resources closes the cursor even when an exception is thrown.
        try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.BUCKET_ID + "=?",
                new String[]{String.valueOf(bucketId)}, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor leaves the list empty, and try-with-resources skips closing a null
            // resource.
            while (cursor != null && cursor.moveToNext()) {
                images.add(new ImageItem(cursor.getLong(0)));
            }
        }
        return images;
    }
}
