/*
 * Runs reminder scheduling end to end under Robolectric, which fires alarms and delivers
 * broadcasts and messages. setUp resets the shared singletons and signs a user in. Helpers write
 * user_reminders documents to Firestore, open LaunchScreen, and read back three things: the
 * scheduled alarms, the ids NotificationsDb has saved, and the topic queue firebase-messaging
 * keeps. Each test drives one entry path (launch after sign-in, an alarm firing, the boot
 * broadcast, remote messages, sign-out) and checks that alarms, stored ids and posted
 * notifications agree. Alarms are sorted before they are compared by trigger time. Stored ids are
 * read only after the cached NotificationsDb is dropped.
 */
package app.studente.android.notifications;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.studente.android.LaunchScreen;
import app.studente.android.TestSupport;
import app.studente.android.util.AppManager;
import app.studente.android.util.LocalPreference;

import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reminders: StudenteNotifications started by LaunchScreen, the alarm publisher, the boot receiver
 * and the messaging service, with Robolectric firing alarms and delivering broadcasts and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    /**
     * One hour in milliseconds; every reminder date below is an offset of this from the rounded
     * current time.
     */
    static final long HOUR = 3600000L;

    Application app;
    AlarmManager alarmManager;
    NotificationManager notificationManager;
    String uid;
    Date inOneHour;
    Date inTwoDays;

    @Before
    public void setUp() {
        // The notifications singleton and the started flag outlive the previous test's process:
        // drop its listener and start as a new process does.
        StudenteNotifications notifications = StudenteNotifications.getInstance();
        if (notifications.authListener != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(notifications.authListener);
            notifications.authListener = null;
        }
        TestSupport.reset();
        AppManager.getInstance().lazyServicesLoaded = false;
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The returned uid is the owner of the user's reminders and appears in the "user_" + uid
        // topic name.
        uid = TestSupport.signedInUser("Ada");
        // Whole minutes, as the reminder time picker gives.
        long now = System.currentTimeMillis() / 60000L * 60000L;
        // Trigger times are compared to these dates to the millisecond, so they carry the same
        // whole-minute rounding. For example, 10:15:42.500 becomes 10:15:00.000, and inOneHour
        // becomes 11:15:00.000.
        inOneHour = new Date(now + HOUR);
        inTwoDays = new Date(now + 48 * HOUR);
    }

    /** A user_reminders document as ReminderNotificationIntent writes it. */
    void reminder(String id, String owner, Date date, String title, String body) {
        // The document id becomes the reminder id, and the tests expect the stored entry and the
        // notification tag to be "user_" + id. The task field points at tasks/task_<id>.
        Map<String, Object> data = new HashMap<>();
        data.put("owner", owner);
        data.put("date", new Timestamp(date));
        data.put("title", title);
        data.put("body", body);
        data.put("task", FirebaseFirestore.getInstance().collection("tasks").document("task_" + id));
        data.put("added", new Timestamp(new Date()));
        // The write is not awaited here; callers run idle() afterwards so it has completed before
        // anything reads it.
        FirebaseFirestore.getInstance().collection("user_reminders").document(id).set(data);
    }

    /** Two upcoming reminders of the user, a past one and another user's. */
    void reminders() {
        // Only r1 and r2 should be scheduled: r0 is an hour in the past and rx has a different
        // owner.
        reminder("r1", uid, inOneHour, "Reminder 1", "Homework: page 10");
        reminder("r2", uid, inTwoDays, "Reminder 2", "Test: chapter 3");
        reminder("r0", uid, new Date(System.currentTimeMillis() - HOUR), "Old", "Past");
        reminder("rx", "someone_else", inOneHour, "Other", "Not mine");
        idle();
    }

    /** The start: LaunchScreen as the launcher opens it. */
    void launch() {
        // An ACTION_MAIN / CATEGORY_LAUNCHER intent, so LaunchScreen takes the same path as a cold
        // start from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(LaunchScreen.class, launcher).setup();
        idle();
    }

    /** Waits for the cloud restore, which reads on its own thread, to schedule count alarms. */
    List<ShadowAlarmManager.ScheduledAlarm> awaitAlarms(int count) throws InterruptedException {
        // Polls at most 200 times at 10 ms each, about two seconds, and runs the main looper on
        // every pass so callbacks posted from the restore thread are delivered. On timeout it
        // returns whatever is scheduled, and the caller's count assertion then fails.
        for (int i = 0; i < 200 && alarms().size() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        return alarms();
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // The alarms are copied into a new list and sorted, so index 0 is the earliest trigger, as
        // the assertions on inOneHour and inTwoDays expect.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms());
        Collections.sort(alarms);
        return alarms;
    }

    /** The ids in NotificationsDb as stored on disk. */
    static List<String> storedIds() {
        // Clearing the cached instance makes getInstance load again, so the ids reflect what was
        // saved and not unsaved in-memory changes.
        NotificationsDb.memoryInstance = null;
        List<String> ids = new ArrayList<>();
        for (NotificationsDb.Entry entry : NotificationsDb.getInstance().getEntries()) {
            ids.add(entry.getNotification().getID());
        }
        Collections.sort(ids);
        return ids;
    }

    static NotificationsDb.Entry entry(String id, Date date) {
        NotificationsDb.Entry entry = new NotificationsDb.Entry();
        // The action has the form package + ".notification." + id, the same form the alarm intent
        // checked in remoteMessagesCreateAndDeleteReminders uses.
        entry.setAction(RuntimeEnvironment.getApplication().getPackageName() + ".notification." + id);
        entry.setNotification(new STNotification().setId(id).setTitle("t").setBody("b")
                .setChannelID(StudenteNotifications.REMINDERS_CHANNEL_ID).setDate(date));
        return entry;
    }

    /** The FCM topic operations queued by firebase-messaging (S! subscribe, U! unsubscribe). */
    static String topicOperations() {
        // The queue is a single string in firebase-messaging's private preferences, so callers
        // check it with contains rather than by exact value.
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
    }

    /**
     * keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
     * keyValues[i + 1].
     */
    static RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("studente@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.addData(keyValues[i], keyValues[i + 1]);
        }
        return builder.build();
    }

    static String iso(Date date) {
        // ISO 8601 text with milliseconds and zone offset, the form the reminderDate field of a
        // message carries.
        return ISODateTimeFormat.dateTime().print(new DateTime(date));
    }

    @Test
    public void signInStartsTheServiceThatSchedulesTheUpcomingReminders() throws Exception {
        // Left by an earlier run: a reminder long past, and one deleted on the server since.
        NotificationsDb db = NotificationsDb.getInstance();
        // user_old is two hours past and user_gone has no server document. The later assertion
        // that only user_r1 and user_r2 remain shows the restore replaces the stored set rather
        // than merging with it.
        db.addEntry(entry("user_old", new Date(System.currentTimeMillis() - 2 * HOUR)));
        db.addEntry(entry("user_gone", inTwoDays));
        db.save();
        // Dropping the cached instance makes launch read the entries just saved from disk.
        NotificationsDb.memoryInstance = null;
        reminders();

        launch();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = awaitAlarms(2);

        assertEquals(2, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(inOneHour.getTime(), alarms.get(0).getTriggerAtMs());
        assertEquals(inTwoDays.getTime(), alarms.get(1).getTriggerAtMs());
        assertEquals(java.util.Arrays.asList("user_r1", "user_r2"), storedIds());
        // The test expects both a local record of the topic "user_" + uid and a subscribe
        // operation queued for it.
        assertTrue(LocalPreference.getInstance().notificationsTopics().contains("user_" + uid));
        assertTrue(topicOperations(), topicOperations().contains("S!user_" + uid));
    }

    @Test
    public void aReminderFiresAtItsTime() throws Exception {
        reminders();
        launch();
        awaitAlarms(2);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(inOneHour.getTime(), alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent delivers the broadcast AlarmManager would send at the
        // trigger time.
        alarm.operation.send();
        idle();

        // Notifications are posted with the entry id as tag and 0 as id.
        Notification notification = shadowOf(notificationManager).getNotification("user_r1", 0);
        assertNotNull(notification);
        assertEquals("Reminder 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Homework: page 10", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(StudenteNotifications.REMINDERS_CHANNEL_ID, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notificationManager.getNotificationChannel(StudenteNotifications.REMINDERS_CHANNEL_ID).getImportance());
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        // Tapping it opens LaunchScreen.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchScreen.class.getName(), opened.getComponent().getClassName());
        // Firing removes the fired reminder's entry and leaves user_r2 stored.
        assertEquals(Collections.singletonList("user_r2"), storedIds());
    }

    @Test
    public void remindersSurviveAReboot() throws Exception {
        reminders();
        launch();
        awaitAlarms(2);
        NotificationsDb db = NotificationsDb.getInstance();
        // An entry one minute in the past. Because the boot path still ends with exactly two
        // alarms, it skips entries whose time has passed.
        db.addEntry(entry("user_past", new Date(System.currentTimeMillis() - 60000L)));
        db.save();

        // The reboot: the alarms and pending intents are gone, a new process starts with no
        // activity.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // Both the alarm and its PendingIntent are cancelled, so nothing of the earlier
            // schedule remains, as after a real reboot.
            alarmManager.cancel(alarm.operation);
            alarm.operation.cancel();
        }
        assertEquals(0, alarms().size());
        // A new process has no cached database, so the boot receiver must read from disk.
        NotificationsDb.memoryInstance = null;

        // No activity is launched, so these alarms can only come from the boot receiver reading
        // NotificationsDb.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        assertEquals(inOneHour.getTime(), alarms.get(0).getTriggerAtMs());
        assertEquals(inTwoDays.getTime(), alarms.get(1).getTriggerAtMs());
        // A second boot broadcast finds them registered and adds nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(2, alarms().size());
    }

    @Test
    public void remoteMessagesCreateAndDeleteReminders() {
        // The service is created without starting it over the network; messages are handed
        // straight to onMessageReceived.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("type", "create_user_reminder", "reminderID", "r7",
                "reminderTitle", "Reminder 7", "reminderBody", "Oral: history", "taskID", "t7",
                "reminderDate", iso(inOneHour)));
        service.onMessageReceived(message("type", "create_user_reminder", "reminderID", "r8",
                "reminderTitle", "Reminder 8", "reminderBody", "Test: maths", "taskID", "t8",
                "reminderDate", iso(inTwoDays)));
        // The same message again schedules nothing more.
        service.onMessageReceived(message("type", "create_user_reminder", "reminderID", "r8",
                "reminderTitle", "Reminder 8", "reminderBody", "Test: maths", "taskID", "t8",
                "reminderDate", iso(inTwoDays)));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        assertEquals(inOneHour.getTime(), alarms.get(0).getTriggerAtMs());
        assertEquals(inTwoDays.getTime(), alarms.get(1).getTriggerAtMs());
        // Entries from messages use the same "user_" prefix as those restored at launch.
        assertEquals(java.util.Arrays.asList("user_r7", "user_r8"), storedIds());

        service.onMessageReceived(message("type", "delete_user_reminder", "reminderID", "r7"));
        idle();
        alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(inTwoDays.getTime(), alarms.get(0).getTriggerAtMs());
        assertEquals(Collections.singletonList("user_r8"), storedIds());
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. A null result shows
        // r7's pending intent was cancelled, not only its alarm.
        Intent alarmIntent = new Intent(app, MyNotificationPublisher.class)
                .setAction(app.getPackageName() + ".notification.user_r7");
        assertNull(PendingIntent.getBroadcast(app, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void messagesOfUnknownOrMissingTypeChangeNothing() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // update_user_reminder is not a type the service acts on; the next message has no type at
        // all.
        service.onMessageReceived(message("type", "update_user_reminder", "reminderID", "r9",
                "reminderTitle", "Reminder 9", "reminderDate", iso(inOneHour)));
        service.onMessageReceived(message("reminderID", "r9", "reminderTitle", "Reminder 9",
                "reminderDate", iso(inOneHour)));
        idle();
        assertEquals(0, alarms().size());
        assertEquals(Collections.emptyList(), storedIds());
    }

    @Test
    public void signOutUnsubscribesAndCancelsEverything() throws Exception {
        reminders();
        launch();
        awaitAlarms(2);
        // Firing the earliest alarm posts r1's notification, so sign-out has a notification to
        // clear.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());

        // Only sign-out happens here; all the cleanup asserted below must follow from it.
        FirebaseAuth.getInstance().signOut();
        idle();

        assertEquals(0, alarms().size());
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        assertEquals(Collections.emptyList(), storedIds());
        assertEquals(Collections.emptyList(), LocalPreference.getInstance().notificationsTopics());
        // "U!" marks a queued unsubscribe from the user's topic.
        assertTrue(topicOperations(), topicOperations().contains("U!user_" + uid));
    }
}
