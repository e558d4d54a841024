/*
 * Turns levels into experience thresholds and back. Levels below level_first are read from the
 * levels table, and higher levels come from a linear formula with extra experience added per
 * interval. LevelStorage loads those table rows into LevelData objects that carry only exp.
 */
package com.elravo.mmandroid.commands.serverlogic;

import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class LevelData extends AbstractDatas.IntKeyStorageData
{
    public int exp;
	
    /**
     * With base 10, start 1000, add 100, interval 5 and interval add 10, level 22 gives
     * 1000+12*100=2200. Two intervals follow from (22-10-1)/5=2. The loop adds 5*1*10=50, and the
     * last interval adds 2*2*10=40, for 2290. Levels up to base+interval stay linear.
     */
    public static int get_exp_on_level(int level)
    {
    	// levels below level_first come from the levels table, the rest from the formula
    	int exp = 0;
    	int BASE = SettingStorage.level_first;
		int ADD_PER = SettingStorage.level_exp_add;
		int START_EXP = SettingStorage.level_first_exp;
		int INT_COUNT = SettingStorage.level_exp_interval;
		int INT_ADD = SettingStorage.level_interval_exp_add;
    	if (level < BASE)
    	{
    		exp = LevelStorage.get().getData(level).exp;
    	}
    	else
    	{
    		exp = START_EXP + (level-BASE)*ADD_PER;
    		if (INT_COUNT > 0)
    		{
    			int count_intervals = (level-BASE-1) / INT_COUNT;
    			if (count_intervals > 0)
    			{
    				for (int i = 1; i < count_intervals; ++i)
    				{
    					exp+=INT_COUNT*i*INT_ADD;
    				}
    				int count_in_last_interval = (level-BASE-count_intervals*INT_COUNT);
    				exp += count_in_last_interval*count_intervals*INT_ADD;    				
    			}
    		}
    	}
    	
    	return exp;
    }

	/**
	 * Counts up from level 1 and returns the first level whose threshold exceeds exp; if level 3
	 * needs 300 and lower levels need at most 150, exp 150 returns 3.
	 */
	public static int levelOnExp(int exp) {
		int level_on_exp = 1;
		
		while (get_exp_on_level(level_on_exp) <= exp) {
			++level_on_exp;
		}
		
		return level_on_exp;
	}
	
    public static class LevelStorage extends AbstractIntKeyStorage<LevelData>
    {
        public LevelStorage()
        {
            super("levels");
            
            // The most recently constructed storage becomes the one get returns; get returns null
            // before any is constructed.
            _instance = this;
        }

        @Override
        protected LevelData fillData(NodeCursor cursor) throws Exception {
            LevelData obj = new LevelData();
            
            obj.exp = cursor.getInt("exp");
            
            return obj;
        }

        private static LevelStorage _instance = null;
        
        public static LevelStorage get()
        {
            return _instance;
        }
    }
}
