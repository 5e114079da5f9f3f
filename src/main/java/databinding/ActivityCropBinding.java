/*
 * Inflates the crop screen's layout without a parent and looks up the two ad containers and the
 * loading indicator once, keeping them as final fields. getRoot returns the inflated view. A field
 * is null if the layout has no view with that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.co.lanrano.android.app.quick.R;

/**
 * View binding of layout/activity_crop.xml.
 */
public final class ActivityCropBinding {
    private final View rootView;
    public final RelativeLayout cropAdsSpace;
    public final RelativeLayout adViewContainer;
    public final ProgressBar loadingIndicator;

    private ActivityCropBinding(View rootView) {
        this.rootView = rootView;
        cropAdsSpace = rootView.findViewById(R.id.cropAdsSpace);
        adViewContainer = rootView.findViewById(R.id.adViewContainer);
        loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityCropBinding inflate(LayoutInflater inflater) {
        return new ActivityCropBinding(inflater.inflate(R.layout.activity_crop, null, false));
    }
}
