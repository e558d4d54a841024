/*
 * Shows an AdColony rewarded video and credits the reward to the player. The constructor, run once
 * from the lazy getInstance, registers the instance as the global V4VC listener, so rewards come
 * back to onAdColonyV4VCReward. showVideoOfferAd builds a fresh ad on each call and plays it, or
 * shows a "no video" message if it is not ready. A successful reward goes through
 * User.user_make_payment with type 2. It then updates stored money, shows a dialog on the UI
 * thread and logs analytics. lastBonusTime is shared between rewards so that a repeat arriving too
 * soon is dropped.
 */
package com.elravo.mmandroid.integration.ads;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

public class AdColonyManager implements AdColonyV4VCListener, AdColonyAdListener {

    private AdColonyV4VCAd ad;
    private static AdColonyManager instance = null;
    /**
     * Zero means no reward has been credited yet, so the first reward skips the duplicate check.
     */
    private long lastBonusTime = 0;

    private AdColonyManager() {
        AdColony.addV4VCListener(this);
    }

    public static AdColonyManager getInstance() {
        if (instance == null) {
            instance = new AdColonyManager();
        }
        return instance;
    }

    public void showVideoOfferAd() {

        // The SDK is asked to show its own confirmation dialog before the video and a results
        // dialog after it; the field is replaced on every call.
        ad = new AdColonyV4VCAd ( "YOUR_ADCOLONY_ZONE_ID").withListener(this).withConfirmationDialog().withResultsDialog();

        String status = "getAvailableViews=" + ad.getAvailableViews() + " Prize:" +  ad.getRewardAmount();

        Log.d("AdColony", "status=" + status + " isReady=" + ad.isReady());


        // If no ad is ready, the user sees the localized "no.video" text instead, and no reward
        // callback is expected.
        if (ad.isReady()) {
            ad.show( );
        } else
            MessageBox.showMessage( Lang.text( "no.video" ), Lang.text( "soc_timecheatMessageTitle" ) );
    }


    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd arg0) {
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd arg0) {
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        boolean success = reward.success();
        String zone = reward.name();
        int amount = reward.amount();

        Log.d("AdColony|onV4VCResult", "success=" + success + " name=" + zone + " amount=" + amount);

        if (success) {
            // Ignore a repeated reward arriving within 10 seconds of the previous one
            if (lastBonusTime != 0) {
                long now = MiscFuncs.getSystemTime( );
                // Worked example: last credit at 1000 and a new reward at 1005 gives 5 < 10, so it
                // is dropped; a reward at 1010 gives 10, which is credited.
                if ((now - lastBonusTime) < 10) {
                    Log.d("AdColony|onV4VCResult", "now - lastBonusTime=" + (now - lastBonusTime) + ", Ложное срабатывание");
                    return;
                }
            }
            final int fAmount = amount;
            // If the payment fails, nothing is stored or shown and lastBonusTime stays unchanged,
            // so the next reward is not treated as a repeat.
            if (!User.user_make_payment(2, amount)) {
                Log.e("AdColony", "Cant make payment");
            } else {
                // The timestamp is set only after a successful payment, which is what the repeat
                // check above compares against.
                lastBonusTime = MiscFuncs.getSystemTime( );
                UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() + amount);
                UserStorage.sendDevToDevMoneyEarned("DIAMOND", fAmount);

                // The dialog is posted to the current activity's UI thread so it runs there
                // whatever thread delivered the reward.
                LiquidStorage.getCurrentActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run()
                    {
                        MessageBox.showMessage(String.format( Lang.text("ad.get.reward"), fAmount), Lang.text("ad.reward"));
                    }
                } );

                UserEventData.UserEventStorage.get().paymentAdvert(2, "Adcolony", amount);
                FlurryAgent.logEvent("MysteryManorAndroid_VideoOffer_Get_Coins");
            }
        }
    }
}
