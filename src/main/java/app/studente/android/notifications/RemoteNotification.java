/*
 * Wraps a push message's data map and keeps only its "type" value.
 */
package app.studente.android.notifications;

import java.util.Map;

public class RemoteNotification {
    private String type;

    public RemoteNotification(Map<String, String> data) {
        this.type = data.get("type");
    }

    /**
     * Picks the subclass from "type". Any other value, or a missing key, returns null, so callers
     * must check the result.
     */
    public static RemoteNotification createWithData(Map<String, String> data) {
        RemoteNotification ret = null;

        String type = data.get("type");
        if(type != null) {
            if(type.equals("create_user_reminder")) {
                ret = new RemoteNotificationCreateReminder(data);
            } else if(type.equals("delete_user_reminder")) {
                ret = new RemoteNotificationDeleteReminder(data);
            }
        }

        return ret;
    }

    public String getType() {
        return type;
    }
}
