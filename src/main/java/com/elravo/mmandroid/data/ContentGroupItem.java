/*
 * One row of the content_group_items table, linking a content group id to an object type string
 * and an object id, together with the storage for those rows. The storage is a singleton
 * registered by its constructor and indexes rows by objectId. After loading, it passes every row
 * to ContentGroupManager.addElement, which builds the ContentGroup objects. checkInGroup answers
 * whether an object of a given type belongs to any group.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

import java.util.Collection;

public class ContentGroupItem extends AbstractDatas.IntKeyStorageData
{
	/**
	 * Type names used as ContentGroup keys and compared with objectType; they are non-final
	 * statics.
	 */
	public static String ARTIKUL = "ARTIKUL";
	public static String EVENT = "EVENT";
	public static String MONSTER = "MONSTER";
	public static String QUEST = "QUEST";
	public static String ROOM = "ROOM";
	public static String MAP_OBJECT = "MAP_OBJECT";
	
	public int contentGroupId;
	public String objectType;
	public int objectId;

	public static class ContentGroupStorage extends AbstractIntKeyStorage<ContentGroupItem>
	{
		private static ContentGroupStorage _instance;
		/**
		 * Null until the constructor has run; the most recently constructed storage is the one
		 * returned.
		 */
		public static ContentGroupStorage get()
		{
			return _instance;
		}

		public ContentGroupStorage()
		{
			super("content_group_items");
			_instance = this;

			// The only index is keyed by objectId, so one key can hold items of several types that
			// share an id.
			indexes = new AbstractIndexes.IAbstractIndex[] { new AbstractIndexes.HashedIntIndex<ContentGroupItem>()
			{
				@Override
				public Integer getIndexKey(ContentGroupItem object) 
				{
					return object.objectId;
				}
			} };
		}

		@Override
		protected ContentGroupItem fillData(NodeCursor cursor) throws Exception 
		{
			ContentGroupItem obj = new ContentGroupItem();
			obj.contentGroupId = cursor.getInt("content_group_id");
			obj.objectType = cursor.getString("object_type");
			obj.objectId = cursor.getInt("object_id");
			return obj;
		}

		protected void postInit()
		{
			for( ContentGroupItem item : all() )
			{
				ContentGroupManager.addElement(item);
			}
		}
		
	    /**
	     * Ignores the group id. Example: a quest and an artikul both with id 7 share an index
	     * bucket; checkInGroup("QUEST", 7) is true only if one of them has type QUEST. It is false
	     * when no item has that id.
	     */
	    public boolean checkInGroup(String type, int element_id)
	    {
	    	boolean res = false;
	    	Collection<ContentGroupItem> listElement = listByIndex(element_id);
	    	if(listElement != null)
	    	{
		    	for(ContentGroupItem item: listElement)
		    	{
		    		if(item.objectType.equals(type))
		    		{
		    			res = true;
		    			break;
		    		}
		    	}
	    	}
	    	return res;
	    }
	}
}
