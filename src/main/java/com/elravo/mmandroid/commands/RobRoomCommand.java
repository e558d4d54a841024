/*
 * Completes the robbing of a room and builds the result shown in the rob room dialog. It resolves
 * the room, the mode, the user's room record and its master level, then clears any phenomenon in
 * the room and picks the user's next mode. Money and experience start from the master level's base
 * values, cut by a settings percentage, then adjusted by skill, inventory, mode and helping-friend
 * modifiers. The command pays the money and raises experience (enlightenment in cellar rooms), and
 * it applies the master level, room, mode, floor and phenomenon bonuses and moves them into
 * inventory. It updates quests, stores the out map in LiquidStorage, reports success, and then
 * posts the dialog on the UI thread.
 */
package com.elravo.mmandroid.commands;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Phenomenon;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.Room;
import com.elravo.mmandroid.commands.serverlogic.Skill;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.ModeData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomModeData;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.FloorData;
import com.elravo.mmandroid.dataex.FriendProfessionData;
import com.elravo.mmandroid.dataex.PhenomenonSModeData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

@SuppressWarnings("unchecked")
public class RobRoomCommand extends BaseCommand {

    /**
     * Result code that out carries from its creation until every step has run.
     */
    public static final int DATA_ERROR_REQUEST = 8;
    public final static int DATA_OK = 1;

    @Override
    protected void behavior(Context context, final HashMap<String, Object> options) {
        // Set first, before any lookup, so the shared state reports being in a room for the whole
        // command. The map it leaves is kept for the rob window's close.
        LiquidStorage.stateBeforeRoom = LiquidStorage.currentState;
        LiquidStorage.currentState = LiquidStorage.STATES.ON_ROOM;
        final HashMap<String, Object> out = new HashMap<String, Object>();
        // Stays the result until DATA_OK is written just before BaseCommand.success, so a failure
        // partway through leaves this code in the map.
        out.put("result", DATA_ERROR_REQUEST);

        // ID в данном случае коды комнат
        final RoomData roomData = (RoomData) options.get("room_id");
        // mode_id is unboxed to int, so the options map must hold an Integer under that key.
        final int modeId = (Integer) options.get("mode_id");

        // The static room description is found by roomData.code, while the user's own room record
        // is found by roomData.id.
        final RoomData room = RoomDataStorage.getRoomByCode(roomData.code);
        final ModeData mode = RoomDataStorage.RoomModeTypeStorage.get().getData(modeId);
        final RoomModeData room_mode = room.getRoomModeData(modeId);
        final UserRoomData user_room = UserRoomStorage.get().itemByUniqueIndex(roomData.id);

        // The user's master level picks the MasterLevelData row whose exp and moneyMax are the
        // base rewards.
        final int master_level = user_room.masterLevel;

        //берем описание структуры ML
        final MasterLevelData room_master_level = room.getMasterLevelData(master_level);

        // уменьшаем опыт+деньги на Х процентов согласно настройки
        int exp_add = (int) Math.floor(room_master_level.exp * (100 - SettingStorage.click_exp_percent) / 100);
        // Worked example: moneyMax 200 and click_money_percent 25 give money_add = 200 * 75 / 100
        // = 150 before any modifier.
        int money_add = (int) Math.floor(room_master_level.moneyMax * (100 - SettingStorage.click_money_percent) / 100);

        //считаем следующий режим для юзера
        final int next_mode_id = Room.get_next_mode_id(roomData.realId, modeId);

        // Stays 0 when the room has no phenomenon and is passed to quest_drop as phenomenon_id.
        int phenomen_id = 0;

        if (user_room != null) {
            // Записывается последний использованный режим
            user_room.lastModeId = modeId;

            //если в комнате завелся феном - то обработаем его
            if (user_room.phenomenonId != 0) {
                phenomen_id = user_room.phenomenonId;

                // Mode options tied to this phenomenon; when the list exists, a random entry
                // replaces next_mode_id as the user's next mode.
                ArrayList<PhenomenonSModeData> smode_list = (ArrayList<PhenomenonSModeData>) PhenomenonSModeData.PhenomenonSModeStorage.get().listByIndex(phenomen_id);

                if (smode_list != null) {
                    Random rand = new Random();
                    // nextInt(size) returns an index from 0 to size - 1, so each entry has the
                    // same chance.
                    PhenomenonSModeData smode = smode_list.get(rand.nextInt(smode_list.size()));

                    user_room._nextModeId = smode.modeTypeId;
                }
                else {
                    // With no mode list for the phenomenon, the regular rotation value is used.
                    user_room._nextModeId = next_mode_id;
                }

                // Обновление текущей цели
                Quest.quest_update_goal("PHENOMENON_DEL", user_room.phenomenonId, 1);

                // Вывод информации, какой бонус за убийство феномена
                FenomenData phenomenon = RoomDataStorage.getFenomen(user_room.phenomenonId);

                if (phenomenon != null) {
                    if (phenomenon.delBonusId != 0) {
                        // The applied bonus map is converted later by the inventory loop into the
                        // items actually added.
                        out.put("phenomenon_del_bonus", Bonus.bonus_apply(phenomenon.delBonusId));
                    }
                }


                // убираем феномен
                user_room.phenomenonId = 0;
                // Records the step after the current total, e.g. totalCount 9 stores 10, then the
                // phenomenon is cleared.
                user_room.lastPhenomenonStep = user_room.totalCount + 1;

            }
            else {
                // With no phenomenon, the next mode is the one Room.get_next_mode_id computed from
                // the room's real id and the current mode.
                user_room._nextModeId = next_mode_id;
            }

        }

        // бонусы режима из умений
        HashMap<String, String> mode_bonus = new HashMap<String, String>();
        // Skill names are built from the mode code as MODE_<code>_EXP_MOD and so on; values are
        // stored as strings and parsed back to int where used.
        mode_bonus.put("exp", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts(("MODE_" + mode.code + "_EXP_MOD"))));
        mode_bonus.put("money", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts(("MODE_" + mode.code + "_MONEY_MOD"))));
        mode_bonus.put("drop", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts(("MODE_" + mode.code + "_DROP_MOD"))));
        // мод энергии дальше не используется
        mode_bonus.put("energy", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts(("MODE_" + mode.code + "_ENERGY_MOD"))));

        // Default profession, so getValue and getMultiplier can be called even when no friend is
        // helping.
        FriendProfessionData friendProfession = FriendProfessionData.getDummyProfession();

        // помогающий друг на карте или в подвале
        UserSocialInfoData helpingFreind = null;
        // The helping friend comes from the cellar object's walker manager for cellar rooms and
        // from the map object's otherwise.
        if (!roomData.isCellarRoom()) {
            if (GameObjectManager.get().getMapObject().friendWalkerManager.getHelpingFriend() != null) {
                helpingFreind = GameObjectManager.get().getMapObject().friendWalkerManager.getHelpingFriend();
            }
        }
        else if (roomData.isCellarRoom()) {
            if (GameObjectManager.get().getCellarGameObject().friendWalkerManager.getHelpingFriend() != null) {
                helpingFreind = GameObjectManager.get().getCellarGameObject().friendWalkerManager.getHelpingFriend();
            }
        }


        if (helpingFreind != null) {
            friendProfession = helpingFreind.getProfession();
            // A helping friend with no profession also falls back to the default.
            if (friendProfession == null) {
                friendProfession = FriendProfessionData.getDummyProfession();
            }
        }

        // Шанс выпадения из комнаты чего-то возрастает, согласно умений
        int drop_chance_mod = Integer.parseInt(mode_bonus.get("drop"));

        // The drop chance sums the mode drop skill, ROOM_DROP_CHANCE and the friend's profession
        // value, e.g. 30 + 50 + 40 = 120, which the cap below turns into 100.
        drop_chance_mod += (int) UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_DROP_CHANCE");

        // бонус профессии друга
        drop_chance_mod += friendProfession.getValue();

        // никакие модификаторы не могут повысить шанс выпадения выше ста процентов
        drop_chance_mod = Math.min(drop_chance_mod, 100);

        HashMap<String, Integer> bonus_params = new HashMap<String, Integer>();
        // Passed to user_room_execute and to the room and mode bonus_apply calls, so those rolls
        // see the capped drop chance.
        bonus_params.put("drop_chance_mod", drop_chance_mod);

        // сбрасываем помощника комнаты
        if (user_room.helperId > 0) {
            // Any room helper is removed each time the room is robbed.
            user_room.helperId = 0;
        }

        // Модификаторы из скилов - этот модификатор домножается на стоимость комнаты, чтобы получить вознаграждения
        long moneyModP;

        // Money paid = money_add * friend multiplier + absolute mod + ceil(moneyMax * moneyModP /
        // 100.0) + mode money skill + ceil(mode.moneyMod * money_add / 100) + mode.moneyModAbs;
        // the mode percentage is applied to money_add before the friend multiplier. Example:
        // moneyMax 200 and moneyModP 10 add 20.
        if (roomData.isCellarRoom()) {
            // Cellar rooms read the _BASEMENT variants of the percentage and absolute money keys.
            moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP_BASEMENT", 0);
        }
        else {
            moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP", 0);
        }


        // абсолютный модификатор денег
        int money_mod = (int) (roomData.isCellarRoom() ? InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD_BASEMENT", 0) :
                InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD", 0));

        // + модификатор от стоимости комнаты
        money_mod += Math.ceil(room_master_level.moneyMax * moneyModP / 100.0);


        // модификатор режима из умений
        money_mod += Integer.parseInt(mode_bonus.get("money"));

        // модификаторы режима
        money_mod += Math.ceil(mode.moneyMod * money_add / 100) + mode.moneyModAbs;

        // деньги за обход комнаты с учетом профессии друга
        money_add = (int) (money_add * friendProfession.getMultiplier());

        // выплачиваем
        user_make_payment_game_money(money_add + money_mod, roomData.isCellarRoom());

        // вставляем в result
        out.put("money_add", money_add + money_mod);

        // считает бонусы от ML - уже посчитали до этого...
        final int exp_mod1 = 0;

        // Модификаторы режима
        final int exp_mod2 = (int) Math.ceil(mode.expMod * exp_add / 100) + mode.expModAbs;

        // Модификаторы от умений и инвентаря
        int exp_mod3 = (int) (roomData.isCellarRoom() ? InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MOD", 0) :
                UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_EXP_MOD"));

        // Experience = exp_add * friend multiplier + mode percentage and absolute + exp_mod3 +
        // mode exp skill. exp_mod3 holds ROOM_ENL_MOD from inventory in cellar rooms or the
        // ROOM_EXP_MOD skill elsewhere, plus ceil(exp * expModP / 100.0). Example: exp 80 and
        // expModP 25 add 20.
        long expModP;
        if (roomData.isCellarRoom()) {
            // Cellar rooms use the enlightenment (ENL) percentage key instead of the experience
            // one.
            expModP = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MODP", 0);
        }
        else {
            expModP = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MODP", 0);
        }

        //делаем так чтобы количество опыта зависело от стоимости комнаты
        exp_mod3 += Math.ceil((room_master_level.exp * expModP) / 100.0);

        // модификаторы от умения
        final int exp_mod4 = Integer.parseInt(mode_bonus.get("exp"));

        // Always 0, so it adds nothing to the sum.
        int exp_mod5 = 0;

        // итоговый опыт
        exp_add = (int) (exp_add * friendProfession.getMultiplier());
        // Worked example: exp_add 60, friend multiplier 1, mode mod 6, exp_mod3 20 and skill 4
        // give 0 + 60 + 6 + 20 + 4 + 0 = 90.
        exp_add = exp_add + exp_mod1 + exp_mod2 + exp_mod3 + exp_mod4 + exp_mod5;

        if (roomData.isCellarRoom()) {
            // Cellar rooms add to enlightenment experience and check enlightenment level-up; the
            // EXP skill is not changed on this branch.
            final int new_exp = (int) UserStorage.getLevelManager().getEnlightExp() + exp_add;
            out.put("levelup", LevelUpCommand.userLevelUpEnlight(new_exp, UserStorage.getLevelManager().getEnlightLevel()));
            // exp_exec_time is always 0 here, and exp_mod reports only the mode modifier.
            out.put("exp_exec_time", exp_mod1);
            out.put("exp_mod", exp_mod2);
        }
        else {
            // Regular rooms write the new EXP skill first, then compute level-up against the
            // current user level.
            final int newExp = (int) UserSkillData.UserSkillStorage.get().getSkillValue("EXP") + exp_add;
            // скилл опыт присваиваем и стучем на левелап
            Skill.skill_object_set_value("EXP", newExp);
            out.put("levelup",
                    LevelUpCommand.userLevelUp(newExp, UserStorage.getLevel()));
            out.put("exp_exec_time", exp_mod1);
            out.put("exp_mod", exp_mod2);
        }

        // Проверка квеста с учетом измененных данных
        Quest.QuestUpdateGoalData quest_update_goals = new Quest.QuestUpdateGoalData();
        // The copy is put into out before Room.user_room_execute runs on the same record.
        out.put("user_room", user_room.copy());
        // The returned map may hold ml_bonus and new_ml_bonus, which are forwarded into out and
        // later moved into inventory.
        HashMap<String, Object> res = Room.user_room_execute(user_room, room_master_level, bonus_params);
        if (res.containsKey("ml_bonus")) {
            out.put("ml_bonus", res.get("ml_bonus"));
        }
        if (res.containsKey("new_ml_bonus")) {
            out.put("new_ml_bonus", res.get("new_ml_bonus"));
        }
        // These goals are only checked by check_quest_fin at the end; masterLevel is read after
        // user_room_execute has run.
        quest_update_goals.add("ROOM_ML", user_room.roomId, user_room.masterLevel);
        quest_update_goals.add("ROOM_MODE", user_room.roomId, modeId);
        quest_update_goals.add("ROOM_MODE_TYPE", modeId, 1);


        // Saved after execution, so the mode, phenomenon, helper and execute changes persist
        // together.
        user_room_save(user_room);

        // бонус за прохождение комнаты
        if (room.isFlagAvailableRobBonus()) {
            // The room flag selects the finish-button bonus instead of the regular room bonus;
            // both receive the drop chance.
            out.put("room_bonus", Bonus.bonus_apply(room.fin_btn_bonus_id, bonus_params));
            Log.d("vvv|RobRoomCommand", "room_bonus=room.fin_btn_bonus_id=" + room.fin_btn_bonus_id);
        }
        else {
            out.put("room_bonus", Bonus.bonus_apply(room.bonusId, bonus_params));
            Log.d("vvv|RobRoomCommand", "room_bonus=room.bonusId=" + room.bonusId);
        }

        // The mode bonus is only applied when the room mode defines a positive bonus id.
        if (room_mode.bonusId > 0) {
            out.put("mode_bonus", Bonus.bonus_apply(room_mode.bonusId, bonus_params));
        }
        HashMap<String, Integer> params = new HashMap<String, Integer>();
        params.put("room_id", room.id);
        params.put("from_room", 1);
        params.put("phenomenon_id", phenomen_id);
        params.put("mode_id", modeId);
        // Quest drop for this room robbery; when no artifacts_add comes back, an empty list is
        // stored so quest_drop is always present.
        HashMap<String, Object> quest_drop = Quest.quest_drop(params, 1);
        if (quest_drop.containsKey("artifacts_add")) {
            out.put("quest_drop", quest_drop.get("artifacts_add"));
        }
        else {
            out.put("quest_drop", new ArrayList<>());
        }

        // событийные бонусы за этаж, где была комната
        FloorData floorData = FloorData.FloorStorage.get().getData(roomData.floor_id);
        if (floorData != null) {
            // Floor event and common bonuses need the user's level to be at least the floor's
            // needLevel.
            if (floorData.needLevel <= UserStorage.getLevel()) {
                if (floorData.roomBonusId > 0) {
                    out.put("event_bonus", Bonus.bonus_apply(floorData.roomBonusId));
                }
                if (floorData.commonBonusId > 0) {
                    // общий бонус этажа
                    out.put("common_bonus", Bonus.bonus_apply(floorData.commonBonusId));
                }
            }
        }

        // зачисляем бонусы в инвентарь и заменяем их на добавленное
        for (String s : new String[]{"new_ml_bonus", "ml_bonus", "room_bonus", "event_bonus", "common_bonus", "mode_bonus", "phenomenon_del_bonus"}) {
            // Each bonus present in out is added to inventory and replaced by the items actually
            // added; absent keys are skipped, and the array order sets the order of addition.
            HashMap<String, Object> bonusHash = (HashMap<String, Object>) out.get(s);
            if (bonusHash != null) {
                InventoryCollection invUpdate = new InventoryCollection(bonusHash);
                invUpdate.addToInventory(false);
                out.put(s, invUpdate.getAdded());
            }
        }

        // Room goals are updated after all rewards so the quest checks below see them.
        Quest.quest_update_goal("ROOM", room.id, 1);
        Quest.quest_update_goal("RANDOM_ROOM", room.id, 1);
        Quest.quest_update_goal("ROOM_RANDOM", 0, 1);

        // квесты
        out.put("new_quests", Quest.check_quest_start());
        // Quest starts are checked before quest completion, and completion also gets the goals
        // gathered after room execution.
        out.put("fin_quests", Quest.check_quest_fin(0, quest_update_goals));
        out.put("phenomenon_drop", Phenomenon.phenomenon_drop());

        // The same map object is stored, so the keys put after this line are also visible through
        // LiquidStorage.
        LiquidStorage.finishRoomCommandResult = out;

        out.put("method", "room_fin");
        out.put("room_data", roomData);
        out.put("mode_id", modeId);
        out.put("total_items", 0);
        out.put("finding_items", 0);
        // Monsters are regenerated and the update goes to the dialog with the rest of the result.
        out.put("monsters_update", Monster.monster_generate(false, 0));

        // Marks success only after every reward and check has run.
        out.put("result", DATA_OK);

        BaseCommand.success(out);

        // Sound is stopped, then the view work is posted with runOnUiThread because Android views
        // must be changed on the main thread.
        SoundManager.stop(true);
        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The preloader is hidden before the rob room dialog is queued with out under the
                // default enqueue policy.
                PreloaderBubble.showBubble(Boolean.FALSE);
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_ROB_ROOM, out, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
            }
        });
    }

    private static void user_room_save(UserRoomData user_room) {
        UserRoomStorage.get().save(user_room);
    }

    /**
     * Cellar rooms pay currency type 3 and report SILVER, while other rooms pay type 1 and report
     * GOLD.
     */
    private static void user_make_payment_game_money(int moneyCnt, boolean isCellarRoom) {
        User.user_make_payment(isCellarRoom ? 3 : 1, moneyCnt);
        UserStorage.sendDevToDevMoneyEarned(isCellarRoom ? "SILVER" : "GOLD", moneyCnt);
    }
}
