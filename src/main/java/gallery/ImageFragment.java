/*
 * Each page holds only a content URI string in its arguments. onCreateView inflates a layout whose
 * root must be an ImageView. onViewCreated then hands the URI and that view to the hosting
 * ImageDetailActivity's ImageLoader. Both casts tie the fragment to that activity and that layout.
 */
package gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.co.lanrano.android.app.quick.R;
import jp.co.lanrano.android.app.quick.activity.ImageDetailActivity;

/**
 * One page of ImageDetailActivity's pager: the picture at the given content URI, loaded through
 * the activity's ImageLoader.
 */
public class ImageFragment extends Fragment {

    public static ImageFragment newInstance(String uri) {
        final Bundle args = new Bundle();
        args.putString("uri", uri);
        final ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ImageDetailActivity) requireActivity()).getImageLoader()
                .loadImage(requireArguments().getString("uri"), (ImageView) view);
    }
}
