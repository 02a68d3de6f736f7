package com.belrinia.rpinterface;

/***
 * Interface for Getting parsed OTP.
 *
 */
public interface OnOTPParseListener {
    /**
     * Method to get parsed OTP code.
     */
    public void onOTPParse(String otpCode);
}
