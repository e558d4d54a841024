/*
 * Base for commands whose behavior runs on one shared background thread while a preloader bubble
 * is shown. execute may store a noBubble flag and a listener in the caller's data map, shows the
 * bubble unless suppressed, registers the command for COMMAND_FINISH and queues behavior. When
 * behavior returns or throws, COMMAND_FINISH is posted to the UI thread, and onGameEvent hides the
 * bubble and unregisters. The static success walks a server result map, applies each known key to
 * the quest, monster, map object or room storages, and then calls an optional listener.
 */
package com.elravo.mmandroid.commands;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.QuestsStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserEventData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseCommand implements IGameEvent {

	public static final String KEY_NO_BUBBLE = "noBubble";
	public static final String KEY_LISTENER = "listener";
	/**
	 * Static, so commands of every subclass run one at a time in submission order.
	 */
	static ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Set from the data map's listener entry in execute; if that entry is absent it keeps its
	 * earlier value.
	 */
	BaseCommandListener listener = null; 

    public interface BaseCommandListener {
        public void onFinish(HashMap<String, Object> data);
    }
    
    /**
     * Writes the flags into the caller's own map, so they stay in data for behavior to see.
     */
    public void execute(final Context context, final HashMap<String, Object> data, boolean noBubble, BaseCommandListener listener) {
        if (noBubble) data.put(KEY_NO_BUBBLE, true);
        if (listener != null) data.put(KEY_LISTENER, listener);
        
        execute(context, data, true);
    }

	public void execute(final Context context, final HashMap<String, Object> data) {
		execute(context, data, true);
	}

	public void execute(final Context context, final HashMap<String, Object> data, Boolean isStopBubble) {

        // Bubble is shown unless the key is present and true.
        boolean noBubble = data.containsKey(KEY_NO_BUBBLE) && (Boolean) data.get(KEY_NO_BUBBLE);
        if (data.containsKey(KEY_LISTENER)) {
            listener = (BaseCommandListener) data.get(KEY_LISTENER);
        }
                
		if (! noBubble) PreloaderBubble.showBubble(true);
		
		// Registered before the task is queued, so the listener is in place before COMMAND_FINISH
		// can be posted.
		GameEvents.addListener(GameEvents.Events.COMMAND_FINISH, this);

		executor.execute(new Runnable() {
			@Override
			public void run() {
                // Only Errors are caught and logged; exceptions propagate, but finally still posts
                // COMMAND_FINISH either way.
                try {
                    behavior(context, data);
                } catch(Error ex) {
                    Log.e("BaseCommand|execute. ", "Error create command. " + ex.toString());
                    ex.printStackTrace();
                } finally {
                    // With no current activity the event is never dispatched, so the bubble stays
                    // up and the command stays registered.
                    if (LiquidStorage.getCurrentActivity() != null) {
                        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                GameEvents.dispatchEvent(GameEvents.Events.COMMAND_FINISH);
                            };
                        });
                    }
                }
   			}
		});
	}

	abstract protected void behavior(Context context, final HashMap<String, Object> data);

	/**
	 * Applies the inventory changes, then renames artifacts_add to artifacts_drop and drops
	 * artifacts_del; e.g. {artifacts_add: X, artifacts_del: Y} becomes {artifacts_drop: X}, and
	 * artifacts_drop is null when no additions were present.
	 */
	public static void addToInventoryAndRemove(HashMap<String, Object> result) {
		new InventoryCollection(result).addToInventory(false);
		
    	result.put("artifacts_drop", result.get("artifacts_add"));
        result.remove("artifacts_add");
        result.remove("artifacts_del");
	}

	public static void success(HashMap<String, Object> result) {
	    success(result, null);
	}
	
	@SuppressWarnings("unchecked")
	public static void success(HashMap<String, Object> result, BaseCommandListener listener) {

	    // Keys come in HashMap order, so the order in which storages are updated is not fixed.
	    Iterator<String> iter = result.keySet().iterator();
	    while (iter.hasNext()) {
	        String k = iter.next();
			// new quests received on user hands
			if (k.equals("new_quests")) {
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
			}

	        // finish quests
	        if (k.equals("fin_quests"))  {
	            // Unchecked cast: the value must be a map of lists, or this throws.
	            HashMap<String, ArrayList<Integer>> fin_quests = (HashMap<String, ArrayList<Integer>>)result.get(k);

	            // if user has expired quests, then update it
	            if (fin_quests.containsKey("expired") && fin_quests.get("expired").size() > 0) {
	                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);   
	            }

	            // if user has finished quests, then update it
	            if (fin_quests.containsKey("quests") && fin_quests.get("quests").size() > 0) {
	                // If both expired and finished quests exist, UPDATE_USER_QUESTS is dispatched
	                // twice.
	                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);   
	            }


	            // update user quest goals if exist
	            if (fin_quests.containsKey("user_quest_goals")) {
	                // The second argument is true only when the result's method is
	                // quest_goals_fin.
	                QuestsStorage.updateQuestsGoals(fin_quests.get("user_quest_goals"), 
	                        result.containsKey("method") ? ((String)result.get("method")).equals("quest_goals_fin") : false);
	            }
	        }

	        // update monsters
	        if (k.equals("monsters_update")) {
	            MonsterStorage.updateMonsters((HashMap)result.get(k));
	            MonsterStorage.putMonstersOnMap(LiquidStorage.isOtherPlayer());
	        }

	        // create map objects
	        if (k.equals("map_object_id")) {
	            // The id must already be in MapArtefactStorage, since created is used without a
	            // null check.
	            int map_object_id = (int)result.get("map_object_id"); 

	            // add new public object to the storages 
	            MapArtefactData created = MapArtefactData.MapArtefactStorage.get().getData(map_object_id);

	            // The new object is placed at coordinates 0, 0.
	            MapArtefactData.MapArtefactStorage.get().addMapArtefactToMap(created.id, created.code, created.objectLevel, 0, 0);
	            UserEventData.UserEventStorage.get().mapObjectComplete(created.id, created.objectLevel, 0);
	            if (MapArtefactData.MapArtefactStorage.get().getData(map_object_id).code.equals("Xmas_Tree"))
	                UserStorage.hasXtree = true;
	            
	            MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersOnCreate(created);
	            
	            // update amulets list
	            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
	        }

	        // change user position
	        if (k.equals("room_id")) {
	        	// Unlike phenomenon_drop, room_id is applied even when it is 0.
	        	RoomDataStorage.updateUserRoom((Integer)result.get(k));
	        }

	        // invoke phenomen drop
	        if (k.equals("phenomenon_drop")) {
	            int roomId = (Integer)result.get(k);
	            // A phenomenon_drop of 0 leaves the user's room unchanged.
	            if (roomId != 0) {
	            	RoomDataStorage.updateUserRoom(roomId);
	            }
	        }
	    }

		// The listener runs only after every key has been processed.
		if (listener != null) {
			listener.onFinish(result);
		}
		
	}


    @Override
	public void onGameEvent(GameEvents.Events eventType) {
		// Hides the bubble even when this command ran with noBubble set.
		if (eventType == GameEvents.Events.COMMAND_FINISH) {
			PreloaderBubble.showBubble(false);
			GameEvents.removeListener(GameEvents.Events.COMMAND_FINISH, this);
		}
	}

}
