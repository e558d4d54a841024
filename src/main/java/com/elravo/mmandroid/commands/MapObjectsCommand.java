/*
 * Places a map object for the user and collects the outcome in a response map. It rejects an id of
 * 0, an unknown object, unmet requirements, or an object the user already has, each with result 8
 * and an error string. Otherwise it consumes the required artifacts, saves a new user record,
 * grants the object's artifact, regenerates monsters and reports result 1.
 * BaseCommand.addToInventoryAndRemove and BaseCommand.success run on the map before create_bonus
 * is added, so those two calls never see the bonus entry.
 */
package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.MapObject;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactReqData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MapObjectsCommand {

    /**
     * Returns a map of keys to results. On success it can hold artifacts_del, artifacts_add,
     * monsters_update, map_object_id, create_bonus and result; on failure it holds only error and
     * result.
     */
    public HashMap<String, Object> map_object_create(int map_object_id) {
        HashMap<String, Object> out = new HashMap<String, Object>();

        if (map_object_id == 0) {
            out.put("error", "srv_error_parameters | Неправильные параметры!");
            out.put("result", 8);
        } else {
            MapArtefactData map_object = MapArtefactData.MapArtefactStorage.get().getData(map_object_id);

            if (map_object == null) {
                out.put("error", "srv_no_map_object| Объект не существует");
                out.put("result", 8);
            } else if (!MapObject.map_object_check_reqs(map_object_id)) {
                out.put("error", "srv_no_map_object_req|Не выполнены требования для создания объекта.");
                out.put("result", 8);
            } else {
                // Checks for an existing user record under unique index 0 keyed by the object id,
                // so an object can be created at most once.
                UserMapArtefactData user_map_object = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, map_object_id);
                if (user_map_object != null) {
                    out.put("error", "srv_map_object_already_exists|Объект уже существует");
                    out.put("result", 8);
                } else {
                    Collection<MapArtefactReqData> map_object_reqs = MapArtefactReqData.MapArtefactReqStorage.get().listByIndex(map_object_id);

                    if (map_object_reqs != null) {
                        ArrayList<Integer> artifact_reqs = new ArrayList<Integer>();
                        HashMap<Integer, Integer> artifact_cnts = new HashMap<Integer, Integer>();

                        for (MapArtefactReqData req : map_object_reqs) {

                            // Only ARTIFACT requirements with a nonzero id and count are
                            // collected. A repeated artifact id is listed twice but keeps only its
                            // last count: requirements (5,2) and (5,3) lead to
                            // artifact_remove(5,3,3) being called twice.
                            if (req.typeId.equals("ARTIFACT") && req.value1 != 0 && req.value2 != 0) {
                                artifact_reqs.add(req.value1);
                                artifact_cnts.put(req.value1, req.value2);
                            }
                        }
                        for (Integer artikul_id : artifact_reqs) {
                            HashMap<Integer, InventoryData> status = Artifact.artifact_remove(artikul_id, artifact_cnts.get(artikul_id), 3);
                            // The first non-empty removal result becomes artifacts_del itself, and
                            // later results are merged into it. For the same inventory key, the
                            // later entry wins.
                            if (!status.isEmpty()) {
                                if(out.get("artifacts_del") != null){
                                    ((HashMap<Integer, InventoryData>) out.get("artifacts_del")).putAll(status);
                                }
                                else{
                                    out.put("artifacts_del", status);
                                }
                            }
                        }
                    }
                    // The new record starts with lastBonusTime 0 and is saved before any rewards
                    // are granted.
                    UserMapArtefactData param = new UserMapArtefactData();
                    param.mapObjectId = map_object_id;
                    param.lastBonusTime = 0L;
                    UserMapArtefactData.UserMapArtefactStorage.get().save(param);
                    
                    // An artikulId of 0 means the object grants no artifact.
                    if (map_object.artikulId != 0) {
                        out.put("artifacts_add", Artifact.artifact_create(map_object.artikulId, 1));
                    }
                    out.put("monsters_update", Monster.monster_generate(false, 0));
                    out.put("map_object_id", map_object_id);
                    BaseCommand.addToInventoryAndRemove(out);
                    BaseCommand.success(out);
                    out.put("create_bonus", Bonus.bonus_apply(map_object.createBonusId));
                    out.put("result", 1);
                }
            }
        }
        return out;
    }
}
