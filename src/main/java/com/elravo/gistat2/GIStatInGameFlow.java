/*
 * Maps a day index to per-currency totals. add adds each amount into its day and currency bucket
 * and creates the day's map on first use. For example, adding 5 and then 7 gold gives 12.
 */
package com.elravo.gistat2;

import java.util.HashMap;

public final class GIStatInGameFlow extends HashMap<Long, HashMap<String, Long>> 
{
    void add(Long currentDay, String currency, Long sum) 
    {
		if (this.containsKey(currentDay)) 
		{
		    HashMap<String, Long> install = this.get(currentDay);
		    long old = 0;
	
		    if (install.containsKey(currency))
	    		old = install.get(currency);
	
		    install.put(currency, old + sum);
		}else {
		    HashMap<String, Long> newDay = new HashMap<String, Long>();
		    newDay.put(currency, sum);
		    this.put(currentDay, newDay);
		}
    }
}
