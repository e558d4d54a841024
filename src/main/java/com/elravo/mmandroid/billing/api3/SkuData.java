/*
 * Wraps one SKU detail object from Play billing, copying title, price text, type, description and
 * product ID. Currency code and price in micros are copied when present.
 */
package com.elravo.mmandroid.billing.api3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс данных о предметах.<br> 
 * Хранит в себе определённые данные, пришедшие с информацией из Google, а также иные/дополнительные.
 * @see BillingHelper
 * @see PurchaseStorage
 */
public class SkuData {
	private JSONObject originalJson;
	private String title;	
	private String googlePrice = "";
	private String type;
	private String description;
	private String sku = "";
	private String priceCurrencyCode = "";// Валюта цены, пример: RUB
	private String priceAmountMicros = "";// Сама цена в микро-единицах по формуле: initialPrice * 1000000, пример: 3000000 (3USD)

	public SkuData(JSONObject jsonSkuInfo) throws JSONException {
		originalJson = jsonSkuInfo;
		title = originalJson.getString("title");
		googlePrice = originalJson.getString("price");
		try {
			// Price text containing the ruble sign becomes "RUB" followed by the text before the
			// sign, e.g. "99,00 ₽" becomes "RUB99,00 ".
			if(googlePrice.contains("₽")) {
				googlePrice = "RUB" + googlePrice.split("₽")[0];
			}			
		} catch (Exception e) {}
		type = originalJson.getString("type");
		description = originalJson.getString("description");
		sku = originalJson.getString("productId");
		// If the currency or micros key is missing, the error is only printed and the remaining
		// fields keep their empty defaults.
		try {
			priceCurrencyCode = originalJson.getString("price_currency_code");
			priceAmountMicros = originalJson.getString("price_amount_micros");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getTitle() {
		return title;
	}	
	public String getGooglePrice() {
		return googlePrice;
	}
	public String getType() {
		return type;
	}
	public String getDescription() {
		return description;
	}
	public String getSku() {
		return sku;
	}
	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}
	public String getPriceInCurrency() {
		// Divides micros by 10000 and then by 100, one million in all, so "3000000" gives "3.0".
		// priceAmountMicros must hold a decimal integer, or Long.parseLong throws
		// NumberFormatException.
		double d = Long.parseLong(priceAmountMicros) / 10000.  / 100.;
		return "" + d;
	}
	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}	
	@Override
	public String toString() {
		return originalJson.toString();
	}
}
