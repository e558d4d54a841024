/*
 * A condition that holds once the player's level reaches a required value, using the enlightenment
 * level instead when the condition belongs to the cellar floor. The constructor stores the
 * requirement, records the starting result as the previous status and subscribes to level updates.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.EventTermsData;

public class LevelReachedCondition extends ConditionData
{
    protected int _lvlReq = -1;

    public LevelReachedCondition(String text, int sort, int lvlReq)
    {
        super("LEVEL", text, sort);
        _lvlReq = lvlReq;

        // The requirement must be stored first, because isSatisfied compares against it.
        _prevStatus = isSatisfied();
        GameEvents.addListener(GameEvents.Events.UPDATE_LEVEL,this);
    }

    public static ConditionData constructFrom(EventTermsData data)
    {
        return new LevelReachedCondition(data.text, data.sort_val, data.value1);
    }

    public Boolean isSatisfied()
    {
        // этаж 3 проверяется по уровню просветления
        if (floorId != null && floorId == LiquidStorage.FLOOR_CELLAR) {
            // Example: with a requirement of 3 on the cellar floor, an enlightenment level of 3
            // satisfies it whatever the ordinary level is.
            return UserStorage.getLevelManager().getEnlightLevel() >= _lvlReq;
        } else {
            return UserStorage.getLevel() >= _lvlReq;
        }
    }

    public String getIconName() 
    {
        ArtikulData artikulData = ArtikulStorage.getArtikul(getLevelIconArtikulID());
        // When the icon artikul is not found, artikul 4840 is used instead.
        if(artikulData == null){
            artikulData = ArtikulStorage.getArtikul(4840);
        }
        return artikulData.getFullFileName();
    }

    protected int getLevelIconArtikulID()
    {
        return 6747;
    }

    protected String getTextToken()
    {
        // The required level as text, such as "5" for a requirement of 5.
        return String.valueOf(_lvlReq);
    }
}
