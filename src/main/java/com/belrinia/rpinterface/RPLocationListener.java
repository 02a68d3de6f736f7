package com.belrinia.rpinterface;

import android.location.Location;

/***
 * Interface for fetching current location.
 *
 */
public interface RPLocationListener {

    /***
     * Interface for fetching current location.
     */
    public void onLocationCallback(Location loc);
}
