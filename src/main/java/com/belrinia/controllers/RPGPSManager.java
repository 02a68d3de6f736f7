package com.belrinia.controllers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.belrinia.rpinterface.RPLocationListener;

import java.lang.ref.WeakReference;

/**
 * Location updates from the GPS and network providers. Every fix goes to the listener's
 * onLocationCallback; the listener decides whether it is stored. Updates stop on
 * stopLocationUpdates, or once the listener has been collected.
 */
public class RPGPSManager {

    private static final long MIN_UPDATE_INTERVAL_MS = 20 * 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 10;

    private LocationManager locationManager;
    private WeakReference<RPLocationListener> callback;
    private Location cachedLocation;

    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            cachedLocation = location;
            RPLocationListener listener = callback == null ? null : callback.get();
            if (listener != null) {
                listener.onLocationCallback(location);
            } else {
                stopLocationUpdates();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public RPGPSManager(Context appContext, WeakReference<RPLocationListener> callback) {
        this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public boolean isGPSAvailable() {
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Registers for updates on every enabled provider, on the main thread. A repeated call replaces
     * the earlier registration.
     */
    public void startLocationUpdates() {
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.removeUpdates(locationListener);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M, locationListener, Looper.getMainLooper());
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Location permission not granted: no updates.
            e.printStackTrace();
        }
    }

    /**
     * The last fix this manager received, else the newest last-known fix of the GPS and network
     * providers, else null.
     */
    public Location getCachedLocation() {
        if (cachedLocation != null) {
            return cachedLocation;
        }
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            best = gps;
            if (network != null && (best == null || network.getTime() > best.getTime())) {
                best = network;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return best;
    }

    public void stopLocationUpdates() {
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
