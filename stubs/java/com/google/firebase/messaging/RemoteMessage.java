package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message (the push host can't be had). The host hands it
 * over as intent extras: "from", "message_id", "collapse_key", "notification_title",
 * "notification_body"; every other extra is a data entry.
 */
public class RemoteMessage {
    private static final String[] HEADERS = {"from", "message_id", "collapse_key", "notification_title", "notification_body"};
    private final Bundle extras;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
        for (String key : this.extras.keySet())
            data.put(key, String.valueOf(this.extras.get(key)));
        for (String header : HEADERS)
            data.remove(header);
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getMessageId() {
        return extras.getString("message_id");
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when the message has only data. */
    public Notification getNotification() {
        if (extras.getString("notification_title") == null && extras.getString("notification_body") == null)
            return null;
        return new Notification(extras.getString("notification_title"), extras.getString("notification_body"));
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
