/*
 * Handles incoming Firebase messages by reading the data payload and turning it into broadcasts
 * limited to this app's package. The actionType field selects the path. For "11" and "10" a fixed
 * set of profile fields is copied into a bundle. For "9" the raw rippleUser JSON is forwarded, and
 * that user is also inserted or updated in the local database as a synced contact. Independently
 * of actionType, any payload carrying a rippleTypeId has every key copied into a bundle and is
 * broadcast as a general notification after the stored notification count is updated. One message
 * can therefore send two broadcasts.
 */
package com.belrinia.notifications.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.utility.RPUtility;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RippleCardMessagingService extends FirebaseMessagingService {

    private static final String TAG = RippleCardMessagingService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {


            // Map.get returns null for absent keys. The null checks on actionType and rippleTypeId
            // keep a payload without them out of every branch below.
            Map<String, String > data = remoteMessage.getData();
            String actionType = data.get("actionType");
            String cardExchangeRequestId = data.get("cardExchangeRequest");
            Set<String> keys = data.keySet();
            String rippleTypeId = data.get("rippleTypeId");

            // The three actionType checks are separate ifs, but one string can equal only one
            // value, so at most one of them runs per message.
            if(actionType != null && actionType.equals("11")) {
                Bundle bundle = new Bundle();
                bundle.putString("actionType", actionType);
                bundle.putString("firstName", data.get("firstName"));
                bundle.putString("lastName", data.get("lastName"));
                bundle.putString("job", data.get("job"));
                bundle.putString("company", data.get("company"));
                bundle.putString("userId", data.get("userId"));
                bundle.putString("profilePictureURL", data.get("profilePictureURL"));
                bundle.putString("requestStatus", data.get("requestStatus"));
                bundle.putString("cardExchangeRequest", data.get("cardExchangeRequest"));

                // Receivers get the profile fields exactly as sent; any missing key becomes a null
                // entry in the bundle.
                sendExchangeRequestBroadcast(bundle);

                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            }

            if(actionType != null && actionType.equals("9")) {
                Bundle bundle = new Bundle();
                bundle.putString("actionType", actionType);
                bundle.putString("rippleUser", data.get("rippleUser"));

                // The broadcast goes out before the database write, so receivers are notified even
                // if the save below fails.
                sendExchangeCardBroadcast(bundle);

                try {
                    //Save the card
                    JSONObject contactJSONObject = new JSONObject(data.get("rippleUser"));
                    // If rippleUser is not valid JSON, the constructor throws and the catch below
                    // skips the save; the broadcast has already been sent.
                    RPRippleUser rpContactRippleUser = new RPRippleUser(contactJSONObject);
                    if (rpContactRippleUser != null) {
                        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
                        // Integer.parseInt throws for a non-numeric rippleUserId, which also lands
                        // in the catch and skips the save.
                        boolean res = databaseHelper.checkContactRippleUser(
                                Integer.parseInt(rpContactRippleUser.getRippleUserId()));
                        // The record is marked synced and given no last-updated value before
                        // either write, so the update path and the insert path store the same
                        // state.
                        rpContactRippleUser.setSynced(1);
                        rpContactRippleUser.setLastUpdated(null);
                        // An existing contact is updated in place and a new one is inserted, so a
                        // repeated message for the same user updates the record instead of adding
                        // it again.
                        if (res) {
                            databaseHelper.updateContactRippleUser(rpContactRippleUser);
                        } else {
                            databaseHelper.addContactRippleUser(rpContactRippleUser);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            }

            if(actionType != null && actionType.equals("10")) {
                Bundle bundle = new Bundle();
                bundle.putString("actionType", actionType);
                bundle.putString("firstName", data.get("firstName"));
                bundle.putString("lastName", data.get("lastName"));
                bundle.putString("job", data.get("job"));
                bundle.putString("company", data.get("company"));
                bundle.putString("userId", data.get("userId"));
                bundle.putString("profilePictureURL", data.get("profilePictureURL"));

                sendAcceptBroadcast(bundle);

                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            }

            // This check does not depend on actionType. A payload with both fields sends this
            // broadcast in addition to one of those above.
            if(rippleTypeId != null){
                Bundle bundle = new Bundle();
                // Every payload entry is copied unchanged, so receivers see the same keys the
                // sender used.
                for(String currentKey : keys){
                    bundle.putString(currentKey, data.get(currentKey));
                }
                sendNotificationReceivedBroadCast(bundle);
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads are only logged here; no broadcast is sent for them.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void sendExchangeRequestBroadcast(Bundle bundle){
        Intent intent = new Intent();
        // Receivers must register for this exact action string to get exchange requests.
        intent.setAction("RIPPLE_EXCHANGE_REQUEST_BROADCAST");
        // Setting the package restricts this implicit broadcast to receivers inside this app; the
        // other three senders do the same.
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void sendExchangeCardBroadcast(Bundle bundle){
        Intent intent = new Intent();
        intent.setAction("RIPPLE_EXCHANGE_CARD_BROADCAST");
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void sendAcceptBroadcast(Bundle bundle){
        Intent intent = new Intent();
        intent.setAction("RIPPLE_ACCEPT_CARD_BROADCAST");
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void sendNotificationReceivedBroadCast(Bundle bundle){

        // The stored count is updated before the broadcast, so a receiver that reads it on
        // delivery sees the new value.
        RPUtility.saveNotificationCount(getApplicationContext());

        Intent intent = new Intent();
        intent.setAction("RIPPLE_NOTIFICATION_BROADCAST");
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }
}
