/*
 * Keeps alarm-based reminder notifications in step with the signed-in Firebase user. startService
 * registers an auth listener. On sign-in it subscribes to a per-user messaging topic and starts a
 * Firestore query for reminders dated from now on. It diffs those against NotificationsDb,
 * scheduling new ones and cancelling vanished ones. On sign-out it unsubscribes the stored topics,
 * drops any restore still in flight and cancels every stored entry. Each schedule goes through
 * scheduleNotification, which arms an exact alarm through scheduleNotificationEntry and records
 * the entry only if arming succeeded. Push messages in onMessageReceived reuse the same schedule
 * and cancel paths.
 */
package app.studente.android.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.studente.android.LaunchScreen;
import app.studente.android.R;
import app.studente.android.firebase.model.UserReminder;
import app.studente.android.util.AppManager;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.LocalPreference;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Studente notification manager.
 * Implementation:
 *  While a user is signed in, the app subscribes to a topic unique to the user (user_<uid>) and restores
 *    the user's upcoming reminders from Firestore, scheduling them as local alarms.
 *  When the user signs out, it unsubscribes from all stored topics and cancels all scheduled reminders.
 *  Scheduled reminders are kept in NotificationsDb, which is used to compute the difference with the cloud reminders.
 */

public class StudenteNotifications {

    private static String TAG = "StudenteNotifications";

    public static String REMINDERS_CHANNEL_ID = "reminders";

    /**
     * Created lazily by getInstance, so every caller shares one set of auth listeners and one
     * requestID.
     */
    private static StudenteNotifications instance;

    FirebaseAuth.AuthStateListener authListener = null;
    FirebaseAuth.AuthStateListener tokenAuthListener = null;
    FirebaseAuth mAuth = FirebaseAuth.getInstance();

    StudenteNotifications() {
    }

    public static StudenteNotifications getInstance() {
        if (instance == null) {
            instance = new StudenteNotifications();
        }

        return instance;
    }

    /**
     * Every system service and string lookup goes through the context held by AppManager, so
     * AppManager must have it before any method here runs.
     */
    Context getContext() {
        return AppManager.getInstance().context;
    }

    AlarmManager getAlarmManager() {
        return (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Firebase calls an auth listener once when it is added, with the current state, so an already
     * signed-in user gets a cloud restore right away.
     */
    public void startService() {
        Log.d(TAG, "start notifications service");

        NotificationsDb.getInstance().purge();

        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    restoreUserNotificationsFromCloud();

                    // Subscribes to current user topic
                    String topic = userNotificationTopic(user);
                    // The topic is stored locally before subscribing so the sign-out branch can
                    // still unsubscribe it once the user object is gone.
                    LocalPreference.getInstance().addNotificationsTopic(topic);
                    FirebaseMessaging.getInstance().subscribeToTopic(topic);
                }
                else {
                    // Clears any topic subscription and clears all the persisted reminders
                    for (String topic: LocalPreference.getInstance().notificationsTopics()) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                    }
                    deleteFcmTokenOnFirestore();
                    LocalPreference.getInstance().resetNotificationsTopics();
                    // A restore still in flight belongs to the old user and is discarded.
                    requestID = null;
                    cancelAllNotifications();
                }
            }
        };
        mAuth.addAuthStateListener(authListener);
    }

    /**
     * Called before each schedule and the test post so the channel exists when a notification is
     * built; the branch is skipped below API 26, which has no channels.
     */
    void createRemindersChannel() {
        // Create the Notification channels

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Ignored previous to API 26
            CharSequence channelName = getContext().getString(R.string.reminders_channel_name);
            String description = getContext().getString(R.string.reminders_channel_description);
            NotificationChannel channel = new NotificationChannel(REMINDERS_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);

            NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The ID comes from the Firestore document ID through UserReminder.notificationID. Push create
     * and delete messages use the same mapping, so cloud restores and pushes address the same
     * stored entry.
     */
    void scheduleUserReminder(UserReminder reminder) {
        String id = UserReminder.notificationID(reminder.document.getId());
        scheduleNotification(new STNotification()
                .setId(id)
                .setTitle(reminder.getTitle())
                .setBody(reminder.getBody())
                .setChannelID(REMINDERS_CHANNEL_ID)
                .setDate(reminder.getDate().toDate())
        );
    }

    /**
     * Posts at once with fixed ID 0; nothing is armed on AlarmManager or stored in
     * NotificationsDb.
     */
    void scheduleTestNotification() {
        createRemindersChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), REMINDERS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_app)
                .setContentTitle("La mia notifica")
                .setContentText("Il mio testo")
                .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        int NOTIFICATION_ID = 0;
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    void scheduleNotification(STNotification notification) {
        Log.d(TAG, "schedule notification at " + notification.getDate());
        String id = notification.getID();
        // Gives each notification its own action, for example ID "abc" yields
        // "<package>.notification.abc". Request codes are always 0, so the action is what keeps
        // the PendingIntents apart.
        String action = getContext().getPackageName() + ".notification." + id;

        NotificationsDb.Entry entry = new NotificationsDb.Entry();
        entry.setAction(action);
        entry.setNotification(notification);

        NotificationsDb db = NotificationsDb.getInstance();

        // Past dates and actions that already have a live alarm make scheduling return false, so
        // such entries are never added a second time.
        if (scheduleNotificationEntry(entry)) {
            // Adds the notification to the persistent database, if successfully scheduled
            db.addEntry(entry);
            db.save();
        }
    }

    /**
     * Returns true only when an exact alarm was armed; false for a past date, an already
     * registered action, or no AlarmManager.
     */
    boolean scheduleNotificationEntry(NotificationsDb.Entry entry) {
        createRemindersChannel();

        STNotification stn  = entry.getNotification();
        String id = stn.getID();
        Date at = stn.getDate();
        Date now = new Date();

        Intent intent = alarmIntent(entry);

        // A date equal to now still passes, since only a strictly negative comparison rejects it.
        if ((at.compareTo(now) < 0) || (isIntentRegistered(intent))) {
            return false;
        }

        AlarmManager am = this.getAlarmManager();
        if (am != null) {
            // Prepare a notification with vibration, sound and lights
            Intent androidIntent = new Intent(this.getContext(), LaunchScreen.class);
            // Tapping the notification opens LaunchScreen in a fresh task that replaces any
            // existing one.
            androidIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent androidPendingIntent = PendingIntent
                    .getActivity(this.getContext(), 0,
                            androidIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Every notification carries ID 0; the string id travels separately as the tag and SID
            // extras.
            int NOTIFICATION_ID = 0;
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getContext(), stn.getChannelID())
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setSmallIcon(R.drawable.ic_notification_app)
                            .setContentTitle(stn.getTitle())
                            .setContentText(stn.getBody())
                            .setWhen(stn.getDate().getTime())
                            .setColor(getContext().getColor(R.color.colorPrimary))
                            .setContentIntent(androidPendingIntent)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
            Notification notification = builder.build();

            // A new intent with the same action and component, so it matches the one checked by
            // isIntentRegistered above.
            Intent publisherIntent = alarmIntent(entry);
            publisherIntent.putExtra(MyNotificationPublisher.NOTIFICATION_TAG, id);
            publisherIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID, NOTIFICATION_ID);
            publisherIntent.putExtra(MyNotificationPublisher.NOTIFICATION_SID, id);
            publisherIntent.putExtra(MyNotificationPublisher.NOTIFICATION, notification);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this action, so the extras
            // just put are the ones delivered.
            PendingIntent pendingIntent = alarmPendingIntent(publisherIntent);
            // RTC_WAKEUP fires at the wall-clock time even if the device is asleep.
            am.setExact(AlarmManager.RTC_WAKEUP, at.getTime(), pendingIntent);
            return true;
        }
        return false;
    }

    /**
     * Acts only on IDs present in NotificationsDb; an unknown ID is ignored. The entry is removed
     * only when AlarmManager is available.
     */
    void cancelNotification(String sid) {
        NotificationsDb db = NotificationsDb.getInstance();
        NotificationsDb.Entry entry = db.findEntry(sid);
        if (entry != null) {
            AlarmManager am = this.getAlarmManager();
            if (am != null) {
                Log.d(TAG, "remove notification " + sid);

                Intent intent = alarmIntent(entry);
                // Rebuilding the PendingIntent from the stored action makes it match the armed
                // alarm for AlarmManager.cancel. Cancelling the PendingIntent itself makes
                // isIntentRegistered return false, so the same ID can be scheduled again.
                PendingIntent pendingIntent = alarmPendingIntent(intent);
                am.cancel(pendingIntent);
                pendingIntent.cancel();

                db.removeEntry(entry);
                db.save();
            }
        }
    }

    /**
     * Intents here differ only by action, since the component is always MyNotificationPublisher.
     */
    Intent alarmIntent(NotificationsDb.Entry entry) {
        Intent intent = new Intent(this.getContext(), MyNotificationPublisher.class);
        intent.setAction(entry.getAction());
        return intent;
    }

    PendingIntent alarmPendingIntent(Intent intent) {
        return PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    boolean isIntentRegistered(Intent intent) {
        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means an alarm
        // PendingIntent with this action still exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    /**
     * Token for the newest cloud restore, compared by reference; sign-out sets it to null and each
     * new restore replaces it.
     */
    AsyncRequestID requestID;

    void restoreUserNotificationsFromCloud() {
        requestID = new AsyncRequestID();
        // Captured so the callback can tell whether a later restore or a sign-out has superseded
        // this one.
        AsyncRequestID requestIdAtStart = this.requestID;

        // Retrieves the upcoming reminders from Firestore and syncs them with the local database
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Timestamp now = Timestamp.now();
                // Only reminders dated now or later are fetched.
                UserReminder.scheme().query.whereGreaterThanOrEqualTo("date", now).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        if (task.getResult() == null) {
                            return;
                        }
                        // A stale result would otherwise schedule the previous user's reminders
                        // after a sign-out or overlap with a newer restore.
                        if (requestID != requestIdAtStart) {
                            // Simple locking to cancel the request when not needed anymore
                            return;
                        }

                        List<UserReminder> reminders = new ArrayList<UserReminder>();
                        for (DocumentSnapshot document : task.getResult()) {
                            UserReminder reminder = UserReminder.createWithDocument(document);
                            reminders.add(reminder);
                        }

                        NotificationsDb db = NotificationsDb.getInstance();
                        // The diff splits the cloud list into reminders to add and stored IDs
                        // whose reminders should be cancelled.
                        NotificationsDb.UserReminderDiff diff = db.reminderDiff(reminders);

                        // Adds the new notifications
                        for (UserReminder reminder: diff.addedReminders) {
                            scheduleUserReminder(reminder);
                        }

                        // Deletes the removed notifications
                        for (String sid: diff.deletedNotificationsSids) {
                            cancelNotification(sid);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Re-arms each stored entry without changing NotificationsDb. Entries that are in the past or
     * whose action is still registered are skipped but stay stored.
     */
    void restoreNotificationsFromDisk() {
        NotificationsDb db = NotificationsDb.getInstance();
        List<NotificationsDb.Entry> entries = db.getEntries();
        for (NotificationsDb.Entry entry: entries) {
            scheduleNotificationEntry(entry);
        }
    }

    /**
     * For example, UID "abc123" gives topic "user_abc123".
     */
    public String userNotificationTopic(FirebaseUser user) {
        return "user_" + user.getUid();
    }

    void deleteFcmTokenOnFirestore() {
    }

    void saveFcmTokenOnFirestore(String token) {
    }

    /**
     * Replaces any earlier token listener, so only the latest token is saved. Because the listener
     * fires when added and on every later sign-in, a token that arrives before sign-in is saved
     * once a user appears.
     */
    public void onNewToken(String token) {
        if (tokenAuthListener != null) {
            mAuth.removeAuthStateListener(tokenAuthListener);
        }

        tokenAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // Saves the token
                if (user != null) {
                    saveFcmTokenOnFirestore(token);
                }
            }
        };
        mAuth.addAuthStateListener(tokenAuthListener);
    }

    public void onMessageReceived(RemoteMessage message) {
        // Schedules the notifications
        RemoteNotification rn = RemoteNotification.createWithData(message.getData());

        // Messages for which createWithData returns null, and notification types other than these
        // two, are ignored.
        if (rn != null) {
            if (rn instanceof RemoteNotificationCreateReminder) {
                RemoteNotificationCreateReminder createReminder = (RemoteNotificationCreateReminder)rn;
                // Same ID mapping as scheduleUserReminder, so a push and a cloud restore of one
                // reminder resolve to one entry, and the action check prevents double arming.
                String id = UserReminder.notificationID(createReminder.getReminderID());
                scheduleNotification(new STNotification()
                        .setId(id)
                        .setTitle(createReminder.getReminderTitle())
                        .setBody(createReminder.getReminderBody())
                        .setChannelID(REMINDERS_CHANNEL_ID)
                        .setDate(createReminder.getReminderDate())
                );
            }
            else if (rn instanceof RemoteNotificationDeleteReminder) {
                RemoteNotificationDeleteReminder deleteReminder = (RemoteNotificationDeleteReminder)rn;
                String id = UserReminder.notificationID(deleteReminder.getReminderID());
                cancelNotification(id);
            }
        }
    }

    void cancelAllNotifications() {
        NotificationsDb db = NotificationsDb.getInstance();
        // Copied because cancelNotification removes entries from the database while this loop
        // runs.
        List<NotificationsDb.Entry> entries = new ArrayList<>(db.getEntries());
        Iterator<NotificationsDb.Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            cancelNotification(iterator.next().getNotification().getID());
        }

        NotificationManager nm = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            // Also clears notifications this app has already posted, not only pending alarms.
            nm.cancelAll();
        }
    }
}
