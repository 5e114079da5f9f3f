package app.crop;

import jp.co.lanrano.android.app.quick.R;

// Field names carry the entry index of the resource id.
public abstract class IntegerIds {
    /**
     * Each value equals 2131296256 plus the index in the name, e.g. integer3 = 2131296259.
     */
    public static int integer3 = 2131296259;
    public static int integer4 = 2131296260;
    public static int integer5 = 2131296261;

    /**
     * How many ad openings a screen allows before it stops showing ads.
     */
    public static int maxAdOpenCount = R.integer.max_ad_open_count;
}
