/*
 * Holds the player's enlightenment level and experience in memory, and its setters mirror both
 * into the ENLIGHTENMENT_LEVEL and ENLIGHTENMENT user skills. addExp adds experience and asks
 * EnlightmentLevelData which level the new total reaches. It then either hands a level-up to
 * UserStorage on the UI thread or stores the new total. The other methods broadcast refresh events
 * for the UI.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.EnlightmentLevelData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;

public class LevelManager {
	// хранит уровень и опыт просветления
    private int enlightLevel;
    private long enlightExp;

    public LevelManager() {
		UserSkillData skill = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENLIGHTENMENT_LEVEL");
		// A missing level skill makes the setters start at level 1 with 0 experience and save
		// both. Otherwise the ENLIGHTENMENT skill is expected to exist as well.
		if(skill==null){
			setEnlightLevel(1);
			setEnlightExp(0);
		} else {
			enlightLevel = (int) UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENLIGHTENMENT_LEVEL").value;
			enlightExp = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENLIGHTENMENT").value;
		}
	}
    
    /**
     * Each setter saves a fresh skill record, so storage stays in step with the field.
     */
    public void setEnlightLevel(int enlightLevel) {
		this.enlightLevel = enlightLevel;
		UserSkillData skill = new UserSkillData();
		skill.skillId = "ENLIGHTENMENT_LEVEL";
		skill.value = enlightLevel;
		UserSkillData.UserSkillStorage.get().save(skill);
	}

	public void setEnlightExp(long enlightExp) {
		this.enlightExp = enlightExp;
		UserSkillData skill = new UserSkillData();
		skill.skillId = "ENLIGHTENMENT";
		skill.value = enlightExp;
		UserSkillData.UserSkillStorage.get().save(skill);
	}
	public int getEnlightLevel() {
		return enlightLevel;
	}
	public int getEnlightLevel(long exp) {
		return enlightLevel;
	}

	public long getEnlightExp() {
		return enlightExp;
	}
	
	public void updateEnlight(){
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_EXP_ENLIGHT);
	}
	
	public void updateAll(){
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_EXP_ENLIGHT);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_ROOMS);
		GameEvents.dispatchEvent(GameEvents.Events.STATUS_EVENT);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MAP_ARTEFACT);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_WISH_LIST);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_INVENTORY);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
	}
	
	public void addExp(int expAdd){
		// Example: 90 stored plus 20 gives 110. If levelOnExp(110) is above the current level, the
		// level-up command gets 110 and that level minus one, and the experience is not saved
		// here; otherwise 110 is saved.
		int newExp = (int) enlightExp + expAdd;
    	int enlightLevel = EnlightmentLevelData.levelOnExp(newExp);
    	if(getEnlightLevel()<enlightLevel){
    		final int mNewExp = newExp;
    		final int mEnlightLevel = enlightLevel;
    		// The level-up is handed to the current activity's UI thread, while UPDATE_EXP_ENLIGHT
    		// is dispatched right after in either branch.
    		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UserStorage.checkLevelUp(LevelUpCommand.userLevelUpEnlight(mNewExp, mEnlightLevel-1));
				}
			});
    	}else{
    		setEnlightExp(newExp);
    	}
    	
    	updateEnlight();
	}
    
    
}
