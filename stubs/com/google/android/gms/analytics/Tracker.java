// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker. Plain: each hit is
// written to the log (android.util.Log) with the tracker's id and screen name, nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("&tid", trackingId);
        if (screenName != null) {
            fields.put("&cd", screenName);
        }
        fields.putAll(hit);
        Log.i(TAG, "hit " + fields);
    }
}
