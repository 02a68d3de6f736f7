// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase is served only in AndroidX
// versions without it). A real Service the manifest can name: started with the action
// com.google.firebase.INSTANCE_ID_EVENT it calls onTokenRefresh() on its worker thread.
package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseInstanceIdService extends IntentService {

    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    public FirebaseInstanceIdService() {
        super("FirebaseInstanceIdService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
    }

    public void onTokenRefresh() {
    }
}
