/*
 * Shows a contact's activity log in a RecyclerView and lets the user add entries through a dialog.
 * setRippleCard must be called before the view is created. onCreateView then loads that user's
 * activities from RPDatabaseHelper, appends a text-less placeholder that the adapter draws as the
 * add card, and registers this fragment as the adapter's listener. If the application holds a
 * location, a reverse-geocoding request goes to FetchAddressIntentService, and its reply sets
 * addressString through AddressResultReceiver. A confirmed dialog entry is stored with that
 * address and the saved coordinates, and then the list is reloaded.
 */
package com.belrinia.contacts.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPActivity;
import com.belrinia.model.RPRippleUser;
import com.belrinia.services.FetchAddressIntentService;

import java.util.List;

public class RPCardActivityFragment extends Fragment implements RPActivityListener {

    private View rootView;
    private RecyclerView rv_activityList;
    private RPRippleUser rippleUser;
    private List<RPActivity> rpActivities;
    private RPActivityAdapter rpActivityAdapter;
    private EditText et_activityText;
    private RPApplication application;
    /**
     * Sent to the address service inside the intent. It is built with no handler, so its callback
     * runs on whatever thread sends the result.
     */
    private AddressResultReceiver mResultReceiver;
    private String mAddressOutput;
    /**
     * Address attached to new activities. It stays null until the service reports success, so an
     * activity added before that is saved with a null address.
     */
    private String addressString;
    /**
     * Copied from the application's location when the address request starts, and left at 0.0 if
     * no location was available.
     */
    private double latitude;
    private double longitude;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_card_activity, null);
        initUI();
        initializeListerners();
        showActivities();
        // A Handler created on the main thread posts to the main looper, so the service starts
        // only after onCreateView has returned.
        if (application.getLocation() != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startAddressIntentService();
                }
            });
        }
        return rootView;
    }

    private void initUI() {
        rv_activityList = (RecyclerView) rootView.findViewById(R.id.rv_activity_list);
        rv_activityList.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_activityList.setVerticalScrollBarEnabled(true);
        mResultReceiver = new AddressResultReceiver(null);
        // Must be assigned here, because onCreateView reads it for the location check right after
        // initUI.
        application = (RPApplication) getActivity().getApplication();
    }

    private void initializeListerners() {

    }

    private void showActivities() {
        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getContext());
        // The user id is stored as a string and parsed to int, so rippleUser must be non-null and
        // its id numeric, or this throws.
        rpActivities = databaseHelper.getContactActivities(Integer.valueOf(Integer.parseInt(rippleUser.getRippleUserId())));

        // Placeholder with id -1 and no text, appended last so the add card shows at the bottom.
        // The adapter recognizes it by its blank text, not by the id.
        RPActivity rpDummyActivity = new RPActivity();
        rpDummyActivity.setActivityId(-1);
        rpActivities.add(rpDummyActivity);

        // A new adapter is built on each call, so a reload after an insert replaces the whole list
        // rather than notifying the old adapter.
        rpActivityAdapter = new RPActivityAdapter(getContext(), rpActivities);
        rpActivityAdapter.setActivityListener(this);
        rv_activityList.setAdapter(rpActivityAdapter);
    }

    /**
     * Must be called before the view is created, because both showActivities and the add dialog
     * read this user.
     */
    public void setRippleCard(RPRippleUser rippleUser) {
        this.rippleUser = rippleUser;
    }

    @Override
    public void addActivity() {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_activity, null);
        // Kept in a field so the positive-button callback can read the text when the dialog is
        // confirmed.
        et_activityText = (EditText) dialogView.findViewById(R.id.et_activity_text);
        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String activityText = et_activityText.getText().toString();
                        // Blank input is dropped without any message, and the standard positive
                        // button still closes the dialog.
                        if (activityText != null && !activityText.trim().equals("")) {
                            RPActivity rpActivity = new RPActivity();
                            rpActivity.setActivityType(1);
                            rpActivity.setRippleUserId(Integer.parseInt(rippleUser.getRippleUserId()));
                            rpActivity.setActivityText(activityText);
                            rpActivity.setAddress(addressString);
                            // Coordinates and timestamp are stored as strings. The timestamp is
                            // epoch milliseconds, matching what the adapter parses back with
                            // Long.parseLong.
                            rpActivity.setLongitude("" + longitude);
                            rpActivity.setLatitude("" + latitude);
                            rpActivity.setTimeStamp("" + System.currentTimeMillis());
                            rpActivity.setIsActive(1);

                            RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getContext());
                            boolean isAdded = databaseHelper.addContactActivity(rpActivity);
                            // Only a successful insert reloads from the database, and the reload
                            // appends the placeholder row again.
                            if (isAdded) {
                                showActivities();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            // Result code 0 counts as success, and only then is the address text under the
            // RESULT_DATA_KEY extra taken.
            if (resultCode == 0) {
                Address resultAddress = resultData.getParcelable("com.belrinia.RESULT_ADDRESS");
                // The fragment may be detached by the time the service replies, so the activity is
                // null-checked before addressString is written on the UI thread.
                if ((getActivity()) != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressString = resultData.getString("com.belrinia.RESULT_DATA_KEY");
                        }
                    });
                }
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
    }

    /**
     * Requires application.getLocation() to be non-null, and onCreateView posts this call only
     * after checking that.
     */
    protected void startAddressIntentService() {
        latitude = application.getLocation().getLatitude();
        longitude = application.getLocation().getLongitude();
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        intent.putExtra("com.belrinia.RECEIVER", mResultReceiver);
        intent.putExtra("com.belrinia.FETCH_TYPE_EXTRA", 2);
        intent.putExtra("com.belrinia.LOCATION_LATITUDE_DATA_EXTRA",
                Double.parseDouble("" + application.getLocation().getLatitude()));
        intent.putExtra("com.belrinia.LOCATION_LONGITUDE_DATA_EXTRA",
                Double.parseDouble("" + application.getLocation().getLongitude()));
        // The service is started from the host activity, and its reply comes back through
        // mResultReceiver.
        getActivity().startService(intent);
    }
}
