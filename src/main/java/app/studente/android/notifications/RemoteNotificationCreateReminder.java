/*
 * Reads a create-reminder push payload. The reminder id, task id, title and body are copied as
 * given and are null when their key is missing. The optional date is parsed into reminderDate.
 */
package app.studente.android.notifications;

import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class RemoteNotificationCreateReminder extends RemoteNotification {
    private String reminderID;
    private String reminderTitle;
    private String reminderBody;
    private String taskID;
    private Date reminderDate = null;

    public RemoteNotificationCreateReminder(Map<String, String> data) {
        super(data);

        this.reminderID = data.get("reminderID");
        this.reminderTitle = data.get("reminderTitle");
        this.reminderBody = data.get("reminderBody");
        this.taskID = data.get("taskID");

        // Expects the ISODateTimeFormat.dateTime pattern yyyy-MM-dd'T'HH:mm:ss.SSSZZ. A string
        // that doesn't match makes parseDateTime throw IllegalArgumentException out of the
        // constructor. A missing key leaves the date null.
        String reminderDateText = data.get("reminderDate");
        if(reminderDateText != null) {
            DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
            DateTime dt = formatter.parseDateTime(reminderDateText);
            this.reminderDate = dt.toDate();
        }
    }

    public String getReminderID() {
        return reminderID;
    }

    public String getReminderTitle() {
        return reminderTitle;
    }

    public String getReminderBody() {
        return reminderBody;
    }

    public String getTaskID() {
        return taskID;
    }

    public Date getReminderDate() {
        return reminderDate;
    }
}
