/*
 * Tracks which content groups exist and which are currently open, and opens or closes them. Groups
 * are built from storage rows by addElement. openContent sets a group's end time, unblocks its
 * content, adds it to the active list, records a statistics event and may save the group to the
 * user's storage. One listener instance checks for expired groups on second-timer events, at most
 * once per interval, blocks them again and refreshes the UI; it pauses while a dialog is shown.
 * All state is static and shared.
 */
package com.elravo.mmandroid.data;

import android.util.Log;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserContentGroupData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentGroupManager implements IGameEvent, StatProtocol.IServerActionListener
{
	/**
	 * Список всех групп контента
	 */
	private static HashMap<Integer, ContentGroup> allListContentGroup = new HashMap<Integer, ContentGroup>();
	/**
	 * Returns a new list, so callers can't change the map, but the ContentGroup objects themselves
	 * are shared.
	 */
	static public ArrayList<ContentGroup> getAllContentGroup() {
		return new ArrayList<ContentGroup>(allListContentGroup.values());
	}
    /**
     * Список всех активных групп
     */
	private static ArrayList<ContentGroup> activeListContentGroup = new ArrayList<ContentGroup>();
	/**
	 * Created by init; openContent calls init itself because setTimer needs an instance.
	 */
	private static ContentGroupManager _instance = null;
	private static long nextUpdateTime = 0;
	/**
	 * 300 units of MiscFuncs.getSystemTime between expiry checks.
	 */
	private static long intervalUpdateTime = 5 * 60;
	/**
	 * Guards updateActiveContentGroup against re-entry while it runs.
	 */
	private static boolean updating = false;

	public ContentGroupManager()
	{
		// Registering here means server unlock actions reach onServerAction only after init has
		// created the instance.
		StatProtocol.addActionListener("unlockContent", this);
	}

	public static void init()
	{
		if( _instance == null )
			_instance = new ContentGroupManager();
	}

	/**
	 * Creates a group the first time its id is seen, then adds the element to it.
	 */
	public static void addElement(ContentGroupItem item)
	{
		ContentGroup group;
		if( !allListContentGroup.containsKey(item.contentGroupId) )
		{
			group = new ContentGroup(item.contentGroupId);
			allListContentGroup.put(item.contentGroupId, group);
		}else
		{
			group = allListContentGroup.get(item.contentGroupId);
		}
		group.addElement(item.objectType, item.objectId);
	}

	public static boolean checkInGroup(String type, int element_id)
	{
		return ContentGroupItem.ContentGroupStorage.get().checkInGroup(type, element_id);
	}

	/**
	 * Does nothing for a group that is not active. Content is blocked and the UI refreshed before
	 * the group leaves the active list and the user storage.
	 */
	public static void closeContent(int groupId)
	{
		ContentGroup group = isActiveGroup(groupId);
		if( group!= null)
		{
			group.setContentState(true);
			refreshUI(group.groupWithMapObject());
			activeListContentGroup.remove(group);
			UserContentGroupData.UserContentGroupStorage.get().remove(groupId);
		}
	}

	static public boolean openContent(UserContentGroupData group)
	{
		// Restoring a saved group uses its stored end time and does not save it again.
		return openContent(group.group_id,group.timeEnd,false);
	}
	
	static public boolean openContent(int groupId, long duration)
	{
		// Duration is relative and becomes an absolute end time: now 1000 plus duration 300 gives
		// timeEnd 1300, and the group is saved.
		return openContent(groupId, MiscFuncs.getSystemTime() + duration, true);
	}
	
	static private boolean openContent(int groupId, long timeEnd, boolean saveToUserBase)
	{
		// Stays false when not on the main map, when the group is already active, or when the id
		// is unknown.
		boolean opened = false;
		if(_instance == null)
			init();
		// проверяем находимся ли мы на основной карте
		if(LiquidStorage.isOnMap())
		{
			// проверка наличия группы в списке активных
			if( isActiveGroup(groupId) != null )
			{
				Log.e("ContentGroupManager|openContent.","Unable activate. Content group already exist. id = " + groupId);
			}else
			{
				// ищем группу в общем списке
				ContentGroup group = allListContentGroup.get(groupId); 
				if(group == null)
				{
					Log.e("ContentGroupManager|openContent.","Unable activate. This content group not found in base. id = " + groupId);
				}else
				{
					// активируем группу, 
					// устанавливаем флаг необходимости обновления таймеров
					group.duration = timeEnd;
					group.setContentState(false);
					activeListContentGroup.add(group);
					//  записываем событие в статистику
					UserEventData.UserEventStorage.get().contentGroupOpened(groupId, UserStorage.getLevel());
					if(saveToUserBase)
					{
						UserContentGroupData.UserContentGroupStorage.get().saveOrUpdate(group);
					}
					// Restarts ticking so the next expiry check is a full interval from now.
					_instance.setTimer(true);
					opened = true;
				}
			}
		}
		return opened;
		
	}

	// возвращает активную группу с указанным id или null
	public static ContentGroup isActiveGroup(int groupId)
	{
		 ContentGroup resGroup = null;
		 for(ContentGroup group: activeListContentGroup)
		 {
			 if(group.id == groupId)
			 {
				 resGroup = group;
				 break;
			 }
		 }
		 return resGroup;
	}

	public void onGameEvent(GameEvents.Events eventType)
	{
		// While a dialog is shown, only DIALOG_HIDE is listened for, so expiry checks stop until
		// the dialog closes.
		if(eventType == GameEvents.Events.DIALOG_SHOW)
		{
			setTimer(false);
		}else if( eventType == GameEvents.Events.DIALOG_HIDE )
		{
			setTimer(true);
		}else if( eventType == GameEvents.Events.UPDATE_SECOND_TIMER )
		{
			updateActiveContentGroup();	
		}	
	}
	
	private void setTimer(boolean isWork)
	{
		// All three listeners are removed first, so repeated calls never register twice; with no
		// active groups none are added back.
		GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, this);
		GameEvents.removeListener(GameEvents.Events.DIALOG_SHOW, this);
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		if( activeListContentGroup.size() != 0 )
		{
			if(isWork)
			{
				// Because this resets on every call, each closed dialog pushes the next check a
				// full interval ahead.
				nextUpdateTime = MiscFuncs.getSystemTime() + intervalUpdateTime;
				GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
				GameEvents.addListener(GameEvents.Events.DIALOG_SHOW, this);
			}else
			{
				GameEvents.addListener(GameEvents.Events.DIALOG_HIDE, this);
			}
		}
	}
	
	/**
	 * виртуальный таймер
	 * 
	 * проверка времени активных групп по событию UPDATE_SECOND_TIMER
	 */
	private static void updateActiveContentGroup()
	{
		if(!updating)
		{
			updating = true;
			// With an empty list ticking stops; the check below then finds nothing to expire.
			if(activeListContentGroup.size() == 0)
				_instance.setTimer(false);
			
			long currentTime = MiscFuncs.getSystemTime();
			if(nextUpdateTime <= currentTime)
			{
				nextUpdateTime = currentTime + intervalUpdateTime;
				// An explicit iterator allows expired groups to be removed during the loop.
				Iterator<ContentGroup> iterator = activeListContentGroup.iterator();
				boolean isRefresh = false;
				boolean withMapObjects = false;
				while (iterator.hasNext()) {
					ContentGroup group = iterator.next();
					// Strict comparison: a group ending at 1300 is still active at 1300 and
					// expires on a check at 1301 or later.
					if(group.duration < currentTime)
					{
						group.setContentState(true);
						iterator.remove();
						UserContentGroupData.UserContentGroupStorage.get().remove(group.id);
						isRefresh = true;
						withMapObjects = withMapObjects || group.groupWithMapObject();
					}
				}
				// One UI refresh covers all groups that expired in this pass.
				if(isRefresh)
					refreshUI(withMapObjects);
			}
			updating = false;
		}
	}
	
	private static void refreshUI(boolean updateMapObjects)
	{
		// Map artefact controllers are rebuilt only when asked; monsters are put back on the map
		// on every refresh.
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST,false);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS,false);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_ROOMS,false);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_INVENTORY,false);
		if(updateMapObjects) {
			MapArtefactData.MapArtefactStorage.cleanControllersByContentGroup();
			MapArtefactData.MapArtefactStorage.addTaskUpdateAllMapArtefactControllersByLevel();
		}
		MonsterStorage.putMonstersOnMap(false);
	}
	
	@Override
	public void onServerAction(String actionOrEventName, JSONObject json)throws Exception
	{
		// Ignored when no activity is current or for any other action name.
		if( LiquidStorage.getCurrentActivity()!=null && actionOrEventName.equals("unlockContent"))
		{
			try
			{
				JSONArray itemsPacks = json.optJSONArray("itemPacks");
				// Missing itemPacks raises an Error, which the catch below rethrows wrapped with
				// the JSON text.
				if( itemsPacks == null )
					throw new Error("UserSettingsData|onServerAction.In server action not fount itemPacks. Action not processing. Action name = " + actionOrEventName);
				
				// optInt gives 0 when duration is absent, which makes the end time the current
				// time.
				int duration = json.optInt("duration");
				boolean needRefresh = false;
				for(int i = 0; i < itemsPacks.length(); i++)
				{
					JSONObject item = itemsPacks.getJSONObject(i);
					// A missing id makes getInt throw JSONException; the Error catch does not
					// intercept it, and it leaves through the throws clause.
					int idContentGroup = item.getInt("id");
					if(openContent(idContentGroup, duration))
					{
						needRefresh = true;
					}
				}
				if(needRefresh)
				{
					refreshUI(true);
				}
				
			}catch (Error e)
			{
				throw new Error("UserSettingsData|onServerAction. Error parsing server action data."
						+" Name = " + actionOrEventName + ", json = " + (json == null ? "null" : json.toString())
						+". Error = " + e.toString());
			}
		}
	}

}
