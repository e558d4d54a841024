/*
 * Runs the game's quest logic on the device: it reads quest definitions and per-user progress from
 * storages, starts quests the player qualifies for, rolls and grants quest drops, checks goals and
 * closes quests. check_quest_start picks definitions by level, time window, prerequisites and
 * active-quest limits, and creates user records through user_quest_create, which also builds the
 * user's goals and clears stored drop counts. Game events call quest_drop and check_quest_fin.
 * check_quest_fin reads per-goal updates from QuestUpdateGoalData and the shared
 * Artifact.common_artifacts_create tally, then resets that tally. A user quest moves from START to
 * REWARD when all its goals are met, and to FIN when it is closed.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;
import android.util.SparseIntArray;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.QuestsStorage;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.QuestDrop;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.dataex.QuestRndArtikulExData;
import com.elravo.mmandroid.dataex.ReputationData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.dataex.UserQuestDrop;
import com.elravo.mmandroid.dataex.UserQuestGoalData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.randomquests.UserRandomQuestData;
import com.elravo.mmandroid.mhnative.NativeCollection;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

/**
 * Квесты
 */
public class Quest
{

    /**
     * Goal types for the social-login quests. check_quest_start compares them with the first goal
     * of group-58 quests, and check_quest_fin finishes such a goal once the matching session is
     * valid.
     */
    public static final String AUTHORIZE_FB = "AUTHORIZE_FB";
    public static final String AUTHORIZE_TW = "AUTHORIZE_TW";

    // quests
    public static final String QUEST_GOAL_SET                           = "SET";
    /**
     * Template goal used only by random quests. user_quest_create replaces it with an ARTIFACT
     * goal whose artikul and count come from quest_goal_set_artifact_get, and sets rnd = 1 on that
     * goal.
     */
    public static final String QUEST_GOAL_SET_ARTIFACT                  = "SET_ARTIFACT";
    public static final String QUEST_GOAL_ROOM_RANDOM                   = "ROOM_RANDOM";
    /**
     * Is a different string from ROOM_RANDOM. check_quest_fin puts both in the counter-based
     * group, where a goal finishes once counter reaches value2.
     */
    public static final String QUEST_RANDOM_GOAL_ROOM                   = "RANDOM_ROOM";
    public static final String QUEST_GOAL_ROOM                          = "ROOM";
    public static final String QUEST_GOAL_EXPEDITION                    = "EXPEDITION";
    public static final String QUEST_GOAL_PHENOMENON_DEL                = "PHENOMENON_DEL";
    public static final String QUEST_GOAL_MONSTER_DEL                   = "MONSTER_DEL";
    public static final String QUEST_GOAL_MONSTER_TYPE_DEL              = "MONSTER_TYPE_DEL";
    public static final String QUEST_GOAL_MONSTER_DEL_ANY               = "MONSTER_DEL_ANY";
    public static final String QUEST_GOAL_BOSS_KILL                     = "BOSS_KILL";
    public static final String QUEST_GOAL_FRIEND_FREE                   = "FRIEND_FREE";
    public static final String QUEST_GOAL_FRIEND_DEAL                   = "FRIEND_DEAL";
    public static final String QUEST_GOAL_HELP                          = "HELP";
    public static final String QUEST_GOAL_HELP_EMBOLDEN                 = "HELP_EMBOLDEN";
    /**
     * For both *_READ goal types, check_quest_fin compares the counter with value1, not value2,
     * and adds the count from the update array's first element.
     */
    public static final String QUEST_GOAL_HELP_EMBOLDEN_READ            = "HELP_EMBOLDEN_READ";
    public static final String QUEST_GOAL_HELP_HINT                     = "HELP_HINT";
    public static final String QUEST_GOAL_HELP_HINT_READ                = "HELP_HINT_READ";
    /**
     * Finishes when the room named by value1 reaches master level value2, taken either from the
     * update array or from UserRoomStorage.
     */
    public static final String QUEST_GOAL_ROOM_ML                       = "ROOM_ML";
    /**
     * ROOM_MODE goals match room in value1 and mode in value2. The number of times needed comes
     * from value3 of the goal definition, not from the user goal.
     */
    public static final String QUEST_GOAL_ROOM_MODE                     = "ROOM_MODE";
    public static final String QUEST_GOAL_ROOM_MODE_TYPE                = "ROOM_MODE_TYPE";
    public static final String QUEST_GOAL_EXPEDITION_ML                 = "EXPEDITION_ML";
    /**
     * ARTIFACT_GET counts newly created artifacts through Artifact.common_artifacts_create and
     * adds them to counter. ARTIFACT (below) checks the count the user currently owns and keeps no
     * counter.
     */
    public static final String QUEST_GOAL_ARTIFACT_GET                  = "ARTIFACT_GET";
    public static final String QUEST_GOAL_ARTIFACT                      = "ARTIFACT";
    public static final String QUEST_GOAL_CRAFT_ARTIFACT                = "CRAFT_ARTIFACT";
    /**
     * value1 holds an artikul type id. quest_drop turns a drop row with rnd_artikul set into a
     * random artikul of this type, and check_quest_fin counts created artifacts of this type.
     */
    public static final String QUEST_GOAL_FIND_RANDOM_ARTEFACT_BY_TYPE  = "FIND_RANDOM_ARTEFACT_BY_TYPE";
    public static final String QUEST_GOAL_MAP_OBJECT_CREATE             = "MAP_OBJECT_CREATE";
    /**
     * REP_LEVEL compares the reputation level id from Reputation.reputation_by_val. REP_VALUE
     * compares the raw REPUTATION skill value. In both, the target is in value2.
     */
    public static final String QUEST_GOAL_REP_LEVEL                     = "REP_LEVEL";
    public static final String QUEST_GOAL_REP_VALUE                     = "REP_VALUE";
    public static final String QUEST_GOAL_SET_ACTIVATE                  = "SET_ACTIVATE";
    public static final String QUEST_GOAL_ARTIFACT_USE                  = "ARTIFACT_USE";
    /**
     * Fed from QuestUpdateGoalData.usedInstruments instead of the updates map, so several
     * instrument uses can be reported in one call.
     */
    public static final String QUEST_GOAL_INSTRUMENT_USE                = "INSTRUMENT_USE";
    public static final String QUEST_GOAL_SET_CHARGE                    = "SET_CHARGE";

    /**
     * Статусы целей квестов
     */
    public static final int QUEST_GOAL_STATUS_START = 1; // цель в процессе
    /**
     * Goal status stored on UserQuestGoalData. check_quest_fin skips goals already at FIN, and
     * quest_update_goal only changes goals at START.
     */
    public static final int QUEST_GOAL_STATUS_FIN   = 2; // цель выполнена

    /**
     * Типы квестов
     */
    public static final int QUEST_TYPE_NORMAL    = 1; // стандартные
    /**
     * A REPLIC quest is only handed out when needLevel equals the user's level. It expires in
     * check_quest_fin as soon as the level changes, and expiry adds one to its counter.
     */
    public static final int QUEST_TYPE_REPLIC    = 2; // повторяющиеся (выдаются на уровне needLevel)
    public static final int QUEST_TYPE_RND       = 3; // случайные
    /**
     * These definitions are never given out directly. check_quest_start collects their ids and
     * lets UserRandomQuestStorage choose which one starts.
     */
    public static final int QUEST_TYPE_RND_BASIC = 4; // случайные базовые, запускаются через UserRandomQuestStorage
    /**
     * check_quest_start creates a quest of this type only when the player holds needArtikulId and
     * has no user record for the quest yet.
     */
    public static final int QUEST_TYPE_ARTIKUL   = 5; // стандартный квест выдача которого проверяется на наличие у пользователя арта (needArtikulId)

    /**
     * Статусы квестов
     */
    public static final int QUEST_STATUS_START  = 1; // задание в процессе
    /**
     * Lifecycle used here: user_quest_create sets START, a full goal check or quest_fin sets
     * REWARD, and justFinishQuest or expiry sets FIN.
     */
    public static final int QUEST_STATUS_REWARD = 2; // задание выполнено
    public static final int QUEST_STATUS_FIN    = 3; // получена награда за задание
    public static final int QUEST_STATUS_CANCEL = 4; // задание не выдается

    /**
     * Флаги квестов
     */
    public static final int QUEST_FLAG_ADMIN = 1;
    /**
     * Bit flags tested with & against QuestData.flags. With STORE_GOALS_AFTER_CANCEL set, an
     * expiring NORMAL quest keeps its user goals, and user_quest_create reuses them on the next
     * start.
     */
    public static final int QUEST_FLAG_STORE_GOALS_AFTER_CANCEL = 2;
    public static final int QUEST_FLAG_SHOW_FRIEND = 4;
    public static final int QUEST_FLAG_FINISH_QUEST = 8;

    /**
     * Флаги пользовательских квестов
     */
    public static final int USER_QUEST_FLAG_VIEW = 1;

    /**
     * Инфа о квесте
     * @param quest_id - идентификатор квеста
     * @return [ quest ]
     */
    public static QuestData quest_get(int quest_id)
    {
        // Reads the definition from the QuestDataStorage singleton. Most callers check the result
        // for null.
        return QuestData.QuestDataStorage.getInstance().getData(quest_id);
    }


    /**
     * Список всех квестов
     * @return [ quest(id, ...) ]
     */
    public static Collection<QuestData> quest_list()
    {
        // Returns every definition held in the storage singleton, with no filtering by level or
        // flags.
        return QuestData.QuestDataStorage.getInstance().all();
    }

    /**
     * Список требований текущего квеста для выполнения
     * @param quest_id - идентификатор квеста
     * @return [ quest_goal({ quest_id, ... }) ]
     */
    public static Collection<QuestGoalData> quest_goal_list(int quest_id)
    {
        // Definitions of goals, looked up in the goal storage index keyed by quest id.
        return QuestGoalData.QuestGoalDataStorage.get().listByIndex(quest_id);
    }


    /**
     * Информация для пользователя (текущий статус его выполнения)
     * @param quest_id - идентификатор квеста
     * @return UserQuestData
     */
    public static UserQuestData user_quest_get(int quest_id)
    {
        // Lookup in the unique index keyed by quest id, so there is at most one user record per
        // quest. user_quest_create relies on this to update an existing record instead of adding a
        // second one.
        return UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(quest_id);
    }

    /**
     * Информация для пользователя (текущий статус их выполнения)
     * @return Collection<UserQuestData>
     */
    public static Collection<UserQuestData> user_quest_list()
    {
        // All user quest records, whatever their status. Callers copy the collection into an
        // ArrayList before they filter it.
        return UserQuestData.UserQuestDataStorage.getInstance().all();
    }

    /**
     * Обновление статуса выполнения квеста пользователем
     * @param uqd - статус выполнения квеста
     */
    public static void user_quest_save(UserQuestData uqd)
    {
        // Persists the record. On a new record, user_quest_create treats id > 0 after this call as
        // proof that the save worked.
        UserQuestData.UserQuestDataStorage.getInstance().save(uqd);
    }

    /**
     * Информация для пользователя (текущий статус выполнения его квестовых целей)
     * @param quest_id - идентификатор квеста
     * @return Collection<UserQuestGoalData>
     */
    public static Collection<UserQuestGoalData> user_quest_goal_list(int quest_id)
    {
        // The user's goal progress for one quest, from the goal storage index keyed by quest id.
        return UserQuestGoalData.UserQuestGoalDataStorage.getInstance().listByIndex(quest_id);
    }

    /**
     * Удаление данных о прогрессе пользователя в выполнении квестовых целей
     * @param quest_id - идентификатор квеста
     */
    public static void user_quest_goal_delete(int quest_id)
    {

        // нашли цели принадлежащие квесту
        Collection<UserQuestGoalData> uqgd = UserQuestGoalData.UserQuestGoalDataStorage.getInstance().listByIndex(quest_id);
        // If the index has no collection for the quest, the method logs and returns without
        // removing anything.
        if (uqgd == null) {
            Log.e("Quest.user_quest_goal_delete", "Can't find user quest goals for quest "+ String.valueOf(quest_id));
            return;
        }

        // Each pass queries the index again and removes its first element, so storage is never
        // changed while a collection from it is being iterated. The loop stops when the index is
        // empty. The cast assumes listByIndex returns an ArrayList.
        while(UserQuestGoalData.UserQuestGoalDataStorage.getInstance().listByIndex(quest_id).size() > 0)
            UserQuestGoalData.UserQuestGoalDataStorage.getInstance().removeObject(((ArrayList<UserQuestGoalData>) UserQuestGoalData.UserQuestGoalDataStorage.getInstance().listByIndex(quest_id)).get(0));
    }


    /**
     * Для случайных квестов - список артикулов которые не должны участвовать в расчете
     * квестовых целей
     * @param quest_id
     * @return [ Integer ]
     */
    public static HashSet<Integer> quest_rnd_artikul_ex_list(int quest_id)
    {
        // Scans every exclusion row and keeps the artikul ids of rows for this quest. A HashSet
        // makes the later contains checks in quest_goal_set_artifact_get cheap and removes
        // duplicates.
        HashSet<Integer> res = new HashSet<Integer>();
        for (QuestRndArtikulExData data : QuestRndArtikulExData.QuestRndArtikulExStorage.get().all()) {
            if (data.questId == quest_id)
                res.add(data.artikulId);
        }

        return res;
    }

    /**
     * Завершение квеста
     *
     * @param quest_id -идентификатор завершенного квеста
     * @return  [
     *  fin_quests: [ quests, expired, user_quest_goals ]
     *  artifacts_add: [ id ] - выданные пользователю артифакты
     * ]
     */
    public static HashMap<String, Object> quest_fin(int quest_id)
    {
        // идентификаторы завершенных квестов
        ArrayList<Integer> fin_quests_quests = new ArrayList<Integer>();

        // идентификаторы "протухших" квестов
        ArrayList<Integer> fin_quests_expired = new ArrayList<Integer>();

        // завершенные элементы квеста
        ArrayList<Integer> fin_quests_user_quest_goals = new ArrayList<Integer>();

        /**
         * Завершение квеста
         */
        HashMap<Integer,InventoryData> artifacts_add = new HashMap<Integer, InventoryData>();

        // нашли исходный квест для пользователя и закрыли (поставили статус 2)
        UserQuestData uqd = Quest.user_quest_get(quest_id);

        // The quest becomes REWARD (completed, reward pending), not FIN. uqd is used without a
        // null check, so a user record for quest_id must already exist.
        uqd.status = QUEST_STATUS_REWARD;
        uqd.eTime  = MiscFuncs.getSystemTime();
        Quest.user_quest_save(uqd);

        /**
         * Завершение целей квеста
         */

        // нашли квестовые цели
        ArrayList<UserQuestGoalData> uqgd = new ArrayList(Quest.user_quest_goal_list(quest_id));

        // Every goal is closed, whatever its progress, and its id is added to the result so the
        // caller sees which goals changed.
        Iterator<UserQuestGoalData> iter = uqgd.iterator();
        HashMap<Integer, Integer> artikuls = new HashMap<Integer, Integer>();
        while (iter.hasNext()) {
            UserQuestGoalData goal = iter.next();

            // закрыли все цели (поставили статус 2)
            goal.status = QUEST_GOAL_STATUS_FIN;
            Quest.user_quest_goal_save(goal);

            // For ARTIFACT goals, value1 is the artikul and value2 the count. These pairs go into
            // the same map as the drop rows and are passed to artifact_create below.
            if (goal.goalType.equals(QUEST_GOAL_ARTIFACT))
                artikuls.put(goal.value1, goal.value2);

            fin_quests_user_quest_goals.add(goal.id);
        }
        fin_quests_quests.add(quest_id);

        // Drop rows for this quest add further artikuls to the map.
        Collection<QuestDrop> quest_drop = QuestDrop.QuestDropStorage.getInstance().listByIndex(quest_id);

        if (quest_drop != null) {
            for (QuestDrop item : quest_drop) {
                // A goal pair wins over a drop row for the same artikul. Example: goal (501, 3)
                // and drop (501, 1) leave 501 -> 3, so 3 are created, not 4.
                if (!artikuls.containsKey(item.artikul_id))
                    artikuls.put(item.artikul_id, item.count);
            }
        }

        // One artifact_create call per distinct artikul. Empty or null results are skipped, so
        // artifacts_add holds only items that were actually created, keyed as artifact_create
        // returns them.
        for (Integer artikul_id : artikuls.keySet()) {
            HashMap<Integer,InventoryData> artifact = Artifact.artifact_create(artikul_id, artikuls.get(artikul_id));
            if ((artifact != null)&&(!artifact.isEmpty())) {
                artifacts_add.putAll(artifact);
            }
        }

        // The expired list is always empty here. It is kept so the result has the same three keys
        // as check_quest_fin.
        HashMap<String, ArrayList<Integer>> fin_quests = new HashMap<String, ArrayList<Integer>>();
        fin_quests.put("quests", fin_quests_quests);
        fin_quests.put("expired", fin_quests_expired);
        fin_quests.put("user_quest_goals", fin_quests_user_quest_goals);

        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("fin_quests", fin_quests);
        res.put("artifacts_add", artifacts_add);

        return res;
    }



    /**
     * Просто завершить квест
     * @param questId - ид квеста
     */
    public static void justFinishQuest(int questId)
    {
        // Forces the quest to FIN without checking goals. An existing record keeps its counter,
        // and its time limit, flags and needLevel are reset.
        UserQuestData user_quest_data = user_quest_get( questId );
        if (user_quest_data != null) {
            user_quest_data.cTime = MiscFuncs.getSystemTime();
            user_quest_data.eTime = 0;
            user_quest_data.status = QUEST_STATUS_FIN;
            user_quest_data.flag = 0;
            user_quest_data.lTime = 0;
            user_quest_data.needLevel = 1;
            user_quest_save( user_quest_data );
        } else {
            // With no record yet, a finished record is built with counter 1. The type comes from
            // the definition, or is 0 when the definition is missing.
            UserQuestData new_user_quest_data = new UserQuestData();
            new_user_quest_data.userId = UserStorage.id;
            new_user_quest_data.questId = questId;
            QuestData questData = QuestsStorage.getQuest(questId);
            new_user_quest_data.type = (questData != null ? questData.type : 0);
            new_user_quest_data.cTime = MiscFuncs.getSystemTime();
            new_user_quest_data.eTime = 0;
            new_user_quest_data.status = QUEST_STATUS_FIN;
            new_user_quest_data.counter = 1;
            new_user_quest_data.lTime = 0;
            new_user_quest_data.needLevel = 1;
            user_quest_save( new_user_quest_data );
        }

        // Also closes the random-quest bookkeeping, so UserRandomQuestStorage no longer treats
        // this quest as running.
        UserRandomQuestData userRandomQuestData = UserRandomQuestData.UserRandomQuestStorage.get().getUserRandomQuestData(questId);
        if (userRandomQuestData != null) {
            userRandomQuestData.finish();
        }
    }

    /**
     * Проверка и выдача квестового дропа
     *
     * @param params - [
     *                room_id,
     *                expedition_id,
     *                mode_id,
     *                phenomenon_id,
     *                monster_type_id,
     *                help_type,
     *                from_room ]
     * @param cnt - количество попыток дропа
     * @return  [
     *  artifacts_add: [ id ] - выданные пользователю артифакты
     *  fin_quests: [ id ] - если получение артифактов привело к закрытию квеста
     * ]
     */
    public static HashMap<String, Object> quest_drop(HashMap<String, Integer> params, int cnt)
    {
        // Missing keys become 0, and every filter below reads 0 as "not given". from_room is only
        // read in the room-plus-phenomenon case.
        int room_id           = params.containsKey("room_id")           ? params.get("room_id")          : 0;
        int expedition_id     = params.containsKey("expedition_id")     ? params.get("expedition_id")    : 0;
        int mode_id           = params.containsKey("mode_id")           ? params.get("mode_id")          : 0;
        int from_room         = params.containsKey("from_room")         ? params.get("from_room")        : 0;
        int phenomenon_id     = params.containsKey("phenomenon_id")     ? params.get("phenomenon_id")    : 0;
        int monster_type_id   = params.containsKey("monster_type_id")   ? params.get("monster_type_id")  : 0;
        int help_type         = params.containsKey("help_type")         ? params.get("help_type")        : 0;

        // Works on a copy, so dropping non-START quests does not touch storage. Only quests still
        // in progress can receive drops.
        ArrayList<UserQuestData> user_quests = new ArrayList<UserQuestData>(Quest.user_quest_list());
        for (Iterator<UserQuestData> iterator = user_quests.iterator();iterator.hasNext();) {
            UserQuestData val = iterator.next();
            if (val.status != QUEST_STATUS_START)
                iterator.remove();
        }

        HashMap<String, Object> res = null;
        // With no active quest the result is an empty map, with no artifacts_add key.
        if (user_quests.size() == 0)
            res = new HashMap<String, Object>();
        else {

            ArrayList<QuestDrop> quest_drop = new ArrayList<QuestDrop>();

            //--- фильтруем дроп в зависимости от параметров
            Collection<QuestDrop> questDropArr;
            // First pass: drop rows not tied to a mode, filtered by where the event happened. The
            // mode pass below adds rows tied to mode_id.
            for (UserQuestData uqd : user_quests) {

                // Нашли дроп по идентификатору квеста
                questDropArr = QuestDrop.QuestDropStorage.getInstance().listByIndex(0, uqd.questId);

                if (questDropArr != null) {
                    // Проверка всех записей дропа на стандартные условия
                    for (QuestDrop q : questDropArr) {

                        // пропускаем дроп из заданий с ограниченным режимом
                        if (q.mode_id != 0)
                            continue;

                        if ((uqd != null)&&(uqd.status != Quest.QUEST_STATUS_START))
                            continue;

                        // With both room and phenomenon given, a row is kept if any one of these
                        // holds: its room is room_id or -1, its phenomenon matches and it has no
                        // mode; or its room is 0, its phenomenon matches and the event has no
                        // mode; or from_room > 0 and its room is room_id or -1, with no phenomenon
                        // and no mode. Example with room 5 and phenomenon 7: row (5,7) is kept,
                        // row (0,7) is kept when mode_id is 0, and row (5,0) is kept only when
                        // from_room > 0.
                        boolean toDel = false;

                        // если пришел идентификатор комнаты и феномена
                        if ((room_id != 0)&&(phenomenon_id != 0)){

                            // оставляем дроп с данной комнаты с данным феноменом,
                            // дроп с данного феномена в не указанной комнате
                            // и дроп комнаты без феномена при переходе из комнаты (from_room)
                            toDel =
                                 ((q.room_id != room_id && q.room_id != -1 || q.phenomenon_id != phenomenon_id || q.mode_id != 0))
                               &&(q.room_id != 0       || q.phenomenon_id != phenomenon_id || mode_id != 0)
                               && (from_room <= 0 || q.room_id != room_id && q.room_id != -1 || q.phenomenon_id != 0 || q.mode_id != 0)
                               ;

                        } else if (room_id != 0) {   // если пришел идентификатор комнаты (без феномена)

                            // проверяем все дропы в этой комнате, без феноменов с ней связанных
                            if (q.room_id != room_id && q.room_id != -1|| q.phenomenon_id != 0 || q.mode_id != 0)
                                toDel = true;
                            else
                                toDel = false;

                        } else if (phenomenon_id != 0) {    // приходит только идентификатор феномена
                            // отбиваем дроп из всех комнат
                            if (!(q.room_id == 0 && q.mode_id == 0 && q.phenomenon_id == phenomenon_id))
                                toDel = true;
                        }

                        // With only a room, rows for that room or -1 with no phenomenon and no
                        // mode are kept. With only a phenomenon, only rows with room 0, no mode
                        // and that phenomenon are kept. With neither, every row reaches the
                        // filters below. Each filter runs only on surviving rows and needs an
                        // exact match, so with monster_type_id 12 a row whose monster type is 0 is
                        // also dropped.
                        if ((monster_type_id != 0)&&(!toDel))  // дроп по id-монстра
                            toDel = q.monster_type_id != monster_type_id;

                        if ((help_type != 0)&&(!toDel))  // дроп по подсказке из квеста
                            toDel = q.help_type != help_type;


                        if ((expedition_id != 0)&&(!toDel))  // дроп по id-экспедиции
                            toDel = q.expedition_id != expedition_id;

                        // A row that survives all filters joins the candidate list. Rows from
                        // different quests can have the same artikul.
                        if (!toDel)     // добавили в список квестового дропа
                            quest_drop.add(q);
                    }
                }
            }

            // Mode pass, only when a mode is given. Rows whose mode equals mode_id are kept if
            // their room is room_id, -1 or 0. The first pass skips every row with a mode, so no
            // row is added twice.
            if (mode_id > 0) {
                for (UserQuestData uqd : user_quests) {
                    questDropArr = QuestDrop.QuestDropStorage.getInstance().listByIndex(0, uqd.questId);

                    if (questDropArr != null) {
                        for (QuestDrop q : questDropArr) {
                            boolean toDel = true;

                            if ((uqd != null)&&(uqd.status != Quest.QUEST_STATUS_START))
                                continue;

                            if ((q.room_id == room_id || q.room_id == -1)&&(q.mode_id == mode_id))
                                toDel = false;
                            else if (q.room_id == 0 && q.mode_id == mode_id)
                                toDel = false;

                            if (!toDel)     // добавили в список квестового дропа
                                quest_drop.add(q);
                        }
                    }
                }
            }


            // оставляем только дроп существующих квестов
            ArrayList<QuestDrop> fin_quest_drop = new ArrayList<QuestDrop>();
            HashMap<Integer,InventoryData> artifacts_add;
            // The holder is passed to getData(id, holder), which fills and returns it. A null
            // result means the definition is missing, and that drop row is discarded.
            QuestData quest = new QuestData();
            for (QuestDrop item : quest_drop) {

                // нашли квест к которому относится данный артифакт
                quest = QuestData.QuestDataStorage.getInstance().getData(item.quest_id, quest);

                if (quest != null) {
                    // дроп случайного артикула по типу из цели квеста
                    if (item.rnd_artikul != 0) {
                        UserQuestData user_quest = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(item.quest_id);
                        if (user_quest != null) {
                            for (UserQuestGoalData user_quest_goal : user_quest.goals) {
                                if (user_quest_goal.goalType.equals(Quest.QUEST_GOAL_FIND_RANDOM_ARTEFACT_BY_TYPE)) {
                                    int artType = user_quest_goal.value1;
                                    int artId = ArtikulStorage.get().getRandomArtikul(artType);
                                    if (artId != -1) {
                                        QuestDrop qDrop = new QuestDrop(item);
                                        qDrop.artikul_id = artId;
                                        fin_quest_drop.add(qDrop);
                                    }
                                }
                            }
                        }
                    } else {
                        fin_quest_drop.add(item);
                    }
                }
            }

            // Number of successful creations per quest in this call, checked against drop_cnt.
            // SparseIntArray.get returns 0 for quests not yet seen.
            SparseIntArray quest_drop_cnt = new SparseIntArray();

            ArrayList<InventoryData> invData = new ArrayList<InventoryData>();
            HashMap<String, ArrayList<Integer>> fin_quests = new HashMap<String, ArrayList<Integer>>();

            // The label lets the checks below drop the whole row and all its remaining attempts,
            // while a plain continue skips only one attempt.
            inner:for (QuestDrop item : fin_quest_drop) {
                int quest_id = item.quest_id;
                int count = item.count;

                QuestData quest_by_id = QuestData.QuestDataStorage.getInstance().getData(item.quest_id);

                // Each row gets cnt attempts. drop_cnt 0 means no limit per quest. Example:
                // drop_cnt 2 and cnt 5 means that after two successes for the quest, the remaining
                // attempts of every row of that quest do nothing.
                for (int i = 0; i < cnt; i++) {
                    // ограничение количества дропа на квест
                    if ((quest_by_id.drop_cnt == 0)||(quest_drop_cnt.get(quest_id) < quest_by_id.drop_cnt)) {

                        // проверка на шанс появления дропа
                        if (item.prob>0) {
                            Random rand = new Random();
                            // nextInt(100) gives 0..99, so the roll is 1..100, and an attempt
                            // passes when the roll is at most prob. prob 30 gives a 30% chance per
                            // attempt, and prob 0 or less skips the roll, so the drop always
                            // passes it.
                            int random = rand.nextInt(100)+1; //random от 1 до 100

                            if (random > item.prob)
                                continue;
                        }

                        // проверка ограничения на максимальное количество дропа
                        UserQuestDrop user_quest_drop = null;
                        // With countMax set, the stored total for this quest and artikul is
                        // checked. If the stored total plus this row's count would exceed
                        // countMax, the row is abandoned. Example: countMax 3, stored 2, count 2
                        // gives 4 > 3, so no more drops of it. With no stored entry, the row
                        // passes even if count alone is above countMax.
                        if (item.countMax > 0) {
                            Collection<UserQuestDrop> listOfQuestDropsInThisQuest;
                            listOfQuestDropsInThisQuest = UserQuestDrop.UserQuestDropStorage.getInstance().listByIndex(item.quest_id);
                            if (listOfQuestDropsInThisQuest != null) {
                                for (Iterator<UserQuestDrop> dropIterator = listOfQuestDropsInThisQuest.iterator(); dropIterator.hasNext();) {
                                    UserQuestDrop uqd = dropIterator.next();
                                    if (uqd.artikul_id == item.artikul_id) {
                                        user_quest_drop = uqd;
                                        break;
                                    }
                                }
                            }

                            if ((user_quest_drop != null)&&(user_quest_drop.cnt+count > item.countMax))
                                continue inner;
                        }

                        // нашли квестовые цели
                        Collection<UserQuestGoalData> goal_list = Quest.user_quest_goal_list(quest_id);
                        // The goal list is copied so that pruning it does not change storage. Only
                        // finished ARTIFACT goals of this quest for this artikul are kept. If any
                        // remain, the item is no longer needed and the row is abandoned.
                        ArrayList<UserQuestGoalData> uqgd = goal_list != null ? new ArrayList(goal_list) : null;
                        // если цель на этот артикул уже выполнена - дроп не нужен
                        if (uqgd != null) {
                            for (Iterator<UserQuestGoalData> it = uqgd.iterator();it.hasNext();){
                                UserQuestGoalData tmp = it.next();
                                if (tmp.quest_id == quest_id
                                        && tmp.goalType.equals(QUEST_GOAL_ARTIFACT)
                                        && tmp.value1 == item.artikul_id
                                        && tmp.status == Quest.QUEST_GOAL_STATUS_FIN
                                        ) {
                                }
                                else
                                    it.remove();
                            }

                            if (uqgd.size() > 0)
                                continue inner;
                        }


                        // проверка артикула с бонусом
                        if (!checkDropPotOfGold(item.artikul_id))
                            continue;



                        // создали артифакты
                        HashMap<Integer, InventoryData> artifact = Artifact.artifact_create(item.artikul_id, count);
                        // After a successful creation, the per-quest counter goes up and the items
                        // are added to inventory through InventoryCollection. The items it reports
                        // as added are collected to build the result.
                        if ((artifact != null)&&(artifact.size() != 0)) {
                            quest_drop_cnt.put(quest_id, quest_drop_cnt.get(quest_id) + 1);
                            artifacts_add = new HashMap<Integer,InventoryData>();
                            artifacts_add.putAll(artifact);

                            HashMap<String, Object> object_for_in_update = new HashMap<String, Object>();
                            object_for_in_update.put("artifacts_add",artifacts_add);
                            InventoryCollection invUpdate = new InventoryCollection(object_for_in_update);
                            invUpdate.addToInventory(false);
                            invData.addAll(invUpdate.getAdded());

                            // при нескольких попытках проверяем, не завершился ли квест
                            if (cnt > 1)
                                fin_quests.putAll(check_quest_fin(quest_id, null));

                            // сохранение информации о дропе
                            if (item.countMax > 0) {
                                // Updates or creates the stored drop total, so later calls (and
                                // later attempts) see the countMax limit. Drops without countMax
                                // are not recorded.
                                if (user_quest_drop != null) {
                                    user_quest_drop.cnt += count;
                                    UserQuestDrop.UserQuestDropStorage.getInstance().save(user_quest_drop);
                                }
                                else {
                                    UserQuestDrop new_user_quest_drop = new UserQuestDrop();
                                    new_user_quest_drop.quest_id = quest_id;
                                    new_user_quest_drop.artikul_id = item.artikul_id;
                                    new_user_quest_drop.cnt = count;

                                    UserQuestDrop.UserQuestDropStorage.getInstance().save(new_user_quest_drop);
                                }
                            }

                        }
                    }
                }
            }

            res = new HashMap<String, Object>();

            // сгруппировали дроп
            for (Iterator<InventoryData> iterator = invData.iterator(); iterator.hasNext();) {
                // Items for the same artikul are merged. Each item is folded into another item
                // with the same artikul and then removed. Example: three items for artikul 40 with
                // cntChange 1 each end up as one item with 3. The inner loop finishes before
                // iterator.remove, so the list is not changed while it is being walked.
                InventoryData invItem = iterator.next();

                InventoryData duble = null;

                for (InventoryData posDuble : invData) {
                    if ((invItem.artikulId == posDuble.artikulId) && (posDuble != invItem)){
                        duble = posDuble;
                        break;
                    }
                }

                if (duble != null) {
                    duble.cntChange += invItem.cntChange;
                    iterator.remove();
                }

            }

            res.put("artifacts_add", invData);
            // fin_quests is only present when some attempt led to a quest check, that is, only
            // when cnt > 1.
            if (fin_quests.size() != 0)
                res.put("fin_quests", fin_quests);
        }

        return res;
    }

    /**
     * Артикул с бонусом (не яйцо): при заблокированных бонусах 879/870 и без BANK_MULTP
     * сразу применяем бонус и разрешаем дроп, иначе дроп запрещен
     */
    private static boolean checkDropPotOfGold(int artikulId)
    {
        // Artikuls with no action bonus, or that are eggs, always pass. The checks below only
        // decide for bonus artikuls.
        boolean dropAllowed = true;

        ArtikulData artikulData = ArtikulStorage.getArtikul(artikulId);
        if (artikulData != null && artikulData.actionBonusId != 0 && !artikulData.isEgg())
        {
            // Only when settings bonuses 879 and 870 are both blocked and the player's BANK_MULTP
            // skill total is 0 is the bonus applied at once. Otherwise the drop is refused.
            if (
                    UserSettingsData.UserSettingsStorage.get().bonusBlocked(879, false)
                            && UserSettingsData.UserSettingsStorage.get().bonusBlocked(870, false)
                            && InventoryStorage.getTotalSkillValue("BANK_MULTP", 0) == 0
                    )
            {

                // The player's stack of this artikul is set to 0 before the bonus is applied, and
                // the bonus items are put into inventory. The caller then goes on to create the
                // dropped artikul itself.
                InventoryData artikulPot = InventoryStorage.getItem(artikulId);
                if (artikulPot != null) {
                    artikulPot.setCnt(0);
                }

                HashMap<String, Object> bonus = Bonus.bonus_apply(artikulData.actionBonusId);

                new InventoryCollection(bonus).addToInventory(false);
            }
            else
                dropAllowed = false;
        }

        return dropAllowed;
    }

    /**
     * Сохраняем строчку пользовательских заданий
     * @param uqgd
     */
    public static void user_quest_goal_save(UserQuestGoalData uqgd)
    {
        // Persists one user goal row. Used after every status or counter change in this class.
        UserQuestGoalData.UserQuestGoalDataStorage.getInstance().save(uqgd);
    }

    /**
     * Artikul and count chosen for a SET_ARTIFACT goal. (0,0) or an artikul id of 0 means no goal
     * could be chosen, and user_quest_create then skips that goal.
     */
    private static class Quest_artikul
    {
        public int artikul_id;
        public int artikul_cnt;

        public Quest_artikul(int art_id, int art_cnt)
        {
            artikul_id = art_id;
            artikul_cnt = art_cnt;
        }
    }

    /**
     * Расчет целей квеста типа QUEST_GOAL_SET_ARTIFACT
     * @param quest
     * @return Quest_artikul(artikul_id, artikul_cnt)
     */
    private static Quest_artikul quest_goal_set_artifact_get(QuestData quest)
    {
        // определили уровень пользователя
        int level = UserStorage.getLevel();

        // 2. находим наборы, доступные на уровне пользователя
        ArrayList<Integer> sets = SetStorage.getSetsByLevel(level);

        // если наборов нет - возвращаем 0
        int goal_artikul_id = 0;
        // Set steps run in order. An empty set list or an empty artikul list returns (0,0) right
        // away.
        int goal_artikul_cnt = 0;

        if (sets.isEmpty())
            return new Quest_artikul(0,0);
        else {
            // 3. находим все артикулы наборов
            ArrayList<Integer> artikul_hash = ArtikulStorage.artikulsInSets(sets);
            if (artikul_hash.isEmpty())
                return new Quest_artikul(0,0);
            else {

                // 4. находим те из введенного массива артикулов которые имеют хотя бы 3 экземпляра
                ArrayList<Integer> artifacts_hash = Artifact.has_artifact_with_artikuls(artikul_hash, true, 3);

                // 5. исключаем из списка имеющиеся и исключенные для квеста артикулы
                HashSet<Integer> ex_artikuls = Quest.quest_rnd_artikul_ex_list(quest.id);
                // Candidates are artikuls of the level's sets that are neither in artifacts_hash
                // nor excluded for this quest. They are kept as strings so they can be compared
                // with the wishlist entries.
                ArrayList<String> no_artikuls = new ArrayList<String>();
                for (Integer artikul_id : artikul_hash) {
                    if (!artifacts_hash.contains(artikul_id) && !ex_artikuls.contains(artikul_id))
                        no_artikuls.add(String.valueOf(artikul_id));
                }

                // If candidates exist, the goal is to get one of them, count 1. If not, the goal
                // asks for one more of something the player already has (else branch).
                if (!no_artikuls.isEmpty()) {
                    // 6. сначала ищем артикул из вишлиста
                    ArrayList<String> w_artikuls = User.user_wishlist_get();

                    // The wishlist is searched in its own order, and the first entry that is a
                    // candidate wins.
                    for (String artikul_id : w_artikuls) {
                        if (no_artikuls.contains(artikul_id)) {
                            goal_artikul_id = Integer.parseInt(artikul_id);
                            break;
                        }
                    }

                    if (goal_artikul_id == 0) {
                        // Groups artifacts_hash by set id. Artikuls with setId 0 or no definition
                        // are left out.
                        HashMap<String, ArrayList<Integer>> set_data = new HashMap<String, ArrayList<Integer>>();
                        for (Integer artikulId : artifacts_hash) {
                            ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
                            if ((artikul != null)&&(artikul.setId != 0)) {
                                String aset = String.valueOf(artikul.setId);
                                if (set_data.get(aset) == null)
                                    set_data.put(aset, new ArrayList<Integer>());

                                set_data.get(aset).add(artikulId);
                            }
                        }

                        int max_set_cnt = 0;
                        int tmp_artikul_id = 0;
                        // Picks the candidate whose set has the most entries in artifacts_hash.
                        // The comparison is strict, so on a tie the earlier candidate wins.
                        // Example: candidate 11 in set 3 (2 entries) and candidate 12 in set 4 (4
                        // entries) give 12.
                        for (String artikul_id : no_artikuls) {
                            ArtikulData artikul = ArtikulStorage.getArtikul(Integer.parseInt(artikul_id));

                            if ((artikul != null)&&(artikul.setId != 0)) {
                                ArrayList<Integer> set_artikuls = set_data.get(String.valueOf(artikul.setId));

                                // выбираем артикул из набора, в котором у пользователя больше всего артикулов
                                if (set_artikuls != null) {
                                    int set_cnt = set_artikuls.size();
                                    if (set_cnt > max_set_cnt) {
                                        max_set_cnt = set_cnt;
                                        tmp_artikul_id = Integer.parseInt(artikul_id);
                                    }
                                }
                            }
                        }

                        // если не установили артикул_id - выбираем рандомно
                        if (tmp_artikul_id == 0) {
                            // No candidate's set is in the grouping, so a shuffled candidate is
                            // taken at random.
                            Collections.shuffle(no_artikuls);
                            tmp_artikul_id = Integer.parseInt(no_artikuls.get(0));
                        }

                        goal_artikul_id = tmp_artikul_id;
                    }
                    goal_artikul_cnt = 1;

                } else {
                    // Takes the non-excluded artikul with the smallest inventory count and asks
                    // for one more. Example: counts 5, 3, 7 give the artikul with 3, goal count 4.
                    // If every one is excluded, the artikul stays 0 and the caller skips the goal.
                    int min_art_cnt = 0;
                    int tmp_artikul_id = 0;
                    for (Integer artikulId : artifacts_hash) {
                        if (!ex_artikuls.contains(artikulId)) {
                            InventoryData artifact = InventoryStorage.getItem(artikulId);
                            if ((min_art_cnt == 0)||((min_art_cnt > 0)&&(artifact.getCnt() < min_art_cnt))) {
                                min_art_cnt = artifact.getCnt();
                                tmp_artikul_id = artikulId;
                            }
                        }
                    }

                    // 7. выбрали артикул с минимальным количеством
                    goal_artikul_id = tmp_artikul_id;
                    goal_artikul_cnt = min_art_cnt+1;
                }

            }
        }

        return new Quest_artikul(goal_artikul_id, goal_artikul_cnt);
    }

    /**
     * Создание инстанции пользовательского квеста
     * @param quest - квест
     * @return UserQuestData или null, если квест не сохранен
     */
    public static UserQuestData user_quest_create(QuestData quest)
    {
        // Stays null for a new record. For an existing record it holds that quest's stored goals,
        // which are then reused.
        Collection<UserQuestGoalData> user_goals = null;

        /**
         * Создание инстанций пользовательского квеста
         */

        // проверяем существование пользовательского квеста
        UserQuestData user_quest_data = Quest.user_quest_get(quest.id);

        // если существует то обновляем его
        if (user_quest_data != null) {
            // Restarting an existing record resets its times and status but keeps its counter.
            // Random quests get no time limit (lTime 0); other types take ltime from the
            // definition.
            user_goals = Quest.user_quest_goal_list(quest.id);

            user_quest_data.cTime = MiscFuncs.getSystemTime();
            user_quest_data.eTime = 0;
            user_quest_data.status = QUEST_STATUS_START;
            user_quest_data.flag = 0;
            user_quest_data.lTime = quest.type == QUEST_TYPE_RND ? 0 : quest.ltime;
            user_quest_data.needLevel = quest.needLevel;
            Quest.user_quest_save(user_quest_data);
        } else {
            // если не существует то создаем

            // собрали данные пользовательского квеста
            user_quest_data = new UserQuestData();

            user_quest_data.userId = UserStorage.id;
            user_quest_data.questId = quest.id;
            user_quest_data.type = quest.type;
            user_quest_data.cTime = MiscFuncs.getSystemTime();
            user_quest_data.eTime = 0;
            user_quest_data.status = QUEST_STATUS_START;
            // A new record starts with counter 0. check_quest_start compares counter with the
            // definition's counter limit, and REPLIC expiry adds one to it.
            user_quest_data.counter = 0;
            user_quest_data.lTime = quest.type == QUEST_TYPE_RND ? 0 : quest.ltime;
            user_quest_data.needLevel = quest.needLevel;
            Quest.user_quest_save(user_quest_data);
        }

        // An id is only set after a successful save. Otherwise the method returns null and
        // check_quest_start skips the quest.
        if (user_quest_data.id > 0) {

            // перебрали цели и создали их для пользователя
            Collection<QuestGoalData> goals = Quest.quest_goal_list(quest.id);
            // Goals are only built when the quest has no stored ones, so goals kept after expiry
            // come back with their old counter and status.
            if ((user_goals == null)||(user_goals.isEmpty())) {
                user_goals = new ArrayList<UserQuestGoalData>();
                  if ( quest.type == QUEST_TYPE_RND ) {

                      // рассчитываем каждую цель
                    for (QuestGoalData goal : goals) {
                        if (goal.goalType.equals(Quest.QUEST_GOAL_SET_ARTIFACT)) {

                            // вычисляем параметры выполнения цели пользователем
                            Quest_artikul set_artikul = Quest.quest_goal_set_artifact_get(quest);
                            // If no artikul could be chosen, the goal is logged and left out. The
                            // quest then has one goal fewer, and check_quest_fin judges it only by
                            // the goals that exist.
                            if ((set_artikul.artikul_id==0)||(set_artikul.artikul_cnt==0)) {
                                Log.e("Quest|user_quest_create", "[user_quest_create] no rnd artikul");
                                continue;
                            }

                            UserQuestGoalData obj = new UserQuestGoalData();
                            obj.quest_id = quest.id;
                            obj.goalType = QUEST_GOAL_ARTIFACT;
                            obj.value1 = set_artikul.artikul_id;
                            obj.value2 = set_artikul.artikul_cnt;
                            obj.status = QUEST_GOAL_STATUS_START;
                            obj.rnd = 1;

                            Quest.user_quest_goal_save(obj);
                            user_goals.add(obj);

                        } else {
                            // Other goal types of a random quest are copied as they are: value1
                            // from getArtikulId, value2 from amount.
                            UserQuestGoalData obj = new UserQuestGoalData();
                            obj.quest_id = quest.id;
                            obj.goalType = goal.goalType;
                            obj.value1 = goal.getArtikulId();
                            obj.value2 = goal.amount;
                            obj.status = QUEST_GOAL_STATUS_START;

                            Quest.user_quest_goal_save(obj);
                            user_goals.add(obj);
                        }
                    }

                  } else {

                    // Non-random quests copy every goal definition, with value1 and value2 set as
                    // for random ones and status START.
                    for (QuestGoalData goal : goals) {
                        UserQuestGoalData user_quest_goal = new UserQuestGoalData();
                        user_quest_goal.quest_id = quest.id;
                        user_quest_goal.goalType = goal.goalType;
                        user_quest_goal.value1 = goal.getArtikulId();
                        user_quest_goal.value2 = goal.amount;
                        user_quest_goal.status = QUEST_GOAL_STATUS_START;

                        Quest.user_quest_goal_save(user_quest_goal);
                        user_goals.add(user_quest_goal);
                    }

                  }

            }

            // Attaches the goals to the record object. check_quest_fin walks uqd.goals and treats
            // a null list as a quest with nothing left to do.
            user_quest_data.goals = user_goals;

            // сброс сохраненной информации о дропе
            Collection<UserQuestDrop> allPossibleUserQuestDrops;
            // Stored drop totals for this quest are removed, so countMax limits in quest_drop
            // start again from zero on each (re)start.
            allPossibleUserQuestDrops = UserQuestDrop.UserQuestDropStorage.getInstance().listByIndex(quest.id);
            if (allPossibleUserQuestDrops != null && allPossibleUserQuestDrops.size() != 0) {
                for (UserQuestDrop uqd : allPossibleUserQuestDrops) {
                    UserQuestDrop.UserQuestDropStorage.getInstance().remove(uqd.id);
                }
            }

        } else {
            user_quest_data = null;
        }


        return user_quest_data;
    }

    /**
     * Проверка и старт квестов
     * @return userQuest(id, ...)
     */
    public static ArrayList<UserQuestData> check_quest_start()
    {
        ArrayList<UserQuestData> new_quests = new ArrayList<UserQuestData>();

        /**
         * 1. Проверка количества активных квестов
         */
        int active_quests_count = 0;
        // Active quests are counted separately for the cellar and for all other quests. Each group
        // is capped by ACTIVE_QUESTS_MAX on its own.
        int active_quests_count_on_cellar = 0;
        int quest_rnd_cnt = 0;

        // Reused holder filled by getData and iterator.next. The selection loop below allocates a
        // new one after each kept quest.
        QuestData quest = new QuestData();

        UserQuestData user_quest;
        for (Iterator<UserQuestData> iterator = UserQuestData.UserQuestDataStorage.getInstance().all().iterator();iterator.hasNext();){
            user_quest = iterator.next();

            // The parentheses group the RND check with START only, so every record in REWARD
            // status counts here, whatever its type. A non-zero count stops the random-quest count
            // below.
            if (((user_quest.type == QUEST_TYPE_RND)&&(user_quest.status == QUEST_STATUS_START))||(user_quest.status == QUEST_STATUS_REWARD))
                quest_rnd_cnt++;


            // Считаем количество доступных квестов и рандомных тоже
            if ((user_quest.type == QUEST_TYPE_NORMAL || user_quest.type == QUEST_TYPE_RND)
                    && (user_quest.status == QUEST_STATUS_START || user_quest.status == QUEST_STATUS_REWARD))
            {

                // получаем сведения о квесте (флаг пользователя 1 - администратор)
                quest = QuestData.QuestDataStorage.getInstance().getData(user_quest.questId, quest);
                // Admin-only quests count only for admin users. isCellar decides which group the
                // quest is counted in.
                if ((quest != null)&&((quest.flags&QUEST_FLAG_ADMIN) == 0 || (UserStorage.flags&UserStorage.USER_FLAG_ADMIN) != 0))
                {
                    if (quest.isCellar())
                        active_quests_count_on_cellar ++;
                    else
                        active_quests_count++;
                }

            }

            if ((user_quest.type == QUEST_TYPE_ARTIKUL)&&((user_quest.status == QUEST_STATUS_START)||(user_quest.status == QUEST_STATUS_REWARD))) {


                quest = QuestData.QuestDataStorage.getInstance().getData(user_quest.questId, quest);
                if ((quest != null)&&((quest.flags&QUEST_FLAG_ADMIN) == 0 || (UserStorage.flags&UserStorage.USER_FLAG_ADMIN) != 0))
                {
                    if (quest.isCellar())
                        active_quests_count_on_cellar ++;
                    else
                        active_quests_count++;
                }

            }

        }

        int max_active_quests_for_rnd = 0;
        // A setting of 0 or below gives a threshold of 0, so random quests are then counted only
        // while no non-cellar quest is active.
        if (SettingStorage.MAX_ACTIVE_QUESTS_FOR_RND > 0) {
            max_active_quests_for_rnd = SettingStorage.MAX_ACTIVE_QUESTS_FOR_RND;
        }

        /**
         * 2. Учитываем доступные случайные квесты
         */
        if ( quest_rnd_cnt == 0 && !(active_quests_count > max_active_quests_for_rnd)) {
            // Adds random definitions that pass quest_check_params and the level checks and
            // already have a user record of any status. These count as active when judging the
            // limits below.
            Collection<QuestData> quests_tmp = QuestData.QuestDataStorage.getInstance().listByIndex(QUEST_TYPE_RND);
            if (quests_tmp != null) {
                for (NativeCollection.NativeIterator<QuestData> iterator = (NativeCollection.NativeIterator<QuestData>) quests_tmp.iterator(); iterator.hasNext();) {

                    quest = iterator.next(quest);

                    if ((Quest.quest_check_params(quest))
                            && (quest.needLevel <= UserStorage.getLevel())
                            && (quest.needLevelEnlight <= UserStorage.getLevelManager().getEnlightLevel())) {
                        user_quest = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(quest.id);
                        if (user_quest == null)
                            continue;

                        if ((((quest.flags & QUEST_FLAG_ADMIN) == 0)
                                || ((UserStorage.flags & UserStorage.USER_FLAG_ADMIN) != 0))) {

                            if (quest.isCellar())
                                active_quests_count_on_cellar++;
                            else
                                active_quests_count++;
                        }

                    }
                }

            }
        }
        boolean maxOnFloor = false;
        boolean maxOnCellar = false;
        // Admin users are never limited. For others, reaching ACTIVE_QUESTS_MAX in a group blocks
        // new quests there, and the log records the counts.
        if ((active_quests_count >= SettingStorage.ACTIVE_QUESTS_MAX) && ((UserStorage.flags & UserStorage.USER_FLAG_ADMIN) == 0))
        {
            Log.e("InitQuest|Quest.check_quest_start()","return empty list! [activity_quest_count = " + active_quests_count + " SettingStorage.ACTIVE_QUESTS_MAX = " + SettingStorage.ACTIVE_QUESTS_MAX + "]");
            maxOnFloor = true;
        }

        if ((active_quests_count_on_cellar >= SettingStorage.ACTIVE_QUESTS_MAX) && ((UserStorage.flags & UserStorage.USER_FLAG_ADMIN) == 0))
        {
            Log.e("InitQuest|Quest.check_quest_start()","return empty list! [active_quests_count_on_cellar = " + active_quests_count_on_cellar + " SettingStorage.ACTIVE_QUESTS_MAX = " + SettingStorage.ACTIVE_QUESTS_MAX + "]");
            maxOnCellar = true;

        }


        // Selection runs unless both groups are full. Quests that fit only the full group are
        // filtered out later by the createOn flags.
        if (!maxOnFloor || !maxOnCellar)
        {
            /**
             * Выбор квестов на старт (кроме рандомных)
             */

            // нашли все простые типы
            ArrayList<QuestData> quests = new ArrayList<QuestData>();

            Collection<QuestData> quests_tmp;

            // Priorities run from 0 up to the highest stored, inclusive, so the quests list is in
            // ascending priority and lower priorities are handed out first when limits are close.
            for (int priority = 0; priority <= QuestData.QuestDataStorage.getInstance().getMaxPriority(); priority++) {
                quests_tmp = QuestData.QuestDataStorage.getInstance().listByIndex(QUEST_TYPE_NORMAL, priority);

                if (quests_tmp != null) {
                    NativeCollection.NativeIterator<QuestData> it = (NativeCollection.NativeIterator<QuestData>) quests_tmp.iterator();
                    if (it != null) {
                        while (it.hasNext()) {
                            quest = it.next(quest);

                            // проверка квеста на возможность получения (по уровню)
                            if (quest!=null&&quest.type != QUEST_TYPE_RND && quest.needLevel <= UserStorage.getLevel() && quest.needLevelEnlight <= UserStorage.getLevelManager().getEnlightLevel()) {
                                quests.add(quest);
                                // next(quest) writes into the holder passed in, so a new holder is
                                // made after each kept quest. Otherwise every list entry would be
                                // the same object.
                                quest = new QuestData();
                            }
                        }
                    }
                }
            }

            /**
             * 3. Выдача квестов
             */
            ArrayList<Integer> randomQuests = new ArrayList<Integer>();

            for (QuestData nquest : quests) {
                quest = nquest;


                // проверка квеста по ограничению по уровню
                if ((quest.needLevelMax > 0)&&(UserStorage.getLevel() > quest.needLevelMax))
                    continue;

                if ((quest.needLevelMaxEnlight > 0)&&(UserStorage.getLevelManager().getEnlightLevel() > quest.needLevelMaxEnlight))
                    continue;


                // проверка по старту и окончанию
                if (QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(quest.id) != null)
                    quest.time_end = QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(quest.id);

                // Upper level limits apply, then the time window: before time_start or after
                // time_end (possibly replaced by arrayOfTimes) the quest is skipped. A limit of 0
                // means none.
                if (((quest.time_start > 0)&&(MiscFuncs.getSystemTime() < quest.time_start))||((quest.time_end > 0)&&(MiscFuncs.getSystemTime() > quest.time_end)))
                    continue;


                // нельзя повторно выдавать уже полученный квест и квест, недоступный пользователю
                UserQuestData existing_user_quest = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(quest.id);
                // Skipped when one of these holds. A NORMAL or ARTIKUL quest has a record that is
                // still START or REWARD, has reached the counter limit, or is within timeout
                // seconds of its eTime. A REPLIC quest already has a record. The quest is
                // admin-only for a non-admin user. Its content group or the quest itself is
                // blocked. It is quest 1618 while COOL_MEETING_ACTIVATED is false. Its needRoomId
                // room is missing. Example: timeout 3600, eTime 1000, now 3000: 2000 < 3600, so it
                // is skipped.
                if ((existing_user_quest != null
                            && (((quest.type == QUEST_TYPE_NORMAL || quest.type == QUEST_TYPE_ARTIKUL)&&((existing_user_quest.status < QUEST_STATUS_FIN)|| (quest.counter > 0 && existing_user_quest.counter >= quest.counter) || (quest.timeout > 0 && (MiscFuncs.getSystemTime() - existing_user_quest.eTime) < quest.timeout)))
                            || (quest.type == QUEST_TYPE_REPLIC)))
                        || ((quest.flags & QUEST_FLAG_ADMIN) != 0 && (UserStorage.flags & UserStorage.USER_FLAG_ADMIN) == 0)
                        || (QuestData.QuestDataStorage.getInstance().blockContentGroup(nquest.id))
                        || ( quest.isBlockedQuest() )
                        || ( quest.id == 1618 && VisitBonus.COOL_MEETING_ACTIVATED == false )
                        || (quest.needRoomId != 0 && UserRoomStorage.get().itemByUniqueIndex(quest.needRoomId) == null)
                        )
                    continue;

                // проверка по мастерскому уровню комнаты
                if (quest.needRoomMasterLevel != 0) {
                    // A required master level is checked against the needRoomId room. A missing
                    // room counts as not reached.
                    UserRoomData user_room = UserRoomStorage.get().itemByUniqueIndex(quest.needRoomId);
                    if (user_room == null || user_room.masterLevel < quest.needRoomMasterLevel)
                        continue;
                }


                if (quest.needQuestId != 0) {
                    // The prerequisite quest must have a record with status FIN. REWARD is not
                    // enough.
                    UserQuestData prereq_user_quest = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(quest.needQuestId);
                    if ( prereq_user_quest == null || prereq_user_quest.status != Quest.QUEST_STATUS_FIN ) continue;
                }

                if (quest.needArtikulId != 0) {
                    // Needs at least one needArtikulId item, and no record for this quest yet.
                    // This stops the quest from being handed out again while the player keeps the
                    // item.
                    if (InventoryStorage.getItemCnt(quest.needArtikulId) == 0)
                        continue;

                    UserQuestData user_quest_created = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(quest.id);
                    if (user_quest_created != null)
                        continue;
                }

                // Social login quests in group 58 are told apart by the type of their first goal.
                // FB and TW quests are skipped when the session is already valid.
                if (quest.group_id == 58) {

                    // квесты на авторизацию в социальных сетях
                    if (quest.goals().iterator().next().goalType.equals(AUTHORIZE_FB)) {
                        if (LiquidStorage.getMapActivity().facebook.isSessionValid())
                            continue;
                    } else if (quest.goals().iterator().next().goalType.equals(AUTHORIZE_TW)){
                        if (TwitterConnector.isValidSession())
                            continue;
                    } else if (quest.goals().iterator().next().goalType.equals("AUTHORIZE_VK")) {
                        // Outside the "ru" locale the VK quest is created and saved as FIN with
                        // counter 1 at once, so the player never sees it and it is never offered
                        // again.
                        if ((Lang.getLocale().equals("ru"))==false) {
                            // вне русской локали квест сразу помечаем завершенным
                            UserQuestData user_quest_data = user_quest_create(quest);

                            user_quest_data.status = QUEST_STATUS_FIN;
                            user_quest_data.counter = 1;

                            UserQuestData.UserQuestDataStorage.getInstance().save(user_quest_data);
                            continue;
                        }
                    }

                }

                if (quest.type == QUEST_TYPE_ARTIKUL) {
                    // ARTIKUL quests are created here and do not go through the createOn checks.
                    // They are not added to new_quests and do not raise the active counters.
                    user_quest_create(quest);
                }

                // NORMAL quests always qualify here. REPLIC quests qualify only when needLevel
                // equals the user's current level exactly.
                if ( (quest.type == QUEST_TYPE_NORMAL || quest.type == QUEST_TYPE_REPLIC && quest.needLevel == UserStorage.getLevel() ) ) {

                    // Both flags start true. A flag is cleared only when the quest belongs to that
                    // location, or to all locations, and that group is already full.
                    boolean createOnCellar  = true;  // trigger on cellar
                    boolean createOnFloor = true;  // trigger on floor
                    if ( (quest.isCellar() || quest.isAll()) && maxOnCellar ) {
                        createOnCellar = false;
                    }
                    if ( (quest.isFloor() || quest.isAll()) && maxOnFloor ) {
                        createOnFloor = false;
                    }
                    if (createOnCellar || createOnFloor) {
                        UserQuestData user_quest_created = user_quest_create(quest);

                        if (user_quest_created == null)
                            continue;

                        // The created record goes into the result. A REPLIC quest stops at this
                        // point and does not count toward the active limits.
                        new_quests.add(user_quest_created);

                        // перейти к работе с другим квестом
                        if (quest.type != QUEST_TYPE_NORMAL)
                            continue;


                        if ((quest.isCellar() || quest.isAll())) {
                            // A NORMAL quest raises the cellar count, the floor count, or both for
                            // "all" quests. When a group reaches the limit, no more quests are
                            // started in it, and the loop ends once both groups are full.
                            active_quests_count_on_cellar ++;

                            // проверка лимита активных квестов
                            if (active_quests_count_on_cellar >= SettingStorage.ACTIVE_QUESTS_MAX && ((UserStorage.flags & UserStorage.USER_FLAG_ADMIN) == 0)) {
                                maxOnCellar = true;
                            }

                        }

                        if ((quest.isFloor() || quest.isAll())) {
                            active_quests_count ++;

                            // проверка лимита активных квестов
                            if (active_quests_count >= SettingStorage.ACTIVE_QUESTS_MAX && ((UserStorage.flags & UserStorage.USER_FLAG_ADMIN) == 0)) {
                                maxOnFloor = true;
                            }
                        }

                        // если оба лимита достигнуты - конец
                        if (maxOnCellar && maxOnFloor)
                            break;

                    }
                }
                else
                if (quest.type == QUEST_TYPE_RND_BASIC)
                    randomQuests.add(quest.id);

            }

            // если есть случайные базовые квесты
            if (!randomQuests.isEmpty() ) {
                // The storage gets the eligible random-basic ids. A new one is started only if
                // none of the user's random quests is active, and -1 means there is nothing to
                // start.
                UserRandomQuestData.UserRandomQuestStorage.get().initQuests(randomQuests);
                // проверяем текущий статус рандомных квестов пользователя, если все не активны выбираем квест для старта
                if (!UserRandomQuestData.UserRandomQuestStorage.get().isHaveActiveQuest()) {
                    int questIdForStart = UserRandomQuestData.UserRandomQuestStorage.get().getQuestForStart();
                    if (questIdForStart != -1) {
                        user_quest = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(questIdForStart);
                        if ( user_quest != null ) {
                            // Removing the old record first means user_quest_create takes the
                            // new-record path, with counter 0 and fresh times.
                            UserQuestData.UserQuestDataStorage.getInstance().removeObject(user_quest);
                            user_quest = null;
                        }

                        if ( user_quest == null ) {
                            user_quest = user_quest_create(QuestsStorage.getQuest(questIdForStart));
                            if (user_quest != null) {
                                // The random-quest entry is started only after the user quest was
                                // created and saved, so both storages agree.
                                UserRandomQuestData.UserRandomQuestStorage.get().getUserRandomQuestData(questIdForStart).start();
                                new_quests.add(user_quest);
                            }
                        }
                    }
                }
            }

        }

        return new_quests;

    }

    /**
     * Проверка выполнения целей и завершение квестов пользователя.
     * @param quest_id - идентификатор квеста
     * @param update_goals - данные об обновлении действий пользователя на цели квеста
     * @return [
     *  quests: [ id, .. ] - завершенные квесты
     *  expired: [ id, .. ] - просроченные квесты
     *  user_quest_goals: [ id, .. ] - выполненные цели
     * ]
     */
    public static final HashMap<String, ArrayList<Integer>> check_quest_fin(int quest_id, QuestUpdateGoalData update_goals)
    {
        // если данных нет - создаем пустые
        if (update_goals == null)
            update_goals = new QuestUpdateGoalData();

        boolean update_all_goals;
        ArrayList<Integer> fin_quests_quests = new ArrayList<Integer>();
        ArrayList<Integer> fin_quests_expired = new ArrayList<Integer>();
        ArrayList<Integer> fin_quests_user_quest_goals = new ArrayList<Integer>();

        /**
         * Цели/задания
         */
        int[] update_goal;

        // Because the flag is true here, each goal type's fallback branch runs whenever no
        // matching update was passed.
        update_all_goals = true;
        // "ALL" - обновить все цели
        if (update_goals.updates.containsKey("ALL"))
            update_all_goals = true;

        ArrayList<UserQuestData> user_quests = new ArrayList<UserQuestData>(Quest.user_quest_list());
        // Ids of all user quests before filtering. Expired quests are removed from it so that the
        // goal loop below skips them.
        ArrayList<Integer> user_quests_hash = new ArrayList<Integer>();

        // нашли все квесты пользователя
        for (Iterator<UserQuestData> iterator = user_quests.iterator();iterator.hasNext();) {
            UserQuestData uq = iterator.next();

            user_quests_hash.add(uq.questId);

            if (uq.status!=QUEST_STATUS_START)
                iterator.remove();
        }

        // Reused holder for the expiry pass. The goal loop later fetches fresh definitions without
        // a holder.
        QuestData quest = new QuestData();
        for (UserQuestData user_quest : user_quests) {
            int questId = user_quest.questId;

            // нашли сам квест в БД
            quest = QuestData.QuestDataStorage.getInstance().getData(questId, quest);

            // если есть такой квест (флаг пользователя 1 - администратор)
            if ((quest != null)&&((quest.flags&QUEST_FLAG_ADMIN) == 0 || (UserStorage.flags&UserStorage.USER_FLAG_ADMIN) != 0)) {

                // Expiry, after time_end may be replaced from arrayOfTimes: a NORMAL quest with
                // lTime once now >= cTime + lTime (cTime 1000, lTime 600 expires at 1600), a
                // REPLIC quest whose needLevel no longer equals the user's level, or any quest
                // past time_end.
                if (QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(quest.id) != null)
                    quest.time_end = QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(quest.id);

                // определили - не "протух" ли квест (реплика или ограничение по времени)
                if (
                        (user_quest.type == QUEST_TYPE_NORMAL && user_quest.lTime > 0 && MiscFuncs.getSystemTime() >= user_quest.cTime + user_quest.lTime)
                     || (user_quest.type == QUEST_TYPE_REPLIC && user_quest.needLevel != UserStorage.getLevel())
                     || (quest.time_end > 0 && MiscFuncs.getSystemTime() > quest.time_end)
                    )
                {
                    boolean quest_clean = true;
                    // counter_add is only a marker. A non-empty value means an expired REPLIC
                    // quest, whose counter then goes up by one.
                    String counter_add = "";

                    if ((user_quest.type == QUEST_TYPE_REPLIC && user_quest.needLevel != UserStorage.getLevel()))
                        counter_add = " counter = counter + 1 ";

                    if ((user_quest.type == QUEST_TYPE_NORMAL)&&((quest.flags&QUEST_FLAG_STORE_GOALS_AFTER_CANCEL) != 0))
                        quest_clean = false;


                    // закрыли квест (поставили статус 3)
                    user_quest.status = QUEST_STATUS_FIN;
                    // Expired quests become FIN, not CANCEL. Their quest ids go into the expired
                    // list, and their goals are deleted unless STORE_GOALS_AFTER_CANCEL applies.
                    user_quest.eTime = MiscFuncs.getSystemTime();
                    user_quest.questId = questId;

                    if (!counter_add.equals(""))
                        user_quest.counter ++;

                    user_quest_save(user_quest);

                    fin_quests_expired.add(questId);
                    if (quest_clean)
                        user_quest_goal_delete(questId);
                    // Removes by value (the Integer object), not by index, so the goal loop below
                    // skips this quest.
                    user_quests_hash.remove(Integer.valueOf(questId));
                }
            }
        }

        // user_rooms_hash получаем, только если это необходимо
        UserRoomStorage user_rooms_hash = null;
        // Reputation and rooms are loaded lazily, at most once per call, and shared by all goals
        // that need them.
        ReputationData reputation = null;
        int reputation_value = 0;

        for (UserQuestData uqd : user_quests) {

            // Существование квеста
            if (!user_quests_hash.contains(uqd.questId))
                continue;


            quest = QuestData.QuestDataStorage.getInstance().getData(uqd.questId);


            boolean fin_quest;
            // если не существует такого квеста то пропускаем
            if (quest == null)
                continue;


            // A quest finishes only when every goal not yet FIN passes its check in this call. A
            // null goal list counts as finished.
            fin_quest = true;
            if (uqd.goals == null)
                fin_quest = true;
            else {

                for (UserQuestGoalData user_goal : uqd.goals) {

                    // если цель для пользователя уже выполнена
                    if (user_goal.status == QUEST_GOAL_STATUS_FIN) continue;

                    boolean fin_goal = false;


                    // Adds up the created-artifact tally for artikuls of the goal's type and adds
                    // it to the counter. Example: tally {101:2, 102:1}, both of type 5, goal type
                    // 5: counter +3.
                    if (user_goal.goalType.equals(QUEST_GOAL_FIND_RANDOM_ARTEFACT_BY_TYPE)) {

                        // если не задан тип, цель не выполняется
                        if (user_goal.value1 != 0) {

                            // проверка, есть ли наш тип
                            int needTypeId = user_goal.value1;

                            int cnt = 0;

                            int n = Artifact.common_artifacts_create.size();
                            for(int i = 0; i < n; i++) {

                                if (ArtikulStorage.getArtikul(Artifact.common_artifacts_create.keyAt(i)).typeId == needTypeId){
                                    int count = Artifact.common_artifacts_create.valueAt(i);
                                    cnt += count;
                                }
                            }

                            if (cnt > 0) {
                                // увеличили счетчик
                                user_goal.counter += cnt;
                                user_quest_goal_save(user_goal);
                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;
                            }
                        }

                    } else if (user_goal.goalType.equals(QUEST_GOAL_MAP_OBJECT_CREATE)) {

                        // если не задан объект, цель не выполняется
                        if (user_goal.value1 != 0) {

                            // проверка, создан ли у пользователя объект на карте
                            int needMapObjectId = user_goal.value1;

                            // Finishes as soon as the user has a map object with id value1. No
                            // count is involved.
                            UserMapArtefactData object = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, needMapObjectId);
                            if (object != null) {
                                fin_goal = true;
                            }
                        }

                    } else if (user_goal.goalType.equals(QUEST_GOAL_ARTIFACT)) {
                        if ((user_goal.value1 != 0) && (user_goal.value2 != 0)) {

                            // Finishes when the currently owned count of artikul value1 reaches
                            // value2. Nothing is stored, so losing items before the check delays
                            // the goal.
                            int count = Artifact.artifact_count(user_goal.value1, true, 3);

                            // есть нужное количество артефактов
                            if (count >= user_goal.value2)
                                fin_goal = true;
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_ARTIFACT_GET)) {
                        if ((user_goal.value1 != 0) && (user_goal.value2 != 0)) {
                            // SparseIntArray.get returns 0 when no artifacts of this artikul were
                            // created since the last reset, and the goal then stays unchanged.
                            int cnt = Artifact.common_artifacts_create.get(user_goal.value1);
                            if (cnt > 0) {
                                // увеличили счетчик
                                user_goal.counter += cnt;
                                user_quest_goal_save(user_goal);
                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;
                            }
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_SET)) {
                        // Finishes when the user holds set value1, or when User.user_check_set
                        // reports the set can be formed.
                        if (user_goal.value1 != 0) {
                            if (UserSetData.UserSetStorage.get().contains(user_goal.value1))
                                fin_goal = true;

                            // дополнительная проверка, может ли у нас быть набор
                            if (User.user_check_set(user_goal.value1))
                                fin_goal = true;
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_SET_ACTIVATE)) {
                        if ((user_goal.value1 != 0) && (user_goal.value2 != 0)) {
                            // Finishes when set value1 has been activated at least value2 times
                            // (ecount).
                            UserSetData set = UserSetData.UserSetStorage.get().getUserSetBySetId(user_goal.value1);
                            if (set != null && set.ecount >= user_goal.value2)
                                fin_goal = true;
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_SET_CHARGE)) {

                        if (user_goal.value1 != 0) {

                            // An update for this set passes its charge count to every active
                            // SET_CHARGE goal for that set through quest_update_goal. The goal is
                            // then judged by its counter.
                            update_goal = update_goals.updates.get(QUEST_GOAL_SET_CHARGE);
                            if ((update_goal != null)&&(update_goal[0] == user_goal.value1)) {
                                int set_id = update_goal[0];
                                int cnt = update_goal[1];

                                quest_update_goal(QUEST_GOAL_SET_CHARGE, set_id, cnt);

                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;
                            } else if (update_all_goals) {
                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;
                            }
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_ROOM_ML)) {

                        if ((user_goal.value1 != 0) && (user_goal.value2 != 0)) {

                            // The update array holds room and master level. Without an update, the
                            // stored master level of room value1 is read instead.
                            update_goal = update_goals.updates.get(QUEST_GOAL_ROOM_ML);
                            if (update_goal != null) {
                                int room_id = update_goal[0];
                                int ml = update_goal[1];

                                if ((room_id == user_goal.value1)&&(ml >= user_goal.value2))
                                    fin_goal = true;
                            } else if (update_all_goals) {
                                if (user_rooms_hash == null) {
                                    user_rooms_hash = UserRoomStorage.get();
                                }

                                UserRoomData user_room = user_rooms_hash.itemByUniqueIndex(user_goal.value1);
                                if (user_room != null && user_room.masterLevel >= user_goal.value2)
                                    fin_goal = true;
                            }
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_ROOM_MODE)) {

                        if ((user_goal.value1 != 0) && (user_goal.value2 != 0)) {

                            // A matching room and mode raises the counter by one through the
                            // four-argument quest_update_goal. The target is taken from value3 of
                            // the goal definition.
                            update_goal = update_goals.updates.get(QUEST_GOAL_ROOM_MODE);
                            if (update_goal != null) {
                                int room_id = update_goal[0];
                                int mode_id = update_goal[1];

                                if ((room_id == user_goal.value1)&&(mode_id == user_goal.value2)) {

                                    quest_update_goal(QUEST_GOAL_ROOM_MODE, update_goal[0], 1, update_goal[1]);

                                    // необходимое количество хранится в value3 цели квеста
                                    int countNeed = QuestsStorage.findQuestGoalsData(user_goal.quest_id, user_goal).changeable().value3;

                                    if (user_goal.counter >= countNeed)
                                        fin_goal = true;
                                }

                            }

                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_ROOM_MODE_TYPE)) {
                        if (user_goal.value1 != 0) {

                            // An update keyed by value1 adds update_goal[1] to all matching active
                            // goals. Without one, the stored counter is compared.
                            update_goal = update_goals.updates.get(QUEST_GOAL_ROOM_MODE_TYPE);
                            if ((update_goal != null)&&(update_goal[0] == user_goal.value1)) {
                                quest_update_goal(QUEST_GOAL_ROOM_MODE_TYPE, update_goal[0], update_goal[1]);

                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;

                            } else if (update_all_goals) {
                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;
                            }
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_REP_LEVEL)) {

                        if ((user_goal.value2 != 0)) {

                            // The update carries the level at index 1. Otherwise the level id
                            // derived from the REPUTATION skill is compared with value2.
                            update_goal = update_goals.updates.get(QUEST_GOAL_REP_LEVEL);
                            if (update_goal != null) {
                                int rep_level = update_goal[1];
                                if (rep_level >= user_goal.value2)
                                    fin_goal = true;
                            } else if (update_all_goals) {
                                if (reputation == null) {
                                    reputation_value = (int)UserSkillData.UserSkillStorage.get().getSkillValue("REPUTATION");
                                    reputation = Reputation.reputation_by_val( reputation_value );
                                }
                                if (reputation.id >= user_goal.value2 )
                                    fin_goal = true;
                            }
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_REP_VALUE)) {
                        if ((user_goal.value2 != 0)) {

                            // Index 1 of the update holds the raw value. Otherwise the REPUTATION
                            // skill is read, and read again for every goal while it is still 0.
                            update_goal = update_goals.updates.get(QUEST_GOAL_REP_VALUE);
                            if (update_goal != null) {
                                int rep_value = update_goal[1];
                                if (rep_value >= user_goal.value2)
                                    fin_goal = true;
                            } else if (update_all_goals) {
                                if (reputation_value == 0) {
                                    reputation_value = (int)UserSkillData.UserSkillStorage.get().getSkillValue("REPUTATION");
                                }
                                if (reputation_value >= user_goal.value2 )
                                    fin_goal = true;
                            }
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_INSTRUMENT_USE)) {

                        if ((user_goal.value1 != 0) && (user_goal.value2 != 0)) {

                            // Every instrument pair with this goal's artikul is added to the goal,
                            // and the check is repeated after each one.
                            if (!update_goals.usedInstruments.isEmpty()) {

                                // Example: goal value1 77, value2 5, counter 2, with pairs (77,2),
                                // (80,1), (77,1). The counter goes to 4 and then to 5, so the goal
                                // is finished.
                                for (int[] values : update_goals.usedInstruments) {
                                    int artikul_id = values[0];
                                    int cnt = values[1];

                                    if (artikul_id == user_goal.value1) {
                                        user_goal.counter += cnt;
                                        user_quest_goal_save(user_goal);
                                    }

                                    if (user_goal.counter >= user_goal.value2)
                                        fin_goal = true;
                                }

                            } else if (update_all_goals) {
                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;
                            }

                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_ARTIFACT_USE)) {

                        if ((user_goal.value1 != 0) && (user_goal.value2 != 0)) {

                            update_goal = update_goals.updates.get(QUEST_GOAL_ARTIFACT_USE);
                            if ((update_goal != null)&&(update_goal[0] == user_goal.value1)) {
                                quest_update_goal(QUEST_GOAL_ARTIFACT_USE, update_goal[0], update_goal[1]);

                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;

                            } else if (update_all_goals) {
                                if (user_goal.counter >= user_goal.value2)
                                    fin_goal = true;
                            }
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_HELP_EMBOLDEN_READ)) {

                        // value1 - необходимое количество ободрений

                        if (user_goal.value1 != 0) {

                            // The counter is raised on this goal object and, with key 0, on every
                            // active goal of this type in storage. The target is value1.
                            update_goal = update_goals.updates.get(QUEST_GOAL_HELP_EMBOLDEN_READ);
                            if (update_goal != null) {

                                int cnt = update_goal[0];
                                user_goal.counter += cnt;

                                quest_update_goal(QUEST_GOAL_HELP_EMBOLDEN_READ, 0, cnt);

                                if (user_goal.counter >= user_goal.value1)
                                    fin_goal = true;

                            } else if (update_all_goals) {
                                if (user_goal.counter >= user_goal.value1)
                                    fin_goal = true;
                            }

                        }

                    } else if (user_goal.goalType.equals(QUEST_GOAL_HELP_HINT_READ)) {

                        // Unlike the type above, there is no value1 != 0 guard, so a goal with
                        // value1 0 finishes at the first check.
                        update_goal = update_goals.updates.get(QUEST_GOAL_HELP_HINT_READ);
                        if (update_goal != null) {

                            int cnt = update_goal[0];
                            user_goal.counter += cnt;

                            quest_update_goal(QUEST_GOAL_HELP_HINT_READ, 0, cnt);

                            if (user_goal.counter >= user_goal.value1)
                                fin_goal = true;

                        } else if (update_all_goals) {
                            if (user_goal.counter >= user_goal.value1)
                                fin_goal = true;
                        }


                    } else if (user_goal.goalType.equals(AUTHORIZE_FB)) {

                        // Login goals depend only on the current session state, so they finish at
                        // the first check after the player connects.
                        if(LiquidStorage.getMapActivity().facebook.isSessionValid()) {
                            fin_goal = true;
                        }

                    } else if (user_goal.goalType.equals(AUTHORIZE_TW)) {
                        if (TwitterConnector.isValidSession()) {
                            fin_goal = true;
                        }

                    } else if (user_goal.goalType.equals("AUTHORIZE_VK")) {
                        if (VKManager.get().isWasLoggedIn()) {
                            fin_goal = true;
                        }
                    } else if (user_goal.goalType.equals(QUEST_GOAL_ROOM)
                            || (user_goal.goalType.equals(QUEST_GOAL_ROOM_RANDOM))
                            || (user_goal.goalType.equals(QUEST_RANDOM_GOAL_ROOM))
                            || (user_goal.goalType.equals(QUEST_GOAL_EXPEDITION))
                            || (user_goal.goalType.equals(QUEST_GOAL_FRIEND_FREE))
                            || (user_goal.goalType.equals(QUEST_GOAL_FRIEND_DEAL))
                            || (user_goal.goalType.equals(QUEST_GOAL_PHENOMENON_DEL))
                            || (user_goal.goalType.equals(QUEST_GOAL_MONSTER_DEL))
                            || user_goal.goalType.equals(QUEST_GOAL_MONSTER_TYPE_DEL)
                            || user_goal.goalType.equals(QUEST_GOAL_MONSTER_DEL_ANY)
                            || user_goal.goalType.equals(QUEST_GOAL_HELP)
                            || user_goal.goalType.equals(QUEST_GOAL_HELP_EMBOLDEN)
                            || user_goal.goalType.equals(QUEST_GOAL_HELP_HINT)
                            || user_goal.goalType.equals(QUEST_GOAL_CRAFT_ARTIFACT)
                            || user_goal.goalType.equals(QUEST_GOAL_BOSS_KILL)
                            ) {

                        // For these event-driven goals, counters are raised elsewhere through
                        // quest_update_goal. Here the counter is only compared with value2.
                        if (user_goal.counter >= user_goal.value2)
                            fin_goal = true;

                    }


                    if (fin_goal) {
                        // данная цель выполнена

                        fin_quests_user_quest_goals.add(user_goal.id);

                        // The goal id is recorded, and the stored copy is fetched by id and saved
                        // as FIN. A goal not met makes the whole quest wait.
                        UserQuestGoalData qgd = UserQuestGoalData.UserQuestGoalDataStorage.getInstance().getData(user_goal.id);
                        qgd.status = QUEST_GOAL_STATUS_FIN;
                        UserQuestGoalData.UserQuestGoalDataStorage.getInstance().save(qgd);

                    } else
                        fin_quest = false;

                }

            }

            if (fin_quest) {
                // данный квест завершен
                uqd.status = QUEST_STATUS_REWARD;
                // A finished quest becomes REWARD and its random-quest entry is closed. The quests
                // list gets the user record id (uqd.id), while expired holds quest ids.
                uqd.eTime = MiscFuncs.getSystemTime();
                user_quest_save(uqd);

                UserRandomQuestData userRandomQuestData = UserRandomQuestData.UserRandomQuestStorage.get().getUserRandomQuestData(uqd.questId);
                if (userRandomQuestData != null) {
                    userRandomQuestData.finish();
                }

                fin_quests_quests.add(uqd.id);
            }
        }

        // сбрасываем накопленные созданные артефакты
        Artifact.common_artifacts_create = new SparseIntArray();

        // Artifact.common_artifacts_create is reset just before this, after every goal has read
        // it, so the next call only counts artifacts created later. Achievements are then checked
        // once, with the number of quests finished.
        if (fin_quests_quests.size() > 0)
            AchievCommand.checkAchiev(AchievGoalData.GoalTypes.QUESTS.value, "", fin_quests_quests.size());

        HashMap<String, ArrayList<Integer>> res = new HashMap<String, ArrayList<Integer>>();
        res.put("quests", fin_quests_quests);
        res.put("expired", fin_quests_expired);
        res.put("user_quest_goals", fin_quests_user_quest_goals);

        return res;
    }

    /**
     * Проверка периода возможности доступности квеста
     * @param quest -квест
     * @return boolean, true - если квест доступен	, false - если квест не доступен
     */
    public static boolean quest_check_params(QuestData quest)
    {
		// Returns false when the user is above needLevelMax or the enlight maximum, or outside the
		// start and end times. A limit of 0 means none.
		boolean res = true;
        if ((quest.needLevelMax > 0)&&(UserStorage.getLevel() > quest.needLevelMax))
			res = false;
        else if ((quest.needLevelMaxEnlight > 0)&&(UserStorage.getLevelManager().getEnlightLevel() > quest.needLevelMaxEnlight))
		res = false;
        else {
            // Writes the override from arrayOfTimes into the passed object, so the caller's
            // QuestData keeps the replaced time_end.
            if (QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(quest.id) != null)
                quest.time_end = QuestData.QuestDataStorage.getInstance().arrayOfTimes.get(quest.id);

            if (((quest.time_start > 0)&&(MiscFuncs.getSystemTime() < quest.time_start))||((quest.time_end > 0)&&(MiscFuncs.getSystemTime() > quest.time_end)))
				res = false;
		}
		return res;
	}

	/**
     * Добавление в цели квестов информации о выполнении
     * @return true, если хотя бы одна цель обновлена
     */
    public static boolean quest_update_goal(String quest_goal, int key, int counter_change)
    {
        boolean goalUpdated = false;
        for (Iterator<UserQuestGoalData> iterator = UserQuestGoalData.UserQuestGoalDataStorage.getInstance().all().iterator();iterator.hasNext();){
            UserQuestGoalData data = iterator.next();
            // Only active goals of the given type change. key 0 matches every such goal, any other
            // key must equal value1.
            if (data.goalType.equals(quest_goal) && data.status == QUEST_GOAL_STATUS_START) {
                if ((key == 0)||(data.value1 == key)) {
                    data.counter += counter_change;
                    // Only BOSS_KILL goals are closed here. Example: value2 3, counter 2, change
                    // 1: counter 3, status FIN. Other types wait for check_quest_fin.
                    if (data.goalType.equals(Quest.QUEST_GOAL_BOSS_KILL) && data.counter >= data.value2 )
                        data.status = Quest.QUEST_GOAL_STATUS_FIN;
                    UserQuestGoalData.UserQuestGoalDataStorage.getInstance().save(data);
                    goalUpdated = true;

                }

            }
        }
        // True when at least one goal was changed and saved.
        return goalUpdated;
    }

    /**
     * Добавление в quest информации о выполнении цели
     * @param key - параметр по которому обозначается цели (может быть 0)
     * @param key2 - второй параметр цели (value2)
     */
    private static void quest_update_goal(String quest_goal, int key, int counter_change, int key2)
    {
        for (Iterator<UserQuestGoalData> iterator = UserQuestGoalData.UserQuestGoalDataStorage.getInstance().all().iterator();iterator.hasNext();){
            UserQuestGoalData data = iterator.next();
            if (data.goalType.equals(quest_goal) && data.status == QUEST_GOAL_STATUS_START) {
                // Also needs key2 to be non-zero and equal to value2. ROOM_MODE uses this to match
                // room and mode together.
                if (((key == 0)||(data.value1 == key)) && (key2 != 0) && (data.value2 == key2)) {
                    data.counter += counter_change;
                    UserQuestGoalData.UserQuestGoalDataStorage.getInstance().save(data);
                }
            }
        }
    }


    /**
     * Collects goal updates for one check_quest_fin call. Keys are the goal type strings, and the
     * arrays follow the layouts listed here.
     */
    public static class QuestUpdateGoalData
    {
        ///"SET_CHARGE" => [ set_id, cnt ]
        ///"ROOM_MODE" => [ room_id, mode_id ]
        ///"ROOM_MODE_TYPE" => [ key, cnt ]
        ///"ROOM_ML" => [ room_id, master_level ]
        ///"REP_LEVEL" => [ -, reputation_level ]
        ///"REP_VALUE" => [ -, reputation_value ]
        ///"ARTIFACT_USE" => [ artikul_id, cnt ]
        ///"HELP_EMBOLDEN_READ" => [ cnt ]
        ///"HELP_HINT_READ" => [ cnt ]
        ///"ALL"
        public HashMap<String, int[]>  updates = new HashMap<String, int[]>();

        ///( ( artikul_id, cnt ), ... )
        public ArrayList<int[]> usedInstruments = new ArrayList<int[]>();

        public void add(String goal_id, int value1, int value2)
        {
            // put replaces an earlier array for the same goal type, so only the last update of
            // each type reaches check_quest_fin.
            this.updates.put(goal_id, new int[] { value1, value2 });
        }

        public void addUsedInstrument(int value1, int value2)
        {
            // Unlike add, entries pile up, so each reported use of an instrument is counted in
            // check_quest_fin.
            this.usedInstruments.add(new int[] { value1, value2 });
        }

    }

}
