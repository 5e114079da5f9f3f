/*
 * Holds layout resource ids: twelve numbers fixed in the source and named by index, plus two read
 * from the generated R class, all in reassignable public static fields.
 */
package app.crop;

import jp.co.lanrano.android.app.quick.R;

// Field names carry the entry index of the resource id.
public abstract class LayoutIds {
    public static int layout28 = 2131427356;
    public static int layout29 = 2131427357;
    public static int layout30 = 2131427358;
    public static int layout31 = 2131427359;
    public static int layout32 = 2131427360;
    public static int layout33 = 2131427361;
    public static int layout34 = 2131427362;
    public static int layout41 = 2131427369;
    public static int layout42 = 2131427370;
    public static int layout43 = 2131427371;
    public static int layout45 = 2131427373;
    public static int layout48 = 2131427376;

    /**
     * Read from R at class initialisation, so these follow the ids the build generates, unlike the
     * fixed numbers above.
     */
    public static int activityImageGrid = R.layout.activity_image_grid;
    public static int activityImageDetail = R.layout.activity_image_detail;
}
