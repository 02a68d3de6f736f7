package com.belrinia.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/***
 * IntentService to upload the unsynced contacts from the database to the server.
 *
 */
public class UploadToDatabaseIntentService extends IntentService {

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
    public UploadToDatabaseIntentService() {
        super("AddContactsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        databaseHelper = RPDatabaseHelper.getInstance(this.getApplicationContext());
        // Contacts not yet marked synced. After a 200 reply this whole list is marked synced.
        rippleContacts = databaseHelper.getContactsToSync();

        JSONArray contacts = new JSONArray();

        RPUtility.CCDisplayLog("UploadToDatabaseIntentService Syncing contacts from index " + syncStartIndex);

        // One JSON object per non-null phone number. A contact with three numbers gives three
        // entries sharing first and last name. Contacts without numbers send nothing but are still
        // marked synced on success.
        for (int i = 0; i < rippleContacts.size(); i++) {
            RPRippleUser rcontact = rippleContacts.get(i);
            if (rcontact.getContactNumbers() != null) {
                for (RPPhone phoneNo : rcontact.getContactNumbers()) {
                    if (phoneNo != null) {
                        JSONObject contact = new JSONObject();
                        try {
                            contact.put("firstName", rcontact.getFirstName());
                            contact.put("lastName", rcontact.getLastName());
                            // objectId carries the phone number's ID, not the contact's.
                            contact.put("objectId", phoneNo.getPhoneNoId());
                            contact.put("phoneNumber", phoneNo.getPhoneNumber());
                            Log.i("Ripple", "UploadToDatabaseIntentService sending number " + phoneNo.getPhoneNumber() + " of " + rcontact.getFirstName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Added even when a put threw, so the entry may lack the later fields.
                        contacts.put(contact);
                    }
                }
            }
        }
        Map<String, String> header = RPUtility.getHeader(this.getApplicationContext());

        // The request is sent even when there is nothing to sync, as an empty JSON array.
        String syncURL = "https://api.cardshare.example/services/accountservice/uploadinfo";
        HttpResponse response = null;
        HttpClient client = new DefaultHttpClient();
        // Five-minute connection limit; the whole list goes in a single request.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 300 * 1000);
        HttpPost post = null;
        try {
            post = new HttpPost(syncURL);
            StringEntity se = new StringEntity(contacts.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            post.setEntity(se);
            post.addHeader("Authorization", header.get("Authorization"));

            long time = System.currentTimeMillis();
            response = client.execute(post);
            RPUtility.CCDisplayLog("Time taken to upload contacts to server " + ((System.currentTimeMillis() - time) / 1000) + " seconds");

            if (response != null) {

                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 marks contacts synced; other statuses and exceptions leave them
                // unsynced for the next run.
                if (statusCode == 200) {
                    RPUtility.CCDisplayLog("UploadToDatabaseIntentService contactSyncTime " + contactSyncTime);
                    databaseHelper.setContactSynced(rippleContacts);
                } else {
                    RPUtility.CCDisplayLog("UploadToDatabaseIntentService startSyncWithServer failed statusCode " + statusCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            RPUtility.CCDisplayLog("UploadToDatabaseIntentService startSyncWithServer failed exception");
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
