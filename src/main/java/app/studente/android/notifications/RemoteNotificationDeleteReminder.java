/*
 * Reads a delete-reminder push payload, keeping only "reminderID", which is null when absent.
 */
package app.studente.android.notifications;

import java.util.Map;

public class RemoteNotificationDeleteReminder extends RemoteNotification {
    private String reminderID;

    public RemoteNotificationDeleteReminder(Map<String, String> data) {
        super(data);

        this.reminderID = data.get("reminderID");
    }

    public String getReminderID() {
        return reminderID;
    }
}
