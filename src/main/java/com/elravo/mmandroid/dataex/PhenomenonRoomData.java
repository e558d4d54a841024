/*
 * Links phenomena to rooms with a probability and a per-day count, loaded from phenomenon_rooms.
 * The storage keeps two hashed indexes, one by roomId and one by phenomenonId; INDEX_ROOM_ID and
 * INDEX_FENOMEN_ID name their array positions. phenomenIsRoom uses the room index to answer
 * whether a phenomenon is listed for a room.
 */
package com.elravo.mmandroid.dataex;

import java.util.Collection;

public class PhenomenonRoomData extends AbstractDatas.IntKeyStorageData {
	public int phenomenonId;
	
	public int roomId;
	public int prob;
	public int cntPerDay;
	
	public PhenomenonRoomData() {
		
	}
	
	public PhenomenonRoomData(NodeCursor c) {
		phenomenonId = c.getInt("phenomenon_id");
		roomId = c.getInt("room_id");
		prob = c.getInt("prob");
		cntPerDay = c.getInt("cnt_per_day");
	}
	

	public static class PhenomenonRoomStorage extends AbstractIntKeyStorage<PhenomenonRoomData> {
		private static PhenomenonRoomStorage _instance = null;
		
		public static PhenomenonRoomStorage get() {
			return _instance;
		}
		
		public static final String TABLE_PHENOMENON_ROOMS = "phenomenon_rooms";
		
		/**
		 * These values must match the positions of the indexes in the array built by the
		 * constructor.
		 */
		public static final int INDEX_ROOM_ID = 0;
		public static final int INDEX_FENOMEN_ID = 1;
		
		public PhenomenonRoomStorage() {
			super(TABLE_PHENOMENON_ROOMS);
			_instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<PhenomenonRoomData>() {
						@Override
						public Integer getIndexKey(PhenomenonRoomData object) {
							return object.roomId;
						}
					},
					new AbstractIndexes.HashedIntIndex<PhenomenonRoomData>() {
						@Override
						public Integer getIndexKey(PhenomenonRoomData object) {
							return object.phenomenonId;
						}
					}
			};
		}

		/* (non-Javadoc)
		 * @see com.elravo.mmandroid.dataex.AbstractIntKeyStorage#fillData(com.elravo.mmandroid.dataex.NodeCursor)
		 */
		@Override
		protected PhenomenonRoomData fillData(NodeCursor cursor)
				throws Exception {
			return new PhenomenonRoomData(cursor);
		}
		
		/**
		 * Scans only the rows for roomId and stops at the first matching phenomenonId. For
		 * example, if room 5 has rows for phenomena 2 and 7, (7, 5) returns true on the second row
		 * and (3, 5) returns false.
		 */
		public boolean phenomenIsRoom(int phenomenId, int roomId){
			boolean result=false;
			Collection<PhenomenonRoomData> listData=listByIndex(INDEX_ROOM_ID, roomId );
			// A null lookup result counts as no match.
			if(listData==null)return result;
			for(PhenomenonRoomData data:listData){
				if(data.phenomenonId==phenomenId){
					result=true;
					break;
				}
			}
			return result;
		}
		
		
	}
}
