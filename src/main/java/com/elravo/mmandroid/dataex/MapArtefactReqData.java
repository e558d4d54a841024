/*
 * Raw requirement row for a map object, loaded from the "map_object_reqs" table;
 * MapArtefactNeedData copies typeId, value1 and value2 from it. The storage sets itself as the
 * static instance when built and indexes rows by mapObjectId, so one map object can have several
 * requirements.
 */
package com.elravo.mmandroid.dataex;

public class MapArtefactReqData extends AbstractDatas.IntKeyStorageData {
	public int mapObjectId;
	
	public String typeId;
	public int value1;
	public int value2;
	
	public static class MapArtefactReqStorage extends AbstractIntKeyStorage<MapArtefactReqData> {
		
		private static MapArtefactReqStorage _instance = null;
		
		public static MapArtefactReqStorage get() {
			return _instance;
		}
		
		public MapArtefactReqStorage() {
			super("map_object_reqs");
			
			_instance = this;
			
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<MapArtefactReqData>() {
						@Override
						public Integer getIndexKey(MapArtefactReqData object) {
							return object.mapObjectId;
						}
					}
			};
		}
		
		/* (non-Javadoc)
		 * @see com.elravo.mmandroid.dataex.AbstractIntKeyStorage#fillData(com.elravo.mmandroid.dataex.NodeCursor)
		 */
		@Override
		protected MapArtefactReqData fillData(NodeCursor cursor)
				throws Exception {
			MapArtefactReqData obj = new MapArtefactReqData();
			
			obj.mapObjectId = cursor.getInt("map_object_id");
			// A missing or bad attribute gives an empty string from getString and 0 from getInt,
			// so a row object is always returned.
			obj.typeId = cursor.getString("type_id");
			obj.value1 = cursor.getInt("value1");
			obj.value2 = cursor.getInt("value2");
			
			return obj;
		}
	}
}
