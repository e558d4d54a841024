package com.elravo.mmandroid.dataex;

/**
 * Информация об артефакте объекта на карте
 */
public class MapArtefactInfo {
	/**
	 * Уровень объекта, к которому относится артефакт
	 */
	public int objectLevel = 0;
	
	
	/**
	 * Количество улучшений артефакта
	 */
	public int upgradeCnt = 0;
	
	
	/**
	 * Объект на карте
	 */
	public int mapObjectId = 0;
	
	public long dtime = 0;
	
	/**
	 * The arguments are stored as given and nothing is checked.
	 */
	public MapArtefactInfo(int objectLevel, int upgradeCnt, int mapObjectId, long dtime) {
		this.objectLevel = objectLevel;
		this.upgradeCnt = upgradeCnt;
		this.mapObjectId = mapObjectId;
		this.dtime = dtime;
	}
	
}
