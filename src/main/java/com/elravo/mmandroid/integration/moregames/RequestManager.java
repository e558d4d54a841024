/*
 * Builds signed HTTP requests for a game server, sends them over URLConnection in one of three
 * threading modes, and parses signed replies. sendPostRequest and sendGetRequest pick a random
 * seed and append device and locale parameters. They sign the query with an MD5 over the salt,
 * device ids, action and seed, then pass a RequestData to processRequest. processRequest runs
 * handleRequest inline, on one queue-draining worker thread, or in an AsyncTask, and reports to
 * the RequestListener. parseJSONResponse checks a hash=...&json=... reply against the same salt
 * and matches the echoed rand to the seed.
 */
package com.elravo.mmandroid.integration.moregames;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elravo.mmandroid.data.LiquidStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each constructor call overwrites the static instance, so instance() returns the most recently
 * built manager.
 */
public class RequestManager {

    public static final int RM_OK = 0;
    public static final int RM_BAD_RESPONSE = -1;

    public static final int THREAD_OPTION_SAME    = 0; /* executes in same thread */
    public static final int THREAD_OPTION_SEPARATE  = 1; /* queues requests for one worker thread */
    public static final int THREAD_OPTION_ASYNC_TASK  = 2; /* uses android Async task */

    /**
     * No-op listener: subclasses override only the callbacks they need and set mCancelFlag to stop
     * a download between reads in handleRequest.
     */
    public static class RequestAdapter implements RequestListener{
    	/**
    	 * Volatile so that a write from the caller's thread is seen by the worker or AsyncTask
    	 * thread that polls it after each read.
    	 */
    	protected volatile boolean mCancelFlag=false;
		@Override
		public void onSuccess(int rand, byte[] data) {
		}
		@Override
		public void onFailure() {
		}
		@Override
		public boolean getCancelFlag() { return mCancelFlag;}
		@Override
		public void onDataReceived(ByteArrayOutputStream bos) { }
		
    }
    
    /**
     * onSuccess receives RequestData.randSeed, which is 0 when no system info was signed.
     * onDataReceived gets the whole buffer so far after every chunk. In AsyncTask mode onSuccess
     * and onFailure run in onPostExecute; in the other modes they run on the thread that did the
     * read.
     */
    public interface RequestListener {
        void onSuccess(int rand, byte[] data);
        void onFailure();
        boolean getCancelFlag();
        void onDataReceived(ByteArrayOutputStream bos);
    }
    
    /**
     * data holds the POST body and stays null for GET, which makes handleRequest skip the output
     * stream; responseData is filled only after a complete read.
     */
    private class RequestData{
        URL url;        
        String data;
        int randSeed;
        RequestListener listener;
        int timeout;
        byte[] responseData;
    }

    public static RequestManager instance(){
        if(instance==null){
            instance = new RequestManager(LiquidStorage.getCurrentActivity());
        }
        return instance;
    }

    public RequestManager(Context ctx){
        // A null context is accepted here, but makeRequestString and systemInfoRequstParams
        // dereference ctx, so sending any signed request needs a non-null context.
        this.ctx = ctx != null ? ctx.getApplicationContext() : null;
        _salt = DEFAULT_REQUEST_SALT;
        _connId = 0;
        instance = this;
    }
    
    public void setSalt(String salt){
        _salt = salt;
    }
    
    public void setIgnoreHash(boolean ignore) {
        mIgnoreHashCheck = ignore;
    }
    
    /**
     * The hash input concatenates salt, udid, imei, action and seed with no separators, so the
     * server must rebuild the same string. action is appended last and unencoded, so everything
     * after action= belongs to it.
     */
    private String makeRequestString(String requestString,int randSeed){
        String udid = Settings.Secure.getString(this.ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        
        String imei = "0";
        String imsi = "0";
        // Any exception from the telephony service leaves imei and imsi at "0".
        try{
            TelephonyManager mTelephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mTelephonyMgr.getDeviceId();
            imsi = mTelephonyMgr.getSubscriberId();
        }catch(Exception e){
            //device ids stay at their defaults
        }
        // Only imsi is normalised; a null imei is formatted as the text null in both the hash
        // input and the query.
        if(imsi==null){
            imsi = "";
        }
            
        String randomParamStr = "" + randSeed;
        
        StringBuilder s = new StringBuilder(200);
        s.append(_salt);
        s.append(udid);
        s.append(imei);
        s.append(requestString);
        s.append(randomParamStr);
        
        String hash = Utils.calcMD5Hash(s.toString());

        StringBuilder str = new StringBuilder(200);
        str.append(String.format("udid=%s&",udid));
        str.append(String.format("imei=%s&",imei));
        str.append(String.format("imsi=%s&",imsi));
        str.append(String.format("uniq=%s&","100500"));
        str.append(String.format("guid=%s&","100500"));
        str.append(String.format("rand=%s&",randomParamStr));
        str.append(String.format("hash=%s&",hash));
        str.append(String.format("action=%s",requestString));
        return str.toString();
    }
    
    /**
     * For GET the parameters go after '?' and data stays null; for POST the URL is unchanged and
     * the parameters become the body. A malformed URL returns null.
     */
    private RequestData makeRequest(String urlString, String requestString, boolean methodGet, boolean addSystemInfo, int randSeed){

        RequestData request = new RequestData();
        String str="";
        try {
            if(addSystemInfo){
                str = makeRequestString(requestString, randSeed);
            }else{
                str = requestString;
            }
            if (methodGet) {
                urlString = urlString + "?" + str;
            }
            Log.v("request:", str);
            request.url = new URL(urlString);
            if (! methodGet) {
                request.data = str;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        
        return request;
    }
    
    /**
     * Returns true only when the whole body was read into responseData; any exception, including a
     * user cancel, is logged and yields false.
     */
    private boolean handleRequest(RequestData reqData){
        //send request        
        try {
            URLConnection conn = reqData.url.openConnection();
            // The same timeout in milliseconds bounds both connecting and each read; URLConnection
            // treats 0 as no limit.
            conn.setConnectTimeout(reqData.timeout);
            conn.setReadTimeout(reqData.timeout);
            conn.setRequestProperty("Connection", "close");
            
            if (reqData.data != null) {
                // setDoOutput has to be set before getOutputStream, which otherwise throws.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(reqData.data);
                wr.flush();
                wr.close();
            }
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            try {
            //read the data;
            final byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks, notifying the listener after each chunk is appended.
            int next = bis.read(buffer);
            while (next > -1) {
              bos.write(buffer, 0, next);
              if(reqData.listener!=null)
                  reqData.listener.onDataReceived(bos);
              
              next = bis.read(buffer);
              // Cancellation is checked only after the next read returns, so the request ends at a
              // chunk boundary and reports failure through the outer catch.
              if(reqData.listener!=null && reqData.listener.getCancelFlag())
                  throw new InterruptedException("cancelled by user");
            }
            } finally {
                // Closing in finally releases the stream on a cancel or read error as well.
                try { bis.close(); } catch (Exception ignored) { }
            }
            bos.flush();
            reqData.responseData = bos.toByteArray();
            
        } catch (Exception e) {
            Log.v("RequestManager","Request failed: "+e.getLocalizedMessage());
            return false;
        }
        return true;
    }
    private void processRequest(final RequestData requestData, int threadOption) {
        if (threadOption == THREAD_OPTION_SAME) {
            boolean success = handleRequest(requestData);
            if (requestData.listener != null) {
                if (success) {
                    requestData.listener.onSuccess(requestData.randSeed, requestData.responseData);
                } else {
                    requestData.listener.onFailure();
                }
            }
        } else if (threadOption == THREAD_OPTION_SEPARATE) {
            //collecting all requests in queue and processing them in one thread
            queue.add(requestData);
            if (workingThread == null) {
                workingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestData reqData;
                        while ((reqData = queue.poll()) != null) {
                            boolean success = handleRequest(reqData);
                            if (reqData.listener != null) {
                                if (success) {
                                    reqData.listener.onSuccess(reqData.randSeed, reqData.responseData);
                                } else {
                                    reqData.listener.onFailure();
                                }
                            }
                        }
                        workingThread = null;
                    }
                });
                workingThread.start();                    
            }
        } else if (threadOption == THREAD_OPTION_ASYNC_TASK) {
            (new AsyncTask<RequestData, Void, Void>() {
                private RequestData mData;
                private boolean mSuccess;
                
                @Override
                protected Void doInBackground(RequestData... params) {
                    mData = params[0];
                    mSuccess = handleRequest(mData);
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void param) {
                    if (mData.listener != null) {
                        // AsyncTask mode also requires non-null responseData before reporting
                        // success.
                        if (mSuccess && mData.responseData != null) {
                            mData.listener.onSuccess(mData.randSeed, mData.responseData);
                        } else {
                            mData.listener.onFailure();
                        }
                    }
                }
                
            }).execute(requestData);
        } else {
            Log.e("RequestManager: ", "unknown threadOption!");
        }
    }
    
    /**
     * Example: a 720 by 1280 display gives res=720x1280, and 1234567 ms scales by 0.001 and
     * truncates to time=1234 seconds. lang and country are not URL-encoded.
     */
    private String systemInfoRequstParams() {
        String model = Build.MODEL;
        try {
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        
        Display d = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        int width = d.getWidth();
        int height = d.getHeight();
        String resolution = String.format("%dx%d", width, height);
        
        String systemVersion = ""+Build.VERSION.SDK_INT;       
        try {
            systemVersion = URLEncoder.encode(systemVersion, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        
        String time = String.format("%d", (long)(System.currentTimeMillis() * 0.001));
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        
        return String.format("model=%s&res=%s&sysver=%s&time=%s&lang=%s&country=%s", model, resolution, systemVersion, time, lang, country);
    }

    private void sendRequest(String urlString, String requestString, int timeout, boolean methodGet, boolean addSystemInfo, int threadOption, RequestListener listener) {
        // The seed is nine digits and is later compared with the rand echoed in the JSON reply.
        int randSeed = Utils.randomInRange(100000000, 999999999);
        String sysinfo = systemInfoRequstParams();
        // System info is always appended to the caller's string, so with signing on it sits inside
        // action and is covered by the hash. Example: "a=1" becomes
        // action=a=1&model=...&country=...
        RequestData data = makeRequest(urlString, requestString + "&"+ sysinfo, methodGet, addSystemInfo, randSeed);
        data.timeout = timeout;
        data.listener = listener;
        // Without signing the seed is not stored, so listeners get 0.
        if(addSystemInfo){
            data.randSeed = randSeed;
        }
        processRequest(data, threadOption);
    }
    
    public void sendPostRequest(String urlString, String requestString, int timeout, int threadOption, RequestListener listener) {
        sendRequest(urlString, requestString, timeout, false, true, threadOption, listener);
    }
    
    public void sendGetRequest(String urlString, String requestString, int timeout, int threadOption, RequestListener listener) {
        sendRequest(urlString, requestString, timeout, true, true, threadOption, listener);
    }
    
    /**
     * No signing, system info or listener: the outcome is never reported to the caller.
     */
    public void sendSimpleGetStat(String urlString, String requestString, int timeout, boolean separateThread) {
    	RequestData data = makeRequest(urlString, requestString, true, false, 0);
        data.timeout = timeout;
        processRequest(data, separateThread ? THREAD_OPTION_SEPARATE : THREAD_OPTION_SAME);
    }
    
    /**
     * The response signature is MD5 of the JSON text followed by the salt, the reverse order of
     * the request side; mIgnoreHashCheck makes any hash pass.
     */
    private boolean checkHash(String hash, String data)
    {
        String realHash = Utils.calcMD5Hash(data+_salt);
        return mIgnoreHashCheck || hash.equals(realHash);
    }
    
    /**
     * Example "hash=abc&json={...}": '&' is at 8, so hash is "hash=abc" and rest is "json={...}".
     * The first '=' in str is at 4, so rest.substring(0,4) is "json" and the JSON starts after it.
     * A non-zero error returns only error and msg, before the rand check.
     */
    public HashMap<String,Object> parseJSONResponse(int req_rand,String str){        
        //find first '&'
        int location = str.indexOf("&");
        if(location==-1 || location==0){
            return null;
        }
        //hash= - at least 5 characters
        String hash = str.substring(0, location);
        //prepare for next parsing
        String rest = str.substring(location+1);
        
        // Requires exactly two parts, so an empty hash value or a value containing '=' returns
        // null.
        String[] comps = hash.split("=");
        if(comps.length!=2 || !comps[0].equals("hash")) return null;        
        String hashSum = comps[1];
        
        //find json=
        location = str.indexOf("=");
        if(location==-1 || location<4) {
            return null;
        }
        String jsonParamName = rest.substring(0,location);
        if(!jsonParamName.equals("json")){
            return null;
        }
        String json = rest.substring(location+1);
        
        if(!checkHash(hashSum,json)){
            return null;
        }
        HashMap<String,Object> hmJSON = new HashMap<String,Object>();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer() );
        Gson gson = gsonBuilder.create();
        
        try {
            hmJSON = gson.fromJson(json, hmJSON.getClass());
        }catch (Exception e) {            
            return null;
        }
        
        //Searching for error
        try {
            // If error is not decoded as an Integer the cast throws, the exception is ignored and
            // parsing goes on to the rand check.
            Integer error = (Integer)hmJSON.get("error");
            if(error!=null && error!=0) {
                HashMap<String,Object> hErr = new HashMap<String, Object>();
                hErr.put("error",error); 
                if(hmJSON.containsKey("msg")){
                    String mess = (String)hmJSON.get("msg");
                    if(mess!=null && mess.length()>0){
                        hErr.put("msg",mess);                    
                    }
                }
                return hErr;
            }
        } catch (Exception e) {
        }
        
        //checking rand field
        try {
            // rand must be a JSON string; a numeric rand fails the cast and returns null, as does
            // any value differing from req_rand.
            String randStr = (String)hmJSON.get("rand");
            if(randStr==null) return null;
            
            Integer rand = Integer.parseInt(randStr);
            if(rand != req_rand) return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        return hmJSON;
    }
    
    private static RequestManager instance=null;
    private boolean mIgnoreHashCheck=false;

    /**
     * Used for both signing and verification until setSalt replaces it.
     */
    private static final String DEFAULT_REQUEST_SALT = "REQUEST_SALT_PLACEHOLDER";
    private Context ctx;
    private String _salt;
    int _connId;
    
    /**
     * Shared between the calling threads that add requests and the single worker thread that polls
     * them.
     */
    private ConcurrentLinkedQueue<RequestData> queue;
    private Thread workingThread = null;
    
    {
        queue = new ConcurrentLinkedQueue<RequestData>();
    }
}
