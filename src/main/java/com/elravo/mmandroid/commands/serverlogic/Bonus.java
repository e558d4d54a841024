/*
 * Grants the rewards configured for a bonus to the current user and describes those rewards for
 * display. Bonus records and their item rows come from native storages. bonus_item_list drops
 * artifact rows whose artikul is unknown or has a blocked store content group, and every other
 * method reads rows through it. Applying a bonus runs level, use-count, blocking-skill and chance
 * checks, then picks weighted drops. It applies each chosen row (artifacts, wishlist picks,
 * skills, money, monsters, chained bonuses) and gathers the changes into a string-keyed result
 * map. The public apply calls wrap the work in startUpdate and endUpdate on the user settings
 * storage, and chained bonuses recurse through the private worker inside that wrapper.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;

import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BonusData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.UserBonusUseData;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.callmonsters.MonsterCallManager;
import com.elravo.mmandroid.mhnative.NativeCollection;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * All members are static and the class keeps only constants; the apply path reads and writes
 * shared user storages and switches Artifact.useCache.
 */
public class Bonus
{

    /**
     * Status codes stored under the result key of bonus_apply's map. Only OK (0) means rows were
     * applied. The negative values say why not: ERROR for an unknown bonus or an ARTIFACT row with
     * a zero count, PROB_FAIL for a too-low level, a blocking skill or a failed chance roll, and
     * USE_LIMIT for a used-up per-user count.
     */
    public static final int BONUS_STATUS_ERROR = -2;
    public static final int BONUS_STATUS_PROB_FAIL = -1;
    public static final int BONUS_STATUS_OK = 0;
    public static final int BONUS_STATUS_USE_LIMIT = -3;

    /**
     * Bit values tested with & against BonusItemData.flags, so one row can carry several. RELATIVE
     * makes a skill change additive, and CTIME_RELATIVE turns value1 into an offset from the
     * current system time.
     */
    public static final int BONUS_ITF_LOGSERV = 1;
    public static final int BONUS_ITF_RELATIVE = 2;
    public static final int BONUS_ITF_HAVESKILL = 4;
    public static final int BONUS_ITF_CTIME_RELATIVE = 8;    // value1 is a time addition relative to the current system time
    public static final int BONUS_ITF_CHECK_FOR_USER = 16;

    public static BonusData bonus_get(int bonus_id)
    {
        // The id is boxed to key the storage; callers treat a null return as an unknown bonus.
        return BonusData.BonusStorage.get().getData(Integer.valueOf(bonus_id));
    }

    public static Collection<BonusItemData> bonus_item_list(int bonus_id)
    {

        // Rows are fetched through the storage index on bonus id. A null collection leaves the
        // result empty rather than null, so callers iterate it without a check.
        Collection<BonusItemData> listBonusItems = BonusItemData.BonusItemStorage.get().listByIndex(Integer.valueOf(bonus_id));
        ArrayList<BonusItemData> result = new ArrayList<BonusItemData>();

        if (listBonusItems != null)
        {
            // Scratch artikul record reused for each lookup so no record is allocated per row.
            ArtikulData tmpArt = new ArtikulData();

            BonusItemData itemBonusItem = new BonusItemData();
            // The native iterator fills the object passed to next. After each row kept in the
            // result, a fresh BonusItemData is created so the next row cannot overwrite the stored
            // one. A dropped row leaves its object to be refilled.
            for (NativeCollection.NativeIterator<BonusItemData> iterator = (NativeCollection.NativeIterator) listBonusItems.iterator(); iterator.hasNext(); )
            {
                itemBonusItem = iterator.next(itemBonusItem);
                //save bonus items list, which are not artifacts or non-permit artifacts
                if (!itemBonusItem.type.equals("ARTIFACT"))
                {
                    result.add(itemBonusItem);
                    itemBonusItem = new BonusItemData();
                    continue;
                }

                // Artifact rows carry the artikul id in their field. A row is kept only when that
                // artikul exists and its blockStoreContentGroup flag is false.
                tmpArt = ArtikulStorage.get().getData(Integer.valueOf(itemBonusItem.intField()), tmpArt);
                if (tmpArt != null)
                {
                    if (tmpArt.changeable().blockStoreContentGroup == false)
                    {
                        result.add(itemBonusItem);
                        itemBonusItem = new BonusItemData();
                    }
                }
            }

        }
        // Order follows the storage index, and each kept element is a distinct object.
        return result;
    }

    /*
     * Функция применения бонуса
     */
    public static HashMap<String, Object> bonus_apply(int bonus_id)
    {
        // Passes an empty modifier map, so no chance or money modifiers apply.
        return bonus_apply(bonus_id, new HashMap<String, Integer>());
    }

    /**
     * Builds a display description of a bonus without changing anything, and returns null for an
     * unknown id. reward_chance holds the bonus-level chance as a string. reward_money and
     * reward_skills hold one string map per row. reward_artifacts and reward_artifacts_count
     * appear only when dropCnt is positive and at least one permitted artifact row exists.
     * Modifiers, level requirements and set items used by bonus_apply are not reflected here.
     */
    public static HashMap<String, Object> bonus_info(int bonus_id)
    {
        Log.d("vvv", "bonus_info");
        HashMap<String, Object> out = new HashMap<String, Object>();
        ArrayList<HashMap<String, String>> out_reward_money = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> out_reward_skills = new ArrayList<HashMap<String, String>>();
        // Получаем бонус, к которому было обращение
        BonusData bonus = bonus_get(bonus_id);
        if (bonus == null)
        {
            out = null;
        } else
        {
            // The raw bonus chance, before drop_chance_mod or the DROP_CHANCE skill that
            // bonus_apply adds.
            out.put("reward_chance", String.valueOf(bonus.prob));

            ArrayList<HashMap<String, String>> artifacts = new ArrayList<HashMap<String, String>>();
            Collection<BonusItemData> item_list = bonus_item_list (bonus_id);
            for (BonusItemData item : item_list) {
                if (item.type.equals("ARTIFACT")) {
                    // Artifact rows are listed only for a positive dropCnt. Each entry keeps
                    // count, per-row chance and drop weight as strings so odds can be shown.
                    if (bonus.dropCnt > 0)
                    {
                        HashMap<String,String> tmp_artifact = new HashMap<String,String>();
                        tmp_artifact.put("artikul_id", item.field);
                        tmp_artifact.put("count", item.value1);
                        tmp_artifact.put("chance", String.valueOf(item.prob));
                        tmp_artifact.put("weight", String.valueOf(item.dropWeight));
                        artifacts.add(tmp_artifact);
                    }
                } else
                if (item.type.equals("MONEY"))
                {
                    HashMap<String, String> tmp = new HashMap<String, String>();

                    tmp.put("money_type", item.field);
                    // These are the two amounts bonus_apply chooses between with equal odds; it
                    // never pays a value in between.
                    tmp.put("money_min", String.valueOf(item.intV1()));
                    tmp.put("money_max", String.valueOf(item.intV2()));

                    out_reward_money.add(tmp);
                } else
                if (item.type.equals("SKILL"))
                {
                    // SKILL_PROCENT_EXP rows hold a comma list of bonus ids rather than a skill
                    // amount, so they are left out of the description.
                    if(!(item.field.equals("SKILL_PROCENT_EXP"))){
                        HashMap<String, String> tmp = new HashMap<String, String>();

                        tmp.put("skill", item.field);
                        tmp.put("value", item.value1);
                        // relative is "1" whenever the RELATIVE bit is set. For example, flags 6
                        // (RELATIVE plus HAVESKILL) gives "1" and flags 4 gives "0".
                        tmp.put("relative", ((item.flags & BONUS_ITF_RELATIVE) != 0 ? "1" : "0"));

                        out_reward_skills.add(tmp);
                    }
                }
            }
            // Both artifact keys are omitted together when no artifact entry was built.
            if(!artifacts.isEmpty()) {
                out.put("reward_artifacts", artifacts);
                out.put("reward_artifacts_count", String.valueOf(bonus.dropCnt));
            }
            out.put("reward_money", out_reward_money);
            out.put("reward_skills", out_reward_skills);
        }

        return out;
    }

    /**
     * Applies a bonus with caller-given modifiers. drop_chance_mod adds percentage points to every
     * chance, and money_mod and money_modp adjust payouts of money types 1 and 3. The map may be
     * written to, because missing money keys are inserted as zero.
     */
    public static HashMap<String, Object> bonus_apply(int bonus_id, HashMap<String, Integer> in)
    {
        // Opens an update batch on the settings storage before the work and closes it after.
        // Chained bonuses run in the same batch because they recurse through the private overload.
        UserSettingsData.UserSettingsStorage.get().startUpdate();
        HashMap<String, Object> res = bonus_apply(bonus_id, in, null, null, false);
        UserSettingsData.UserSettingsStorage.get().endUpdate();
        return res;
    }

    public static HashMap<String, Object> bonus_apply(int bonus_id, HashMap<String, Integer> in, boolean useArrayList)
    {
        UserSettingsData.UserSettingsStorage.get().startUpdate();
        // For list output, Artifact.useCache is off while the bonus applies and is set to true
        // afterwards whatever it was before; with false the flag is left alone. In list mode
        // artifacts_add is an ArrayList of InventoryData instead of a map keyed by Integer.
        if(useArrayList)
            Artifact.useCache = false;
        HashMap<String, Object> res = bonus_apply(bonus_id, in, null, null, useArrayList);
        if(useArrayList)
            Artifact.useCache = true;
        UserSettingsData.UserSettingsStorage.get().endUpdate();
        return res;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> bonus_apply(int bonus_id, HashMap<String, Integer> in, HashMap<String, HashMap<String, String> > uskills_hash, Set<Integer> arts_hash, boolean useArrayList)
    {
        Log.d("vvv", "bonus_apply");
        HashMap<String, Object> out = new HashMap<String, Object>();
        // Если передан не ноль
        if(bonus_id!= 0 && !UserSettingsData.UserSettingsStorage.get().bonusBlocked(bonus_id, true))
        {
            // ERROR is the default that remains when the bonus record is missing; later branches
            // overwrite it.
            out.put("result", BONUS_STATUS_ERROR);
            // Получаем бонус, к которому было обращение
            BonusData bonus = bonus_get(bonus_id);
            if (bonus != null)
            {
                //Проверяем уровень пользователя и требование к уровню для использования данного бонуса
                if ( bonus.levelMin > 0 && UserStorage.getLevel() < bonus.levelMin )
                {
                    // levelMin of zero or less means no level requirement. A too-low level is
                    // reported with the same PROB_FAIL code as a failed roll.
                    out.put("result", BONUS_STATUS_PROB_FAIL);
                }
                else
                {
                    // проверим если бонус на использование
                    if ( bonus.userApplyCount > 0 )
                    {
                        // значит на бонус ограничение в использовании - надо проверить сколько раз такой бонус уже был у пользователя
                        int bonusUsedCount = UserBonusUseData.UserBonusUseStorage.get().getBonusUseCount(bonus_id);
                        // A positive userApplyCount limits how often one user can receive this
                        // bonus. The stored count is raised only at the end of a successful apply,
                        // so a failed roll does not use up a charge. This is the only check that
                        // returns at once.
                        if ( bonusUsedCount >= bonus.userApplyCount )
                        {
                            Log.d("SKILLS|Bonus", "bonusId=" + bonus.id + " bonusUsedCount=" + bonusUsedCount +" userApplyCount="+ bonus.userApplyCount);
                            out.put("result", BONUS_STATUS_USE_LIMIT);
                            return out;
                        }
                    }

                    // A non-empty blockSkillId names a skill that prevents the bonus while the
                    // user holds it with a non-zero value including artifact boosts. A missing
                    // skill entry does not block.
                    if ( !bonus.blockSkillId.equals("") && UserSkillData.UserSkillStorage.get().itemByUniqueIndex(bonus.blockSkillId) != null && UserSkillData.UserSkillStorage.get().itemByUniqueIndex(bonus.blockSkillId).getValueWithArtifacts().intValue() != 0)
                    {
                        out.put("result", BONUS_STATUS_PROB_FAIL);
                    }
                    else
                    {
                        Log.d("SKILLS|Bonus", "---------------------");
                        Log.d("SKILLS|Bonus", "bonusId=" + String.valueOf(bonus.id));
                        int prob = bonus.prob;
                        Log.d("SKILLS|Bonus", "prob=" + prob);
                        int prob_mod = 0;
                        if (in.containsKey("drop_chance_mod"))
                        {
                            prob_mod = in.get("drop_chance_mod");
                        }
                        Log.d("SKILLS|Bonus", "prob_mod=" + prob_mod);
                        // Bonus chance plus drop_chance_mod, capped at 100. For example, 70 with
                        // mod 40 gives 100, and a negative mod lowers the chance.
                        prob = Math.min(prob + prob_mod, 100);
                        Log.d("SKILLS|Bonus", "prob=" + prob);

                        // скилл DROP_CHANCE повышает шанс на свой процент
                        if (UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE") != null){
                            Log.d("SKILLS|Bonus", "UserSkillStorage.get().itemByUniqueIndex(Constant.SKILL_DROP_CHANCE).value=" + UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE").value);
                            // DROP_CHANCE raises the chance by its own percentage of the current
                            // value, truncated to int. prob 50 with skill value 8 gives
                            // (int)(50*8/100 + 50) = 54, which is then capped at 100.
                            prob = (int) (prob * UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE").value / 100.0F + prob);
                            Log.d("SKILLS|Bonus", "prob=" + prob);
                            prob = Math.min(prob, 100);
                            Log.d("SKILLS|Bonus", "prob=" + prob);
                        }

                        Log.d("SKILLS|Bonus", "prob=" + prob);
                        Random rand = new Random();
                        // nextInt(100) yields 0 to 99 and the test is inclusive. So prob 100
                        // always passes, and prob 0 still passes on a roll of 0, one time in a
                        // hundred.
                        if (rand.nextInt(100) <= prob)
                        {
                            int drop_cnt;
                            ArrayList<BonusItemData> item_list;
                            // A mutable copy, because guaranteed set artifacts are appended to it.
                            item_list = new ArrayList<BonusItemData>(bonus_item_list (bonus.id));

                            int drop_cnt_min = bonus.dropCntMin;
                            int drop_cnt_max = bonus.dropCnt;

                            // A dropCntMin of zero means a fixed count equal to dropCnt.
                            if (drop_cnt_min==0)
                                drop_cnt_min = drop_cnt_max;

                            if ( drop_cnt_max > 0 && drop_cnt_max >= drop_cnt_min )
                            {
                                // Only the two ends are chosen, each with half the odds: min 2 and
                                // max 5 give 2 or 5, never 3 or 4. When max is zero or less, or
                                // below min, max is used as is.
                                if (rand.nextInt(2) == 0) {
                                    drop_cnt = drop_cnt_min;
                                } else {
                                    drop_cnt = drop_cnt_max;
                                }
                            }
                            else
                            {
                                drop_cnt = drop_cnt_max;
                            }
                            // Sums of value1 over SET_ITEM and NEW_SET_ITEM rows say how many set
                            // artifacts to guarantee from sets the user has started and from sets
                            // not started. The ARTIFACT rows supply the candidates.
                            int set_item_cnt = 0;
                            int new_set_item_cnt = 0;
                            ArrayList<Integer> bonus_artikuls = new ArrayList<Integer>();
                            for (BonusItemData itemBonusItem : item_list )
                            {
                                if ( itemBonusItem.type.equals("ARTIFACT") )
                                {
                                    bonus_artikuls.add(itemBonusItem.intField());
                                }
                                else if ( itemBonusItem.type.equals("SET_ITEM") )
                                {
                                    set_item_cnt += itemBonusItem.intV1();
                                }
                                else if ( itemBonusItem.type.equals("NEW_SET_ITEM") )
                                {
                                    new_set_item_cnt += itemBonusItem.intV1();
                                }
                            }
                            if ( set_item_cnt > 0 || new_set_item_cnt > 0)
                            {
                                // артефакты из уже начатых сетов и из новых сетов
                                ArrayList<Integer> set_item = new ArrayList<Integer>();
                                ArrayList<Integer> new_set_item = new ArrayList<Integer>();
                                for (int art : bonus_artikuls){
                                    // An artikul counts as part of a started set when the user set
                                    // storage has an entry for its setId.
                                    if (UserSetData.UserSetStorage.get().itemByUniqueIndex(Integer.valueOf(ArtikulStorage.getArtikul(art).setId)) != null)
                                    {
                                        set_item.add(art);
                                    }
                                    else
                                    {
                                        new_set_item.add(art);
                                    }
                                }
                                // A shortfall of candidates is paid back as extra weighted draws.
                                // For example, set_item_cnt 3 with one matching artikul guarantees
                                // that artikul and adds 2 to drop_cnt.
                                if ( set_item_cnt > set_item.size() )
                                    drop_cnt += set_item_cnt - set_item.size();
                                if (new_set_item_cnt > new_set_item.size())
                                    drop_cnt += new_set_item_cnt - new_set_item.size();

                                // After shuffling, the first n candidates are appended as
                                // single-count rows with zero weight and full chance. The split
                                // below puts them straight into item_keys, while the original
                                // ARTIFACT rows stay in the list as well.
                                Collections.shuffle(set_item);
                                int n = Math.min(set_item_cnt, set_item.size());
                                for ( int i=0; i < n; i++)
                                {
                                    int artikul_id = set_item.get(0);
                                    set_item.remove(0);
                                    BonusItemData tmp = new BonusItemData();
                                    tmp.bonusId =  bonus_id;
                                    tmp.type = "ARTIFACT";
                                    tmp.field = String.valueOf(artikul_id);
                                    tmp.value1 =  "1";
                                    tmp.dropWeight = 0;
                                    tmp.prob = 100;
                                    tmp.needLevel = 0;
                                    item_list.add(tmp);
                                }
                                // Same step for artikuls from sets the user has not started.
                                Collections.shuffle(new_set_item);
                                n = Math.min(new_set_item_cnt, new_set_item.size());
                                for ( int i=0; i < n; i++)
                                {
                                    int artikul_id = new_set_item.get(0);
                                    new_set_item.remove(0);
                                    BonusItemData tmp = new BonusItemData();
                                    tmp.bonusId =  bonus_id;
                                    tmp.type = "ARTIFACT";
                                    tmp.field = String.valueOf(artikul_id);
                                    tmp.value1 =  "1";
                                    tmp.dropWeight = 0;
                                    tmp.prob = 100;
                                    tmp.needLevel = 0;
                                    item_list.add(tmp);
                                }
                            }

                            // считаем все учитывая веса и формируем массив артефактов
                            // на основе которых будет производиться дроп
                            ArrayList<Integer> item_keys   = new ArrayList<Integer>();
                            // item_keys collects indexes of rows to apply, and every eligible
                            // zero-weight row goes there without a draw. Rows with positive weight
                            // go to drop_keys to compete in weighted draws. bonus_chain gathers
                            // bonus ids to apply after this one.
                            ArrayList<Integer> drop_keys   = new ArrayList<Integer>();
                            ArrayList<Integer> bonus_chain = new ArrayList<Integer>();
                            int weight_sum = 0;
                            for (BonusItemData item : item_list) {
                                // пропускаем элементы, для которых нет нужного артефакта или мал уровень
                                if( (item.needArtikulId <= 0 || InventoryStorage.getItem(item.needArtikulId) != null)
                                        && (UserStorage.getLevel() >= item.needLevel) )
                                {
                                    // Rows needing an artikul the user lacks, or a higher level,
                                    // were filtered out above, so they add no weight and are never
                                    // applied.
                                    if( item.dropWeight <= 0 )
                                    {
                                        item_keys.add( item_list.indexOf(item) );
                                    }
                                    else
                                    {
                                        drop_keys.add( item_list.indexOf(item) );
                                        weight_sum += item.dropWeight;
                                    }
                                }
                            }

                            // складываем веса и выбираем выбиваемый
                            if( drop_keys.size() != 0 && drop_cnt > 0)
                            {
                                // Runs drop_cnt draws, each picking r from 1 to weight_sum and
                                // walking the running weights to the first row that reaches r.
                                // With weights 10, 30 and 60, r = 25 picks the second row. If that
                                // row was already chosen, the next row is taken, since its running
                                // total also reaches r. If every row from there on was chosen, the
                                // draw yields nothing, so at most drop_keys.size() rows are
                                // picked.
                                for(int i=0; i<drop_cnt; i++)
                                {
                                    int r = rand.nextInt(weight_sum)+1;
                                    int w = 0;
                                    for (int k : drop_keys) {
                                        w += item_list.get(k).dropWeight;
                                        if (w>=r) {
                                            if (!item_keys.contains(k)) {
                                                item_keys.add(k);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // OK is set before rows are applied. Only an ARTIFACT row with a zero
                            // count changes it, which stops the loop below.
                            out.put("result", Integer.valueOf(BONUS_STATUS_OK));
                            // Результаты обмена скиллов
                            ArrayList<LevelUpCommand.SkillData> skills = new ArrayList<LevelUpCommand.SkillData>();
                            HashMap<Integer, InventoryData> out_artifacts_del = new HashMap<Integer, InventoryData>();

                            ArrayList<LevelUpCommand.MoneyData> money = new ArrayList<LevelUpCommand.MoneyData>();

                            ArrayList<InventoryData> list = null;

                            Object artifactsList = null;
                            HashMap<Integer, InventoryData> add_artifacts = null;
                            // Added artifacts are gathered either as a map merged from
                            // artifact_add results or, in list mode, as a flat list of its values.
                            // Exactly one of list and add_artifacts is non-null, and the chain
                            // merge relies on that.
                            if(useArrayList) {
                                list = new ArrayList<InventoryData>();
                                artifactsList = list;
                            } else {
                                add_artifacts = new HashMap<Integer, InventoryData>();
                            }

                            // идем по каждому элементу набора
                            // и используем то что там лежит
                            for (int k : item_keys) {
                                BonusItemData item = item_list.get(k);
                                // Each chosen row is further gated by isNeedSkillOk and by
                                // needUserFlags. Any shared bit with the user's flags passes, and
                                // zero or less means no requirement.
                                if(item.isNeedSkillOk())
                                {
                                    if (item.needUserFlags <=0  || (UserStorage.flags&item.needUserFlags) != 0 )
                                    {
                                        ArrayList<HashMap<String,String>> skill_del = new ArrayList<HashMap<String,String>>();
                                        if (item.type.equals("ARTIFACT")) {
                                            int artikul_id = item.intField();
                                            int n = item.intV1();
                                            // prob is reused as this row's own chance, with zero
                                            // meaning 100; the bonus-level value is no longer
                                            // needed.
                                            if( item.prob>0 ) {
                                                prob = item.prob;
                                            } else {
                                                prob = 100;
                                            }

                                            Log.d("SKILLS|Bonus|ARTIFACT", "artikul_id="+artikul_id);
                                            Log.d("SKILLS|Bonus|ARTIFACT", "prob="+prob);
                                            if( n>0 )
                                            {
                                                // Only additions get the drop_chance_mod,
                                                // DROP_CHANCE and admin boosts; removals keep the
                                                // row's raw chance.
                                                prob = Math.min(prob + prob_mod, 100);
                                                if (UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE") != null){
                                                    Log.d("SKILLS|ARTIFACT", "UserSkillStorage.get().itemByUniqueIndex(Constant.SKILL_DROP_CHANCE).value=" + UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE").value);
                                                    /*
                                                    Example: Шанс = 50%. Процент бонуса = 8%. (бонус процентный)
                                                    Final_Шанс = 50 + 0.08*50 = 54%
                                                    */
                                                    prob = (int) (prob * UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE").value / 100.0F + prob);
                                                    Log.d("SKILLS|Bonus", "prob=" + prob);
                                                    prob = Math.min(prob, 100);
                                                    Log.d("SKILLS|Bonus", "prob=" + prob);
                                                }
                                                if ( UserStorage.isAdmin() )
                                                {
                                                    prob = 100;
                                                }
                                            }
                                            // randomizing
                                            if (prob < rand.nextInt(99) )
                                            {
                                                // artifact fail
                                            }
                                            else if (n > 0)
                                            {
                                                // The roll above draws 0 to 98 and fails only when
                                                // the draw exceeds prob. A chance of 98 or more
                                                // always succeeds, and a chance of 50 succeeds for
                                                // draws 0 to 50, 51 times in 99. A positive count
                                                // adds that many of the artikul and merges the
                                                // returned inventory entries into the output.
                                                HashMap<Integer, InventoryData> status = Artifact.artifact_add (  artikul_id, n);
                                                if ( status != null ) {
                                                    if( add_artifacts != null ) {
                                                        add_artifacts.putAll(status);
                                                    } else {
                                                        list.addAll(status.values());
                                                    }
                                                }

                                            }
                                            else if (n < 0)
                                            {
                                                // A negative count removes its absolute value, and a
                                                // non-empty removal map goes to artifacts_del.
                                                n = -n;
                                                HashMap<Integer, InventoryData>  status = Artifact.artifact_remove ( artikul_id, n, 3 );
                                                if ( status.isEmpty()==false )
                                                {
                                                    out_artifacts_del.putAll (status);
                                                }
                                            }
                                            else
                                            {
                                                // A zero count sets ERROR, which ends processing
                                                // right after this row.
                                                out.put("result", BONUS_STATUS_ERROR);
                                            }

                                        }
                                        else if (item.type.equals("WISHLIST"))
                                        {
                                            // For WISHLIST rows, field is how many wishlist
                                            // artikuls to try and value1 is a fallback bonus id.
                                            int wl_cnt = item.intField();
                                            int bonus_add_id =  item.intV1();
                                            ArrayList<String> artikuls_add = new ArrayList<String>();

                                            // выбираем артефакты из вишлиста
                                            String wl = UserStorage._wishlist;

                                            ArrayList<String> wl_artikuls;

                                            // The wishlist is a comma-separated artikul id string.
                                            // An empty string gives an empty list, so n becomes
                                            // zero.
                                            if (wl.equals("") == false)
                                                wl_artikuls = new ArrayList<String>(Arrays.asList(wl.split(",")));
                                            else
                                                wl_artikuls = new ArrayList<String>();
                                            int n = Math.min(wl_cnt, wl_artikuls.size());
                                            prob = item.prob;
                                            Collections.shuffle(wl_artikuls);
                                            for (int i=0; i<n; i++)
                                            {
                                                String wl_art = wl_artikuls.get(0);
                                                wl_artikuls.remove(0);
                                                // nextInt(100)+1 is 1 to 100, so a chance of 30
                                                // passes 30 times in 100 and 0 never passes. An
                                                // artikul listed twice is granted once.
                                                if (prob >= rand.nextInt(100)+1)
                                                {
                                                    if (!artikuls_add.contains(wl_art))
                                                    {
                                                        artikuls_add.add(wl_art);
                                                    }
                                                }
                                            }
                                            // если настроены добавочные артики
                                            if (bonus_add_id!=0)
                                            {
                                                // When fewer artikuls were granted than asked for,
                                                // including an empty wishlist, the fallback bonus is
                                                // chained.
                                                if (artikuls_add.size() < wl_cnt)
                                                {
                                                    bonus_chain.add(bonus_add_id);
                                                }
                                            }
                                            for (String s : artikuls_add)
                                            {
                                                // Wishlist entries must parse as integers, and each
                                                // grants one piece.
                                                HashMap<Integer, InventoryData> status = Artifact.artifact_add (Integer.parseInt(s), 1);
                                                if ( status.isEmpty()==false )
                                                {
                                                    if( add_artifacts != null ) {
                                                        add_artifacts.putAll(status);
                                                    } else {
                                                        list.addAll(status.values());
                                                    }
                                                }
                                            }
                                        }
                                        else if (item.type.equals("SKILL"))
                                        {
                                            // These rows chain one of three bonus ids from value1,
                                            // chosen by getCoolMeetingStatus 1, 2 or 3. Any other
                                            // status chains nothing. A malformed or too-short list
                                            // is printed and skipped without failing the bonus.
                                            if(item.field.equals("SKILL_PROCENT_EXP")){
                                                // value1 - список бонусов через запятую для статусов 1, 2 и 3
                                                try{
                                                    String[] values = item.value1.split(",");
                                                    if(LiquidStorage.getCoolMeetingStatus() == 1){
                                                        bonus_chain.add(Integer.parseInt(values[0]));
                                                    }
                                                    else if(LiquidStorage.getCoolMeetingStatus() == 2){
                                                        bonus_chain.add(Integer.parseInt(values[1]));
                                                    }
                                                    else if(LiquidStorage.getCoolMeetingStatus() == 3){
                                                        bonus_chain.add(Integer.parseInt(values[2]));
                                                    }
                                                }
                                                catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                            else{
                                                boolean skill_param_relative = false;
                                                long value_change = 0;
                                                // EXP is always changed relatively. value_change,
                                                // the amount reported in skill_new, is set for
                                                // relative changes and stays 0 for absolute ones.
                                                if ( ( item.flags&BONUS_ITF_RELATIVE)!=0 || item.field.equals("EXP") ) {
                                                    skill_param_relative = true;
                                                    value_change = item.intV1();
                                                }


                                                // value1 is rewritten on the row object to current
                                                // system time plus its offset, and both the reported
                                                // change and the value set are that absolute time:
                                                // offset 3600 at time T becomes T + 3600. The set
                                                // value passes through intV1 and the reported one
                                                // through longV1.
                                                if ( (item.flags&BONUS_ITF_CTIME_RELATIVE)!=0 )
                                                {
                                                    item.value1 = String.valueOf(item.longV1()+ MiscFuncs.getSystemTime());
                                                    value_change = item.longV1();
                                                }
                                                int value = item.intV1();
                                                // The skill is set, or changed when relative, by
                                                // value. The updated record is read back to drive
                                                // the level-up checks.
                                                boolean status = Skill.skill_object_set_value(item.field, value, skill_param_relative);
                                                UserSkillData skill_new = Skill.skill_object_get_user(item.field);
                                                if (status == true) {


                                                    if ( item.field.equals("EXP") )
                                                    {
                                                        // levelup compares the new total against the current
                                                        // level. A later EXP or ENLIGHTENMENT row, or a
                                                        // chained bonus that returns levelup, overwrites
                                                        // this key.
                                                        out.put("levelup", LevelUpCommand.userLevelUp ( (int)skill_new.value, UserStorage.getLevel() ) );
                                                    }
                                                    else if ( item.field.equals("ENLIGHTENMENT") )
                                                    {
                                                        out.put("levelup", LevelUpCommand.userLevelUpEnlight ( (int)skill_new.value, UserStorage.getLevelManager().getEnlightLevel() ) );
                                                    }

                                                    // Uptime skills are reported under their base skill:
                                                    // ENERGY and ENDURANCE with 0, and LIGHT with the
                                                    // gap between its maximum and current value. Any
                                                    // other skill is reported with value_change.
                                                    if ( item.field.equals("ENERGY_UPTIME") )
                                                    {
                                                        Common.addSkill(skills, "ENERGY", 0L );
                                                    }
                                                    else if( item.field.equals("ENDURANCE_UPTIME") )
                                                    {
                                                        Common.addSkill(skills, "ENDURANCE", 0L );
                                                    } else
                                                    if ( item.field.equals("LIGHT_UPTIME") )
                                                    {
                                                        Common.addSkill(skills, "LIGHT", UserStorage.getEnergyManager().getEnergyLightMax() - UserStorage.getEnergyManager().getEnergyLight() );
                                                    } else
                                                    {
                                                        Common.addSkill(skills, item.field, value_change );
                                                    }
                                                }


                                            }

                                        }
                                        else if (item.type.equals("SKILL_DELETE"))
                                        {
                                            HashMap<String,String> tmp = new HashMap<String,String>();
                                            tmp.put("skill", item.field);
                                            skill_del.add(tmp);
                                        }
                                        else if (item.type.equals("MONEY"))
                                        {
                                            int money_type = item.intField();
                                            // A row with both money values empty is skipped by
                                            // continue, which also skips the status check. When
                                            // one value is empty it takes the other, so the pick
                                            // below is between two equal amounts.
                                            if(item.value1.length() == 0 && item.value2.length() == 0){
                                                continue;
                                            }
                                            else{
                                                if(item.value1.equals("")) item.value1 = item.value2;
                                                if(item.value2.equals("")) item.value2 = item.value1;
                                            }

                                            int amount = 0;
                                            // value1 or value2 is paid with even odds.
                                            if(rand.nextInt(2)==0)  amount = item.intV1();
                                            else amount = item.intV2();

                                            // проверим, что если это деньги которые можно модифицировать
                                            // то может имеется буст на их модификацию
                                            if( money_type == 1 || money_type == 3 )
                                            {
                                                // Money types 1 and 3 take the caller's modifiers:
                                                // money_mod is added first, then money_modp percent
                                                // of that sum, rounded up. For example, 100 with mod
                                                // 10 and modp 5 gives 110, then ceil(5.5) = 6, so
                                                // 116. Missing keys are written into the caller's
                                                // map as 0, which chained bonuses and the caller
                                                // then see.
                                                if (in.containsKey("money_mod")==false)
                                                {
                                                    in.put("money_mod", 0);
                                                }
                                                if(in.containsKey("money_modp")==false)
                                                {
                                                    in.put("money_modp", 0);
                                                }
                                                amount += in.get("money_mod");
                                                amount += (int) Math.ceil( (amount*in.get("money_modp"))/100.0 );
                                            }
                                            // Only a successful payment is listed in money and
                                            // reported onward.
                                            if ( User.user_make_payment(money_type, amount)==true )
                                            {
                                                money.add (new LevelUpCommand.MoneyData(money_type, amount));
                                                UserStorage.sendDevToDevMoneyEarned(money_type, amount);
                                            }
                                        }
                                        else if (item.type.equals("BONUS"))
                                        {
                                            // BONUS rows queue the id in field for the chain pass
                                            // after all rows.
                                            bonus_chain.add(item.intField());
                                        }
                                        else if (item.type.equals("NOTIF"))
                                        {

                                        } else if (item.type.equals("MONSTER"))
                                        {
                                            // MONSTER rows work like artifact additions: field is
                                            // the monster id and value1 the count. The chance is
                                            // boosted by drop_chance_mod and DROP_CHANCE but has
                                            // no admin override, and the same 0 to 98 roll
                                            // applies.
                                            int monsterId = item.intField();
                                            int n = item.intV1();
                                            if( item.prob>0 ) {
                                                prob = item.prob;
                                            } else {
                                                prob = 100;
                                            }

                                            Log.d("SKILLS|Bonus|MONSTER", "monsterId="+monsterId);
                                            Log.d("SKILLS|Bonus|MONSTER", "prob="+prob);
                                            if( n>0 )
                                            {
                                                prob = Math.min(prob + prob_mod, 100);

                                                if (UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE") != null){
                                                    Log.d("SKILLS|MONSTER", "UserSkillStorage.get().itemByUniqueIndex(Constant.SKILL_DROP_CHANCE).value=" + UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE").value);
                                                    /*
                                                    Example: Шанс = 50%. Процент бонуса = 8%. (бонус процентный)
                                                    Final_Шанс = 50 + 0.08*50 = 54%
                                                    */
                                                    prob = (int) (prob * UserSkillData.UserSkillStorage.get().itemByUniqueIndex("DROP_CHANCE").value / 100.0F + prob);
                                                    Log.d("SKILLS|Bonus", "prob=" + prob);
                                                    prob = Math.min(prob, 100);
                                                    Log.d("SKILLS|Bonus", "prob=" + prob);
                                                }

                                            }
                                            // randomizing
                                            if (prob < rand.nextInt(99) )
                                            {
                                                // monster fail
                                            }
                                            else if (n > 0)
                                            {
                                                MonsterCallManager.get().callMonster(monsterId, n, true);
                                            }
                                        }

                                        // Only the zero-count ARTIFACT case makes this true. The
                                        // early return holds money but not artifacts, skills or
                                        // deletions applied by earlier rows, and the use count is
                                        // not recorded.
                                        if (!out.get("result").equals(BONUS_STATUS_OK))
                                        {
                                            out.put("money", money);
                                            return out;
                                        }
                                    }
                                }
                            }

                            // обработаем бонусные цепочки
                            if ( bonus_chain.size()!=0 )
                            {
                                // Each queued bonus is applied in order with the same modifiers
                                // and output mode, and it passes its own block, level, use-limit
                                // and chance checks. Non-OK results are ignored.
                                for ( int b_id : bonus_chain )
                                {
                                    HashMap<String,Object> bonus_res = Bonus.bonus_apply (b_id, in, null, null, useArrayList);

                                    if (bonus_res.get("result").equals(BONUS_STATUS_OK))
                                    {
                                        // result and bonus_items are removed so putAll below
                                        // cannot overwrite this call's status.
                                        bonus_res.remove("result");
                                        bonus_res.remove("bonus_items");

                                        // Deletions and additions are merged into this call's
                                        // collections. The list or map type matches because
                                        // useArrayList is passed through.
                                        if ( bonus_res.get("artifacts_del")!=null ) {
                                            out_artifacts_del.putAll( (HashMap<Integer, InventoryData>)bonus_res.get("artifacts_del"));
                                        }
                                        if ( bonus_res.get("artifacts_add")!=null ) {
                                            if(useArrayList) {
                                                ArrayList<InventoryData> newItems = (ArrayList<InventoryData>)bonus_res.get("artifacts_add");
                                                list.addAll(newItems);
                                            } else {
                                                HashMap<Integer, InventoryData> newItems = (HashMap<Integer, InventoryData>)bonus_res.get("artifacts_add");
                                                add_artifacts.putAll(newItems);
                                            }
                                        }

                                        // putAll carries keys such as levelup. The artifacts_del,
                                        // artifacts_add, skill_new and money values copied here
                                        // are replaced after the loop by this call's own
                                        // collections, into which only the chained artifact maps
                                        // were merged.
                                        out.putAll(bonus_res);

                                    }
                                }
                            }

                            out.put("artifacts_del", out_artifacts_del);
                            out.put("skill_new", skills);
                            if(!useArrayList) {
                                out.put("artifacts_add", add_artifacts);
                            } else {
                                out.put("artifacts_add", artifactsList);
                            }
                            out.put("money", money);

                            // The use is recorded only after every row ran without error; the
                            // count check at the start reads this record.
                            if ( bonus.userApplyCount > 0 )
                            {
                                // мы с юзером применили бонус - отмечаем использование
                                UserBonusUseData.UserBonusUseStorage.get().addBonusUse(bonus_id);
                            }

                        } else {
                            // A failed overall roll grants nothing.
                            out.put("result", BONUS_STATUS_PROB_FAIL);

                        }

                    }
                }

            }
        }
        else
        {
            // An id of zero or a bonus blocked by the settings storage is reported as OK with no
            // other keys.
            out.put("result", BONUS_STATUS_OK);
        }
        return out;
    }

    /**
     * Lists a bonus's artifact rows for display and returns null for id 0. With fewer than four,
     * every row of each directly nested BONUS row's bonus is appended, of any type and one level
     * deep. A nested id that does not parse as an integer is logged and stops the remaining nested
     * lookups.
     */
    public static ArrayList<BonusItemData> bonus_get_artifact_info( int bonus_id )
    {
        ArrayList<BonusItemData> res;

        if( bonus_id==0 )
        {
            res = null;
        }
        else
        {

            res = new ArrayList<BonusItemData>();
            Collection<BonusItemData> bonus_items = bonus_item_list( bonus_id );
            // исходный список, bonus_items ниже переприсваивается
            Collection<BonusItemData> original_bonus_items = bonus_items;

            int count = 0;
            for (BonusItemData bonus_item : bonus_items) {
                if( bonus_item.type.equals("ARTIFACT") )
                {
                    res.add( bonus_item );
                    count += 1;
                }
            }
            // Если артовых бонусов меньше четырех, добавляем элементы вложенных бонусов
            if( count<4 )
            {
                try
                {
                    for (BonusItemData bonus_item : original_bonus_items)
                    {
                        if ( bonus_item.type.equals( "BONUS" ))
                        {
                            bonus_items = bonus_item_list ( Integer.parseInt( bonus_item.field ) );
                            res.addAll( bonus_items );
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                    Log.e("bonus", "Bonus|bonus_get_artifact_info() Can't format string to int!");
                }
            }
        }

        return res;
    }

    /**
     * Returns the first permitted row of a bonus, or null when it has none. bonus_item_list never
     * returns null, so the iterator needs no check.
     */
    public static BonusItemData getFirstItemData(int bonusId)
    {
        Collection<BonusItemData> bonusItems = Bonus.bonus_item_list(bonusId);

        BonusItemData result = null;
        // At most one element is read: the first pass takes it and the next pass breaks.
        for (Iterator<BonusItemData> iterator = bonusItems.iterator(); iterator.hasNext(); ) {
            if ( result == null )
                result = iterator.next();
            else
                break;
        }

        return result;
    }
}
