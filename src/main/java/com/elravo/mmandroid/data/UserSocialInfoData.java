/*
 * Describes another player, usually a friend, for the social screens. It is built from a local
 * database cursor, from a server JSON object, or from explicit values. It maps the numeric avatar
 * string to drawable resources, and builds the profession helper text from Lang templates and
 * FriendProfessionData. The active flag and the wake-up time are saved per player id in
 * FriendWakeUpStore against the current activity. getLevel works out the level from exp instead of
 * reading the level field.
 */
package com.elravo.mmandroid.data;

import android.database.Cursor;
import android.util.Log;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.commands.serverlogic.Reputation;
import com.elravo.mmandroid.dataex.FriendProfessionData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSocialInfoData {

    public int id = 0;
    public String nickname = "";
    public String houseName = "";
    public String avatar = "";
    public int exp = 0;
    public int level = 0;
    public int professionId = 0;
    public int totalMoney = 0;
    public int totalMoneyR = 0;
    public int status = 0;
    public int rating = 0;
    public int friendliness = 0;
    public HashMap<Integer, Integer> sentArtikulsLimitGroups = new HashMap();
    public long lastVisitTime = 0;
    public int hintsLeft = 0;
    public long giftRequestTime = 0;
    public boolean helps;
    public long helpedTime = 0;
    public int receivedFreeGiftToday;
    public boolean locked = true;
    /**
     * Read from and written through FriendWakeUpStore so the value lasts beyond this object.
     */
    private boolean active = true; //friend active - need wake up

    private UserSocialInfoData() {

    }

    public UserSocialInfoData(int id) {
        this.id = id;
    }

    public UserSocialInfoData(int id, String nickname, String houseName, String avatar, int exp, int level, int professionId, int totalMoney, int status, int rating, int friendliness) {
        this.id = id;
        this.nickname = nickname;
        this.houseName = houseName;
        this.avatar = avatar;
        this.exp = exp;
        this.level = level;
        this.professionId = professionId;
        this.totalMoney = totalMoney;
        this.status = status;
        this.rating = rating;
        this.friendliness = friendliness;
    }

    public UserSocialInfoData(Cursor c) {
      // Any failure is logged and not rethrown, so fields read before the failing column keep
      // their values and the rest keep their defaults.
      try {
        id = c.getInt(c.getColumnIndex("id"));
        nickname = c.getString(c.getColumnIndex("nickname"));
        houseName = c.getString(c.getColumnIndex("house_name"));
        avatar = c.getString(c.getColumnIndex("avatar"));
        exp = c.getInt(c.getColumnIndex("exp"));
        professionId = c.getInt(c.getColumnIndex("professionId"));
        level = c.getInt(c.getColumnIndex("level"));
        totalMoney = c.getInt(c.getColumnIndex("totalMoney"));
        totalMoneyR = c.getInt(c.getColumnIndex("totalMoneyR"));
        status = c.getInt(c.getColumnIndex("status"));
        rating = c.getInt(c.getColumnIndex("rating"));
        lastVisitTime = c.getLong(c.getColumnIndex("last_visit_time"));
        hintsLeft = c.getInt(c.getColumnIndex("hints_left"));
        // Read with getInt although the field is a long, so only values that fit in an int come
        // through whole.
        giftRequestTime = c.getInt(c.getColumnIndex("gift_request_time"));
        locked = c.getInt(c.getColumnIndex("locked")) == 1;
        helps = c.getInt(c.getColumnIndex("helps")) == 1;
        helpedTime = c.getInt(c.getColumnIndex("helped_time"));

        // Looks up the saved flag by id, so id must be read before this line.
        active = FriendWakeUpStore.getActive(LiquidStorage.getCurrentActivity(), id);
       } catch (Exception e) {
         Log.e("UserSocialInfoData", "Cursor parse error", e);
       }
    }

    /**
     * Фабрика
     */
    public static UserSocialInfoData parseFromJSON(JSONObject friendObject) throws JSONException {
        UserSocialInfoData friend = new UserSocialInfoData();
        // These four keys are required, because the getters throw JSONException when a key is
        // absent; id is optional. All other fields keep their defaults.
        friend.helpedTime = friendObject.getLong("helpedTime");
        friend.helps = friendObject.getBoolean("helps");
        friend.nickname = friendObject.getString("nickname");
        friend.locked = friendObject.getBoolean("locked");
        if (friendObject.has("id")) {
            friend.id = friendObject.getInt("id");
            UserSocialInfoData myfriend = FriendStorage.getFriendUserSocialInfo(friend.id);
            //nick in friends list has priority
            if (myfriend != null && myfriend.nickname.length() > 0) {
                friend.nickname = myfriend.nickname;
            }
        }
        return friend;
    }

    /**
     * Copies only a subset of the fields; level, totalMoneyR, locked, helps and the time fields
     * other than lastVisitTime stay as they were. A null source changes nothing.
     */
    public void copy(UserSocialInfoData data) {
        if (data != null) {
            id = data.id;
            nickname = data.nickname;
            houseName = data.houseName;
            avatar = data.avatar;
            exp = data.exp;
            professionId = data.professionId;
            totalMoney = data.totalMoney;
            status = data.status;
            rating = data.rating;
            friendliness = data.friendliness;
            hintsLeft = data.hintsLeft;
            lastVisitTime = data.lastVisitTime;
        }
    }

    public FriendProfessionData getProfession() {
        FriendProfessionData data = FriendProfessionData.FriendProfessionStorage.get().getData(professionId);
        // An unknown professionId yields an empty default object, so callers never receive null.
        return data == null ? new FriendProfessionData() : data;
    }

    public int avatarResourceId() {
        int avatarId = R.drawable.ava_0;
        try {
            // A non-numeric avatar such as an empty string makes parseInt throw, and the catch
            // keeps ava_0; "3" gives ava_3.
            avatarId = getAvatarResourceId(Integer.parseInt(avatar));
        } catch (Exception e) {
        }
        return avatarId;
    }

    public int avatarLargeResourceId() {
        int avatarId = R.drawable.ava_big_1;
        try {
            // Parse failures keep ava_big_1, which is also the result for numbers outside 1 to 8.
            avatarId = getAvatarLargeResourceId( Integer.parseInt( avatar ) );
        } catch (Exception e) {
        }
        return avatarId;
    }

    public static int getAvatarLargeResourceId( int avatar ) {
    switch (avatar ) {
        case 1:
            return R.drawable.ava_big_1;
        case 2:
            return R.drawable.ava_big_2;
        case 3:
            return R.drawable.ava_big_3;
        case 4:
            return R.drawable.ava_big_4;
        case 5:
            return R.drawable.ava_big_5;
        case 6:
            return R.drawable.ava_big_6;
        case 7:
            return R.drawable.ava_big_7;
        case 8:
            return R.drawable.ava_big_8;
        default:
            return R.drawable.ava_big_1;
    }
}

    public static int getAvatarResourceId( int avatar ) {
        switch (avatar) {
            case 1:
                return R.drawable.ava_1;
            case 2:
                return R.drawable.ava_2;
            case 3:
                return R.drawable.ava_3;
            case 4:
                return R.drawable.ava_4;
            case 5:
                return R.drawable.ava_5;
            case 6:
                return R.drawable.ava_6;
            case 7:
                return R.drawable.ava_7;
            case 8:
                return R.drawable.ava_8;
            // Numbers outside 1 to 8, including 0, fall back to ava_0.
            default:
                return R.drawable.ava_0;
        }
    }

    public static int getAvatarResourceId( UserSocialInfoData data ) {
        return data == null ? R.drawable.ava_0 : data.avatarResourceId();
    }

    public String getProfessionDescription() {
        FriendProfessionData data = getProfession();
        String description = "";
        // For any bonus type other than these three the template stays empty, and so the method
        // returns an empty string.
        switch (data.getBonusType()) {
            case DROP:
                description = Lang.text("friendhelper.hunter");
                break;
            case EXP:
                description = Lang.text("friendhelper.science");
                break;
            case MONEY:
                description = Lang.text("friendhelper.banker");
                break;
        }
        // The first %s becomes the nickname, the next %s the profession title and %d the value;
        // quoteReplacement stops '$' or '\' in a nickname or title from being read as group
        // references by replaceFirst.
        return description.replaceFirst("%s", Matcher.quoteReplacement(nickname)).replaceFirst("%s", Matcher.quoteReplacement(data.getTitle())).replaceFirst("%d", String.valueOf(data.getValue()));

    }

    public int getLevel() {
        return LevelData.levelOnExp(exp);
    }

    public int getReputation() {
        return Reputation.reputation_by_val(rating).id.intValue();
    }

  public boolean isActive() {
    return active;
  }

  public boolean isAttemptedToWokeUp() {
    long wokeUpTime = FriendWakeUpStore.getWakeUpTime(LiquidStorage.getCurrentActivity(), id);
    // True when the last wake-up attempt was at most 1440 minutes, that is 24 hours, ago.
    return MiscFuncs.TimeUnit.MINUTES.getElapsedTime(wokeUpTime) <= 24 * 60;
  }

  public void setActive(boolean active) {
    this.active = active;

    FriendWakeUpStore.setActive(LiquidStorage.getCurrentActivity(), id, active);
  }

  public void wakeUp() {
    // Records the current system time, which isAttemptedToWokeUp later measures against.
    FriendWakeUpStore.setWakeUpTime(LiquidStorage.getCurrentActivity(), id, MiscFuncs.getSystemTime());
  }
}
