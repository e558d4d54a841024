/*
 * Decides when to offer a context sale for a bonus instrument, using the per-instrument use counts
 * kept by InstrumentUseStorage. showSaleContextWindow first tries the most-used instrument and,
 * failing that, the least-used one. Each branch has its own cooldown timestamp, kept in
 * SharedPreferences through ContextSaleShared. The ad for an instrument is found through
 * ContextAdItemStorage. showRememberWindow lists heavily used instruments that run low in
 * inventory, or runs the caller's callback at once. The singleton is created lazily and needs
 * LiquidStorage.getActivity() to be usable on the first get().
 */
package com.elravo.mmandroid.managers.contextsale;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ContextSaleManager
{
	private ContextSaleShared contextSaleShared = null;
	
	private static ContextSaleManager instance = null;
	
	/**
	 * Creates the single manager on first call and returns the same object afterwards.
	 */
	public static ContextSaleManager get()
	{
		if(instance == null)
		{
			instance = new ContextSaleManager();
		}
		return instance;
	}
	
	private ContextSaleManager()
	{
		contextSaleShared = new ContextSaleShared(LiquidStorage.getActivity());
	}

	/**
	 * With both timestamps at 0, the next showSaleContextWindow treats both branches as never
	 * shown and skips the cooldown.
	 */
	public void resetTimers()
	{
		contextSaleShared.setTimeSaleLessUse(0);
		contextSaleShared.setTimeSaleMostUse(0);
	}
	
	/**
	 * Shows at most one dialog per call; the less-used branch runs only when the most-used branch
	 * showed nothing.
	 */
	public void showSaleContextWindow()
	{
		long time = MiscFuncs.getSystemTime();

		boolean showed = false;

		ArtikulData instrument = getRandomMostUseInstrument();
		if (instrument != null)
		{
			ContextAdData adData = ContextAdItemData.ContextAdItemStorage.get().getContextAdDataInstrument(instrument.id);
			if (adData != null)
			{
				boolean canShow = false;
				long timeSale = contextSaleShared.getTimeSaleMostUse();
				// A stored time of 0 means never shown. Otherwise, with timeSale 1000 and period
				// 300, the time must exceed 1300; at exactly 1300 the ad stays hidden.
				if (timeSale > 0)
				{
					if (time > (timeSale + adData.period)) 
						canShow = true;
				}
				else canShow = true;
				
				if (canShow)
				{
					// Saved before the dialog opens, so the cooldown counts from this show.
					contextSaleShared.setTimeSaleMostUse(time);
					//Вызываем показ

					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("context_ad_data", adData);
					
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_CONTEXT_SALE, 
							result, 
							DialogManager.ShowPolicy.getDefaultTouchPolicy());
					showed = true;
				}
			}
		}

		// Reached when the first branch found no instrument, no ad, or was still cooling down.
		if (!showed)
		{
			instrument = getRandomLessUseInstrument();
			if (instrument != null)
			{
				ContextAdData adData = ContextAdItemData.ContextAdItemStorage.get().getContextAdDataInstrument(instrument.id);
				if (adData != null)
				{
					boolean canShow = false;
					long timeSale = contextSaleShared.getTimeSaleLessUse();
					if (timeSale > 0)
					{
						if (time > (timeSale + adData.period)) 
							canShow = true;
					}
					else canShow = true;
					
					if (canShow)
					{
						contextSaleShared.setTimeSaleLessUse(time);

						//Вызываем показ

						HashMap<String, Object> result = new HashMap<String, Object>();
						result.put("context_ad_data", adData);
						
						DialogManager.getInstance().showDialog(DialogManager.DIALOG_CONTEXT_SALE, 
								result, 
								DialogManager.ShowPolicy.getDefaultTouchPolicy());
						showed = true;
					}
				}
			}
		}

	}
	
	
	/**
	 * When there is nothing to remind about, the callback runs immediately. Otherwise the callback
	 * goes to the reminder dialog together with the list.
	 */
	public void showRememberWindow(IOpenWindow openWindow)
	{
		ArrayList<ArtikulData> listResult = getInstrumentsListForRememberWindow();

		if (listResult.isEmpty())
		{
			openWindow.onOpen();
		}
		else
		{
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("instruments", listResult);
			result.put("open_window", openWindow);
			
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_CONTEXT_SALE_REMEMBER, 
					result, 
					DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}

	/**
	 * The list is shuffled so that ties are broken at random. The first instrument with no use
	 * record wins outright. Otherwise the lowest countUsed wins, and the strict < keeps the first
	 * one seen on a tie. Returns null only when no bonus instrument passes the filter.
	 */
	public ArtikulData getRandomLessUseInstrument()
	{
		ArtikulData result = null;
		InstrumentUseData resultUseData = null;
		
		ArrayList<ArtikulData> list = new ArrayList<ArtikulData>(ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_TYPE_ID, ArtikulStorage.ARTIFACT_TYPE_BONUS));
		Collections.shuffle(list);

		for(ArtikulData instrument : list)
		{
			// Skips entries with a positive pktArtikulId. On the cellar map only cellar
			// instruments pass, and elsewhere only non-cellar ones.
			if ((instrument.pktArtikulId > 0) || (LiquidStorage.isOnCellarMap() ? (!instrument.isCellar()) : instrument.isCellar())) continue;
			InstrumentUseData instrumentUseData = InstrumentUseStorage.get().getInstrumentUseData(instrument.id);
			if (instrumentUseData == null)
			{
				Log.d("vvv|getRandomLessUseInstrument", "instrument.id="+(instrument == null ? "null" : instrument.id));
				result = instrument;
				resultUseData = null;
				break;
			}
			else
			{
				if (result == null)
				{
					result = instrument;
					resultUseData = instrumentUseData;
					continue;
				}
				if (instrumentUseData.countUsed < resultUseData.countUsed)
				{
					result = instrument;
					resultUseData = instrumentUseData;
				}
			}
		}
		return result;
	}

	/**
	 * Instruments without a use record are ignored; the highest countUsed wins, the first seen on
	 * ties, and the result is null when none has a record.
	 */
	public ArtikulData getRandomMostUseInstrument()
	{
		ArtikulData result = null;
		InstrumentUseData resultUseData = null;
		
		ArrayList<ArtikulData> list = new ArrayList<ArtikulData>(ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_TYPE_ID, ArtikulStorage.ARTIFACT_TYPE_BONUS));
		Collections.shuffle(list);

		for(ArtikulData instrument : list)
		{
			if ((instrument.pktArtikulId > 0) || (LiquidStorage.isOnCellarMap() ? (!instrument.isCellar()) : instrument.isCellar())) continue;
			InstrumentUseData instrumentUseData = InstrumentUseStorage.get().getInstrumentUseData(instrument.id);
			if (instrumentUseData != null)
			{
				if (result == null)
				{
					result = instrument;
					resultUseData = instrumentUseData;
					continue;
				}
				if (instrumentUseData.countUsed > resultUseData.countUsed)
				{
					result = instrument;
					resultUseData = instrumentUseData;
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Uses the opposite filter to the pickers above: only entries with a nonzero pktArtikulId.
	 * Their use count is looked up by pktArtikulId, not id. No shuffle, so storage order is kept.
	 */
	private ArrayList<ArtikulData> getInstrumentsListForRememberWindow()
	{
		ArrayList<ArtikulData> listResult = new ArrayList<ArtikulData>();
		
		ArrayList<ArtikulData> list = new ArrayList<ArtikulData>(ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_TYPE_ID, ArtikulStorage.ARTIFACT_TYPE_BONUS));

		for(ArtikulData instrument : list)
		{
			if ((instrument.pktArtikulId == 0) || (LiquidStorage.isOnCellarMap() ? (!instrument.isCellar()) : instrument.isCellar())) continue;
			InstrumentUseData instrumentUseData = InstrumentUseStorage.get().getInstrumentUseData(instrument.pktArtikulId);
			if (instrumentUseData != null )
			{
				// Needs at least 30 uses and fewer than 3 in inventory: 30 uses with 2 held is
				// listed, while 29 uses or 3 held is not.
				if ((instrumentUseData.countUsed > 29) && (InventoryStorage.getItemCnt(instrument.pktArtikulId) < 3))
				{
					// добавить в список для вывода
					listResult.add(instrument);
				}
			}
			
		}
		return listResult;
	}
	
	public static class ContextSaleShared
	{
		public static final String SHARED = "context_sale";
		
		public static final String KEY_TIME_SALE_MOST_USE = "time_sale_most_use_instrument";
		public static final String KEY_TIME_SALE_LESS_USE = "time_sale_less_use_instrument";
		
		private SharedPreferences prefs;
		private SharedPreferences.Editor editor;
	
		public ContextSaleShared(Context context)
		{
			// One private preferences file; the single editor is reused by every setter.
			prefs = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
			editor = prefs.edit();
		}
		
		public long getTimeSaleMostUse()
		{
			return prefs.getLong(KEY_TIME_SALE_MOST_USE, 0);
		}

		public void setTimeSaleMostUse(long time)
		{
			// commit() writes synchronously on the calling thread.
			editor.putLong(KEY_TIME_SALE_MOST_USE, time);
	        editor.commit();
		}

		public long getTimeSaleLessUse()
		{
			return prefs.getLong(KEY_TIME_SALE_LESS_USE, 0);
		}

		public void setTimeSaleLessUse(long time)
		{
			editor.putLong(KEY_TIME_SALE_LESS_USE, time);
	        editor.commit();
		}
	}
	
	
	/**
	 * Invoked to continue opening the requested window when no reminder is needed.
	 */
	public interface IOpenWindow
	{
		public void onOpen();
	}
	
	
}
