// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.LISessionManager (the SDK is not served by
// any registry). Sign-in is plain: init reports success to the AuthListener (on the main thread, after
// init has returned, as the SDK's own answer arrives later); no LinkedIn app is involved, so there is no
// activity result to handle.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LISessionManager() {
    }

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void init(Activity activity, Scope scope, final AuthListener listener, boolean showGoToAppStoreDialog) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthSuccess();
            }
        });
    }

    /**
     * Nothing to do: init has already reported its result.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
