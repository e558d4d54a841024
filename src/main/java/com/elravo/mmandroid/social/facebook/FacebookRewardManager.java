/*
 * Tracks a per-event Facebook reward as three records in UserSkillStorage, one per string
 * constant: the event date, whether the reward was taken, and whether the player went to the
 * group. Flags are stored as value 1 or 0, and the readers treat a missing record as false.
 * saveEventDate resets both flags when a different date arrives, so each new event starts with the
 * reward untaken and the group visit unrecorded.
 */
package com.elravo.mmandroid.social.facebook;

import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.dataex.UserSkillData.UserSkillStorage;

public class FacebookRewardManager
{
    public static final String FB_REWARD_TAKEN = "FB_REWARD_TAKEN";
    public static final String FB_REWARD_WENT_TO_GROUP = "FB_REWARD_WENT_TO_GROUP";
    public static final String FB_REWARD_EVENT_DATE  = "FB_REWARD_EVENT_DATE";
    /**
     * Created on the first get() call and returned on every later call.
     */
    private static FacebookRewardManager instance = null;
    public static FacebookRewardManager get()
    {
        if (instance == null)
        {
            instance = new FacebookRewardManager();
        }
        return instance;
    }
    private FacebookRewardManager() {} 
    
    
    public void saveEventDate(long date)
    {
    	
    	// Three cases: the same stored date returns early and leaves the flags alone; a different
    	// date clears both flags before overwriting; no record creates one. Example: stored 100,
    	// new 200 sets both flags to 0, then saves 200.
    	UserSkillData skillData = UserSkillStorage.get().getSkill(FB_REWARD_EVENT_DATE);
    	if (skillData!=null)
    	{
    		//a такой же ивент уже был
    		if (skillData.value==date)
    		{
    			return;
    		}
    		//есть новый ивент с другой датой.. сбрасываем параметры
    		setRewardTaken(false);
    		setWentToGroup(false);
    	}
    	else
    	{
    		skillData = new UserSkillData();
    		skillData.skillId = FB_REWARD_EVENT_DATE;
    	}
    	skillData.value = date;
    	UserSkillStorage.get().save(skillData);
    }
    
    public void setRewardTaken(boolean status)
    {
    	UserSkillData skillData = UserSkillStorage.get().getSkill(FB_REWARD_TAKEN);
    	if (skillData == null)
    	{
    		skillData = new UserSkillData();
    		skillData.skillId = FB_REWARD_TAKEN;
    	}
    	// true is stored as 1 and false as 0; the readers accept only exactly 1 as true.
    	skillData.value = status?1:0;
    	UserSkillStorage.get().save(skillData);
    }
    

    public boolean isRewardTaken()
    {
    	UserSkillData skillData = UserSkillStorage.get().getSkill(FB_REWARD_TAKEN);
    	if (skillData == null)
    	{
    		return false;
    	}
    	// Any stored value other than 1 reads as false.
    	return skillData.value==1;
    }

    public void setWentToGroup(boolean status)
    {
    	UserSkillData skillData = UserSkillStorage.get().getSkill(FB_REWARD_WENT_TO_GROUP);
    	if (skillData == null)
    	{
    		skillData = new UserSkillData();
    		skillData.skillId = FB_REWARD_WENT_TO_GROUP;
    	}
    	skillData.value = status?1:0;
    	UserSkillStorage.get().save(skillData);
    }    
    
    public boolean isWentToGroup()
    {
    	UserSkillData skillData = UserSkillStorage.get().getSkill(FB_REWARD_WENT_TO_GROUP);
    	if (skillData == null)
    	{
    		return false;
    	}
    	return skillData.value==1;
    }

    
    
}
