/*
 * Loads room_master_levels rows into MasterLevelData, whose constructor reads the cursor itself,
 * and indexes them by roomId so all levels of one room can be fetched together.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.MasterLevelData;

public class RoomMasterLevelStorage extends AbstractIntKeyStorage<MasterLevelData> {
	
	private static RoomMasterLevelStorage _instance;
	
	public static RoomMasterLevelStorage get() {
		return _instance;
	}

	public RoomMasterLevelStorage() {
		super("room_master_levels");
		_instance = this;
		indexes = new AbstractIndexes.IAbstractIndex[] {
			new AbstractIndexes.HashedIntIndex<MasterLevelData>() {
				@Override
				public Integer getIndexKey(MasterLevelData object) {
					return object.roomId;
				}
			}
		};
	}
	@Override
	protected MasterLevelData fillData(NodeCursor cursor) throws Exception {
		return new MasterLevelData(cursor);
	}
	
}
