/*
 * Collects colour resource ids: ten numbers fixed in the source plus two read from the generated R
 * class when this class is first initialised, all kept in reassignable public static fields.
 */
package app.crop;

import jp.co.lanrano.android.app.quick.R;

public abstract class ColorIds {
    public static int colorPrimary = 2131034139;
    public static int colorAccent = 2131034153;
    public static int aspectSelected = 2131034188;
    public static int cropFrameActive = 2131034189;
    public static int colorText = 2131034213;
    public static int colorHint = 2131034230;
    public static int colorIcon = 2131034231;
    public static int colorBorder = 2131034235;
    public static int colorShadow = 2131034263;
    public static int colorBackground = 2131034264;

    // Brush colours of the editor's pen and eraser.
    public static int pen = R.color.pen;
    public static int eraser = R.color.eraser;
}
