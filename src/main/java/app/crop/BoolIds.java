/*
 * Holds thirteen resource id numbers as public static ints; the fields are not final, so a write
 * anywhere changes what every later read sees.
 */
package app.crop;

public abstract class BoolIds {
    public static int boolFlag1 = 2131099740;
    public static int boolFlag2 = 2131099741;
    public static int boolFlag3 = 2131099745;
    public static int cropHandleSize = 2131099758;
    public static int cropTabBarHeight = 2131099759;
    public static int cropFocusBarHeight = 2131099763;
    public static int boolFlag7 = 2131099771;
    public static int boolFlag8 = 2131099775;
    public static int boolFlag9 = 2131099783;
    public static int boolFlag10 = 2131099784;
    public static int boolFlag11 = 2131099843;
    public static int boolFlag12 = 2131099846;
    public static int boolFlag13 = 2131099860;
}
