/*
 * Adds each real-money purchase to a stored running total and shows prize windows as the total
 * reaches the diamond prize tiers. The total is kept under SKILL_REAL_MONEY_BOUGHT_EVENT and the
 * reached level under SKILL_EVENT1_PRIZE_LEVEL. realMoneyBought reads the level, adds the
 * purchase, walks the tiers from that level and shows a window for each tier met. It then stores
 * the new level if it rose.
 */
package com.elravo.mmandroid.managers;

import android.util.Log;

import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.contextsale.ContextAdData;
import com.elravo.mmandroid.managers.contextsale.ContextAdItemData;
import com.elravo.mmandroid.managers.contextsale.RealMoneyPrizeWindow;

import java.util.ArrayList;

/**
 * Manager to process real money bought
 *
 */
public class RealMoneyPrizeManager {
	
	public static void realMoneyBought(int amount) {
		// prize level
		int prizeLevel = 0;
	    UserSkillData sData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("SKILL_EVENT1_PRIZE_LEVEL");
	    // On the first purchase, level 0 is stored.
	    if (sData == null) {
	    	// no data
	    	UserSkillData.UserSkillStorage.get().saveSkill("SKILL_EVENT1_PRIZE_LEVEL", 0L);
	    } else {
	    	prizeLevel = (int)sData.value;
	    }
    	Log.d("vvv|realMoneyBought", "prizeLevel=" + prizeLevel);
    	
    	// Once level 5 is reached, purchases are no longer added to the total.
    	if (prizeLevel >= 5) {
    		Log.d("vvv|realMoneyBought", "All Prizes Recieved");
    		return;
    	}
    	Log.d("vvv|realMoneyBought", "purchase amount=" + amount);
    	
    	// update amount if needed
    	sData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("SKILL_REAL_MONEY_BOUGHT_EVENT");
    	if (sData != null) amount += sData.value;
    	
    		
    	Log.d("vvv|realMoneyBought", "Full amount=" + amount);
		
    	// update new purchase sum
    	UserSkillData.UserSkillStorage.get().saveSkill("SKILL_REAL_MONEY_BOUGHT_EVENT", amount);
    	
    	int newPrizeLevel = -1;
    	// in each item check prize bought
    	ArrayList<ContextAdItemData> dat = ContextAdItemData.ContextAdItemStorage.get().getBuyDiamondsPrizeData();
    	// The loop does not stop at the first unmet tier. E.g. at level 1 with tier values 100,
    	// 500 and 1000 and a total of 600: index 1 is met and shown (level 2), and index 2 is
    	// skipped. The saved level is 2.
    	for (int i = prizeLevel; i < dat.size(); i++) {
    		ContextAdItemData eData = dat.get(i);
    		
    		if (eData.value <= amount) {
    			// make sure that such an ad window exists
    			showRealMoneyWindow(eData);		
    			newPrizeLevel = i + 1;
    		}
    	}
    	
    	Log.d("vvv|realMoneyBought", "newPrizeLevel=" + newPrizeLevel);
    	// update prize level
    	if (newPrizeLevel > prizeLevel) {
    		UserSkillData.UserSkillStorage.get().saveSkill("SKILL_EVENT1_PRIZE_LEVEL", newPrizeLevel);
    	}
	}
	
	/**
	 * When no ad record matches, no window is shown, but the caller still counts the tier as
	 * reached.
	 */
	private static void showRealMoneyWindow(ContextAdItemData contextAdItemData) {
		// check ad
		ContextAdData  adData = ContextAdData.ContextAdStorage.get().getData(contextAdItemData.ad_id);
		if (adData != null) {
			RealMoneyPrizeWindow.showWindow(adData);
		}
    	
	}
}
