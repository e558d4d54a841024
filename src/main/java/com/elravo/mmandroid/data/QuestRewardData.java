/*
 * Turns a quest's reward description into public fields, and separately works out a cached
 * experience bonus from the user's level and experience. The constructor reads three optional keys
 * on its own: money, skills and artifacts. A missing key or an empty list leaves the matching
 * fields at zero, or null for the artifact list. The static bonus is computed once by getExp and
 * reused until setExpBonusZero clears it.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.commands.serverlogic.LevelData;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestRewardData {

	public QuestRewardData (HashMap<String, Object> hash) {
		if (hash.containsKey("reward_money")) {
			Object moneyData = hash.get("reward_money");
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> moneyDatas = (ArrayList<HashMap<String, String>>)moneyData;
			if (!moneyDatas.isEmpty()) {
				moneyType = Integer.parseInt(moneyDatas.get(0).get("money_type"));
				rewardMoneyMin = Integer.parseInt(moneyDatas.get(0).get("money_min"));
				rewardMoneyMax = Integer.parseInt(moneyDatas.get(0).get("money_max"));
				// Keeps max at least min, e.g. money_min 50 and money_max 30 give a range of
				// 50..50.
				rewardMoneyMax = Math.max(rewardMoneyMin, rewardMoneyMax);
				if (moneyDatas.size() > 1) {
					// With two entries, min and max each take the larger of the pair and
					// deRewardMoney the smaller min, e.g. mins 10/40 and maxes 20/60 give 40, 60
					// and 10; this replaces the clamp above.
					rewardMoneyMin = Math.max(Integer.parseInt(moneyDatas.get(0).get("money_min")), Integer.parseInt(moneyDatas.get(1).get("money_min")));
					rewardMoneyMax = Math.max(Integer.parseInt(moneyDatas.get(0).get("money_max")), Integer.parseInt(moneyDatas.get(1).get("money_max")));
					deRewardMoney = Math.min(Integer.parseInt(moneyDatas.get(0).get("money_min")), Integer.parseInt(moneyDatas.get(1).get("money_min")));
				}
			}
		}
		
		if (hash.containsKey("reward_skills")) {
			Object skillsData = hash.get("reward_skills");
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> skillDatas = (ArrayList<HashMap<String, String>>)skillsData;
			if (!skillDatas.isEmpty()) {
				// The first entry's value is always taken as experience whatever its skill name;
				// energy comes only from a second entry named ENERGY.
				rewardExp = Integer.parseInt(skillDatas.get(0).get("value"));
				if (skillDatas.size() > 1) {
					if (skillDatas.get(1).get("skill").equals("ENERGY")) {
						rewardEnergy = Integer.parseInt(skillDatas.get(1).get("value"));
					}
				}
			}
		}
		
		if (hash.containsKey("reward_artifacts")) {
			Object artifactsData = hash.get("reward_artifacts");
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> artifactSDatas = (ArrayList<HashMap<String, String>>)artifactsData;
			if (!artifactSDatas.isEmpty()) {
				// The list is created only for non-empty data, so callers see null when there are
				// no artifacts.
				rewardArtefact = new ArrayList<DropItemData>();
				for (HashMap<String, String> rewardItem : artifactSDatas) {
					rewardArtefact.add(new DropItemData (rewardItem));
				}
			}
		}
		
		
		}
	
	public int moneyType;
	public int rewardMoneyMin;
	public int rewardMoneyMax;
	public int deRewardMoney;

	public int rewardExp;
	public int rewardEnergy;
	public ArrayList<DropItemData> rewardArtefact;
	
	/**
	 * Zero means "not computed yet", so a computed bonus of exactly zero is worked out again on
	 * every call.
	 */
	private static int expBonus = 0;
	
	public static int getExpForCoolMeeting() {
		return getExp(80, 95, 90);
	}
	
	/**
	 * Returns the experience gap to a target point, e.g. level thresholds 1000/2000/3500 for
	 * levels cur-1, cur and cur+1, exp 1700 and arguments 80/95/90: the cut-off is 1000+800=1800;
	 * since 1700<=1800 the target is 1000+950=1950, giving 250. Once cached, later calls return
	 * that value whatever percentages they pass.
	 */
	public static int getExp(int expMinProcent, int procent1, int procent2) {
		if (expBonus == 0) {
			int curLevel = UserStorage.getLevel();
			int curExp = UserStorage.getExp();
			int startExpPrevLvl = LevelData.get_exp_on_level(curLevel - 1);
			int startExpCurLvl = LevelData.get_exp_on_level(curLevel);
			int startExpNextLvl = LevelData.get_exp_on_level(curLevel + 1);
			int expDiffPrevCurLvl = startExpCurLvl - startExpPrevLvl;
			int expDiffCurNextLvl = startExpNextLvl - startExpCurLvl;
			
			// The int product is divided as a float and then rounded, so fractional percents of a
			// span round to the nearest point.
			int minLevelExundValueExp = startExpPrevLvl + Math.round(expDiffPrevCurLvl * expMinProcent / 100f);
			int finExp;
			int dExp;
			if (curExp <= minLevelExundValueExp) {
				finExp = startExpPrevLvl + Math.round(expDiffPrevCurLvl * procent1 / 100f);
				dExp = finExp - curExp;
			} else {
				finExp = startExpCurLvl + Math.round(expDiffCurNextLvl * procent2 / 100f);
				dExp = finExp - curExp;
			}
			expBonus = dExp;
		}
		return expBonus;
	}
	
	public static void setExpBonusZero() {
		expBonus = 0;
	}
	
}
