/*
 * Holds room-to-room links read from room_link and indexes them by the first room, so getLinks can
 * list the rooms linked from a given room in one lookup.
 */
package com.elravo.mmandroid.dataex;

import java.util.ArrayList;
import java.util.Collection;

public class RoomLinkData extends AbstractDatas.IntKeyStorageData {
	
	public int firstRoomId;
	public int secondRoomId;
	
	public static class RoomLinkStorage extends AbstractIntKeyStorage<RoomLinkData> {
		
		private static RoomLinkStorage _instance;
		
		public static RoomLinkStorage get() {
			return _instance;
		}

		public RoomLinkStorage() {
			super("room_link");
			_instance = this;
			// The single hashed index is keyed by firstRoomId, which is the key getLinks passes to
			// listByIndex.
			indexes = new AbstractIndexes.IAbstractIndex[] {
				new AbstractIndexes.HashedIntIndex<RoomLinkData>() {
					@Override
					public Integer getIndexKey(RoomLinkData object) {
						return object.firstRoomId;
					}
				}
			};
		}
		@Override
		protected RoomLinkData fillData(NodeCursor cursor) throws Exception {
			RoomLinkData obj = new RoomLinkData();
			obj.firstRoomId = cursor.getInt("first_room_id");
			obj.secondRoomId = cursor.getInt("second_room_id");
			return obj;
		}
		
		/**
		 * Collects the secondRoomId of every link whose first room matches, in the order the index
		 * returns them. A room with no links yields an empty list rather than null.
		 */
		public ArrayList<Integer> getLinks(int firstRoomId) {
			ArrayList<Integer> result = new ArrayList<Integer>();
			Collection<RoomLinkData> list = listByIndex(firstRoomId);
			if(list != null) {
				for(RoomLinkData data : list) {
					result.add(data.secondRoomId);
				}
			}
			return result;
		}
		
	}
	
}
