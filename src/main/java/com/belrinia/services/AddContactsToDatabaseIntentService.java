package com.belrinia.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.RPContactsFragment;
import com.belrinia.model.RPRippleUser;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;

/***
 * IntentService to populate database with contacts from the mobile phone.
 *
 */
public class AddContactsToDatabaseIntentService extends IntentService {

    private static final int MAX_SYNC_COUNT = 100;

    private RPDatabaseHelper databaseHelper;

    private String syncTime = null;

    private String contactSyncTime = null;

    private ArrayList<RPRippleUser> rippleContacts = null;

    private int syncStartIndex = 0;

    private boolean addToDBSuccess = true;

    /**
     * Required constructor for IntentService.
     */
    public AddContactsToDatabaseIntentService() {
        super("AddContactsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RPUtility.CCDisplayLog("AddContactsToDatabaseIntentService onHandleIntent");

        databaseHelper = RPDatabaseHelper.getInstance(this.getApplicationContext());

        // Below API 18 the local table is emptied first, so the count check below always takes the
        // bulk-insert path.
        if (Build.VERSION.SDK_INT < 18)
            databaseHelper.clearLocalContacts();
        final Bundle bundle = intent.getExtras();
        // A sync time passed by the caller is used if present; otherwise the current time in
        // milliseconds becomes the sync time.
        if (bundle != null && bundle.containsKey("syncTime"))
            contactSyncTime = bundle.getString("syncTime");
        else
            contactSyncTime = String.valueOf(System.currentTimeMillis());

        // Only the presence of the RIPPLE_USER key is checked; the contacts come from the static
        // list on RPContactsFragment, which may be null.
        if (bundle != null && bundle.containsKey("RIPPLE_USER")) {
            rippleContacts = new ArrayList<RPRippleUser>();
            addToDBSuccess = true;
            if (RPContactsFragment.addToDatabaseList != null)
                rippleContacts.addAll(RPContactsFragment.addToDatabaseList);
            long time = System.currentTimeMillis();
            // An empty table gets one bulk insert; otherwise each contact is updated or inserted
            // depending on whether its object ID is already stored.
            if (databaseHelper.getLocalContactCount() == 0) {//first time
                RPUtility.CCDisplayLog("AddContactsToDatabaseIntentService adding contacts To DB FirstTime");
                addToDBSuccess = databaseHelper.addLocalContacts(rippleContacts);
            } else {
                for (RPRippleUser contact : rippleContacts) {
                    RPUtility.CCDisplayLog("AddContactsToDatabaseIntentService adding contact " + contact.getFirstName() + " To DB");
                    boolean isLocalCOntactPresent = databaseHelper.isLocalContactPresent(contact.getObjectID());

                    if (isLocalCOntactPresent) {//update
                        if (!databaseHelper.updateLocalContact(contact))
                            addToDBSuccess = false;
                    } else {//first time contact add
                        if (!databaseHelper.addLocalContact(contact))
                            addToDBSuccess = false;
                    }
                }

            }
            RPUtility.CCDisplayLog("Time Taken to save contacts to database " + ((System.currentTimeMillis() - time) / 1000) + " seconds");
            // The shared list is cleared and the sync time saved only when every write succeeded,
            // so a failed run keeps both as they were.
            if (addToDBSuccess) {
                if (RPContactsFragment.addToDatabaseList != null)
                    RPContactsFragment.addToDatabaseList.clear();
                RPUtility.setContactSyncTime(getApplicationContext(), contactSyncTime);
            }
        }

    }
}
