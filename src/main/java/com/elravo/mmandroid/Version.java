package com.elravo.mmandroid;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Version {
    
    /**
     * Used to build BUNDLE_URL below, so changing it moves where bundle parts are fetched from.
     */
    public static final String CONTENT_PATH = "cont_bundle_cut";
    
    /**
     * set the name for Android Market bundle
     */
    public static final String BUNDLE_NAME = "com.elravo.mmandroid";

    public static final String GAME_PAGE_FACEBOOK_ID = "YOUR_FACEBOOK_PAGE_ID";
    public static final String URL_FB_HOST = "http://fb.game.example";
    public static final String URL_SOC_HOST = "http://soc.game.example";
    public static final String URL_FB_GROUP = "http://www.facebook.com/" + GAME_PAGE_FACEBOOK_ID;
    /**
     * Built from BUNDLE_NAME, so this link only opens the right market page while BUNDLE_NAME
     * matches the package id.
     */
    public final static String URL_MARKET = "market://details?id=" + BUNDLE_NAME;
    
    /**
     * Obb file version that the game uses
     */
    public final static int OBB_VERSION = 297;
    
    /**
     * Path to the base part of the bundle
     */
    public final static String BUNDLE_URL = "http://dl.game.example/" + CONTENT_PATH + "/";

    public static final String BUNDLE_EXTENSION = ".zip";

    public static final long OBB_SIZE = 281751879;
    
    /**
     * everything what supported by device, supports PVR textures 
     */
    public final static int PVRTC_MODE = 1;
    
    /**
     * no converted textures support
     */
    public final static int NONETC_MODE = 0;
    
    /**
     * set the current texture converted mode
     */
    public final static int currentTCMode = NONETC_MODE;

    public final static int MAX_FRIENDS_ON_MAP = 15;
    
    /**
     * 60*24*3 = 4320, which is three days if counted in minutes like the wake-up timeouts below.
     */
    public final static int INACIVE_TIMEOUT = 60*24*3;

    /**
     * overall limit of friend.wakeup messages
     */
    public static final int FRIEND_WAKE_UP_OVERALL_LIMIT = 10;

    /**
     * the timeout (in minutes) between the client could send 2 friend.wakeup message
     */
    public static final int FRIEND_WAKE_UP_TIMEOUT = 60 * 24; // 24 hours

    /**
     * the overall timeout (in minutes) for friend.wakeup messages
     */
    public static final int FRIEND_WAKE_UP_OVERALL_TIMEOUT = FRIEND_WAKE_UP_TIMEOUT;

    /**
     * 60*24 = 1440.
     */
    public static final int PUSH_REQUEST_TIMEOUT = 60 * 24; // 1 day
    
    /**
     * List of languages that we pack into the bundle.
     */
    public static final Set<String> BUNDLED_LANGUAGES = new HashSet<String>(Arrays.asList(
        "en", "ru", "de", "fr", "it", "es"));

    /**
     * List of languages which we can use. It can be different from the bundle
     */
    public static final Set<String> SUPPORTED_LANGUAGES = new HashSet<String>(Arrays.asList(
            "en", "ru", "de", "fr", "it", "es"));
    
    /**
     * what is the default locale file name. we pack the file into APK.
     */
    public static final String DEFAULT_LOCALE_PATH = "lang_en.xml";

    /**
     * default lang path
     */
    public static final String LANG_BASE_PATH = "";

    /**
     * String.format puts its first argument in place of %1$s, so that argument becomes part of the
     * asset file name.
     */
    public static final String URL_FAQ = "file:///android_asset/html/mm_help_%1$s.html";
    
    // short save format version
    public static int shortSaveVersion = 1;
    // switch for urban production mode
    public static boolean urbanProduction = true;
    
    // switch for using packs of images
    public static final boolean isImagePack=true;
    // path to folder with single images for application
    public static final String pathImageNotPack = "gfx/images/";
    // path to folder with bags of images for application 
    public static final String pathImagePack="gfx/images_pack/";

    
    // switch for check subscription status on demand
    public static final boolean isCheckSubscriptionStatus=true;

    // switch for reload db user with clear all cached data.
    public static final boolean isReloadDBUser=false;

    // switch for using showMessage Load Graphics
    public static final boolean isShowMessageLoadGraphics=true;

    public static final boolean DEFAULT_VALUE_PARTICLES_OFF = false;
    
    public static final boolean DEFAULT_VALUE_NATIVE_CLOSE_ON_EXIT = true;

    // switch for using outdoor map
    public static final boolean isWithOutdoor=true;
    
    // switch for using tutorial
    public static final boolean inTutorial=true;

    // revisions for reloading user db on client
    public static final String listRevisionsUserDB="1,3,5";

    // switch for using gi center
    public static final boolean isUseGICenter = true;

    public static final boolean isUseCheat = false;
    
    public static boolean memInfo = false;
    
}
