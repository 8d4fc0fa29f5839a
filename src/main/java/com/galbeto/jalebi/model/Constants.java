/*
 * Collects the string keys and integer codes that the app shares between screens, server calls and
 * stored preferences, so every reader and writer of a value uses the same text. The groups cover
 * fragment and bundle keys, intent extras, request codes, preference keys and user fields, API
 * path segments appended to API_URL, operation costs, first-visit keys and in-app purchase product
 * ids.
 */
package com.galbeto.jalebi.model;

/**
 * Constant variables used in the application
 */

public class Constants {

    // fragment names
    public static final String FRAGMENT_NAME = "fragment_name";
    public static final String FRAGMENT_CHAT = "frag_chat";
    public static final String FRAGMENT_DISCOVER_PROFILE = "frag_discover_profile";

    // Intent extra keys
    public static final String RECEIVER = "com.jalebi.jalebi.login.RECEIVER";
    /**
     * RESULT_DATA_KEY and LOCATION_DATA_EXTRA extend RECEIVER's text, so the three stay distinct
     * as extra names. A sender and its reader must both use the same constant.
     */
    public static final String RESULT_DATA_KEY = "com.jalebi.jalebi.login.RECEIVER.RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = "com.jalebi.jalebi.login.RECEIVER.LOCATION_DATA_EXTRA";
    /**
     * ACTION is also the request parameter that carries the swipe choice; SwipeableCard puts
     * "pass" or "like" under it.
     */
    public static final String ACTION = "action";

    // Activity codes
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 2017;
    /**
     * The request codes must differ from one another so a result or permission callback can tell
     * which request it answers.
     */
    public static final int MY_PERMISSIONS_REQUEST_CONTACTS = 2018;
    public static final int RESULT_CODE_PICK_CONTACT_REQUEST = 3018;

    // Logic flow
    public static final int SUCCESS_RESULT = 0;
    /**
     * Result codes are compared by value, so SUCCESS_RESULT and FAILURE_RESULT must stay
     * different.
     */
    public static final int FAILURE_RESULT = 1;

    // shared preferences
    public static final String PREF_SENT_TOKEN_TO_SERVER = "gcm_token_sent_to_server";
    public static final String PREF_GCM_REGISTRATION_COMPLETE = "gcm_registration_complete";
    /**
     * Names the SharedPreferences file that the matches adapter and SwipeableCard both open in
     * private mode.
     */
    public static final String PREFERENCE_FILE_NAME = "com.jalebi.jalebi.preference_file";

    // User info
    public static final String PACKAGE_NAME = "com.jalebi.jalebi";
    /**
     * The text "user" serves twice: as the preference key for the current user's id and as the
     * request parameter that carries it. Readers fall back to "0" when no id is stored.
     */
    public static final String ID = "user";
    public static final String JOINED_DATE = "Joined";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String AGE_MAX = "age_max";
    public static final String AGE_MIN = "age_min";
    /**
     * COUNT, COUNT_PREMIUM and HAS_PREMIUM are stored as strings, not numbers. SwipeableCard reads
     * them with defaults "0", "0" and "false", sends them with each swipe and writes back the
     * counts from the reply.
     */
    public static final String COUNT = "count";
    public static final String COUNT_PREMIUM = "premium_count";
    public static final String HAS_PREMIUM = "has_premium";
    public static final String HAS_PREMIUM_J = "has_premium_j"; // from server
    /**
     * PICTURE_1 to PICTURE_6 keep their capitalised text, unlike most keys around them, and a
     * lookup must match it exactly.
     */
    public static final String PICTURE_1 = "Picture_1";
    public static final String PICTURE_2 = "Picture_2";
    public static final String PICTURE_3 = "Picture_3";
    public static final String PICTURE_4 = "Picture_4";
    public static final String PICTURE_5 = "Picture_5";
    public static final String PICTURE_6 = "Picture_6";
    public static final String ABOUT = "about";
    public static final String INTEREST = "interest";
    public static final String VERIFIED = "verified";
    public static final String FACEBOOK_ID = "fbid";
    public static final String EDUCATION = "education";
    public static final String RELIGION = "religion";
    public static final String GENDER = "gender";
    /**
     * PREMIUM_J and PREMIUM_COUNT differ from HAS_PREMIUM_J and COUNT_PREMIUM only in spelling and
     * case, so pick by the exact text the other side uses.
     */
    public static final String PREMIUM_J = "Premium_J";
    public static final String PREMIUM_COUNT = "Premium_Count";
    public static final String Interested = "Interested";

    // User location/device info
    public static final String LOCATION = "location";
    public static final String DEVICE = "device";
    public static final String PLATFORM = "platform";
    public static final String OS = "os";
    public static final String LOCALE = "locale";

    // Identifiers
    public static final String ANDROID = "Android";

    // api urls
    public static final String API_URL = "https://api.sweetdate.example/v1/";
    /**
     * Each endpoint is appended straight to API_URL, which already ends in a slash, and the
     * formatted query parameters follow it. For example, an unmatch request is API_URL +
     * API_UNMATCH + params.
     */
    public static final String API_FEED = "feed";
    public static final String API_CHAT = "chat";
    public static final String API_LOGIN = "login";
    public static final String API_DISCOVER = "discover";
    public static final String API_PROFILE = "profile";
    public static final String API_MATCHES = "matches";
    public static final String API_USER_ACTION = "userAction";
    public static final String API_SEND_MESSAGE_CHAT = "sendMessage";
    public static final String API_UPDATE_INFO = "updateInfo";
    public static final String API_RESET_PASSES = "resetPasses";
    /**
     * The three segments ending in a slash differ from the rest, because anything appended to them
     * becomes a further path segment instead of joining the name.
     */
    public static final String API_PREMIUM = "premium/";
    public static final String API_PICTURE_UPLOAD = "pictureUpload/";
    public static final String API_INVITE = "invite";
    public static final String API_UNMATCH = "unmatch";
    public static final String API_REPORT_USER = "report";
    public static final String API_REPORT_BUG = "reportBug";
    public static final String API_GCM = "GCM";
    public static final String API_PICTURE_UPLOAD_ANDROID = "uploadPictureAndroid/";

    // Bundle codes
    public static final String TAB_ID = "tab_id";
    public static final String USER_COUNTRY = "user_country";

    // download link
    public static final String DOWNLOAD_LINK = "www.sweetdate.example/download";

    // Parameters
    public static final int SWIPE_VIEW_CARD_COUNT = 4;
    public static final int SWIPE_VIEW_PADDING = 20;

    // params
    public static final String TO = "to";
    /**
     * TO carries the id of the profile on the swiped card in the userAction request.
     */
    public static final String IP = "ip";
    public static final String PASS = "pass";
    public static final String LIKE = "like";
    public static final String EMAIL = "email";

    // operation costs
    public static final int COST_DISCOVER_SELECT = 5;
    public static final int COST_DISCOVER_SHOW_MORE_INFO = 1;
    public static final int COST_DISCOVER_QUERY = 1;
    /**
     * SwipeableCard passes COST_HOME_SWIPE, 3, to MainActivity.canPerformJalebiOperation before
     * every like or pass and refuses the swipe when that returns false.
     */
    public static final int COST_HOME_SWIPE = 3;
    public static final int COST_RESET_PASSES = 100;

    // first activity visits
    public static final String FIRST_VISIT_DISCOVER_FRAGMENT = "df_first_visit";
    public static final String FIRST_VISIT_HOME_FRAGMENT = "hf_first_visit";

    // in app purchases
    public static final String REFILL ="Refill";
    /**
     * REFILL_AMOUNT is held as the string "30", so any numeric use needs parsing.
     */
    public static final String REFILL_AMOUNT = "30";
    /**
     * The sku_ names keep their lower-case form; their values are the product id strings for the
     * 30, 100 and 300 packs.
     */
    public static final String sku_jalebi30 = "jalebi_count_30";
    public static final String sku_jalebi100 = "jalebi_count_100";
    public static final String sku_jalebi300 = "jalebi_count_300";
}
