/*
 * Keeps the list of scheduled notification entries, loaded from LocalPreference on the first
 * getInstance call and written back only by save. Entries are identified by their STNotification
 * id, the sid. reminderDiff compares the stored entries with a list of user reminders, and purge
 * drops entries past their time. addEntry and removeEntry change only memory, so callers must call
 * save afterwards.
 */
package app.studente.android.notifications;

import android.util.Log;

import app.studente.android.firebase.model.UserReminder;
import app.studente.android.util.LocalPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotificationsDb {
    private static String TAG = "NotificationsDb";
    private Data data;
    /**
     * Grace period after a notification's date before purge treats it as expired; fixed at 300
     * seconds.
     */
    private int alarmToleranceInSeconds;

    public NotificationsDb(Data data) {
        this.data = data;
        this.alarmToleranceInSeconds = 5 * 60;
    }

    public static NotificationsDb memoryInstance = null;

    /**
     * Runs onDecode over the loaded data once, before wrapping it. Later calls return the same
     * object, so all callers share one entry list.
     */
    public static NotificationsDb getInstance() {
        if (memoryInstance == null) {
            Data data = LocalPreference.getInstance().notificationsDbData();
            data.onDecode();
            memoryInstance = new NotificationsDb(data);
        }
        return memoryInstance;
    }

    /**
     * Save the data object to disk.
     */
    public void save() {
        LocalPreference.getInstance().saveNotificationsDbData(data);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it are what save writes.
     */
    public List<Entry> getEntries() {
        return data.entries;
    }

    public void addEntry(Entry entry) {
        getEntries().add(entry);
    }

    /**
     * Find the entry where the notification contains an id equal
     * to the passed in sid
     * @param sid the notification sid
     * @return the entry that is found or null
     */
    public Entry findEntry(String sid) {
        // Returns only the first entry with this sid. A null sid matches nothing, because equals
        // is called on the stored id.
        Entry ret = null;
        for (int i=0; i<getEntries().size(); i++) {
            Entry entry = getEntries().get(i);
            if(entry.getNotification().getID().equals(sid)) {
                ret = entry;
                break;
            }
        }
        return ret;
    }

    public void removeEntry(Entry entryToRemove) {
        getEntries().remove(entryToRemove);
    }

    /**
     * Uses nested scans costing reminders times entries. For example, reminders A and B against
     * entries for B and C give added [A] and deleted [C's sid]. Nothing is changed here.
     */
    public UserReminderDiff reminderDiff(List<UserReminder> reminders) {
        UserReminderDiff diff = new UserReminderDiff();

        List<UserReminder> addedReminders = new ArrayList<UserReminder>();
        for(UserReminder r: reminders) {
            String sid = UserReminder.notificationID(r.document.getId());
            boolean exists = false;
            for(Entry entry: getEntries()) {
                STNotification notification = entry.getNotification();
                if(notification.getID().equals(sid)) {
                    exists = true;
                    break;
                }
            }
            if(!exists) {
                addedReminders.add(r);
            }
        }

        List<String> deletedNotificationsSids = new ArrayList<String>();
        for(Entry entry: getEntries()) {
            STNotification notification = entry.getNotification();
            String notificationSid = notification.getID();
            boolean exists = false;
            for(UserReminder r: reminders) {
                String reminderSid = UserReminder.notificationID(r.document.getId());
                if(reminderSid.equals(notificationSid)) {
                    exists = true;
                    break;
                }
            }
            if(!exists) {
                deletedNotificationsSids.add(notificationSid);
            }
        }

        diff.addedReminders = addedReminders;
        diff.deletedNotificationsSids = deletedNotificationsSids;

        return diff;
    }

    /**
     * Removes the entries whose date is more than
     * alarmToleranceInSeconds in the past.
     */
    public void purge() {
        // With the 300-second tolerance, an entry dated 10:00 is kept through 10:05:00 exactly,
        // because compareTo must be greater than 0. At 10:05:01 it is removed.
        Date today = new Date();

        // Entries are collected first and removed afterwards, because removing during the for-each
        // would throw ConcurrentModificationException.
        List<Entry> toRemove = new ArrayList<Entry>();
        for(Entry entry: getEntries()) {
            STNotification not = entry.getNotification();
            Date notDate = not.getDate();

            Calendar cal = Calendar.getInstance();
            cal.setTime(notDate);
            cal.add(Calendar.SECOND, alarmToleranceInSeconds);
            Date notSuperiorDate = cal.getTime();

            if(today.compareTo(notSuperiorDate) > 0) {
                toRemove.add(entry);
            }
        }

        // Saves only when something was removed.
        if(toRemove.size() > 0) {
            Log.d(TAG, "purge " + toRemove.size() + " notifications");
            for(Entry entry: toRemove) {
                removeEntry(entry);
            }
            save();
        }
    }

    /**
     * Result of reminderDiff; both lists default to empty.
     */
    public static class UserReminderDiff {
        List<String> deletedNotificationsSids = new ArrayList<String>();
        List<UserReminder> addedReminders = new ArrayList<UserReminder>();
    }

    public static class Data {
        private List<Entry> entries;

        public Data() {
            this.entries = new ArrayList<Entry>();
        }

        /**
         * Must run after the data is deserialized; getInstance calls it before first use.
         */
        public void onDecode() {
            for(Entry entry: this.entries) {
                entry.onDecode();
            }
        }
    }

    /**
     * @note On decode see {@link Data#onDecode()}
     */
    public static class Entry {
        private STNotification notification;
        private String action;
        public void setNotification(STNotification notification) {
            this.notification = notification;
        }

        public void onDecode() {
            notification.onDecode();
        }

        public STNotification getNotification() {
            return notification;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }
}
