/*
 * Requests the offer list, checks that the reply's MD5 matches the payload plus the secret key,
 * parses offers and transactions, and reports the outcome to an OfferListNotifier. getOfferList
 * builds the query from RequestParams plus encoded "param[key]" entries, fetches on a background
 * thread, and runs buildResponse inside a class lock because the notifier is kept in a static
 * field that buildResponse reads. buildResponse reports success or failure to the notifier itself
 * and returns true whenever it completes. So the thread's own failure message is sent only when
 * there is no response or buildResponse throws.
 */
package com.garsanex.offerwall;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfferList {
	private static OfferListNotifier offerListNotifier;
	/**
	 * Public static, so it holds the query of the most recent request from any caller.
	 */
	public static String offerURLParams;
	private ArrayList<OfferObj> offerObjList;
	private ArrayList<TransactionObj> transactionObjList; 

  // Splits a "hash=<md5>&json=<payload>" body into the "hash" and "on" entries
  private static Map getQueryMap(String hashBody)
  {
		Map map = null;
  	
  	// For "hash=abc&json={...}" this gives ["hash=abc", "on={...}"]; a body containing "&js" any
  	// other number of times yields a length other than 2 and null.
  	String [] splitQueryRaw = hashBody.split("&js");
    
  	if(splitQueryRaw.length != 2) {
  		return null;
  	}
  	
    map = new HashMap();
    
    String [] splitPair = splitQueryRaw[0].split("=");
    String key = splitPair[0];
    if(!key.equals("hash")) {
    	return null;
    }
    // Takes only the text between the first and second "=", so a hash holding "=" is cut short;
    // "hash" with no "=" throws ArrayIndexOutOfBoundsException.
    String value = splitQueryRaw[0].split("=")[1];
    map.put( key, value );
    
    splitPair = splitQueryRaw[1].split("=");
    key = splitPair[0];
    if(!key.equals("on")) {
    	return null;
    }
    // Drops the three characters "on=" so the payload keeps any "=" it contains.
    value = splitQueryRaw[1].substring(3);
    map.put( key, value );

    return map;
  }
  
  private boolean buildResponse(String response, String secretKey) throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
  	boolean result = false;
  	// Both lists are rebuilt on each call, so a failed parse never passes stale items on.
  	offerObjList = new ArrayList<OfferObj>();
		transactionObjList = new ArrayList<TransactionObj>();
		Map map = getQueryMap(response);
		if(map != null) {
			String hash = (String) map.get("hash");
			String jsonString = (String) map.get("on");
			
			// An empty hash or payload skips parsing and falls through to the failure notice.
			if(!hash.equals("") && !jsonString.equals("")) {
				if(!hash.equals(Hash.MD5(jsonString + secretKey))){
					result = false;
					Log.e("HASH_SERV", hash);
					Log.e("HASH_PHONE", Hash.MD5(jsonString + secretKey));
				}
				else
				{
					try {
						JSONObject json = new JSONObject(jsonString);
						JSONArray offerList = json.getJSONArray("offer");
						JSONArray transactionList = json.getJSONArray("money");
						Log.v("OFFER", "Offers count: " + offerList.length());
						for(int i = 0; i < offerList.length(); i++)
						{
							OfferObj item = new OfferObj();
						
							try {
								// These three fields are optional; if one is missing the later
								// ones in this block stay unset.
								item.terms = offerList.getJSONObject(i).getString("terms").replaceAll("&amp;", "&");
								item.windowTitle = offerList.getJSONObject(i).getString("windowTitle").replaceAll("&amp;", "&");
								item.buttonText = offerList.getJSONObject(i).getString("buttonText").replaceAll("&amp;", "&");
							} catch (Exception e) {
							}
							// These fields are required; a missing one throws to the outer catch
							// and fails the whole list.
							item.cost = offerList.getJSONObject(i).getString("cost").replaceAll("&amp;", "&");
							item.name = offerList.getJSONObject(i).getString("name").replaceAll("&amp;", "&");
							item.appURL = offerList.getJSONObject(i).getString("appURL");
							item.iconURL = offerList.getJSONObject(i).getString("iconURL");
							item.description = offerList.getJSONObject(i).getString("description").replaceAll("&amp;", "&");
							try {
								// Accepts either a JSON number or a numeric string, e.g. 5 or "5".
								item.amount = offerList.getJSONObject(i).getInt("amount");
							} catch (Exception e) {
								item.amount = Integer.parseInt(offerList.getJSONObject(i).getString("amount"));
							}
							try {
								item.maxTimesToDisplay = offerList.getJSONObject(i).getInt("maxTimesToDisplay");						
							} catch (Exception e) {
								item.maxTimesToDisplay = Integer.parseInt(offerList.getJSONObject(i).getString("maxTimesToDisplay"));						
							}
							// Reads the field again with getInt; a throw here also reaches the
							// outer catch and fails the list.
							item.maxTimesToDisplay = offerList.getJSONObject(i).getInt("maxTimesToDisplay");
							
							offerObjList.add(item);
						}

						Log.v("OFFER", "Transactions count: " + transactionList.length());
						for(int i = 0; i < transactionList.length(); i++)
						{
							TransactionObj item = new TransactionObj();
							item.transactionId = transactionList.getJSONObject(i).getString("transactionId");
							item.gameId = transactionList.getJSONObject(i).getString("gameId");
							try {
								item.money = transactionList.getJSONObject(i).getInt("money");
							} catch (Exception e) {
								item.money = Integer.parseInt(transactionList.getJSONObject(i).getString("money"));
							}
							transactionObjList.add(item);
						}
						result = true;
					} catch (Exception e) 
					{
						result = false;
					}
				}
			}
		}
		
		// Callers get exactly one callback from this method: the parsed lists or "Bad response
		// from server".
		if(result) {
			offerListNotifier.getOfferListResponse(offerObjList, transactionObjList);
		} else {
			offerListNotifier.getOfferListResponseFailed("Bad response from server");
			// Set to true so the caller does not send a second failure message.
			result = true;
		}
		
		return result;
  }
  
  public void getOfferList(OfferListNotifier objOfferListNotifier, Hashtable<String, String> params, final String secretKey)
	{
		offerURLParams = RequestParams.getURLParams();
		offerURLParams += "&action=offer";
		
		if(params != null) {
			Iterator it = params.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry me  = (Map.Entry)it.next();
				// Keys are appended unencoded while values go through URL encoding.
				offerURLParams += "&param[" + ((String) me.getKey()) + "]=" + RequestParams.encode((String) me.getValue());
			}
		}
		
		Log.i("OFFER", "URLParams: " + offerURLParams);
		final String requestParams = offerURLParams;
		final OfferListNotifier notifier = objOfferListNotifier;
		Thread l = new Thread(new Runnable()
		{
			public void run()
			{
				boolean parseOK = false;
				
				String response = URLConnect.connectToURLGet("http://service.example/di.php?", requestParams,
					15000, 30000);

				if (response != null) {
					try {
						// The lock keeps one thread's notifier from being swapped out while
						// another thread's buildResponse is using the static field.
						synchronized (OfferList.class) {
							offerListNotifier = notifier;
							parseOK = buildResponse(response, secretKey);
						}
					} catch (Exception e) {
					}
				}

				if(!parseOK) {
					notifier.getOfferListResponseFailed("Error retrieving offers list from the server.");
				}

			}
		});
		l.start();
	}
}
