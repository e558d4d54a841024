/*
 * Checks a request to enter a room against locally held game data, charges the energy cost and
 * switches the app into the room. behavior reads roomData, modeData and freeFriendId from options
 * and checks the room, mode, master level, energy, level and friend conditions. If any check fails
 * it shows a localized error and returns with no state changed. On success it saves the room start
 * to the user record and builds an artifact-removal callback that executeCallback runs later. It
 * then moves LiquidStorage to ON_ROOM, opens the room on the UI thread and deducts energy. The out
 * map is shared by both phases and by the callback.
 */
package com.elravo.mmandroid.commands;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.ScreenReciever;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Room;
import com.elravo.mmandroid.commands.serverlogic.Skill;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.commands.serverlogic.UserFriend;
import com.elravo.mmandroid.components.CollectionMiniPanel;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.ModeData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomModeData;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.RoomLinkData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MemoryStatistics;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Collection;
import java.util.HashMap;

/**
 * Command that both checks and performs room entry on the client, writing the results into local
 * storage.
 */
public class StartRoomCommand extends BaseCommand {

    /**
     * Key under which the room-not-found check stores its code; the other checks use the key
     * "error".
     */
    private static final String TAG_ERROR = "Error";
    /**
     * Stays null until every check in behavior passes, so executeCallback does nothing for a
     * rejected or not-yet-run start.
     */
    private RoomLauncher.OnRoomFinishedSuccess onFinishRoomSuccess = null;


    /**
     * Works in two phases: a checked phase whose Exceptions end in a message box and an early
     * return, then an entry phase that changes app state and energy.
     */
    @Override
    protected void behavior(final Context context, final HashMap<String, Object> options) {
        CollectionMiniPanel.hidePanel();

        final HashMap<String, Object> out = new HashMap<String, Object>();

        if (!options.containsKey("roomData")) {
            // These checks run before the try block, and Error is not an Exception, so a missing
            // option propagates to the caller instead of reaching the message box.
            throw new Error("startRoomBeh. Некорректно задан параметр RoomData roomData");
        }
        final RoomData roomData = ( RoomData) options.get("roomData");
        if (!options.containsKey("modeData")) {
            throw new Error("startRoomBeh. Некорректно задан параметр RoomModeData modeData");
        }
        final RoomModeData modeData = ( RoomModeData ) options.get("modeData");
        if (!options.containsKey("freeFriendId")) {
            throw new Error("startRoomBeh. Некорректно задан параметр int freeFriendId");
        }
        // The value is unboxed from Integer, so an entry that is present but null would throw
        // NullPointerException here.
        final int freeFriendId = (Integer) options.get("freeFriendId");

        // Takes the friend currently held in FriendStorage; 0 means no deal friend, and the deal
        // checks below are skipped.
        int deal_friend_id = 0;
        if (FriendStorage.takenFriendId != 0) {
            deal_friend_id = FriendStorage.takenFriendId;
        }

        boolean exist_room = RoomDataStorage.hasRoomWithCode(roomData.code);

        ModeData mode = Room.room_mode_type_get(modeData.modeId);

        final RoomModeData room_mode = Room.room_mode_get(roomData.realId, modeData.modeId);

        int energy_need;
        try {
            if (!exist_room) {
                // Each failed check logs, stores its code in out and throws with that code, which
                // the catch block appends to the localized prefix.
                Log.e("srv_error_room_not_found", "Комната не найдена");
                out.put(TAG_ERROR, "srv_error_room_not_found");
                throw new Exception("srv_error_room_not_found");
            }
            if (mode == null) {
                Log.e("srv_error_room_mode_not_found", "Не найден режим прохождения комнаты");
                out.put("error", "srv_error_room_mode_not_found");
                throw new Exception("srv_error_room_mode_not_found");
            }
            if (room_mode == null) {
                Log.e("srv_error_room_mode_not_found", "Не найден режим прохождения комнаты");
                out.put("error", "srv_error_room_mode_not_found");
                throw new Exception("srv_error_room_mode_not_found");
            }

            // User progress is looked up by roomData.id, while mode, master level and link data
            // are looked up by roomData.realId.
            final UserRoomData user_room = Room.user_room_get(roomData.id);
            int user_ml = user_room.masterLevel;

            // The requested mode must be the room's next mode for this user, so modes cannot be
            // skipped or repeated.
            if (user_room.getNextModeId() != modeData.modeId) {
                Log.v("srv_error_room_mode", "Неверный режим прохождения комнаты");
                out.put("error", "srv_error_room_mode");
                throw new Exception("srv_error_room_mode");
            }

            // Picks the master level row that matches the user's current master level in this
            // room; its energyNeed is the base cost.
            MasterLevelData room_master_level = Room.room_master_level_get(roomData.realId, user_ml);

            if (room_master_level == null) {
                Log.v("srv_error_room_ml_not_found", "Не найден уровень мастерства комнаты!");
                out.put("error", "srv_error_room_ml_not_found");
                throw new Exception("srv_error_room_ml_not_found");
            }

            // calc_needed_energy()
            energy_need = (int) (room_master_level.energyNeed + UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("MODE_" + mode + "_ENERGY_MOD"));
            // Cost is the master level energyNeed plus the mode skill modifier, plus
            // ROOM_ENERGY_NEED_MOD, each cast to int; for example 10 + (-2) = 8, then 8 + 1 = 9.
            energy_need = (int) (energy_need + UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_ENERGY_NEED_MOD"));

            // A phenomenon on this room adds its own energyNeedMode, and the linked rooms are not
            // examined.
            if (user_room.phenomenonId != 0) {
                FenomenData phenomenon = RoomDataStorage.getFenomen(user_room.phenomenonId);
                energy_need += phenomenon.energyNeedMode;
            } else {
                int need_mod = 0;
                // With no phenomenon here, only the single largest energyNeedModeForLink among
                // linked rooms that have a phenomenon is added. Link modifiers of 2 and 5 add 5,
                // not 7. Because need_mod starts at 0, negative modifiers add nothing.
                Collection<RoomLinkData> room_links = Room.room_link_list(roomData.realId);
                if (room_links != null) {
                    for (RoomLinkData room_link: room_links) {
                        UserRoomData u_room = Room.user_room_get(room_link.secondRoomId);
                        if (u_room != null)
                            if (u_room.phenomenonId != 0) {
                                FenomenData u_phenomenon = RoomDataStorage.getFenomen(u_room.phenomenonId);
                                int room_mod = u_phenomenon.energyNeedModeForLink;
                                if (room_mod > need_mod) {
                                    need_mod = room_mod;
                                }
                            }
                    }
                    energy_need += need_mod;
                }
            }

            // Any tutorial status other than -1, or an active tutorial session, makes entry free.
            // This overrides every modifier above.
            if (UserStorage.getTutorialStatus() != -1) {
                energy_need = 0;
            }

            if (TutorialManager.getInstance().inTutorial()) {
                energy_need = 0;
            }

            // Cellar rooms are paid from the energy manager's light energy, other rooms from the
            // normal energy pool; the deduction later uses the same split.
            if (roomData.isCellarRoom()) {
                if (energy_need > UserStorage.getEnergyManager().getEnergyLight()) {
                    out.put("error", "srv_error_room_energy_amount");
                    Log.v("ENTER ROOM", "not enough energy light");
                    throw new Exception("not enough energy light");
                }
            } else {
                if (energy_need > UserStorage.getEnergy()) {
                    out.put("error", "srv_error_room_energy_amount");
                    Log.v("ENTER ROOM", "not enough energy");
                    throw new Exception("not enough energy");
                }
            }
            // allow 0 to unlimit level
            if (user_room == null) {
                if (UserStorage.getLevel() < roomData.levelMin || (roomData.levelMax > 0 && UserStorage.getLevel() > roomData.levelMax)) {
                    Log.e("StartRoomCommand", "Комната недоступна по уровню!");
                    out.put("error", "srv_error_room_need_level");
                    throw new Exception("srv_error_room_need_level");
                }
            }

            // A freeFriendId of 0 or below skips these checks. Otherwise the friend's string flags
            // are parsed and must include NEIGHBOUR and LOCK, with the stored room_id equal to
            // this room's id, and the FREE bit set.
            if (freeFriendId > 0) {
                HashMap<String, String> friend = UserFriend.user_friend_get(freeFriendId);
                if (friend.isEmpty()) {
                    Log.e("srv_error_friend_not_found", "Друг не найден");
                    out.put("error", "srv_error_friend_not_found");
                    throw new Exception("srv_error_friend_not_found");
                }
                if ((Integer.parseInt(friend.get("flags")) & UserFriend.FRIEND_FLAG_NEIGHBOUR) == 0) {
                    Log.e("srv_error_friend_not_neighbour", "Друг не является соседом");
                    out.put("error", "srv_error_friend_not_neighbour");
                    throw new Exception("srv_error_friend_not_neighbour");
                }
                if((Integer.parseInt(friend.get("flags")) & UserFriend.FRIEND_FLAG_LOCK) == 0 || Integer.parseInt(friend.get("room_id")) != roomData.id) {
                    Log.e("srv_error_friend_not_lock", "Друг не запер в комнате!");
                    out.put("error", "srv_error_friend_not_lock");
                    throw new Exception("srv_error_friend_not_lock");
                }
                if((Integer.parseInt(friend.get("flags")) & UserFriend.FRIEND_FLAG_FREE) == 0) {
                    Log.e("srv_error_friend_already_free", "Друг уже освобожден");
                    out.put("error", "srv_error_friend_already_free");
                    throw new Exception("srv_error_friend_already_free");
                }
            }

            // For the taken deal friend, the FREE bit must be clear and enough time must have
            // passed since deal_time.
            if(deal_friend_id > 0) {
                HashMap<String, String> friend = UserFriend.user_friend_get(deal_friend_id);
                if(friend.isEmpty()) {
                    Log.e("srv_error_friend_not_found", "Друг не найден");
                    out.put("error", "srv_error_friend_not_found");
                    throw new Exception("srv_error_friend_not_found");
                }
                if((Integer.parseInt(friend.get("flags")) & UserFriend.FRIEND_FLAG_FREE) != 0) {
                    Log.e("srv_error_friend_not_free", "Друг не освобожден");
                    out.put("error", "srv_error_friend_not_free");
                    throw new Exception("srv_error_friend_not_free");
                }

                // The timeout is FRIEND_DEAL_TIMEOUT plus the FRIEND_DEAL_TIMEOUT_MOD skill. With
                // 3600 + (-600) = 3000 and a deal at 1000, a start at 3500 gives 2500 < 3000 and
                // is rejected.
                if((MiscFuncs.getSystemTime() - Long.parseLong((friend.get("deal_time")))) < (SettingStorage.FRIEND_DEAL_TIMEOUT + UserSkillData.UserSkillStorage.get().getSkillValue("FRIEND_DEAL_TIMEOUT_MOD")) ) {
                    Log.e("srv_error_friend_deal_timeout", "Для данного друга еще не истек таймаут");
                    out.put("error", "srv_error_friend_deal_timeout");
                    throw new Exception("srv_error_friend_deal_timeout");
                }
            }

            // Built here but run only through executeCallback after the room finishes. It captures
            // user_room, room_mode, room_master_level and the shared out map.
            onFinishRoomSuccess = new RoomLauncher.OnRoomFinishedSuccess() {
                @Override
                public void onRoomFinished() {
                    // remove_needed_artikuls
                    if (user_room.phenomenonId == 0) {
                        // When no phenomenon is active, a mode-level required item takes
                        // precedence; the master level's requirement is used only when the mode
                        // has none.
                        if (room_mode.needArtikulId > 0 && room_mode.needArtikulCnt > 0) {
                            int need_count = Artifact.artifact_count(room_mode.needArtikulId, true, 3);

                            // A shortfall records an error in out, but removal is still attempted
                            // with the full required count.
                            if (need_count < room_mode.needArtikulCnt) {
                                Log.e("srv_error_room_need_artifacts", "Нет необходимого количества предмета");
                                out.put("error", "srv_error_room_need_artifacts");
                            }

                            HashMap<Integer, InventoryData> status = Artifact.artifact_remove(room_mode.needArtikulId, room_mode.needArtikulCnt, 3 );
                            // Removed entries are merged into any existing artifacts_del map, so
                            // earlier removals in out are kept.
                            if (!status.isEmpty()) {
                                if (out.containsKey("artifacts_del")) {
                                    ((HashMap<Integer, InventoryData>) out.get("artifacts_del")).putAll(status);
                                } else
                                    out.put("artifacts_del", status);
                            }
                        } else {
                            if (room_master_level.getNeedArtikulId() != 0 && room_master_level.needArticulCnt != 0) {

                                int need_count = Artifact.artifact_count(room_master_level.needArticulId, true, 3);

                                if (need_count < room_master_level.needArticulCnt) {
                                    Log.e("srv_error_room_need_artifacts", "Нет необходимого количества предмета");
                                    out.put("error", "srv_error_room_need_artifacts");
                                }

                                // Unlike the mode branch, this puts a new map under artifacts_del
                                // and replaces any earlier entry.
                                out.put("artifacts_del", Artifact.artifact_remove(
                                        room_master_level.needArticulId, room_master_level.needArticulCnt, 3));

                            }
                        }

                        // Applies the inventory changes gathered in out, including the removals
                        // recorded just above.
                        new InventoryCollection(out).addToInventory(true);
                    }
                }
            };

            // A stored ENERGY_UPTIME of 0 counts as unset; it is then set to the current system
            // time, both in the skill object and in out.
            out.put("energy_uptime", UserSkillData.UserSkillStorage.get().getSkillValue("ENERGY_UPTIME"));
            if (UserSkillData.UserSkillStorage.get().getSkillValue("ENERGY_UPTIME") == 0) {
                Skill.skill_object_set_value("ENERGY_UPTIME", MiscFuncs.getSystemTime());
                out.put("energy_uptime", MiscFuncs.getSystemTime());
            }

            // Saves the start so the room, mode, start time and both friend ids persist on the
            // user record.
            ContentValues to_save = new ContentValues();
            to_save.put("room_id", roomData.id);
            to_save.put("room_mode_id", modeData.modeId);
            to_save.put("room_stime", MiscFuncs.getSystemTime());
            to_save.put("room_free_user_id", freeFriendId);
            to_save.put("room_deal_user_id", deal_friend_id);

            User.user_save(to_save);

            // Runs before result is set, so helpers reading out at this point see no result entry
            // yet.
            BaseCommand.success(out);

            BaseCommand.addToInventoryAndRemove(out);
            out.put("result", 1);

        } catch (final Exception e) {
            // Any Exception from the checked phase ends here, including runtime failures such as a
            // null lookup. It returns before energy is deducted or state is switched.
            MessageBox.showMessage(Lang.text("err.start_room")+e.getMessage());
            return;
        }

        // начало основной прикладной логики
        try {
            MemoryStatistics.traceMemoryInfo("StartRoomCommand");
             // The entry phase runs only when no check or step has put an "error" entry into out.
             if (!out.containsKey("error")) {

                Log.d("StartRoomCommand", "curState="+LiquidStorage.currentState);
                // The previous state is kept before switching, so it can be restored after the
                // room.
                LiquidStorage.stateBeforeRoom = LiquidStorage.currentState;
                // If the state cannot be switched to ON_ROOM, a message is shown and the method
                // returns before any energy is spent.
                boolean status = LiquidStorage.turnRoomStatus(LiquidStorage.STATES.ON_ROOM );
                if(true != status) {
                    MessageBox.showMessage("turn_room_status", TAG_ERROR );
                    return;
                }

                LiquidStorage.getMapActivity().isChangeActivity = true;
                SoundManager.play(1);
                ScreenReciever.wasScreenOn = 2;
                // Opening the room touches the UI, so it is posted to the current activity's UI
                // thread and may run after the energy deduction below.
                LiquidStorage.getCurrentActivity().runOnUiThread( new Runnable() {

                    @Override
                    public void run() {
                        PreloaderBubble.showBubble(false);
                        ContentManager.goIntoTheRoom(roomData.id);
                    }

                } );

                // Negative energy_need is passed to the pool the cost was checked against. A free
                // tutorial entry subtracts 0.
                if (roomData.isCellarRoom()) {
                    UserStorage.getEnergyManager().addEnergy(-energy_need);
                } else {
                    UserStorage.setEnergy(UserStorage.doAddEnergy(-energy_need), false);
                }

                // Starts a fresh used-items map for the room session.
                InventoryStorage.usedItems = new HashMap<>();

            }
        } catch (Error e) {
            // Only Errors are caught here; they are logged with the room id and otherwise ignored.
            Log.v("StartRoomCommand|startRoomBeh", "Error start room id room = " + String.valueOf(roomData.id));
        }
    }

    /**
     * Runs the finish callback prepared by a successful behavior; it is a no-op when entry was
     * rejected or never attempted.
     */
    public void executeCallback() {
        if (this.onFinishRoomSuccess != null) {
            this.onFinishRoomSuccess.onRoomFinished();
        }
    }
}
