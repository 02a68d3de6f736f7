package com.belrinia.registrationfragments;

import android.app.Dialog;

import com.belrinia.AppLauncher;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Steps of the sign-up screens that the registration and launch tests share. */
public final class RegistrationSteps {

    private RegistrationSteps() {
    }

    /** Waits (in real time, for the stand-in server) until a dialog shows the message, then closes it. */
    public static void waitForDialog(String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        List<String> texts = null;
        while (System.currentTimeMillis() < deadline) {
            AppLauncher.idle(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                texts = AppLauncher.textsOf(dialog.getWindow().getDecorView());
                if (texts.contains(message)) {
                    dialog.dismiss();
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog saying \"" + message + "\"; the last one shows " + texts);
    }
}
