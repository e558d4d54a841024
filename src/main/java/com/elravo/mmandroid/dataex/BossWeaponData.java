/*
 * Holds a boss weapon from tboss_weapons, indexed by boss id. Base damage and cooldown come from
 * the row, and effective values are derived from skill modifiers. Until calculateModificators
 * runs, cooldown is 0, moneyType is 0 and getDamage returns base damage. The weapon's artikul
 * price type chooses which currency-specific damage modifiers apply.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;

import java.util.HashMap;

public class BossWeaponData   extends AbstractDatas.IntKeyStorageData {
    public int artikulId;

    public int tbossId;

    public int cooldown; // Кулдаун
    public int cooldownPrice; // Базовая стоимость кулдауна
    public int energy; // Стоимость оружия в энергии


    // Для расчёта модификаторов
    public int modifDamage = 0;

    /**
     * Stays 0 unless calculateModificators finds the artikul. A value of 1 selects the W1 damage
     * modifiers; any other value selects W2.
     */
    public int moneyType = 0;

    public int damage;
    public int cooldownMain;

    public BossWeaponData(NodeCursor cursor) {
        artikulId = cursor.getInt("artikul_id");
        tbossId = cursor.getInt("tboss_id");
        damage = cursor.getInt("damage");
        cooldownMain = cursor.getInt("cooldown");
        cooldownPrice = cursor.getInt("cooldown_price");
        energy = cursor.getInt("energy");
    }

    /**
     * modifDamage is 0 until calculateModificators sets it.
     */
    public int getDamage(){
        return damage + modifDamage;
    }


    /**
     * Вычисление модификаторов
     * @param SkillsModifs
     */
    public void calculateModificators(HashMap<String,Integer> SkillsModifs){
        // Every key read below must be in the map, because a missing key returns null and fails
        // when unboxed to int.
        int modifier;

        //Кулдаун удара
        modifier = SkillsModifs.get("BOSS_WEAPON_COOLDOWN_MOD");

        // Flat bonus plus a percentage of base cooldown rounded up. With cooldownMain 60, MOD -5
        // and MODP -10, the result is -5 + ceil(-6.0) = -11, so cooldown is 49.
        modifier += (int)Math.ceil( cooldownMain * ((double)SkillsModifs.get("BOSS_WEAPON_COOLDOWN_MODP") * 0.01));

        cooldown = cooldownMain + modifier;

        // Валюта пушки
        ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
        if (artikul != null) {
            moneyType = artikul.priceType;
        }

        // Сила удара
        modifier = SkillsModifs.get("BOSS_DAMAGE_MOD");
        // Each damage percentage is taken from base damage, not from a running total, so the
        // percentages add rather than compound.
        modifier += (int)Math.ceil( damage * ((double)SkillsModifs.get("BOSS_DAMAGE_MODP") * 0.01));

        if(moneyType == 1){
            modifier += SkillsModifs.get("BOSS_W1_DAMAGE_MOD");
            modifier += (int)Math.ceil( damage * ((double)SkillsModifs.get("BOSS_W1_DAMAGE_MODP") * 0.01));
        } else {
            modifier += SkillsModifs.get("BOSS_W2_DAMAGE_MOD");
            modifier += (int)Math.ceil( damage * ((double)SkillsModifs.get("BOSS_W2_DAMAGE_MODP") * 0.01));
        }

        // Kept apart from damage so getDamage can add it on each call and a recalculation does not
        // stack on the previous one.
        modifDamage = modifier;
    }

    public static class BossWeaponStorage  extends AbstractIntKeyStorage<BossWeaponData> {
        public static final int INDEX_LIST_BY_BOSS_ID = 0;
        private static BossWeaponStorage instance;
        public static BossWeaponStorage get() {
            return instance;
        }
        public BossWeaponStorage() {
            super ("tboss_weapons");
            instance = this;

            indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedIntIndex<BossWeaponData>() {
                        @Override public Integer getIndexKey(BossWeaponData info) {
                            return info.tbossId;
                        }
                    },
            };
        }

        @Override
        protected BossWeaponData fillData(NodeCursor cursor) throws Exception {
            return new BossWeaponData(cursor);
        }
    }
}
