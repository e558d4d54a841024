/*
 * Creates itself on first use and opens the chest key dialog when a chest item is used, handing
 * the item and a callback to DialogManager. The "item" and "callback" key names match the ones
 * ChestKeyInfoWindow's constructor reads.
 */
package com.elravo.mmandroid.managers.chestkey;

import com.elravo.mmandroid.components.params.DialogInputParams;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class ChestKeyManager {

    private static ChestKeyManager instance = null;
    public static ChestKeyManager get() {
        if (instance == null) {
            instance = new ChestKeyManager();
        }
        return instance;
    }

    private ChestKeyManager() {

    }

    /**
     * callback may be null; ChestKeyInfoWindow checks for null before calling onClick.
     */
    public void onItemUseClick(InventoryData invData, DialogInputParams.DialogCallback callback) {
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("item", invData);
        options.put("callback", callback);
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_CHEST_KEY_INFO, options, DialogManager.ShowPolicy.OVER, false);
    }

}
