/*
 * Adds the item and two callbacks to the title and description of dialog params.
 */
package com.elravo.mmandroid.components.params;

import com.elravo.mmandroid.data.ArtikulData;

public class UnlockChestParams extends DialogInputParams {

    public ArtikulData art;
    public DialogCallback callbackAsk;
    public DialogCallback callbackBuy;
    
}
