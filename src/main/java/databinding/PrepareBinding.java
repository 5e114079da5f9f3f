/*
 * Inflates the prepare layout without a parent and keeps its ad container as a final field, found
 * once by id. getRoot returns the inflated view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.lanrano.android.app.quick.R;

/**
 * View binding of layout/prepare.xml.
 */
public final class PrepareBinding {
    private final View rootView;
    public final RelativeLayout adViewContainer;

    private PrepareBinding(View rootView) {
        this.rootView = rootView;
        adViewContainer = rootView.findViewById(R.id.adViewContainer);
    }

    public View getRoot() {
        return rootView;
    }

    public static PrepareBinding inflate(LayoutInflater inflater) {
        return new PrepareBinding(inflater.inflate(R.layout.prepare, null, false));
    }
}
