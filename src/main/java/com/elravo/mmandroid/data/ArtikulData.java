/*
 * Holds one artikul record read from a NodeCursor row. Catalog fields are set once in the
 * constructor. Per-id mutable state (discount, group, skills and cached gift states) lives in
 * ArtikulStorage and is reached through changeable(). Prices resolve in layers: a sale price
 * first, then a discounted price, then the base price. Type and flag predicates compare typeId, or
 * bit-test flags, against ArtikulStorage constants. isGiftable runs the gift checks in a fixed
 * order against the gift, user, friend and inventory storages and returns the first failing status
 * code.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.dataex.ArtifactBonusGroupItemsData;
import com.elravo.mmandroid.dataex.NodeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ArtikulData extends AbstractDatas.IntKeyNativeStorageData implements Comparable<ArtikulData> {
	public int repForSave;
	public int repForSend;

	// Стикеры под иконкой их отображающие
	public int stickers = 0;
	
	// предмет впервые поступил в игру "New"
	public static final int STICKER_NEW = 1;
	
	/**
	 * Sticker values are distinct powers of two, so the stickers field can hold several at once;
	 * for example, 2 | 8 = 10 marks both HOT and BEST_BUY.
	 */
	public static final int STICKER_HOT = 2;
	
	public static final int STICKER_HIT = 4;
	
	public static final int STICKER_BEST_BUY = 8;

	// предмет пользуется популярностью, добавленый игроками в друзья
	public static final int STICKER_FRIENDS_BUY = 16;
		
	public String title = "";
	public String description = "";
	public String fileName = "";
	public String iconName = "";

	// Для замка
	public String substrateCode = "";
	public String roomNeedIcon = "";

	// Лимит покупки в магазине
	public int artikulLimitBuy = 0;

	public int typeId;

	// Set_id из базы
	public int setId;
	
	// Сквозная акция
	public int actionBonusId;

	public int limitGroup;

	// Set_sort из базы
	public int setSort;
	public int setCnt;

	// Флаги arrtikula из базы
	public int flags;
	public int storeExpire;

	// Необходимый уровень игрока для покупки артикула
	public int levelMin;
	// Необходимый уровень игрока для покупки артикула
	public int levelMax;
	// Необходимое количество друзей для покупки артикула
	public int friends;
	/**
	 * This is the base price, read through getPrice, or through getPriceWithDiscount, which
	 * substitutes a discount when one is set.
	 */
	private int price;
	public int priceSale;
	// Тип валюты артикула, 1 - Энергия, 2 - Кристаллы, 3 - Лампа, 4 - цветок, 5 - ept
	public int priceType;
	public int priceOpen;
	public int pktCnt;
	public int pktArtikulId;
	public int giftPrice;
	public int giftPriceType;
	public int giftCount;
	// Необходимый уровень замка для отпраки подарка
	public int giftLevel;
	public int enlightMinGiftLevel;
	public int enlightMaxGiftLevel;
	// Необходимое количество друзей для отправки подарка
	public int giftFriends;
	public int giftPriceOpen;
	public int giftGroupId;
	public int miniStoreEnergyMin;
	public int miniStoreEnergyMax;
	public int dailyUseMax;
	// Время на которое можно положить постоянный артикул, на текущий момент на склад по подписке
	public long validity;
	public int cnt;
	
	public String actionLockArtikulsData;

	// Рейтинг в магазине
	public int storeSort;

	public int floorId;

	public ArtikulData() {
	}
	/**
	 * Each column maps onto one field. The picture and icon names have .swf rewritten to .png, so
	 * "chair.swf" becomes "chair.png".
	 */
	public ArtikulData(NodeCursor data) {
		this.id = data.getInt("id");
		this.title = data.getString("title");
		this.description = data.getString("description");
		this.fileName = data.getString("picture").replaceAll(".swf", ".png");
		this.iconName=  data.getString("icon").replaceAll(".swf", ".png");
		this.typeId = data.getInt("type_id");
		this.setId = data.getInt("set_id");
		this.actionBonusId = data.getInt("action_bonus_id");
		this.limitGroup = data.getInt("limit_group");
		this.setSort = data.getInt("set_sort");
		this.setCnt = data.getInt("set_count");
		this.flags = data.getInt("flags");
		this.storeExpire = data.getInt("store_expire");
		this.levelMin = data.getInt("level_min");
		this.levelMax = data.getInt("level_max");
		this.friends = data.getInt("friends");
		this.price = data.getInt("price");
		this.priceSale = data.getInt("price_sale");
		this.priceType = data.getInt("price_type");
		this.priceOpen = data.getInt("price_open");
		this.pktCnt = data.getInt("pkt_cnt");
		this.pktArtikulId = data.getInt("pkt_artikul_id");
		this.giftPrice = data.getInt("gift_price");
		this.giftPriceType = data.getInt("gift_price_type");
		this.giftCount = data.getInt("gift_count");
		this.giftLevel = data.getInt("gift_level");
		this.enlightMinGiftLevel= data.getInt("gift_enlightenment_min");
		this.enlightMaxGiftLevel= data.getInt("gift_enlightenment_max");
		this.giftFriends = data.getInt("gift_friends");
		this.giftPriceOpen = data.getInt("gift_price_open");
		this.giftGroupId = data.getInt("gift_group_id");
		this.miniStoreEnergyMin = data.getInt("mini_store_min_energy");
		this.miniStoreEnergyMax = data.getInt("mini_store_max_energy");
		this.dailyUseMax = data.getInt("daily_use_max");
		this.artikulLimitBuy = data.getInt("artikul_limit_buy");
		// Id 14184 ignores the validity column and always gets 60*7 = 420.
		this.validity = this.id==14184?60*7:data.getLong("validity");
		this.cnt = data.getInt("cnt");
		this.actionLockArtikulsData = data.getString("action_lock_artikuls");
		
		// A store_sort of 0 becomes Integer.MAX_VALUE, so in an ascending sort by storeSort every
		// unranked item lands after the ranked ones.
		int sort = data.getInt("store_sort");
		if(sort == 0) 
			sort = Integer.MAX_VALUE;
		this.storeSort = sort;
		this.substrateCode = data.getString("substrate_code");
		this.roomNeedIcon = data.getString("room_need_icon");
		this.stickers = data.getInt("stickers");
		// These two values are written into the shared changeable record for this id, not into
		// this object, so every ArtikulData with the same id sees them.
		this.changeable().store_discount_id = data.getInt("store_discount_id");
		this.changeable().groupId = data.getInt("group_id");
		this.floorId = data.getInt("floor_id");
	}

	public boolean isCellar() {
		return floorId == LiquidStorage.FLOOR_CELLAR;
	}

	public boolean isGemsType() {
		return this.priceType == 2;
	}

	public int getStoreDiscountId() {
		return this.changeable().store_discount_id;
	}

	public boolean hasDiscount() {
		// A priceWithDiscount of 0 means there is no discount.
		return this.changeable().priceWithDiscount != 0;
	}

	public int getPriceWithDiscount() {
		// For example, price 100 with priceWithDiscount 80 gives 80, and with 0 it gives 100.
		return this.changeable().priceWithDiscount == 0
			? this.price
			: this.changeable().priceWithDiscount;
	}

	public int getPrice() {
		return this.price;
	}

	@Override
	public int compareTo(ArtikulData otherArtikulData) {
		// Orders by setSort alone, so two items with equal setSort compare as 0 whatever their
		// ids.
		return this.setSort > otherArtikulData.setSort ? 1 : (this.setSort < otherArtikulData.setSort ? -1 : 0);
	}


	public String getFullFileName(){		
		// An empty fileName yields "" rather than a bare directory path.
		if(this.fileName.length() == 0)
			return "";
		return "gfx/images/data/artifacts/"+this.fileName;
	}

	/**
	 * The checks go in order of precedence. A positive giftPrice makes it a money gift; failing
	 * that, the free-gift flag makes it free; failing that, the gift flag makes it a bag gift;
	 * with none of them it returns 0. Compliments get their own money and free codes, but the bag
	 * branch does not separate them.
	 */
	public int getGiftType(){
		if(this.giftPrice > 0)
		{
			if(this.typeId == ArtikulStorage.ARTIFACT_TYPE_COMPLIMENT)
				return GiftStorage.COMPLIMENT_TYPE_MONEY;
			else
				return GiftStorage.GIFT_TYPE_MONEY;
		}
		
		if((this.flags & ArtikulStorage.ARTIFACT_FLAG_FREE_GIFT) != 0)
		{
			if(this.typeId == ArtikulStorage.ARTIFACT_TYPE_COMPLIMENT)
				return GiftStorage.COMPLIMENT_TYPE_FREE;
			else
				return GiftStorage.GIFT_TYPE_FREE;
		}
		else if((this.flags & ArtikulStorage.ARTIFACT_FLAG_GIFT) != 0)
			return GiftStorage.GIFT_TYPE_BAG;
		return 0;
	}

	public boolean getGiftVisible()
	{
		// The gift is visible when bit 16 of flags is clear; for example, flags 65536 gives false.
		return (this.flags & (1 << 16)) == 0;
	}

	// Подарок с проверкой на то, что можно или нельзя
	public int isGiftable(UserSocialInfoData friend, boolean checkLimitFreeGift){
		int giftTypeState = getGiftType();
		if(giftTypeState == 0)
			return TYPE_IS_NOT_GIFT;
		// Free-gift limits apply only when requested and only to GIFT_TYPE_FREE, so free
		// compliments skip them.
		if(checkLimitFreeGift && giftTypeState == GiftStorage.GIFT_TYPE_FREE){
			if (GiftStorage.freeGiftsSentToday(0) >= SettingStorage.giftFreeCount)
				return LIMIT_GIFTS_REACHED;	// Отарваил лимит бесплатных подарков
			// A giftCount of 0 means there is no per-artikul cap.
			if(this.giftCount!=0 && GiftStorage.freeGiftsSentToday(this.id)>=this.giftCount)
				return ARTIKUL_LIMIT_GIFTS_REACHED;	// Лимит на артикул
			if (FriendStorage.getNumFriendsCanReceiveFreeGift() == 0)
				return NO_FRIENDS;	// Нет друзей со спринтом
			// Eggs skip the once-per-friend-per-day check, and so does a null friend.
			if(!this.isEgg() && friend!=null && friend.receivedFreeGiftToday!=0) 
				return ALREADY_PRESENTED;	// Подарок уже дарился сегодня
		}
		
		// Unlocked artikuls bypass the level, enlightenment and friend-count requirements.
		if(!GiftStorage.isUnlocked(this.id)){
			if (this.giftLevel > UserStorage.getLevel())
				return UNAVAILABLE_LEVEL;	// не хватает уровня
	
			if (this.enlightMinGiftLevel > UserStorage.getLevelManager().getEnlightLevel())
				return UNAVAILABLE_LEVEL_ENLIGHT_MIN;	// нужен другой уровень просноения - минимальный
			// An enlightMaxGiftLevel of 0 means no upper bound; for example, a maximum of 3 with
			// player level 5 fails here.
			if (this.enlightMaxGiftLevel > 0 && this.enlightMaxGiftLevel < UserStorage.getLevelManager().getEnlightLevel())
				return UNAVAILABLE_LEVEL_ENLIGHT_MAX;	// нужен другой уровень просноения - максимальный
			if(this.giftFriends>FriendStorage.getNumFriends())
				return UNAVAILABLE_FRIENDS;	// не хватает друзей
		}
		
		if(giftTypeState==GiftStorage.GIFT_TYPE_BAG&&InventoryStorage.getItemCnt(this.id)==0) 
			return NOT_AVAILABLE_ARTEFACT_INVENT;	// Нет артикула в инвентаре
		if(giftTypeState==GiftStorage.GIFT_TYPE_BAG&&GiftStorage.bagGiftsSentToday()>=SettingStorage.giftBagCount) 
			return NOT_AVAILABLE_ARTEFACT_GIFTS_COUNT;	// Отправлено много подарков
		// This check comes last, so a null friend still reports any earlier failure first.
		if(friend==null) 
			return NOT_YOUR_FRIEND;	// Вы не друзья
		
		return GIFTS_AVAILABLE;	// Можно дарить
	}
	/**
	 * Both variants are cached with a null friend. A state that passes every other check is
	 * therefore stored as NOT_YOUR_FRIEND, and any earlier code shows which check blocks the gift.
	 */
	public void recalcGiftStates() {
		
		this.changeable().giftTypeState = this.getGiftType();
		this.changeable().giftableStateLimit = this.isGiftable(null, true);
		this.changeable().giftableStateNoLimit = this.isGiftable(null, false);
	}

	/**
	 * Returns null when the skill is absent. The typed getters below differ: they unbox the map
	 * value and throw NullPointerException for a missing key.
	 */
	public Integer getSkillValue(String skInternalName) {
		if (skills().containsKey(skInternalName)) {
			return skills().get(skInternalName);
		}
		else {
			return null;
		}
	}

	public int getPriceBuy() {
		// For example, priceSale 50 wins over any discount, while priceSale 0 falls back to the
		// discounted or base price.
		return this.priceSale > 0 ? this.priceSale : getPriceWithDiscount();
	}

	public boolean isInvisibleType() {
		return typeId == ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM;
	}

	public boolean isArtifactBuy() {
		// Needs flag bit 0x10 set, a positive buy price, and a store content group that is not
		// blocked.
		return ((flags & 0x10) != 0) && (getPriceBuy() > 0) && !this.changeable().blockStoreContentGroup;
	}

	public boolean isOnlyOneCopy() {
		return (flags & ArtikulStorage.ARTIFACT_FLAG_ONLY_ONE_COPY) != 0;
	}

	public boolean isEgg() {
		return (flags & ArtikulStorage.ARTIFACT_FLAG_EGG) != 0;
	}

	public boolean isRealChest() {
		return typeId == ArtikulStorage.ARTIFACT_TYPE_REAL_CHEST;
	}

	public boolean isChest() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_CHEST || this.typeId == ArtikulStorage.ARTIFACT_TYPE_CHEST_BANK;
	}

	public boolean isChestKey() {
		return skills().containsKey("REAL_KEY");
	}

	/**
	 * Call this only when isChestKey is true; otherwise a null id is passed to getArtikul.
	 */
	public ArtikulData getChestKeyRealKey() {
		return ArtikulStorage.getArtikul(skills().get("REAL_KEY"));
	}

	/**
	 * Throws NullPointerException if REAL_KEY_COUNT is missing, since the Integer is unboxed.
	 */
	public int getChestKeyRealKeyCount() {
		return skills().get("REAL_KEY_COUNT");
	}

	public boolean isMonsterCall() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_MONSTER_CALL && skills().containsKey("MONSTER_ID");
	}

	/**
	 * Guard this with isMonsterCall. That check does not cover MONSTER_QUANTITY, so
	 * getMonsterCallCount can still unbox null.
	 */
	public int getMonsterCallId() {
		return skills().get("MONSTER_ID");
	}

	public int getMonsterCallCount() {
		return skills().get("MONSTER_QUANTITY");
	}

	public boolean isEnergetic() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC;
	}

	public boolean isEnergeticForStrength() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_STRENGTH;
	}

	public boolean isLampGenie() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_GENIE_LAMP;
	}

	public boolean isWonderFlower() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_CVETIK_SEMICVETIK;
	}

	public boolean isImpAction() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_IMP;
	}

	public boolean isCollectionItem() {
		return this.typeId == ArtikulStorage.ARTIFACT_TYPE_COLLECTION_ITEM;
	}
	
	public Collection<ArtifactBonusGroupItemsData> bonusGroups() {
		return ArtifactBonusGroupItemsData.ArtifactBonusGroupItemsStorage.get().listByIndex(this.id);
	}

	/**
	 * Splits on commas, trims each entry and skips blank ones, so "12, ,34" gives [12, 34]. A
	 * non-numeric entry throws NumberFormatException.
	 */
	public ArrayList<Integer> actionLockArtikuls() {
		ArrayList<Integer> res = new ArrayList<Integer>();
		String[] actionLockIds = this.actionLockArtikulsData.split(",");
		for (String item : actionLockIds) {
			if (item.trim().length() == 0)
			{
				continue;
			}
			res.add(Integer.parseInt(item.trim()));
		}
		return res;
	}

	public ArrayList<ArtifactArtikulActionData> actions() {
		return (ArrayList<ArtifactArtikulActionData>)ArtifactArtikulActionData.ArtifactArtikulActionsStorage.get().listByIndex(this.id);
	}

	/**
	 * Looked up in ArtikulStorage by id on each call, so this state is shared by every instance
	 * with that id.
	 */
	public ArtikulStorage.ArtikulChangeableFields changeable() {
		return ArtikulStorage.get().getChangeables(this.id);
	}

	public HashMap<String, Integer> skills() {
		return this.changeable().skills;
	}

	public boolean isGiftableArtikul(){
		return (flags & ArtikulStorage.ARTIFACT_FLAG_GIFT)!=0 || (flags & ArtikulStorage.ARTIFACT_FLAG_FREE_GIFT) != 0 || giftPrice != 0;
	}

	/**
	 * Equal ids decide equality. Different ids fall back to super.equals, and any argument that is
	 * not an ArtikulData, null included, gives false.
	 */
	@Override
	public boolean equals(Object artikulData) 
	{
		boolean res = false;
		if(artikulData instanceof ArtikulData)
		{
			ArtikulData data = (ArtikulData)artikulData;
			if(data.id.intValue() == this.id.intValue())
				return true;
			else
				return super.equals(artikulData);
		}
		return res;
	}
	
	/**
	 * Parses the whole actionLockArtikulsData string as one integer, so "57" gives 57. A list such
	 * as "5,6" fails to parse, prints the stack trace and gives 0.
	 */
	public int getLockEventId() {
		int lockEventId = 0;
		if (actionLockArtikulsData != null && ! actionLockArtikulsData.isEmpty()) {
			try {
				lockEventId =  Integer.parseInt(actionLockArtikulsData);
			} catch (Exception e) {e.printStackTrace();}
		}
		return lockEventId;
	}
		
	/**
	 * The artikul is available unless a known event reports otherwise; an id of 0, or an event
	 * missing from storage, counts as available.
	 */
	public boolean isLockEventAvailable() {
		boolean available = true;
		int eventId = getLockEventId();
		
		if (eventId != 0) {
			EventMessageData eventMessageData = EventMessageData.EventMessageStorage.getEvent(eventId);
			if (eventMessageData != null) {
				available = eventMessageData.getIsAvail();
			}
		}
		return available;
	}

	public boolean isVisibleOnInventory() {
		// Invisible-type items and collection items are hidden from the inventory.
		return ! (isInvisibleType() || isCollectionItem());
	}

	/**
	 * These are the codes isGiftable returns. They run from 0 to 12 with no gaps, and only
	 * GIFTS_AVAILABLE (0) means the gift may be sent.
	 */
	public static final int TYPE_IS_NOT_GIFT			= 8;
	// Можно дарить
	public static final int GIFTS_AVAILABLE             = 0;
	// Отарваил лимит бесплатных подарков
	public static final int LIMIT_GIFTS_REACHED         = 1;
	// Нет друзей со спринтом
	public static final int NO_FRIENDS                  = 2;
	// не хватает друзей
	public static final int UNAVAILABLE_FRIENDS         = 3;
	// не хватает уровня
	public static final int UNAVAILABLE_LEVEL           = 4;
	// Нет артикула в инвентаре
	public static final int NOT_AVAILABLE_ARTEFACT_INVENT     = 5;
	// Отправлено много подарков
	public static final int NOT_AVAILABLE_ARTEFACT_GIFTS_COUNT     = 6;
	// Подарок уже дарился сегодня
	public static final int ALREADY_PRESENTED           = 7;
	// Лимит на артикул
	public static final int ARTIKUL_LIMIT_GIFTS_REACHED = 9;
	//К сожалению, у вас нет такого друга
	public static final int NOT_YOUR_FRIEND             = 10;
	//нужен другой уровень просноения
	public static final int UNAVAILABLE_LEVEL_ENLIGHT_MIN  = 11;
	//нужен другой уровень просноения
	public static final int UNAVAILABLE_LEVEL_ENLIGHT_MAX  = 12;
}
