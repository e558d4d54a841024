/*
 * Records gameplay analytics events as signed query strings. Each event is built by
 * GIStatRequestBuilder and passed to GIStatRequestSender, which sends it at once or queues it in
 * GIStatRequestStorage. init must run first: it stores the context, keys and device identifiers,
 * restores persisted counters and payment flows, and creates the storage and sender that the event
 * methods use. resume and suspend bracket a session: resume restarts the queued-request thread and
 * reports finished days of cash flow, and suspend reports the session length and persists the
 * queue, counters and anticheat time. All public methods catch and print exceptions instead of
 * throwing.
 */
package com.elravo.gistat2;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.CommonHelper;
import com.elravo.helpers.IOHelper;
import com.elravo.helpers.UDIDHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GIStat {
    static final String TAG = GIStat.class.getSimpleName();

    /**
     * Replaceable clock. When timeDelegate is non-null, every timestamp and day index computed in
     * this class comes from it instead of CommonHelper.
     */
    public static interface TimeDelegate {
        long getCurrentUnixTime();
    }

    /**
     * Set by init and used for all file and connectivity access.
     */
    static private Context context;

    static String SERVER_URL = " https://stats.example/stats.html";

    /**
     * Count of detected backward clock jumps. At 3 the cheater flag is set, and
     * GIStatRequestBuilder then adds ch=true to every request.
     */
    static int ANTICHEAT_EVENTS_COUNT = 0;
    static boolean ANTICHEAT_IS_CHEATER = false;
    /**
     * Makes a second resume before suspend do nothing. suspend clears it.
     */
    private static boolean RESUMED = false;

    /**
     * Stays -1 until init sets it.
     */
    protected static int appKey = -1;
    protected static String secretKey = "";
    private static String systemUDID = null;
    private static String customUDID = null;
    private static String macAddress = null;
    private static String generatedUDID = null;
    /**
     * Persisted counters keyed by name, with times in Unix seconds: current level, session start
     * time (0 when no session is open), last device-info time, and the last day index whose cash
     * flow was reported.
     */
    protected static HashMap<String, Long> valuesForDelayedMetrics = new HashMap<String, Long>();
    
    /**
     * Per-day totals of in-game currency income and spending. Each day is sent as 'gp' events and
     * removed once the day is past.
     */
    protected static GIStatInGameFlow inFlowPayments = new GIStatInGameFlow();
    protected static GIStatInGameFlow outFlowPayments = new GIStatInGameFlow();
    
    private static GIStatRequestStorage requestStorage = null;
    private static GIStatRequestSender requestSender = null;
    
    static TimeDelegate timeDelegate = null;
    
    public static void init(Context _context, final int _appKey, final String _secretKey){
    	try{
    	    context = _context;

    	    appKey = _appKey;
    	    secretKey = _secretKey;
    	    
    	    systemUDID = UDIDHelper.getSystemUDID(context);
    	    customUDID = UDIDHelper.getCustomUDID(context);
    	    generatedUDID = UDIDHelper.getGeneratedUDID(context);
    	    macAddress = UDIDHelper.getMac(context);

    	    // Defaults are put first, so that if loading throws before the map is replaced, the
    	    // get calls below still find their keys. Saving right away writes the restored or
    	    // default values back to disk.
    	    initDelayedValues();
    	    loadDelayedValues();
    	    saveDelayedValues();
    	    
    	    // Queue capped at 500 requests. Unsent requests saved earlier are merged in before the
    	    // sender is created around this same queue.
    	    requestStorage = new GIStatRequestStorage(500);
    	    requestStorage.load(context, "GIStatRequestStorage101");
    	    requestSender = new GIStatRequestSender(SERVER_URL, requestStorage);
    	    
    	  //SETTING AND CHECK DEVICE INFO TIME (DEVICE INFO EVENT CANT BE MORE THAN ONCE PER 14 DAYS)
    		long lastDeviceInfoTime = valuesForDelayedMetrics.get("device_info_time");
    		
    		// Device info is sent at most once per 14 days, which is 3600*24*14 = 1209600 seconds.
    		// With the default stored time of 0, any current time above 1209600 triggers it.
    		if((getCurrentUnixTime() - lastDeviceInfoTime) > 3600 * 24 * 14){
    			deviceInfoEvent();
    		}
    	}catch(Exception e){
    	    e.printStackTrace();
    	}
    }

    protected static void initDelayedValues(){
		valuesForDelayedMetrics.put("current_level", 1L);
		valuesForDelayedMetrics.put("resume_time", 0L);
		valuesForDelayedMetrics.put("device_info_time", 0L);
		valuesForDelayedMetrics.put("ingame_payment_day", 0L);
    	}

    /**
     * Writes the counters and both flows to three private files. One try covers all three, so an
     * I/O error on one write skips the writes after it.
     */
    protected static void saveDelayedValues(){
    		try{
    		    IOHelper.saveObjectToFile(context, valuesForDelayedMetrics, "GIStatDelayedStorage101", Context.MODE_PRIVATE);
    		    IOHelper.saveObjectToFile(context, inFlowPayments, "GIStatInFlowStorage101", Context.MODE_PRIVATE);
    		    IOHelper.saveObjectToFile(context, outFlowPayments, "GIStatOutFlowStorage101", Context.MODE_PRIVATE);
    		}catch(IOException e){
    		    e.printStackTrace();
    		}
    	}

    /**
     * Replaces the counters and flows with the saved objects. An assignment happens only if its
     * load succeeds, and a failure skips the loads after it.
     */
    @SuppressWarnings("unchecked")
    protected static void loadDelayedValues(){
    		try{
    		    valuesForDelayedMetrics = (HashMap<String, Long>) IOHelper.loadObjectFromFile(context, "GIStatDelayedStorage101");
    		    inFlowPayments = (GIStatInGameFlow) IOHelper.loadObjectFromFile(context, "GIStatInFlowStorage101");
    		    outFlowPayments = (GIStatInGameFlow) IOHelper.loadObjectFromFile(context, "GIStatOutFlowStorage101");
    		}catch (Exception e){
    		    e.printStackTrace();
    		}
    	}

    /**
     * Opens a session once. It runs the clock-rollback check, records the session start, merges
     * saved requests into the queue, reports past days of cash flow, and starts the background
     * sender if a connection exists.
     */
    public static void resume(){
	    try {
    		if(!RESUMED){
    			RESUMED = true;
    			
    			//ANTICHEAT---------------------
    			Map<String, Object> anticheatData = IOHelper.loadData(context, "storage_anticheat");
    			
    			boolean isCheater = false;
    			// Stored values come back as Objects, so each is parsed from its string form.
    			if(anticheatData.get("ischeater")!=null){
    				isCheater = Boolean.valueOf(String.valueOf(anticheatData.get("ischeater")));
    			}
    			ANTICHEAT_IS_CHEATER = isCheater;
    			
    			if(!isCheater){
	    			// Long.MIN_VALUE means no time was saved by a previous suspend, which skips
	    			// the rollback check below.
	    			Long lastAnticheatEventTime = Long.MIN_VALUE;
	    			if(anticheatData.get("time")!=null){
	    				lastAnticheatEventTime = Long.valueOf(String.valueOf(anticheatData.get("time")));
	    			}
	    			
	    			ANTICHEAT_EVENTS_COUNT = Integer.MIN_VALUE;
	    			if(anticheatData.get("count")!=null){
	    				ANTICHEAT_EVENTS_COUNT = Integer.valueOf(String.valueOf(anticheatData.get("count")));
	    			}
	    			
	    			long currentTime = getCurrentUnixTime();
	    			long deltatime = currentTime - lastAnticheatEventTime;
	
	    			// A current time earlier than the time saved at the last suspend means the
	    			// clock moved back. For example, saved 1000 and now 900 gives deltatime -100,
	    			// so the count rises, and the third such resume sets the flag and persists it.
	    			if(lastAnticheatEventTime!=Long.MIN_VALUE && deltatime < 0){
	    				
	    				//HACK
	    				ANTICHEAT_EVENTS_COUNT++;
	    				if(ANTICHEAT_EVENTS_COUNT >= 3){
	    					ANTICHEAT_IS_CHEATER = true;
	    					anticheatData.put("ischeater", true);
	    				}
	    				anticheatData.put("count", ANTICHEAT_EVENTS_COUNT);
	    				
	    				// A missing flag is passed as the string "null", which Boolean.valueOf
	    				// reads as false.
	    				IOHelper.saveData(context, "storage_anticheat",
	    						Long.valueOf(String.valueOf(anticheatData.get("time"))),
	    						Integer.valueOf(String.valueOf(anticheatData.get("count"))),
	    						 Boolean.valueOf(String.valueOf(anticheatData.get("ischeater"))));
	    			}
    			}
    			//---------------------
    			
    			valuesForDelayedMetrics.put("resume_time", getCurrentUnixTime());
    	            
    			// Merges the requests saved by the last suspend. add skips strings it has already
    			// accepted, so requests still queued are not duplicated.
    			requestStorage.load(context, "GIStatRequestStorage101");
    	            
    			// Cash flow is reported at most once per day index, because cashFlowEvent stores
    			// today's index after reporting.
    			if (valuesForDelayedMetrics.get("ingame_payment_day") < getCurrentUnixTimeDay())
    				cashFlowEvent();
    	            
    			// The queue is drained only when a connection exists. Events that fail while
    			// offline are queued by sendRequest.
    			if (CommonHelper.checkInternetConnection(context)){
    				requestSender.start();
    			}
    		}
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
    }
    
    /**
     * Closes the session. The drain thread is told to stop, the session length is queued, and the
     * start time is reset to 0 so a repeated suspend queues nothing. Then the queue and counters
     * are written out, and the current time is stored as the reference that the next resume
     * compares against.
     */
    public static void suspend(){
	    try {
		requestSender.stop();
		gamesessionEvent();
		valuesForDelayedMetrics.put("resume_time", 0L);
		requestStorage.save(context, "GIStatRequestStorage101");
		saveDelayedValues();
		
		Map<String, Object> anticheatData = IOHelper.loadData(context, "storage_anticheat");
        IOHelper.saveData(context, "storage_anticheat",
        		Long.valueOf(String.valueOf(getCurrentUnixTime())),
				Integer.valueOf(String.valueOf(anticheatData.get("count"))),
				Boolean.valueOf(String.valueOf(anticheatData.get("ischeater"))));
        
        RESUMED = false;
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
    }

    /********************************************************************************************
     GETTERS
     ********************************************************************************************/

    protected static int getAppKey(){
    	return appKey;
    }
    
    protected static String getSecretKey(){
    	return secretKey;
    }
    
    protected static String getSystemUDID(){
    	return systemUDID;
    }
    
    protected static String getCustomUDID(){
    	return customUDID;
    }
    
    protected static String getMacAddress(){
    	return macAddress;
    }
    
    protected static String getGeneratedUDID(){
    	return generatedUDID;
    }
    
    /**
     * Read from the persisted counters, so the level carries over between runs. It defaults to 1.
     */
    protected static long getCurrentLevel(){
    	return valuesForDelayedMetrics.get("current_level");
    }

    /********************************************************************************************
     GI API
     ********************************************************************************************/

    public static void levelUp(long newLevel) {
	    try {
			// The level is stored before the request is built, so both the l field and p0 carry
			// the new value.
			valuesForDelayedMetrics.put("current_level", newLevel);
	
			String request = GIStatRequestBuilder.buildSignedRequest("lu",
				getCurrentUnixTime(),
				getCurrentLevel(), Long.toString(getCurrentLevel()));
			
			requestSender.sendRequest(request);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
    }

    /**
     * Parameters arrive as p0 step, p1 total steps, p2 completed, p3 skipped.
     */
    public static void tutorial(long currentStep, long allSteps, boolean completed, boolean skipped) {
	    try {
    		String request = GIStatRequestBuilder.buildSignedRequest("tu",
    			getCurrentUnixTime(),
    			getCurrentLevel(),
    			Long.toString(currentStep),
    			Long.toString(allSteps),
    			Boolean.toString(completed),
    			Boolean.toString(skipped));
    		
    		requestSender.sendRequest(request);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
    }

    public static void realPayment(long sum, String currency, String token, long paymentType, String site) {
	try {
		    String request = GIStatRequestBuilder.buildSignedRequest("rp",
	    			getCurrentUnixTime(),
	    			getCurrentLevel(), Long.toString(sum), currency, token, Long.toString(paymentType), site);
		    
		    requestSender.sendRequest(request);
	} catch(Exception e) {
	    	e.printStackTrace();
	}
    }

    /**
     * Only adds to today's bucket, where the day index is Unix seconds / 86400. Nothing is sent
     * until a resume on a later day calls cashFlowEvent, and suspend persists the totals in
     * between.
     */
    public static void inFlowGameCurrency(String currency, long sum) {
	try {
		Long currentDay = getCurrentUnixTimeDay();
		CustomLog.d(TAG, "in flow game money " + sum + " " + currency + ", day" + currentDay);
		inFlowPayments.add(currentDay, currency, sum);
	} catch(Exception e) {
	    	e.printStackTrace();
	}
    }

    public static void outFlowGameCurrency(String currency, long sum) {
	try {
		Long currentDay = getCurrentUnixTimeDay();
		CustomLog.d(TAG, "out flow game money " + sum + " " + currency + ", day" + currentDay);
		outFlowPayments.add(currentDay, currency, sum);
	} catch(Exception e) {
	    	e.printStackTrace();
	}
    }

    public static void socialNetworkConnect(String socialNetwork) {
	try {
	    String request = GIStatRequestBuilder.buildSignedRequest("sc",
		    getCurrentUnixTime(),
		    getCurrentLevel(), socialNetwork);
	    
	    requestSender.sendRequest(request);
	} catch(Exception e) {
	    	e.printStackTrace();
	}
    }
    
    public static void socialNetworkPost(String socialNetwork, String bonus) {
    	try {
    	    String request = GIStatRequestBuilder.buildSignedRequest("sp",
    		    getCurrentUnixTime(),
    		    getCurrentLevel(), socialNetwork, bonus);
    	    
    	    requestSender.sendRequest(request);
    	} catch(Exception e) {
	    	e.printStackTrace();
    	}
    }

    /********************************************************************************************
     PRIVATE
     ********************************************************************************************/

    private static void gamesessionEvent(){
		// Session length in seconds, timestamped with the session start. For example, resume at
		// 1000 and suspend at 1600 gives p0=600. It is queued directly rather than sent, because
		// suspend has just stopped the sender and saves the queue next.
		long resumeTime = valuesForDelayedMetrics.get("resume_time");
		if (resumeTime > 0){
		    long value = getCurrentUnixTime() - resumeTime;
		    String request = GIStatRequestBuilder.buildSignedRequest("gs", resumeTime ,getCurrentLevel(), Long.toString(value));
		    if (requestStorage.add(request)){
			CustomLog.d(TAG, "game session request added");
		    }
		}
    	}
    
    private static void deviceInfoEvent(){
		String request = GIStatRequestBuilder.buildSignedRequest("di",
				getCurrentUnixTime(),
			    getCurrentLevel(), Locale.getDefault().toString());
		
		// Recording the time resets the 14-day window checked by init. It reaches disk at the next
		// save.
		valuesForDelayedMetrics.put("device_info_time", getCurrentUnixTime());
		
		requestSender.sendRequest(request);
	}

    /**
     * For each day before today that has income or spending, sends one 'gp' request per currency
     * and then drops that day from both flows. Today's totals stay and keep accumulating.
     */
    private static void cashFlowEvent() {
		CustomLog.d(TAG, "cash flow event happend");
		long today = getCurrentUnixTimeDay();
		// The days are combined so that a day with only income or only spending is still reported.
		Set<Long> daySet = new HashSet<Long>();
	
		if (inFlowPayments.keySet() != null)
		    daySet.addAll(inFlowPayments.keySet());
	
		if (outFlowPayments.keySet() != null)
		    daySet.addAll(outFlowPayments.keySet());
	
		// Iterates a separate set, so removing days from the flows inside the loop does not
		// disturb the iteration.
		for (Long day : daySet) {
		    if (day < today) {
			CustomLog.d(TAG, "found record for day " + day + ", current day " + today);
			HashMap<String, Long> inMoney = new HashMap<String, Long>();
			HashMap<String, Long> outMoney = new HashMap<String, Long>();
			if (inFlowPayments.get(day) != null) {
			    inMoney.putAll(inFlowPayments.get(day));
			}
	
			if (outFlowPayments.get(day) != null) {
			    outMoney.putAll(outFlowPayments.get(day));
			}
	
			Set<String> currencySet = new HashSet<String>();
	
			if (inMoney.keySet() != null)
			    currencySet.addAll(inMoney.keySet());
	
			if (outMoney.keySet() != null)
			    currencySet.addAll(outMoney.keySet());
	
			for (String currensy : currencySet) {
			    CustomLog.d(TAG, "found record for day " + day + " and currency " + currensy);
			    buildRequestForCashFlow(day, currensy, inMoney, outMoney);
			}
	
			inFlowPayments.remove(day);
			outFlowPayments.remove(day);
		    }
		}
	
		// Marks today as reported, so resume skips this until the day index changes.
		valuesForDelayedMetrics.put("ingame_payment_day", getCurrentUnixTimeDay());
    }

    /**
     * A currency missing on one side is sent as 0. For example, in {gold:50} and out {} give p1=50
     * and p2=0. The timestamp is the day index converted back to Unix time by CommonHelper.
     */
    private static void buildRequestForCashFlow(Long day, String currency, HashMap<String, Long> inMoney,HashMap<String, Long> outMoney) {
	CustomLog.d(TAG, "begin build request for day " + day + " for currency " + currency);
	long in = 0;
	long out = 0;
	if (inMoney.containsKey(currency))
	    in = inMoney.get(currency);
	if (outMoney.containsKey(currency))
	    out = outMoney.get(currency);
	
	String request = GIStatRequestBuilder.buildSignedRequest("gp", CommonHelper.unixTimeDayToUnixTime(day), getCurrentLevel(),
		currency, Long.toString(in), Long.toString(out));
	
	requestSender.sendRequest(request);
    }

    private static long getCurrentUnixTime(){
    	if(timeDelegate!=null){
    		return timeDelegate.getCurrentUnixTime();
    	}else{
        	return CommonHelper.getCurrentUnixTime();
    	}
    }

    /**
     * Whole days since the epoch by integer division. For example, 172800 gives day 2 and 172799
     * gives day 1.
     */
    private static long getCurrentUnixTimeDay(){
		return getCurrentUnixTime() / 86400;
    }
}
