/*
 * Fixed strings for analytics tracking: human-readable event names, followed by the parameter keys
 * sent with those events. Code that logs an event refers to these constants, so the text stays
 * identical across call sites.
 */
package com.belrinia.utility;

public class RPMixPanelConstants {
    public static final String EVENT_REGISTRATION_SUCCESSFUL = "Registration Successful";
    public static final String EVENT_REGISTRATION_UNSUCCESSFUL = "Registration Unsuccessful";
    public static final String EVENT_OPENED_RIPPLE_CARD_TAB = "Opened Ripple Cards Tab";
    public static final String EVENT_OPENED_DROP_BOWLS_TAB = "Opened Drop Bowls Tab";
    public static final String EVENT_OPENED_HOME_TAB = "Opened Home Tab";
    public static final String EVENT_OPENED_PROFILE_TAB = "Opened Profile Tab";
    public static final String EVENT_DROP_BOWL_OPEN = "Opened Drop Bowl";
    public static final String EVENT_DROP_BOWL_OPEN_FROM_CARD = "Drop Bowl Joined From Card";
    public static final String EVENT_DROP_BOWL_JOINED = "Drop Bowl Joined";
    public static final String EVENT_QUICK_SHARE_SENT = "Quick Share Sent";

    /**
     * Parameter keys; PARAMERTER_DROP_BOWL_NAME contains spaces, unlike the other three keys.
     */
    public static final String PARAMERTER_SCREEN = "Screen";
    public static final String PARAMERTER_USER_ID = "UserId";
    public static final String PARAMERTER_DROP_BOWL_ID = "DropBowlId";
    public static final String PARAMERTER_DROP_BOWL_NAME = "Drop Bowl Name";
}
