/*
 * Wraps one bonus slot and exposes its item count, icon and timer values to the room UI.
 * updateCount reads the inventory item for the slot's artikul id and takes the smaller of the
 * item's remaining count and the slot size. An unavailable slot or a missing item gives a count of
 * 0. The icon comes from a drawable whose name BonusesConfig gives for the artikul id.
 */
package com.elravo.mmandroid.components.roomui;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.BonusSlotData;
import com.elravo.mmandroid.data.BonusesConfig;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;

/**
 * 
 * Object of bonus, created from bonusSlotData
 * Contains main info about:
 * - Collaborated BonusSlot 
 * - Collaborated ArtifactData id
 * - Count of collaborated Artifacts 
 * - Timer and it's launch setting 
 * - In roomBounds or not 
 * 
 */

public class BonusItem {
    public boolean isTimerRun = false;
    public boolean isListen = false;
    public boolean isListenBuy = false;
    private boolean inRoom = false;
    /**
     * Read and written only through setTime and getTime; nothing in this class counts it down.
     */
    public int time = 30;
    public int _count = 0;
    public boolean isDisabled = false;
    
    private InventoryData _artifact;
    
    public BonusSlotData bonusSlot = null;
    public int pic = 0;
    
    public BonusItem(BonusSlotData initSlot) {
        bonusSlot = initSlot;
    }
    
    public void setInRoom(boolean value) {
    	this.inRoom = value;
    }
    
    public boolean getInRoom() {
    	return inRoom;
    }
    
    public int getCount() {
        return _count;
    }
    
    public int getCountForView() {
        // Caps the shown number at 99, so a count of 150 is shown as 99.
        return (_count <= 99) ? _count : 99;
    }
    
    public void setCount(int new_count) {
        _count = new_count;
    }
    
    public void addCount(int addCount) {
        _count += addCount;
    }
    
    public void updateArtifact() {
        ArtikulData _artikul = ArtikulStorage.getArtikul(bonusSlot.slotArtikulId);
        // The count is refreshed only when ArtikulStorage knows the slot's artikul; otherwise the
        // old count stays.
        if (_artikul != null) {
            updateCount();
        }
    }
    
    public void updateCount() {
        _artifact = InventoryStorage.getItem(bonusSlot.slotArtikulId);
        // With 7 left in inventory and a slot size of 5, the count is 5.
        _count = Math.min((bonusSlot.isAvailable() && _artifact != null)? _artifact.cntLeft() : 0, 
                          bonusSlot._size);
    }
    
    public int getId() {
        return bonusSlot.id;
    }
    
    public int getArtikulId() {
        return bonusSlot.slotArtikulId;
    }
    
    public int getIconId() {
        // Resolves the resource by name in the current activity's package; Android returns 0 when
        // no drawable has that name.
        return LiquidStorage.getCurrentActivity().getResources().getIdentifier(
                BonusesConfig.getInstrumentIco(getArtikulId()), "drawable", 
                LiquidStorage.getCurrentActivity().getPackageName());
    }
    
    public void setTime(int new_time) {
        time = new_time;
    }
    
    public int getTime() {
        return time;
    }
}
