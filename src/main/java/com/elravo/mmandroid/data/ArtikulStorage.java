/*
 * Keeps the artikul catalogue in an int-keyed native storage and adds static lookups and mutable
 * per-artikul state. fillData builds each ArtikulData from a cursor node. While doing so it raises
 * hasNewItems and collects antiphenomenon ids. postInit then walks all() to apply content-group
 * blocks, recompute gift states, bucket invisible-type artikuls by groupId and copy skill rows
 * into the changeable fields. The static helpers go through the instance the constructor
 * registers, so an ArtikulStorage must be built first.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractNativeIntKeyStorage;
import com.elravo.mmandroid.dataex.ArtifactArtikulSkillsData;
import com.elravo.mmandroid.dataex.ArtifactTypeData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.mhnative.NativeCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ArtikulStorage extends AbstractNativeIntKeyStorage<ArtikulData> implements IStorages {
    //@ARTIFACT_TYPE_ID
    public static final int ARTIFACT_TYPE_COLLECTION_ITEM = 1;
    public static final int ARTIFACT_TYPE_COLLECTION_BONUS = 2;
    public static final int ARTIFACT_TYPE_ARTIFACT = 3;
    public static final int ARTIFACT_TYPE_BONUS = 4;
    public static final int ARTIFACT_TYPE_CHEST = 5;
    public static final int ARTIFACT_TYPE_BONSAI = 6;
    public static final int ARTIFACT_TYPE_ENERGETIC = 7;
    public static final int ARTIFACT_TYPE_BONSAI_FERTILIZER = 8;
    public static final int ARTIFACT_TYPE_BONSAI_POT = 9;
    public static final int ARTIFACT_TYPE_BONSAI_IMPROVEMENT = 10;
    public static final int ARTIFACT_TYPE_BONSAI_FRUIT = 11;
    public static final int ARTIFACT_TYPE_AMULET = 12;
    public static final int ARTIFACT_TYPE_COLLECTION_REQUISITE = 13;
    public static final int ARTIFACT_TYPE_KEY = 14;
    public static final int ARTIFACT_TYPE_DIFFERENT = 16;
    public static final int ARTIFACT_TYPE_ANTIFENOMEN = 17;
    public static final int ARTIFACT_TYPE_COLLECTION_BONUS_INV = 18;
    public static final int ARTIFACT_TYPE_ENERGETIC_FRIEND = 19;
    public static final int ARTIFACT_TYPE_UNVISIBLE_ITEM = 20;
    public static final int ARTIFACT_TYPE_EVENT_ITEM = 21;
    public static final int ARTIFACT_TYPE_ENERGETIC_DAILY = 22;
    public static final int ARTIFACT_TYPE_ROOM_REQUISITE = 23;
    public static final int ARTIFACT_TYPE_COMPLIMENT = 24;
    public static final int ARTIFACT_TYPE_ENERGETIC_STRENGTH = 27;
    public static final int ARTIFACT_TYPE_WEAPON = 28;
    public static final int ARTIFACT_TYPE_ACTION_COLLECTION_ITEM = 29;
    public static final int ARTIFACT_TYPE_ACTION_CHEST = 30;
    public static final int ARTIFACT_TYPE_ACTION_PHENOMEN_APPLY = 32;
    public static final int ARTIFACT_TYPE_CHEST_BANK = 40;
    public static final int ARTIFACT_TYPE_IMP = 39;
    public static final int ARTIFACT_TYPE_CVETIK_SEMICVETIK = 38;
    public static final int ARTIFACT_TYPE_GENIE_LAMP = 37;
    public static final int ARTIFACT_TYPE_REAL_CHEST = 36;
    public static final int ARTIFACT_TYPE_MONSTER_CALL = 42;

    //@ARTIFACT_SKILL
    public static final String SKILL_BUY_ARTIKUL_ADD = "BUY_ARTIKUL_ADD";
    public static final String SKILL_BUY_QUEST_NEED = "BUY_QUEST_NEED";
    public static final String SKILL_BUY_ARTIKUL_NEED = "BUY_ARTIKUL_NEED";
    public static final String SKILL_BANK_MULTP = "BANK_MULTP";

    //@ARTIFACT_MONEY_TYPE
    public static final int ARTIFACT_MONEY_TYPE_GAME = 1;
    public static final int ARTIFACT_MONEY_TYPE_REAL = 2;
    public static final int ARTIFACT_MONEY_TYPE_GAME_SEREBRO = 3;

    //@ARTIFACT_FLAG
    public static final int ARTIFACT_FLAG_GIFT = 1 << 0;
    public static final int ARTIFACT_FLAG_FREE_GIFT = 1 << 1;
    public static final int ARTIFACT_FLAG_HIDDEN = 1 << 2;
    public static final int ARTIFACT_FLAG_NOGIVE = 1 << 3;
    public static final int ARTIFACT_FLAG_STORE = 1 << 4;
    public static final int ARTIFACT_FLAG_STORE_SALE = 1 << 5;
    public static final int ARTIFACT_FLAG_STORE_NEW = 1 << 6;
    public static final int ARTIFACT_FLAG_STORE_SPECIAL = 1 << 7;
    public static final int ARTIFACT_FLAG_STORE_ADMIN = 1 << 8;
    public static final int ARTIFACT_FLAG_STORE_MINI = 1 << 10;
    public static final int ARTIFACT_FLAG_AD = 1 << 11;
    public static final int ARTIFACT_FLAG_WALL_POST_LIMIT1 = 1 << 14;
    public static final int ARTIFACT_FLAG_RIGHTSIDE_ICON = 1 << 15;
    public static final int ARTIFACT_FLAG_GIFT_UNSEEN = 1 << 16;
    public static final int ARTIFACT_FLAG_GIFT_RND = 1 << 12;
    public static final int ARTIFACT_FLAG_GIFT_RND_NEW = 1 << 13;

    public static final int ARTIFACT_FLAG_STORE_INVISIBLE = 1 << 20;
    //Invisible Gift
    public static final int ARTIFACT_FLAG_GIFT_INVISIBLE = 1 << 19;
    public static final int ARTIFACT_FLAG_ONLY_ONE_COPY = 1 << 22;
    public static final int ARTIFACT_FLAG_ASK = 1 << 17;
    public static final int ARTIFACT_FLAG_EGG = 1 << 18;

    //@INDEX
    public static final int INDEX_SET_ID = 0;
    public static final int INDEX_STORE = 1;
    public static final int INDEX_MINISTORE = 2;
    public static final int INDEX_TYPE_ID = 3;

    public static final String BASE_ICON_PATH = "gfx/images/data/artifacts/icons/";
    public static final String BASE_IMAGE_PATH = "gfx/images/data/artifacts/";
    public static final String BASE_AVATAR_PATH="gfx/images/data/avatars/";
    public static ArtifactTypeData.ArtifactTypeStorage artikulTypes = ArtifactTypeData.ArtifactTypeStorage.get();
    private static ArrayList<Integer> _antifenomenList = new ArrayList<Integer>();
    /**
     * Mutable per-artikul fields, created on demand by getChangeables; the map is static, so it is
     * shared by every ArtikulStorage instance.
     */
    private static HashMap<Integer, ArtikulChangeableFields> changeables = new HashMap<Integer, ArtikulChangeableFields>();
    public static final Set<Integer> REAL_CHESTS = new HashSet(Arrays.asList(new Integer[]{10197,10203,10204}));

    /**
     * Set by fillData when an artikul carries both STORE_SPECIAL and STORE_NEW; nothing here
     * clears it.
     */
    public static boolean hasNewItems = false;

    /**
     * Holds the last constructed storage; get() returns null until the constructor has run.
     */
    private static ArtikulStorage _instance = null;

    public static ArtikulStorage get() {
        return _instance;
    }

    public static ArtikulData getArtikul(int id) {
        return get().getData(id);
    }

    /**
     * Returns null for id 0. Otherwise it returns a list, empty when nothing matches, with one
     * RoomNeedData per antiphenomenon artikul whose PHENOMENON skill equals artikulId. Only ids
     * already seen by fillData are checked.
     */
    public static ArrayList<RoomNeedData> getAntifenomenArtikulNeedData(int artikulId) {
        ArrayList<RoomNeedData> result = null;
        if (artikulId == 0) {
            result = null;
        } else {
            result = new ArrayList<RoomNeedData>();
            for (Integer aid : _antifenomenList) {
                ArtikulData artikul = ArtikulStorage.get().getData(aid);
                // Example: for artikulId 500, an antiphenomenon with PHENOMENON 500 is added,
                // while one with 501 is skipped.
                if (artikul.skills().get("PHENOMENON") == artikulId) {
                    result.add(new RoomNeedData("", artikul.id, 0));
                }
            }
        }
        return result;
    }

    public static boolean isAntiPhenomenon(ArtikulData artData) {
        return _antifenomenList.contains(artData.id);
    }

    public static ArrayList<Integer> artikulsInSets(int setId) {
        return artikulsInSets( Arrays.asList(new Integer[]{setId}));
    }

    /**
     * Returns the set ids in the first index, the HashedIntIndex keyed by setId; the raw cast lets
     * its key set be returned as Collection<Integer>.
     */
    public Collection<Integer> setKeySet() {
        AbstractIndexes.HashedIntIndex<ArtikulData> idx = (AbstractIndexes.HashedIntIndex<ArtikulData>)indexes[0];
        return (Collection) idx.keySet();
    }

    public static ArrayList<Integer> artikulsInAllSets() {
        return artikulsInSets(get().setKeySet());
    }

    /**
     * Collects the member ids of each given set, set by set in the iterator's order. Sets with no
     * bucket (null) are skipped. One ArtikulData is passed to every next(ad) call, and only its id
     * is read right after each call.
     */
    public static ArrayList<Integer> artikulsInSets(Collection<Integer> sets) {
        ArrayList<Integer> res = new ArrayList<Integer>();
        ArtikulData ad = new ArtikulData();
        for(int setId : sets) {
            Collection<ArtikulData> lst = get().listByIndex(INDEX_SET_ID, setId);
            if(lst!=null) {
                NativeCollection.NativeIterator<ArtikulData> ni = (NativeCollection.NativeIterator<ArtikulData>) lst.iterator();
                while (ni.hasNext())
                    res.add(ni.next(ad).id);
            }
        }
        return res;
    }

    /**
     * Registers itself as the shared instance first, then builds the only index, keyed by each
     * artikul's setId, which INDEX_SET_ID and setKeySet read.
     */
    public ArtikulStorage() {
        super("ArtikulStorage", "artifact_artikuls");
        _instance = this;
        indexes = new AbstractIndexes.IAbstractIndex[]{
                new AbstractIndexes.HashedIntIndex<ArtikulData>() {
                    @Override
                    public Integer getIndexKey(ArtikulData object) {
                        return object.setId;
                    }
                },
        };
    }

    @Override
    protected ArtikulData fillData(NodeCursor cursor)throws Exception {
        ArtikulData data = new ArtikulData(cursor);
        //Проставил признак, что пришли новые предметы.
        if ((data.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_SPECIAL) != 0 &&
                (data.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_NEW) != 0) {
            // Both bits are required: flags 192 (bits 6 and 7) reach this line, but flags 64 alone
            // does not.
            hasNewItems = true;
        }
        // Antiphenomenon ids gathered here feed getAntifenomenArtikulNeedData and
        // isAntiPhenomenon; the static list is only appended to.
        if (data.typeId == ArtikulStorage.ARTIFACT_TYPE_ANTIFENOMEN) {
            _antifenomenList.add(data.id);
        }
        return data;
    }

    /**
     * Ids of invisible-type artikuls, grouped by their changeable groupId and filled in postInit;
     * artikuls left at the default -1 share one bucket.
     */
    private HashMap<Integer, ArrayList<Integer>> groups = new HashMap<Integer, ArrayList<Integer>>();

    @Override
    protected void postInit() {
        for(ArtikulData data : all()) {
            data.changeable(); // заводит изменяемые поля артикула
            // Дополнительная группа контент-проекта для исключения из дарения, покупки(стор)
            if (ContentGroupManager.checkInGroup(ContentGroupItem.ARTIKUL, data.id)) {
                data.changeable().blockGiftContentGroup = true;
                data.changeable().blockStoreContentGroup = true;
            }
            // Runs after the content-group block flags above are set, so they are already in place
            // when gift states are recomputed.
            data.recalcGiftStates();

            if(data.isInvisibleType()) {
                int groupId = data.changeable().groupId;
                ArrayList<Integer> listArtikuls;
                if(!groups.containsKey(groupId)) {
                    listArtikuls = new ArrayList<Integer>();
                    groups.put(groupId, listArtikuls);
                } else
                    listArtikuls = groups.get(groupId);
                listArtikuls.add(data.id);
            }
        }
        // Second pass over the ids already in changeables, whose entries are added through
        // getChangeables. It copies each id's skill rows into its skills map, and a repeated
        // skillId keeps the last row's value. Ids with no rows keep an empty map.
        for (Integer id: changeables.keySet()) {
            Collection<ArtifactArtikulSkillsData> skill_data = ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.get().listByIndex(id);
            if (skill_data != null) {
                for (ArtifactArtikulSkillsData skill: skill_data) {
                    changeables.get(id).skills.put(skill.skillId, skill.value);
                }
            }
        }
    }

    /**
     * An unknown group gives a new empty list; a known group returns the stored list itself, so
     * the caller's changes show up in later calls.
     */
    public ArrayList<Integer> getArtikulsInGroup(int groupId) {
        if(!groups.containsKey(groupId))
            return new ArrayList<Integer>();
        return groups.get(groupId);
    }

    /**
     * Never returns null: the first request for an id creates and stores a zeroed
     * ArtikulChangeableFields.
     */
    public ArtikulChangeableFields getChangeables(int artikulId) {
        ArtikulChangeableFields ch = changeables.get(artikulId);
        if (ch == null) {
            ch = new ArtikulChangeableFields();
            changeables.put(artikulId, ch);
        }
        return ch;
    }

    public class ArtikulChangeableFields {

        /**типы подарочности артикула*/
        public int giftTypeState = 0;

        /**типы подарочности с лимитом*/
        public int giftableStateLimit = 0;

        /**типы подарочности без лимита*/
        public int giftableStateNoLimit = 0;
        /**доступность артикула в стор*/
        public int storeAvail = 0;
        public int discount = 0;
        public int priceWithDiscount = 0;
        public int store_discount_id = 0;
        /**
         * Defaults to -1; postInit buckets invisible-type artikuls by this value.
         */
        public int groupId = -1;
        public int discountFromArtikulId = -1;
        // Идентификаторы ContentGroupItem, которые в любом
        // случае блокируют функции дарения и/или покупки другу
        public boolean blockGiftContentGroup = false;
        public boolean blockStoreContentGroup = false;

        /**
         * Keeps the larger discount: once one is set, an equal or smaller newDiscount is ignored
         * and false is returned. While discount is 0, any value is taken, even 0, which makes
         * priceWithDiscount equal oldPrice. Example: discount 0, newDiscount 15, oldPrice 99 gives
         * 99*85 = 8415, /100f = 84.15, rounded to 84, and returns true; a later setDiscount(10,
         * 99) returns false.
         */
        public boolean setDiscount(int newDiscount, int oldPrice)
        {
            boolean changed;
            // Если при покупке доступно несколько скидок на один предмет, то вычисляется
            // предмет с наибольшей скидкой.
            if (discount > 0 && newDiscount <= discount) {
                changed = false;
            } else {
                discount = newDiscount;
                priceWithDiscount = Math.round(oldPrice * (100 - discount) / 100f);
                changed = true;
            }
            return changed;
        }

        public HashMap<String, Integer> skills = new HashMap<String, Integer>();

        /**
         * Clears only the discount state; groupId, skills, block flags and gift fields stay as
         * they are.
         */
        public void removeDiscount(){
            discount = 0;
            priceWithDiscount = 0;
            discountFromArtikulId = -1;
        }
    }


    /**
     * является ли в предмет, который будет показываться в возможных бонусах
     * @return true - является, false - не является бонусным предметом
     */
    public static boolean isItemVisible(BonusItemData bid) {
        // An item is visible only if every test passes and isNeedSkillOk holds. needLevel 0,
        // needArtikulId 0 and needUserFlags of 0 or less each mean no requirement. One shared bit
        // is enough for the flag test: needs 6, user flags 4 gives 4 & 6 = 4, which passes. value1
        // must parse as an int, or Integer.parseInt throws NumberFormatException. An unknown
        // artikul id counts as visible.
        int level = UserStorage.getLevel();
        return ((bid.needLevel == 0 || level >= bid.needLevel) &&
                (bid.needArtikulId == 0 || InventoryStorage.getItem(bid.needArtikulId) != null) &&
                (bid.needUserFlags <= 0 || (UserStorage.flags & bid.needUserFlags) != 0) &&
                (getArtikul(Integer.parseInt(bid.value1)) == null || getArtikul(Integer.parseInt(bid.value1)).typeId != ARTIFACT_TYPE_UNVISIBLE_ITEM)) &&
                bid.isNeedSkillOk();
    }

    /**
     * возвращает случайный артикул определенного типа
     */
    public int getRandomArtikul(int typeId){
        // Returns -1 when no artikul has typeId. Otherwise it shuffles the matching ids and takes
        // the first, a uniform pick after one full scan of all().
        int artId = -1;
        ArrayList<Integer> array = new ArrayList<Integer>();
        for (ArtikulData data : all()) {
            if (data.typeId == typeId)
                array.add(data.id);
        }
        if(!array.isEmpty()){
            Collections.shuffle(array);
            artId = array.get(0);
        }
        return artId;
    }
}
