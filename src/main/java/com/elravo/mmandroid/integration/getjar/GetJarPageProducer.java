/*
 * Maps each purchasable position to an SDK consumable product and opens the SDK page for it. The
 * enum holds the id, the granted amount, the price and the currency kind. createAndShowPage turns
 * one constant into a product with a localized title and description.
 */
package com.elravo.mmandroid.integration.getjar;

import com.elravo.fzmobile.R;
import com.elravo.mmandroid.data.Lang;
import com.beltetor.sdk.ConsumableProduct;
import com.beltetor.sdk.GetJarPage;
import com.beltetor.sdk.Product;

public final class GetJarPageProducer {

    // product id, granted amount, price, whether the reward is gems (otherwise coins)
    public enum GetJarPageType 
    {
    	GEMS_0 ("gems0", 5, 35, true),
    	GEMS_1 ("gems1", 15, 105, true),
    	GEMS_2 ("gems2", 45, 315, true),
    	GEMS_3 ("gems3", 115, 840, true),
    	GEMS_4 ("gems4", 230, 1680, true),
    	COINS_0 ("coins0", 725, 35, false),
    	COINS_1 ("coins1", 2175, 105, false),
    	COINS_2 ("coins2", 6525, 315, false),
    	COINS_3 ("coins3", 16300, 840, false),
    	COINS_4 ("coins4", 32600, 1680, false);
    	
    	/**
    	 * Ids must stay unique, because GetJarSDKManager.positions is keyed by them and a
    	 * duplicate would replace an earlier entry.
    	 */
    	GetJarPageType(String _id, int _count, int _price, boolean gems) {
    		id = _id;
    		count = _count;
    		price = _price;
    		this.gems = gems;
    	}
    	public String id;
    	public int count;
    	public int price;
    	public boolean gems;
    }
	
	public static void createAndShowPage(GetJarPageType type)
	{
		// getGetJarContext creates the SDK context lazily if enable has not already done so.
		GetJarPage page = new GetJarPage(GetJarSDKManager.getInstance().getGetJarContext());
		int price = type.price;
		String currency = type.gems ? "gems" : "coins";
		String title = Lang.text("getjar.page.position." + currency + ".title");
		// The currency string picks the key pair, and count fills the description format; for
		// COINS_2 the keys end in coins.title and coins.descr, the description receives 6525 and
		// the price is 315.
		String descr = String.format(Lang.text("getjar.page.position." + currency + ".descr"), type.count);
		Product prod = new ConsumableProduct(type.id, title, descr, price, R.drawable.ic_launcher);
		page.setProduct(prod);

		page.showPage();
	}
}
