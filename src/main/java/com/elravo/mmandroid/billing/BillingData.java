/*
 * Stores billing records in the user_billing table and reports the ones waiting for statistics to
 * the server in batches. BillingStorage maps each BillingData field to a column and indexes
 * records by requestId (unique) and by statSent. sendStatistics picks records with statSent 1,
 * rewrites each record's comma-separated data text into a JSON object, adds timing, level and
 * signature data kept in PaymentValidateData, and posts the array. When the server accepts an
 * order id, that record is saved with statSent 2, so the statSent 1 lookup no longer returns it.
 */
package com.elravo.mmandroid.billing;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorage;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One billing record: statSent 1 marks it for sendStatistics, and the server callback sets 2 once
 * its order id is accepted.
 */
public final class BillingData extends AbstractDatas.IntKeyStorageData {
	int status = 0;
	public String data;
	long requestId;
	long ctime;
	long ptime = 0;
	int statSent = 0;
	
	public static final class BillingStorage extends AbstractIntKeyUserStorage<BillingData> {
		private static BillingStorage _instance = null;
		/**
		 * Returns the most recently constructed storage, or null before any has been built.
		 */
		public static BillingStorage get() {
			return _instance;
		}

		public BillingStorage(SQLiteDatabase _db) {
			super(_db, "user_billing", "order_id,status,data,ctime,ptime,stat_sent");
			_instance = this;
			// Index order matters: sendStatistics and isFirstPayment query position 1, which is
			// the statSent index.
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedUniqueIndex<Long, BillingData>() {
						@Override
						public Long getIndexKey(BillingData object) {
							return object.requestId;
						}
					}, new AbstractIndexes.HashedIntIndex<BillingData>() {
						@Override
						public Integer getIndexKey(BillingData object) {
							return object.statSent;
						}
					}
			};
		}

		@Override
		protected boolean fillSaveData(BillingData object, ContentValues map) {
			map.put("order_id", object.requestId);
			map.put("status", object.status);
			map.put("data", object.data);
			map.put("ctime", object.ctime);
			map.put("ptime", object.ptime);
			map.put("stat_sent", object.statSent);
			return true;
		}

		@Override
		protected BillingData fillData(AbstractWindowedCursor cs)
				throws Exception {
			// Reads cursor columns 1 to 6 in the order of the column list passed to the
			// superclass; column 0 is not read here.
			BillingData data = new BillingData();
			data.requestId = cs.getLong(1);
			data.status = cs.getInt(2);
			data.data = cs.getString(3);
			data.ctime = cs.getLong(4);
			data.ptime = cs.getLong(5);
			data.statSent = cs.getInt(6);
			return data;
		}
		
		public void sendStatistics() {
			sendStatistics(null, null, null);
		}
		
		public void sendStatistics(String artikulId, String signedData, String signature) {
			// Only records whose statSent key is 1 are reported.
			Collection<BillingData> billings = listByIndex(1, 1);
			if (billings == null || billings.size() == 0)
				return;
			
			final HashMap<Integer, String> ids = new HashMap<Integer, String>();
			JSONArray arr = new JSONArray();
			for(BillingData b: billings) {
				try {
					String[] strArr = b.data.split(",");
					int wasMult = 0;
					String newStr = "";
					// Rejoins the comma-split pieces, except that a digit-led piece right after
					// the first "mult" piece is glued on with a dot, e.g. "mult:1,5,item:a"
					// becomes "mult:1.5,item:a".
					for(String s: strArr) {
						// the part after "mult..." that starts with a digit is its fractional part split off by the comma
						if (wasMult == 1) {
							wasMult = 2;
							if ("0123456789".contains(s.substring(0, 1))){
								newStr += "." + s;
								continue;
							}
						} 
						
						if (wasMult == 0 && s.startsWith("mult")) {
							wasMult = 1;
						} 
						
						if (newStr.length() != 0)
							newStr += ",";
						newStr += s;
					}
					// drop everything from purchaseToken up to purchaseTime
					if (newStr.contains("purchaseToken")) {
						int pos1 = newStr.indexOf(",purchaseToken");
						int pos2 = newStr.indexOf(",purchaseTime");
						newStr = newStr.substring(0, pos1) + newStr.substring(pos2);
					}
					// The data text has no outer braces, so they are added before parsing as JSON.
					JSONObject jsonObject = new JSONObject("{"+newStr+"}");
					
					String pack = (String)jsonObject.remove("item");
					Object tmp = jsonObject.remove("order");
					String oid = new String(tmp.toString());
					jsonObject.remove("porder");
					jsonObject.put("orderId", oid);
					jsonObject.put("packName", pack);
					jsonObject.put("purchaseDate", b.ptime);
					jsonObject.put("playTime", b.ctime - UserStorage.firstVisit);
					jsonObject.put("level", UserStorage.level);
					jsonObject.put("status", b.status);
	
					// A stored signature pair is used only when none was passed in; a passed pair
					// with no stored entry is saved for this order id and attached.
					PaymentValidateData validateData = PaymentValidateData.PaymentValidateStorage.get().itemByUniqueIndex(oid);
					if (validateData != null) {									
						String msg = "oid = " + oid 
								+ " |Exists" 
								+ "|validateData.oid = " + validateData.orderId 
								+ " validateData.signedData = " + validateData.signedData 
								+ " validateData.signature = " + validateData.signature
								;
						if (signedData == null && signature == null) {
							jsonObject.put("signedData", validateData.signedData);
							jsonObject.put("signature", validateData.signature);
						}
					} else if(signedData != null && signature != null) {
						validateData = new PaymentValidateData();
						validateData.orderId = oid;
						validateData.signedData = signedData;
						validateData.signature = signature;
						PaymentValidateData.PaymentValidateStorage.get().save(validateData);
						
						String msg = " |Create" 
								+ "|validateData.oid = " + oid 
								+ " validateData.signedData = " + signedData
								+ " validateData.signature = " + signature
								;
						jsonObject.put("signedData", signedData);
						jsonObject.put("signature", signature);
					}
					
					if (artikulId != null) {
						jsonObject.put("artifact_add", artikulId);
					}

					// Fills signedData or signature from the arguments when the lookup above did
					// not set them.
					if (signedData != null && jsonObject.has("signedData") == false) {
						jsonObject.put("signedData", signedData);
					}
	
					if (signature != null && jsonObject.has("signature") == false) {
						jsonObject.put("signature", signature);
					}
					
					// Records with status 2 are left out of the upload but still tracked in ids,
					// so they keep the loop's batch count.
					if (b.status != 2)
						arr.put(jsonObject);
					ids.put(b.id, oid);
				} catch (Exception ex) {
					Log.e("BillingStorage|sendStat", "Error in payment data: "+ex.toString());
					ex.printStackTrace();
				}
				// Stops once more than 10 records were tracked, so at most 11 go into one request;
				// records that threw are not counted.
				if (ids.size() > 10)
					break;
			}
			
			// Sends whenever any record was tracked, even if every one had status 2 and the array
			// is empty.
			if (ids.size() != 0) {
				NetworkProtocol.staticAction(arr.toString(), new IHTTPCallback() {
					@Override
					public void httpCallback(HashMap<String, Object> response) {
						if (response.get("status").equals("OK")) {
							try {
								JSONArray jsonArray = ((JSONObject)response.get("response")).getJSONArray("accepted");
								ArrayList<String> arr = new ArrayList<String>();
								for(int i=0; i<jsonArray.length(); i++) {
									arr.add(jsonArray.getString(i));
									Log.w("static", "oid="+jsonArray.getString(i));
								}
							
								for(Integer id: ids.keySet()) {
									Log.w("static", "orderId="+ids.get(id));
									// Only records whose order id is in the server's accepted list
									// move to statSent 2; the others stay at 1 and are retried on
									// the next call.
									if (arr.contains(ids.get(id))) {
										BillingData bdata = getData(id);
										bdata.statSent = 2;
										save(bdata);
									}
								}
							} catch (Exception ex) {
								Log.e("BillingStorage|sendStat", "Error processing responce: "+ex.toString());
							}
						} else {
							Log.e("BillingStorage|sendStat", "Error sending statistics " + response.get("textError"));
						}
					}
				});
			}
		}
		
		public boolean isFirstPayment() {
			Collection<BillingData> success = listByIndex(1, 1);
			Collection<BillingData> wait = listByIndex(1, 2);
			// True only when both statSent lookups, for keys 1 and 2, return null.
			return success == null && wait == null;
		}
	}

}
