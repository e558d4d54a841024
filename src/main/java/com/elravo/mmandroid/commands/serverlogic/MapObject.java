/*
 * Decides whether the stocked inventory satisfies the ARTIFACT requirements of a map artefact; an
 * artefact with no requirement rows passes.
 */
package com.elravo.mmandroid.commands.serverlogic;

import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.dataex.MapArtefactReqData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MapObject {
	public static boolean map_object_check_reqs(int map_artefact_id) {		
		Collection<MapArtefactReqData> map_object_reqs = MapArtefactReqData.MapArtefactReqStorage.get().listByIndex(map_artefact_id);
		
		if (map_object_reqs == null || map_object_reqs.size() == 0)	return true;
		
		ArrayList<Integer> artifact_reqs = new ArrayList<Integer>();
		HashMap<Integer, Integer> artifact_cnts = new HashMap<Integer, Integer>();
		for (MapArtefactReqData req : map_object_reqs) {
			// Only ARTIFACT rows with a nonzero artikul (value1) and count (value2) count; a
			// repeated artikul keeps its last count.
			if (req.typeId.equals("ARTIFACT") && 
				req.value1!=0 && 
				req.value2 != 0) {
				
				artifact_reqs.add(req.value1); 
				artifact_cnts.put(req.value1, req.value2);
			}
		}
		
		if (!artifact_reqs.isEmpty()) {
			// Fails if an id returned here has an inventory item holding fewer than the required
			// count; an id with no item passes.
			for (Integer artikul_id : Artifact.has_artifact_with_artikuls(artifact_reqs, true, 3)) {
				InventoryData inv = InventoryStorage.getItem(artikul_id);
				if (inv != null && inv.getCnt() < artifact_cnts.get(artikul_id))
					return false;				
			}
		}
		
		return true;
	} 
}
