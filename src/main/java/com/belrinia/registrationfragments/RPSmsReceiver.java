package com.belrinia.registrationfragments;

import com.belrinia.services.SMSReceiver;

/**
 * The phone number step's name for the OTP SMS receiver; services.SMSReceiver does the work.
 */
public class RPSmsReceiver extends SMSReceiver {
}
