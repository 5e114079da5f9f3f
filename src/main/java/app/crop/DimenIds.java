/*
 * Holds three dimension resource ids as reassignable public static ints.
 */
package app.crop;

public abstract class DimenIds {
    public static int dimenSmall = 2131165343;
    public static int dimenMedium = 2131165344;
    public static int dimenLarge = 2131165372;
}
