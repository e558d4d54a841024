/*
 * Turns the alarm broadcasts scheduled by MHNotificationManager into status-bar notifications. On
 * the MAKE_NOTIFICATION action it reads the alert, text, title and id extras under the package
 * prefix. It builds a notification with a custom layout and posts it under that id, so a later one
 * with the same id replaces it. Tapping it opens the activity that LiquidStorage reports as
 * current, or PreloaderActivity when there is none.
 */
package com.elravo.mmandroid.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.elravo.mmandroid.PreloaderActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;

public class IntentReceiver extends BroadcastReceiver {
	public static final String ACTION_NOTIFY = "com.elravo.mmandroid.MAKE_NOTIFICATION";

    private static final String TAG = "Notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "Received notification. action=" + action);
		// Broadcasts with any other action are logged and otherwise ignored.
		if (action.equals(ACTION_NOTIFY)) {
			// These keys must match the ones MHNotificationManager.addNotification puts, for
			// example com.elravo.mmandroid.ALERT.
			String pack = "com.elravo.mmandroid.";
			String alert = intent.getStringExtra(pack + "ALERT");
			String text = intent.getStringExtra(pack + "TEXT");
			String title = intent.getStringExtra(pack + "TITLE");
			// An intent without an id extra posts under id 0.
			int id = intent.getIntExtra(pack + "ID", 0);			
			
			
			
			Log.i(TAG, String.format("Notify %s->%s:%s", alert, title, text));
			// Without an alert text nothing is posted, even if a title and text are present.
			if (alert != null) {
				Notification notification = new Notification(R.drawable.ic_launcher,alert, System.currentTimeMillis());

				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
				contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
				contentView.setTextViewText(R.id.subject, title);
				contentView.setTextViewText(R.id.message, text);
				notification.contentView = contentView;

				Intent notificationIntent = new Intent(context, getActivityClass());
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// Send the notification under the id from the intent.
				mNotificationManager.notify(id, notification);
			}
		}        
    }

    /**
     * Picks the activity to launch: the current one from LiquidStorage, so tapping returns to it,
     * or the preloader when no activity is recorded.
     */
    private Class<? extends Activity> getActivityClass() {
		boolean running = LiquidStorage.getCurrentActivity() != null;
        if (!running)
            return PreloaderActivity.class;
        return LiquidStorage.getCurrentActivity().getClass();
    }
}
