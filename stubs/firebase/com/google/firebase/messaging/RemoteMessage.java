// Stand-in for the Firebase client's RemoteMessage (Google's push service cannot be had here).
// A message arrives as the extras of a MESSAGING_EVENT intent: extras named "notification.title"
// and "notification.body" make its notification part, every other string extra is its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String NOTIFICATION_PREFIX = "notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Bundle message = extras == null ? new Bundle() : extras;
        for (String key : message.keySet()) {
            if (!key.startsWith(NOTIFICATION_PREFIX) && message.get(key) instanceof String) {
                data.put(key, message.getString(key));
            }
        }
        String title = message.getString(NOTIFICATION_PREFIX + "title");
        String body = message.getString(NOTIFICATION_PREFIX + "body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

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
