/*
 * Unlocks a store item. It charges the item's open price, records the purchase, adds the id to the
 * unlocked set and dispatches ITEM_UNLOCKED. execute reads the id, delegates the payment and
 * storage to store_artikul_open, then updates InventoryStorage and fires the event.
 */
package com.elravo.mmandroid.commands;

import android.content.ContentValues;
import android.content.Context;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class StoreArtikulOpenCommand {
    
    /**
     * Requires options to contain "artikul_id" as an Integer; an absent key unboxes null and
     * throws.
     */
    public void execute(Context context, HashMap<String,Object> options )
    {
    	int artikul_id = (Integer)options.get( "artikul_id" );    	
    	store_artikul_open( artikul_id );

        InventoryStorage.unlockedItems.add( artikul_id );
        GameEvents.dispatchEvent( GameEvents.Events.ITEM_UNLOCKED );
    }
	
	
    /**
     * The returned map is always empty, and execute ignores it.
     */
    private HashMap<String,Object> store_artikul_open( int artikul_id )
    {  
        HashMap<String, Object> out = new HashMap<String, Object>();        

        ArtikulData artikul = ArtikulStorage.getArtikul( artikul_id );
        
        int price_open = artikul.priceOpen;
        // The payment is requested with the literal 2 and the negated open price. Its boolean
        // result gates the record and analytics steps.
        boolean status = User.user_make_payment( 2, -price_open ) ;
        
        // Only a successful payment saves the store record and reports the purchase to analytics.
        if( status )
        {
        	ContentValues cv = new ContentValues();
        	cv.put( "user_id", 2 );
        	cv.put( "artikul_id", artikul_id );
        	cv.put( "ctime", MiscFuncs.getSystemTime() );    	
        	User.user_store_artikul_save( cv );

        	UserStorage.sendDevToDevItemPurchase("artikul_"+artikul_id, "artikul_open", 1, price_open, 2);
        }
        UserStorage.setRealMoney(UserStorage.getRealMoney() - price_open);
        
        // Sets storeAvail on the object returned by changeable().
        artikul.changeable().storeAvail = 1000;
        
        return out;
    }

    
}
