/*
 * Loads the requirements attached to room modes from room_mode_needs. Each requirement is a need
 * id string with two integer values, indexed by roomModeId so all needs of one mode can be listed
 * together.
 */
package com.elravo.mmandroid.dataex;

public class RoomModeNeedData extends AbstractDatas.IntKeyStorageData {
	
	public int roomModeId;
	public String needId;
	public int value1;
	public int value2;
	
	public static class RoomModeNeedStorage extends AbstractIntKeyStorage<RoomModeNeedData> {
		
		private static RoomModeNeedStorage _instance;
		
		public static RoomModeNeedStorage get() {
			return _instance;
		}

		public RoomModeNeedStorage() {
			super("room_mode_needs");
			_instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[] {
				new AbstractIndexes.HashedIntIndex<RoomModeNeedData>() {
					@Override
					public Integer getIndexKey(RoomModeNeedData object) {
						return object.roomModeId;
					}
				}
			};
		}
		@Override
		protected RoomModeNeedData fillData(NodeCursor cursor) throws Exception {
			RoomModeNeedData obj = new RoomModeNeedData();
			obj.roomModeId = cursor.getInt("room_mode_id");
			// needId is kept as a string code, unlike the numeric ids, and value1 and value2 are
			// stored without interpretation.
			obj.needId = cursor.getString("need_id");
			obj.value1 = cursor.getInt("value1");
			obj.value2 = cursor.getInt("value2");
			return obj;
		}
		
	}
	
}
