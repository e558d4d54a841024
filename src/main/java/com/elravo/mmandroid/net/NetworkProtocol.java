/*
 * Builds the game client's signed HTTP requests to one backend endpoint and turns each raw reply
 * into a callback map. A request method starts from getAllParams for device, app and locale
 * fields, then adds a fresh 'rand' value, an 'action' name and its own fields. It passes the
 * finished list and rand to RequestManager.hashMD5 and hands the list to
 * RequestManager.sendRequest. The reply comes back through processingResultCommand, which uses
 * isResponseValid to check the reply's hash and echoed rand, and getJSONData to pull out its
 * 'data' part, before calling the caller's IHTTPCallback. sync and loadAdvertisingId both end by
 * calling syncAll, which uploads the player's progress, and onError turns stored server error
 * codes into localized messages.
 */
package com.elravo.mmandroid.net;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.UserBossInviteData;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.integration.PlayTimeStore;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.vk.sdk.VKAccessToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static, and the only shared state is the RANDOM generator, so any thread can
 * call these methods without setup. Results are delivered only through the IHTTPCallback passed
 * in, never as return values, except for the two URL builders.
 */
public class NetworkProtocol {

    /**
     * Action names sent in the 'action' parameter. The same string is passed as nameCommand to
     * processingResultCommand, where it only shapes log text and the title of the optional
     * showResponse dialog.
     */
    private static final String REGISTER = "register";
    private static final String FRIEND_LIST = "friendList";
    private static final String FRIEND_REMOVE = "friendRemove";
    private static final String FRIEND_REQUEST_ANSWER = "friendRequestAnswer";
    private static final String COMMUNITY_USER_LIST = "communityUserList";
    private static final String COMMUNITY_FRIEND_ADD = "communityFriendAdd";
    private static final String USER_SHORT_INFO_SAVE = "userShortInfoSave";
    private static final String USER_FULL_INFO_SAVE = "userFullInfoSave";
    private static final String WALLMESSAGE_POST = "wallMessageAdd";
    private static final String WALLMESSAGE_LIST = "wallMessageList";
    private static final String WALLMESSAGE_DELETE = "wallMessageDelete";
    private static final String WALLGIFTWISH_ADD = "wallGiftWishAdd";
    private static final String WALLGIFTWISH_SET_INACTIVE = "wallGiftWishSetInactive";
    private static final String WALLGIFTWISH_DELETE = "wallGiftWishDelete";
    private static final String SYNC = "sync";
    private static final String LEADERBOARD = "leaderboard";
    private static final String LEADERBOARD_WEEKLY_USER_DATA = "leaderboardWeeklyUserData";
    private static final String LEADERBOARD_USER_RANK = "leaderboardUserRank";
    private static final String LEADERBOARD_WEEKLY = "leaderboardWeekly";
    private static final String LEADERBOARD_WEEKLY_USER_RANK = "leaderboardWeeklyUserRank";
    private static final String LEADERBOARD_WEEKLY_HISTORY = "leaderboardWeeklyHistory";
    private static final String STATIC = "staticAndroid";
    private static final String SEND_EVENTS = "sendEvents";
    private static final String INGAME_HELP_ADD = "ingameHelpAdd";
    private static final String INGAME_HELP_LIST = "ingameHelpList";
    private static final String REFERRAL_CODE_GET = "referralCodeGet";
    private static final String REFERRAL_CODE_APPLY = "friendCodeApply";
    private static final String REDEEM_CODE_APPLY = "redeemCodeApply";
    /**
     * Sub-commands of the shared 'boss' action. The boss methods send one of these as 'type' while
     * sending BOSS_ACTION as 'action' and logging under BOSS_ACTION, so their log lines do not
     * show which sub-command ran.
     */
    private static final String BOSS_CREATE = "boss_create";
    private static final String BOSS_LIST = "bosses";
    private static final String BOSS_HIT = "boss_hit";
    private static final String BOSS_INVITE = "boss_invite_friends";
    private static final String BOSS_USER_FIN = "boss_user_fin";
    private static final String BOSS_WALL_JOIN = "boss_wall_join";
    private static final String BOSS_JOIN = "bosses_join";
    private static final String PURCHASE_VERIFY = "paymentValidate";
    private static final String BOSSWALL_CREATE_INVITE = "createBossInvite";
    private static final String BOSSWALL_LIST = "getBossInviteList";
    private static final String BOSSWALL_BLACKLIST = "blackList";
    private static final String BOSSWALL_BLACKLIST_DELETE = "blackListDelete";
    private static final String BOSSWALL_BLACKLIST_DELETE_SELF = "blackListPutrify";
    private static final String BOSSWALL_BLACKLIST_ADD = "blackListAdd";
    private static final String BOSSWALL_MAKE_INVITE_PREMIUM = "makeInvitePremium";
    private static final String USER_SHORT_INFO_GET = "userShortInfoGet";
    private static final String USER_FULL_INFO_GET = "userFullInfoGet";
    private static final String USER_FULL_INFO_LIST = "userFullInfoList";
    private static final String USER_MOVE_SOCIAL_INFO = "moveSocialInfo";
    private static final String WALLGIFTWISH_ADDFB = "fbAddPost";
    private static final String GET_STATUS = "getStatus";
    private static final String GET_APP_INFO = "getAppInfo";
    private static final String GET_APID = "getApid";
    private static final String GET_BONUS = "getBonus";
    private static final String FRIEND_WAKE_UP = "wakeUpFriend";
    private static final String GET_MESSAGES = "getMessages";
    private static final String GET_LANGUAGE = "getLanguage";
    private static final String DAILY_SYNC = "dailySync";
    private static final String VK_INTERACT = "vk_interact";
    private static final String VK_ACTION_SEND_LEVEL = "send_level";
    private static final String GIFT_ADD = "giftAdd";
    private static final String GIFT_LIST = "giftList";
    private static final String GIFT_COMMIT = "giftCommit";
    private static final String BOSS_ACTION = "boss";
    /**
     * Upper bound for leaderboard paging: leaderboard replaces any pos of 249 or more with 244
     * (249 - 5).
     */
    public static final int LB_MAX_ITEMS = 249;
    /**
     * Filter codes. Within this class only leaderboard and leaderboardUserRank read them: 3 adds
     * the 'fb' flag, 4 adds 'fb_friends', and 0, 1, 2 or any other value adds nothing.
     */
    public static final int INVITES_ALL = 0;
    public static final int INVITES_ONLY_FRIENDS = 1;
    public static final int INVITES_ONLY_MY = 2;
    public static final int INVITES_ALL_MY_BOSS = 3;
    public static final int BLACKLIST = 4;

    public static final int WALLGIFTWISH_TYPE_GIFT = 2;
    public static final int WALLGIFTWISH_TYPE_CHEST = 3;
    public static final int WALLGIFTWISH_TYPE_BOSS = 4;

    /**
     * Board ids that callers pass to leaderboard as 'leaderboardId'. LB_COMPETITION_FB_STATUS is
     * different, because facebookCompetitionStatus sends it as the action name itself.
     */
    public static final String LB_MONSTER = "monsters";
    public static final String LB_QUEST = "quests";
    public static final String LB_EXP = "exp";
    public static final String LB_COLLECTORS = "collections";
    public static final String LB_COMPETITION_FB_STATUS = "fbWeeklyResult";

    /**
     * Shared by every request and URL builder here. Each call draws a rand in 0..999999, which is
     * added to the request, given to hashMD5, and later required back in the reply by
     * isResponseValid.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns a new list on each call, so a request can append its own fields without affecting
     * any other request. The values are read fresh each time, so 'time' reflects the moment the
     * request is built, not when the class was loaded.
     */
    private static ArrayList<NameValuePair> getAllParams() {
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("udid", DeviceUuidFactory.uuid.toString()));
        param.add(new BasicNameValuePair("imei", SystemStatisticManager.getIMEI()));
        param.add(new BasicNameValuePair("imsi", SystemStatisticManager.getIMSI()));
        String id = DeviceUuidFactory.guid;
        // When guid is null, both 'uniq' and 'guid' are sent as empty strings. Otherwise 'uniq' is
        // the first 19 characters of guid, so guid must hold at least 19 characters or substring
        // throws StringIndexOutOfBoundsException before any request is sent.
        param.add(new BasicNameValuePair("uniq", id == null ? "" : DeviceUuidFactory.guid.substring(0, 19)));
        param.add(new BasicNameValuePair("guid", id == null ? "" : DeviceUuidFactory.guid));
        param.add(new BasicNameValuePair("version", SystemStatisticManager.getAppVersionCode()));
        param.add(new BasicNameValuePair("ver", SystemStatisticManager.getAppVersion()));
        param.add(new BasicNameValuePair("model", SystemStatisticManager.getModelDevice()));
        param.add(new BasicNameValuePair("res", SystemStatisticManager.getResolution()));
        param.add(new BasicNameValuePair("sysver", SystemStatisticManager.getOSVer()));
        param.add(new BasicNameValuePair("time", SystemStatisticManager.getTime().toString()));
        param.add(new BasicNameValuePair("lang", SystemStatisticManager.getLang()));
        param.add(new BasicNameValuePair("country", SystemStatisticManager.getCountry()));
        param.add(new BasicNameValuePair("ds", String.valueOf(SystemStatisticManager.getDS())));

        return param;
    }

    /**
     * Registers with background set to false, so the request goes through the same path as the
     * six-argument form.
     */
    public static void register(String userNick,
                                String companyName,
                                final String avatarId,
                                final int professionId,
                                final IHTTPCallback callback) {
        register(userNick, companyName, avatarId, professionId, false, callback);
    }

    /**
     * Sends the nickname, company name, profession and avatar. The result reaches callback through
     * processingResultCommand with the default flags, so a failure leaves only 'textError'
     * describing it, and a success replaces 'response' with the parsed data.
     */
    public static void register(String userNick, String companyName, final String avatarId, final int professionId,
                                boolean background, final IHTTPCallback callback) {

        ArrayList<NameValuePair> param = getAllParams();

        // The rand is created before the list is filled because one string serves three roles. It
        // is sent as 'rand', it is given to hashMD5, and it is captured by the callback so the
        // reply can be matched. For rand "4821", isResponseValid accepts only a reply whose JSON
        // holds rand 4821.
        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", REGISTER));
        param.add(new BasicNameValuePair("userNick", userNick));
        param.add(new BasicNameValuePair("companyName", companyName));
        param.add(new BasicNameValuePair("professionId", String.valueOf(professionId)));
        param.add(new BasicNameValuePair("avatarId", avatarId));

        // Called only after the last field is added, so hashMD5 receives the complete list. A
        // field appended after this call would not be part of what it was given.
        RequestManager.hashMD5(param, rand);

        // Here the background argument comes from the caller. Other methods either fix it to true
        // or false, or use the four-argument sendRequest overload that has no such flag.
        RequestManager.sendRequest("http://api.example/ep.php", param, true, background, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                // The anonymous callback keeps rand and the caller's callback, so each reply is
                // checked against the rand of its own request even when several requests are in
                // flight.
                processingResultCommand(REGISTER, response, rand, callback);
            }
        });

    }

    /**
     * Requests the player's friend list with no extra fields beyond the common ones, rand and
     * action.
     */
    public static void friendList(IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", FRIEND_LIST));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(FRIEND_LIST, response, rand, callback);
            }
        });
    }

    /**
     * Sends the target user as 'userId'. Note that friendRemove names its id 'friendId' instead.
     */
    public static void communityFriendAdd(int user_id, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", COMMUNITY_FRIEND_ADD));
        param.add(new BasicNameValuePair("userId", String.valueOf(user_id)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(COMMUNITY_FRIEND_ADD, response, rand, callback);
            }
        });
    }


    /**
     * Responds to a pending friend request identified by friend_id.
     */
    public static void friendRequestAnswer(int friend_id, boolean answer, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", FRIEND_REQUEST_ANSWER));
        param.add(new BasicNameValuePair("friendId", String.valueOf(friend_id)));
        // true is sent as "1" and false as "2", not "0", so the encoding differs from the 1/0
        // flags used by communityUserList and giftList.
        param.add(new BasicNameValuePair("answer", answer ? "1" : "2"));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(FRIEND_REQUEST_ANSWER, response, rand, callback);
            }
        });
    }


    /**
     * Removes a friend. The int argument is sent under the key 'friendId', although the parameter
     * is named user_id.
     */
    public static void friendRemove(int user_id, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", FRIEND_REMOVE));
        param.add(new BasicNameValuePair("friendId", String.valueOf(user_id)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(FRIEND_REMOVE, response, rand, callback);
            }
        });
    }

   /**
    * Fetches the community user list. The reset flag is sent as "1" for true and "0" for false.
    */
   public static void communityUserList(boolean reset, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", COMMUNITY_USER_LIST));
        param.add(new BasicNameValuePair("reset", reset ? "1" : "0"));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(COMMUNITY_USER_LIST, response, rand, callback);
            }
        });
    }

    /**
     * Fetches received gifts. 'remove' is sent as "1" or "0", and the request is sent with the
     * background flag set to true.
     */
    public static void giftList(boolean remove, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GIFT_LIST));
        param.add(new BasicNameValuePair("remove", remove ? "1" : "0"));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GIFT_LIST, response, rand, callback);
            }
        });
    }

    /**
     * Sends a gift identified by giftCode to user uid. The caller chooses the background flag.
     */
    public static void giftAdd(int uid, String giftCode, boolean background, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GIFT_ADD));
        param.add(new BasicNameValuePair("uid", String.valueOf(uid)));
        param.add(new BasicNameValuePair("giftCode", giftCode));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, background, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GIFT_ADD, response, rand, callback);
            }
        });
    }

    /**
     * Confirms a batch of gifts by id, sending them as one colon-separated string.
     */
    public static void giftCommit(int giftIds[], boolean background, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GIFT_COMMIT));
        String sGiftIds = "";
        // Puts a separator before every id except the first. For {3, 7, 9} the steps give "3",
        // then "3:7", then "3:7:9". An empty array sends an empty string, and a null array throws
        // NullPointerException before anything is sent.
        for(int i : giftIds) {
            sGiftIds = sGiftIds + (sGiftIds.length() > 0 ? ":" : "") + String.valueOf(i);
        }
        param.add(new BasicNameValuePair("giftIds", sGiftIds));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, background, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GIFT_COMMIT, response, rand, callback);
            }
        });
    }

    /**
     * Uploads the player's info JSON. full chooses between the full-save and short-save action,
     * and the same choice is repeated in the callback so the reply is processed under the matching
     * name.
     */
    public static void userInfoSave(String json, String metaJson, final boolean full, final IHTTPCallback callback, boolean isForce) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", full ? USER_FULL_INFO_SAVE : USER_SHORT_INFO_SAVE));
        // String.valueOf on a boolean sends "true" or "false" here, unlike the "1"/"0" flags used
        // elsewhere in this class.
        param.add(new BasicNameValuePair("force", String.valueOf(isForce)));
        // 'meta' is sent only when metaJson is non-null. The key is left out entirely rather than
        // being sent empty.
        if( metaJson != null) {
            param.add(new BasicNameValuePair("meta", metaJson));
        }
        param.add(new BasicNameValuePair("json", json));

        // 'wish' is always "1"; no argument controls it.
        param.add(new BasicNameValuePair("wish", "1"));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(full ? USER_FULL_INFO_SAVE : USER_SHORT_INFO_SAVE, response, rand, callback);
            }
        });
    }

    /**
     * Requests the full-info list for the current device, with no extra fields.
     */
    public static void userFullInfoList( IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", USER_FULL_INFO_LIST));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(USER_FULL_INFO_LIST, response, rand, callback);
            }
        });
    }

    /**
     * Asks the server to move social info from another device id, udidSource, to this one. It is
     * sent with the background flag set to true.
     */
    public static void userMoveSocialInfo( String udidSource, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", USER_MOVE_SOCIAL_INFO));
        param.add(new BasicNameValuePair("udid_source", udidSource));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(USER_MOVE_SOCIAL_INFO, response, rand, callback);
            }
        });
    }

    /**
     * Requests full info, passing date through as an opaque string.
     */
    public static void userFullInfoGet( String date, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", USER_FULL_INFO_GET));
        param.add(new BasicNameValuePair("date", date));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(USER_FULL_INFO_GET, response, rand, callback);
            }
        });
    }

    /**
     * Requests short info for several users at once, sending the ids colon-separated.
     */
    public static void userShortInfoGet( int userIds[], IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", USER_SHORT_INFO_GET));

        String ids = "";
        // Uses the index to decide on the separator. For {12, 40} the result is "12:40". An empty
        // array sends an empty 'userIds' value.
        for (int i=0;i<userIds.length;i++){
            ids += (i==0?"":":") + String.valueOf(userIds[i]);
        }

        param.add(new BasicNameValuePair("userIds", ids));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(USER_SHORT_INFO_GET, response, rand, callback);
            }
        });
    }

    /**
     * Requests the weekly Facebook competition result. The LB_COMPETITION_FB_STATUS constant
     * serves as both the action and the processing name.
     */
    public static void facebookCompetitionStatus(IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", LB_COMPETITION_FB_STATUS));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(LB_COMPETITION_FB_STATUS, response, rand, callback);
            }
        });
    }


    /**
     * Fetches one page of a leaderboard. board is the leaderboard id, pos and num select the
     * slice, and typeFB picks an optional friends filter.
     */
    public static void leaderboard(final String board,
                                   boolean weekly,
                                   boolean history,
                                   int pos,
                                   int num,
                                   int typeFB,
                                   IHTTPCallback callback) {
        // Clamps the start position. pos 300 becomes 244, pos 249 also becomes 244, and pos 248 is
        // sent unchanged. num is not adjusted, so a page starting at 244 may reach past 249.
        if (pos >= LB_MAX_ITEMS) {
            pos = LB_MAX_ITEMS - 5;
        }

        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        // history takes precedence over weekly. (history=true, weekly=false) still selects the
        // weekly-history action, and only when both are false is the all-time action used.
        final String s = history ? LEADERBOARD_WEEKLY_HISTORY : (weekly ? LEADERBOARD_WEEKLY : LEADERBOARD);
        param.add(new BasicNameValuePair("action", s));
        param.add(new BasicNameValuePair("leaderboardId", board));
        param.add(new BasicNameValuePair("pos", String.valueOf(pos)));
        param.add(new BasicNameValuePair("num", String.valueOf(num)));
        // Only typeFB 3 (INVITES_ALL_MY_BOSS) or 4 (BLACKLIST) adds a flag, and the two are
        // exclusive. Other values send no filter field.
        if( typeFB == INVITES_ALL_MY_BOSS){
            param.add(new BasicNameValuePair("fb", "1"));
        }
        else if( typeFB == BLACKLIST ){
            param.add(new BasicNameValuePair("fb_friends", "1"));
        }

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                // Processes the reply under the same action name s that was sent, so logs match
                // the request.
                processingResultCommand(s, response, rand, callback);
            }
        });
    }

    /**
     * Fetches the player's own rank on a board. The action is the weekly or the all-time rank
     * depending on weekly, and typeFB is mapped to flags the same way as in leaderboard.
     */
    public static void leaderboardUserRank(final String board,
                                           boolean weekly,
                                           int typeFB,
                                           IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", weekly ? LEADERBOARD_WEEKLY_USER_RANK : LEADERBOARD_USER_RANK));
        param.add(new BasicNameValuePair("leaderboardId", board));

        if( typeFB == INVITES_ALL_MY_BOSS){
            param.add(new BasicNameValuePair("fb", "1"));
        }
        else if( typeFB == BLACKLIST ){
            param.add(new BasicNameValuePair("fb_friends", "1"));
        }

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                // Recomputes the same action choice from the captured weekly parameter, so the
                // processing name always matches what was sent.
                processingResultCommand(weekly ? LEADERBOARD_WEEKLY_USER_RANK : LEADERBOARD_USER_RANK, response, rand, callback);
            }
        });
    }

    /**
     * Requests the player's weekly leaderboard data with no extra fields.
     */
    public static void leaderboardWeeklyUserData(IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", LEADERBOARD_WEEKLY_USER_DATA));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(LEADERBOARD_WEEKLY_USER_DATA, response, rand, callback);
            }
        });

    }

    /**
     * Gathers Facebook data if it is missing, then uploads progress through syncAll. On the path
     * that makes a Graph request, syncAll runs from that request's callback instead of directly.
     */
    public static void sync() {
        try {
            // If the Facebook app-scoped id is still empty, a request for it is started here. sync
            // does not wait for it, so syncAll may run before that id arrives. Any exception is
            // printed and sync carries on.
            if( LiquidStorage.getFacebookUserAppId().isEmpty()){
                LiquidStorage.getMapActivity().facebook.requestUserAppId();
            }
        }
        catch (Exception e_){
            e_.printStackTrace();
        }

        try {
            // A Graph profile request is made only when a Facebook id is known but no name has
            // been stored yet. In every other case sync falls through to a direct syncAll.
            if (!UserStorage.facebookId.equals("") && UserStorage.facebookName.equals("")
                    ) {
                LiquidStorage.getMapActivity().facebook.syncMyself(new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        try {
                            if (response.getError() != null) {
                                Log.w("fb|NetworkProtocol", "Error=" + response.getError());
                            } else {
                                Log.d("fb|NetworkProtocol", "Response: " + response);

                                // The returned profile overwrites the stored id, name and gender,
                                // and facebook.save() is then called on the map activity's
                                // facebook object.
                                String fb_id = user.getId();
                                UserStorage.facebookId = fb_id;
                                String name = user.getName();
                                UserStorage.facebookName = name;
                                String link = user.getLink();
                                // If the profile map has no gender entry, toString throws
                                // NullPointerException. The catch below prints it, and save is
                                // skipped even though id and name were already assigned to
                                // UserStorage.
                                UserStorage.facebookGender = user.asMap().get("gender").toString();
                                LiquidStorage.getMapActivity().facebook.save();
                                Log.d("fb|NetworkProtocol", "fb_id = " + fb_id + " name: " + name + " link: " + link + " facebookGender: " + UserStorage.facebookGender);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs whether the Graph request succeeded, reported an error or threw, so
                        // an upload always follows on this path.
                        NetworkProtocol.syncAll();
                    }

                });
                // Returns so that syncAll is not also called directly. Without this, progress
                // would be uploaded twice: once here and once from the callback.
                return;
            }
        } catch (Exception e) {
            // If starting the Graph request throws, the return above is never reached and the
            // direct syncAll below still runs.
            e.printStackTrace();
        }
        Log.d("vvv", "simple syncAll");
        syncAll();
    }

    /**
     * Looks up the Google advertising id on a new worker thread, stores it, and then posts syncAll
     * back to the activity's UI thread.
     */
    public static void loadAdvertisingId(final Activity context) {
        new Thread(new Runnable() {
            public void run() {

                try {

                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        // getAdvertisingIdInfo blocks and must not be called on the main thread,
                        // which is why this runs on the worker thread. The same id is passed to
                        // MobileAppTracker immediately.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        MobileAppTracker.getInstance().setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (IOException e) {
                        // Unrecoverable error connecting to Google Play services.
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                        // Only the repairable Play-services case falls back to giving the tracker
                        // the device's ANDROID_ID. The IOException and not-available cases only
                        // print the exception.
                        MobileAppTracker.getInstance().setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }

                    // adInfo stays null when any of the caught exceptions occurred, so
                    // LiquidStorage keeps its previous advertising id in that case.
                    if (adInfo != null) {
                        String id = adInfo.getId();
                        boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                        Log.d("Google", "id=" + id + " isLAT=" + isLAT);
                        LiquidStorage.setGoogleAdvertId(id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block guarantees one syncAll per call, whether the lookup
                    // succeeded or failed. It runs on the UI thread, so the request is built on
                    // the activity's thread rather than the worker thread.
                    context.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            NetworkProtocol.syncAll();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Uploads a snapshot of the player's progress counters. The reply is processed with a null
     * callback, so results show up only in the logs.
     */
    public static void syncAll() {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", SYNC));

        param.add(new BasicNameValuePair("exp", String.valueOf(UserStorage.getExp())));
        param.add(new BasicNameValuePair("level", String.valueOf(UserStorage.getLevel())));
        // The total is real money plus money. For 50 and 200, 'totalMoney' is "250" and 'money' is
        // "200".
        param.add(new BasicNameValuePair("totalMoney", String.valueOf(UserStorage.getRealMoney() + UserStorage.getMoney())));
        param.add(new BasicNameValuePair("money", String.valueOf(UserStorage.getMoney())));
        param.add(new BasicNameValuePair("friendliness", String.valueOf(UserStorage.getReputation())));
        param.add(new BasicNameValuePair("roomsOpened", String.valueOf(RoomDataStorage.roomCount(true))));
        param.add(new BasicNameValuePair("roomsTotal", String.valueOf(RoomDataStorage.roomCount(false))));
        param.add(new BasicNameValuePair("questsCompleted", String.valueOf(UserQuestData.UserQuestDataStorage.getInstance().questsDone())));
        param.add(new BasicNameValuePair("monstersKilled", String.valueOf(UserSettingsData.UserSettingsStorage.get().getKilledMonsters())));
        param.add(new BasicNameValuePair("collectionsCharged", String.valueOf(UserSetData.UserSetStorage.get().setsCount(true, true))));
        param.add(new BasicNameValuePair("expEnlightenment", String.valueOf(UserStorage.getLevelManager().getEnlightExp())));
        param.add(new BasicNameValuePair("levelEnlightenment", String.valueOf(UserStorage.getLevelManager().getEnlightLevel())));
        param.add(new BasicNameValuePair("silver", String.valueOf(UserStorage.getMoneyManager().getSerebro())));
        // PlayTimeStore returns the inactivity time in milliseconds, and integer division by 1000
        // truncates it to whole seconds. For example, 90500 ms is sent as "90".
        final long inactiveTime = PlayTimeStore.getTimeOfInactivity(LiquidStorage.getCurrentActivity()) / 1000;
        param.add(new BasicNameValuePair("inactiveTime", String.valueOf(inactiveTime) ));
        // Social and attribution fields are sent only when non-empty. These fields are compared
        // with equals("") directly, so they must be non-null. facebookBirthday is the only one
        // that is null-checked first.
        if (!UserStorage.facebookId.equals("")) {
            param.add(new BasicNameValuePair("fbid", UserStorage.facebookId));
        }
        if (!UserStorage.facebookName.equals("")) {
            param.add(new BasicNameValuePair("fb_name", UserStorage.facebookName));
        }
        if( !UserStorage.facebookGender.equals("")){
            param.add(new BasicNameValuePair("fb_gender", UserStorage.facebookGender));
        }
        if (UserStorage.facebookBirthday != null &&
                !UserStorage.facebookBirthday.equals("")) {
            param.add(new BasicNameValuePair("fb_birth", UserStorage.facebookBirthday));
        }
        if( !LiquidStorage.getFacebookUserAppId().equals("")){
            param.add(new BasicNameValuePair("app_user_id", LiquidStorage.getFacebookUserAppId()));
        }

        if (!LiquidStorage.getGoogleAdvertId().equals("")) {
            param.add(new BasicNameValuePair("advertising_id", LiquidStorage.getGoogleAdvertId()));
        }
        if( !LiquidStorage.getInstallReferrer().equals("")){
            param.add(new BasicNameValuePair("referrer", LiquidStorage.getInstallReferrer()));
        }
        RequestManager.hashMD5(param, rand);

        // The callback is null, so processingResultCommand skips every httpCallback call and the
        // outcome is only logged.
        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(SYNC, response, rand, null);
            }
        });
    }

    /**
     * Sends a JSON payload tagged with type under the daily-sync action. The payload is sent as
     * 'data' without encoding, unlike staticAction.
     */
    public static void dailySync(String json, String type,IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", DAILY_SYNC));

        param.add(new BasicNameValuePair("type", type));
        param.add(new BasicNameValuePair("data", json));


        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(DAILY_SYNC, response, rand, callback);
            }
        });
    }



    /**
     * Sends a batch of events as one JSON string in 'json', with the background flag set to true.
     */
    public static void sendEvents(String json, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", SEND_EVENTS));
        param.add(new BasicNameValuePair("json", json));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(SEND_EVENTS, response, rand, callback);
            }
        });
    }


    /**
     * Requests static data. The install referrer is added first, but only when one is stored.
     */
    public static void staticAction(final String data, final IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();
        if( !LiquidStorage.getInstallReferrer().equals("") ){
            param.add(new BasicNameValuePair("referrer",  LiquidStorage.getInstallReferrer() ));
        }
        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", STATIC));
        // The data is URL-encoded before the field is added. hashMD5 and sendRequest therefore
        // both see the encoded form, so the server must decode it. The one-argument
        // URLEncoder.encode uses the platform default charset.
        param.add(new BasicNameValuePair("data", URLEncoder.encode(data)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(STATIC, response, rand, callback);
            }
        });
    }

    /**
     * Records in-game help for friendId. helpType and objectId are sent as decimal strings.
     */
    public static void ingameHelpAdd(int friendId, int helpType, int objectId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", INGAME_HELP_ADD));
        param.add(new BasicNameValuePair("friendId", Integer.toString(friendId)));
        param.add(new BasicNameValuePair("helpType", Integer.toString(helpType)));
        param.add(new BasicNameValuePair("objectId", Integer.toString(objectId)));


        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(INGAME_HELP_ADD, response, rand, callback);
            }
        });
    }

    /**
     * Lists help entries for userId.
     */
    public static void ingameHelpList(int userId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", INGAME_HELP_LIST));
        param.add(new BasicNameValuePair("userId", Integer.toString(userId)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(INGAME_HELP_LIST, response, rand, callback);
            }
        });
    }

    /**
     * Requests this player's referral code.
     */
    public static void getReferralCode(IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", REFERRAL_CODE_GET));
        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(REFERRAL_CODE_GET, response, rand, callback);
            }
        });
    }

    /**
     * Applies a code entered by the player. redeem selects the redeem action instead of the
     * friend-code action, and the same choice is repeated in the callback so processing uses the
     * matching name.
     */
    public static void applyReferralCode(final String code, final boolean redeem, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", redeem ? REDEEM_CODE_APPLY : REFERRAL_CODE_APPLY));
        param.add(new BasicNameValuePair("code", code));


        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(redeem ? REDEEM_CODE_APPLY : REFERRAL_CODE_APPLY, response, rand, callback);
            }
        });
    }

    /**
     * Extracts the reply's 'data' member as a JSONObject or JSONArray. A string value is parsed as
     * JSON text, first as an object and then as an array. Returns null when 'data' is absent or
     * cannot be read as either form.
     */
    private static Object getJSONData(JSONObject result) {
        if( !result.has("data")) {
            return null;
        }
        // optJSONObject returns null when 'data' is not an object, and optJSONArray does the same
        // for arrays. This lets the code try the object form, then the array form, without
        // exceptions.
        Object data = result.optJSONObject("data");
        if( data == null ) {
            data = result.optJSONArray("data");
        }
        // Reached when 'data' is neither an object nor an array. Because has("data") was true,
        // optString returns the value's text, not null.
        if( data == null ) {
            //try to parse strings
            final String sdata = result.optString("data");
            if( sdata != null ) {
                data = null;
                try {
                    // Parse failures are ignored on purpose. For "{\"a\":1}" the object parse
                    // succeeds; for "[1,2]" the array parse succeeds. For "ok", "5" or true, both
                    // parses fail and null is returned, and the caller reports 'no data'.
                    data = new JSONObject(sdata);
                }catch (JSONException ex){
                }
                if( data == null ){
                    data = null;
                    try {
                        data = new JSONArray(sdata);
                    }catch (JSONException ex){
                    }
                }
            }
        }
        return data;
    }

    /**
     * Overload for callers that need the numeric server code. getError and showResponse come
     * before callback here, and useLang is always false.
     */
    private static void processingResultCommand(final String nameCommand, final HashMap<String, Object> response, final String rand, final boolean getError, final boolean showResponse, final IHTTPCallback callback) {
        processingResultCommand(nameCommand, response, rand, callback, false, getError, showResponse);
    }

    /**
     * Default handling: no localized text, no numeric error code, no debug dialog.
     */
    private static void processingResultCommand(final String nameCommand, final HashMap<String, Object> response, final String rand, final IHTTPCallback callback) {
        processingResultCommand(nameCommand, response, rand, callback, false, false, false);
    }

    /**
     * Rewrites response in place and then passes the same map to callback, if there is one. On
     * failure, 'status' becomes "error" and 'textError' holds the message. With getError set,
     * 'error' holds the server code. On a successful check but missing data, 'status' becomes "no
     * data". On success, 'response' is replaced by the parsed JSONObject or JSONArray.
     */
    private static void processingResultCommand(final String nameCommand, final HashMap<String, Object> response, final String rand, final IHTTPCallback callback, boolean useLang, boolean getError, boolean showResponse) {
        // Expects 'status' to be present. Transport-level failures arrive here with status "error"
        // and a string 'textError'.
        if (response.get("status").equals("error")) {
            Log.e("Error execute NetworkProtocol|" + "nameCommand " + nameCommand + " http request.", (String) response.get("textError"));
            if( useLang ){
                response.put("textError", Lang.text("err.io"));
            }
            // Any transport error whose text mentions IOException is replaced by the localized
            // "err.io" text, whatever useLang says. This cast requires 'textError' to be a
            // non-null String.
            if( ((String)response.get("textError")).contains("IOException")){
                response.put("textError", Lang.text("err.io"));
            }
            if (callback != null) {
                callback.httpCallback(response);
            }
        } else {
            // On the non-error path, 'response' holds the raw reply string, in the
            // json=...&hash=... form that isResponseValid expects.
            String result = (String) response.get("response");

            MiscFuncs.logBigStringV("Response execute NetworkProtocol|" + nameCommand + " http request.", result);

            // With showResponse set, the raw reply is shown in a dialog titled with the command
            // name. The check runs before validation, so the dialog appears even for invalid
            // replies.
            if(showResponse) {
                MessageBox.showMessage(result, nameCommand);
            }
            JSONObject jsonResult = isResponseValid(result, rand);
            final String errorMessage = "NetworkProtocol|" + nameCommand + "|" + "httpCallback. ";
            int err = 0;
            // A missing or JSON-null 'error' counts as 0, meaning success. A value that is not an
            // int makes getInt throw; the exception is printed and err stays 0, so the reply is
            // treated as successful.
            if (jsonResult != null && !jsonResult.isNull("error")) {
                try {
                    err = jsonResult.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A null jsonResult covers every validation failure (bad format, hash mismatch, rand
            // mismatch, parse error). The raw 'response' is removed so callbacks cannot read an
            // unchecked reply.
            if (jsonResult == null || err != 0) {
                response.put("status", "error");
                response.remove("response");
                String error = errorMessage;
                if (jsonResult == null) {
                    error += "Response in not valid. " + result;
                    Log.e(error, result);
                    if(useLang) {
                        error = Lang.text("err.io");
                    }
                } else {
                    error += "Server error execute request name = " + nameCommand + ". result request = " + result;
                    Log.e(error, result);
                    // The server's 'msg' becomes the user-facing error. If 'msg' is missing,
                    // getString throws and error keeps the long diagnostic text built above. An
                    // empty 'msg' is swapped for "err.io" only when useLang is set.
                    try {
                        error = jsonResult.getString("msg");
                        if(0 == error.length() && useLang){
                            error = Lang.text("err.io");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.put("textError", error);
                // The code is stored as an Integer only when getError is true. onError depends on
                // this key to pick a specific message.
                if(getError) {
                    response.put("error", err);
                }
                if (callback != null) {
                    callback.httpCallback(response);
                }
            } else {
                try {
                    // Only the 'data' member reaches the callback. Other top-level fields of the
                    // reply, such as 'rand', are dropped.
                    final Object data = getJSONData(jsonResult);
                    if( data == null ){
                        throw new Exception("no data");
                    }

                    response.put("response", data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // "no data" is a status value separate from "error". 'textError' ends up as
                    // the exception message, which is "no data" when getJSONData returned null.
                    // That assignment overwrites the localized text put just before it.
                    response.put("status", "no data");
                    String error = errorMessage;
                    error += "No data in response.";
                    if( useLang ) {
                        response.put("textError", Lang.text("err.io"));
                    }
                    Log.d(error, result);
                    response.put("textError", ex.getMessage());
                }
                if (callback != null) {
                    callback.httpCallback(response);
                }
            }
        }
    }

    /**
     * Returns the reply's JSON object only if its hash checks out and its 'rand' equals the
     * request's rand. Returns null for every other outcome, and never throws.
     */
    private static JSONObject isResponseValid(String response, String rand) {
        JSONObject resultJSON = null;
        try {
            // The reply is split on '&' into name=value parts. The json value must therefore
            // contain no '&', or it would be cut at that point.
            String[] params = response.split("&");
            String paramJSON = null;
            String hash = null;
            for (String param : params) {
                // A part counts only if it starts with the prefix, since indexOf must equal 0. If
                // "json=" appears more than once, the last occurrence wins. The same holds for
                // "hash=".
                if (param.indexOf("json=") == 0) {
                    paramJSON = param;
                }
                if (param.indexOf("hash=") == 0) {
                    hash = param.substring(5);
                }
            }
            // If either part is missing, resultJSON stays null and null is returned.
            if (paramJSON != null && hash != null) {
                String jsonString = paramJSON.substring(5);

                // The hash is checked against the raw text after "json=", before any parsing. A
                // mismatch returns null without parsing.
                if (!RequestManager.checkHash(hash, jsonString)) {
                    Log.e("NetworkProtocol|isResponseValid", "Hash check failed");
                    return null;
                }

                // The cast throws ClassCastException when the top-level value is an array or a
                // plain value. The catch below turns that into null.
                resultJSON = (JSONObject) new JSONTokener(jsonString).nextValue();
                // getInt throws when 'rand' is missing, which leads to the catch and null. For
                // request rand "4821", only a reply with rand 4821 passes; rand 4822 falls through
                // to the null below.
                if (resultJSON != null && resultJSON.getInt("rand") == Integer.valueOf(rand)) {
                    return resultJSON;
                }
                resultJSON = null;
            }
        } catch (Exception error) {
            Log.e("NetworkProtocol|isResponseValid", "Error test valid response. " + error.toString());
            return null;
        }
        return resultJSON;
    }

    /**
     * Lists the wall messages of user uid.
     */
    public static void wallMessageList( int uid, IHTTPCallback callback){

        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", WALLMESSAGE_LIST));
        param.add(new BasicNameValuePair("uid", String.valueOf( uid )));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(WALLMESSAGE_LIST, response, rand, callback);
            }
        });
    }

   /**
    * Posts text to the wall of user uid.
    */
   public static void wallMessagePost( int uid, String text, IHTTPCallback callback){

        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", WALLMESSAGE_POST));
        param.add(new BasicNameValuePair("uid", String.valueOf( uid )));
        // The text is URL-encoded before hashing and sending, the same way as staticAction's data.
        // The server receives the encoded form.
        param.add(new BasicNameValuePair("text", URLEncoder.encode(text)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(WALLMESSAGE_POST, response, rand, callback);
            }
        });

    }


    /**
     * Deletes one wall message by its id.
     */
    public static void wallMessageDelete( int messageId, IHTTPCallback callback){

        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", WALLMESSAGE_DELETE));
        param.add(new BasicNameValuePair("messageId", String.valueOf( messageId )));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(WALLMESSAGE_DELETE, response, rand, callback);
            }
        });

    }

    /**
     * Adds a gift wish for user uid. 'value' is sent only when non-null, and 'type' is always
     * sent, after it.
     */
    public static void wallGiftWishAdd(final int uid, int type, final String giftCode, Integer value, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", WALLGIFTWISH_ADD));
        param.add(new BasicNameValuePair("uid", Integer.toString(uid)));
        param.add(new BasicNameValuePair("giftCode", giftCode));
        if( value != null ) {
            param.add(new BasicNameValuePair("value", Integer.toString(value)));
        }
        param.add(new BasicNameValuePair("type", Integer.toString(type)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(WALLGIFTWISH_ADD, response, rand, callback);
            }
        });
    }

    /**
     * Records a Facebook post as a gift wish. The 'qudid' field is built locally from the device
     * guid, uuid and IMEI.
     */
    public static void wallGiftWishAddFB(final String qudid, int entity_id, String type_id, String post_id, IHTTPCallback callback) {
        // The three identifiers are joined with underscores, in the form guid_uuid_imei.
        String lqudid = DeviceUuidFactory.getDeviceGuid() + "_"
                + DeviceUuidFactory.getDeviceUuid() + "_"
                + SystemStatisticManager.getIMEI() ;
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", WALLGIFTWISH_ADDFB));
        param.add(new BasicNameValuePair("qudid", lqudid));
        param.add(new BasicNameValuePair("type_id", type_id));
        param.add(new BasicNameValuePair("entity_id", Integer.toString(entity_id)));
        param.add(new BasicNameValuePair("post_id", post_id));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(WALLGIFTWISH_ADDFB, response, rand, callback);
            }
        });
    }

    /**
     * Marks a gift wish inactive. For a boss invite, the same id is also sent under
     * 'bossFriendInviteId'.
     */
    public static void wallGiftWishSetInactive(int giftwishId, boolean bossInvite, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", WALLGIFTWISH_SET_INACTIVE));
        param.add(new BasicNameValuePair("giftwishId", String.valueOf(giftwishId)));
        if( bossInvite ) {
            param.add(new BasicNameValuePair("bossFriendInviteId", String.valueOf(giftwishId)));
        }

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(WALLGIFTWISH_SET_INACTIVE, response, rand, callback);
            }
        });
    }

    /**
     * Deletes a gift wish. The boss-invite key is added the same way as in
     * wallGiftWishSetInactive.
     */
    public static void wallGiftWishDelete(int giftwishId, boolean bossInvite, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", WALLGIFTWISH_DELETE));
        param.add(new BasicNameValuePair("giftwishId", String.valueOf(giftwishId)));
        if( bossInvite ) {
            param.add(new BasicNameValuePair("bossFriendInviteId", String.valueOf(giftwishId)));
        }

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(WALLGIFTWISH_DELETE, response, rand, callback);
            }
        });
    }

    /**
     * Requests several status counters in one call. The names to fetch are sent as one
     * colon-separated list.
     */
    public static void getStatus(IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GET_STATUS));
        param.add(new BasicNameValuePair("params", "rating:invites:gifts:posts:blogDate"));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GET_STATUS, response, rand, callback);
            }
        });
    }

    /**
     * Builds a signed blog URL without sending anything. The list has no 'action' field, and since
     * no reply comes back, the rand is never checked.
     */
    public static String getBlogUrl() {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("locale", SystemStatisticManager.getLang()));

        RequestManager.hashMD5(param, rand);

        // The signed parameter list is turned into a query string and appended after "?".
        final String query = RequestManager.listNameValuePairToString(param, true);
        return "http://api.example/blog.php" + "?" + query;
    }

    /**
     * Builds the signed more-games URL the same way, adding the app's package name as 'proj' and
     * the language as 'locale'.
     */
    public static String getMoreGamesUrl() {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("proj", SystemStatisticManager.getPackageName()));
        param.add(new BasicNameValuePair("locale", SystemStatisticManager.getLang()));

        RequestManager.hashMD5(param, rand);

        return "http://api.example/moregames.php" + "?" + RequestManager.listNameValuePairToString(param, true);
    }

    /**
     * Requests app info for a fixed content path that no argument can change.
     */
    public static void getAppInfo(IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GET_APP_INFO));
        param.add(new BasicNameValuePair("path", "cont_bundle_cut"));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GET_APP_INFO, response, rand, callback);
            }
        });
    }

    /**
     * Sends apid as given, with the background flag set to true.
     */
    public static void getApid(final String apid, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GET_APID));
        param.add(new BasicNameValuePair("apid", apid));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GET_APID, response, rand, callback);
            }
        });
    }

    /**
     * Requests the bonus named by bonus, with the background flag set to true.
     */
    public static void getBonus(final String bonus, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GET_BONUS));
        param.add(new BasicNameValuePair("bonus", bonus));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GET_BONUS, response, rand, callback);
            }
        });
    }

    /**
     * Notifies friendId. This is one of the methods that pass false explicitly for the background
     * flag.
     */
    public static void wakeUpFriend(int friendId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", FRIEND_WAKE_UP));
        param.add(new BasicNameValuePair("friendId", String.valueOf(friendId)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, false, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(FRIEND_WAKE_UP, response, rand, callback);
            }
        });
    }

    /**
     * The constant's name(), "checkWakeUps", is the exact text getMessages sends as 'type', so
     * renaming it changes the request.
     */
    public static enum MessageType{
        checkWakeUps
    }

    /**
     * Fetches server messages of the given kind, with the background flag set to true.
     */
    public static void getMessages(final MessageType type, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GET_MESSAGES));
        param.add(new BasicNameValuePair("type", type.name()));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GET_MESSAGES, response, rand, callback);
            }
        });
    }

    /**
     * Sends the locally known language version as 'langVer'.
     */
    public static void getLanguage(final String version, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", GET_LANGUAGE));
        param.add(new BasicNameValuePair("langVer", version));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            @Override
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(GET_LANGUAGE, response, rand, callback);
            }
        });
    }

    /**
     * Reports the player's current level through the VK-interaction action.
     */
    public static void sendLevelToVK(IHTTPCallback callback) {

        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", VK_INTERACT));
        param.add(new BasicNameValuePair("vk_action", VK_ACTION_SEND_LEVEL));
        // Requires a current VK access token. If currentToken() returns null, this line throws
        // before any request is sent.
        param.add(new BasicNameValuePair("vk_user_id", VKAccessToken.currentToken().userId));
        param.add(new BasicNameValuePair("level", UserStorage.getLevel() + ""));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(VK_INTERACT, response, rand, callback);
            }
        });
    }

    /**
     * Joins several bosses in one call under the 'boss' action.
     */
    public static void bossJoin(int bossIds[], IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSS_ACTION));

        param.add(new BasicNameValuePair("type", BOSS_JOIN));
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Writes the ids between braces, with commas between them. For {5, 8, 13} the result is
        // "{5,8,13}". An empty array sends "{}".
        for (int i=0;i<bossIds.length;i++) {
            int bossId = bossIds[i];
            sb.append( bossId + (i == bossIds.length-1? "" : ","));
        }
        sb.append("}");
        param.add(new BasicNameValuePair("tboss_ids", sb.toString()));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSS_ACTION, response, rand, callback);
            }
        });
    }


    /**
     * Creates boss boss.id. When invite is non-null, the friend's id and that friend's boss id are
     * sent as well.
     */
    public static void bossCreate(BossData boss, UserBossInviteData invite, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSS_ACTION));

        param.add(new BasicNameValuePair("type", BOSS_CREATE));
        if( invite != null ) {
            param.add(new BasicNameValuePair("friend_id", Integer.toString(invite.friendId)));
            param.add(new BasicNameValuePair("friend_boss_id", Integer.toString(invite.friendBossId)));
        }
        param.add(new BasicNameValuePair("tboss", Integer.toString(boss.id)));

        // Sends the ids of every boss in local storage as a JSON array, for example "[5,8]". An
        // empty storage sends "[]".
        JSONArray tbosses = new JSONArray();
        for( BossData _boss : BossData.BossStorage.get().all() ) {
            tbosses.put(_boss.id);
        }
        param.add(new BasicNameValuePair("tbosses", tbosses.toString()));
        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, false, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                // Uses the getError overload, so a server error code is stored under 'error' where
                // onError can map it to a message.
                processingResultCommand(BOSS_ACTION, response, rand, true, false, callback);
            }
        });
    }

    /**
     * Lists bosses under the 'boss' action with the 'bosses' sub-type.
     */
    public static void bosses( IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSS_ACTION));
        param.add(new BasicNameValuePair("type", BOSS_LIST));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, false, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSS_ACTION, response, rand, callback);
            }
        });
    }

    /**
     * Reports a hit on bossId: the item id, the damage and the count are sent as decimal strings.
     * The boss argument is not sent.
     */
    public static void bossHit(int bossId, BossData boss, int artikulId, int damage, int cnt, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSS_ACTION));

        param.add(new BasicNameValuePair("type", BOSS_HIT));
        param.add(new BasicNameValuePair("boss_id", Integer.toString(bossId)));
        param.add(new BasicNameValuePair("artikul_id", Integer.toString(artikulId)));
        param.add(new BasicNameValuePair("damage", Integer.toString(damage)));
        param.add(new BasicNameValuePair("cnt", Integer.toString(cnt)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, false, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSS_ACTION, response, rand, callback);
            }
        });
    }

    /**
     * Invites friends to boss bossId, sending the map object id and the minimum HP. A server error
     * code is kept under 'error' for onError.
     */
    public static void bossInviteFriend(final int bossId, int mapObjectId, int minHP, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSS_ACTION));

        param.add(new BasicNameValuePair("type", BOSS_INVITE));
        param.add(new BasicNameValuePair("boss_id", Integer.toString(bossId)));
        param.add(new BasicNameValuePair("mo_id", Integer.toString(mapObjectId)));
        param.add(new BasicNameValuePair("min_hp", Integer.toString(minHP)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, false, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSS_ACTION, response, rand, true, false, callback);
            }
        });
    }

    /**
     * Reports that the player has finished with boss bossId.
     */
    public static void bossUserFin(int bossId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSS_ACTION));

        param.add(new BasicNameValuePair("type", BOSS_USER_FIN));
        param.add(new BasicNameValuePair("boss_id", Integer.toString(bossId)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, false, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSS_ACTION, response, rand, callback);
            }
        });
    }

    /**
     * Sends the purchase's signed data and signature for server-side verification. The reply is
     * processed with the default flags.
     */
    public static void purchaseOnServerVerify(String signedData, String signature, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", PURCHASE_VERIFY));

        param.add(new BasicNameValuePair("signedData", signedData));
        param.add(new BasicNameValuePair("signature", signature));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true,new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(PURCHASE_VERIFY, response, rand, callback);
            }
        });
    }

    /**
     * Creates a boss-wall invite for bossId.
     */
    public static void bossWallCreateInvite(int bossId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSSWALL_CREATE_INVITE));

        param.add(new BasicNameValuePair("bossId", String.valueOf(bossId)) );

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSSWALL_CREATE_INVITE, response, rand, callback);
            }
        });
    }

    /**
     * Lists boss-wall invites of a given type. tbossJson is sent as given under 'boss_id'.
     */
    public static void bossWallList(int type, final String tbossJson, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSSWALL_LIST));

        param.add(new BasicNameValuePair("type", Integer.toString(type)) );
        param.add(new BasicNameValuePair("boss_id", tbossJson ));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSSWALL_LIST, response, rand, callback);
            }
        });
    }

    /**
     * Sends the message id as 'msgId' to the make-invite-premium action.
     */
    public static void bossWallMakeInvitePremium(int messageId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSSWALL_MAKE_INVITE_PREMIUM));

        param.add(new BasicNameValuePair("msgId", String.valueOf(messageId)) );

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSSWALL_MAKE_INVITE_PREMIUM, response, rand, callback);
            }
        });
    }

    /**
     * Joins a boss from the wall, with the minimum HP. It is sent under the 'boss' action and
     * keeps server error codes for onError.
     */
    public static void bossWallJoin(int bossId, int minHp, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSS_ACTION));

        param.add(new BasicNameValuePair("type", BOSS_WALL_JOIN));
        param.add(new BasicNameValuePair("boss_id", Integer.toString(bossId)));
        param.add(new BasicNameValuePair("min_hp", Integer.toString(minHp)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSS_ACTION, response, rand, true, false, callback);
            }
        });
    }


    /**
     * Adds usrId to the blacklist and keeps any server error code under 'error'.
     */
    public static void blackListAdd(int usrId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSSWALL_BLACKLIST_ADD));
        param.add(new BasicNameValuePair("usrId", Integer.toString(usrId)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSSWALL_BLACKLIST_ADD, response, rand, true, false, callback);
            }
        });
    }


    /**
     * Fetches the blacklist with the default processing flags.
     */
    public static void blackList(IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSSWALL_BLACKLIST));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSSWALL_BLACKLIST, response, rand, callback);
            }
        });
    }


    /**
     * Removes usrId from the blacklist and keeps any server error code under 'error'.
     */
    public static void blackListDelete(int usrId, IHTTPCallback callback) {
        ArrayList<NameValuePair> param = getAllParams();

        final String rand = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", rand));
        param.add(new BasicNameValuePair("action", BOSSWALL_BLACKLIST_DELETE));
        param.add(new BasicNameValuePair("usrId", Integer.toString(usrId)));

        RequestManager.hashMD5(param, rand);

        RequestManager.sendRequest("http://api.example/ep.php", param, true, true, new IHTTPCallback() {
            public void httpCallback(final HashMap<String, Object> response) {
                processingResultCommand(BOSSWALL_BLACKLIST_DELETE, response, rand, true, false, callback);
            }
        });
    }

    /**
     * Shows a message for a failed response map. A specific localized text is chosen only when
     * 'error' is set, which processingResultCommand does only for getError callers. Other failures
     * hide RequestManager's dialog and show 'textError'.
     */
    public static void onError(HashMap<String, Object> response) {
        // The cast expects 'error' to be missing or an Integer, as processingResultCommand stores
        // it.
        Integer error = (Integer) response.get("error");
        if (error != null) {
            switch (error.intValue()) {
                case ServerConstans.E_SRV_BOSS_NOT_FOUND:
                    MessageBox.showMessage(Lang.text("wall.fight.not.found"));
                    break;
                case ServerConstans.E_SRV_BOSS_INVITE_NOT_FOUND: // invite not found
                    MessageBox.showMessage(Lang.text("boss.invite.not.found"));
                    break;
                case ServerConstans.E_SRV_BOSS_JOIN_NEEDS:
                    MessageBox.showMessage(Lang.text("boss.join.needs"));
                    break;
                case ServerConstans.E_SRV_BOSS_HP_MIN: // the list of fights needs a refresh
                    MessageBox.showMessage(Lang.text("wall.fight.refresh"));
                    break;
                case ServerConstans.E_SRV_BOSS_TIMEOUT: // boss timed out
                    MessageBox.showMessage(Lang.text("boss.timeout"));
                    break;
                case ServerConstans.E_SRV_BOSS_ALREADY_EXISTS: // such a boss already exists
                    MessageBox.showMessage(Lang.text("boss.exist"));
                    break;
                case ServerConstans.E_SRV_BOSS_TBOSS_EXISTS:
                    MessageBox.showMessage(Lang.text("wall.fight.tboss.exist"));
                    break;
                case ServerConstans.E_SRV_BOSS_BAD_INPUT:
                    MessageBox.showMessage(Lang.text("boss.bad.input"));
                    break;
                case ServerConstans.E_SRV_BOSS_REWARD_STATUS_ERROR:
                    MessageBox.showMessage(Lang.text("boss.reward.status.error"));
                    break;
                case ServerConstans.E_SRV_BOSS_REWARD_USER_ERROR:
                    MessageBox.showMessage(Lang.text("boss.reward.user.error"));
                    break;

                case ServerConstans.E_SRV_BOSS_WALL_STATUS_BAD: // boss has a bad wall status
                    MessageBox.showMessage(Lang.text("boss.wall.status.bad"));
                    break;
                case ServerConstans.E_SRV_BOSS_LOCK_ERROR: //Boss lock error
                    MessageBox.showMessage(Lang.text("boss.lock.error"));
                    break;
                case ServerConstans.E_SRV_IN_BLACK_LIST: //BlackList violation
                    MessageBox.showMessage(Lang.text("wall.fight.blacklist"));
                    break;
                case ServerConstans.E_SRV_FRIEND_NOT_FOUND:
                    MessageBox.showMessage(Lang.text("boss.friend.not.found"));
                    break;
                // An unmapped code shows the server's text followed by the code. For code 77 with
                // text "Busy", the dialog reads "Busy error=77".
                default:
                    MessageBox.showMessage((String) response.get("textError") + " error=" +error);
                    break;
            }
        } else {
            // Only this branch hides RequestManager's dialog. The code-specific branches above
            // leave it as it is.
            RequestManager.RequestManagerImpl.get().hideDialog();
            MessageBox.showMessage((String) response.get("textError"));
        }
    }
}
