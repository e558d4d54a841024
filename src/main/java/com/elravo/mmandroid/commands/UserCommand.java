/*
 * Deprecated holder for a user's profile values kept as public mutable fields. UserData is an
 * inner, non-static class, so each instance needs an enclosing UserCommand.
 */
package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.common.CraftData;

import java.util.List;

@Deprecated
public class UserCommand{
	/**
	 * Plain data with no behavior; fields without initializers default to 0 or null.
	 */
	public class UserData{
		 public int id;
		 public String name;
		 public int money;
		 public int exp;
		 public int reputation;
		 public int flags;
		 public int energy;
		 public int energyMax;
		 public int energyRestoreTime;
		 public int baseEnduranceRestoreTime = 0;
		 public int baseEnduranceMax = 0;
		 public int baseEnergyRestoreTime = 0;
		 public int baseEnergyMax = 0;
		 public int enduranceRestoreTime;
		 public int endurance;
		 public int enduranceMax;
		 public int expPrev;
		 public int level;
		 public int expNext;
		 public int friendFreeCount;
		 public int friendFreeTime;
		 public int moneyReal;
		 public int friendVisitTime; 
		 public int friendVisitCount; 
		 public int bonusSlots; 
		 public String wishList;
		 public int tutorial_status;
		 /**
		  * Boxed Long set to 0 so it starts non-null.
		  */
		 public Long timeRegistered = 0l;
		 /**
		  * Starts empty, not null.
		  */
		 public String ref_code = "";
		 public int socialInfoId = 0;
		 
		 /**
		  * Has no initializer, so it stays null until a list is assigned.
		  */
		 public List<CraftData> crafts;
		 
	}
	
}
