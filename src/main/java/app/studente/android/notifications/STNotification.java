/*
 * Holds a stored notification's title, body, channel id, id and date. NotificationsDb uses the id
 * as the sid for lookups and diffs, and purge checks the date. Setters return this so a
 * notification can be built in one chained expression.
 */
package app.studente.android.notifications;

import java.util.Date;

/**
 * Notification data stored in the {@link NotificationsDb}.
 */
public class STNotification
{
    private String title;
    private String id;
    private String channelID;
    private String body;
    /**
     * Needs to be set for any entry kept in NotificationsDb, since purge passes it to
     * Calendar.setTime.
     */
    private Date date;

    public STNotification setTitle(String title) {
        this.title = title;
        return this;
    }

    public STNotification setId(String id) {
        this.id = id;
        return this;
    }

    public STNotification setBody(String body) {
        this.body = body;
        return this;
    }

    public STNotification setChannelID(String channelID) {
        this.channelID = channelID;
        return this;
    }

    public STNotification setDate(Date date) {
        this.date = date;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getID() {
        return id;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getBody() {
        return body;
    }

    public Date getDate() {
        return date;
    }

    // Called after the notification is loaded from disk; nothing to restore here.
    public void onDecode() {

    }
}
