/*
 * Room rules over the shared storages: lookups of room links, modes, mode types and master levels,
 * a check of a room's needs, the choice of a room's next mode, and one room execution.
 * get_next_mode_id and user_room_execute hold the main rules, while the rest are thin reads from
 * RoomModeStorage, UserRoomStorage and RoomDataStorage. room_mode_type_exc_list supplies the
 * mode-type ids that Phenomenon uses to keep phenomena off rooms whose next mode is one of them.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;

import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.ModeData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomModeData;
import com.elravo.mmandroid.data.RoomNeedData;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.dataex.RoomLinkData;
import com.elravo.mmandroid.dataex.RoomMasterLevelStorage;
import com.elravo.mmandroid.dataex.RoomModeNeedData;
import com.elravo.mmandroid.dataex.RoomModeStorage;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class Room {

    public static Collection<RoomLinkData> room_link_list(int first_room_id) {
        return RoomLinkData.RoomLinkStorage.get().listByIndex(first_room_id);
    }

    /**
     * Linear scan for the room's mode record with this modeId; it returns the first match, or null
     * when the room has none.
     */
    public static RoomModeData room_mode_get(int room_id, int mode_id) {
        RoomModeData res = null;
        Collection<RoomModeData> lst = RoomModeStorage.get().listByIndex(room_id);
        RoomModeData _it;
        for(Iterator<RoomModeData> iterator=lst.iterator();iterator.hasNext();) {
            _it = iterator.next();
            if(_it.modeId == mode_id) {
                res = _it;
                break;
            }
        }
        return res;
    }

    public static ModeData room_mode_type_get(int mode_id) {
        return RoomDataStorage.RoomModeTypeStorage.get().getData(mode_id);
    }

    public static UserRoomData user_room_get(int roomId) {
        return UserRoomStorage.get().itemByUniqueIndex(roomId);
    }

    public static UserRoomStorage user_room_list(String[] fields) {
        return UserRoomStorage.get();
    }

    public static Collection<RoomModeNeedData> room_mode_need_list(int mode_id) {
        return RoomModeNeedData.RoomModeNeedStorage.get().listByIndex(mode_id);
    }

    /**
     * Each need must hold, or false is returned at once; need types other than ARTIFACT,
     * MAP_OBJECT and ROOM are passed over, and a room with no needs gives true.
     */
    public static boolean user_room_check_needs(RoomData room) {

        boolean result = false;

        ArrayList<RoomNeedData> need_list = (ArrayList<RoomNeedData>) room.needs;

        RoomNeedData need;
        for (Iterator<RoomNeedData> iterator = need_list.iterator(); iterator.hasNext(); ) {
            need = iterator.next();
            if (need.type.equals("ARTIFACT")) {
                int num = Artifact.artifact_count(need.getArtikulId(), true, 3);
                if (num >= need.getArtikulCount())
                    continue;
                return result;
            } else if (need.type.equals("MAP_OBJECT")) {
                // проверить наличие
                UserMapArtefactData user_map_object = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, need.getMapArtId());
                // A map object counts when its dtime is 0 or below, or when the current time has
                // not passed dtime.
                if (user_map_object != null && (user_map_object.dtime <= 0 || (MiscFuncs.getSystemTime() <= user_map_object.dtime)) )
                    continue;
                return result;
            }
            else if(need.type.equals("ROOM")) {
                // The ROOM need is checked against the user room stored under this room's own id,
                // whose masterLevel must reach the need's value.
                UserRoomData user_room = UserRoomStorage.get().getData(room.id);
                if(user_room != null && user_room.masterLevel >= need.getRoomML())
                    continue;
                return result;
            }
        }

        result = true;

        return result;
    }

    /**
     * With a current mode, it draws from the room's randUse modes other than the current one and
     * returns the current id unchanged if none pass. With no current mode (0), it takes the lowest
     * order instead.
     */
    public static int get_next_mode_id(int room_id, int cur_mode_id) {

        if (cur_mode_id != 0) {
            ArrayList<RoomModeData> next_modes = new ArrayList<RoomModeData>();
            Collection<RoomModeData> lst_modes;

            lst_modes = RoomModeStorage.get().listByIndex(room_id);
            RoomModeData mode;
            for(Iterator<RoomModeData> iterator=lst_modes.iterator();iterator.hasNext();){
                mode = iterator.next();
                if(mode.randUse && mode.modeId != cur_mode_id)
                    next_modes.add(mode);
            }

            Random rand = new Random();
            int index;
            RoomModeData next_mode;
            // Rejected modes are removed and drawing continues until one fits or none
            // remain, so every candidate can be tried.
            while(!next_modes.isEmpty()) {
                //берем рандомный mode_id из оставшихся
                index = rand.nextInt(next_modes.size());
                next_mode = next_modes.get(index);

                boolean use = true;
                
                RoomModeNeedData need;
                
                Collection<RoomModeNeedData> needs = RoomModeNeedData.RoomModeNeedStorage.get().listByIndex(next_mode.id);
                
                // When the mode has needs, they are checked only for room 760, a missing user
                // room, or a room whose need artikul id is not positive; any other room rejects
                // the mode. Each need asks for at least value2 items of value1 in the inventory.
                if(needs != null) {
                	UserRoomData userRoom = UserRoomStorage.get().itemByUniqueIndex(0, room_id);
                	
                	if(room_id == 760 || userRoom == null || userRoom.getNeedArtikulId() <= 0){
                		int count;
		                for (Iterator<RoomModeNeedData> iterator=needs.iterator();iterator.hasNext();){
		                    need = iterator.next();
		                    
		                    count = InventoryStorage.getItemCnt(need.value1);
		                    
		                	if(count < need.value2)
	                    		use = false;
			                	
		                }
                	}
                	else use = false;
                }

                // проверка по типу режима
                if(use) {
                    ModeData mode_type = RoomDataStorage.RoomModeTypeStorage.get().getData(next_mode.modeId);
                    // A positive maxCnt caps how many user rooms may use this mode, counted
                    // through UserRoomStorage index 1; maxCnt 2 with two rooms already on it
                    // rejects the mode.
                    if(mode_type.maxCnt > 0) {
                        // проверка на количество таких комнат
                        int cnt = UserRoomStorage.get().listByIndex(1, next_mode.modeId).size();
                        if(cnt >= mode_type.maxCnt)
                            use = false;
                    }
                }

                if(use) {
                    cur_mode_id = next_mode.modeId;
                    break;
                }

                // если юзабельность тикущего режима не подходит, удаляем его из возможных и ищем далше
                next_modes.remove(index);
            }

        }
        else {
            // если текущего нет - берем рандомный режим с наименьшим порядком
            int min = -1;
            cur_mode_id = -1;
            Collection<RoomModeData> lst_modes;

            lst_modes = RoomModeStorage.get().listByIndex(room_id);
            RoomModeData mode;
            for(Iterator<RoomModeData> iterator=lst_modes.iterator();iterator.hasNext();){
                mode = iterator.next();
                // Strict < keeps the first mode met among equal lowest orders.
                if(mode.randUse && (min == -1 || mode.order < min)) {
                    min = mode.order;
                    cur_mode_id = mode.modeId;
                }
            }

            // No randUse mode at all: the method logs and returns 0.
            if(cur_mode_id == -1) {
                Log.v("ERROR", "get_next_mode_id: нет режимов");
                cur_mode_id = 0;
            }

        }

        return cur_mode_id;
    }

    /**
     * Collects the ids of mode types whose code contains SIGNS; Phenomenon skips rooms whose next
     * mode id is in this list.
     */
    public static ArrayList<Integer> room_mode_type_exc_list() {
        ArrayList<Integer> exc_list = new ArrayList<Integer>();
        ModeData type;
        String code;
        Collection<ModeData> types = RoomDataStorage.RoomModeTypeStorage.get().all();
        for(Iterator<ModeData> iterator=types.iterator();iterator.hasNext();) {
            type = iterator.next();
            code = type.code;
            if (code.indexOf("SIGNS") >= 0) {
                exc_list.add(type.id);
            }
        }
        return exc_list;
    }

    public static HashMap<String, Object> user_room_execute(UserRoomData user_room, MasterLevelData room_master_level, HashMap<String, Integer> bonus_params) {

        // Changes count, totalCount and masterLevel on the passed object and returns the applied
        // bonuses under ml_bonus and, after a level-up, new_ml_bonus; this method itself calls no
        // save.
        HashMap<String, Object> out = new HashMap<String, Object>();

        //применить бонус
        out.put("ml_bonus", Bonus.bonus_apply(room_master_level.mlBonusId, bonus_params));

        //инкремент счетчика комнаты
        user_room.count++;
        user_room.totalCount++;

        //если количество исполнений > необходимого % для текущего

        double need_count = Math.ceil(100.0/(double)room_master_level.percentPerExec);

        // need_count is ceil(100 / percentPerExec): 30 percent per execution needs 4 executions,
        // and a percentPerExec of 0 gives infinity, so the level never rises. Final levels never
        // advance, and the counter resets only when the next level record exists.
        if(user_room.count >= need_count && !room_master_level.isFinal) {
            MasterLevelData rml_new = room_master_level_get(user_room.roomId,user_room.masterLevel+1);
            if(rml_new != null) {
                user_room.count = 0;
                user_room.masterLevel++;
                out.put("new_ml_bonus", Bonus.bonus_apply(rml_new.bonusId, bonus_params));
            }
        }

        return out;
    }

    /**
     * Returns the first level record of the room whose masterLevel equals userMl, or null.
     */
    public static MasterLevelData room_master_level_get(int roomId, int userMl) {
        MasterLevelData res = null;
        Collection<MasterLevelData> levels = RoomMasterLevelStorage.get().listByIndex(roomId);
        MasterLevelData _it;
        for(Iterator<MasterLevelData> iterator=levels.iterator();iterator.hasNext();) {
            _it = iterator.next();
            if (_it.masterLevel == userMl) {
                res = _it;
                break;
            }
        }
        return res;
    }

    /**
     * Returns a new empty map for any mode.
     */
    public static HashMap<String, Integer> room_mode_bonus(String mode) {
        return new HashMap<String, Integer>();
    }
}
