/*
 * Runs when a scheduled intent arrives. It posts the Notification carried in the extras under the
 * given tag and id. It then removes the NotificationsDb entry whose sid matches and writes the
 * database back, so the stored list no longer holds the posted notification.
 */
package app.studente.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification carried by the intent and removes its
 * entry from the {@link NotificationsDb}.
 */
public class MyNotificationPublisher extends BroadcastReceiver {
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION_SID = "notification_sid";
    public static String NOTIFICATION_TAG = "notification_tag";
    private static String TAG = "MyNotificationPublisher";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        // A missing id extra becomes 0, and the sid and tag are null when absent.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        String sid = intent.getStringExtra(NOTIFICATION_SID);
        String tag = intent.getStringExtra(NOTIFICATION_TAG);

        // If the system service is unavailable, nothing is posted and the database is left as it
        // was.
        if(notificationManager != null) {
            notificationManager.notify(tag, notificationId, notification);

            NotificationsDb db = NotificationsDb.getInstance();
            NotificationsDb.Entry entry = db.findEntry(sid);
            if(entry != null) {
                db.removeEntry(entry);
            }
            // Runs even when no entry matched, which rewrites unchanged data.
            db.save();
        }
    }
}
