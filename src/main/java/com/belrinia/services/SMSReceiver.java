package com.belrinia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPRegistrationActivity;
import com.belrinia.registrationfragments.RPOTPVerificationFragment;
import com.belrinia.utility.RPUtility;

/***
 * BroadcastReceiver for receiving messages.
 *
 */
public class SMSReceiver extends BroadcastReceiver {

    private static final String TAG = SMSReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();

        try {

            if (bundle != null) {
                SmsMessage currentMessage;
                // Only the first PDU is read, so text in later parts of a multipart SMS is
                // ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//Strategy of version >=19
                    currentMessage = Telephony.Sms.Intents.getMessagesFromIntent(intent)[0];
                } else {//Original Strategy
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");
                    currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
                }
                String senderAddress = currentMessage.getDisplayOriginatingAddress();
                String message = currentMessage.getDisplayMessageBody();
                RPUtility.CCDisplayLog("Received SMS, Sender: " + senderAddress);
                // verification code from sms
                String verificationCode = getVerificationCode(message);
                RPUtility.CCDisplayLog("OTP received");
                // Expects the registration activity to be live and showing the OTP fragment.
                // Otherwise the null or cast failure ends in the catch below and the code is
                // dropped.
                final RPApplication app = (RPApplication) context.getApplicationContext();
                RPRegistrationActivity registerActivity = ((RPRegistrationActivity) app.getRegistrationActivity());
                RPOTPVerificationFragment fragment = (RPOTPVerificationFragment) registerActivity.getSupportFragmentManager().findFragmentById(R.id.fl_register_fragment_main_container);
                fragment.verifyOTPCode(verificationCode);
            }
        } catch (Exception e) {
            RPUtility.CCDisplayLog("Exception: " + e.getMessage());
        }
    }

    // The code is the six characters right before ".It" in the SMS text.
    private String getVerificationCode(String message) {
        String code = null;
        int index = message.indexOf(".It");

        if (index != -1) {
            // Example: "... 482913.It expires" gives "482913". A marker fewer than six characters
            // from the start throws StringIndexOutOfBoundsException, caught in onReceive.
            int start = index - 6;
            int length = 6;
            code = message.substring(start, start + length);
            return code;
        }
        return code;
    }
}
