package com.belrinia.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.notifications.details.RPCardNotificationDetailActivity;
import com.belrinia.notifications.details.RPDropBowlNotificationDetailActivity;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;
import com.belrinia.utility.RPUtility;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    /**
     * Used as both the extra key and its value to mark intents built from a push message.
     */
    public static String RIPPLE_NOTIFICATION = "RIPPLE_NOTIFICATION";

    /**
     * rippleTypeId values from the push payload; sendNotification picks the detail screen by
     * comparing against these.
     */
    public static final String RIPPLE_USER_CREATION = "4";

    public static final String RIPPLE_USER_UPDATION = "5";

    public static final String RIPPLE_DROPPED_RIPPLE_CARD = "6";

    public static final String RIPPLE_EXCHANGE_CARD = "9";

    public static final String RIPPLE_ACCEPT_CARD = "10";

    public static final String RIPPLE_SEND_REQUEST = "11";

    public static final String RIPPLE_DROP_BOWL_UPDATION = "12";

    public static final String RIPPLE_DROP_BOWL_MESSAGE_SENT = "13";

    public static final String RIPPLE_DROP_BOWL_INVITE = "14";

    public static final String RIPPLE_CARD_SHARE_ON_RIPPLE = "15";

    public static final String RIPPLE_DROP_BOWL_APPROVED = "18";

    /**
     * When true, messages are broadcast to the running tab activity instead of being posted as
     * system notifications.
     */
    public static boolean isAppActive = false;

    private NotificationCompat.Builder builder;

    /**
     * One fixed ID, so each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundleData = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (bundleData != null && !bundleData.isEmpty()) { // has effect of
            // unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                RPUtility.CCDisplayLog("TAGCompleted work @ " + SystemClock.elapsedRealtime());

                try {
                    String appMsg = bundleData.getString("message");
                    // The payload's message field is a string resource name. An unknown name
                    // yields ID 0, getString then throws, and the catch below drops the message.
                    int resourceId = this.getResources().getIdentifier(appMsg, "string", this.getPackageName());
                    String msg = this.getString(resourceId);
                    String messages = null;
                    // Replace ":key" placeholders in the message with the matching bundle values.
                    for (String key : bundleData.keySet()) {
                        // Checks for the bare key but replaces ":key". For example, key "name"
                        // with value "Ann" turns "Hi :name" into "Hi Ann". Each replacement feeds
                        // the next one.
                        if (msg != null && msg.contains(key)) {
                            Object value = bundleData.get(key);
                            if (value != null) {
                                messages = msg.replace(":" + key, value.toString());
                                msg = messages;
                            }
                        }
                    }
                    // No placeholder matched, so the resource text is used unchanged.
                    if (messages == null)
                        messages = msg;
                    // Tab and type IDs are derived from the message name and stored in the bundle
                    // for the receiving screen; the defaults apply only without a message key.
                    int notification_tabId = 1; // default
                    int notification_type_id = 12;
                    if (bundleData.containsKey("message")) {
                        notification_tabId = RPUtility.getNotificationTabByMessage(bundleData.getString("message"));
                        notification_type_id = RPUtility.getNotificationTypeIdByMessage(bundleData.getString("message"));
                    }
                    bundleData.putInt("TAB_ID", notification_tabId);
                    bundleData.putInt("notificationTypeId", notification_type_id);
                    if (isAppActive) {// Send notification to TabActivity class.
                        sendNotification(bundleData);
                    } else {// Show notification.
                        sendNotification(messages, bundleData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, Bundle bundle) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;
        // rippleTypeId must be present. A missing value throws, the catch in onHandleIntent takes
        // it, and no notification is posted. Drop bowl types open the drop bowl detail screen,
        // user and exchange types the card detail, and send-request and share types the exchange
        // detail. Anything else opens the tab activity.
        if (bundle.getString("rippleTypeId").equals(RIPPLE_DROPPED_RIPPLE_CARD)
                || bundle.getString("rippleTypeId").equals(RIPPLE_DROP_BOWL_UPDATION)
                || bundle.getString("rippleTypeId").equals(RIPPLE_DROP_BOWL_MESSAGE_SENT)
                || bundle.getString("rippleTypeId").equals(RIPPLE_DROP_BOWL_INVITE)
                || bundle.getString("rippleTypeId").equals(RIPPLE_DROP_BOWL_APPROVED))
            notificationIntent = new Intent(this, RPDropBowlNotificationDetailActivity.class);
        else if (bundle.getString("rippleTypeId").equals(RIPPLE_USER_CREATION)
                || bundle.getString("rippleTypeId").equals(RIPPLE_USER_UPDATION)
                || bundle.getString("rippleTypeId").equals(RIPPLE_EXCHANGE_CARD))
            notificationIntent = new Intent(this, RPCardNotificationDetailActivity.class);
        else if (bundle.getString("rippleTypeId").equals(RIPPLE_SEND_REQUEST)
                || bundle.getString("rippleTypeId").equals(RIPPLE_CARD_SHARE_ON_RIPPLE))
            notificationIntent = new Intent(this, RPExchangeNotificationDetailActivity.class);
        else
            notificationIntent = new Intent(this, RPTabActivity.class);
        notificationIntent.putExtras(bundle);
        long timeStamp = System.currentTimeMillis();

        // A unique data URI and action keep this intent from matching earlier ones. Otherwise
        // FLAG_UPDATE_CURRENT with request code 0 would overwrite the extras of a notification
        // still showing.
        notificationIntent.setData(Uri.parse("custom://" + timeStamp));
        notificationIntent.setAction(String.valueOf(timeStamp));

        // Together these reuse an existing top instance of the target activity instead of stacking
        // a new one.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(RIPPLE_NOTIFICATION, RIPPLE_NOTIFICATION);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo)
                .setContentTitle(this.getString(R.string.ripple_notification))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentText(msg);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /***
     * This method will send broadcast to Tab activity.
     *
     * @param bundle Bundle data post message.
     */
    private void sendNotification(Bundle bundle) {
        // A broadcast limited to this app's package; a receiver in this app must be registered for
        // RIPPLE_NOTIFICATION_BROADCAST to get it.
        Intent intent = new Intent();
        intent.putExtra(RIPPLE_NOTIFICATION, RIPPLE_NOTIFICATION);
        intent.putExtras(bundle);
        intent.setAction("RIPPLE_NOTIFICATION_BROADCAST");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }
}
