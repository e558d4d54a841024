/*
 * Opens an ads dialog after the player has been idle on the map. init subscribes to the game event
 * bus: each second tick compares now with _lastTime, while clicks and dialog show/hide restart the
 * idle window, and dialogs also adjust a block counter that suppresses the tick check. When the
 * idle time passes SettingStorage.idleTimeForAds, showAdsWindow picks an item type from the
 * rotating _priorityArray, filters that type's artikuls, sorts them by flag bits and takes a page
 * of four ids, then asks DialogManager to queue DIALOG_ADS with them. currentShowCount drives both
 * the type rotation and which page of four is shown.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.components.AdsWindow;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdsManager implements IGameEvent 
{
	private static AdsManager _instance=null;

	//id_show_in_window for type_all
	private static int[] _priorityArray=new int[]{7,12,13,4};
	/**
	 * Flag bits compared in this order when sorting candidates; the first bit that differs
	 * decides, and items lacking it sort first.
	 */
	private static int[] _sortPriorityArray=new int[]{32,64,128};

	/**
	 * Time of the last activity; the idle window is measured from it.
	 */
	private long _lastTime=0;
	
	private int currentShowCount=0;
	
	/**
	 * Open dialog count from DIALOG_SHOW/DIALOG_HIDE; the idle check runs only while it is zero or
	 * below.
	 */
	private int blocked=0;
	/**
	 * Retries of initAdsVectors within one request, capped at six.
	 */
	private int initCount=0;
	public static AdsManager getInstance()
	{
		if(_instance==null) _instance=new AdsManager();
		return _instance;
	}
	
	public AdsManager()
	{

		
	}

	public void init()
	{
			
			
			
			GameEvents.addListener(Events.UPDATE_SECOND_TIMER,this);
			GameEvents.addListener(Events.MOUSE_CLICK,this);
			GameEvents.addListener(Events.DIALOG_SHOW,this);
			GameEvents.addListener(Events.DIALOG_HIDE,this);
		
			resetTimer();
		
	}
	
	private void removeListeners()
	{
		
		resetTimer();
		
		GameEvents.removeListener(Events.UPDATE_SECOND_TIMER,this);
		GameEvents.removeListener(Events.MOUSE_CLICK,this);
		GameEvents.removeListener(Events.DIALOG_SHOW,this);
		GameEvents.removeListener(Events.DIALOG_HIDE,this);
	}
	
	private void resetTimer()
	{
		
			_lastTime=MiscFuncs.getSystemTime();
		
	}
	
	public void onGameEvent(final Events eventType)
	{
		// A tick that fails this test (off the map or blocked) falls to the final else, so such
		// ticks restart the idle window too.
		if(eventType==Events.UPDATE_SECOND_TIMER && LiquidStorage.isOnMap() && blocked<=0)
		{
			// Pulls a negative count back to zero.
			blocked=0;
			
			long now=MiscFuncs.getSystemTime();
			// Units are those of MiscFuncs.getSystemTime; e.g. with idleTimeForAds 60 and
			// _lastTime 1000, the first tick after 1060 opens the window.
			if(now>_lastTime+(SettingStorage.idleTimeForAds))
			{
				resetTimer();
				showAdsWindow();
			}
		}
		else if(eventType==Events.DIALOG_SHOW)
		{
			resetTimer();
			blocked++;
		}
		else if(eventType==Events.DIALOG_HIDE)
		{
			resetTimer();
			blocked--;
		}
		else
		{
			resetTimer();
		}
	}
	
	private  void showAdsWindow()
	{
		showAdsWindow(-1);
	}
	
	public  void showAdsWindow(final int typeItems)
	{
		// Outside the map, under a preloader or in the tutorial, only the idle window restarts.
		if(!LiquidStorage.isOnMap()
				|| PreloaderBubble.preloader!=null || TutorialManager.getInstance().inTutorial()	)
		{
			resetTimer();
		}
		else
		{
			resetTimer();
			
			Collection<Integer> items=getPrioritySubArray(typeItems);
			
			// Incremented after the items were chosen, so the next automatic call rotates to the
			// next type.
			currentShowCount++;
			if(currentShowCount>Integer.MAX_VALUE)
				currentShowCount=0;
			
			// items is null when no attempt found four candidates; an AdsWindow already open also
			// suppresses a second one.
			if(items!=null && AdsWindow.currentInstance==null)
			{
				final HashMap<String, Object> params=new HashMap<String, Object>();
				params.put("items", items);
				DialogManager.getInstance().addNewLayer("AdsWindow");
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_ADS, params,DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
		
			}
		}
	}
	
	private ArrayList<Integer> getPrioritySubArray(final int typeItems)
	{
		initCount=0;
		return initAdsVectors(typeItems);
	}
	
	private ArrayList<Integer> initAdsVectors( int initType )
	{
		int type=initType;
		
		if(type==-1)
		{
			 // Rotates by currentShowCount; e.g. count 5 gives index 1, type 12.
			 type=_priorityArray[currentShowCount%_priorityArray.length];
			
			if(type==initType)
			{
				removeListeners();
				return null;
			}
		}
		
		ArrayList<Integer> items=new ArrayList<Integer>();
		
		Collection<ArtikulData> vec=ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_TYPE_ID,type);
		
		if(vec==null)
			return null;
		
		for(ArtikulData art:vec)
		{
			// Keeps items of this type carrying both the ads flag and bit 4, then keeps only
			// cellar items on the cellar map and only non-cellar items elsewhere.
			if(art.typeId==type 
					&& (art.flags & ArtikulStorage.ARTIFACT_FLAG_AD)!=0 	//"viewed in ads"
					&& (art.flags & (1<<4))!=0)		//"not atack" for item not only for avatar
			{
				if(LiquidStorage.isOnCellarMap())
				{
					if(art.isCellar())	items.add(art.id);
				}
				else
				{
					if(!art.isCellar())	items.add(art.id);
				}
				
			}
		}
		
		// Under four candidates, bump the counter and retry: with rotation this moves to the next
		// type, with an explicit type the same type is retried; six failures return null.
		if(items.size()<4)
		{
			currentShowCount++;
			initCount++;
			if(initCount>=6) return null;
			return initAdsVectors(initType);
		}
		
		
		
		// Sorts ascending by bit 32, then 64, then 128; e.g. flags 64 vs 32 differ first on bit
		// 32, so the item with 64 comes first.
		Collections.sort(items, new Comparator<Integer>() 
		{
		    public int compare(final Integer lhs, final Integer rhs) 
		    {
		    	int lflags=ArtikulStorage.getArtikul(lhs).flags;
		    	int rflags=ArtikulStorage.getArtikul(rhs).flags;
		    	int lval,rval;
		    	for(int element : _sortPriorityArray)
		    	{
		    		lval=lflags & element;
		    		rval=rflags & element;
		    		if(lval!=rval)
		    			return lval-rval;
		    	}
		    	return 0;
		    }
		});
		
		//for loop current start
		ArrayList<Integer> res=new ArrayList<Integer>(); 
		// cur0 counts full rotations of the type list and cur the number of pages of four; e.g.
		// count 9 and 10 items give cur0 2 and 3 pages, so page 2 starts at index 8.
		int cur0=currentShowCount/_priorityArray.length;
		int cur=items.size()/4+(items.size()%4==0?0:1);
		
		cur0=(cur0%cur);
		cur=4*cur0;
		//for col pic
		for (int i=0;i<4; i++) 
		{ 
			// Wraps to the front so a short last page still yields four ids, e.g. indices 8, 9, 0,
			// 1 for ten items.
			res.add(items.get(cur));
			cur++;    
			if(cur>=items.size())
				cur=0;
	    }
		
		return res;
	}
}
