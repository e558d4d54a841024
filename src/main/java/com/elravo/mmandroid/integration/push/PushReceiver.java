/*
 * On each alarm broadcast, reads the texts PushManager put in the intent. When the map activity is
 * missing or the game is not active, and the player has been away at least three days, it asks the
 * server for wake-up messages and posts one notification per message. goAsync keeps the broadcast
 * alive while the request runs; the pending result is finished either in the posted runnable or at
 * the end of the network callback.
 */
package com.elravo.mmandroid.integration.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.elravo.mmandroid.PreloaderActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.PlayTimeStore;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.SystemStatisticManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Notification ids are 42 plus the message index, so messages in one batch get separate
     * notifications and a later batch replaces those with the same index.
     */
    private static final int NOTIFICATION_START_ID = 42;
    private String alertText;
    private String contentText1;
    private String contentText2;
    private String contentTitle;
    private String text;
    private Context context;
    /**
     * Created in onReceive, so it posts to the thread that runs the receiver.
     */
    private Handler handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        handler = new Handler();
        String keyProp = context.getPackageName() + ".";
        alertText = intent.getStringExtra(keyProp + "ALERT");
        contentText1 = intent.getStringExtra(keyProp + "TEXT1");
        contentText2 = intent.getStringExtra(keyProp + "TEXT2");
        contentTitle = intent.getStringExtra(keyProp + "TITLE");
        sendRequest();
    }

    private void sendRequest() {
        // Example: with 3 * DAY_IN_MILLIS, an inactivity of 2.5 days sends nothing, while 3 days
        // or more lets the request go out.
        if ((LiquidStorage.getMapActivity() == null || !Analytics.getInstance().isGameActive()) && PlayTimeStore.getTimeOfInactivity(context) >= 3 * DateUtils.DAY_IN_MILLIS) {
            SystemStatisticManager.init(context);
            DeviceUuidFactory.init(context);
            // A request manager is created only when none exists, so one already set up by the
            // running game is kept.
            if (RequestManager.RequestManagerImpl.get() == null) {
                RequestManager.RequestManagerImpl.init();

            }
            // Keeps the broadcast pending after onReceive returns, until finish is called.
            final PendingResult result = goAsync();
            NetworkProtocol.getMessages(NetworkProtocol.MessageType.checkWakeUps, new IHTTPCallback() {
                @Override
                public void httpCallback(HashMap<String, Object> map) {
                    if (map.get("status").equals("OK")) {
                        JSONObject obj = (JSONObject) map.get("response");
                        try {
                            final JSONArray messageArray = obj.getJSONArray("message_list");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A message is a JSON array of values that fill the format
                                    // strings from the intent.
                                    for (int i = 0; i < messageArray.length(); i++) {
                                        try {
                                            JSONArray userArray = messageArray.getJSONArray(i);
                                            // An empty message ends the whole loop, so messages
                                            // after it are skipped.
                                            if (userArray.length() == 0) {
                                                break;
                                            }
                                            // The title is formatted with the first value.
                                            String title = String.format(contentTitle, userArray.get(0));
                                            // One value selects TEXT1; two or more select TEXT2
                                            // with the first two values, and any extra values are
                                            // ignored.
                                            if (userArray.length() == 1) {
                                                text = String.format(contentText1, userArray.get(0));
                                            }
                                            if (userArray.length() >= 2) {
                                                text = String.format(contentText2, userArray.get(0), userArray.get(1));
                                            }
                                            // The message index offsets the notification id.
                                            showNotification(title, text, i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    result.finish();
                                }
                            });
                            // Returning skips the finish below, because the posted runnable calls
                            // finish after the loop.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    result.finish();
                }
            });
        }
    }

    private void showNotification(String title, String text, int dayIndex) {
        int notifyID = NOTIFICATION_START_ID;
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // alertText becomes the ticker text shown when the notification arrives.
        Notification notification = new Notification(R.drawable.ic_launcher, alertText, System.currentTimeMillis());
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.subject, title);
        contentView.setTextViewText(R.id.message, text);
        notification.contentView = contentView;

        // A tap opens the activity that is current now, or the preloader when there is none.
        Intent notificationIntent = new Intent(context.getApplicationContext(), getActivityClass());

        notification.contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
        mNM.notify(dayIndex + notifyID, notification);
    }

    /**
     * Picks the class of LiquidStorage's current activity, or PreloaderActivity when none is set.
     */
    private static Class<? extends Activity> getActivityClass() {
        return LiquidStorage.getCurrentActivity() == null ? PreloaderActivity.class : LiquidStorage.getCurrentActivity().getClass();
    }
}
