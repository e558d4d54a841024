/*
 * Loads rows of the "achievs" table into AchievData objects. While reading, it sorts each one into
 * one of two static lists by its type value: type 1 goes to the achievement list and every other
 * value goes to the adventure list. The storage registers itself as the static instance in its
 * constructor, so get() returns null until one has been built. The lists grow only as fillData
 * runs, and callers see them only as read-only views.
 */
package com.elravo.mmandroid.dataex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AchievData extends AbstractDatas.IntKeyStorageData
{
	private static final String BASE_ICON_PATH	= "gfx/images/data/achievs/";
	
    public String title;
    public String description;
    public int bonus_id;
    public String icon;
    public int sn_flags;
    public int flags;
    public int sort_order;
    public int type;
       
    //просто преобразование значения type для более адекватного понимания
    public boolean isAdventureMap()
    {
    	// Only type 2 counts as an adventure map here, although fillData puts every type other
    	// than 1, including 0, into the adventure list.
    	return (type == 2 ? true : false);
    }
    
    public String getFullIconName()
    {
    	// An empty icon name yields an empty string rather than the bare folder path; "x.png"
    	// yields the base path followed by "x.png".
    	return ((icon.length() == 0) ? "" : (BASE_ICON_PATH + icon));
    }
    
    public static class AchievStorage extends AbstractIntKeyStorage<AchievData>
    {
    	private static AchievStorage _instance = null;
    	
    	/**
    	 * Static, so it is shared across storage instances and is filled only by fillData.
    	 */
    	private static List<AchievData> listAchievments = new ArrayList<AchievData>();
    	private static List<AchievData> listAdventures = new ArrayList<AchievData>();
    	    	
    	public AchievStorage()
    	{
    		super("achievs");
    		_instance = this;
    	}

    	@Override
    	protected AchievData fillData(NodeCursor cursor) throws Exception
    	{
    		AchievData obj = new AchievData();     		
    		obj.title = cursor.getString("title"); 		
    		obj.description = cursor.getString("description"); 		
    		obj.bonus_id = cursor.getInt("bonus_id"); 		
    		obj.icon = cursor.getString("icon"); 		
    		obj.sn_flags = cursor.getInt("sn_flags"); 		
    		obj.flags = cursor.getInt("flags"); 		
    		obj.sort_order = cursor.getInt("sort_order"); 	
    		// If reading "type" fails, the row is still kept with type 0, which sends it to the
    		// adventure list below.
    		try
    		{
    			obj.type = cursor.getInt("type");
    		}
    		catch(Exception ex)
    		{
    			obj.type = 0;
    			ex.printStackTrace();
    		}
    		
    		//преобразование и заполнение списков
    		if (obj.type == 1)
    		{
    			listAchievments.add(obj);
    		}
    		else //все остальное (в основном адвенчурные карты)
    		{
    			listAdventures.add(obj);
    		}
    		    		
    		return obj;
    	}
    	
    	public static AchievStorage get()
    	{
    		return _instance;
    	}
    	
    	//получение списков
    	public static List<AchievData> getListAchievments()
    	{
    		// The view shows later additions made by fillData, but callers cannot modify it.
    		return Collections.unmodifiableList(listAchievments);
    	}
    	
    	public static List<AchievData> getListAdventures()
    	{
    		return Collections.unmodifiableList(listAdventures);
    	}
    }
}
