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
import com.belrinia.TestUser;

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
        AppLauncher.freshInstall();
        Activity activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(RPRegistrationActivity.class, activity.getClass());

        Fragment phone = TestUser.finishDemo((AppCompatActivity) activity);
        assertTrue(phone instanceof RPPhoneNumberFragment);

        phone.getView().findViewById(R.id.tv_verify_number).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(AppLauncher.textsOf(dialog.getWindow().getDecorView()).contains(
                activity.getString(R.string.enter_your_ph_number)));
    }


    /** A new number gets a code by SMS, the code and the card design register the user and open the tabs. */
    @Test
    public void newUserRegistersAndLandsOnTheTabs() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        assertEquals(com.belrinia.RPTabActivity.class, tabs.getClass());
        assertNotNull(com.belrinia.controllers.RPDatabaseHelper.getInstance(tabs).getCurrentUser());
    }
}
