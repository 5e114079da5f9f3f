/*
 * Holds five attribute resource ids as public static ints that are not final, so any code can
 * reassign them.
 */
package app.crop;

public abstract class AttrIds {
    public static int attrFlag1 = 2130771993;
    public static int attrFlag2 = 2130771994;
    public static int attrFlag3 = 2130771995;
    public static int attrFlag4 = 2130771996;
    public static int attrFlag5 = 2130771997;
}
