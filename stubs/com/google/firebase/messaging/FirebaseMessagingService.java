// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase is served only in
// AndroidX versions without FirebaseInstanceIdService). A real Service the manifest can name: started
// with the action com.google.firebase.MESSAGING_EVENT it turns the intent's extras into a RemoteMessage
// and calls onMessageReceived on its worker thread.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseMessagingService extends IntentService {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(RemoteMessage.fromExtras(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
