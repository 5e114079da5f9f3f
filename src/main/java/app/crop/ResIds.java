/*
 * Holds view ids as public static, non-final ints: a block of numbered fields whose values are
 * written into the source, and a block of named fields copied from the generated R.id class when
 * this class is initialised. Each read copies the int, so reassigning a field changes only what
 * later reads see.
 */
package app.crop;

import jp.co.lanrano.android.app.quick.R;

// Field names carry the entry index of the resource id.
public abstract class ResIds {
    /**
     * These numbers are fixed in the source and do not follow the generated R, so if the build
     * assigns different ids only the named fields below change with it. Reading the table column
     * by column gives the ids in ascending order, from id67 through id193, id194 through id305,
     * id306 through id415, id416 through id563 and id564 through id587, so a new numbered field
     * keeps that order when placed in its column.
     */
    public static int id67 = 2131230787;
    public static int id194 = 2131230914;
    public static int id306 = 2131231026;
    public static int id416 = 2131231136;
    public static int id564 = 2131231284;

    public static int id70 = 2131230790;
    public static int id195 = 2131230915;
    public static int id307 = 2131231027;
    public static int id417 = 2131231137;
    public static int id565 = 2131231285;

    public static int id72 = 2131230792;
    public static int id217 = 2131230937;
    public static int id308 = 2131231028;
    public static int id418 = 2131231138;
    public static int id566 = 2131231286;

    public static int id73 = 2131230793;
    public static int id218 = 2131230938;
    public static int id309 = 2131231029;
    public static int id419 = 2131231139;
    public static int id567 = 2131231287;

    public static int id75 = 2131230795;
    public static int id219 = 2131230939;
    public static int id310 = 2131231030;
    public static int id420 = 2131231140;
    public static int id568 = 2131231288;

    public static int id76 = 2131230796;
    public static int id220 = 2131230940;
    public static int id311 = 2131231031;
    public static int id421 = 2131231141;
    public static int id569 = 2131231289;

    public static int id79 = 2131230799;
    public static int id221 = 2131230941;
    public static int id312 = 2131231032;
    public static int id422 = 2131231142;
    public static int id578 = 2131231298;

    public static int id80 = 2131230800;
    public static int id222 = 2131230942;
    public static int id313 = 2131231033;
    public static int id423 = 2131231143;
    public static int id579 = 2131231299;

    public static int id81 = 2131230801;
    public static int id223 = 2131230943;
    public static int id314 = 2131231034;
    public static int id424 = 2131231144;
    public static int id580 = 2131231300;

    public static int id83 = 2131230803;
    public static int id224 = 2131230944;
    public static int id315 = 2131231035;
    public static int id426 = 2131231146;
    public static int id581 = 2131231301;

    public static int id84 = 2131230804;
    public static int id225 = 2131230945;
    public static int id316 = 2131231036;
    public static int id427 = 2131231147;
    public static int id582 = 2131231302;

    public static int id90 = 2131230810;
    public static int id226 = 2131230946;
    public static int id320 = 2131231040;
    public static int id428 = 2131231148;
    public static int id583 = 2131231303;

    public static int id127 = 2131230847;
    public static int id227 = 2131230947;
    public static int id321 = 2131231041;
    public static int id429 = 2131231149;
    public static int id584 = 2131231304;

    public static int id135 = 2131230855;
    public static int id228 = 2131230948;
    public static int id322 = 2131231042;
    public static int id430 = 2131231150;
    public static int id585 = 2131231305;

    public static int id146 = 2131230866;
    public static int id229 = 2131230949;
    public static int id323 = 2131231043;
    public static int id431 = 2131231151;
    public static int id586 = 2131231306;

    public static int id147 = 2131230867;
    public static int id230 = 2131230950;
    public static int id324 = 2131231044;
    public static int id432 = 2131231152;
    public static int id587 = 2131231307;

    public static int id148 = 2131230868;
    public static int id231 = 2131230951;
    public static int id325 = 2131231045;
    public static int id439 = 2131231159;

    public static int id149 = 2131230869;
    public static int id236 = 2131230956;
    public static int id326 = 2131231046;
    public static int id440 = 2131231160;

    public static int id150 = 2131230870;
    public static int id237 = 2131230957;
    public static int id327 = 2131231047;
    public static int id443 = 2131231163;

    public static int id151 = 2131230871;
    public static int id238 = 2131230958;
    public static int id328 = 2131231048;
    public static int id444 = 2131231164;

    public static int id152 = 2131230872;
    public static int id239 = 2131230959;
    public static int id329 = 2131231049;
    public static int id445 = 2131231165;

    public static int id153 = 2131230873;
    public static int id240 = 2131230960;
    public static int id330 = 2131231050;
    public static int id446 = 2131231166;

    public static int id154 = 2131230874;
    public static int id241 = 2131230961;
    public static int id331 = 2131231051;
    public static int id456 = 2131231176;

    public static int id155 = 2131230875;
    public static int id242 = 2131230962;
    public static int id332 = 2131231052;
    public static int id458 = 2131231178;

    public static int id156 = 2131230876;
    public static int id243 = 2131230963;
    public static int id333 = 2131231053;
    public static int id459 = 2131231179;

    public static int id157 = 2131230877;
    public static int id244 = 2131230964;
    public static int id334 = 2131231054;
    public static int id460 = 2131231180;

    public static int id158 = 2131230878;
    public static int id246 = 2131230966;
    public static int id338 = 2131231058;
    public static int id463 = 2131231183;

    public static int id159 = 2131230879;
    public static int id247 = 2131230967;
    public static int id339 = 2131231059;
    public static int id464 = 2131231184;

    public static int id160 = 2131230880;
    public static int id249 = 2131230969;
    public static int id344 = 2131231064;
    public static int id465 = 2131231185;

    public static int id161 = 2131230881;
    public static int id250 = 2131230970;
    public static int id345 = 2131231065;
    public static int id466 = 2131231186;

    public static int id162 = 2131230882;
    public static int id251 = 2131230971;
    public static int id346 = 2131231066;
    public static int id467 = 2131231187;

    public static int id163 = 2131230883;
    public static int id252 = 2131230972;
    public static int id347 = 2131231067;
    public static int id468 = 2131231188;

    public static int id164 = 2131230884;
    public static int id253 = 2131230973;
    public static int id348 = 2131231068;
    public static int id469 = 2131231189;

    public static int id165 = 2131230885;
    public static int id270 = 2131230990;
    public static int id349 = 2131231069;
    public static int id470 = 2131231190;

    public static int id166 = 2131230886;
    public static int id288 = 2131231008;
    public static int id350 = 2131231070;
    public static int id487 = 2131231207;

    public static int id167 = 2131230887;
    public static int id289 = 2131231009;
    public static int id374 = 2131231094;
    public static int id488 = 2131231208;

    public static int id168 = 2131230888;
    public static int id290 = 2131231010;
    public static int id375 = 2131231095;
    public static int id489 = 2131231209;

    public static int id169 = 2131230889;
    public static int id291 = 2131231011;
    public static int id376 = 2131231096;
    public static int id490 = 2131231210;

    public static int id170 = 2131230890;
    public static int id292 = 2131231012;
    public static int id377 = 2131231097;
    public static int id492 = 2131231212;

    public static int id171 = 2131230891;
    public static int id293 = 2131231013;
    public static int id378 = 2131231098;
    public static int id494 = 2131231214;

    public static int id172 = 2131230892;
    public static int id294 = 2131231014;
    public static int id379 = 2131231099;
    public static int id495 = 2131231215;

    public static int id173 = 2131230893;
    public static int id295 = 2131231015;
    public static int id380 = 2131231100;
    public static int id496 = 2131231216;

    public static int id174 = 2131230894;
    public static int id296 = 2131231016;
    public static int id381 = 2131231101;
    public static int id526 = 2131231246;

    public static int id175 = 2131230895;
    public static int id297 = 2131231017;
    public static int id382 = 2131231102;
    public static int id527 = 2131231247;

    public static int id176 = 2131230896;
    public static int id298 = 2131231018;
    public static int id383 = 2131231103;
    public static int id532 = 2131231252;

    public static int id177 = 2131230897;
    public static int id299 = 2131231019;
    public static int id399 = 2131231119;
    public static int id533 = 2131231253;

    public static int id178 = 2131230898;
    public static int id300 = 2131231020;
    public static int id400 = 2131231120;
    public static int id534 = 2131231254;

    public static int id179 = 2131230899;
    public static int id301 = 2131231021;
    public static int id401 = 2131231121;
    public static int id535 = 2131231255;

    public static int id180 = 2131230900;
    public static int id302 = 2131231022;
    public static int id402 = 2131231122;
    public static int id536 = 2131231256;

    public static int id181 = 2131230901;
    public static int id303 = 2131231023;
    public static int id407 = 2131231127;
    public static int id556 = 2131231276;

    public static int id192 = 2131230912;
    public static int id304 = 2131231024;
    public static int id414 = 2131231134;
    public static int id562 = 2131231282;

    public static int id193 = 2131230913;
    public static int id305 = 2131231025;
    public static int id415 = 2131231135;
    public static int id563 = 2131231283;

    // Ids of the layouts' views, from the generated R.
    public static int adContainer = R.id.adContainer;
    /**
     * backButton, btnBack and gridBackButton are three separate ids, so each finds only the view
     * declared with that id; the same holds for adContainer, detailAdSpace and gridAdSpace.
     */
    public static int backButton = R.id.backButton;
    public static int btnBack = R.id.btnBack;
    public static int btnDone = R.id.btnDone;
    public static int clickBlocker = R.id.clickBlocker;
    public static int closeButton = R.id.closeButton;
    public static int cropArea = R.id.cropArea;
    public static int cropButton = R.id.cropButton;
    public static int cropRoot = R.id.cropRoot;
    public static int detailAdSpace = R.id.detailAdSpace;
    public static int editButton = R.id.editButton;
    public static int gridAdSpace = R.id.gridAdSpace;
    public static int gridBackButton = R.id.gridBackButton;
    public static int gridFragmentContainer = R.id.gridFragmentContainer;
    public static int gridTitle = R.id.gridTitle;
    public static int helpButton = R.id.helpButton;
    public static int imagePager = R.id.imagePager;
    public static int openSettingsButton = R.id.openSettingsButton;
    public static int permissionDeniedView = R.id.permissionDeniedView;
    public static int permissionRationaleView = R.id.permissionRationaleView;
    public static int privacyOptionsButton = R.id.privacyOptionsButton;
    public static int privacyPolicyButton = R.id.privacyPolicyButton;
    public static int rateButton = R.id.rateButton;
    public static int requestPermissionButton = R.id.requestPermissionButton;
    public static int shareButton = R.id.shareButton;
    public static int versionText = R.id.versionText;
    public static int webViewContainer = R.id.webViewContainer;
    /**
     * Aspect options come as Icon and Label pairs, thirteen in all, with each ratio and its
     * transpose listed next to each other (3x4 and 4x3, 9x16 and 16x9, 1x2 and 2x1); adding an
     * option means adding both fields.
     */
    public static int aspectFreeIcon = R.id.aspectFreeIcon;
    public static int aspectFreeLabel = R.id.aspectFreeLabel;
    public static int aspectOriginalIcon = R.id.aspectOriginalIcon;
    public static int aspectOriginalLabel = R.id.aspectOriginalLabel;
    public static int aspect1x1Icon = R.id.aspect1x1Icon;
    public static int aspect1x1Label = R.id.aspect1x1Label;
    public static int aspect3x4Icon = R.id.aspect3x4Icon;
    public static int aspect3x4Label = R.id.aspect3x4Label;
    public static int aspect4x3Icon = R.id.aspect4x3Icon;
    public static int aspect4x3Label = R.id.aspect4x3Label;
    public static int aspect4x5Icon = R.id.aspect4x5Icon;
    public static int aspect4x5Label = R.id.aspect4x5Label;
    public static int aspect5x4Icon = R.id.aspect5x4Icon;
    public static int aspect5x4Label = R.id.aspect5x4Label;
    public static int aspect2x3Icon = R.id.aspect2x3Icon;
    public static int aspect2x3Label = R.id.aspect2x3Label;
    public static int aspect3x2Icon = R.id.aspect3x2Icon;
    public static int aspect3x2Label = R.id.aspect3x2Label;
    public static int aspect9x16Icon = R.id.aspect9x16Icon;
    public static int aspect9x16Label = R.id.aspect9x16Label;
    public static int aspect16x9Icon = R.id.aspect16x9Icon;
    public static int aspect16x9Label = R.id.aspect16x9Label;
    public static int aspect1x2Icon = R.id.aspect1x2Icon;
    public static int aspect1x2Label = R.id.aspect1x2Label;
    public static int aspect2x1Icon = R.id.aspect2x1Icon;
    public static int aspect2x1Label = R.id.aspect2x1Label;
}
