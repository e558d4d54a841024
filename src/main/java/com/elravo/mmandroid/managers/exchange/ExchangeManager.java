/*
 * Keeps the list of exchange offers received from the server and answers timing questions about
 * the first one. The private constructor subscribes to the server action "exchanges", so the first
 * get() call both creates the shared instance and starts listening. Each such action replaces the
 * whole list through init, which then dispatches UPDATE_AMULETS_LIST and asks the registered map
 * controller to redraw its clip. isExchangeActive and getSecondsRemain both compare the first
 * entry's ftime with MiscFuncs.getSystemTime.
 */
package com.elravo.mmandroid.managers.exchange;

import android.util.Log;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeManager {
    private static ExchangeManager instance;

    private MapArtefactControllerExchange mapArtefactControllerExchange = null;

    private ArrayList<ExchangeData> exchangesList = new ArrayList<ExchangeData>();
    /**
     * Set by MapArtefactControllerExchange when it opens an exchange event window and cleared in
     * ExchangeWindow.dismiss, so another tap on the map object does not open a second window.
     */
    public boolean dialogIsVisible = false;

    public void setMapArtefactControllerExchange(MapArtefactControllerExchange mapArtefactControllerExchange) {
        this.mapArtefactControllerExchange = mapArtefactControllerExchange;
    }

    public MapArtefactControllerExchange getMapArtefactControllerExchange() {
        return mapArtefactControllerExchange;
    }

    public static ExchangeManager get(){
        if (instance==null)
            instance = new ExchangeManager();
        return instance;
    }

    private ExchangeManager() {
        StatProtocol.addActionListener("exchanges", new StatProtocol.IServerActionListener() {
            @Override
            public void onServerAction(String actionName, JSONObject obj) throws Exception {
                init(obj.getJSONObject("exchanges"));
            }
        });
    }

    /**
     * Adds a default-constructed entry only when the list is empty, then asks the map artefacts to
     * refresh.
     */
    public void initTest() {
        if (exchangesList.isEmpty()) {
            exchangesList.add(new ExchangeData());
        }
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MAP_ARTEFACT);
    }

    public void init(JSONObject exchangesJSON) {
        // exchanges are keyed "1".."n"
        int size = exchangesJSON.length();
        exchangesList.clear();
        // Keys are read as the strings "1" to length(), and a missing key makes getJSONObject
        // throw. Example: keys "1", "2", "4" give a length of 3, so "3" throws after two entries
        // were added. The method then returns with those two in the list, without dispatching the
        // event or updating the clip.
        for (int i = 1; i <= size; i++) {
            try {
                JSONObject exchangeObj = exchangesJSON.getJSONObject("" + i);
                if (exchangeObj != null) {
                    ExchangeData data = new ExchangeData(exchangeObj);
                    exchangesList.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("ExchangeManager", "ExchangeManager|init exception for " + i);
                return;
            }
        }
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);

        if (mapArtefactControllerExchange != null) {
            mapArtefactControllerExchange.updateClip();
        }
    }

    public ExchangeData getEnchangeData() {
        if (exchangesList.isEmpty()) {
            return null;
        }
        return exchangesList.get(0);
    }

    public boolean isExchangeActive() {
        boolean result = false;
        if (!exchangesList.isEmpty()) {
            ExchangeData data = ExchangeManager.get().getEnchangeData();
            if (data != null) {
                long timeEnd = data.ftime;
                long now = MiscFuncs.getSystemTime();
                // Inclusive: the exchange still counts as active at exactly ftime.
                if (now <= timeEnd) {
                    result = true;
                }
            }
        }
        return result;
    }

    public long getSecondsRemain() {
        long result;
        if (exchangesList.isEmpty()) {
            result = 0;
        } else {
            ExchangeData data = ExchangeManager.get().getEnchangeData();
            if (data == null) {
                result = 0;
            } else {
                long timeEnd = data.ftime;
                long now = MiscFuncs.getSystemTime();
                // Clamped so that an ended exchange reports 0 rather than a negative remainder.
                result = (timeEnd - now);
                if (result < 0) {
                    result = 0;
                }
            }
        }
        return result;
    }

}
