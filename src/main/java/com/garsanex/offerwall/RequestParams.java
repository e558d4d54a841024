/*
 * Gathers device, app and locale details into static fields and builds the query string and MD5
 * hash shared by every request. prepare stores the app id, key and guid, then the constructor
 * stores the context and runs init to read the package version, build model and SDK, locale,
 * Android ID, telephony ids, a stored referrer and screen metrics. getURLParams reads only these
 * static fields, so a call before prepare uses the empty defaults. An exception in init skips the
 * remaining fields, leaving their previous values.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

final class RequestParams {
	private static Context context = null;
	private static RequestParams requestParams = null;
	private static String andID = "";
	private static String devIMEI = "";
	private static String devIMSI = "";
	private static String devModel = "";
	/**
	 * isRoot always returns false, so this is always "0".
	 */
	private static String devRoot =  isRoot() ? "2" : "0";
	private static String devPlatform = "";
	private static String devOS = "";
	private static String devCountryCode = "";
	private static String devLanguage = "";
	private static String appID = "";
	private static String appVersion = "";
	private static String secretKey = "";
	private static String devScreenDensity = "";
	private static String devScreenWidth = "";
	private static String devScreenHeight = "";
	private static String referralURL = "";
	private static String guid = "";
	
	private void init()
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			appVersion = pi.versionName;
			
			devPlatform = "android";
	
			devModel = android.os.Build.MODEL;
			devOS = Build.VERSION.SDK;
		    devCountryCode = Locale.getDefault().getCountry();
		    devLanguage = Locale.getDefault().getLanguage();

			andID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// If the telephony lookup throws, both ids fall back to "0".
				devIMEI = mTelephonyMgr.getDeviceId();			
				devIMSI = mTelephonyMgr.getSubscriberId();			
			} catch (Exception e) {
				devIMEI = "0";
				devIMSI = "0";
			}
			
			if (devIMEI == null) {
				devIMEI = "0";
			}

			if(devIMSI == null) {
				 devIMSI = "0";
			}
			
			SharedPreferences settings = context.getSharedPreferences("OfferWallPrefrences", 0);
			
			// A stored "Referrer" is used only when present and non-empty.
			String tempReferralURL = settings.getString("Referrer", null);
			if ( tempReferralURL != null && !tempReferralURL.equals("") ) {
				referralURL = tempReferralURL;
			}
			
			try {
				// Without a usable IMEI, use a stored or newly generated "EMU" device id
				if (devIMEI.length() == 0  ||  devIMEI.equals("000000000000000") || devIMEI.equals("0")) {
					StringBuffer buf = new StringBuffer();
					buf.append( "EMU" );
				
					String constantChars = "1234567890abcdefghijklmnopqrstuvw";
					String devId = settings.getString("emuDevID", null);
					if ( devId != null && !devId.equals("") ) {
						devIMEI = devId;
					}
					else {
						// Math.random()*100 gives 0 to 99, and %30 maps that to 0 to 29, so only
						// the first 30 characters are used; e.g. 47 gives index 17.
						for (int i = 0; i < 12; i++)					
							buf.append(constantChars.charAt( ((int)(Math.random() * 100)) % 30 ));

						devIMEI = buf.toString().toLowerCase();

						SharedPreferences.Editor editor = settings.edit(); 
						// Saved so later runs reuse the same "EMU" id instead of making a new one.
						editor.putString("emuDevID", devIMEI);
						editor.commit();
					}
				}
			} 
			catch (Exception e) {
				devIMEI = "0";
			}
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
			wm.getDefaultDisplay().getMetrics(displaymetrics); 
			
			// Stored as strings; if anything above throws, these stay empty and getURLParams omits
			// the screen parameters.
			devScreenWidth = String.valueOf(displaymetrics.widthPixels);
			devScreenHeight = String.valueOf(displaymetrics.heightPixels);
			devScreenDensity = String.valueOf(displaymetrics.densityDpi);
		} catch (Exception e) {}
	}
	
	private static String getHash(long rand)
	{
		String result = null;
		try {
			// Joins a subset of the query fields with ":" plus the secret key and the same rand
			// that is sent, with the model URL-encoded as it is in the query.
			result = Hash.MD5(
				appID + ":" +
				appVersion + ":" +
				devCountryCode + ":" +
				andID + ":" +
				devLanguage + ":" +
				encode(devModel) + ":" +
				devOS + ":" +
				devPlatform + ":" +
				devRoot + ":" +
				secretKey + ":" +
				rand
				);
		} catch (Exception e) {
			// On failure the query carries an empty "hash=".
			result = "";
		}
		return result;
	}

	private static boolean isRoot()
	{
		return false;
	}

	static String encode(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On UnsupportedEncodingException the raw value is returned, and it may still hold
			// characters that are not URL-safe.
			return value;
		}
	}
	
	public static RequestParams getRequestParamsInstance()
	{
		return RequestParams.requestParams;
	}
	
	public static void prepare(Context context, String app_ID, String secret_Key, String guID)
	{
		appID = app_ID;
		secretKey = secret_Key;
		guid = guID;
		requestParams = new RequestParams(context);
	}
	
	public RequestParams(Context context)
	{
		RequestParams.context = context;
		init();
	}

	public static String getURLParams()
	{
		String urlParams = "";
		
		// The device ids are not URL-encoded, unlike the model and guid.
		urlParams += "udid=" + devIMEI + "&"; 
		urlParams += "andID=" + andID + "&"; 
		urlParams += "imsi=" + devIMSI + "&"; 
		urlParams += "devName=" + encode(devModel) + "&";
		urlParams += "devType=" + devPlatform + "&";
		urlParams += "flags=" + devRoot + "&";
		urlParams += "os=" + devOS + "&";
		urlParams += "country=" + devCountryCode + "&";
		urlParams += "lang=" + devLanguage + "&";
		urlParams += "offerVer=4&";
		urlParams += "appId=" + appID + "&";
		urlParams += "appVer=" + appVersion;

		try {
			if(guid != null && !guid.equals("")) {
				urlParams += "&guid=" + encode(guid);
			}
		} catch (Exception e) {
		}
		
		// Separates the next parameter, e.g. "...appVer=1.0&" when no guid is set.
		urlParams += "&";
		// Screen parameters are added only when all three values are non-empty.
		if((devScreenDensity.length() > 0) && (devScreenHeight.length() > 0) && devScreenWidth.length() > 0)
		{
			urlParams += "scrDensity=" + devScreenDensity + "&";
			urlParams += "scrHeight=" + devScreenHeight + "&";
			urlParams += "scrWidth=" + devScreenWidth + "&";
		}

		// 100000000 plus a value in [0, 899999999) always gives a nine-digit number, from
		// 100000000 to 999999998.
		long rand = (long) (100000000 + Math.random() * 899999999);
		String hash = getHash(rand);

		if(!referralURL.equals("")) {
			// The referrer is appended as stored, so it must already be in query form.
			urlParams += referralURL + "&";
		}
		// rand and hash come last, and the hash is built from this same rand.
		urlParams += "rand=" + rand + "&";
		urlParams += "hash=" + hash;

		return urlParams;
	}
}
