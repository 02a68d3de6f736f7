package com.belrinia.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocodes the latitude/longitude extras with the platform Geocoder and sends the result to
 * the ResultReceiver extra: SUCCESS_RESULT with the Address and its text, or FAILURE_RESULT with a
 * message.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String PACKAGE_NAME = "com.belrinia";
    private static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    private static final String FETCH_TYPE_EXTRA = PACKAGE_NAME + ".FETCH_TYPE_EXTRA";
    private static final String LOCATION_LATITUDE_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_LATITUDE_DATA_EXTRA";
    private static final String LOCATION_LONGITUDE_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_LONGITUDE_DATA_EXTRA";
    private static final String RESULT_ADDRESS = PACKAGE_NAME + ".RESULT_ADDRESS";
    private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    /** Fetch type: look up the address of a latitude/longitude pair. */
    private static final int USE_ADDRESS_LOCATION = 2;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        if (receiver == null) {
            return;
        }
        int fetchType = intent.getIntExtra(FETCH_TYPE_EXTRA, 0);
        if (fetchType != USE_ADDRESS_LOCATION) {
            deliverResult(receiver, FAILURE_RESULT, "Unsupported fetch type " + fetchType, null);
            return;
        }
        double latitude = intent.getDoubleExtra(LOCATION_LATITUDE_DATA_EXTRA, 0);
        double longitude = intent.getDoubleExtra(LOCATION_LONGITUDE_DATA_EXTRA, 0);

        List<Address> addresses = null;
        String errorMessage = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (Exception e) {
            // No network, no geocoder backend, or coordinates out of range.
            errorMessage = "Geocoder failed: " + e.getMessage();
        }

        if (addresses == null || addresses.isEmpty()) {
            if (errorMessage.isEmpty()) {
                errorMessage = "No address found";
            }
            deliverResult(receiver, FAILURE_RESULT, errorMessage, null);
            return;
        }

        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(line);
        }
        deliverResult(receiver, SUCCESS_RESULT, text.toString(), address);
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message, Address address) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        if (address != null) {
            bundle.putParcelable(RESULT_ADDRESS, address);
        }
        receiver.send(resultCode, bundle);
    }
}
