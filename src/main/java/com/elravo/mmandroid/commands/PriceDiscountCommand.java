/*
 * Applies or removes a store discount on every artikul it covers. Each discount item either names
 * one artikul by id (type_id 1) or selects a group through index 3 with its value (type_id 2).
 * Each matched artikul gets setDiscount or removeDiscount on its changeable view. Afterwards
 * ITEM_BUY is dispatched on the UI thread, and on removal either inventory or subscription
 * discounts are refreshed, depending on the source artikul.
 */
package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.StoreDiscountData;
import com.elravo.mmandroid.data.StoreDiscountItemData;
import com.elravo.mmandroid.data.StoreDiscountItemStorage;
import com.elravo.mmandroid.data.StoreDiscountStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.mhnative.NativeCollection;

import java.util.Collection;

public class PriceDiscountCommand {
	public static boolean eventSaleIsActive = false;
	public static final int SALE_ON_ENERGETICS_ID = 4;
	
	/**
	 * This call is skipped only when switching on artikul 9895 while getBuysDiscountCountExists is
	 * 0 or less. Switching off always goes ahead.
	 */
	public static void setDiscounts(ArtikulData artikulData, boolean is_on) {
		if (!is_on || artikulData.id != 9895 || SubscriptionManager.getBuysDiscountCountExists() > 0) {
			StoreDiscountData sdd = StoreDiscountStorage.get().getData(artikulData.getStoreDiscountId());
			PriceDiscountCommand.setDiscounts(sdd.id, is_on, artikulData.id);
		}
	}
	
	public static void setDiscounts(int store_discount_id, boolean is_on) {
		// A source of -1 means no artikul triggered the discount, so on removal the subscription
		// refresh branch runs.
		PriceDiscountCommand.setDiscounts(store_discount_id, is_on, -1);
	}

	private static void setDiscounts(int store_discount_id, boolean is_on, int discount_from_artikul_id) {
		// Any exception aborts the remaining items and the event dispatch. That includes the one
		// thrown when getData returns null and sdd.id is read. The exception is printed, not
		// rethrown.
		try {
			StoreDiscountData sdd = StoreDiscountStorage.get().getData(store_discount_id);
			Collection<StoreDiscountItemData> list = StoreDiscountItemStorage.get().listByIndex(sdd.id);
			for (StoreDiscountItemData item:list) {
				if (item.type_id == 1) {
					ArtikulData artData = ArtikulStorage.get().getData(item.value);

					if (artData != null) {
						if (is_on) {
							// The source artikul is recorded only when setDiscount reports that it
							// applied.
							if(artData.changeable().setDiscount(sdd.discount, artData.getPrice())) {
								artData.changeable().discountFromArtikulId = discount_from_artikul_id;
							}
						} else {
							artData.changeable().removeDiscount();
						}
					}
				} else if (item.type_id == 2) {
					@SuppressWarnings("unchecked")
					NativeCollection.NativeIterator<ArtikulData> vec = (NativeCollection.NativeIterator<ArtikulData>) ArtikulStorage.get().listByIndex(3, item.value).iterator();
					// One ArtikulData object is reused as a buffer that vec.next fills and
					// returns. Each item has its own try, so a failing item does not stop the rest
					// of the group.
					ArtikulData artData = new ArtikulData();
					while(vec.hasNext()) {
						try {
							artData = vec.next(artData); 
							if (artData != null) {
								if (is_on) {
									if(artData.changeable().setDiscount(sdd.discount, artData.getPrice())) {
										artData.changeable().discountFromArtikulId = discount_from_artikul_id;
									}
								} else {
									artData.changeable().removeDiscount();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
                }
			}
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameEvents.dispatchEvent(GameEvents.Events.ITEM_BUY);			
				}
			});
			// Refresh happens only on removal. A source of 9895 refreshes inventory discounts; any
			// other source, including -1, refreshes subscription discounts.
			if(!is_on) {
				if(discount_from_artikul_id == 9895) {
					InventoryStorage.refreshDiscount();
				} else {
					SubscriptionManager.refreshDiscounts();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
