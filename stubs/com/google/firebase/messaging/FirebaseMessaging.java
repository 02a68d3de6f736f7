// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase is served only in AndroidX
// versions without FirebaseInstanceIdService). Plain: an upstream message is logged, not sent anywhere.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void send(RemoteMessage message) {
        Log.d("FirebaseMessaging", "upstream message " + message.messageId + " to " + message.to
                + ": " + message.getData());
    }
}
