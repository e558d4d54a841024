/*
 * Asks the server for a "SocialPost" bonus whenever a Facebook, Twitter or VK post event is
 * dispatched, then applies the returned actions. init creates the single listener at most once,
 * which keeps it referenced and keeps its event registrations from being repeated through init.
 */
package com.elravo.mmandroid.social;

import android.util.Log;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.StatProtocol;

import java.util.HashMap;

import org.json.JSONObject;

public class RewardForPost implements IGameEvent {

    public static void init() {
        if (_instance == null) {
            _instance = new RewardForPost();
        }
    }

    public RewardForPost() {
        GameEvents.addListener(GameEvents.Events.POST_FACEBOOK, this);
        GameEvents.addListener(GameEvents.Events.POST_TWITTER, this);
        GameEvents.addListener(GameEvents.Events.POST_VK, this);
    }

    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        // The callback acts only when status equals "OK". It then hands the response's "actions"
        // array to StatProtocol, and any failure reading it is logged rather than thrown.
        NetworkProtocol.getBonus("SocialPost", new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> stringObjectHashMap) {
                Object status = stringObjectHashMap.get("status");

                if (status.equals("OK")) {
                    try {
                        JSONObject response = (JSONObject) stringObjectHashMap.get("response");
                        StatProtocol.processActions(response.getJSONArray("actions"));
                    } catch (Exception ex) {
                        Log.e("reward4post", "error processing response " + ex.toString());
                    }
                }
            }
        });
    }

    private static RewardForPost _instance = null;

}
