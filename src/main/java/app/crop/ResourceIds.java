/*
 * Static int resource ids that callers resolve through getString. APrepare turns the configKey
 * fields into remote config parameter names and sharedUriPrefKey into a preference key. The upper
 * fields are fixed numeric literals. The lower block copies its values from the app's generated R
 * class when this class initializes. Every field is public, static and not final, so any code can
 * reassign one, and later reads see the new id.
 */
package app.crop;

import jp.co.lanrano.android.app.quick.R;

/**
 * String resource ids.
 */

public abstract class ResourceIds {
    /**
     * APrepare.applyRemoteConfig reads this with getBoolean. Because it first goes through
     * getString, the parameter name is the resource's text, not this int.
     */
    public static int configKeyShowConsentForm = 2131689585;
    /**
     * These literals are fixed in source. Unlike the R-backed fields at the bottom, they do not
     * follow changes to the generated resource table.
     */
    public static int string7f0f0128 = 2131689768;
    public static int string7f0f0087 = 2131689607;
    public static int string7f0f0129 = 2131689769;
    public static int string7f0f0088 = 2131689608;
    /**
     * APrepare.saveSharedUri resolves this to the preference key under which it stores the shared
     * Uri as text.
     */
    public static int sharedUriPrefKey = 2131689775;
    public static int string7f0f0089 = 2131689609;
    public static int string7f0f0131 = 2131689777;
    public static int string7f0f008a = 2131689610;

    public static int string7f0f0132 = 2131689778;
    public static int string7f0f008c = 2131689612;
    public static int string7f0f0133 = 2131689779;
    public static int string7f0f0093 = 2131689619;
    public static int string7f0f0134 = 2131689780;
    public static int string7f0f0094 = 2131689620;
    public static int string7f0f0135 = 2131689781;

    public static int string7f0f0095 = 2131689621;
    public static int string7f0f0136 = 2131689782;
    public static int string7f0f0096 = 2131689622;
    public static int string7f0f0137 = 2131689783;
    public static int string7f0f009c = 2131689628;
    public static int string7f0f0138 = 2131689784;
    public static int string7f0f009d = 2131689629;
    public static int string7f0f0139 = 2131689785;
    public static int string7f0f009e = 2131689630;
    public static int string7f0f013a = 2131689786;

    public static int string7f0f009f = 2131689631;
    public static int string7f0f013b = 2131689787;
    public static int string7f0f00b0 = 2131689648;
    public static int string7f0f013e = 2131689790;
    public static int string7f0f00b3 = 2131689651;
    public static int string7f0f0140 = 2131689792;

    public static int string7f0f00bc = 2131689660;
    public static int string7f0f0141 = 2131689793;
    public static int string7f0f00bd = 2131689661;
    public static int string7f0f014a = 2131689802;
    public static int string7f0f00be = 2131689662;

    public static int string7f0f014c = 2131689804;
    public static int string7f0f00bf = 2131689663;
    public static int string7f0f00cc = 2131689676;
    public static int string7f0f00cd = 2131689677;
    public static int string7f0f00cf = 2131689679;

    public static int string7f0f00d0 = 2131689680;
    public static int string7f0f00d1 = 2131689681;
    public static int string7f0f00d2 = 2131689682;
    

    /**
     * Fields here follow the same rule as the rest of the class: each is an id, so pass it to
     * getString or a resource lookup before use.
     */
    public static int string7f0f001b = 2131689499;
    public static int string7f0f00d3 = 2131689683;
    public static int string7f0f001c = 2131689500;
    public static int string7f0f00dd = 2131689693;
    public static int string7f0f001d = 2131689501;
    public static int string7f0f00ea = 2131689706;


    public static int string7f0f001e = 2131689502;
    public static int string7f0f00f9 = 2131689721;


    public static int string7f0f0020 = 2131689504;
    public static int string7f0f00fa = 2131689722;


    public static int string7f0f0021 = 2131689505;
    public static int string7f0f0108 = 2131689736;


    public static int string7f0f0024 = 2131689508;
    public static int string7f0f010b = 2131689739;


    public static int string7f0f0025 = 2131689509;
    public static int string7f0f0110 = 2131689744;


    public static int string7f0f0026 = 2131689510;
    public static int string7f0f0113 = 2131689747;


    public static int string7f0f0027 = 2131689511;
    public static int string7f0f0114 = 2131689748;
    

    public static int string7f0f0028 = 2131689512;
    public static int string7f0f0116 = 2131689750;


    public static int string7f0f0029 = 2131689513;
    public static int string7f0f0117 = 2131689751;


    public static int string7f0f002a = 2131689514;
    public static int string7f0f0118 = 2131689752;


    public static int string7f0f002b = 2131689515;
    public static int string7f0f0119 = 2131689753;


    public static int string7f0f002c = 2131689516;
    public static int string7f0f011a = 2131689754;


    public static int string7f0f002d = 2131689517;
    public static int string7f0f011c = 2131689756;


    public static int string7f0f002f = 2131689519;
    public static int string7f0f011d = 2131689757;


    public static int string7f0f0044 = 2131689540;
    public static int string7f0f011e = 2131689758;


    public static int string7f0f0045 = 2131689541;
    public static int string7f0f011f = 2131689759;


    public static int string7f0f0046 = 2131689542;
    public static int string7f0f0121 = 2131689761;

    public static int string7f0f004f = 2131689551;
    public static int string7f0f0122 = 2131689762;

    public static int string7f0f0051 = 2131689553;
    public static int string7f0f0123 = 2131689763;

    /**
     * The two ad interval keys and the fetch interval key are read with getLong. The fetch value
     * is then cast to int, so a stored value above Integer.MAX_VALUE wraps.
     */
    public static int configKeyAlwaysShowInterval = 2131689573;
    /**
     * Declaration order has no effect; each field gets its own value independently of its
     * neighbours.
     */
    public static int string7f0f0124 = 2131689764;

    public static int configKeyShowInterval = 2131689574;
    public static int string7f0f0125 = 2131689765;

    public static int configKeyFetchInterval = 2131689583;
    public static int string7f0f0126 = 2131689766;

    /**
     * Read with getBoolean, like configKeyShowConsentForm. Both booleans reach
     * AppUtils.saveRemoteConfig together with the three numeric values.
     */
    public static int configKeyAdsEnabled = 2131689584;
    public static int string7f0f0127 = 2131689767;

    // Strings the screens read, from the generated R.
    public static int appName = R.string.app_name;
    /**
     * From here down, each value is copied from R.string when the class initializes. A renamed or
     * removed string resource therefore fails compilation instead of leaving a stale number.
     */
    public static int adUnitId = R.string.ad_unit_crop;
    public static int bannerAdUnitId = R.string.ad_unit_info;
    public static int adUnitIdGrid = R.string.ad_unit_grid;
    public static int adUnitIdDetail = R.string.ad_unit_detail;
    public static int buttonOk = R.string.ok;
    public static int choiceDialogTitle = R.string.choice_title;
    public static int choiceAuto = R.string.choice_auto;
    public static int choiceEnabled = R.string.choice_photos;
    public static int choiceDisabled = R.string.choice_files;
    /**
     * The URL fields hold ids of strings, not the URLs themselves; resolve them before building an
     * Intent or loading a page.
     */
    public static int privacyUrl = R.string.privacy_url;
    public static int consentPrivacyUrl = R.string.consent_privacy_url;
    public static int helpUrl = R.string.help_url;
    public static int defaultTitle = R.string.albums;
    /**
     * defaultUriValue and fallbackUriValue are resource ids. Callers need getString to obtain the
     * text, and only then Uri.parse if a Uri is wanted.
     */
    public static int defaultUriValue = R.string.no_picture;
    public static int fallbackUriValue = R.string.fallback_picture;
    public static int pickErrorMessage = R.string.pick_error;
    public static int shareErrorMessage = R.string.share_error;
    /**
     * The crop, image, rotation and view fields hold ids whose strings serve as keys. Like
     * sharedUriPrefKey, they must be resolved to text before use with SharedPreferences.
     */
    public static int keyCropX = R.string.pref_crop_x;
    public static int keyCropY = R.string.pref_crop_y;
    public static int keyCropRight = R.string.pref_crop_right;
    public static int keyCropBottom = R.string.pref_crop_bottom;
    public static int keyCropWidth = R.string.pref_crop_width;
    public static int keyCropHeight = R.string.pref_crop_height;
    public static int keyOriginalImageWidth = R.string.pref_image_width;
    public static int keyOriginalImageHeight = R.string.pref_image_height;
    public static int keyRotation = R.string.pref_rotation;
    public static int keyAvailableWidth = R.string.pref_available_width;
    public static int keyAvailableHeight = R.string.pref_available_height;
    public static int keyDisplayHeight = R.string.pref_display_height;
    public static int pref_view_width = R.string.pref_view_width;
    public static int pref_view_height = R.string.pref_view_height;
    public static int pref_fit_window = R.string.pref_fit_window;
    public static int pref_lock_rotation = R.string.pref_lock_rotation;
    /**
     * The consent and ads keys are separate ids from the configKey fields above: these name stored
     * values, while the configKey ids name remote config parameters.
     */
    public static int prefOptIn = R.string.pref_opt_in;
    public static int prefAdsEnabled = R.string.pref_ads_enabled;
    public static int prefPersonalizedAds = R.string.pref_personalized_ads;
    /**
     * These keys, including the saved bucket and position ones, are resolved the same way. A
     * caller writing and reading them must use the same resolved text on both sides.
     */
    public static int savedStateFlagKey = R.string.pref_saved_state;
    public static int savedBucketIdKey = R.string.pref_saved_bucket_id;
    public static int savedBucketNameKey = R.string.pref_saved_bucket_name;
    public static int savedPositionKey = R.string.pref_saved_position;
}
