/*
 * Spreads a room's energy, experience and money rewards across a fixed number of clicked items.
 * setDropParams builds dropArray with one three-slot row per item, computes each total as a
 * percentage of the room's MasterLevelData, and enqueueDrop splits each total into near-equal
 * parts placed in random rows. getDrop then hands out rows in order, advancing currentItem and
 * adding to the running totals, while dropAllNow sets the totals to what was left unplaced. init
 * must run before setDropParams, which sets entries of plannedDropTotal by index.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.SettingStorage;

import java.util.ArrayList;

public class BonusManager
{
  /**
   * Per type, indexed by ENERGY, EXP and MONEY, the amount not yet placed into dropArray.
   */
  private static ArrayList<Integer> plannedDropTotal=new ArrayList<Integer>();
  /**
   * One row per item, each holding energy, exp and money amounts at those indices.
   */
  private static ArrayList<ArrayList<Integer>> dropArray=new ArrayList<ArrayList<Integer>>();
  /**
   * Index of the row the next getDrop returns; reset by setDropParams.
   */
  private static int currentItem=0;
  
  private static final int ENERGY=0;
  private static final int EXP=1;
  private static final int MONEY=2;
  private static final double ENERGY_CHANCE=0.2;
  private static final double EXP_CHANCE=0.1;
  private static final double  MONEY_CHANCE=0.1;

  /**
   * Running totals of what getDrop or dropAllNow has handed out.
   */
  public static int energyTotal=0;
  public static int expTotal=0;
  public static int moneyTotal=0;
  
  public static final String FOUNTAIN_BEAMS_ANIMATION_NAME="Fountain_beams_anims";
  public static final String ENERGY_ANIMATION_NAME="Energy_anims";
  public static final String EXP_ANIMATION_NAME="Exp_anims";
  public static final String COINS_ANIMATION_NAME_1="Coins_7_anims";
  public static final String COINS_ANIMATION_NAME_2="Coins_14_anims";
  public static final String COINS_ANIMATION_NAME_3="Coins_28_anims";
  public static final int COINS_MEDIUM_PILE=3;
  public static final int COINS_BIG_PILE=3;
  
	public static void init()
	{ 
	  if(plannedDropTotal.isEmpty())
      {
       plannedDropTotal.add(0);
       plannedDropTotal.add(0);
       plannedDropTotal.add(0);       
      }
	}
	
	private static void enqueueDrop(final int type,final int count,final int numItems)
	{
	  if(count==0)
	    return;
	  // Uses at most numItems parts of ceil(total/parts) each, the last capped to what remains;
	  // e.g. 10 in 3 parts gives 4, 4, 2, and the loop stops once the total is used up.
	  int realCount=count;
	    
	  if(realCount>numItems)
	    realCount=numItems;
	  int value=(int)Math.ceil((float)plannedDropTotal.get(type).intValue()/realCount);
	 
	  for(int i=0; i<realCount && plannedDropTotal.get(type).intValue()!=0; i++)
	  {
	    if(value>plannedDropTotal.get(type).intValue() || i>=numItems)
	      value=plannedDropTotal.get(type).intValue();
	    
	    // Picks a row from 0 to numItems inclusive, which callers keep inside dropArray by passing
	    // totalItems-1; if it is taken, one reroll then a forward scan to a free row, and the
	    // amount is added to the chosen row either way.
	    int j=(int)Math.round(Math.random()*numItems);
	    if(dropArray.get(j).get(type).intValue()!=0 && i<numItems)
	    {
	      j=(int)Math.round(Math.random()*numItems);
	      while(dropArray.get(j).get(type).intValue()!=0 && j<(numItems-1))
	        j++;
	    }
	    dropArray.get(j).set(type,dropArray.get(j).get(type).intValue()+value);
	    plannedDropTotal.set(type,plannedDropTotal.get(type).intValue()-value);
	  }
	}
	
	public static void setDropParams(final int totalItems, final MasterLevelData roomMLData)
	{
	  currentItem=0;
	  energyTotal=0;
	  expTotal=0;
	  moneyTotal=0;
	  
	  dropArray=new ArrayList<ArrayList<Integer>>(); 
	    
	  for(int i=0; i<totalItems; i++)
	  {
	    final ArrayList<Integer> itemDrops=new ArrayList<Integer>();
	    itemDrops.add(0);itemDrops.add(0);itemDrops.add(0);
	    dropArray.add(itemDrops);
	  }
	      
	  // Each total is the room value times its click percentage, rounded up; e.g. 10 percent of 45
	  // energy gives 5.
	  plannedDropTotal.set(ENERGY,(int)Math.ceil((float)SettingStorage.click_energy_percent*roomMLData.energy/100));
	  plannedDropTotal.set(EXP,(int)Math.ceil((float)SettingStorage.click_exp_percent*roomMLData.exp/100));
	  plannedDropTotal.set(MONEY,(int)Math.ceil((float)SettingStorage.click_money_percent*roomMLData.moneyMax/100));
	  // Part count is item count times chance, rounded up; e.g. 12 items give 3 energy parts, 2
	  // exp parts and 2 money parts.
	  enqueueDrop(ENERGY,(int)Math.ceil(totalItems*ENERGY_CHANCE),totalItems-1);
      enqueueDrop(EXP,(int)Math.ceil(totalItems*EXP_CHANCE),totalItems-1);
      enqueueDrop(MONEY,(int)Math.ceil(totalItems*MONEY_CHANCE),totalItems-1);
	  
	}
	
	
	/**
	 * Counts nonzero slots, so a row holding energy and money counts twice.
	 */
	public static int getPlannedDropItemsCount()
    {
	  int count=0;
	  for(int i=0; i<dropArray.size(); i++)
	  {
	    for(int j=0; j<3; j++)
	    {
	       if(dropArray.get(i).get(j).intValue()>0)
	         count++;
	    }
	  }

      return count;
    }
	
	/**
	 * Assigns rather than adds, so the totals become only the amounts that enqueueDrop left
	 * unplaced.
	 */
	public static void dropAllNow()
	{
	  energyTotal=plannedDropTotal.get(ENERGY);
      expTotal=plannedDropTotal.get(EXP);
      moneyTotal=plannedDropTotal.get(MONEY); 
	}
	
	/**
	 * Returns a key and amount pair for each nonzero slot of the current row, e.g. energy key, 4,
	 * money key, 2; an empty list means this item drops nothing.
	 */
	public static ArrayList<Object> getDrop()
    {
      final ArrayList<Object> _retArray=new ArrayList<Object>();
      if(dropArray.get(currentItem).get(ENERGY).intValue()!=0)
      {
        _retArray.add("map_drop_item_type_energy");
        _retArray.add(dropArray.get(currentItem).get(ENERGY));
        energyTotal+=dropArray.get(currentItem).get(ENERGY).intValue();
      }
      if(dropArray.get(currentItem).get(EXP).intValue()!=0)
      {
        _retArray.add("map_drop_item_type_exp");
        _retArray.add(dropArray.get(currentItem).get(EXP));
        expTotal+=dropArray.get(currentItem).get(EXP).intValue();
      }
      if(dropArray.get(currentItem).get(MONEY).intValue()!=0)
      {
        _retArray.add("map_drop_item_type_money_in_room");
        _retArray.add(dropArray.get(currentItem).get(MONEY));
        moneyTotal+=dropArray.get(currentItem).get(MONEY).intValue();
      }
      currentItem++;
      return _retArray;
    }

}
