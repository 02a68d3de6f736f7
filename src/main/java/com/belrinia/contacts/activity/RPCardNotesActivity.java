/*
 * Shows the saved activity entries for one contact, passed in the launching intent, by reading
 * them from the database into a RecyclerView, and lets the user add a new text entry through a
 * dialog. onCreate must run initUI before anything reads the application object or the toolbar.
 * When the app has a location, an address lookup service is started. Its receiver stores the
 * address string that later entries record, together with the coordinates captured when the lookup
 * began.
 */
package com.belrinia.contacts.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.contacts.fragment.RPActivityAdapter;
import com.belrinia.contacts.fragment.RPActivityListener;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPActivity;
import com.belrinia.model.RPRippleUser;
import com.belrinia.services.FetchAddressIntentService;

import java.util.List;

/**
 * rippleUser activity screen which contains activities of rippleUser
 */
public class RPCardNotesActivity extends AppCompatActivity implements RPActivityListener {

    /**
     * Reference to this activity, set at construction, used by AddressResultReceiver to hop onto
     * the UI thread.
     */
    Activity activity = this;
    private Toolbar toolbar;
    private RecyclerView rv_activityList;
    /**
     * Contact whose entries are shown; its id string must parse as an int, because both
     * showActivities and the add dialog call Integer.parseInt on it, e.g. "42" becomes 42.
     */
    private RPRippleUser rippleUser;
    private RPActivityAdapter rpActivityAdapter;
    /**
     * Replaced with a fresh list from the database on each showActivities call; the adapter is
     * rebuilt around it rather than updated.
     */
    private List<RPActivity> rpActivities;
    /**
     * Input field of the most recently shown add dialog, reassigned each time addActivity inflates
     * a new dialog view.
     */
    private EditText et_activityText;
    /**
     * Receiver for updated address
     */
    private AddressResultReceiver mResultReceiver;
    /**
     * store Address String for the new activity
     */
    private String addressString;
    /**
     * Assigned in initUI; onCreate reads its location only after initUI has run.
     */
    private RPApplication application;
    /**
     * Location's info for new activity
     */
    private double latitude, longitude;
    private String mAddressOutput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_card_activity);

        /*
         * Retrieve rippleUser
         */
        rippleUser = getIntent().getParcelableExtra("rippleUser");

        // initUI must come first: it assigns the toolbar, list view, receiver and application that
        // the following calls use.
        initUI();

        initializeListerners();

        showActivities();

        /*
         * get address by latitude and longitude
         */
        if (application.getLocation() != null) {
            // Posting defers the lookup until after onCreate returns on the main thread. Without a
            // location, latitude and longitude stay 0.0 and addressString stays null, and new
            // entries store those values.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startAddressIntentService();
                }
            });
        }

    }

    /**
     * initialize UI components
     */
    private void initUI() {

        /*
         * Toolbar for activity
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle("");

        /*
         * RecyclerView for listing activities
         */
        rv_activityList = (RecyclerView) findViewById(R.id.rv_activity_list);
        rv_activityList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rv_activityList.setVerticalScrollBarEnabled(true);

        /*
         * Receiver for results of the address lookup
         */
        mResultReceiver = new AddressResultReceiver(null);

        /*
         * Class with all information of application
         */
        application = (RPApplication) getApplication();

    }

    /**
     * Set click listeners for views
     */
    private void initializeListerners() {

        /*
         * click listener for toolbar nav menu
         */
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so this close uses the given exit animation pair.
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);

    }

    /**
     * show activities
     */
    private void showActivities() {

        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());

        rpActivities = databaseHelper.getContactActivities(Integer.valueOf(Integer.parseInt(rippleUser.getRippleUserId())));

        rpActivityAdapter = new RPActivityAdapter(getApplicationContext(), rpActivities);

        // Lets the adapter call back into addActivity, the listener method this class overrides.
        rpActivityAdapter.setActivityListener(this);

        // A new adapter replaces the old one, so after an insert the list reflects the database
        // contents.
        rv_activityList.setAdapter(rpActivityAdapter);
    }

    /**
     * Only replaces the field; the list is not reloaded until showActivities runs again.
     */
    public void setRippleCard(RPRippleUser rippleUser) {
        this.rippleUser = rippleUser;
    }


    @Override
    public void addActivity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.dialog_add_activity, null);

        //alert
        et_activityText = (EditText) dialogView.findViewById(R.id.et_activity_text);

        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String text = et_activityText.getText().toString();

                        // Text that trims to nothing closes the dialog without saving anything.
                        if (text != null && !text.trim().equals("")) {
                            RPActivity activity = new RPActivity();
                            // The entry records type 1, the current contact id, the last looked-up
                            // address and coordinates, and the current time in epoch milliseconds
                            // as a string.
                            activity.setActivityType(1);
                            activity.setRippleUserId(Integer.parseInt(rippleUser.getRippleUserId()));
                            activity.setActivityText(text);
                            activity.setAddress(addressString);
                            activity.setLongitude("" + longitude);
                            activity.setLatitude("" + latitude);
                            activity.setTimeStamp("" + System.currentTimeMillis());
                            activity.setIsActive(1);

                            RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());

                            boolean isInsert = databaseHelper.addContactActivity(activity);

                            // Only a successful insert reloads the list; if the insert fails, the
                            // dialog closes and the list stays as it was.
                            if (isInsert) {
                                showActivities();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();


    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startAddressIntentService() {
        // Coordinates are captured here, when the lookup starts, so later entries use this
        // position even if the app's location changes afterwards.
        latitude = application.getLocation().getLatitude();
        longitude = application.getLocation().getLongitude();

        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra("com.belrinia.RECEIVER", mResultReceiver);

        intent.putExtra("com.belrinia.FETCH_TYPE_EXTRA", 2);

        // Pass the location data as an extra to the service.
        intent.putExtra("com.belrinia.LOCATION_LATITUDE_DATA_EXTRA", Double.parseDouble("" + application.getLocation().getLatitude()));
        // Passing the double through a string and parsing it back yields the same value.
        intent.putExtra("com.belrinia.LOCATION_LONGITUDE_DATA_EXTRA", Double.parseDouble("" + application.getLocation().getLongitude()));

        // Start the service.
        startService(intent);
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {
        /**
         * Built with a null handler, so onReceiveResult runs on whatever thread the service sends
         * from; this is why the branches below hop to the UI thread.
         */
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {

            // Store the address string if an address was found.
            if (resultCode == 0) {
                Address address = resultData.getParcelable("com.belrinia.RESULT_ADDRESS");
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Writing on the UI thread keeps addressString in step with the dialog
                            // click handler, which reads it on that thread.
                            addressString = resultData.getString("com.belrinia.RESULT_DATA_KEY");
                        }
                    });
                }
            }
            // Nothing is done if an address was not found.
            else {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }


        }
    }
}
