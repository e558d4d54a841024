/*
 * Keeps the player's light energy, its cap and a restore timestamp in memory and writes each
 * change to UserSkillStorage under LIGHT, LIGHT_MAX and LIGHT_UPTIME. Energy regenerates one point
 * per UserStorage.energyLightRestoreTime seconds: checkEnergyRestore credits whole periods since
 * the timestamp and then resets it relative to now, while getSecondsForNextEnergyLightUp reports
 * the countdown and grants a point when it runs out. Public methods that change the energy value
 * dispatch UPDATE_ENERGY.
 */
package com.elravo.mmandroid.managers;

import android.util.Log;

import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.dataex.UserSkillData.UserSkillStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

/**
 * In this class u can modify the time and amount of restored energy 
 */
public class EnergyManager 
{
	private long energyLight;
	private long energyLightUptime;
	private long energyLightMax;
	
	public EnergyManager()
	{
		// No saved LIGHT skill starts the player at 30 of 30 with timestamp 0, all saved.
		final UserSkillData skillData=UserSkillStorage.get().itemByUniqueIndex("LIGHT");
		
		if(skillData==null)
		{
			// The cap is set first because setEnergyLight clamps to energyLightMax.
			setEnergyLightMax(30,true);
			setEnergyLight(30,true);
			setEnergyLightUptime(0,true);  
		}
		else
		{
			int lightLevel=UserStorage.getLevelManager().getEnlightLevel();
			long lightMax=(UserSkillStorage.get().itemByUniqueIndex("LIGHT_MAX")).value;
			 
			// The cap never drops below 25 plus 5 per enlight level, e.g. level 3 gives 40; a
			// lower stored cap is raised and saved.
			final int minMax=25+lightLevel*5;
			if(lightMax<minMax)
			{
				lightMax=minMax;
				UserSkillStorage.get().saveSkill("LIGHT_MAX",lightMax);
			}
			// Loaded values are used as stored, without clamping.
			energyLight=(UserSkillStorage.get().itemByUniqueIndex("LIGHT")).value;
			energyLightMax=(UserSkillStorage.get().itemByUniqueIndex("LIGHT_MAX")).value;
			energyLightUptime=(UserSkillStorage.get().itemByUniqueIndex("LIGHT_UPTIME")).value;
		}
	}
	
	public void checkEnergyRestore()
	{
		if(energyLight>=energyLightMax)
		{
			Log.d("EnergyManager|checkEnergyRestore","energy is full");
		}
		else
		{
			try
			{
				int seconds;
				final long nowSeconds = MiscFuncs.getSystemTime();
				// E.g. restore time 300 and 700 seconds elapsed: 2 points are added,
				// secondsForNextUp is 200, and the timestamp becomes now minus 200.
				seconds = (int)(nowSeconds-energyLightUptime);
				Log.d("EnergyManager|checkEnergyRestore","seconds="+seconds);
				// A zero restore time makes this throw ArithmeticException, which the catch only
				// prints.
				final int energyAdd=(seconds/UserStorage.energyLightRestoreTime);
				Log.d("EnergyManager|checkEnergyRestore","energyAdd="+energyAdd);
				// addEnergy clamps to the cap, so periods beyond it add nothing.
				addEnergy(energyAdd);
				final int secondsForNextUp=UserStorage.energyLightRestoreTime-(seconds%UserStorage.energyLightRestoreTime);
				Log.d("EnergyManager|checkEnergyRestore","secondsForNextUp="+secondsForNextUp);
				
				Log.d("EnergyManager|checkEnergyRestore","newUpTime="+(nowSeconds-secondsForNextUp));
				setEnergyLightUptime(nowSeconds-secondsForNextUp,true);
			}
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void setEnergyLight(final long value)
	{
		setEnergyLight(value,true);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY);
	}
	
	/**
	 * Clamps to 0..energyLightMax before saving; e.g. 35 with cap 30 stores 30.
	 */
	private void setEnergyLight(final long value,final boolean updateDB)
	{
		energyLight=value;
		if(energyLight<0)
		{
			energyLight=0;
		}
		else if(energyLight>energyLightMax)
		{
			energyLight=energyLightMax;
		}
		
		if(updateDB)
		{
			UserSkillData skillData=new UserSkillData();
			skillData.skillId="LIGHT";
			skillData.value=energyLight;
			UserSkillStorage.get().save(skillData);
		}
	}
	
	public void setEnergyLightMax(final long valueMax,final boolean updateDB)
	{
		energyLightMax=valueMax;
		if(updateDB)
		{
			UserSkillData skillData=new UserSkillData();
			skillData.skillId="LIGHT_MAX";
			skillData.value=energyLightMax;
			UserSkillStorage.get().save(skillData);
		}
	}
	
	private void setEnergyLightUptime(final long value,final boolean updateDB)
	{
		energyLightUptime=value;
		// A value of 0 is saved even when updateDB is false.
		if(updateDB || value==0)
		{
			UserSkillData skillData=new UserSkillData();
			skillData.skillId="LIGHT_UPTIME";
			skillData.value=energyLightUptime;
			UserSkillStorage.get().save(skillData);
		}
	}
	
	public void addEnergyLightMax(final long addLightMax)
	{
		// Changing the cap also sets energy to the new cap; e.g. cap 30 plus 5 sets both to 35.
		final long newElenrgyLightMax = energyLightMax + addLightMax;
		setEnergyLightMax(newElenrgyLightMax,true);
		setEnergyLight(newElenrgyLightMax,true);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY);
	}
	
	public void addEnergy(final long amount)
	{
		// Spending from a full bar starts the restore clock now.
		if(amount<0 && energyLight==energyLightMax)
		{
			setEnergyLightUptime(MiscFuncs.getSystemTime(),true);
		}
		setEnergyLight(energyLight+amount,true);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY);
	}
	
	public long getEnergyLight()
	{
		return energyLight;
	}
	
	public long getEnergyLightMax()
	{
		return energyLightMax;
	}
	
	public long getEnergyLightUptime()
	{
		return energyLightUptime;
	}
	
	public void setEnergyLightRestoreTime(final int energyLightRestoreTime)
	{
		// Writes the shared static used by both restore calculations, then saves it as a skill.
		UserStorage.energyLightRestoreTime=energyLightRestoreTime;
		UserSkillStorage.get().saveSkill("SKILL_ENERGY_LIGHT_RESTORE_T",energyLightRestoreTime);
	}
	
	public int getSecondsForNextEnergyLightUp()
	{
		int seconds=0;
		if(energyLight>=energyLightMax)
		{
			seconds=0;
		}
		else 
		{
			// E.g. restore time 300 and a timestamp 100 seconds ago returns 200; at 300 or more it
			// grants one point, restarts the clock at now and returns 0.
			seconds =(int)(UserStorage.energyLightRestoreTime-(MiscFuncs.getSystemTime()-energyLightUptime));
			if(seconds<=0)
			{
				addEnergy(1);
				setEnergyLightUptime(MiscFuncs.getSystemTime(),true);
				seconds=0;
			}
		}
		
		return seconds;
	}
}
