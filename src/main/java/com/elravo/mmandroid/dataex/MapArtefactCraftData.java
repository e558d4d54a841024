/*
 * Holds one artefact craft record and the storage that loads these records from the "crafts"
 * table. fillData builds each record from the current XML node and attaches its need items, taken
 * from the craft item storage. The storage becomes the static instance in its constructor, so
 * get() returns null until one is built and then returns the last one built. Records are indexed
 * by mapObjectId, so several crafts can share one map object.
 */
package com.elravo.mmandroid.dataex;

import android.util.Log;

import com.elravo.mmandroid.data.ArtikulStorage;

import java.util.ArrayList;

/*
 * Данные об объекте крафта артефактов на карте
 */
public class MapArtefactCraftData extends AbstractDatas.IntKeyStorageData {
	
	
	public int id = 0;
	
	public int artikulId = 0;
	
	public String name = "";
	
	public ArrayList<CraftItemData> listNeedData = new ArrayList<CraftItemData>();
	
	// Объект на карте, к которому относится крафт
	public int mapObjectId = 0;
	
	public int sortVal = 0;
	
	public boolean isAccessByLevel = true;
	
	/**
	 * True only when ArtikulStorage returns an artikul for artikulId.
	 */
	public boolean isValid() {
		return (ArtikulStorage.getArtikul(this.artikulId) != null) ? true : false;
	}
	
	public static class MapObjectCraftStorage extends AbstractIntKeyStorage<MapArtefactCraftData> {

		public static final String TABLE_MAP_OBJECT_CRAFT = "crafts";
		
		private static MapObjectCraftStorage _instance = null;
		
		public static MapObjectCraftStorage get() {
			return _instance;
		}
		
		public MapObjectCraftStorage() {
			super(TABLE_MAP_OBJECT_CRAFT);
			
			_instance = this;
			
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<MapArtefactCraftData>() {
						@Override
						public Integer getIndexKey(MapArtefactCraftData object) {
							return object.mapObjectId;
						}
					}
				};
		}
		
		/* (non-Javadoc)
		 * @see com.elravo.mmandroid.dataex.AbstractIntKeyStorage#fillData(com.elravo.mmandroid.dataex.NodeCursor)
		 */
		@Override
		protected MapArtefactCraftData fillData(NodeCursor cursor)
				throws Exception {
			MapArtefactCraftData data = new MapArtefactCraftData();
			
			data.id = cursor.getInt("id");
			data.artikulId = cursor.getInt("artikul_id");
			
			data.mapObjectId = cursor.getInt("map_object_id");
			
			// The need items are looked up by this craft's id and copied into a new list when the
			// record is filled, so the craft item storage must already be set up, and later
			// changes to it are not seen here.
			data.listNeedData = new ArrayList<CraftItemData>(CraftItemData.CraftItemStorage.get().listByIndex(data.id));
			
			// Проверка корректности заполнения информации
			if(!data.isValid())Log.e("MapArtefactCraftStorage|fillData","Получены некорректные данные для модели. artikulId = "+data.artikulId+" для крафта 'id'= "+data.id);

			// A record that fails isValid is only logged and is still returned, so callers can get
			// crafts whose artikul is unknown.
			return data;
		}
		
	}
	
}
