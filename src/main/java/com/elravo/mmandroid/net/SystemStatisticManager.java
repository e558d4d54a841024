/*
 * Gathers device and app values for statistics requests. init reads the screen size, version name
 * and code, package name and Wi-Fi MAC once per process. Later getters return these cached values,
 * or null before init. The OpenUDID, Android ID and ODIN values are fetched lazily, cached once
 * found, and returned as an empty string while unavailable.
 */
package com.elravo.mmandroid.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.openUDID.ODIN;
import com.elravo.mmandroid.utils.openUDID.OpenUDID_manager;

import java.util.Date;
import java.util.Locale;

public class SystemStatisticManager {

    private static String resolution = null, versionCode = null, versionName = null;
    private static String packageName;
    private static String mac = null;
    private static boolean inited = false;
    private static String openUdid = null;
    private static String androidID = null;
    private static String odin = null;
    
    public static void init(Context context) {
    	if (!inited) {
    		// The flag is set before the try, so a failure partway through is not retried and
    		// leaves the remaining fields null.
    		inited = true;
	        try {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				// For example, 1080 by 1920 pixels gives "1080x1920".
				resolution = String.format("%dx%d", metrics.widthPixels, metrics.heightPixels);
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                packageName = context.getPackageName();

                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                mac = wifiMgr.getConnectionInfo().getMacAddress();
			} catch (Exception e) {
				Log.e("SystemStatisticsManager.init", "cant get package version");
			}
    	}
    }
    
    public static Long getTime() {
    	return MiscFuncs.getSystemTime();
    }
    
    public static String getLang() {
    	return Lang.getLocale();
    }
    
    public static String getModelDevice() {
    	return Build.DEVICE;
    }

    public static String getModelDeviceName() {
        return Build.MODEL;
    }
    
    public static String getOSVer() {
    	return Build.VERSION.RELEASE;
    }

    public static String getIMEI() {
    		String imei = DeviceUuidFactory.imei;
    		// A missing IMEI or IMSI is sent as the text "null", whereas a missing MAC, UDID,
    		// Android ID or ODIN is sent as "".
    		if (imei==null) {
    			imei = "null";
    		}

    		 return imei;
    }

    public static String getIMSI() {
    	    String imsi = DeviceUuidFactory.imsi;
    	    if ((imsi==null)) imsi="null";
    		return imsi;
    }
    
    public static String getMAC() {
    	return (mac==null)? "" : mac;
    }
    
    public static String getAppVersionCode() {
    	return versionCode;
    }
    
    public static String getAppVersion() {
    	return versionName;
    }
    
    public static String getResolution() {
    	return resolution;
    }
    
    public static String getCountry() {
    	return Locale.getDefault().getCountry();
    }
    
    public static long getDS() {
    	StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    	// The cast to long comes before the multiply to avoid int overflow: 1,000,000 free blocks
    	// of 4096 bytes is 4,096,000,000, above the int limit.
    	return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * Pairs the constant with a model-name string.
     */
    public enum MODEL_DEVICE {
        MODEL_KINDLE_FIRE("Kindle Fire");

        public String modelName;

        private MODEL_DEVICE(String modelName) {
            this.modelName = modelName;
        }
    }

    public static String getOpenUDID() {
        // While the value is still null, each call tries again, for example once the UDID manager
        // has finished initializing.
        if (openUdid==null) {
            try {
                if (OpenUDID_manager.isInitialized()) {
                    openUdid = OpenUDID_manager.getOpenUDID();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return (openUdid==null)?"":openUdid;
    }

    public static String getAndroidID() {
        if (androidID==null) {
            try {
                // Needs the map activity for its content resolver. If it is not available, the
                // exception is caught and "" is returned until a later call succeeds.
                androidID = Settings.Secure.getString(LiquidStorage.getMapActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return (androidID==null)?"":androidID;
    }

    public static String getOdin() {
        if (odin==null) {
            try {
                odin = ODIN.getODIN1(LiquidStorage.getMapActivity());
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return (odin==null)?"":odin;
    }

    /**
     * Builds custom event parameters from the cached values. A failure stops filling, and the
     * partly filled parameters are still returned.
     */
    public static com.devtodev.core.data.metrics.aggregated.events.CustomEventParams getDevToDevParams() {
        com.devtodev.core.data.metrics.aggregated.events.CustomEventParams params = new com.devtodev.core.data.metrics.aggregated.events.CustomEventParams();
        try {
            params.putDate("date", new Date());
            params.putString("app_version", SystemStatisticManager.getAppVersion());
            params.putString("app_version_code", SystemStatisticManager.getAppVersionCode());
            params.putString("device_model", SystemStatisticManager.getModelDevice());
            params.putString("device_model_name", SystemStatisticManager.getModelDeviceName());
            params.putString("resolution", SystemStatisticManager.getResolution());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return params;

    }
}
