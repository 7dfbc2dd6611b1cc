/*
 * Passes Firebase Cloud Messaging callbacks on to the StudenteNotifications singleton and handles
 * neither of them itself. Those callbacks are refreshed registration tokens and incoming messages.
 */
package app.studente.android.notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Forwards new tokens and received messages to {@link StudenteNotifications}.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        StudenteNotifications.getInstance().onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        StudenteNotifications.getInstance().onMessageReceived(remoteMessage);
    }
}
