package com.belrinia.registrationfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The phone step checks the number, and sends it whether or not the app may read SMS. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** Too short a number is refused; typing is capped at ten digits. */
    @Test
    public void numberIsCheckedBeforeItIsSent() throws Exception {
        AppCompatActivity registration = (AppCompatActivity) AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        Fragment phone = TestUser.finishDemo(registration);
        EditText number = phone.getView().findViewById(R.id.phone_no_edittext);

        number.setText("123");
        phone.getView().findViewById(R.id.tv_verify_number).performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_valid_ph_number));

        number.setText("98765432101");
        assertEquals("9876543210", number.getText().toString());
    }

    /** Refused the SMS permission, the step still sends the number and the code step asks for the code by hand. */
    @Test
    public void withoutSmsPermissionTheCodeIsTypedByHand() throws Exception {
        AppCompatActivity registration = (AppCompatActivity) AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        Fragment phone = TestUser.finishDemo(registration);
        String number = TestUser.newNumber();
        ((EditText) phone.getView().findViewById(R.id.phone_no_edittext)).setText(number);
        phone.getView().findViewById(R.id.tv_verify_number).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(registration).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.RECEIVE_SMS, asked.requestedPermissions[0]);
        registration.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Fragment otp = TestUser.waitForStep(registration, RPOTPVerificationFragment.class);
        String text = AppLauncher.textsOf(otp.getView()).toString();
        assertTrue(text, text.contains(registration.getString(R.string.enter_the_otp_code_manually)
                .replace("$1", "+1 " + number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6))));
    }
}
