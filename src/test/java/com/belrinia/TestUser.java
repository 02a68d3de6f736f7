package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.registrationfragments.RPOTPVerificationFragment;
import com.belrinia.registrationfragments.RPPhoneNumberFragment;
import com.belrinia.registrationfragments.RPRippleCardDesignFragment;
import com.belrinia.utility.RPUtility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs a new user up the way a person does: launcher, demo, phone number, the code from the
 * stand-in server's SMS log, card design with a picture, create. Ends on the screen registration
 * opens (RPTabActivity).
 */
public final class TestUser {

    private TestUser() {
    }

    /** A ten-digit US number no other test has used in this run. */
    public static String newNumber() {
        return "2" + String.format("%09d", new Random().nextInt(1000000000));
    }

    public static Activity register(String number, String firstName, String lastName) throws Exception {
        AppLauncher.freshInstall();
        AppCompatActivity registration = openCodeStep(number);
        Fragment design = enterCode(registration, number);
        View view = design.getView();
        ((EditText) view.findViewById(R.id.et_registration_first_name)).setText(firstName);
        ((EditText) view.findViewById(R.id.et_registration_last_name)).setText(lastName);
        ((EditText) view.findViewById(R.id.et_reg_my_job)).setText("Engineer");
        ((EditText) view.findViewById(R.id.et_registration_company)).setText("Acme");
        ((EditText) view.findViewById(R.id.et_registration_email)).setText(firstName.toLowerCase() + "@example.com");
        choosePicture(registration, view);
        view.findViewById(R.id.tv_create_card).performClick();
        AppLauncher.waitUntil(registration::isFinishing, 15000, "registration to finish");
        return AppLauncher.follow(registration);
    }

    /** The picture button, "Choose from gallery" in its dialog, and the picker's answer. */
    public static void choosePicture(Activity activity, View design) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        design.findViewById(R.id.ib_profile_pic).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_three_dialog_positive_two).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RPUploadImageActivityCopy.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("upload_image_path_intent_key", picture().getPath()));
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

    /** Launcher, demo, the number, Verify: the registration on its code step. */
    public static AppCompatActivity openCodeStep(String number) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        AppCompatActivity registration = (AppCompatActivity) AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        Fragment phone = finishDemo(registration);
        ((EditText) phone.getView().findViewById(R.id.phone_no_edittext)).setText(number);
        phone.getView().findViewById(R.id.tv_verify_number).performClick();
        waitForStep(registration, RPOTPVerificationFragment.class);
        return registration;
    }

    /** Types the code from the SMS on the code step; the card design step it leads to. */
    public static Fragment enterCode(AppCompatActivity registration, String number) throws Exception {
        ((EditText) current(registration).getView().findViewById(R.id.et_OTPCode)).setText(smsCode(number));
        return waitForStep(registration, RPRippleCardDesignFragment.class);
    }

    /** Walks the sign-up demo to its end, as a user tapping its button would. */
    public static Fragment finishDemo(AppCompatActivity activity) {
        for (int page = 0; page < 10; page++) {
            Fragment shown = current(activity);
            if (shown instanceof RPPhoneNumberFragment) {
                return shown;
            }
            AppLauncher.findShown(activity.getWindow().getDecorView(), R.id.tv_tut_button).performClick();
            AppLauncher.idle(Duration.ofMillis(500));
        }
        return current(activity);
    }

    public static Fragment current(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_register_fragment_main_container);
    }

    /** Waits (in real time, for the stand-in server) until the registration shows the given step. */
    public static Fragment waitForStep(AppCompatActivity activity, Class<? extends Fragment> step) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            AppLauncher.idle(Duration.ofMillis(100));
            Fragment shown = current(activity);
            if (step.isInstance(shown) && shown.getView() != null) {
                return shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("registration did not reach " + step.getSimpleName() + ", shows " + current(activity));
    }

    /** The code in the last SMS the stand-in server logged for this number. */
    public static String smsCode(String number) throws Exception {
        Pattern sms = Pattern.compile("SMS to \\+\\d*" + number + ": .*?(\\d{6})\\.It");
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            AppLauncher.idle(Duration.ofMillis(100));
            File log = new File(System.getProperty("standin.log", "target/standin/server.log"));
            String code = null;
            if (log.exists()) {
                List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    Matcher m = sms.matcher(line);
                    if (m.find()) {
                        code = m.group(1);
                    }
                }
            }
            if (code != null) {
                return code;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no SMS logged for " + number);
    }

    /** A small picture in the app's cache, as the picture step would leave it. */
    public static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
