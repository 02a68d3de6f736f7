// Stand-in for com.google.android.gms.location.places.ui.PlacePicker (the old Places API is not served in
// a version that holds it). The picker itself is Google's screen: build() gives the Intent that starts it
// (action com.google.android.gms.location.places.ui.PICK_PLACE, package com.google.android.gms), and
// getPlace reads the chosen place back from the result Intent, where the picker puts its LatLng under
// the extra "selected_place".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    private static final String EXTRA_PLACE = "selected_place";

    public static Place getPlace(Intent intent, Context context) {
        final LatLng latLng = intent.getParcelableExtra(EXTRA_PLACE);
        if (latLng == null) {
            return null;
        }
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE).setPackage("com.google.android.gms");
        }
    }
}
