/*
 * Keeps a per-install device UUID and a 64-character dashed guid in static fields shared by the
 * whole process. init loads them once: from the preferences file when both keys are present, else
 * from a JSON file on external storage, else by deriving new values. Whenever the values did not
 * come from preferences, they are written back to both stores. The getters call init lazily with
 * the current activity, and getBigUdid joins guid, uuid and IMEI into one underscore-separated
 * string.
 */
package com.elravo.mmandroid.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUuidFactory {
    public static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String PREFS_STAT_GUID = "stat_guid";
    public static final String INFO_FILE = "mm_uuid.info";
    /**
     * uuid == null is what marks that init has not yet filled these fields.
     */
    protected static UUID uuid = null;
    protected static String imsi = null;
    protected static String imei = null;
    protected static String guid = null;

    /**
     * Double-checked locking on the class monitor loads the ids at most once, and getDeviceGuid
     * holds the same monitor. The telephony ids are read first because generateUID uses imei as a
     * fallback seed.
     */
    public static void init(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {

                    final TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    imsi = mTelephonyMgr.getSubscriberId();
                    imei = mTelephonyMgr.getDeviceId();
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);
                    boolean dataWasSaved = false;
                    guid = prefs.getString(PREFS_STAT_GUID, null);
                    // The SD file is read even when prefs will win; its pair is used only if prefs
                    // lacks either key.
                    String[] info = checkInfoOnSD();
                    if (id != null && guid != null) { // use saved data
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);
                        dataWasSaved = true;
                    } else if (info != null) {
                        uuid = UUID.fromString(info[0]);
                        guid = info[1];
                    } else {
                        generateUID(context);
                    }
                    // Ids taken from the SD file or newly generated are copied into prefs, and the
                    // SD file is rewritten, so both stores hold the same pair.
                    if (!dataWasSaved) {
                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                        prefs.edit().putString(PREFS_STAT_GUID, guid).commit();
                        writeInfoToSD(uuid.toString(), guid);
                    }
                }
            }
        }
        Log.v("DeviceUuidFactory|init", "UDID device = " + uuid.toString());
    }

    /**
     * Replaces the current ids without init's null check and persists them as init does; if init
     * never ran, imei is still null.
     */
    public static void regenerateUID(Context context) {
        generateUID(context);
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        prefs.edit().putString(PREFS_STAT_GUID, guid).commit();
        writeInfoToSD(uuid.toString(), guid);
    }

    private static void generateUID(Context context) {
        try {

            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // ANDROID_ID is hashed into a name-based UUID unless it is null or equals that one
            // value; then the IMEI is hashed instead, and with neither a random UUID is used.
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                final String deviceId = imei;
                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException (e);
        }
        // A dash is inserted whenever length+1 is a multiple of 5, so dashes fall at positions 4,
        // 9, …, 59 and the 64 characters form 13 groups of four hex digits.
        String cuid = uuid.toString();
        guid = "";
        int i = 0;
        while (guid.length() < 64) {
            if ((guid.length() + 1) % 5 == 0) {
                guid += "-";
            }
            guid += cuid.charAt(i);
            ++i;
            // Skips the uuid string's own dashes; the string starts with a hex digit, so index 0
            // never needs skipping.
            if (i < cuid.length() && cuid.charAt(i) == '-') {
                ++i;
            }
            // One uuid gives 32 hex digits but 52 are needed, so a random UUID supplies the
            // remaining 20.
            if (i >= cuid.length()) {
                cuid = UUID.randomUUID().toString();
                i = 0;
            }
        }

    }


    private static String getInfoFilePath() {
        return Environment.getExternalStorageDirectory() + File.separator + INFO_FILE;
    }

    /**
     * Returns {uuid, guid}, or null if the file is missing or unreadable, is not JSON, or lacks
     * either key; finally closes the stream on every path.
     */
    private static String[] checkInfoOnSD() {
        InputStream is = null;
        try {
            is = new FileInputStream(getInfoFilePath());
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            StringBuilder text = new StringBuilder();
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            JSONObject json = new JSONObject(text.toString());
            String[] ss;
            ss = new String[2];
            ss[0] = json.getString("uuid");
            ss[1] = json.getString("guid");

            br.close();
            isr.close();
            is.close();

            return ss;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Errors are ignored, so the ids still live in prefs when external storage cannot be written.
     */
    private static void writeInfoToSD(String uuid, String guid) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("uuid", uuid);
            obj.put("guid", guid);
            FileWriter fw = new FileWriter(getInfoFilePath());
            try {
                fw.write(obj.toString());
            } finally {
                fw.close();
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }
    }
    public static UUID getDeviceUuid() {
        if (uuid == null) {
            init(LiquidStorage.getCurrentActivity());
        }
        return uuid;
    }

    /**
     * A static synchronized method locks the class monitor, so it cannot interleave with the
     * locked part of init.
     */
    public static synchronized String getDeviceGuid() {
        if (guid == null) {
            init(LiquidStorage.getCurrentActivity());
        }
        return guid;
    }

    /**
     * Yields guid_uuid_imei, or uuid_imei when guid is null or empty.
     */
    public static String getBigUdid() {
        String bigUdid = "";
        if (getDeviceGuid() != null && !getDeviceGuid().equals("")) {
            bigUdid += getDeviceGuid() + "_";
        }
        //uuid
        bigUdid += getDeviceUuid() + "_" + SystemStatisticManager.getIMEI();

        return bigUdid;
    }

}
