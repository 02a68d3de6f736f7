package com.belrinia.utility;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends screen views and events to Google Analytics through one app-wide tracker.
 */
public class GoogleAnalyticsHelper {

    private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

    private static Tracker tracker;

    private static synchronized Tracker getTracker(Activity activity) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(TRACKING_ID);
        }
        return tracker;
    }

    /**
     * Nothing is sent without an activity (a fragment that is no longer attached).
     */
    public static void trackEvents(Activity activity, String category, String action, String label) {
        if (activity == null) {
            return;
        }
        getTracker(activity).send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void trackScreens(Activity activity, String screenName) {
        if (activity == null) {
            return;
        }
        Tracker screenTracker = getTracker(activity);
        screenTracker.setScreenName(screenName);
        screenTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
