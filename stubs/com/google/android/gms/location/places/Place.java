// Stand-in for com.google.android.gms.location.places.Place (the old Places API is not served in a
// version that holds it): a place the user picked.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
