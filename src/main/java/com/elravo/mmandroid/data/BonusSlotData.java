package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class BonusSlotData extends AbstractDatas.IntKeyStorageData {

    //Нужный предмет, чтобы взять бонус слот.
    public int needArtikulId;
    //Размер бонусного слота
    public int _size;
    //Предмет, который в в слот встаёт
    public int slotArtikulId;
    //Этаж, к которому относится слот.
    public int floorId;

    /**
     * Проверка на то, разрешен ли установка слота или нет.
     * @return True, если всё хорошо.
     */
    public boolean isAvailable() {
        // A needArtikulId of 0 means no requirement. Otherwise the item must be in the inventory
        // with a non-zero count.
        boolean available = true;
        if (needArtikulId != 0) {
            InventoryData invData = InventoryStorage.getItem(needArtikulId);
            if (invData == null || invData.getCnt() == 0) {
                available = false;
            }
        }
        return available;
    }

    public static class BonusSlotStorage extends AbstractIntKeyStorage<BonusSlotData> {
        public static final String TABLE_BONUS_SLOT_DATA = "artifact_bonus_slots";
        private static BonusSlotStorage _instance = null;

        /**
         * Returns null until a BonusSlotStorage has been constructed; the last one constructed is
         * returned.
         */
        public static BonusSlotStorage get() {
            return _instance;
        }

        public BonusSlotStorage() {
            super(TABLE_BONUS_SLOT_DATA);
            _instance = this;
        }

        @Override
        protected BonusSlotData fillData(NodeCursor cursor) throws Exception {
            final BonusSlotData data = new BonusSlotData();
            data.needArtikulId = cursor.getInt("need_artikul_id");
            data._size = cursor.getInt("size");
            data.slotArtikulId = cursor.getInt("slot_artikul_id");
            data.floorId = cursor.getInt("floor_id");
            return data;
        }
    }

}
