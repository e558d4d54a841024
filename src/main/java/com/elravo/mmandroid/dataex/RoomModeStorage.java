/*
 * Loads room_modes rows into RoomModeData, which reads its own columns from the cursor, and
 * indexes them by roomId.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.RoomModeData;

public class RoomModeStorage extends AbstractIntKeyStorage<RoomModeData> {
	
	/**
	 * Position of the roomId index in the indexes array, for callers that look modes up by index
	 * number.
	 */
	public static final int INDEX_ROOM_ID = 0;
	
	private static RoomModeStorage _instance;
	
	public static RoomModeStorage get() {
		return _instance;
	}

	public RoomModeStorage() {
		super("room_modes");
		_instance = this;
		indexes = new AbstractIndexes.IAbstractIndex[] {
			new AbstractIndexes.HashedIntIndex<RoomModeData>() {
				@Override
				public Integer getIndexKey(RoomModeData object) {
					return object.roomId;
				}
			}
		};
	}
	@Override
	protected RoomModeData fillData(NodeCursor cursor) throws Exception {
		return new RoomModeData(cursor);
	}
	
}
