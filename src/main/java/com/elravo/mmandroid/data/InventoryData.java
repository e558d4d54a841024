package com.elravo.mmandroid.data;

import android.database.Cursor;
import android.util.Log;

import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Класс длы работы с инвентарными данными
 * Представляет собой один отдельный предмет или стопку идентичных предметов
 * Содержит данные о настройках предмета и единичных актах использования
 */

public class InventoryData implements IGameEvent{
    /**
     * Each item in a stack can expire on its own, so expiredTime keeps one timestamp per expiry.
     * The second-timer listener stays registered only while that list is non-empty.
     */
    public int id;

    public int artikulId = 0;
    public int flags;
    public long timeCreate;
    public long timeExpire;
    public int cntChange;

    public ArrayList<Long> expiredTime = new ArrayList<Long>();

    private int _cnt;

    private ArtikulData artikulData;

    // Флаг того, что данные прошли логическую обработку - уменьшение количество использованных артикулов, изменение данных самого инвентарного предмета и т.д.
    // Необходимо для корректности использования обработчиков, зависящих от внесенных изменений в инвентарные данные
    public boolean processed = false;

    public InventoryData()
    {
    }

    public InventoryData(int id, int artikulId, int cntChange, int flags, long timeExpire, long timeCreate, int cnt)
    {
        this.id = id;
        this.artikulId = artikulId;
        this.cntChange = cntChange;
        this.flags = flags;
        this.timeCreate = timeCreate;
        this.timeExpire = timeExpire;
        _cnt = cnt;
        refreshExpireTime();
    }

    /**
     * The cursor must have the columns id, cnt, artikul_id, flags, ctime, time_expire and
     * expired_time.
     */
    public InventoryData(Cursor data)
    {
        id = data.getInt(data.getColumnIndex("id"));
        _cnt = data.getInt(data.getColumnIndex("cnt"));
        artikulId = data.getInt(data.getColumnIndex("artikul_id"));
        flags = data.getInt(data.getColumnIndex("flags"));
        timeCreate = data.getInt(data.getColumnIndex("ctime"));
        timeExpire = data.getInt(data.getColumnIndex("time_expire"));

        // Parsing the saved times relies on _cnt and timeExpire already being set, so it must come
        // after the reads above. The listener is refreshed afterwards so it sees the loaded list.
        setExpiredTimeFromSave(data.getString(data.getColumnIndex("expired_time")));
        refreshExpireTime();
    }
	
    /**
     * Without artikul_id only id, cnt and cnt_change are set, and no timer listener is registered.
     * With it, ctime and time_expire are required, because parseLong fails on a missing value.
     */
    public InventoryData(HashMap<String,String> data)
    {
        id = Integer.parseInt(data.get("id"));
        _cnt = Integer.parseInt(data.get("cnt"));
        if( data.containsKey("cnt_change") )
            cntChange = Integer.parseInt(data.get("cnt_change"));
        if( data.containsKey("artikul_id") )
        {
            artikulId = Integer.parseInt(data.get("artikul_id"));
            if( data.containsKey("flags") )
                flags = Integer.parseInt(data.get("flags"));
            else
                flags = 0;
            timeCreate = Long.parseLong(data.get("ctime"));
            timeExpire = Long.parseLong(data.get("time_expire"));
            if( data.containsKey("expired_time") ){
                setExpiredTimeFromSave(data.get("expired_time"));
            }
            else{
                expiredTime.clear();
            }
            refreshExpireTime();
        }
    }

    /**
     * The 7-argument constructor does not fill expiredTime, so the copy starts with an empty list
     * and no timer listener.
     */
    public InventoryData(InventoryData o2)
    {
        this(o2.id, o2.artikulId, o2.cntChange, o2.flags, o2.timeExpire, o2.timeCreate, o2.getCnt());
        refreshExpireTime();
    }

    /**
     * Получение даты выставления истечения срока действия предмета преобразованной в строковый формат для сохранения в локальной базе
     * @return - строка с датами выставления окончания срока действия предмета для сохранения в локальной базе
     */
    public String getExpiredTimeForSave(){
        // Format is each time followed by ';', for example [100, 200] gives "100;200;". An empty
        // list gives "". split(";") drops the trailing empty piece, so the string reads back
        // correctly.
        String time = "";
        for(Long i : expiredTime){
            time = time.concat(i.toString()).concat(";");
        }
        Log.d("Artifact", "getExpiredTimeForSave time = " + time);
        return time;
    }

    /**
     * Получение списка с датами окончания срока действия предмета из строкового формата в формат для работы в коде
     * @param time - строка с данными по срокам действия из локальной базы
     */
    public void setExpiredTimeFromSave(String time){
        // The argument must not be null. Entries of zero or below are dropped.
        if(time.length() != 0){
            String times[] = time.split(";");
            long eTime;
            for(String s : times){
                eTime = Long.parseLong(s);
                if(eTime > 0){
                    expiredTime.add(eTime);
                }
            }
        }
        // устанавливаем все времена экспрайра равными значению из воложной валдити
        if(timeExpire > 0 && expiredTime.size() < _cnt){
            for(int i = expiredTime.size(); i < _cnt; i++){
                expiredTime.add(timeExpire);
            }
        }
    }

    /**
     * Перепроверка списка времен окончаний сроков действия предметов
     * Используется при отслеживании времени использования
     */
    public void refreshExpireTime(){
        // Removal comes first, so after each call the item is subscribed only if it still has
        // expiry times.
        GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
        if( expiredTime.size() > 0 )
            GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    }

    /**
     * Only id, artikulId, cntChange and flags are carried over. The count and times stay zero, and
     * no timer listener is registered.
     */
    public InventoryData cloneForDisplay()
    {
        InventoryData retInventoryData = new InventoryData();
        retInventoryData.id = id;
        retInventoryData.artikulId = artikulId;
        retInventoryData.cntChange = cntChange;
        retInventoryData.flags = flags;

        return retInventoryData;
    }

    /**
     * Returns the time left to the earliest expiry, in the units of MiscFuncs.getSystemTime(). For
     * example, min 1000 and now 940 give 60. Returns 0 when nothing is listed or the time has
     * passed.
     */
    public int expire()
    {
        int ret;
        if( expiredTime.size() == 0 )
            ret = 0;
        else {
            long expireMin = Collections.min(expiredTime) - MiscFuncs.getSystemTime();
            ret = (int)Math.max(0, expireMin);
        }
        return ret;
    }

    public int getCnt()
    {
        return _cnt;
    }

    public void changeCnt(int value) {
        setCnt(_cnt + value);
    }

    public void setCnt(int val)
    {
        // A value of zero or below removes the whole stack from InventoryStorage by artikulId and
        // leaves _cnt unchanged.
        if( val > 0 )
            _cnt = val;
        else
            InventoryStorage.removeItem(artikulId);
    }

    /**
     * Subtracts the pending used amount recorded in InventoryStorage.usedItems. An artikulId of 0
     * is never looked up.
     */
    public int cntLeft()
    {
        int used;
        if( artikulId != 0 && InventoryStorage.usedItems.containsKey(artikulId) )
            used = InventoryStorage.usedItems.get(artikulId);
        else
            used = 0;

        return _cnt - used;
    }

    public ArtikulData getArtikul()
    {
        // A null lookup is not cached, so the next call tries again.
        if( artikulData == null )
            artikulData = ArtikulStorage.getArtikul(artikulId);
        return artikulData;
    }

    /**
     * Действия при изменении значений таймера,
     * @param eventType - тип события таймера
     */
    @Override
    public void onGameEvent(GameEvents.Events eventType){
        // Runs on every timer tick once the earliest time is reached, because expire() stays 0
        // until the entry leaves the list.
        if ( expire() <= 0)
            itemExpired();
    }

    /**
     * Действия при истекании срока действия данного предмета
     */
    private void itemExpired(){
        // timeExpire takes the earliest time still listed. The listener is dropped only when none
        // remain.
        timeExpire = getExpiredTime();
        if(timeExpire == 0)
            GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);

        if( getArtikul().validity > 0 )
        {
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_INVENTORY, true);
        }

        HashMap<String, Object> delart = new HashMap<String, Object>();
        // Removes one item of this artikul. The inventory is updated only when the removal returns
        // data.
        delart.put("artifacts_del", Artifact.artifact_remove(artikulId, 1, 0));
        if(delart.get("artifacts_del") != null) {
            new InventoryCollection(delart).addToInventory(true);
        }

        HashMap<String, Integer> skills = getArtikul().skills();
        if (skills.containsKey("ENERGY_RESTORE_T_MOD") || skills.containsKey("ENERGY_RESTORE_T_MODP")) {
            UserStorage.resetEnergyTimer(true);
        }
        if (skills.containsKey("ENDURANCE_RESTORE_T_MOD") || skills.containsKey("ENDURANCE_RESTORE_T_MODP")) {
            UserStorage.resetEnduranceTimer(true);
        }
        if (skills.containsKey("LIGHT_RESTORE_T_MOD") || skills.containsKey("LIGHT_RESTORE_T_MODP")) {
            UserStorage.getEnergyManager().setEnergyLightRestoreTime(UserStorage.baseEnergyRestoreTime);
        }
        // else-if: when both skills are present, only DROP_CHANCE is reset.
        if (skills.containsKey("DROP_CHANCE")) {
            Log.d("SKILLS|itemExpired", "Remove skill=DROP_CHANCE value=0");
            UserSkillData.UserSkillStorage.get().saveSkill("DROP_CHANCE", 0L);
        } else if (skills.containsKey("IMP_KILL_CHANCE")) {
            Log.d("SKILLS|itemExpired", "Remove skill=IMP_KILL_CHANCE value=0");
            UserSkillData.UserSkillStorage.get().saveSkill("IMP_KILL_CHANCE", 0L);
        }

        // артикул подписки
        if (9895 == artikulId) {
            SubscriptionManager.subscriptionPeriodExpired();
        }
    }

    /**
     * Unlike setCnt, zero or negative values are stored as-is and nothing is removed.
     */
    public void assignCnt(int cnt){
        _cnt = cnt;
    }

    public long getExpiredTime(){
        return (expiredTime.size() == 0) ? 0 : Collections.min(expiredTime);
    }

    /**
     * Removes up to count earliest times and stops early if the list empties. The listener is
     * dropped only on an empty list or a count of zero or below.
     */
    public void removeTime(int count){
        long minTime;
        if(expiredTime.size() == 0 || count <= 0){
            GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
        } else {
            do{
                count--;
                minTime = Collections.min(expiredTime);

                // The cast makes this remove(Object), which removes one matching value, not the
                // element at that index.
                expiredTime.remove((Long)minTime);
            } while (count > 0 && expiredTime.size() > 0);
        }
    }

    /**
     * Проверка на валидность предмета. Проверяется наличие связанных с данным артикулом наборов, и сами наборы, если они есть.
     * @return Boolean - Все валидно (true) или не валидно (false).
     */
    public Boolean isValid() {
        Boolean isValid = true;
        ArtikulData _artikul = getArtikul();

        if ( _artikul == null){
            Log.e("InventoryData|is_valid", "Inventory data is not valid. Articula data not found. artikulId = " + artikulId);
            isValid = false;
        } else {
            SetData _setData = SetStorage.getSet(_artikul.setId);
            // A missing set counts only when setId is non-zero.
            if( (_artikul.setId != 0) && ( _setData == null)){
                Log.e("InventoryData|isValid", "Inventory data is not valid. Set data not found. artikulId = " + artikulId + " setId = " + _artikul.setId);
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Проверяет, есть ли в инвентаре артефакты, блокирующие использование/покупку текущего
     * @return null Если заблокированных артефактов нет
     * @return InventoryData Если есть хоть один заблокированный (напр., Изучение технологий)
     */
    public InventoryData actionLocked() {
        ArrayList<Integer> actionLockers;
        InventoryData item;
        ArtikulData _art = getArtikul();

        // getArtikul() must not return null here. The first locker item found in list order that
        // has a positive count is returned.
        actionLockers = _art.actionLockArtikuls();
        for (Integer artId: actionLockers){
            item = InventoryStorage.getItem(artId);
            if( item != null && item.getCnt() > 0 )
                return item;
        }

        return null;
    }
}
