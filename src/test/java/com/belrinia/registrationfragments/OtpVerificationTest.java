package com.belrinia.registrationfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The code step, typed by hand, read from the SMS, resent; and a number that already has a card. */
@RunWith(RobolectricTestRunner.class)
public class OtpVerificationTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** A wrong code is refused and the field emptied; a resent SMS brings a new code, and that one verifies. */
    @Test
    public void wrongCodeIsRefusedAndTheResentCodeVerifies() throws Exception {
        String number = TestUser.newNumber();
        AppCompatActivity registration = TestUser.openCodeStep(number);
        Fragment otp = TestUser.current(registration);
        EditText code = otp.getView().findViewById(R.id.et_OTPCode);
        String sent = TestUser.smsCode(number);

        code.setText(sent.substring(0, 5) + (sent.charAt(5) == '0' ? '1' : '0'));
        RegistrationSteps.waitForDialog(registration.getString(R.string.type_otp_again));
        assertEquals("", code.getText().toString());

        otp.getView().findViewById(R.id.resend_sms_view).performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.sms_sent));
        code.setText(TestUser.smsCode(number));
        TestUser.waitForStep(registration, RPRippleCardDesignFragment.class);
    }

    /** Change number leads back to the number, filled in; a new number sent from there gets its own code step. */
    @Test
    public void changeNumberGoesBackToTheNumber() throws Exception {
        String number = TestUser.newNumber();
        AppCompatActivity registration = TestUser.openCodeStep(number);
        TestUser.current(registration).getView().findViewById(R.id.change_number_view).performClick();
        AppLauncher.idle(Duration.ofMillis(500));

        View window = registration.getWindow().getDecorView();
        EditText field = (EditText) AppLauncher.findShown(window, R.id.phone_no_edittext);
        assertEquals(number, field.getText().toString());
        String other = TestUser.newNumber();
        field.setText(other);
        AppLauncher.findShown(window, R.id.tv_verify_number).performClick();
        TestUser.waitForStep(registration, RPOTPVerificationFragment.class);
        ((EditText) TestUser.current(registration).getView().findViewById(R.id.et_OTPCode)).setText(TestUser.smsCode(other));
        TestUser.waitForStep(registration, RPRippleCardDesignFragment.class);
    }

    /** The SMS with the code arrives while the code step shows: services.SMSReceiver reads it and the step verifies it. */
    @Test
    public void receivedSmsIsReadAndVerified() throws Exception {
        String number = TestUser.newNumber();
        AppCompatActivity registration = TestUser.openCodeStep(number);

        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("+15005550006",
                        "Your verification code is " + TestUser.smsCode(number) + ".It expires in 15 minutes.")})
                .putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);

        TestUser.waitForStep(registration, RPRippleCardDesignFragment.class);
    }

    /** A number that already has a card, on a phone wiped clean: the verified code signs the user straight in, with no card design. */
    @Test
    public void registeredNumberSignsStraightIn() throws Exception {
        String number = TestUser.newNumber();
        Activity first = TestUser.register(number, "Ada", "Lovelace");
        TestUser.wipe(first);

        AppCompatActivity registration = TestUser.openCodeStep(number);
        ((EditText) TestUser.current(registration).getView().findViewById(R.id.et_OTPCode)).setText(TestUser.smsCode(number));

        AppLauncher.waitUntil(registration::isFinishing, 15000, "registration to finish");
        Activity tabs = AppLauncher.follow(registration);
        assertEquals(RPTabActivity.class, tabs.getClass());
        assertEquals("Ada", RPDatabaseHelper.getInstance(tabs).getCurrentUser().getFirstName());
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with no SMSC, an international sender and the text in UCS-2. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        String digits = sender.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write((Character.digit(padded.charAt(i + 1), 16) << 4) | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x52, 0x40, 0x11, 0x21, 0x43, 0x65, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        assertTrue(body.length <= 140);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
