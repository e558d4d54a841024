/*
 * Keeps the local boss-fight state in step with the server and the map, and opens the boss
 * dialogs. The create and change methods copy a server JSON boss, with its list of partner users,
 * into the partner and boss storages. The show methods check registration and then post dialogs to
 * the UI thread. processReward applies a reward command's bonuses. The restore methods take a
 * boss's map objects back off the map and lower the stored object level. The dance methods keep a
 * per-location boss template id in a private SharedPreferences file, and startTimerForRoom creates
 * a timed room record for a map object's room.
 */
package com.elravo.mmandroid.bosses;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.BaseCommandNew;
import com.elravo.mmandroid.commands.BossCommand;
import com.elravo.mmandroid.commands.results.BossCommandResult;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.BossRewardData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.dataex.UserBossPartnerData;
import com.elravo.mmandroid.dataex.UserBossRoomData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BossUtils {

    /**
     * Name of the SharedPreferences file used by saveDance, getDance and clearDance.
     */
    public static final String KEY = "boss_dance";
    /**
     * Log tag used when deleteInvite gets an error response.
     */
    public static final String TAG = "boss_hit";

    /**
     * Time of the last accepted battle-window open, in MiscFuncs.getSystemTime units; zero means
     * no open has happened yet.
     */
    private static long clickTime = 0;

    /**
     * Partners are saved to their storage before updateUsers runs, so the boss can gather them
     * when it is rebuilt. If any key is missing, the JSONException is logged and the partly filled
     * object is returned unsaved. Partners saved before the failing entry stay in storage.
     */
    public static UserBossData createBossInstance(JSONObject boss) {
        UserBossData userBoss = new UserBossData();
        try {
            userBoss.bossId = boss.getInt("id");
            userBoss.tbossId = boss.getInt("tboss_id");
            userBoss.creatorId = boss.getInt("user_id");

            userBoss.cTime = boss.getLong("ctime");
            userBoss.dTime = boss.getLong("dtime");
            userBoss.hp = boss.getInt("hp");
            userBoss.maxHP = boss.getInt("max_hp");
            userBoss.hitsPerDay = boss.getInt("hitsPerDay");
            userBoss.instantKillPrice = boss.getInt("instantKillPrice");
            userBoss.ttl = boss.getInt("ttl");
            userBoss.status = boss.getInt("status");

            JSONArray users = boss.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);

                UserBossPartnerData partner = new UserBossPartnerData();
                partner.bossId = userBoss.bossId;
                partner.tbossId = userBoss.tbossId;
                partner.userId = user.getInt("user_id");
                partner.userName = user.getString("user_name");
                partner.userAvatar = user.getInt("user_avatar");
                partner.hits = user.getInt("hits");
                partner.status = user.getInt("status");
                partner.cTime = user.getLong("ctime");
                partner.dTime = user.getLong("dtime");

                UserBossPartnerData.UserBossPartnerStorage.get().save(partner);
            }

            userBoss.updateUsers();

            UserBossData.UserBossStorage.get().save(userBoss);
        } catch (JSONException e) {
            Log.e("boss", "BossUtils|createBossInstance: bad data in response ");
        }
        return userBoss;
    }

    /**
     * Updates an already known boss in place and returns false if the JSON is bad. Fields set
     * before the failing key keep their new values. Unlike createBossInstance, it reads
     * hit_day_cnt for each partner. When instant_kill_status is absent, instaKillStatus is set to
     * -1.
     */
    public static boolean changeBossInstance(JSONObject boss, UserBossData userBoss) {
        try {
            userBoss.hp = boss.getInt("hp");
            userBoss.maxHP = boss.getInt("max_hp");
            userBoss.hitsPerDay = boss.getInt("hitsPerDay");
            userBoss.instantKillPrice = boss.getInt("instantKillPrice");
            userBoss.ttl = boss.getInt("ttl");
            userBoss.status = boss.getInt("status");
            if(boss.has("instant_kill_status")) {
                userBoss.instaKillStatus = boss.getInt("instant_kill_status");
            } else {
                userBoss.instaKillStatus = -1;
            }

            JSONArray users = boss.getJSONArray("users");

            // Existing partners are looked up by user id, so a user already stored is updated in
            // its saved object rather than duplicated.
            SparseArray<UserBossPartnerData> partners = UserBossPartnerData.UserBossPartnerStorage.get().getPartners(userBoss.bossId);

            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);

                int uid = user.getInt("user_id");
                // A user not yet in the array gets a fresh object. Saving it below adds it to
                // storage.
                UserBossPartnerData partner = partners.get(uid, new UserBossPartnerData());
                partner.bossId = userBoss.bossId;
                partner.tbossId = userBoss.tbossId;
                partner.userId = uid;
                partner.userName = user.getString("user_name");
                partner.userAvatar = user.getInt("user_avatar");
                partner.hits = user.getInt("hits");
                partner.status = user.getInt("status");
                partner.cTime = user.getLong("ctime");
                partner.dTime = user.getLong("dtime");
                partner.hitDayCnt = user.getInt("hit_day_cnt");

                UserBossPartnerData.UserBossPartnerStorage.get().save(partner);
            }

            userBoss.updateUsers();

            UserBossData.UserBossStorage.get().save(userBoss);
        } catch (JSONException e) {
            Log.e("boss", "BossUtils|changeBossInstance: bad data in response ");

            return false;
        }

        return true;
    }

    /**
     * A null mySocialInfo is taken to mean the player has not registered. Returns false at once,
     * while the register dialog (mode 1) appears later on the UI thread.
     */
    public static boolean checkUserRegister() {
        if (FriendStorage.mySocialInfo == null) {
            final HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("mode", 1);

            LiquidStorage.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                }
            });

            return false;
        }
        return true;
    }

    /**
     * Opens the battle dialog at most once per window. A call within 3 time units of the last
     * accepted one is dropped; for example, with clickTime 100, calls at 101 to 103 are ignored
     * and a call at 104 opens it. A call rejected by registration does not update clickTime.
     */
    public static void showBossBattleWindow(BossData bossData, UserBossData userBoss, MapArtefactData mapArtData) {
        if (!checkUserRegister()) {
            return;
        }
        if (clickTime > 0 && (MiscFuncs.getSystemTime() - clickTime) <= 3) {
            return;
        }
        // Set before the dialog is posted, so a second call made before the UI thread runs is
        // already blocked.
        clickTime = MiscFuncs.getSystemTime();
        final HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("boss_data", bossData);
        options.put("user_boss_data", userBoss);
        options.put("map_object_data", mapArtData);
        LiquidStorage.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_BOSS_BATTLE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
        });
    }

    /**
     * The parameter keys here differ from those of the battle dialog ("boss", "userBoss",
     * "mapArtData", "smallVer"), because the reward dialog reads its own set.
     */
    public static void showBossRewardWindow(BossData bossData, UserBossData userBoss, MapArtefactData mapArtData, boolean smallVer){
        if (!checkUserRegister()) {
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("smallVer",smallVer);
        params.put("boss",bossData);
        params.put("userBoss", userBoss);
        params.put("mapArtData", mapArtData);
        LiquidStorage.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_BOSS_REWARD, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
        });
        // Runs on the calling thread right after the dialog is queued, so the achievement check
        // does not wait for the dialog to appear.
        AchievCommand.checkAchiev(AchievGoalData.GoalTypes.BOSS_DEFEAT.value, "" + userBoss.tbossId);
    }

    /**
     * The reward command runs synchronously. A result of 1 means success, and only then are the
     * bonuses, plus any boss-creation bonus, added to the inventory. Returns false with no local
     * change otherwise.
     */
    public static boolean processReward(int bossId, String mapObjectCode){
        BossCommandResult res = BossCommand.bossReward(bossId, mapObjectCode);
        if(res.result == 1){
            // The camera centre is taken first; the dropped-item display uses it as its origin
            // point.
            Point p = MapActivity.getCenterCamera();
            InventoryCollection invUpdate = new InventoryCollection(res.bonus);
            invUpdate.addToInventory(false);

            if (res.createBossBonus != null) {
                invUpdate = new InventoryCollection(res.createBossBonus);
                invUpdate.addToInventory(false);
            }

            // Finished quests are checked after the inventory has changed and attached to the
            // result before it is passed to BaseCommandNew.success.
            res.fin_quests = Quest.check_quest_fin(0, null);
            BaseCommandNew.success(res);
            MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
            return true;
        }
        return false;
    }

    /**
     * Takes the first reward bonus of type 1 for the boss template and treats its field as an
     * artikul id. Returns null when no such bonus exists. A field that is not an integer throws
     * NumberFormatException.
     */
    public static ArtikulData getLootArtikul(int tbossId) {
        ArtikulData artikulData = null;

        Collection<BonusItemData> bonuses = BossRewardData.BossRewardStorage.get().getRewardBonusId(tbossId, 1);

        if(bonuses != null && bonuses.size() > 0) {
            int artId = Integer.parseInt(bonuses.iterator().next().field);
            artikulData = ArtikulStorage.getArtikul(artId);
        }

        return artikulData;
    }

    /**
     * Undoes a map object one step below mapArtData.id. Example: for id 50, entry 49 is removed
     * and the level drops by 1. A club also removes entry 48 and the level drops by 2. Nothing
     * changes unless the first entry exists.
     */
    public static void restoreMapObject(MapArtefactData mapArtData, int roomId) {
        if (mapArtData != null) {
            int id = mapArtData.id - 1;

            UserMapArtefactData userMapOjbect = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, id);
            if (userMapOjbect != null) {
                UserMapArtefactData.UserMapArtefactStorage.get().removeObject(userMapOjbect);
                if (mapArtData.isClub()) {
                    userMapOjbect = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, id - 1);
                    if (userMapOjbect != null) {
                        UserMapArtefactData.UserMapArtefactStorage.get().removeObject(userMapOjbect);
                        id--;
                    }
                }

                // The level drop does not depend on whether the club's second entry was found.
                MapArtefactInfo info = MapArtefactData.MapArtefactStorage.completeMapArts.get(mapArtData.code);
                if (info != null) {
                    info.objectLevel--;
                    info.objectLevel -= mapArtData.isClub() ? 1 : 0;
                    MapArtefactData.MapArtefactStorage.completeMapArts.put(mapArtData.code, info);
                }

                // Controllers for the code are cleared before all controllers are rebuilt by
                // level, so none keeps the old level.
                MapArtefactData.MapArtefactStorage.cleanControllersByCode(mapArtData);
                MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();

                UserBossRoomData bossRoom = UserBossRoomData.UserBossRoomStorage.get().itemByUniqueIndex(0, roomId);
                if (bossRoom != null) {
                    UserBossRoomData.UserBossRoomStorage.get().removeObject(bossRoom);
                }

                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
            }
        }
    }

    /**
     * Starts at mapArtData.id itself, not id - 1 as in restoreMapObject. On success one more lower
     * entry and the boss room record are removed too. Example: club id 50 on success removes 50,
     * 49 and 48 and lowers the level by 3. A non-club failure removes only 50 and lowers it by 1.
     */
    public static void restoreBossBattle(MapArtefactData mapArtData, int roomId, boolean failure) {
        if (mapArtData != null) {
            int id = mapArtData.id;

            UserMapArtefactData userMapOjbect = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, id);
            if (userMapOjbect != null) {
                UserMapArtefactData.UserMapArtefactStorage.get().removeObject(userMapOjbect);

                if (mapArtData.isClub()) {
                    userMapOjbect = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, id - 1);
                    if (userMapOjbect != null) {
                        UserMapArtefactData.UserMapArtefactStorage.get().removeObject(userMapOjbect);
                        id--;
                    }
                }

                if (!failure) {
                    // id may already have been lowered by the club branch, so the extra entry is
                    // counted from the last one removed. id 107 is special-cased to 111 instead of
                    // 106.
                    int secondObjectId = id - 1;
                    if(id == 107) {
                        secondObjectId = 111;
                    }
                    userMapOjbect = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, secondObjectId);
                    if (userMapOjbect != null) {
                        UserMapArtefactData.UserMapArtefactStorage.get().removeObject(userMapOjbect);
                    }
                }

                MapArtefactInfo info = MapArtefactData.MapArtefactStorage.completeMapArts.get(mapArtData.code);
                if (info != null) {
                    info.objectLevel -= failure ? 1 : 2;
                    info.objectLevel -= mapArtData.isClub() ? 1 : 0;
                    MapArtefactData.MapArtefactStorage.completeMapArts.put(mapArtData.code, info);
                }

                // Clubs also lose their saved dance template, so getDance falls back to its
                // default next time.
                if (mapArtData.isClub()) {
                    clearDance(mapArtData);
                }

                MapArtefactData.MapArtefactStorage.cleanControllersByCode(mapArtData);
                MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();

                // On failure the room record is kept, so its timer stays in place.
                if (!failure) {
                    UserBossRoomData bossRoom = UserBossRoomData.UserBossRoomStorage.get().itemByUniqueIndex(0, roomId);
                    if (bossRoom != null) {
                        UserBossRoomData.UserBossRoomStorage.get().removeObject(bossRoom);
                    }
                }

                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
            }
        }
    }

    /**
     * commit writes synchronously, so a getDance call right afterwards sees the new value.
     */
    public static void saveDance(int tbossId, String code) {
        final String key = getFieldFromCryptBoss(code);
        SharedPreferences prefs = LiquidStorage.getMapActivity().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, tbossId);
        editor.commit();
    }

    /**
     * Returns tbossIdDefault when nothing has been saved for this location, or after clearDance.
     */
    public static int getDance(String code, int tbossIdDefault) {
        SharedPreferences prefs = LiquidStorage.getMapActivity().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        final String key = getFieldFromCryptBoss(code);
        return prefs.getInt(key, tbossIdDefault);
    }

    public static void clearDance(MapArtefactData mapArtefactData) {
        final String key = getFieldFromCryptBoss(mapArtefactData.code);
        SharedPreferences prefs = LiquidStorage.getMapActivity().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Builds the preference key from the location code. "crypt_house" gives "tboss_id_house" and
     * "crypt_hotel" gives "tboss_id_hotel". Any other code is appended with no separator, so "x"
     * gives "tboss_idx". A null code throws NullPointerException.
     */
    private static String getFieldFromCryptBoss(String code) {
        String field = "tboss_id";

        if (code.equals("crypt_house")) {
            field += "_house";
        } else if (code.equals("crypt_hotel")) {
            field += "_hotel";
        } else {
            field += code;
        }

        return field;
    }

    /**
     * Marks the invite inactive on the server. Only an error status is handled: its text is shown
     * and the request dialog is hidden, while a success response does nothing here.
     */
    public static void deleteInvite(int inviteId) {
        NetworkProtocol.wallGiftWishSetInactive(inviteId, true, new IHTTPCallback() {

            @Override
            public void httpCallback(HashMap<String, Object> response) {
                if(response.get("status").equals("error")) {
                    Log.w(TAG, "Bad response status: " + response.toString());
                    MessageBox.showMessage((String) response.get("textError"));
                    RequestManager.RequestManagerImpl.get().hideDialog();
                }
            }
        });
    }

    /**
     * Creates a boss room record only when none exists, so calling again does not restart the
     * timer.
     */
    public static void startTimerForRoom(MapArtefactData mapArtefactData) {
        if (null != mapArtefactData) {
            MapArtefactData mapArtefactWithRoom = MapArtefactData.MapArtefactStorage.getMapArtefactWithRoom(mapArtefactData.code);
            if (null != mapArtefactWithRoom) {
                int roomId = mapArtefactWithRoom.room_id;

                UserBossRoomData bossRoom = UserBossRoomData.UserBossRoomStorage.get().itemByUniqueIndex(0, roomId);
                if (null == bossRoom) {
                    RoomData room = RoomDataStorage.getRoom(roomId);
                    final UserRoomData userRoomData = RoomDataStorage.getUserRoom(roomId);
                    // No timer is set when the room has status 2, or when it is available but the
                    // user has no room entry for it.
                    if (room.getStatus() == 2 || (room.isAvailable() && userRoomData == null)) {
                        return;
                    }

                    bossRoom = new UserBossRoomData();
                    bossRoom.price = mapArtefactWithRoom.deletePrice;
                    bossRoom.roomId = room.id;
                    bossRoom.ttl = mapArtefactWithRoom.ttl;

                    // Expiry is the current time plus the artefact's ttl. For example, a ttl of
                    // 3600 at time 1000 gives dTime 4600.
                    bossRoom.dTime = MiscFuncs.getSystemTime() + mapArtefactWithRoom.ttl;

                    UserBossRoomData.UserBossRoomStorage.get().save(bossRoom);
                }
            }
        }
    }
}
