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
        String title = null;
        String body = null;
        boolean hasNotification = false;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    hasNotification = true;
                    if (key.equals(NOTIFICATION_PREFIX + "title")) {
                        title = (String) value;
                    } else if (key.equals(NOTIFICATION_PREFIX + "body")) {
                        body = (String) value;
                    }
                } else {
                    data.put(key, (String) value);
                }
            }
        }
        notification = hasNotification ? new Notification(title, body) : null;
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
