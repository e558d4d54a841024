/*
 * Holds one purchase record. It keeps the Play purchase JSON with its signature, plus a snapshot
 * of app version, user level, money, experience, bank multiplier and advertising ID taken when the
 * object is built from that JSON. PurchaseStorage fills the no-argument form from the database,
 * and callers add price, amount, artikulId and billing type through the setters. getJsonForSend
 * turns the record into the statistics entry that PurchaseStorage.sendStatistic uploads.
 */
package com.elravo.mmandroid.billing.api3;

import android.util.Log;

import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.net.SystemStatisticManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс данных о покупке.<br> 
 * Хранит в себе определённые данные, пришедшие с информацией из Google, а также иные/дополнительные.
 * @see BillingHelper
 * @see PurchaseStorage
 */
public class PurchaseData extends AbstractDatas.IntKeyStorageData {
	public String orderId = "";
	public String packageName = "";
	public String productId = "";
	public long   purchaseTime;
	public int 	  purchaseState;
	public String developerPayload = "";
	public String purchaseToken = "";
	public String signedData = "";					// Все данные разом
	public String signature = "";
	public String price = "";						// Цена
	public String versionCode = "";					// Версия приложения
	public String versionName = "";					// Имя версии приложения	
	public String artikulId = "";							// Артикул
	/**
	 * Holds one of PurchaseStorage's STATUS_ constants, and PurchaseStorage indexes records by
	 * this value.
	 */
	public int sendStatus;							// Текущий статус закупки (0 - свежая закупка / 1 - одобрена / 3 - отправлена / 2 - потрачена)
	public int billingVersion;						// Версия биллинга
	public int userLevel;							// Уровень пользователя
	public String amount = "";						// Количество
	public String money1 = "";						// Количество денег в игре
	public String money2 = "";						// Количество реальnых денег в игре
	public String exp = "";							// Количество очков опыта
	public String mult = "";						// Множитель смены баланков на реальные деньги
	public JSONObject originalJson;
	public String billingType = "";
	public String advertisingId = ""; // Google Advertising ID
	
	public PurchaseData(){}
	/**
	 * If any of the seven purchase keys is missing, getString, getLong or getInt throws
	 * JSONException and no object is produced. signedData keeps the raw string exactly as
	 * received, alongside signature.
	 */
	public PurchaseData(String jsonPurchaseInfo, String signature) throws JSONException {
		originalJson = new JSONObject(jsonPurchaseInfo);
		this.signedData = jsonPurchaseInfo;
		this.signature = signature;
		orderId = originalJson.getString("orderId");
		packageName = originalJson.getString("packageName");
		productId = originalJson.getString("productId"); // == sku
		purchaseTime = originalJson.getLong("purchaseTime");
		purchaseState = originalJson.getInt("purchaseState");
		developerPayload = originalJson.getString("developerPayload");
		purchaseToken = originalJson.getString("purchaseToken");
		versionCode = SystemStatisticManager.getAppVersionCode();
		versionName = SystemStatisticManager.getAppVersion();
		userLevel = UserStorage.getLevel();
		billingVersion = 3;
		money1 = Integer.toString(UserStorage.getMoney());
		money2 = Integer.toString(UserStorage.getRealMoney());
		exp = Integer.toString(UserStorage.getExp());
		// The skill total is in hundredths, so 150 gives 1.5; a total of 0 is treated as
		// multiplier 1.
		float totalBankMultiplicator = (float)InventoryStorage.getTotalSkillValue("BANK_MULTP", 0)/100f;
		if(totalBankMultiplicator == 0) totalBankMultiplicator = 1;
		mult = Float.toString(totalBankMultiplicator);
		advertisingId = LiquidStorage.getGoogleAdvertId();
		// Purchases built from Play data start in STATUS_CREATE.
		sendStatus = PurchaseStorage.STATUS_CREATE;
	}
	/**
	 * This and the next three setters ignore null or empty input and keep the previous value,
	 * logging an error instead.
	 */
	public void setPrice(String price) {
		if(price != null && price.length() > 0)
			this.price = price;
		else
			Log.e(BillingManager.TAG, "PurchaseData_setPrice bad price");
	}
	public void setArtikulId(String artikulId) {
		if(artikulId != null && artikulId.length() > 0)
			this.artikulId = artikulId;
		else
			Log.e(BillingManager.TAG, "PurchaseData_setArtikulId bad artikulId");
	}
	public void setAmount(String amount) {
		if(amount != null && amount.length() > 0)
			this.amount = amount;
		else
			Log.e(BillingManager.TAG, "PurchaseData_setAmount bad amount");
	}
	public void setBillingType(String billingType) {
		if(billingType != null && billingType.length() > 0)
			this.billingType = billingType;
		else
			Log.e(BillingManager.TAG, "PurchaseData_setBillingType bad billingType");
	}
	public void setSendStatus(int status) {
		sendStatus = status;
	}
	/**
	 * purchaseTime is in milliseconds and purchaseDate in seconds, e.g. 1500000000123 becomes
	 * 1500000000. playTime is purchaseTime minus UserStorage.firstVisit. "packName" carries
	 * productId and "status" the Play purchaseState. The referrer is read at send time, not taken
	 * from the record.
	 */
	public JSONObject getJsonForSend() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("orderId", orderId);
		jsonObject.put("packName", productId);
		jsonObject.put("price", price);
		jsonObject.put("amount", amount);
		jsonObject.put("purchaseDate", purchaseTime/1000);
		jsonObject.put("playTime", purchaseTime - UserStorage.firstVisit);
		jsonObject.put("level", userLevel);
		jsonObject.put("status", purchaseState);
		jsonObject.put("artifact_add", artikulId);
		jsonObject.put("signedData", signedData);
		jsonObject.put("signature", signature);
		jsonObject.put("versionCode", versionCode);	
		jsonObject.put("versionName", versionName);	
		jsonObject.put("billingVersion", billingVersion);	
		jsonObject.put("money1", money1);
		jsonObject.put("money2", money2);
		jsonObject.put("exp", exp);	
		jsonObject.put("mult", mult);
		jsonObject.put("advertising_id", advertisingId);
		jsonObject.put("referrer", LiquidStorage.getInstallReferrer());
		return jsonObject;
	}
	@Override
	public String toString() {
		// Records loaded from the database have no originalJson, so they fall back to the
		// inherited form.
		return originalJson != null ? originalJson.toString() : super.toString();
	}
}
