/*
 * Loads room mode types from room_mode_types. Each type holds a code, a maximum count, and plain
 * and absolute modifier values for money and experience, with the latest storage exposed through
 * get().
 */
package com.elravo.mmandroid.dataex;

public class RoomModeTypeData extends AbstractDatas.IntKeyStorageData {
	
	public String code;
	public int maxCnt;
	public int moneyMod;
	public int moneyModAbs;
	public int expMod;
	public int expModAbs;
	
	public static class RoomModeTypeStorage extends AbstractIntKeyStorage<RoomModeTypeData> {
		
		private static RoomModeTypeStorage _instance;
		
		public static RoomModeTypeStorage get() {
			return _instance;
		}

		public RoomModeTypeStorage() {
			super("room_mode_types");
			_instance = this;
		}
		@Override
		protected RoomModeTypeData fillData(NodeCursor cursor) throws Exception {
			// Columns are copied as they are; no modifier is combined or converted here.
			RoomModeTypeData obj = new RoomModeTypeData();
			obj.code = cursor.getString("code");
			obj.maxCnt = cursor.getInt("max_cnt");
			obj.moneyMod = cursor.getInt("money_mod");
			obj.moneyModAbs = cursor.getInt("money_mod_abs");
			obj.expMod = cursor.getInt("exp_mod");
			obj.expModAbs = cursor.getInt("exp_mod_abs");
			return obj;
		}
		
	}
	
}
