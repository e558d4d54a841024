/*
 * Keeps the instrument rows shown in a ListView, each an icon plus a quantity label such as "x5",
 * backed by a SimpleAdapter. add builds a row through the inner factory and appends its data map
 * to the list the adapter reads. It also stores the row under the id's string and appends that id
 * to a position list, so a list position maps back to an id through getId. set rewrites the count
 * inside the row's shared map and then tells the adapter to redraw.
 */
package com.elravo.mmandroid;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class InstrumentsController {

	private HashMap<String, InstrumentUI> items = new HashMap<String, InstrumentUI>();
	/**
	 * The adapter is built over this very list, so rows appended here are what the ListView shows.
	 */
	private ArrayList<HashMap<String, Object>> itemsBinded = new ArrayList<HashMap<String, Object>>();
	/**
	 * Same order as itemsBinded, since add appends to both, so index i here is the id of row i.
	 */
	private ArrayList<String> idMapping = new ArrayList<String>();
	private SimpleAdapter adapter;
	private InstrumentUIFactory factory;
	
	public InstrumentsController(Activity context)
	{
		adapter = new SimpleAdapter(context,
				itemsBinded,		            		
                R.layout.instruments_item, 		            		
                new String[] {InstrumentUI.QUANTITY, InstrumentUI.ICON}, 
                new int[] {R.id.instrumentQuantity, R.id.instrumentIcon});
		
		factory = new InstrumentUIFactory(context);
	}
	
	public void bindList(ListView list)
	{
		list.setAdapter(adapter);
	}
	
	public void add(int id, int count)
	{
		InstrumentUI i = factory.createInstrumentUI(id, count);
		itemsBinded.add(i.data);
		// A repeated id replaces the map entry, but both lists still gain another row.
		items.put(String.valueOf(id), i);
		idMapping.add(String.valueOf(id));
	}
	
	public int getCount(int id)
	{
		// An id never added makes get return null, so this throws NullPointerException.
		return items.get(String.valueOf(id)).count;
	}
	
	public void set(int id, int count)
	{
		items.get(String.valueOf(id)).setCount(count);
		adapter.notifyDataSetChanged();
	}
	
	public int getId(int index)
	{
		return Integer.parseInt(idMapping.get(index));
	}
	
	public class InstrumentUIFactory
	{
		private static final String CATEGORY = "icon_instrument";
		
		private Activity context;
		
		public InstrumentUIFactory(Activity context)
		{
			this.context = context;
		}
		
		public InstrumentUI createInstrumentUI(int id, int count)
		{
			// The drawable name is the prefix plus the id, e.g. id 3 gives "icon_instrument3";
			// getIdentifier returns 0 when no such drawable exists.
			int iconId = context.getResources().getIdentifier(CATEGORY + String.valueOf(id), "drawable", context.getPackageName());
			return new InstrumentUI(count, iconId);
		}
	}

	public class InstrumentUI
	{
		public static final String QUANTITY = "quantity";
		public static final String ICON = "icon";
		
		/**
		 * The adapter holds this same map, so the put calls in setCount change what the row
		 * displays.
		 */
		public HashMap<String, Object> data = new HashMap<String, Object>();
		public int count;
		
		public InstrumentUI(int count, int iconId)
		{
			data.put(QUANTITY, "x" + String.valueOf(count));
			data.put(ICON, iconId);
			this.count = count;
		}
		
		public void setCount(int count)
		{
			data.put(QUANTITY, "x" + String.valueOf(count));
			this.count = count;
		}
		
	}
}
