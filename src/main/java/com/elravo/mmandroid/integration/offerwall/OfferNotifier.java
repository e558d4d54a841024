/*
 * Implements the offerwall callback: each offer-list response shows one randomly picked offer, but
 * only once per app URL, and collects the reward for transactions not credited before. One list of
 * strings, saved as a JSON array in SharedPreferences, holds both offer app URLs and transaction
 * ids, so a single contains check blocks repeat offer windows and double crediting alike. The
 * offer window and the reward are both deferred to one-shot listeners on the map-activity-ready
 * event, and each listener removes itself when it fires.
 */
package com.elravo.mmandroid.integration.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elravo.mmandroid.components.OfferWindow;
import com.elravo.mmandroid.components.RewardWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.DialogManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsanex.offerwall.OfferListNotifier;
import com.garsanex.offerwall.OfferObj;
import com.garsanex.offerwall.TransactionObj;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class OfferNotifier implements OfferListNotifier {
    /**
     * Preference key for the JSON array of seen offer URLs and transaction ids.
     */
    private static final String TRANSACTIONS_KEY = "offerwall_transactions";
    private Context mCtx;
    private SharedPreferences mPreferences;
    /**
     * Replaced by the list loaded in the constructor.
     */
    private ArrayList<String> transactionIds = new ArrayList<String>();

    public OfferNotifier(Context ctx, SharedPreferences preferences) {
        mCtx = ctx;
        mPreferences = preferences;
        // The "[]" default makes a first run parse to an empty list.
        String json = mPreferences.getString(TRANSACTIONS_KEY, "[]");
        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();
        transactionIds = new Gson().fromJson(json, listType);
    }

    @Override
    public void getOfferListResponse(ArrayList<OfferObj> offers, ArrayList<TransactionObj> transactionObjs) {
        if (offers.size() > 0) {
            // Gives a random index in [0, size); with 3 offers, a random value of 0.7 gives
            // floor(2.1) = 2.
            int offerId = (int) Math.floor(Math.random() * offers.size());
            final OfferObj offer = offers.get(offerId);

            // The URL is saved right away, before the window is shown, so later responses don't
            // queue the same offer again even if the map never becomes ready.
            if (!transactionIds.contains(offer.appURL)) {
                transactionIds.add(offer.appURL);
                String json = new Gson().toJson(transactionIds);
                mPreferences.edit().putString(TRANSACTIONS_KEY, json).commit();

                GameEvents.addListener(GameEvents.Events.READY_MAP_ACTIVITY, new IGameEvent() {
                    @Override
                    public void onGameEvent(GameEvents.Events eventType) {
                        GameEvents.removeListener(GameEvents.Events.READY_MAP_ACTIVITY, this);
                        OfferWindow offerWindow = new OfferWindow(mCtx, offer);
                        DialogManager.getInstance().showDialog(offerWindow, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                    }
                });
            }
        }


        boolean updated = false;
        int money = 0;
        // Ids already in the list are skipped, and so is a repeated id inside one batch once it is
        // added; with new transactions worth 5 and 10, money becomes 15 and a single window shows
        // 15.
        for (final TransactionObj trans : transactionObjs) {
            if (!transactionIds.contains(trans.transactionId)) {
                transactionIds.add(trans.transactionId);
                updated = true;
                money += trans.money;
            }
        }

        if (updated) {
            final int finalRealMoney = money;
            // The whole batch is granted in one call and one reward window when the map activity
            // is ready; its ids are stored as credited only then.
            GameEvents.addListener(GameEvents.Events.READY_MAP_ACTIVITY, new IGameEvent() {
                @Override
                public void onGameEvent(GameEvents.Events eventType) {
                    GameEvents.removeListener(GameEvents.Events.READY_MAP_ACTIVITY, this);
                    UserStorage.doAddMoney(2, finalRealMoney);
                    String json = new Gson().toJson(transactionIds);
                    mPreferences.edit().putString(TRANSACTIONS_KEY, json).commit();
                    UserStorage.sendDevToDevMoneyEarned("DIAMOND", finalRealMoney);
                    RewardWindow rewardWindow = new RewardWindow(mCtx, finalRealMoney);
                    DialogManager.getInstance().showDialog(rewardWindow, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                }
            });
        }
    }


    @Override
    public void getOfferListResponseFailed(String text) {
        // A failed request is only logged; nothing here retries it.
        Log.e("OfferNotifier", "Failed to get offers list:" + text);
    }
}
