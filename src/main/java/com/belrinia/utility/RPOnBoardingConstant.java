/*
 * Six fixed integer IDs, 1 through 6, each identifying one onboarding slide, so a slide can be
 * matched by number in comparisons or switch cases.
 */
package com.belrinia.utility;

public class RPOnBoardingConstant {
    /* Slide IDs of Onboarding slides */
    public static final int SHOUT_OUT_LOUD_SLIDE_ID = 1;
    public static final int MAIL_SLIDE_ID = 2;
    public static final int SKILL_SLIDE_ID = 3;
    public static final int EXCHANGE_SLIDE_ID = 4;
    public static final int DROPBOWL_SLIDE_ID = 5;
    public static final int STATUS_SLIDE_ID = 6;
}
