/*
 * Reports app installs to remote counting endpoints from a background thread, started either as an
 * Activity or by constructing the object with a Context. Tracking builds a device id (IMEI, else
 * ANDROID_ID), reads the Wi-Fi MAC and the package name and version, and on a first run fetches a
 * one-line config whose fields fill the six per-network flag and data fields. A "firstping"
 * boolean, stored in preferences named after the package, gates the config fetch and every later
 * request. It is cleared only after the main count request returns HTTP 200, so a failed run
 * repeats the whole first-start path next time. Each request is a GET with a 10-second connect
 * timeout, and its errors are logged and swallowed.
 */
package com.elravo.mmandroid.integration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elravo.mmandroid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CPDCount extends Activity {

	/**
	 * Per-network flag and data fields set by Tracking. "S" enables a network, later runs set
	 * every field to "N", and a config line with fewer than six fields leaves them all empty.
	 */
	String flurry="";
	String smaato="";
	String tapjoy="";
	String flurrydata="";
	String smaatodata="";
	String tapjoydata="";
	 
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achiev_item);
		
		// The network work runs off the main thread, so onCreate returns at once instead of
		// blocking the UI on HTTP calls.
		new Thread(new Runnable() {
			public void run() {
				Tracking(CPDCount.this);
			}
		}).start();

	}
	
	/**
	 * Building the object this way starts tracking immediately against ctx, without going through
	 * the Activity lifecycle. Tracking therefore uses the passed context for system services and
	 * preferences, not this.
	 */
	public CPDCount(final Context ctx){
		new Thread(new Runnable() {
			public void run() {
				Tracking(ctx);
			}
		}).start();
	}
	
    
   /**
    * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
    * twice, switching halfbyte to the low nibble after the first pass. Example: byte 0xA3 gives 10
    * -> 'a', then 3 -> '3', so "a3". A 20-byte SHA-1 digest becomes 40 characters.
    */
   private static String convertToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (byte b : data) { 
            // After b widens to int, >>> leaves sign bits in the high positions, and the mask
            // drops them. So byte -1 (0xFFFFFFFF as an int) still yields 15 here.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 

    /**
     * Hashes the ISO-8859-1 bytes of text with SHA-1 and returns the 40-character lowercase hex
     * form. It is used for the odin parameter of the smaato request.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
    
    public void Tracking (Context context){
    	
    	// Publisher id used both in the config URL path and as the pubid parameter of the count
    	// requests.
    	String pubid="mhouse";
        
    	WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi MAC is sent unencoded as the mac parameter of both count requests.
        String address = wimanager.getConnectionInfo().getMacAddress();
        
        
        	if(context != null) {
                // UDID falls back in order: lowercased IMEI, then ANDROID_ID if that is null or
                // empty, then sixteen zeros if still null.
                String UDID = null;
                try {
                    final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        		
                    if(telephonyManager != null) {
                        final String imei = telephonyManager.getDeviceId();
        
                        if(imei != null) {
                            UDID = imei.toLowerCase();                           
                        }
                    }      
                } catch (Exception e) {
                	// getDeviceId can throw, for example a SecurityException without the
                	// phone-state permission. Catching it leaves UDID null, so the ANDROID_ID
                	// fallback below still runs.
                	Log.e("MOBALOO", "wtf", e);
                }
                
                    if(UDID == null || UDID.length() == 0) {
                    
                        UDID = android.provider.Settings.Secure.getString(context.getContentResolver(), 
                         		 android.provider.Settings.Secure.ANDROID_ID);
                                     
                    }
                
                // Only null is replaced here. An empty ANDROID_ID stays empty and is sent as an
                // empty udid value.
                if(UDID == null) UDID = "0000000000000000";
              
                
                final String packageName = context.getPackageName();
                
                PackageInfo pi = null;
                
        		try {
        			pi = context.getPackageManager().getPackageInfo(packageName, 0);
        		} catch (PackageManager.NameNotFoundException e) {
        			e.printStackTrace();
        		}
        	
                final String appName = pi.packageName;
                final String appVersion = pi.versionName;
            
                
                
                // The preferences file is named after the package. firstping defaults to true, so
                // a fresh install takes the first-start path.
                final SharedPreferences settings = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
               
                boolean firstStart = settings.getBoolean("firstping", true);
        		
                     
          		   		
        		// Read separately from UDID, so the raw ANDROID_ID is sent even when UDID came
        		// from the IMEI.
        		String AndroidID = android.provider.Settings.Secure.getString(context.getContentResolver(), 
        	     		 android.provider.Settings.Secure.ANDROID_ID);
      
        	    if (firstStart){ 
        	    
        	    HttpURLConnection connectionPing = null;
                InputStream pingInput = null;
                try {                    
                    String theping="http://www.mobaloo.com/campaigns/cpd/"+pubid+"/android.html";
                    connectionPing = (HttpURLConnection)new URL(theping).openConnection();
                    connectionPing.setRequestMethod("GET");
                    connectionPing.setConnectTimeout(10000);
                    connectionPing.connect();
                    pingInput = connectionPing.getInputStream();
                    
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(pingInput));

                    String str;
                    
                    // Only the first response line is used. A null line makes the split below
                    // throw, and the catch at the end leaves the fields at their initial empty
                    // strings.
                    str = buffer.readLine();                  
                    
                    // remote config: six colon-separated fields (network flag, network data) for flurry, smaato, tapjoy
                    String[] parts = str.split(":");
                    // Six or more fields fill the pairs in order, and any extra fields are
                    // ignored. Example: "S:x:N::S:123" gives flurry "S", smaato "N" and tapjoy "S"
                    // with tapjoydata "123". Fewer fields clear all six, so every network stays
                    // off.
                    if (parts.length > 5){
                    flurry = parts[0]; 
	    			flurrydata = parts[1]; 
	    			smaato = parts[2]; 
	    			smaatodata = parts[3];
	    			tapjoy = parts[4]; 
	    			tapjoydata = parts[5]; 
                    }else {
	    			flurry = "";
	    			flurrydata = "";
	    			smaato = "";
	    			smaatodata = "";
	    			tapjoy = "";
	    			tapjoydata = "";
                    }	
                    
                    
                    
                    
                   if (connectionPing.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        pingInput.toString();
                    }
                } catch (Exception e) {
                	Log.e("MOBALOO", "wtf", e);
                } finally {
                    // Runs whether or not the request failed, closing the stream before
                    // disconnecting.
                    try {
                        if(pingInput != null) pingInput.close();
                    } catch(IOException io1) {
                    	Log.e("MOBALOO", "wtf", io1);
                    }
                    if(connectionPing != null) connectionPing.disconnect();
                }
        	    
                }else{
                	
                	// On non-first runs every flag is "N", so none of the "S" checks below match.
                	// Since the later block also needs firstStart, nothing is sent at all.
                	flurry = "N";
        			smaato = "N";
        			tapjoy = "N";
        			flurrydata = "N";
        			smaatodata = "N";
        			tapjoydata = "N";
                }
             
        	    // The smaato request sends the URL-encoded app name, UDID, the SHA-1 hex of
        	    // ANDROID_ID, the raw ANDROID_ID and the encoded version. A null AndroidID makes
        	    // SHA1 throw, which the catch below absorbs, so the request is skipped.
        	    if (smaato.equals("S")){
        	    
                    HttpURLConnection connectionSmaato = null;
                    InputStream smaatoInput = null;
                  try {
                	  
                    StringBuilder aurl = new StringBuilder("http://soma.smaato.net/oapi/dl.jsp"); 
                    aurl.append("?app=").append(URLEncoder.encode(appName, "UTF-8"));                              
                    aurl.append("&ownid=").append(UDID);
                    aurl.append("&odin=").append(SHA1(AndroidID));                              
                    aurl.append("&androidid=").append(AndroidID); 
                    aurl.append("&version=").append(URLEncoder.encode(appVersion,"UTF-8"));
                  
                    String theping = aurl.toString();
                    connectionSmaato = (HttpURLConnection)new URL(theping).openConnection();
                    connectionSmaato.setRequestMethod("GET");
                    connectionSmaato.setConnectTimeout(10000);
                    connectionSmaato.connect();
                    smaatoInput = connectionSmaato.getInputStream();
                    
                    
                
                    
                    // Only the status code is checked, and the body is never read.
                    if (connectionSmaato.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.v("MOBALOO","1");
                        
                    }
                } catch (Exception e) {
                	Log.e("MOBALOO", "wtf", e);
                } finally {
                    try {
                        if(smaatoInput != null) smaatoInput.close();
                    } catch(IOException io2) {
                    	Log.e("MOBALOO", "wtf", io2);
                    }
                    if(connectionSmaato != null) connectionSmaato.disconnect();
                }
       	    
        	    }
                
        	    // The tapjoy, main count and flurry requests all sit inside this first-start
        	    // block.
        	    if (firstStart){
                Log.v("MOBALOO",pubid);
              
                if (tapjoy.equals("S")){
                
                HttpURLConnection connectionTapJoy = null;
                InputStream tapjoyInput = null;
              try {
            	  
                StringBuilder aurl = new StringBuilder("http://ws.tapjoyads.com/log_device_app");
                // UDID is appended unencoded. The config's tapjoydata is URL-encoded and sent as
                // app_id.
                aurl.append("?udid=").append(UDID);
                aurl.append("&app_id=").append(URLEncoder.encode(tapjoydata, "UTF-8"));
                aurl.append("&library_type=").append("server");
                aurl.append("&device_type=").append("Android");
   		
                                  
                String theping = aurl.toString();
                connectionTapJoy = (HttpURLConnection)new URL(theping).openConnection();
                connectionTapJoy.setRequestMethod("GET");
                connectionTapJoy.setConnectTimeout(10000);
                connectionTapJoy.connect();
                tapjoyInput = connectionTapJoy.getInputStream();
                if (connectionTapJoy.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Log.v("MOBALOO","2");
                    
                }
            } catch (Exception e) {
            	Log.e("MOBALOO", "wtf", e);
            } finally {
                try {
                    if(tapjoyInput != null) tapjoyInput.close();
                } catch(IOException io3) {
                	Log.e("MOBALOO", "wtf", io3);
                }
                if(connectionTapJoy != null) connectionTapJoy.disconnect();
            }
        	    }
        	   
        	    
                
                
                HttpURLConnection connectionMobaloo = null;
                InputStream mobalooInput = null;
                
                try {               
                  StringBuilder aurl = new StringBuilder("http://www.mobaloo.com/campaigns/pruebas/countcpd.php");
                  // Inside this block firstStart is true, so the parameter is always "true" here.
                  aurl.append("?firststart=").append(firstStart);                                
                  aurl.append("&pubid=").append(pubid);
                  
                  
                  aurl.append("&udid=").append(UDID);                             
             
                  aurl.append("&device=").append("android");
                  aurl.append("&androidid=").append(AndroidID); 
                  aurl.append("&mac=").append(address); 
                  aurl.append("&appname=").append(URLEncoder.encode(appName, "UTF-8"));               
                  String theping = aurl.toString();
                  connectionMobaloo = (HttpURLConnection)new URL(theping).openConnection();
                  connectionMobaloo.setRequestMethod("GET");
                  connectionMobaloo.setConnectTimeout(10000);
                  connectionMobaloo.connect();
                  mobalooInput = connectionMobaloo.getInputStream();
                  // Only a 200 response clears firstping. commit writes synchronously, which is
                  // acceptable on this background thread. Any other code or an exception keeps the
                  // flag true, so the next run refetches the config and repeats every request.
                  if (connectionMobaloo.getResponseCode() == HttpURLConnection.HTTP_OK) {
                      
                      Log.v("MOBALOO","3");
                      
                      if (firstStart) {
                          firstStart = false;
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putBoolean("firstping", firstStart);  
                          editor.commit();
                      
                     
                      }
                     
                      Log.v("MOBALOO","Success");
                      
                  }
              } catch (Exception e) {
            	  Log.e("MOBALOO", "wtf", e);
              } finally {
                  try {
                      if(mobalooInput != null) mobalooInput.close();
                  } catch(IOException io4) {
                	  Log.e("MOBALOO", "wtf", io4);
                  }
                  if(connectionMobaloo != null) connectionMobaloo.disconnect();
              }
                
                // The flurry request goes to the same counting endpoint with firststart=false and
                // red=flurry. It is sent after the main count whatever that request's outcome.
                if (flurry.equals("S")){
                    
          		  HttpURLConnection connectionFlurry = null;
          	        InputStream flurryInput = null;
          	      
          	      try {         
          	    	  
          	          StringBuilder aurl = new StringBuilder("http://www.mobaloo.com/campaigns/pruebas/countcpd.php");    
          	          aurl.append("?firststart=").append("false");                                
          	          aurl.append("&pubid=").append(pubid);
          	          aurl.append("&udid=").append(UDID); 
          	          aurl.append("&androidid=").append(AndroidID); 
          	          aurl.append("&red=").append("flurry"); 
          	          aurl.append("&mac=").append(address); 
          	          aurl.append("&device=").append("android");
          	        aurl.append("&appname=").append(URLEncoder.encode(appName, "UTF-8"));
          	          
          	          String theping = aurl.toString();
          	          connectionFlurry = (HttpURLConnection)new URL(theping).openConnection();
          	          connectionFlurry.setRequestMethod("GET");
          	          connectionFlurry.setConnectTimeout(10000);
          	          connectionFlurry.connect();
          	          flurryInput = connectionFlurry.getInputStream();
          	          if (connectionFlurry.getResponseCode() == HttpURLConnection.HTTP_OK) {
          	         	 Log.v("MOBALOO", "4");
          	             
          	          }
          	      } catch (Exception e) {
          	    	  Log.e("MOBALOO", "wtf", e);
          	      } finally {
          	          try {
          	              if(flurryInput != null) flurryInput.close();
          	          } catch(IOException io5) {
          	          	Log.e("MOBALOO", "wtf", io5);
          	          }
          	          if(connectionFlurry != null) connectionFlurry.disconnect();
          	      }
          	    }
            
        	    } 
            }
        
    }

}
