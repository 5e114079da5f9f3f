/*
 * Holds one menu resource id as a reassignable public static int.
 */
package app.crop;

public abstract class MenuIds {
    public static int menuMain = 2131492864;
}
