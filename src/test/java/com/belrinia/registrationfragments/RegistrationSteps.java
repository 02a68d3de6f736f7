package com.belrinia.registrationfragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.utility.RPUtility;

import io.branch.referral.Branch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Steps of the sign-up screens that the registration and launch tests share. */
public final class RegistrationSteps {

    private RegistrationSteps() {
    }

    /** A fresh install (AppLauncher.freshInstall) in a new process, where Branch starts afresh too. */
    public static void freshInstall() throws Exception {
        AppLauncher.freshInstall();
        newProcess();
    }

    /** The app starts in a new process: Branch starts afresh and watches this application's activities. */
    public static void newProcess() throws Exception {
        set(Branch.class, "branchReferral_", null);
        set(Branch.class, "isActivityLifeCycleCallbackRegistered_", false);
        Branch.getAutoInstance(RuntimeEnvironment.getApplication());
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launcher, demo, the number, Verify: the code step. */
    public static AppCompatActivity openCodeStep(String number) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        AppCompatActivity registration = (AppCompatActivity) AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        Fragment phone = TestUser.finishDemo(registration);
        ((EditText) phone.getView().findViewById(R.id.phone_no_edittext)).setText(number);
        phone.getView().findViewById(R.id.tv_verify_number).performClick();
        TestUser.waitForStep(registration, RPOTPVerificationFragment.class);
        return registration;
    }

    /** The phone goes to someone else: the app is closed and its data wiped, as on a fresh install. */
    public static void wipe(Activity shown) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(shown);
        instrumentation.callActivityOnStop(shown);
        instrumentation.callActivityOnDestroy(shown);
        RPDatabaseHelper.getInstance(shown).deleteRippleUser();
        RPUtility.clearSharedPreference(shown);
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

    /** Waits (in real time, for the stand-in server) until the activity finishes, having started the next one. */
    public static Activity waitUntilFinishing(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline && !activity.isFinishing()) {
            AppLauncher.idle(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return activity;
    }
}
