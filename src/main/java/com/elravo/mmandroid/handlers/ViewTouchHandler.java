/*
 * Keeps a map from view ids to item data. When a registered view is touched, it opens the
 * item-info dialog for that view's item.
 */
package com.elravo.mmandroid.handlers;

import android.util.SparseArray;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class ViewTouchHandler {
    private SparseArray<ArtikulData> artikuls = new SparseArray<ArtikulData>();

    public void add(int viewId, ArtikulData art){
        artikuls.put(viewId, art);
    }

    public void remove(int viewId){
        artikuls.remove(viewId);
    }

    public void touch(int viewId){
        onTouch(artikuls.get(viewId));
    }

    public void clearAll(){
        artikuls.clear();
    }

    /**
     * An id that was never added, or was removed, looks up as null and opens nothing. Otherwise
     * the dialog gets the item, no listener, and goto_collection set to true.
     */
    private void onTouch(ArtikulData artikul){
        if(artikul == null){
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("artikul", artikul);
        params.put("listener", null);
        params.put("goto_collection", true);
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
    }
}
