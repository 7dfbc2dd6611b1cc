package app.studente.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Restores the scheduled notifications from disk when a broadcast
 * is received.
 */
public class MyAlarmBootReceiver extends BroadcastReceiver {
    private static String TAG = "AlarmBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "restore notifications from disk");
        // The intent's action is not checked, so every broadcast delivered here reloads the
        // notifications saved on disk.
        StudenteNotifications.getInstance().restoreNotificationsFromDisk();
    }
}
