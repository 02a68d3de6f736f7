/*
 * Holds the app's custom permission name strings as constants, grouped under a nested permission
 * class.
 */
package com.belrinia;

/**
 * Wrapper class for Manifest permissions.
 */
public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.belrinia.maps.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.belrinia.permission.C2D_MESSAGE";
    }
}
