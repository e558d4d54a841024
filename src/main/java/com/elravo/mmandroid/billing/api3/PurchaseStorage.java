/*
 * Persists PurchaseData records in the USER_PURCHASE SQLite table through the shared int-key
 * storage base, with lookups by order ID, purchase token, send status and developer payload.
 * Records are read and written column by column in one fixed order. sendStatistic collects records
 * in STATUS_CONSUMED and uploads them as one JSON array through NetworkProtocol.staticAction. It
 * then marks the records the server lists as accepted with STATUS_SENT. The constructor publishes
 * itself as the static instance that get() returns.
 */
package com.elravo.mmandroid.billing.api3;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorageCommon;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс хранения данных о закупленных предметах.<br> 
 * Хранение осуществляется в БД SQLite.
 * @see PurchaseData
 */
public class PurchaseStorage extends AbstractIntKeyUserStorageCommon<PurchaseData>{
    /**
     * Limit used by sendStatistic's loop; see there for the resulting count.
     */
    private static final int MAX_SEND_COUNT = 10;
	/**
	 * The INDEX_ constants are positions in the indexes array built by the constructor and must
	 * stay in step with it.
	 */
	public static final int INDEX_ITEM_ORDER_ID = 0;
    public static final int INDEX_ITEM_TOKEN = 1;
    public static final int INDEX_LIST_SEND_STATUS = 2;
    public static final int INDEX_ITEM_PAYLOAD = 3;
    /**
     * Stored status values. Numeric order is not the order of use: STATUS_SENT is 3 while
     * STATUS_CONSUMED is 2.
     */
    public static final int STATUS_CREATE = 0;
    public static final int STATUS_APPROVED = 1;
    public static final int STATUS_CONSUMED = 2;     
    public static final int STATUS_SENT = 3;
    private static PurchaseStorage instance;
    /**
     * Returns null until a constructor has run; the most recently constructed storage is the one
     * returned.
     */
    public static PurchaseStorage get(){ return instance;}
    /**
     * CONSTRUCTOR
     */
    public PurchaseStorage(SQLiteDatabase db) {
        super(db, StorageManager.USER_TABLES.USER_PURCHASE.tableName, StorageManager.USER_TABLES.USER_PURCHASE.objId, StorageManager.USER_TABLES.USER_PURCHASE.numFields);
        instance = this;
        this.indexes = new AbstractIndexes.IAbstractIndex[] {
            new AbstractIndexes.HashedUniqueStringIndex<PurchaseData>() {
                @Override
                public String getIndexKey(PurchaseData object) {
                    return object.orderId;
                }
            },
            new AbstractIndexes.HashedUniqueStringIndex<PurchaseData>() {
				@Override
				public String getIndexKey(PurchaseData object) {
					return object.purchaseToken;
				}
			},
			new AbstractIndexes.HashedIntIndex<PurchaseData>() {
				@Override
				public Integer getIndexKey(PurchaseData object) {
					return object.sendStatus;
				}
			},
			new AbstractIndexes.HashedUniqueStringIndex<PurchaseData>() {
				@Override
				public String getIndexKey(PurchaseData object) {
					return object.developerPayload;
				}
			},
        };
    }
    
    /**
     * Функция заполнения данных из таблицы<br>
     */
    @Override
    protected PurchaseData fillData () throws Exception {
    	// Reads columns in exactly the order fillSaveData writes them. A field added to one method
    	// must be added at the same position in the other.
    	PurchaseData purchaseData = new PurchaseData();
    	purchaseData.orderId = getStringField();
    	purchaseData.packageName = getStringField();
   	 	purchaseData.productId = getStringField();
   	 	purchaseData.purchaseTime = getLongField();
   	 	purchaseData.purchaseState = getIntField();
        purchaseData.developerPayload = getStringField();
        purchaseData.purchaseToken = getStringField();
        purchaseData.signedData = getStringField();
        purchaseData.signature = getStringField();
   	 	purchaseData.price = getStringField();
   	   	purchaseData.versionCode = getStringField();
   	   	purchaseData.versionName = getStringField();
   	   	purchaseData.artikulId = getStringField();   	   	
        purchaseData.sendStatus = getIntField();   
        purchaseData.billingVersion = getIntField(); 
        purchaseData.userLevel = getIntField();   
        purchaseData.amount = getStringField();  
        purchaseData.money1 = getStringField(); 
        purchaseData.money2 = getStringField(); 
        purchaseData.exp = getStringField(); 
        purchaseData.mult = getStringField();
        purchaseData.billingType = getStringField();
        return purchaseData;
    }

    /**
     * Функция заполнения данных в таблицу<br>
     */
    @Override
    protected boolean fillSaveData(PurchaseData object, ContentValues[] values) {
        // The base call runs first, then slots 0 to 21 each receive one field, matching fillData's
        // read order.
        super.fillSaveData(object, values);
        values[0].put("value", object.orderId);
        values[1].put("value", object.packageName);
        values[2].put("value", object.productId);
        values[3].put("value", object.purchaseTime);
        values[4].put("value", object.purchaseState);
        values[5].put("value", object.developerPayload);
        values[6].put("value", object.purchaseToken);
        values[7].put("value", object.signedData);
        values[8].put("value", object.signature);
        values[9].put("value", object.price);
        values[10].put("value", object.versionCode);
        values[11].put("value", object.versionName);
        values[12].put("value", object.artikulId);
        values[13].put("value", object.sendStatus);
        values[14].put("value", object.billingVersion);
        values[15].put("value", object.userLevel);
        values[16].put("value", object.amount);
        values[17].put("value", object.money1);
        values[18].put("value", object.money2);
        values[19].put("value", object.exp);
        values[20].put("value", object.mult);
        values[21].put("value", object.billingType);        
        return true;
    }
    
    public void sendStatistic() {
    	// Reads through the static instance and selects only records in STATUS_CONSUMED.
    	Collection <PurchaseData> listToSend = PurchaseStorage.get().listByIndex(INDEX_LIST_SEND_STATUS, STATUS_CONSUMED);
    	// Maps row id to orderId for each record put into the payload, so the reply can be matched
    	// back to database rows.
    	final HashMap<Integer, String> listOrderId = new HashMap<Integer, String>();
    	if(listToSend != null) {
			JSONArray arrayPurchaseData = new JSONArray();
			int i = 0;
			for(PurchaseData data : listToSend) {
				try {
					arrayPurchaseData.put(data.getJsonForSend());
					listOrderId.put(data.id, data.orderId);
					// The check follows the add and precedes the increment, so the array holds up
					// to MAX_SEND_COUNT + 2 entries (12 with the limit of 10). Entries that throw
					// are skipped and not counted.
					if (i > MAX_SEND_COUNT) break;
					i++;
				} catch (JSONException e) {
					Log.e(BillingManager.TAG, "PurchaseStorage_sendStatistic bad json: " + data);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(BillingManager.TAG, "PurchaseStorage_sendStatistic Exception!");
					e.printStackTrace();
				}
			}
    		Log.d(BillingManager.TAG, "SENDING: " + arrayPurchaseData.toString());
    		// An empty selection still sends "[]".
    		NetworkProtocol.staticAction(arrayPurchaseData.toString(), new IHTTPCallback() {
    			@Override
    			public void httpCallback(HashMap<String, Object> responce) {
    				// Expects "status" equal to "OK" and a "response" object whose "accepted"
    				// array lists order IDs; any other reply is logged.
    				if (responce.get("status").equals("OK")) {
    					try {
    						JSONArray oids = ((JSONObject)responce.get("response")).getJSONArray("accepted");
    						ArrayList<String> processedOrderIds = new ArrayList<String>();
    						for(int i=0; i < oids.length(); i++) {
								processedOrderIds.add(oids.getString(i));
							}
    						// Only records whose orderId was accepted move to STATUS_SENT and are
    						// saved. The rest stay STATUS_CONSUMED and are selected again on the
    						// next call.
    						for(Integer id : listOrderId.keySet()) {
								if(processedOrderIds.contains(listOrderId.get(id))) {
									PurchaseData data = PurchaseStorage.get().getData(id);
									data.setSendStatus(STATUS_SENT);
									PurchaseStorage.get().save(data);
									Log.d(BillingManager.TAG, "PurchaseStorage_sendStatistic_staticAction orderId "+ data.orderId +" sent ok");
								} else {
									Log.e(BillingManager.TAG, "PurchaseStorage_sendStatistic_staticAction orderId " + listOrderId.get(id) + " isn't sent!");
								}
							}
    					} catch (Exception e) {
    						Log.e(BillingManager.TAG, "PurchaseStorage_sendStatistic error processing responce: " + e.toString());
    					}
    				} else {
    					Log.e(BillingManager.TAG, "PurchaseStorage_sendStatistic error sending statistics "+responce.get("textError"));
    				}
    			}
    		});
    	} else {
    		Log.e(BillingManager.TAG, "PurchaseStorage_sendStatistic listToSend == null");
    	}
    }
}
