/*
 * Holds the XML resource id that APrepare passes to setDefaultsAsync as the in-app remote config
 * defaults.
 */
package app.crop;

public abstract class DefaultConfigRes {
    public static int defaultConfigXml = 2131886082;
}
