/*
 * Static helpers for bonus items: a fixed list of artikul ids in withoutTimeBonus, a skill value
 * that folds in inventory-wide modifiers, and a map from artikul id to a small icon name.
 */
package com.elravo.mmandroid.data;

import java.util.ArrayList;

/**
 * Дополнительные поля для бонусных предметов
 */
public class BonusesConfig {

    /**
     * список бонусов без ограничения по времени
     */
    public static ArrayList<Integer> withoutTimeBonus = new ArrayList<Integer>();

    static {
        withoutTimeBonus.add(4950);
        withoutTimeBonus.add(5654);
        withoutTimeBonus.add(10061);
        withoutTimeBonus.add(10062);
    }


    /**
     * Starts from the artikul's own skill value, adds that value times the skill+"_MODP" total,
     * then adds the skill+"_MOD" total. Example: base 10 with _MODP 2 gives 10 + 20 = 30, and with
     * _MOD 3 the result is 33. Order matters: _MOD is added after scaling, so it is not
     * multiplied.
     */
    public static int getBonusSkillValue(InventoryData artifact, String skill) {
        int value = artifact.getArtikul().getSkillValue(skill);
        value += value * InventoryStorage.getTotalSkillValue(skill + "_MODP", 0);
        value += InventoryStorage.getTotalSkillValue(skill + "_MOD", 0);
        return value;
    }


    /**
     * Two ids share item_hint_small; any id not listed yields an empty name.
     */
    public static String getInstrumentIco(int artikulId) {
        String iconName;
        switch (artikulId) {
            case 4853:
                iconName = "item_light1_small";
                break;
            case 4856:
                iconName = "item_light3_small";
                break;
            case 4857:
                iconName = "item_timeslow1_small";
                break;
            case 4859:
                iconName = "item_timeslow3_small";
                break;
            case 4869:
                iconName = "item_timefreeze_small";
                break;
            case 4871:
                iconName = "item_timeadd1_small";
                break;
            case 4872:
                iconName = "item_timeadd3_small";
                break;
            case 4946:
                iconName = "item_pointer1_small";
                break;
            case 4948:
                iconName = "item_pointer3_small";
                break;
            case 4988:
            case 4950:
                iconName = "item_hint_small";
                break;
            case 5653:
                iconName = "item_gadget_bomb_s";
                break;
            case 5657:
                iconName = "item_gadget_grenade_s";
                break;
            case 5654:
                iconName = "item_gadget_goldbomb_s";
                break;
            default:
                iconName = "";
                break;
        }
        return iconName;
    }
}
