/*
 * Settles a finished boss fight: it finds the player's place among the fight's partners, picks the
 * first reward entry whose rating range fits that place, and applies that entry's bonus, plus the
 * boss template's creation bonus when it is set. It then sets the boss and the player's own
 * partner record to status 3, saves both, and creates the next level of the given map object if
 * that level exists.
 */
package com.elravo.mmandroid.commands;

import android.util.Log;

import com.elravo.mmandroid.commands.results.BaseCommandResult;
import com.elravo.mmandroid.commands.results.BossCommandResult;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.BossRewardData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.dataex.UserBossPartnerData;

import java.util.Collection;
import java.util.Collections;

public class BossCommand {
	
	/**
	 * Returns RESULT_ERROR before any bonus is applied when the boss record, the player's entry or
	 * a fitting reward is missing; otherwise returns RESULT_OK with the applied bonuses.
	 */
	public static BossCommandResult bossReward(int bossId, String mapObjectCode) {
		
		BossCommandResult ret = new BossCommandResult();
		
		UserBossData userBossData = UserBossData.UserBossStorage.get().itemByUniqueIndex(0, bossId);
		if (userBossData != null) {
			
			Collections.sort(userBossData.users);
			
			// Rating is the player's 1-based position in the sorted list when they have hits, 0
			// when they are listed without hits, and stays -1 when they are not found; e.g. the
			// third entry with 5 hits gives 3.
			int rating = -1;
			int cur_rating = 0;			
			for (UserBossPartnerData userBP: userBossData.users) {
				cur_rating = cur_rating + 1;
				if(userBP.userId == UserStorage.socialInfoId){
					if(userBP.hits > 0){
						rating = cur_rating;
					} else {
						rating = 0;
					}
					break;
				}
			}
			// Not found by id: fall back to matching by user name
			if (rating == -1){
			  cur_rating = 0;
			  for (UserBossPartnerData userBP: userBossData.users) {
				cur_rating = cur_rating + 1;
				if(userBP.userName.equals(UserStorage.getName())){
					if(userBP.hits > 0){
						rating = cur_rating;
					} else {
						rating = 0;
					}
					break;
				}
			  } 
			} 
			
			if(rating == -1){
				Log.e("BossCommand|bossReward", "bad_rating_boss_user");
				ret.result = BaseCommandResult.RESULT_ERROR;
				return ret;
			}
			
			int bonusId = 0;
			Collection<BossRewardData> bossRewards = BossRewardData.BossRewardStorage.get().listByIndex(
					0, userBossData.tbossId);
			
			if (bossRewards != null) {
				for(BossRewardData bossReward: bossRewards){
					
					// A bound of 0 sets no limit. A positive rating skips entries whose bounds are
					// both 0, since those serve only players without hits. E.g. rating 3 fits min
					// 1, max 5 but fails min 4.
					if ((rating > 0) 
					&&((bossReward.ratingMin == 0 && bossReward.ratingMax == 0)
					|| ((bossReward.ratingMin > 0) && (rating < bossReward.ratingMin))
					|| ((bossReward.ratingMax > 0) && (rating > bossReward.ratingMax)) )){
						continue;
					}
					else if ((rating == 0) 
					&& ((bossReward.ratingMin != 0) || (bossReward.ratingMax != 0)) ){
						continue;
					}else{
						bonusId = bossReward.bonusId;
						break;
					}
				}
			}
			
			if (bonusId == 0) {
				Log.e("BossCommand|bossReward", "bad_bonus");
				ret.result = BaseCommandResult.RESULT_ERROR;
				return ret;
			}
			
			ret.bonus = Bonus.bonus_apply(bonusId);
			
			BossData BossTemplate = BossData.BossStorage.get().getData(userBossData.tbossId);
			
			if (BossTemplate.createBonusId != 0) {
				ret.createBossBonus = Bonus.bonus_apply(BossTemplate.createBonusId);
			}		
			
			userBossData.status = 3;
			
			userBossData.myself.status = 3;
			
			UserBossData.UserBossStorage.get().save(userBossData);
			UserBossPartnerData.UserBossPartnerStorage.get().save(userBossData.myself);
			
			MapArtefactInfo mArtInfo = MapArtefactData.MapArtefactStorage.completeMapArts.get(mapObjectCode);
			// Looks up the level above the completed one; when no such level exists, nothing is
			// created.
			MapArtefactData mapArtData = MapArtefactData.MapArtefactStorage.getMapArtefact(mapObjectCode, mArtInfo.objectLevel + 1);
			
			if(mapArtData != null){
				mapArtData.doMapObjectCreateCommand(null);
			}
		
		} else {
			Log.e("BossCommand|bossReward", "boss_not_exists");
			ret.result = BaseCommandResult.RESULT_ERROR;
			return ret;
		}
		ret.result = BaseCommandResult.RESULT_OK;
		return ret;
	}
}
