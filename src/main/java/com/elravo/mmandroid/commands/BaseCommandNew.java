/*
 * Typed counterpart of BaseCommand's static result helpers, reading fields of result objects in
 * place of map keys, where null or zero means absent. success applies new and finished quests,
 * monster updates, a newly created map object and room changes in a fixed order. Unlike the map
 * version it does not place monsters on the map, and it also handles phenomenon_apply by
 * refreshing that room's phenomenon links and calling the map activity's onResume on the UI
 * thread.
 */
package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.commands.results.BaseCommandResult;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.QuestsStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dataex.UserRoomStorage;

public class BaseCommandNew {


    /**
     * After applying them, clears both lists instead of keeping the added items as a drop as the
     * map version does.
     */
    public static void addToInventoryAndRemove(BuyListCommand.BuyListCommandResult result) {
        new InventoryCollection(result).addToInventory(false);

        result.artifacts_add = null;
        result.artifacts_del = null;
    }

    /**
     * Each nonzero room field calls updateUserRoom in order: room_id, then phenomenon_drop, then
     * phenomenon_apply.
     */
    public static void success(BaseCommandResult result) {

        // new quests received on user hands
        if (result.new_quests != null && result.new_quests.size() != 0) {
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
        }

        // finish quests
        if (result.fin_quests != null && result.fin_quests.size() != 0) {

            // if user has expired quests, then update it
            if (result.fin_quests.containsKey("expired") && result.fin_quests.get("expired").size() > 0) {
                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);   
            }

            // if user has finished quests, then update it
            if (result.fin_quests.containsKey("quests") && result.fin_quests.get("quests").size() > 0) {
                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);   
            }


            // update user quest goals if exist
            if (result.fin_quests.containsKey("user_quest_goals")) {
                // The second argument is true only when method is quest_goals_fin, and false when
                // method is null.
                QuestsStorage.updateQuestsGoals(result.fin_quests.get("user_quest_goals"), result.method != null ? result.method.equals("quest_goals_fin") : false);
            }
        }

        // update monsters
        if (result.monsters_update != null) {
            // Only updates the stored monsters; unlike BaseCommand.success it does not call
            // putMonstersOnMap.
            MonsterStorage.updateMonsters(result.monsters_update);
        }

        // create map objects
        if (result.map_object_id != 0) {
            // The id must already be in MapArtefactStorage, since created is used without a null
            // check, and the object is placed at 0, 0.
            int map_object_id = result.map_object_id;

            // add new public object to the storages 
            MapArtefactData created = MapArtefactData.MapArtefactStorage.get().getData(map_object_id);

            MapArtefactData.MapArtefactStorage.get().addMapArtefactToMap(created.id, created.code, created.objectLevel, 0, 0);
            UserEventData.UserEventStorage.get().mapObjectComplete(created.id, created.objectLevel, 0);
            // Placing a Xmas_Tree object sets the user's hasXtree flag.
            if (MapArtefactData.MapArtefactStorage.get().getData(map_object_id).code.equals("Xmas_Tree"))
                UserStorage.hasXtree = true;
            
            MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersOnCreate(created);
            
            // update amulets list
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
        }

        // change user position
        if (result.room_id != 0) {
            RoomDataStorage.updateUserRoom(result.room_id);
        }

        // invoke phenomen drop
        if (result.phenomenon_drop != 0) {
            RoomDataStorage.updateUserRoom(result.phenomenon_drop);
        }

        // invoke phenomen apply
        if (result.phenomenon_apply != 0) {
            RoomDataStorage.updateUserRoom(result.phenomenon_apply);

            // Looks up the user room by the phenomenon_apply value as its unique index; a null
            // lookup skips the link refresh and the resume.
            UserRoomData ur = UserRoomStorage.get().itemByUniqueIndex(result.phenomenon_apply);
            if (ur != null) {
            	ur.updateFenomenLinks();
	            // onResume is posted through the current activity's UI thread instead of running
	            // on the caller's thread.
	            LiquidStorage.getActivity().runOnUiThread(new Runnable() {
	                @Override
	                public void run () {
	                	LiquidStorage.getMapActivity().onResume();
	                }
	            });
	        }
            
        }

    }

}
