// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase is served only in AndroidX versions
// without FirebaseInstanceIdService): a push message with its data map and, if it has one, its
// notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    final String to;
    final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(String to, String messageId, Map<String, String> data, Notification notification) {
        this.to = to;
        this.messageId = messageId;
        this.data = data;
        this.notification = notification;
    }

    /**
     * A received message from the extras of the delivering intent: every string extra is data, except
     * the transport's own keys ("from", "collapse_key", "google.*", "gcm.*").
     */
    static RemoteMessage fromExtras(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        Notification notification = extras.containsKey(NOTIFICATION_BODY)
                ? new Notification(extras.getString(NOTIFICATION_BODY)) : null;
        return new RemoteMessage(null, extras.getString("google.message_id"), data, notification);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Builder {
        private final String to;
        private String messageId;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, messageId, new HashMap<>(data), null);
        }
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
