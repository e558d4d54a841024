/*
 * Maps enlightenment levels to the experience each one requires. Levels below a configured first
 * level read their value from the keyed table loaded by the nested storage, and higher levels use
 * a formula built from SettingStorage values. levelOnExp inverts this by scanning levels upward.
 */
package com.elravo.mmandroid.commands.serverlogic;

import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class EnlightmentLevelData extends AbstractDatas.IntKeyStorageData{

	public int exp;
	
	public static class EnlightmentLevelStorage extends AbstractIntKeyStorage<EnlightmentLevelData>{
		private static EnlightmentLevelStorage _instance = null;
		
		public EnlightmentLevelStorage() {
			super("enlightenment_levels");
			// get() returns the most recently constructed storage, or null before any has been
			// built.
			_instance = this;
		}

		@Override
		protected EnlightmentLevelData fillData(NodeCursor cursor) throws Exception {
			EnlightmentLevelData obj = new EnlightmentLevelData();
			obj.exp = cursor.getInt("enl");	
			return obj;
		}
		
		public static EnlightmentLevelStorage get(){
			return _instance;
		}
	}	
	
	public static int get_exp_on_level(int level){
		
		int LEVEL_FIRST = SettingStorage.level_first_enlightenment;
		int LEVEL_EXP_ADD = SettingStorage.level_exp_add;
		int LEVEL_FIRST_EXP = SettingStorage.level_first_exp_enlightenment;
		int LEVEL_EXP_INTERVAL = SettingStorage.level_exp_interval;
		int LEVEL_INTERVAL_EXP_ADD = SettingStorage.level_interval_exp_add;
		int exp = 0;
		if(level < LEVEL_FIRST){
			try{
				// Any failure here, such as a missing row, is printed and leaves exp at 0.
				exp = EnlightmentLevelStorage.get().getData(level).exp;
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			// Example: first=10, firstExp=1000, add=100, interval=5, intervalAdd=10, level=22
			// gives 2200, then intervals=(11)/5=2, loop adds 50, last part adds 2*2*10=40, so
			// 2290.
			exp = LEVEL_FIRST_EXP + ((level - LEVEL_FIRST)*LEVEL_EXP_ADD);
			if(LEVEL_EXP_INTERVAL > 0){
				int count_intervals = (level - LEVEL_FIRST - 1)/LEVEL_EXP_INTERVAL;
				if(count_intervals > 0)
				{
					for(int i = 1; i < count_intervals; ++i)
						exp += LEVEL_EXP_INTERVAL*i*LEVEL_INTERVAL_EXP_ADD;
					int count_in_last_interval = level - LEVEL_FIRST - count_intervals*LEVEL_EXP_INTERVAL;
					exp += count_in_last_interval*count_intervals*LEVEL_INTERVAL_EXP_ADD;
				}
			}
		}		
		return exp;
	}
	
	public static int levelOnExp(int exp){		
		int level = 1;
		while(get_exp_on_level(level) <= exp) ++level;
		return level;				
	}
	
}
