/*
 * Loads room item count rows through a native-backed storage. Each row holds a room id, master
 * level, mode id, amount and etime, and the most recently constructed storage is reachable through
 * get().
 */
package com.elravo.mmandroid.dataex;

public class RoomItemCountData extends AbstractDatas.IntKeyNativeStorageData {
	
	public int roomId;
	public int masterLevel;
	public int modeId;
	public int amount;
	public int etime;
	
	public static class RoomItemCountStorage extends AbstractNativeIntKeyStorage<RoomItemCountData> {
		
		private static RoomItemCountStorage _instance;
		
		public static RoomItemCountStorage get() {
			return _instance;
		}

		public RoomItemCountStorage() {
			// Passes the storage's own name along with the room_item_counts table; get() returns
			// null until this runs.
			super("RoomItemCountStorage", "room_item_counts");
			_instance = this;
		}

		@Override
		protected RoomItemCountData fillData(NodeCursor cursor) throws Exception {
			RoomItemCountData obj = new RoomItemCountData();
			obj.roomId = cursor.getInt("room_id");
			obj.masterLevel = cursor.getInt("master_level");
			obj.modeId = cursor.getInt("mode_id");
			obj.amount = cursor.getInt("amount");
			obj.etime = cursor.getInt("etime");
			return obj;
		}
		
	}
	
}
