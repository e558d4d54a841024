/*
 * Builds the query string for one event. It holds the common fields (app key, device identifiers,
 * level, time, metric name, cheater flag) plus positional parameters p0, p1 and so on, and ends
 * with an MD5 signature s. The signature covers the keys sorted case-insensitively, each written
 * as encoded key=value with no separator, followed by the secret key.
 */
package com.elravo.gistat2;

import com.elravo.helpers.CommonHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class GIStatRequestBuilder {

    
    public static String buildSignedRequest(String metricName, long time, long level, String... params) {
	Map<String, String> requestAsMap = new HashMap<String, String>();
	
	requestAsMap.put("ak", Integer.toString(GIStat.getAppKey()));
	requestAsMap.put("su", GIStat.getSystemUDID());
	requestAsMap.put("cu", GIStat.getCustomUDID());
	requestAsMap.put("gu", GIStat.getGeneratedUDID());
	requestAsMap.put("mac", GIStat.getMacAddress());
	requestAsMap.put("l", Long.toString(GIStat.getCurrentLevel()));
	requestAsMap.put("t", Long.toString(time));
	requestAsMap.put("m", metricName);
	
	//ANTICHEAT
	if(GIStat.ANTICHEAT_IS_CHEATER){
		requestAsMap.put("ch", "true");
	}
	//ANTICHEAT
	
	for (int i = 0, l = params.length; i < l; i++){
	    requestAsMap.put("p" + Integer.toString(i), params[i]);
		}
	return buildSignedRequest(requestAsMap, Integer.toString(GIStat.getAppKey()), GIStat.getSecretKey());
    }

    public static String buildSignedRequest(Map<String, String> requestAsMap, String appKey, String secretKey) {
		StringBuffer strBuffForMD5 = new StringBuffer();
		
		// Sorting makes the signature depend only on the pairs, not on HashMap iteration order.
		TreeMap<String, String> orderedRequests = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		orderedRequests.putAll(requestAsMap);
		
		Iterator<String> it = orderedRequests.keySet().iterator();
		while(it.hasNext()) {
		    String key = it.next();
		    strBuffForMD5.append(URLEncoder.encode(key));
		    strBuffForMD5.append("=");
		    strBuffForMD5.append(URLEncoder.encode(orderedRequests.get(key)));
		}
		strBuffForMD5.append(secretKey);
		
		String md5hash = CommonHelper.getMD5(strBuffForMD5.toString());
		
		StringBuffer request = new StringBuffer();
		
		request.append('?');
        // The URL uses HashMap order. Every pair ends with '&', so the trailing s=hash needs no
        // extra separator. s itself is not part of the signed string.
        for (Map.Entry<String, String> entry : requestAsMap.entrySet()) {
            request.append(URLEncoder.encode(entry.getKey()));
            request.append('=');
            request.append(URLEncoder.encode(entry.getValue()));
            request.append('&');
        }
        
        request.append("s");
        request.append('=');
        request.append(md5hash);
        
        return request.toString();
    }
}
