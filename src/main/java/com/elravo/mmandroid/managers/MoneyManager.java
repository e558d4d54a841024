/*
 * Holds the player's serebro balance in memory and writes each change to the user skill storage
 * under the key MONEY_SEREBRO. The constructor loads the stored value, or seeds and saves 2200
 * when no record exists. addSerebro saves first and then dispatches UPDATE_MONEY, so listeners
 * that re-read the balance see the new total.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;

public class MoneyManager {

	private long serebro;
	
	public MoneyManager() {
		// Load money from db
		UserSkillData sData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("MONEY_SEREBRO");
		if (sData == null) {
			setSerebro(2200, true);
		} else {
			this.serebro = sData.value;
		}	
	}
	private void setSerebro(long sCount, boolean update_db) {	
		this.serebro = sCount;				
		if(update_db) {
			saveToDB();
		}
	}
	public void addSerebro(long sCount) {
		this.serebro += sCount;
		saveToDB();
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MONEY);	
	}
	/**
	 * A negative balance is set to zero and saved before it is returned, so callers never get a
	 * value below zero; e.g. a balance of 50 followed by addSerebro(-80) stores -30, and the next
	 * read turns it into 0.
	 */
	public long getSerebro() {
		if (this.serebro < 0) {
			setSerebro(0, true);
		}
		return this.serebro;
	}
	private void saveToDB() {
		// A fresh record is built on each save, carrying only the key and the current field value.
		UserSkillData sData = new UserSkillData();
		sData.skillId = "MONEY_SEREBRO";
		sData.value = serebro;
		UserSkillData.UserSkillStorage.get().save(sData);
	}
}
