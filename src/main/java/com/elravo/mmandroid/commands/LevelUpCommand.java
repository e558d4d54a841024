/*
 * Applies experience gains on two tracks, the normal level and enlightenment. Each method scales
 * the incoming experience by the common modifier, caps it, and compares it with the threshold for
 * the current level. When the threshold is reached, it raises the level by one, applies the level
 * bonus and triggers monster regeneration. Results come back in LevelUpData, whose lists gather
 * the SkillData and MoneyData items the bonuses return. userLevelUp saves through the skill
 * storage and the user record, while userLevelUpEnlight writes to the level manager.
 */
package com.elravo.mmandroid.commands;

import android.content.ContentValues;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.EnlightmentLevelData;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.integration.tapjoy.TapJoyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * when we get enought exp to level up then this command
 * is used to apply changes caused by level up
 */
public class LevelUpCommand {

	public static LevelUpData userLevelUp(int userExp, int userLevel) {
		LevelUpData data = new LevelUpData();
		int calcExp = 0;
		int nextLevelExp = LevelData.get_exp_on_level(userLevel);
		//add exp mod if it exists
		calcExp = (int)(userExp + Math.ceil( ((double) userExp * SettingStorage.common_exp_mod)/100.0 ));
		if( SettingStorage.exp_limit > 0 )
			calcExp = Math.min( calcExp, SettingStorage.exp_limit );
		data.new_exp =  calcExp;
		// The gain is measured against the stored experience, not against userExp.
		data.add_exp =  calcExp - UserStorage.getExp();
		data.newLevel = userLevel;
		// A call raises the level by at most one, even when the experience passes several
		// thresholds.
		if( calcExp >= nextLevelExp ) {
			data.newLevel++;
			// level up achiev
			AchievCommand.checkAchievCount(AchievGoalData.GoalTypes.LEVEL.value, "", data.newLevel);
			//real level up
			data.isLevelUp = true;
			//calculate number of level up
			int lUp = data.newLevel - UserStorage.level;
			UserStorage.level = data.newLevel;
			//apply level bonus for each gained level
			for(int i=0; i<lUp; i++) {	
				HashMap<String, Object> bonusResult = Bonus.bonus_apply(SettingStorage.COMMON_LEVEL_BONUS);
				if( bonusResult.containsKey("skill_new")) {
					data.skills.addAll((ArrayList<SkillData>)bonusResult.get("skill_new"));					
				}
				if( bonusResult.containsKey("money")) {
					data.moneyStorage.addAll((ArrayList<MoneyData>)bonusResult.get("money"));
				}
			}
			
			UserEventData.UserEventStorage.get().levelUp(data.newLevel);
			//save to GI center
			GiCenterManager.getInstance().saveLevel();
			//TapJoy check
			TapJoyManager.getInstance().checkAction("TAPJOY_LEVEL_UP_ACTION_ID");
			// check sale discount
			InAppPurchaseManager.getInstance().checkInApp(InAppPurchaseManager.InAppPurchaseType.SALE);
			//update monster generation
			HashMap<String, Object> monsData = new HashMap<String, Object>();
			monsData.put("monsters_update", Monster.monster_generate(false, 0));
			BaseCommand.success(monsData);

			// Read after the bonuses have been applied, so the achievement check sees the current
			// maximum.
			int maxEnergy = (int)UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENERGY_MAX").value;
			AchievCommand.checkAchievCount(AchievGoalData.GoalTypes.SKILL_MAX.value, "ENERGY_MAX", maxEnergy);
		}
		
		//update db
		ContentValues upData = new ContentValues();
		// Experience and level are saved on every call, with or without a level-up.
		UserSkillData expSkill = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("EXP");
		expSkill.value = calcExp;
		UserSkillData.UserSkillStorage.get().save(expSkill);
		upData.put("level", data.newLevel);
		User.user_save(upData);
		data.nextLevelExp = LevelData.get_exp_on_level(data.newLevel);
		return data;
	}
	
	/**
	 * Follows the same steps on the enlightenment thresholds and bonus, without the achievement,
	 * analytics and purchase checks. The level manager's enlightenment level is written only after
	 * the bonus loop, so lUp uses the old value.
	 */
	public static LevelUpData userLevelUpEnlight(int userExp, int userLevel) {
		LevelUpData data = new LevelUpData();
		data.isEnlight = true;
		int calcExp = 0;
		int nextLevelExp = EnlightmentLevelData.get_exp_on_level(userLevel);
		//add exp mod if it exists
		calcExp = (int)(userExp + Math.ceil( ((double) userExp * SettingStorage.common_exp_mod)/100.0 ));
		if( SettingStorage.exp_limit > 0 )
			calcExp = Math.min( calcExp, SettingStorage.exp_limit );
		data.new_exp =  calcExp;
		data.add_exp =  calcExp - (int)UserStorage.getLevelManager().getEnlightExp();
		data.newLevel = userLevel;
		if( calcExp >= nextLevelExp ) {
			data.newLevel++;
			//real level up
			data.isLevelUp = true;
			//calculate number of level up
			int lUp = data.newLevel - UserStorage.getLevelManager().getEnlightLevel();
			//apply level bonus for each gained level
			for(int i=0; i<lUp; i++) {	
				HashMap<String, Object> bonusResult = Bonus.bonus_apply(SettingStorage.COMMON_LEVEL_ENLIGHTENMENT_BONUS);
				if( bonusResult.containsKey("skill_new")) {
					data.skills.addAll((ArrayList<SkillData>)bonusResult.get("skill_new"));					
				}
				if( bonusResult.containsKey("money")) {
					data.moneyStorage.addAll((ArrayList<MoneyData>)bonusResult.get("money"));
				}
			}
			
			UserEventData.UserEventStorage.get().levelUpEnlightment(data.newLevel);
			
			//update monster generation
			HashMap<String, Object> monsData = new HashMap<String, Object>();
			monsData.put("monsters_update", Monster.monster_generate(false, 0));
			BaseCommand.success(monsData);

		}
		UserStorage.getLevelManager().setEnlightExp(calcExp);
		UserStorage.getLevelManager().setEnlightLevel(data.newLevel);
		data.nextLevelExp = EnlightmentLevelData.get_exp_on_level(data.newLevel);
		return data;
		
	}
	
	/**
	 * Result of one experience update; isEnlight marks which track produced it.
	 */
	public static class LevelUpData {
		public boolean isLevelUp = false;
		public boolean isEnlight = false;

	    public ArrayList<SkillData> skills = new ArrayList<LevelUpCommand.SkillData>();
	    public ArrayList<MoneyData> moneyStorage = new ArrayList<LevelUpCommand.MoneyData>();

	    public List<SkillData> getSkills() {
	        return skills;
	    }

	    public void addSkill(SkillData skillData) {
	        this.skills.add(skillData);
	    }
	    
	    public void addMoney(MoneyData money) {
	    	this.moneyStorage.add(money);
	    }
	    
	    public int new_exp;
	    public int add_exp;
	    public int nextLevelExp;
	    public int newLevel;
		
	}
	
	/**
	 * One currency amount; takeGifts counts moneyType 1 as money, 3 as silver and any other as
	 * cash.
	 */
	public static class MoneyData {
		public int moneyType;
		public int amount;
		public MoneyData(int moneyType, int amount) {
			super();						
			this.moneyType = moneyType;
			this.amount = amount;
		}
		
	}
	
	public static class SkillData {
		public String skillId;
		public int value;
		public int valueChange;
		public SkillData(String skillId, int value, int valueChange) {
			this.skillId = skillId;
			this.value = value;
			this.valueChange= valueChange;
		}
		
	}
}
