/*
 * Keeps the player's inventory in static, process-wide collections: a map keyed by artikul id,
 * plus lists derived from it (_amuletList, _timeArtefactList, giftList, _discountsList) that are
 * chosen by artikul type, skills, gift settings and discount id. init reads the "artifacts" and
 * "user_store_artikuls" tables from the user database, fills these collections and then calls
 * StorageManager.postInitFrom. Later changes go through updateInventory, which applies a count
 * change and keeps the derived lists, the new-item badge, user skills, achievements and set checks
 * in step. removeItem drops an entry from the map and from the derived lists that hold it. The
 * skill-summing methods total a named skill weighted by item count, and addItem and
 * fullRemoveArtifact build an "artifacts_add" or "artifacts_del" payload and pass it to
 * InventoryCollection.addToInventory.
 */
package com.elravo.mmandroid.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.PriceDiscountCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.ArtifactBonusGroupItemsData;
import com.elravo.mmandroid.dataex.UserEventGoalData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class InventoryStorage implements IStorages{

	/**
	 * One entry per artikul id. The synchronized wrapper locks single calls only; by the
	 * Collections.synchronizedMap contract, iterating its views needs separate locking, and
	 * getRealChestList copies the values into a Vector before looping.
	 */
	static public Map<Integer,InventoryData> _itemsMap = Collections.synchronizedMap(new HashMap<Integer,InventoryData>());	
		
	// список амулетов
	static public ArrayList<InventoryData> _amuletList = new ArrayList<InventoryData>();
	/**
	 * Shared buffer returned by getAmuletList. Each call clears and refills it, so a list a caller
	 * got earlier changes under it on the next call.
	 */
	static public ArrayList<InventoryData> _amuletListTemp = new ArrayList<InventoryData>();
	
	// список временных артефактов
	static public ArrayList<InventoryData> _timeArtefactList = new ArrayList<InventoryData>();
	/**
	 * Shared buffer returned by getTimeArtefactList, cleared and refilled on every call in the
	 * same way as _amuletListTemp.
	 */
	static public ArrayList<InventoryData> _timeArtefactListTemp = new ArrayList<InventoryData>();	

	/**
	 * Set by removeItem to the title of the _amuletList entry it removes, just before
	 * AMULET_TIME_OFF is dispatched, so handlers of that event can read it.
	 */
	public static String timedOffAmuletName;

	public void init() throws Exception
	{

		InventoryData invData;
		
		// This handle is also passed to initUnlockedList, so the user database is closed only
		// after that call and initGiftList have run.
		SQLiteDatabase userDB = DataBaseHelper_v2.userDatabase().getReadableDatabase();
		
		Cursor cursor = userDB.query("artifacts", null, null, null, null, null, null);
		// Read once, so every row is compared against the same moment.
		long now = MiscFuncs.getSystemTime();
		while (cursor.moveToNext())
		{
			invData = new InventoryData(cursor);
			
			ArtikulData artData = invData.getArtikul();				
			
			// If two rows share an artikul id, the map keeps the first, but the type and discount
			// checks below still run for every row.
			if (!_itemsMap.containsKey(invData.artikulId))
			{
				_itemsMap.put(invData.artikulId, invData);
			}
			
			// userTimeCheat keeps the largest amount by which a stored time lies ahead of the
			// current system time, e.g. timeCreate = now + 500 raises it to 500 unless it already
			// holds more.
			if (invData.timeCreate > now)
			{
				userTimeCheat = Math.max(userTimeCheat, invData.timeCreate-now);
			}
			
			// An expiry later than validity + now also counts: with validity 3600, now 1000 and
			// timeExpire 5000, the excess is 5000 - 4600 = 400.
			if (invData.timeExpire > 0 && invData.timeExpire > (artData.validity + now))
			{
				userTimeCheat = Math.max(userTimeCheat, invData.timeExpire - (artData.validity + now));
			}
			
			// Если это амулет, то добавляем его в список амулетов
			if(artData.typeId == 20)
			{
				// Only type-20 artikuls that pass checkAmuletSkill go into _amuletList.
				if(checkAmuletSkill(artData)){
					_amuletList.add(invData);
				}
			}
			
			// Если это временной артефакт, то добавляем его в список временных артефактов
			if(artData.typeId == 2 && invData.expire() > 0)
			{
				// Type-2 rows go into _timeArtefactList only when expire() is positive and the
				// skill check passes.
				if(checkAmuletSkill(artData)){
					_timeArtefactList.add(invData);
				}
			}	
			
			// Если артефакт со скидкой, то добавляем его в список скидок
			if (artData.getStoreDiscountId() != 0)
				_discountsList.add(invData);
		}
		cursor.close();
		
		// Runs before the database is closed, because it reads from the same handle.
		initUnlockedList(userDB);
		
		// Reads the map filled above, so it must come after the cursor loop.
		initGiftList();
		
		DataBaseHelper_v2.closeUserDb();
		// Called last, once the map and all derived lists are filled.
		StorageManager.postInitFrom(this);
	}
	
	/**
	 * Single-bit masks: each value is a distinct power of two from 0x01 to 0x0100, so they can be
	 * combined with | and tested with &.
	 */
	public static final int ARTIFACT_FLAG_GIFT   =  0x01;
	public static final int ARTIFACT_FLAG_FREE_GIFT =  0x02;
	public static final int ARTIFACT_FLAG_HIDDEN =  0x04;
	public static final int ARTIFACT_FLAG_NOGIVE =  0x08;  // нельзя удалять сразу, использовать "отложенный" метод для удаления.
	public static final int ARTIFACT_FLAG_STORE  =  0x10;

	public static final int ARTIFACT_FLAG_STORE_SALE = 0x020;
	public static final int ARTIFACT_FLAG_STORE_NEW  = 0x040;
	public static final int ARTIFACT_FLAG_STORE_SPECIAL = 0x080;
	public static final int ARTIFACT_FLAG_STORE_ADMIN = 0x0100;	
	
	/**
	 * Only init raises this, always through Math.max, so it stays 0 when no stored time lies ahead
	 * of the clock.
	 */
	public static long userTimeCheat = 0;
	
	/**
	 * Builds a new list on each call from a Vector snapshot of the map values; it is empty when no
	 * item is a real chest.
	 */
	static public ArrayList<InventoryData> getRealChestList()
	{
		ArrayList<InventoryData> chests = new ArrayList<InventoryData>();
		List<InventoryData> copyItems = new Vector(_itemsMap.values());
		for (InventoryData item:copyItems)
		{
			if (item.getArtikul().isRealChest())
			{
				chests.add(item);
			}
		}
		return chests;
	}
	
	/**
	 * Returns the chest with the smallest getExpiredTime; ties keep the earlier one in list order,
	 * e.g. times 50, 20, 20 give the first 20. Returns null when no chest exists.
	 */
	static public InventoryData getRealChestMinTime()
	{
		ArrayList<InventoryData> chests = getRealChestList();
		if (chests.size() == 0)
		{
			return null;
		}
		InventoryData result = chests.get(0);
		long minTimeExpire = result.getExpiredTime();
		for(InventoryData chest: chests)
		{
			if (chest.getExpiredTime() < minTimeExpire)
			{
				minTimeExpire = chest.getExpiredTime();
				result = chest;
			}
		}
		return result;
	}
	

	/**
	 * Adds the artikul_id of every row to unlockedItems; on an empty table moveToFirst is false
	 * and nothing is added. Being a set, repeated ids collapse to one entry.
	 */
	private void initUnlockedList(SQLiteDatabase userDB){
		
		Cursor cursor = userDB.query("user_store_artikuls", null, null, null, null, null, null);
		if(cursor.moveToFirst()){
			do{
				unlockedItems.add(cursor.getInt(cursor.getColumnIndex("artikul_id")));
			}while(cursor.moveToNext());
		}		
		cursor.close();	
	}	
	
	public static Set<Integer> unlockedItems = new HashSet<Integer>();
	
	// Список артефактов со скидкой
	public static ArrayList<InventoryData> _discountsList = new ArrayList<InventoryData>();		
	
	public static HashMap<String, Integer> usedItems = new HashMap<String, Integer>();
	
	public static HashMap<Integer, Object> userSets;
	
	/*
	 * обновлять скидки на все артефакты в списке
	 */
	public static void refreshDiscount(){
		
		// Reapplies discounts for each listed item, passing false when its artikul is blocked by a
		// store content group.
		for(InventoryData invData : _discountsList){
			boolean withDiscount = true;
			
			// если артефакт заблокирован группой контента, то скидки на него не действуют
			if (invData.getArtikul().changeable().blockStoreContentGroup)
			{
				withDiscount = false;
			}
			PriceDiscountCommand.setDiscounts(invData.getArtikul(), withDiscount);
		}
		
		// Учитываем скидку ивентов
		if(PriceDiscountCommand.eventSaleIsActive)
		{
			// The int overload is called with 4 only while eventSaleIsActive, after the per-item
			// pass.
			PriceDiscountCommand.setDiscounts(4, true);
		}
		
		// ITEM_BUY is dispatched on every refresh, even when _discountsList is empty.
		GameEvents.dispatchEvent(GameEvents.Events.ITEM_BUY);
	}
	
	
	
	/*
	 * Сортировка списка подарков , учитывая set id
	 */
	private static void sortGiftList(){
		
		// Orders gifts by setId, then by setSort, then by artikulId, all ascending. For example,
		// setIds 3, 3, 1 put the set-1 gift first, and the two set-3 gifts with setSort 2 and 1
		// follow in the order 1, 2.
		Collections.sort(giftList, new Comparator<InventoryData>() {
					public int compare(InventoryData object1, InventoryData object2) {
						int o1 = object1.getArtikul().setId;
						int o2 = object2.getArtikul().setId;
						if(o1 == o2){
							o1 = object1.getArtikul().setSort;
							o2 = object2.getArtikul().setSort;
						
							if(o1 == o2){
								o1 = object1.artikulId;
								o2 = object2.artikulId;			
							}
						}
						return (o1 - o2);
					}
				});
	}
	
	/*
	 * Инициализация списка подарков
	 */
	public static ArrayList<InventoryData> giftList = new ArrayList<InventoryData>();
	/**
	 * Keeps only map items whose gift type is GIFT_TYPE_BAG and that are gift-visible, then sorts
	 * them. It is called only from init, after the map is filled.
	 */
	private void initGiftList(){
		Collection<InventoryData> items = getInventoryVector();
		
		for(InventoryData _inv : items)
		{
			if(_inv.getArtikul().getGiftType() == GiftStorage.GIFT_TYPE_BAG && _inv.getArtikul().getGiftVisible())
				giftList.add(_inv);
		}	
		
		sortGiftList();
	}	
	
	
	// для "вкл выкл" амулета
	private static boolean checkAmuletSkill(ArtikulData value){
		// Returns true as soon as the skills map holds any of the listed keys. Without a listed
		// key it falls back to a flag bit. A null artikul or a null skills map gives false.
		if (value != null){
			HashMap<String,Integer> skills = value.skills();
			if(skills == null)
				return false;
			//Подсчитываем все допустимые скилы, если встречается, хотя бы один выходим
			if ((skills.containsKey("")) || (skills.containsKey("ROOM_MONEY_MODP")) || (skills.containsKey("ROOM_MONEY_MOD"))
					|| (skills.containsKey("ROOM_EXP_MOD")) || (skills.containsKey("ROOM_EXP_MODP")) 
					|| (skills.containsKey("DROP_CHANCE")) || (skills.containsKey("ROOM_DROP_CHANCE")) || (skills.containsKey("ENERGY_RESTORE_T_MODP"))|| (skills.containsKey("ENERGY_RESTORE_T_MOD")) || (skills.containsKey("MAGNET_EFFECT"))
					|| (skills.containsKey("ROOM_MONEY_MODP_BASEMENT"))|| (skills.containsKey("ROOM_MONEY_MOD_BASEMENT")) || (skills.containsKey("ROOM_ENL_MOD")) || (skills.containsKey("ROOM_ENL_MODP"))
					|| (skills.containsKey("ROOM_DROP_CHANCE_BASEMENT")) || (skills.containsKey("LIGHT_RESTORE_T_MODP")) || (skills.containsKey("LIGHT_RESTORE_T_MOD"))
					)
				return true;
			else
			{
				// Fallback when no listed skill is present: the answer is bit 0x8000 of the
				// artikul flags.
				return ((value.flags & 0x8000) != 0);
			}
				
			
		}
		return false;
	}	
									 
	public static Collection<InventoryData> getInventoryVector()
	{
		// A live view of the map values, not a copy, so later additions and removals in the map
		// show through it.
		return Collections.synchronizedCollection(_itemsMap.values());
	}

	public static ArrayList<InventoryData> getAmuletVector()
	{
		// Returns the stored list itself, with no floor filtering.
		return _amuletList;
	}
	
	public static ArrayList<InventoryData> getAmuletList()
	{
		
		// Fills the shared buffer. FLOOR_GLOBAL items are always kept; the others are kept only
		// when their floor matches the current map: FLOOR_CELLAR while isOnCellarMap() is true,
		// FLOOR_FIRST otherwise.
		_amuletListTemp.clear();
		for(InventoryData item : _amuletList){
			int floor = item.getArtikul().floorId;
			if(floor == LiquidStorage.FLOOR_GLOBAL){
				_amuletListTemp.add(item);
				continue;
			}
			if(LiquidStorage.isOnCellarMap()){
				if(floor == LiquidStorage.FLOOR_CELLAR){
					_amuletListTemp.add(item);
					continue;
				}
			}
			else{
				if(floor == LiquidStorage.FLOOR_FIRST){
					_amuletListTemp.add(item);
					continue;
				}				
			}
		}
		
		return _amuletListTemp;
	}
	
	public static ArrayList<InventoryData> getTimeArtefactVector()
	{
		// Returns the stored list itself, with no floor filtering.
		return _timeArtefactList;
	}
	
	public static ArrayList<InventoryData> getTimeArtefactList()
	{
		
		// Uses the same floor rule as getAmuletList: FLOOR_GLOBAL always, otherwise FLOOR_CELLAR
		// on the cellar map and FLOOR_FIRST elsewhere.
		_timeArtefactListTemp.clear();
		for(InventoryData item : _timeArtefactList){
			int floor = item.getArtikul().floorId;
			if(floor == LiquidStorage.FLOOR_GLOBAL){
				_timeArtefactListTemp.add(item);
				continue;
			}
			if(LiquidStorage.isOnCellarMap()){
				if(floor == LiquidStorage.FLOOR_CELLAR){
					_timeArtefactListTemp.add(item);
					continue;
				}
			}
			else{
				if(floor == LiquidStorage.FLOOR_FIRST){
					_timeArtefactListTemp.add(item);
					continue;
				}				
			}
		}
		
		return _timeArtefactListTemp;
	}	

	static public InventoryData getItem(int artikulId)
	{
		// Returns null when the artikul is not in the inventory.
		return _itemsMap.get(artikulId);
	}
	
	@Deprecated
	static public InventoryData getItemById(int id)
	{ // В инвентаре артикулы однозначно завязаны на id, так что ни к чему.
		return null;
	}	
	
	static public int getItemCnt(int artikulId)
	{
		InventoryData inv = getItem(artikulId);
		// Returns 0 for an artikul that is not held.
		return  inv != null ? inv.getCnt() : 0;
	}
	
	static public void removeItemByArtikulId(int artikulId)
	{
		// Removes a single unit through fullRemoveArtifact, with flag_skip 0.
		fullRemoveArtifact(artikulId,1,0);
	}
	
	static public boolean removeItem(int artikulId)
	{
		// The artikul must be in the map: inv is dereferenced with no null check.
		InventoryData inv = getItem(artikulId);
		boolean result = false;
		if (inv.artikulId == artikulId)
		{
			ArtikulData _art = inv.getArtikul();
			// Type 36 only triggers a refresh of the amulet list and is not kept in any list here.
			if(_art.typeId == 36){
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
			}
			
			// Проверяем амулет или нет
			if(_art.typeId == 20)
			{
				if(checkAmuletSkill(_art)){
					// Drops the matching entry from _amuletList, recording its title first so
					// AMULET_TIME_OFF handlers can read timedOffAmuletName.
					for (int j=0; j < _amuletList.size(); j++){
						if(_amuletList.get(j).artikulId == artikulId){
							timedOffAmuletName = _amuletList.get(j).getArtikul().title;
							_amuletList.remove(j);
							GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
							GameEvents.dispatchEvent(GameEvents.Events.AMULET_TIME_OFF);
						}
							
					}
				}
			}
			
			if(_art.typeId == 2)
			{
				if(checkAmuletSkill(_art)){
					for (int j=0; j < _timeArtefactList.size(); j++){
						if(_timeArtefactList.get(j).artikulId == artikulId){
							_timeArtefactList.remove(j);
							GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);							
						}							
					}
				}
			}	
			
			// если артефакт является подарком, удаляем его из списка подарков
			if(inv.getArtikul().getGiftType() == GiftStorage.GIFT_TYPE_BAG)
			{
				for (int j=0; j < giftList.size(); j++){
					if(giftList.get(j).artikulId == artikulId){
						giftList.remove(j);
					}							
				}
			}
			
			// setPotOfGoldEnabled gets true only when the BANK_MULTP value is exactly 200, and
			// false for any other value.
			if(_art.skills().containsKey("BANK_MULTP")){
				int val = _art.skills().get("BANK_MULTP").intValue();
				UserSettingsData.UserSettingsStorage.get().setPotOfGoldEnabled(val == 200, false, 0);
			}
			
			// Removes the map entry and its pending new-item count, so the badge refresh below
			// shows the smaller newItems size.
			_itemsMap.remove(artikulId);
			removeCountOfNewItem(artikulId);
			
			result = true;
			updateInventoryBadge();
			// A discounted item leaves _discountsList and has its discount cleared through
			// setDiscounts(_art, false).
			if (_discountsList.contains(inv))
			{
				_discountsList.remove(inv);
				PriceDiscountCommand.setDiscounts(_art, false);
			}
		}
		return result;
	}
	
	static public int getTotalSkillValue(String skillId, int typeId)
	{
		return getTotalSkillValue(skillId, typeId, false);
	}
	
	/**
	 * Sums each item's skill value times its count, over items of the given type (0 means any
	 * type). For example, two items with skill 5 and counts 3 and 1 give 15 + 5 = 20. With
	 * checkGroup, items blocked by a store content group are skipped. An item that throws is
	 * logged and left out of the sum.
	 */
	static public int getTotalSkillValue(String skillId, int typeId, boolean checkGroup)
	{
		int value = 0;
		
		Collection<InventoryData> items = InventoryStorage.getInventoryVector();
		
		for(InventoryData item : items)
		{
			try
			{
				ArtikulData art = item.getArtikul();
				if(checkGroup && art.changeable().blockStoreContentGroup)
				{
				}
				else
				{
					if (typeId == 0 || art.typeId == typeId)
					{
						if ( art.skills().containsKey(skillId))
						{
							value += art.skills().get(skillId) * item.getCnt();
						}
					}
				}
			}
			catch(Exception ex)
			{
				Log.e("InventoryStorage", "cant access item: " + ex.toString());
			}
		}
		
		return value;
	}		
	
	/**
	 * Reads only _amuletList and _timeArtefactList, not the whole map, and sums into a long.
	 */
	static public final long getTotalSkillValueNew(String skillId, int artTypeId)
	{
		long value = 0;
		
		ArtikulData art;
		InventoryData item;
		
		for(Iterator<InventoryData> iterator = _amuletList.iterator(); iterator.hasNext();)
		{
			item = iterator.next();
			art = item.getArtikul();
			// The test comes down to a non-null artikul, a matching type (0 means any type) and
			// the presence of the skill.
			if (art != null && (art == null || artTypeId == 0 || art.typeId == artTypeId
				) && art.skills().containsKey(skillId))
			{
				value += art.skills().get(skillId) * item.getCnt();
			}
		}
		
		for(Iterator<InventoryData> iterator = _timeArtefactList.iterator(); iterator.hasNext();)
		{
			item = iterator.next();
			art = item.getArtikul();
			if (art != null && (art == null || artTypeId == 0 || art.typeId == artTypeId
				) && art.skills().containsKey(skillId))
			{
				value += art.skills().get(skillId) * item.getCnt();
			}
		}
		
		return value;
	}
	
	/**
	 * Every requested key appears in the result, with 0 when no item has it. For example, {A, B}
	 * where one item has A = 2 and count 4 gives A = 8, B = 0.
	 */
	static public HashMap<String, Integer> getTotalSkillValue(HashSet<String> skilles, int typeId)
	{
		HashMap<String, Integer> values = new HashMap<String, Integer>();
		
		for(String skillId : skilles)
		{
			values.put(skillId, 0);
		}
		
		Collection<InventoryData> items = InventoryStorage.getInventoryVector();
		for(InventoryData item : items)
		{
			try
			{
				ArtikulData _art = item.getArtikul();
				if (typeId==0 || _art.typeId == typeId)
				{
					HashMap<String, Integer> art = _art.skills();
					for(String skillId : skilles)
					{
						if (art.containsKey(skillId))
						{
							values.put(skillId, values.get(skillId) + (art.get(skillId) * item.getCnt()));
						}
					}
				}
			}
			catch(Exception ex)
			{
				Log.e("InventoryStorage", "cant access item: " + ex.toString());
			}
		}
		
		return values;	
	}
	
	static public void removeItem(int artikulId,int count)
	{
		// Only lowers the stored count. The entry stays in the map even at zero or below, the
		// derived lists are untouched, and an absent id is ignored.
		InventoryData inv = _itemsMap.get(artikulId);
		if (inv != null)
		{
			inv.changeCnt( - count);
			_itemsMap.put(artikulId, inv);
		}
	}
	
	static public void addItem(int artikulId,int count,boolean skipSetCheck,long time)
	{
		// Wraps the artifact built by Artifact.artifact_create in an "artifacts_add" payload and
		// passes skipSetCheck on to addToInventory.
		HashMap<String,Object> add = new HashMap<String,Object>(); 
		add.put("artifacts_add", Artifact.artifact_create(artikulId, count, time));
		new InventoryCollection(add).addToInventory(skipSetCheck);
	}
	
	static public void addItem(int artikulId,int count,boolean skipSetCheck)
	{
		// Passes -1 as the time.
		addItem(artikulId,count,skipSetCheck,-1l);
	}
	
	static public void addItem(int artikulId,long time)
	{
		// Adds a single unit, with the set check on.
		addItem(artikulId,1,false, time);
	}
	
	/**
	 * Count of not-yet-seen units per artikul. Its size, not the sum of the counts, is what the
	 * badge shows.
	 */
	static private HashMap<Integer,Integer> newItems = new HashMap<Integer,Integer>();  // <ArtikulData.id, number>
	
	static public int getCountOfNewItem(int artikulId)
	{
		if (newItems.containsKey(artikulId))
		{
			// Returns 0 for an artikul with no pending new units.
			return newItems.get(artikulId);
		}
		else
		{
			return 0;
		}	
	}
	
	static public boolean removeCountOfNewItem(int artikulId)
	{
		// Returns whether an entry existed. It does not refresh the badge; callers such as
		// removeItem and removeMarkedNewItems do that.
		if (!newItems.containsKey(artikulId))
		{
			return false;
		}
		newItems.remove(artikulId);
		return true;
	}
	
	/**
	 * Ids marked with addForRemoveFromNewItems wait here until removeMarkedNewItems clears them
	 * together, with one badge refresh.
	 */
	private static Set<Integer> newItemsForRemove = new HashSet<Integer>();
	static public void addForRemoveFromNewItems(int artikulId)
	{
		newItemsForRemove.add(artikulId);
	}
	
	static public void removeMarkedNewItems()
	{
		// Returning early skips the badge refresh when nothing is marked.
		if (newItemsForRemove.isEmpty())
			return;
		for(Integer artikulId : newItemsForRemove)
		{
			removeCountOfNewItem(artikulId);
		}
		newItemsForRemove.clear();
		updateInventoryBadge();
	}
	
	private static void updateInventoryBadge()
	{
		try{
			// The badge is updated only when the map object and its mc exist; any exception is
			// printed and swallowed, so a badge failure never reaches the caller.
			if((GameObjectManager.get().getMapObject() != null) && (GameObjectManager.get().getMapObject().mc != null))
				GameObjectManager.get().getMapObject().mc.setNewInventoryCount(InventoryStorage.newItems.size());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	static public void updateInventory(InventoryData item, Boolean dispatchEvent, Boolean skipSetCheck)
	{
		// cntChange drives every step below, so a zero change does nothing, not even a dispatch of
		// UPDATE_INVENTORY.
		if (item.cntChange == 0) return;
		
		int pickedUpCnt = item.cntChange;
		if (pickedUpCnt != 0)
		{
			
			int artikulId = item.artikulId;
			int cnt = 0;
			// учитываем уже накопленное количество новых предметов
			if (newItems.containsKey(artikulId))
			{
				cnt = newItems.get(artikulId);
			}
			cnt += pickedUpCnt;
			
			if(item.getArtikul().isVisibleOnInventory())
			{
				if (cnt > 0)
					newItems.put(artikulId, cnt);
				else 
				{
					newItems.remove(artikulId);
				}
				updateInventoryBadge();
			}
		}
		 
		ArtikulData art = item.getArtikul();
		//------------Мы щас проверим не имеем ли мы уже такой артикул или нет. Если имеем то это нам надоть так. А если нет - тока тогда будем добовлять.
		InventoryData aliase = _itemsMap.get(item.artikulId);
		// For an existing entry, refreshUserSkills runs before the count changes, so it sees the
		// old count.
		if (aliase != null)
		{
			refreshUserSkills(item);
			
			if (item.cntChange != 0)
			{			
				aliase.changeCnt(item.cntChange);
				// A negative change also shortens the stored time by the same amount, and the new
				// expiry is saved through Artifact.artifact_change_expired_time.
				if (pickedUpCnt < 0){
					aliase.removeTime(Math.abs(pickedUpCnt));
					Artifact.artifact_change_expired_time(item.artikulId, aliase.getExpiredTimeForSave());
				}			
			}
			else 
			{
				_itemsMap.put(item.artikulId, item);
			}
		}
		else
		{
			// A new artikul is stored only on a positive change, and the derived lists are checked
			// only here, when the entry is created, not on later count increases.
			if (item.cntChange > 0)
			{			
				_itemsMap.put(item.artikulId, item);
				// Если это амулет, то добавляем его в список амулетов
				if (art.typeId == 20)
				{
					if(checkAmuletSkill(art))
					{
						_amuletList.add(item);
						GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
					}
				}
				// Для типа 36 с ограниченным сроком только обновляем список амулетов
				if (art.typeId == 36 && item.expire() > 0)
				{
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
				}
				
				// Если это временной артефакт, то добавляем его в список временных артефактов
				if(art.typeId == 2 && item.expire() > 0)
				{
					if(checkAmuletSkill(art)){
						_timeArtefactList.add(item);
						GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
					}
				}
				
				// если артефакт является подарком, добавляем его в список подарков и сортируем список
				if((art.getGiftType() == GiftStorage.GIFT_TYPE_BAG) && (item.getArtikul().getGiftVisible()))
				{
					giftList.add(item);
					sortGiftList();
				}
				
				// Если артефакт со скидкой, то добавляем его в список скидок
				if (art.getStoreDiscountId() != 0){
					_discountsList.add(item);
					// Reapplies all discounts, not just the new one, and dispatches ITEM_BUY.
					refreshDiscount();
				}
				// Runs after the item is in the map, using the new item's count.
				refreshUserSkills(item);
				
			}
		}
		
		// Обновляем ачивки
		if (pickedUpCnt > 0)
		{
			// Achievement and event-goal updates only count gains, never losses.
			if (art.isCollectionItem()) // если это коллекционный предмет
				AchievCommand.checkAchiev(AchievGoalData.GoalTypes.ARTIFACT_TYPE_GET.value, ""+art.typeId,  pickedUpCnt);
			// Обновление целей событий
			UserEventGoalData.UserEventGoalStorage.get().updateGoal("ARTIKUL", art.id.intValue(), pickedUpCnt);
		}
		
		if (dispatchEvent)
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_INVENTORY);

		// update set availability
		// проверяем принадлежность артикула к какому-либо сету
		if(art != null)
		{
			// Artikuls with a nonzero setId are checked for set availability unless skipSetCheck
			// is true.
			if(art.setId != 0 && skipSetCheck == false)
			{
				com.elravo.mmandroid.data.SetStorage.checkSetBecomeAvail(item);
			}
		}
	}
	
	public static void refreshUserSkills(InventoryData item)
	{
		//--------Добавляем скиллы артикула пользователю.
		ArtikulData art = item.getArtikul();

		// Collects the six restore-time skills that have nonzero values into a "skill_new" list.
		// For example, skills {ENERGY_RESTORE_T_MOD: 10} give one
		// SkillData("ENERGY_RESTORE_T_MOD", 10, 0).
		HashMap<String, Object> new_skills = new HashMap<String, Object>();
		Integer ENERGY_RESTORE_T_MOD;
		Integer ENERGY_RESTORE_T_MODP;
		Integer ENDURANCE_RESTORE_T_MOD;
		Integer ENDURANCE_RESTORE_T_MODP;
		Integer LIGHT_RESTORE_T_MOD;
		Integer LIGHT_RESTORE_T_MODP;
		ENERGY_RESTORE_T_MOD = art.skills().get("ENERGY_RESTORE_T_MOD") != null ? art.skills().get("ENERGY_RESTORE_T_MOD") : 0;
		ENERGY_RESTORE_T_MODP = art.skills().get("ENERGY_RESTORE_T_MODP") != null ? art.skills().get("ENERGY_RESTORE_T_MODP") : 0;
		ENDURANCE_RESTORE_T_MOD = art.skills().get("ENDURANCE_RESTORE_T_MOD") != null ? art.skills().get("ENDURANCE_RESTORE_T_MOD") : 0;
		ENDURANCE_RESTORE_T_MODP = art.skills().get("ENDURANCE_RESTORE_T_MODP") != null ? art.skills().get("ENDURANCE_RESTORE_T_MODP") : 0;
		LIGHT_RESTORE_T_MOD = art.skills().get("LIGHT_RESTORE_T_MOD") != null ? art.skills().get("LIGHT_RESTORE_T_MOD") : 0;
		LIGHT_RESTORE_T_MODP = art.skills().get("LIGHT_RESTORE_T_MODP") != null ? art.skills().get("LIGHT_RESTORE_T_MODP") : 0;

		if (ENERGY_RESTORE_T_MOD!=0 || ENERGY_RESTORE_T_MODP!=0 || ENDURANCE_RESTORE_T_MOD!=0 || ENDURANCE_RESTORE_T_MODP!=0 || LIGHT_RESTORE_T_MOD!=0 || LIGHT_RESTORE_T_MODP!=0)
		{
			ArrayList<LevelUpCommand.SkillData> skillsArray = new ArrayList<LevelUpCommand.SkillData>();
			new_skills.put("skill_new", skillsArray);
			if (ENERGY_RESTORE_T_MOD!=0)
			{
				skillsArray.add(new LevelUpCommand.SkillData("ENERGY_RESTORE_T_MOD", ENERGY_RESTORE_T_MOD, 0));
			}
			if (ENERGY_RESTORE_T_MODP!=0)
			{
				skillsArray.add(new LevelUpCommand.SkillData("ENERGY_RESTORE_T_MODP", ENERGY_RESTORE_T_MODP, 0));
			}
			if (ENDURANCE_RESTORE_T_MOD!=0)
			{
				skillsArray.add(new LevelUpCommand.SkillData("ENDURANCE_RESTORE_T_MOD", ENDURANCE_RESTORE_T_MOD, 0));
			}
			if (ENDURANCE_RESTORE_T_MODP!=0)
			{
				skillsArray.add(new LevelUpCommand.SkillData("ENDURANCE_RESTORE_T_MODP", ENDURANCE_RESTORE_T_MODP, 0));
			}
			if (LIGHT_RESTORE_T_MOD!=0)
			{
				skillsArray.add(new LevelUpCommand.SkillData("LIGHT_RESTORE_T_MOD", LIGHT_RESTORE_T_MOD, 0));
			}
			if (LIGHT_RESTORE_T_MODP!=0)
			{
				skillsArray.add(new LevelUpCommand.SkillData("LIGHT_RESTORE_T_MODP", LIGHT_RESTORE_T_MODP, 0));
			}
		}
		// Always called, with an empty map when none of the six skills is nonzero.
		UserStorage.updateParamsFromSkill(new_skills);


		Log.d("SKILLS|refreshUserSkills", "item.id="+ art.id +" count="+item.getCnt());
		// Saves at most one skill for a held item: DROP_CHANCE when present, and IMP_KILL_CHANCE
		// only when DROP_CHANCE is absent.
		if(item.getCnt() > 0)
		{
			if(art.skills().get("DROP_CHANCE") != null)
			{

				Log.d("SKILLS|","Add skill=DROP_CHANCE value="+art.skills().get("DROP_CHANCE"));
				UserSkillData.UserSkillStorage.get().saveSkill("DROP_CHANCE", art.skills().get("DROP_CHANCE"));
			}
			else if(art.skills().get("IMP_KILL_CHANCE") != null)
			{

				Log.d("SKILLS|","Add skill=IMP_KILL_CHANCE value="+art.skills().get("IMP_KILL_CHANCE"));
				UserSkillData.UserSkillStorage.get().saveSkill("IMP_KILL_CHANCE", art.skills().get("IMP_KILL_CHANCE"));
			}
		}
	}
	
	/// Проверка на совпадение групп бонов (возвращает артикул, чью группу бонов мы нашли среди переданной группы)
	static public InventoryData checkBonusGroup(ArtikulData testArt)
	{
		// Returns the first item, in the map's iteration order, whose bonus groups share an
		// element with testArt's, matched by equals. Only items with nonempty skills or type 20
		// are considered. Returns null when testArt has no bonus groups or nothing matches.
		Collection<ArtifactBonusGroupItemsData> tbg = testArt.bonusGroups();
		
		if (tbg == null || tbg.size() == 0)
		{
			return null;
		}
		
		Collection<InventoryData> items = getInventoryVector();
		for(InventoryData data : items)
		{
			ArtikulData _art = data.getArtikul();
			Collection<ArtifactBonusGroupItemsData> abg = _art.bonusGroups();
			if(abg != null && abg.size() != 0 && (_art.skills().size() != 0 || _art.typeId == 20))
			{
				for(ArtifactBonusGroupItemsData bg : tbg)
				{
					if(abg.contains(bg))
					{
						return data;
					}
				}
			}
		}
		
		return null;
	}
	
	static public Collection<InventoryData> getNotExpireItems()
	{
		ArrayList<InventoryData> list = new ArrayList<InventoryData>();
		long currTime = MiscFuncs.getSystemTime();
		Collection<InventoryData> items = getInventoryVector();
		for (InventoryData data :items)
		{
			// Keeps items with no expiry (0) and items not yet past it. With now = 1000, an expiry
			// of 1000 is kept and 999 is dropped. The result is a new list.
			if (data.timeExpire == 0 || data.timeExpire - currTime >= 0)
			{
				list.add(data);
			}
		}
		return list;
	}

	public static void fullRemoveArtifact(int artikulId, int cnt, int flag_skip)
	{
		HashMap<String,Object> delart = new HashMap<String,Object>();
		delart.put("artifacts_del", Artifact.artifact_remove(artikulId,cnt, flag_skip));
		// Nothing is sent when artifact_remove returns null. Otherwise the payload goes to
		// addToInventory with true, the value addItem passes as skipSetCheck.
		if (delart.get("artifacts_del") != null)
		{
			new InventoryCollection(delart).addToInventory(true);
		}
	}
}
