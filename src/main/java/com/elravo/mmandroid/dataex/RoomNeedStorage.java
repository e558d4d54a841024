/*
 * Loads room_needs rows into RoomNeedData and indexes them by roomId, so each room's requirements
 * can be fetched as a group.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.RoomNeedData;

public class RoomNeedStorage extends AbstractIntKeyStorage<RoomNeedData> {
	
	private static RoomNeedStorage _instance;
	
	public static RoomNeedStorage get() {
		return _instance;
	}

	public RoomNeedStorage() {
		super("room_needs");
		_instance = this;
		indexes = new AbstractIndexes.IAbstractIndex[] {
			new AbstractIndexes.HashedIntIndex<RoomNeedData>() {
				@Override
				public Integer getIndexKey(RoomNeedData object) {
					return object.roomId;
				}
			}
		};
	}
	@Override
	protected RoomNeedData fillData(NodeCursor cursor) throws Exception {
		// The constructor takes only the need id and both values, so roomId is assigned afterwards
		// for the index to key on.
		RoomNeedData obj = new RoomNeedData(cursor.getString("need_id"), cursor.getInt("value1"), cursor.getInt("value2"));
		obj.roomId = cursor.getInt("room_id");
		return obj;
	}
	
}
