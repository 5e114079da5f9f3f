/*
 * Inflates the info screen's layout without a parent and looks up its views once: the ad
 * containers, the choice row and its text, three switches and the loading view. They are kept as
 * public final fields. A field is null if the layout lacks that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.lanrano.android.app.quick.R;

/**
 * View binding of layout/activity_info.xml.
 */
public final class ActivityInfoBinding {
    private final View rootView;
    public final RelativeLayout infoAdsSpace;
    public final RelativeLayout adViewContainer;
    public final LinearLayout choiceRow;
    public final TextView choiceText;
    public final Switch optInSwitch;
    public final Switch adsEnabledSwitch;
    public final Switch personalizedAdsSwitch;
    public final FrameLayout loadingView;

    private ActivityInfoBinding(View rootView) {
        this.rootView = rootView;
        infoAdsSpace = rootView.findViewById(R.id.infoAdsSpace);
        adViewContainer = rootView.findViewById(R.id.adViewContainer);
        choiceRow = rootView.findViewById(R.id.choiceRow);
        choiceText = rootView.findViewById(R.id.choiceText);
        optInSwitch = rootView.findViewById(R.id.optInSwitch);
        adsEnabledSwitch = rootView.findViewById(R.id.adsEnabledSwitch);
        personalizedAdsSwitch = rootView.findViewById(R.id.personalizedAdsSwitch);
        loadingView = rootView.findViewById(R.id.loadingView);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityInfoBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root's layout parameters from the XML
        // take effect only once it is added to a parent.
        return new ActivityInfoBinding(inflater.inflate(R.layout.activity_info, null, false));
    }
}
