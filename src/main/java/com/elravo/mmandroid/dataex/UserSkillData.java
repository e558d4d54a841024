/*
 * Stores each player skill as a skill_id/value row in "user_skills", found by skill id through a
 * unique string index. Artifact bonuses are added on read. Each artifact row for the skill adds
 * its value times the smaller of the held item count and the artikul's cnt, and only for inventory
 * items whose expire() is above zero. ENERGY and ENDURANCE also regenerate on read: calcSkill uses
 * the *_MAX, *_UPTIME and *_RESTORE_T rows to add whole restore intervals since the last update.
 * Every save rebuilds the settings integrity hash.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Collection;

public class UserSkillData extends AbstractDatas.IntKeyStorageData {
    public String skillId;
    public long value;
    
    /**
     * Example: an artifact row with value 5 and an item held 3 times with artikul cnt 2 adds 5*2 =
     * 10 to the stored value. The int sum is then narrowed with the long value through the (int)
     * cast.
     */
    public Integer getValueWithArtifacts() {
    	int v = 0;
    	
    	Collection<ArtifactArtikulSkillsData> artifactsSkills = ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.get().listByIndex(ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.INDEX_SKILL_ID, skillId);
    	for(ArtifactArtikulSkillsData d:artifactsSkills)
    	{
    		InventoryData invData = InventoryStorage.getItem(d.artikulId);
    		if(invData != null && invData.expire() > 0)
    		{
    			v+=d.value*Math.min(invData.getCnt(),ArtikulStorage.getArtikul(d.artikulId).cnt);
    		}
    	}
    	
    	return (int) (v+value);
    }
    
    
    public static class UserSkillStorage extends AbstractIntKeyUserStorage<UserSkillData> {

        private static UserSkillStorage _instance = null;

        public static UserSkillStorage get() {
            return _instance;
        }
    	
        public UserSkillStorage(SQLiteDatabase database) {
            super(database, "user_skills", "skill_id,value");
            _instance = this;
            indexes = new AbstractIndexes.IAbstractIndex[] { 
            		new AbstractIndexes.HashedUniqueStringIndex<UserSkillData>(){

						@Override
						public String getIndexKey(UserSkillData object) {
							return object.skillId;
						}} 
            };
        }

		@Override
		protected UserSkillData fillData(AbstractWindowedCursor cursor)
				throws Exception {
			UserSkillData obj = new UserSkillData();
			obj.skillId = cursor.getString(1);
			obj.value = cursor.getLong(2);
			return obj;
		}

		@Override
		protected boolean fillSaveData(UserSkillData object, ContentValues map) {
			map.put("skill_id", object.skillId);
			map.put("value", object.value);
			return true;
		}

		/**
		 * Adds the artifact bonus to the stored value, leaving the object from itemByUniqueIndex
		 * as it is. ENERGY and ENDURANCE first get regeneration applied. With no skill row only the
		 * bonus is returned.
		 */
		public long getSkillValueWithArtifacts(String skillId) {
			long v = 0;
			
			Collection<ArtifactArtikulSkillsData> artifactsSkills = ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.get().listByIndex(ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.INDEX_SKILL_ID, skillId);
			for(ArtifactArtikulSkillsData d:artifactsSkills)
			{
				InventoryData invData = InventoryStorage.getItem(d.artikulId);
				if(invData != null && invData.expire() > 0)
				{
					v+=d.value*Math.min(invData.getCnt(),ArtikulStorage.getArtikul(d.artikulId).cnt);
				}
			}
			UserSkillData skill = itemByUniqueIndex(skillId);
			if(skill != null)
			{
				if(skillId.equals("ENERGY") || skillId.equals("ENDURANCE"))
					calcSkill(skill);
				v += skill.value;
			}
			
			return v;
		}
		/**
		 * Unlike getSkillValueWithArtifacts, it returns null when there is no skill row. It
		 * returns a new object carrying the stored id and the combined value, so saving it would
		 * persist the bonus as well.
		 */
		public UserSkillData getSkillWithArtifacts(String skillId) {
			long v = 0;
			
			Collection<ArtifactArtikulSkillsData> artifactsSkills = ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.get().listByIndex(ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.INDEX_SKILL_ID, skillId);
			for(ArtifactArtikulSkillsData d:artifactsSkills)
			{
				InventoryData invData = InventoryStorage.getItem(d.artikulId);
				if(invData != null && invData.expire() > 0)
				{
					v+=d.value*Math.min(invData.getCnt(),ArtikulStorage.getArtikul(d.artikulId).cnt);
				}
			}
			UserSkillData skill = itemByUniqueIndex(skillId);
			if(skill != null)
			{
				if(skillId.equals("ENERGY") || skillId.equals("ENDURANCE"))
					calcSkill(skill);
				UserSkillData stored = skill;
				skill = new UserSkillData();
				skill.id = stored.id;
				skill.skillId = stored.skillId;
				skill.value = stored.value+v;
			}
			
			return skill;
		}
		/**
		 * Does nothing when the *_MAX or *_RESTORE_T value is 0. A positive UPTIME marks when
		 * counting started. Each full restoreTime since then adds 1, and UPTIME advances by the
		 * time used, so the remainder carries over. For example, UPTIME 1000, now 1250 and
		 * restoreTime 100 give +2 with UPTIME 1200.
		 */
		private void calcSkill(UserSkillData skill)
		{
			String skillId = skill.skillId;
			long valueMax = getSkillValue(skillId+"_MAX");
			UserSkillData uptime = itemByUniqueIndex(skillId+"_UPTIME");
			long restoreTime = getSkillValue(skillId+"_RESTORE_T");
			if(valueMax == 0 || restoreTime == 0)
				return;
			
			if(uptime.value > 0)
			{
				long delta = MiscFuncs.getSystemTime() - uptime.value;
				if(delta > 0)
				{
					long restoredValue = delta/restoreTime; 
					if(restoredValue > 0)
					{
						if(skill.value + restoredValue >= valueMax)
						{
							skill.value = valueMax;
							// Reaching the maximum clears UPTIME, which stops regeneration until a
							// later read finds the value below the maximum.
							uptime.value = 0;
						}
						else
						{
							skill.value += restoredValue;
							uptime.value += restoredValue*restoreTime;
							
						}

						save(uptime);
						save(skill);
					}
					
				}		
			}
			else
			{

				if(skill.value > valueMax)
				{
					skill.value = valueMax;
					save(skill);
				}
				else if(skill.value != valueMax)
				{
					// A value below the maximum with a clear UPTIME starts the clock now, so the
					// next read can count intervals from here.
					uptime.value = MiscFuncs.getSystemTime();
					save(uptime);
				}
			}	
			if(skill.value > valueMax)
			{
				skill.value = valueMax;
				save(skill);
			}
		}

		public long getSkillValue(String skillId) {
			return itemByUniqueIndex(skillId).value;
		}
		public UserSkillData getSkill(String skillId) {
			return itemByUniqueIndex(skillId);
		}
		/**
		 * Rebuilds the settings hash after every skill write, including the ones calcSkill makes
		 * while reading.
		 */
		@Override
		public boolean save(UserSkillData object) {
			boolean res = super.save(object);
			UserSettingsData.UserSettingsStorage.get().makeDBHash();
			return res;
		}
		/**
		 * Builds a new object holding only skillId and value and saves it through the shared
		 * instance.
		 */
		public void saveSkill(String skillId, long value) {
			UserSkillData skilData = new UserSkillData();
			skilData.skillId = skillId;
			skilData.value = value;
			get().save(skilData);
			
		}

    }
}
