package com.belrinia.registrationfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegistrationStartTest {

    /** Fresh install: the launcher opens registration, the demo leads to the phone step, and Verify with no number asks for one. */
    @Test
    public void launcherOpensPhoneStepWhichAsksForANumber() {
        Activity activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(RPRegistrationActivity.class, activity.getClass());

        Fragment phone = PhoneSteps.finishDemo((AppCompatActivity) activity);
        assertTrue(phone instanceof RPPhoneNumberFragment);

        phone.getView().findViewById(R.id.tv_verify_number).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(AppLauncher.textsOf(dialog.getWindow().getDecorView()).contains(
                activity.getString(R.string.enter_your_ph_number)));
    }

    /** Walks the sign-up demo to its end, as a user tapping its button would. */
    static final class PhoneSteps {
        static Fragment finishDemo(AppCompatActivity activity) {
            for (int page = 0; page < 10; page++) {
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fl_register_fragment_main_container);
                if (shown instanceof RPPhoneNumberFragment) {
                    return shown;
                }
                View button = AppLauncher.findShown(activity.getWindow().getDecorView(), R.id.tv_tut_button);
                assertNotNull("demo page without its button", button);
                button.performClick();
                AppLauncher.idle(Duration.ofMillis(500));
            }
            return activity.getSupportFragmentManager().findFragmentById(R.id.fl_register_fragment_main_container);
        }
    }
}
