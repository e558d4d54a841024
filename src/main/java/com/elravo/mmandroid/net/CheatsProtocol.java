/*
 * Sends the cheatPanel addGifts request for the current user and turns the signed reply into the
 * map handed to the caller's callback. Each request carries a random nonce, which is passed to
 * RequestManager.hashMD5 with the parameters and expected back in the reply's JSON.
 * processingResultCommand checks the reply through isResponseValid, then either reports an error
 * or puts the extracted data under "response". getJSONData accepts that data as an object, an
 * array, or a string holding either.
 */
package com.elravo.mmandroid.net;

import android.util.Log;

import com.elravo.mmandroid.data.Lang;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheatsProtocol {

    private enum TYPE {
        addGifts("addGifts");
        public String typeName;

        private TYPE(String typeName) {
            this.typeName = typeName;
        }
    };

    private static final String CHEAT_PANEL = "cheatPanel";

    /**
     * Source of the nonce; nextInt(1000000) yields a value from 0 to 999999, sent as decimal text.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void getRandomGifts(int cnt, final IHTTPCallback callback) {
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
        final String random = String.valueOf(RANDOM.nextInt(1000000));

        param.add(new BasicNameValuePair("rand", random));
        param.add(new BasicNameValuePair("action", CHEAT_PANEL));

        param.add(new BasicNameValuePair("type", TYPE.addGifts.typeName));
        param.add(new BasicNameValuePair("uid", GameStatisticsManager.userId()));
        param.add(new BasicNameValuePair("cnt", Integer.toString(cnt)));

        // Runs after every parameter has been added, with the same nonce that isResponseValid
        // later compares against the reply's rand field.
        RequestManager.hashMD5(param, random);
        RequestManager.sendRequest("http://server.example/ep.php", param, true, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                // Runs when the HTTP reply arrives; the caller's callback is reached only through
                // processingResultCommand.
                processingResultCommand(CHEAT_PANEL, response, random, callback);
            }
        });
    }

    private static Object getJSONData(JSONObject result) {
        Object data = null;
        if (result.has("data")) {
            // optJSONObject and optJSONArray return null on a type mismatch, so each form is tried
            // in turn, and a string value is then parsed first as an object and then as an array;
            // for example the string "[1,2]" ends up as a JSONArray.
            data = result.optJSONObject("data");

            if (data == null) {
                data = result.optJSONArray("data");
            }
            if (data == null) {
                final String sdata = result.optString("data");
                if (sdata != null) {
                    try {
                        data = new JSONObject(sdata);
                    } catch (JSONException e) {
                    }

                    if (data == null) {
                        try {
                            data = new JSONArray(sdata);
                        } catch (JSONException e){
                        }
                    }
                }
            }
        }
        return data;
    }

    private static void processingResultCommand(final String nameCommand, final HashMap<String, Object> response, final String random, final IHTTPCallback callback) {
        // userLang is true here, so user-facing error text is replaced with the localized err.io
        // message.
        processingResultCommand(nameCommand, response, random, callback, true);
    }

    private static void processingResultCommand(final String nameCommand, final HashMap<String, Object> response, final String random, final IHTTPCallback callback, boolean userLang) {
        // A transport error goes to the callback in the same map; only its textError may be
        // swapped for localized text.
        if (response.get("status").equals("error")) {
            Log.e("Error execute NetworkProtocol|" + "nameCommand" + " " + nameCommand + " http request.", (String)response.get("textError"));
            if (userLang)
                response.put("textError", Lang.text("err.io"));
            if (callback != null) {
                callback.httpCallback(response);
            }
        }
        else {
            String result = (String)response.get("response");
            Log.v("Response execute NetworkProtocol|"+nameCommand+" http request.", result);
            // Null here means the reply lacked a json or hash field, failed the hash or rand
            // check, or could not be read as a JSON object.
            JSONObject jsonResult = isResponseValid(result, random);
            String errorMessage = "NetworkProtocol|" + nameCommand + "|httpCallback. ";
            int err = 0;
            // A missing or null error field counts as success, leaving err at 0.
            if (jsonResult != null && !jsonResult.isNull("error")) {
                try {
                    err = jsonResult.getInt("error");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // Invalid replies and server errors both set status to error and drop the raw
            // response, so callbacks see no payload.
            if ((jsonResult == null) || (err != 0)){
                response.put("status", "error");
                response.remove("response");
                if (jsonResult == null){
                    errorMessage += "Response in not valid. "+ result;
                    Log.e(errorMessage, result);
                    if (userLang)
                        errorMessage = Lang.text("err.io");
                }
                else {
                    errorMessage += "Server error execute request name = "+nameCommand+". result request = "+result;
                    Log.e(errorMessage, result);
                    try {
                        // The server's msg replaces the log text as textError, with the localized
                        // fallback only when msg is empty; if msg is absent, the detailed log text
                        // is kept.
                        errorMessage = jsonResult.getString("msg");
                        if (errorMessage.length() == 0 && userLang)
                            errorMessage = Lang.text("err.io");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.put("textError", errorMessage);
                if (callback != null) {
                    callback.httpCallback(response);
                }
            }
            else {
                try {
                    Object data = getJSONData(jsonResult);
                    if (data == null)
                        throw new Exception("no data");
                    // On success the raw reply string is replaced by the parsed JSONObject or
                    // JSONArray, so callbacks must not expect a String here.
                    response.put("response", data);
                    if (callback != null) {
                        callback.httpCallback(response);
                    }
                }
                catch (Exception e) {
                    // A valid reply without usable data gets its own status, "no data", not
                    // "error".
                    response.put("status", "no data");

                    errorMessage += "No data in response.";
                    if (userLang)
                        response.put("textError", Lang.text("err.io"));
                    Log.d(errorMessage, result);
                    if (callback != null) {
                        callback.httpCallback(response);
                    }
                }
            }
        }
    }

    private static JSONObject isResponseValid(final String response, final String rand) {
        JSONObject resultJSON = null;
        String paramJSON = null;
        String hash = null;
        String jsonString;
        try {
            // The reply is read as '&'-separated fields. The json= and hash= prefixes must start a
            // field, and a later duplicate replaces an earlier one.
            String[] params = response.split("&");
            for (String param : params) {
                if (param.indexOf("json=") == 0)
                    paramJSON = param;
                if (param.indexOf("hash=") == 0)
                    hash = param.substring(5);
            }

            if ((paramJSON != null) && (hash != null)) {
                jsonString = paramJSON.substring(5);
                if (!RequestManager.checkHash(hash, jsonString)) {
                    Log.e("NetworkProtocol|isResponseValid", "Hash check failed");
                    resultJSON = null;
                }
                else {
                    // A top-level value that is not an object fails the cast, is logged, and
                    // yields null.
                    resultJSON = (JSONObject) new JSONTokener(jsonString).nextValue();
                    // The rand the server echoes must equal the nonce sent with the request; a
                    // mismatch rejects the reply.
                    if ((resultJSON == null) || (resultJSON.getInt("rand") != Integer.valueOf(rand))) {
                        resultJSON = null;
                    }
                }
            }
        }
        catch (Exception error) {
            Log.e("NetworkProtocol|isResponseValid", "Error test valid response. " + error.toString());
        }
        return resultJSON;
    }

}
