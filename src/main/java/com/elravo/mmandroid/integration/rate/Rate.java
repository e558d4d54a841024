/*
 * Shows a rate-the-game dialog that can carry a server bonus. show gates the prompt on the static
 * isShown flag, player level, the stored rated flag, 24 hours since the last prompt and the
 * tutorial, then asks the server for an "AppRate" bonus before queueing the dialog. The static
 * bonusJson carries the server's actions from that callback to initDialog, which picks the bonus
 * text, and to onClick, which runs them; dismiss resets both static fields. Tapping the button
 * marks the game as rated, runs the achievement check two seconds later and opens the store page.
 */
package com.elravo.mmandroid.integration.rate;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.ImagePreloader;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Calendar;
import java.util.HashMap;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class Rate extends BaseWindow {
    /**
     * Lowest player level at which the prompt appears.
     */
    private static final int MIN_LEVEL = 3;
    /**
     * Hours that must pass between two prompts.
     */
    private static final int NOTIFICATION_SPAN = 24;

    /**
     * Set before the network request so repeated show calls don't start a second one; reset on
     * dismiss or when the prompt is skipped.
     */
    private static boolean isShown = false;
    private static final int BONUS_DURATION_DAYS = 7;

    private Activity ctx = null;
    private static JSONArray bonusJson = null;

    public Rate(Context context) {
        super(context, R.layout.dialog_action_window, false);
        MiscFuncs.scaleAll(view);
        ctx = (Activity) context;
    }

    public static void show(final Activity activity) {
        // Example: a last show at 10:00 allows the next one after 10:00 the next day; with no
        // stored time the default 0 puts the limit long past.
        Calendar nextShowTime = Calendar.getInstance();
        nextShowTime.setTimeInMillis(RateStore.getLastShowTime(activity));
        nextShowTime.add(Calendar.HOUR_OF_DAY, NOTIFICATION_SPAN);

        // The open windows are checked when the bonus answer comes: the adventure map that calls
        // this while it closes still counts as open until DialogManager's posted dismiss step.
        if (!isShown && UserStorage.getLevel() >= MIN_LEVEL && !RateStore.isRated(activity) && Calendar.getInstance().after(nextShowTime) && !TutorialManager.getInstance().inTutorial() ) {
            isShown = true;
            NetworkProtocol.getBonus("AppRate", new IHTTPCallback() {
                @Override
                public void httpCallback(HashMap<String, Object> map) {
                    // An empty actions array or a parse error leaves bonusJson null, so the plain
                    // text is shown and no actions run.
                    if (map.get("status").equals("OK")) {
                        try {
                            bonusJson = ((JSONObject) map.get("response")).getJSONArray("actions");
                            if (bonusJson.length() < 1) {
                                bonusJson = null;
                            }
                        } catch (Exception ex) {
                            Log.e("rategame", ex.toString());
                            bonusJson = null;
                        }
                    }
                    // If another dialog is open, the prompt is dropped and isShown reset so a
                    // later call can try again; the last show time stays unchanged, so there is no
                    // 24-hour wait.
                    if (DialogManager.getInstance().getOpenDialogCount() > 0) {
                        isShown = false;
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The show time is stored only when the dialog is actually queued.
                                RateStore.setLastShowTime(activity, Calendar.getInstance().getTimeInMillis());
                                DialogManager.getInstance().showDialog(new Rate(activity), DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void initDialog() {
        super.initDialog();

        LoaderImageView.loadDownloadableBitmapToUi((ImageView) findViewById(R.id.dialog_event_bkg), "gfx/drawable_resources/event_bkg_top.jpg");

        TextView tvHeader = (TextView) findViewById(R.id.action_header);
        tvHeader.setTypeface(MapActivity.fgMediumCond);
        tvHeader.setText(Lang.text("rateTitleText"));

        TextView tvText = (TextView) findViewById(R.id.action_text);
        tvText.setTypeface(MapActivity.fgMediumCond);

        // The shared action-window layout has controls this dialog doesn't use, so they are
        // hidden.
        findViewById(R.id.action_timer).setVisibility(View.INVISIBLE);
        findViewById(R.id.take_button).setVisibility(View.GONE);
        findViewById(R.id.take_button2).setVisibility(View.GONE);
        findViewById(R.id.button_back).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.action_pic)).setImageBitmap(ImagePreloader.getInstance().get("gfx/images/data/events/headers/EventSplash_TimeBonus.png"));
        String text = Lang.text("rateText");
        if (bonusJson != null) {
            text = Lang.text("rateTextBonus");
        }
        tvText.setText(text);

        // Places the diamond slot under the text and lets its height fit its content.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.slot_big).getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.action_text);
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.topMargin = 20;
        findViewById(R.id.slot_big).setLayoutParams(lp);
        ((ImageView) findViewById(R.id.img)).setImageResource(R.drawable.diamond);
        Button btn = (Button) findViewById(R.id.buy_button);
        btn.setTypeface(MapActivity.fgMediumCond);
        btn.setText(Lang.text("buttonRateItText"));
        btn.setOnClickListener(this);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShown = false;
        bonusJson = null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.buy_button) {
            // Bonus actions run only if the server returned some for this prompt.
            if (bonusJson != null) {
                StatProtocol.processActions(bonusJson);
            }
            // Stored before leaving the game, so later show calls stop at the rated check.
            RateStore.rate(ctx);
            // The achievement check runs 2 seconds later on the map activity's engine update loop.
            LiquidStorage.getMapActivity().getEngine().registerUpdateHandler(new TimerHandler(2f, new ITimerCallback() {
                @Override
                public void onTimePassed(final TimerHandler pTimerHandler) {
                    AchievCommand.checkAchiev(AchievGoalData.GoalTypes.RATE_GAME.value, "");
                }
            }));
            // The dialog is closed before the store page is opened.
            dismiss();
            LiquidStorage.getMapActivity().openURL("market://details?id=com.elravo.mmandroid");
        }
    }
}
