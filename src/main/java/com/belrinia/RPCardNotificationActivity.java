/*
 * Shows the details of a card notification and lets the user accept or exchange the sender's card.
 * onCreate reads the notification from the launching intent, loads the sender from the local
 * database and asks the server for the notification details (request index 36). onAPIResponse
 * receives that reply and the replies to the accept (-14) and exchange (-15) requests sent from
 * onClick. Each reply decides which card actions are visible, and setContactDetailsValues renders
 * the contact. A network broadcast toggles the offline banner, and downloaded profile pictures are
 * written to a JPEG file whose path is stored in the database.
 */
package com.belrinia;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPNotification;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPRoundImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as its own click listener, dialog dismiss listener, API observer and image-download
 * listener, so every network reply and every click on the back, accept and exchange buttons comes
 * back to methods of this activity.
 */
public class RPCardNotificationActivity extends FragmentActivity implements View.OnClickListener, DialogInterface.OnDismissListener, APIObserver, RPImageDownloader.ImageDownloadCompleteListener {
    /**
     * File name prefix for cached profile pictures; the full name is the prefix plus the user id
     * plus ".jpg", so user id 42 is saved as user_profile_pic_42.jpg.
     */
    private final static String RIPPLE_PROFILE_PIC_PREFIX = "user_profile_pic_";
    /**
     * Ripple type id of a card shared on Ripple. It makes onCreate look up the shared user rather
     * than the initiator, hides the exchange option, and sends accept through the share endpoint.
     */
    public final static int RIPPLE_CARD_SHARE_ON_RIPPLE = 15;
    /**
     * Offline banner, shown while the application reports no network.
     */
    private View offlineLayout;
    private RPApplication application = null;
    private ImageView closeContactDetailsButton, btAccept, btExchange;
    private TextView contactNameTextView, jobTextView, companyTextView, jobLabelTextView, companyLabelTextView;
    private TextView skillsLabelTextView, statusLabelTextView, skillsTextView, statusTextView, portfolioLink;
    private View contactEmailContainer, statusAndSkillContainer, portfolioLinkContainer, addCardLayout, exchangeCardLayout;
    private LinearLayout contactInfoContainer;
    private View contactsDetailPanel, orgDetailsContainer;
    private ImageView emailIconImageView;
    private RPRoundImageView contactProfilePictureView;
    private ScrollView contactScrollView;
    private BroadcastReceiver networkReceiver;
    private RPDatabaseHelper databaseHelper;
    private RPImageDownloader imageDownloader = null;
    /**
     * Notification parsed from the "NOTIFICATIONS" extra; after a successful accept or exchange it
     * is sent back to the caller in the result intent.
     */
    public RPNotification notification;
    /**
     * Contact being displayed. It starts as the locally stored user and may be replaced by the
     * server's copy; its id becomes the senderUserId of accept and exchange requests.
     */
    private RPRippleUser rippleUser;
    /**
     * Wrapper around the add and exchange actions; it is visible only while at least one of them
     * is visible.
     */
    private RelativeLayout cardActionLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because initUI resolves every view with
        // findViewById.
        setContentView(R.layout.activity_card_notification_details);
        application = (RPApplication) getApplication();
        // The rest of onCreate reads notification without a null check, so callers are expected to
        // supply this extra.
        if (getIntent().hasExtra("NOTIFICATIONS")) {
            notification = getIntent().getParcelableExtra("NOTIFICATIONS");
        }
        // Removes any fragments the fragment manager restored, so the screen starts with no
        // leftover fragments.
        clearFragments();
        // Database helper used both for local lookups and for saving accepted contacts.
        databaseHelper = RPDatabaseHelper.getInstance(this);
        initUI();

        // Listens for the app's own network-change broadcast; a missing IS_ONLINE extra counts as
        // offline, so the banner is then shown.
        IntentFilter intentFilter = new IntentFilter("com.ripple.NETWORK_CHANGE");
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isOnline = false;
                    if (intent.hasExtra("IS_ONLINE")) {
                        isOnline = intent.getBooleanExtra("IS_ONLINE", false);
                    }
                    showOfflineText(!isOnline);
                }
            };
        }
        // Registered for the whole life of the activity and unregistered in onDestroy.
        registerReceiver(networkReceiver, intentFilter);


        RPApplication rpapplication = (RPApplication) getApplication();
        // Sets the banner from the current state, because the receiver only reacts to later
        // changes.
        showOfflineText(!rpapplication.isAppOnline());
        // Replies from the downloader arrive in onImageDownloadCompleteCallback, which saves the
        // picture locally.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(this).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);

        //Getting the sender's ripple user
        if (notification.getRippleTypeId() == RIPPLE_CARD_SHARE_ON_RIPPLE)
            rippleUser = databaseHelper.getRippleUser(notification.getSharedRippleUserId());
        else
            rippleUser = databaseHelper.getRippleUser(notification.getInitiatorUserId());

        if (rippleUser != null) {
        }
        // Fires the details request; the screen is only filled when onAPIResponse handles index
        // 36.
        getNotificationDetails();
    }

    /**
     * Caches the views this activity updates and wires the back, accept and exchange clicks to
     * onClick.
     */
    private void initUI() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        //setting up offline layout's reference
        offlineLayout = findViewById(R.id.offline_view);
        contactsDetailPanel = findViewById(R.id.hidden_panel);
        contactNameTextView = (TextView) findViewById(R.id.contact_name_label);
        orgDetailsContainer = findViewById(R.id.contact_org_details_container);
        contactInfoContainer = (LinearLayout) findViewById(R.id.contact_info_container);
        statusAndSkillContainer = findViewById(R.id.contact_status_and_skills_container);
        jobLabelTextView = (TextView) findViewById(R.id.contact_job_label);
        jobTextView = (TextView) findViewById(R.id.contact_job);
        companyLabelTextView = (TextView) findViewById(R.id.contact_organization_label);
        companyTextView = (TextView) findViewById(R.id.contact_company);
        contactProfilePictureView = (RPRoundImageView) findViewById(R.id.contact_profile_pic);
        // Shows the placeholder until the network image from setImageUrl is loaded.
        contactProfilePictureView.setDefaultImageResId(R.drawable.profile_pic_placeholder);

        statusLabelTextView = (TextView) findViewById(R.id.contact_status_label);
        statusTextView = (TextView) findViewById(R.id.contact_status);
        skillsLabelTextView = (TextView) findViewById(R.id.contact_skill_label);
        skillsTextView = (TextView) findViewById(R.id.contact_skill);

        contactScrollView = (ScrollView) findViewById(R.id.contact_scroll_view);

        portfolioLinkContainer = findViewById(R.id.contact_portfolio_link_container);
        portfolioLink = (TextView) findViewById(R.id.contact_portfolio_link);

        cardActionLayout = (RelativeLayout) findViewById(R.id.card_action_layout);
        addCardLayout = findViewById(R.id.add_card_layout);
        exchangeCardLayout = findViewById(R.id.exchange_card_layout);
        btAccept = (ImageView) findViewById(R.id.accept_card_button);
        btAccept.setOnClickListener(this);
        btExchange = (ImageView) findViewById(R.id.exchange_card_button);
        btExchange.setOnClickListener(this);
    }


    /**
     * Sends notificationId as a form parameter with the app's standard headers; the 36 comes back
     * as the index argument of onAPIResponse and selects the matching case there.
     */
    private void getNotificationDetails() {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        BasicNameValuePair basicNameValuePair = new BasicNameValuePair("notificationId", String.valueOf(notification.getRippleNotificationId()));
        nameValuePairs.add(basicNameValuePair);
        Map<String, String> header = RPUtility.getHeader(getApplicationContext());
        VolleyHelper.getInstance(getApplicationContext()).getNotificationDetails(36, nameValuePairs, header, this);
    }

    @Override
    public void onAPIResponse(boolean isSuccess, String response, int responseCode, int index) {
        RPUtility.CCDisplayLog("success: " + isSuccess);
        RPUtility.CCDisplayLog("response: " + response);
        RPUtility.CCDisplayLog("responseCode: " + responseCode);
        if (isSuccess) {
            try {
                switch (index) {
                    case 36:
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optBoolean returns false when hasError is absent, so a reply without
                            // the flag is treated as success.
                            boolean hasError = jsonObject.optBoolean("hasError");
                            String message = jsonObject.optString("message");
                            if (!hasError) {
                                JSONObject modelObject = jsonObject.getJSONObject("model");
                                if (modelObject != null) {
                                    // The server may nest the user one level deeper, under
                                    // rippleUser.rippleUser; when that inner object is absent the
                                    // outer rippleUser object is parsed instead.
                                    JSONObject rippleObject = modelObject.optJSONObject("rippleUser").optJSONObject("rippleUser");
                                    if (rippleObject == null) {
                                        rippleObject = modelObject.optJSONObject("rippleUser");
                                    }
                                    RPRippleUser updateUser = new RPRippleUser(rippleObject);
                                    // lastUpdated is read from the outer rippleUser object even
                                    // when the user itself came from the nested one; the user is
                                    // then marked as synced with 1.
                                    updateUser.setLastUpdated(modelObject.optJSONObject("rippleUser").optString("lastUpdated"));
                                    updateUser.setSynced(1);
                                    // The sender has sent an exchange request: both actions start
                                    // visible. Add is hidden if the user is already a local
                                    // contact, and exchange is hidden if the server reports the
                                    // contact as present. For example, a user already stored
                                    // locally but not present on the server keeps only the
                                    // exchange action.
                                    if(updateUser.getIsReceivedCardExchangeRequest()) {
                                        addCardLayout.setVisibility(View.VISIBLE);
                                        exchangeCardLayout.setVisibility(View.VISIBLE);
                                        int rippleID = Integer.parseInt(updateUser.getRippleUserId());
                                        Boolean checkExists = databaseHelper.checkContactRippleUser(rippleID);
                                        if(checkExists) {
                                           addCardLayout.setVisibility(View.GONE);
                                        } //if contact and active
                                        if (updateUser.getIsContactPresent()) {
                                             exchangeCardLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // No exchange request: if the user is already a local
                                        // contact, both actions are hidden. For a card-share
                                        // notification only add is shown. In every other case the
                                        // visibilities from the layout are left as they are.
                                        int rippleUserId = Integer.parseInt(updateUser.getRippleUserId());
                                        if(databaseHelper.checkContactRippleUser(rippleUserId)) {
                                            exchangeCardLayout.setVisibility(View.GONE);
                                            addCardLayout.setVisibility(View.GONE);
                                        }
                                        //if coming from card shared on ripple notification then exchange option should not be visible
                                        else if (notification.getRippleTypeId() == RIPPLE_CARD_SHARE_ON_RIPPLE) {
                                            exchangeCardLayout.setVisibility(View.GONE);
                                            addCardLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    //if add card or exchange card is visible then card actions will also be visible
                                    if (addCardLayout.getVisibility() == View.VISIBLE ||
                                            exchangeCardLayout.getVisibility() == View.VISIBLE) {
                                        cardActionLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        cardActionLayout.setVisibility(View.GONE);
                                    }
                                    // For notification types 4 and 5 the local contact is
                                    // overwritten with the server's copy, and that copy becomes
                                    // the displayed user.
                                    if(notification.getRippleTypeId() == 5 || notification.getRippleTypeId() == 4) {
                                        databaseHelper.updateContactRippleUser(updateUser);
                                        rippleUser = updateUser;
                                    }

                                    // For other types a user found locally in onCreate is
                                    // displayed in preference to the server's copy; the server
                                    // copy is used only when there was no local user.
                                    if(rippleUser != null){
                                        setContactDetailsValues(rippleUser);
                                    } else{
                                        rippleUser = updateUser;
                                        setContactDetailsValues(updateUser);
                                    }
                                }
                            }else {
                                // Server-reported errors open a message dialog, with this activity
                                // as the dismiss listener; onDismiss does nothing.
                                application.setupToastMessage(this, getResources().
                                        getString(R.string.message_title), message, getResources().
                                        getString(R.string.close), -1, this);
                            }

                        } catch (Exception ex) {
                            // Any parse or view error while handling the details reply is reported
                            // to the user as a connectivity error.
                            ex.printStackTrace();
                            try {
                                connectivityError();
                            } catch (Exception e) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    // Accept reply: the returned user replaces rippleUser and is saved as a local
                    // contact.
                    case -14:
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean hasError = jsonObject.optBoolean("hasError");
                            String message = jsonObject.optString("message");
                            if (!hasError) {
                                JSONObject modelObject = jsonObject.optJSONObject("model");
                                if (modelObject != null) {
                                    JSONObject rippleObject = modelObject.optJSONObject("rippleUser");
                                    if (rippleObject != null) {
                                        rippleUser = new RPRippleUser(rippleObject);
                                        // Only the add action is hidden; exchange keeps whatever
                                        // visibility the details reply gave it, so the wrapper may
                                        // stay visible.
                                        addCardLayout.setVisibility(View.GONE);

                                        //if add card or exchange card is visible then card actions will also be visible
                                        if (addCardLayout.getVisibility() == View.VISIBLE ||
                                                exchangeCardLayout.getVisibility() == View.VISIBLE) {
                                            cardActionLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            cardActionLayout.setVisibility(View.GONE);
                                        }
                                        // Storing the contact makes later checkContactRippleUser
                                        // lookups for this id succeed.
                                        databaseHelper.addContactRippleUser(rippleUser);
                                        application.dismissProgressDialog();
                                        Intent intent = new Intent();
                                        intent.putExtra("NOTIFICATION", notification);
                                        // RESULT_OK with the notification tells the caller that
                                        // this notification was acted on.
                                        setResult(RESULT_OK, intent);
                                        showToast(getString(R.string.ripple_card_saved));
                                        RPUtility.CCDisplayLog("Response: Card added " + rippleObject.toString());
                                        setContactDetailsValues(rippleUser);
                                    }
                                }
                            } else {
                                serverError(message);
                            }

                        } catch (Exception ex) {
                            connectivityError();
                        } finally {
                            // Runs on success and on error, so the progress dialog opened in
                            // onClick is always closed.
                            application.dismissProgressDialog();
                        }
                        break;

                    // Exchange reply: both actions and the wrapper are hidden, the user is saved
                    // locally, and the notification is marked as no longer exchangeable before
                    // being returned to the caller.
                    case -15:
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean hasError = jsonObject.optBoolean("hasError");
                            String message = jsonObject.optString("message");
                            if (!hasError) {
                                JSONObject modelObject = jsonObject.optJSONObject("model");
                                if (modelObject != null) {
                                    JSONObject rippleObject = modelObject.optJSONObject("rippleUser");
                                    if (rippleObject != null) {
                                        rippleUser = new RPRippleUser(rippleObject);
                                        exchangeCardLayout.setVisibility(View.GONE);
                                        addCardLayout.setVisibility(View.GONE);

                                        //if add card or exchange card is visible then card actions will also be visible
                                        if (addCardLayout.getVisibility() == View.VISIBLE ||
                                                exchangeCardLayout.getVisibility() == View.VISIBLE) {
                                            cardActionLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            cardActionLayout.setVisibility(View.GONE);
                                        }

                                        databaseHelper.addContactRippleUser(rippleUser);
                                        //card has been exchanged, so the notification no longer offers an exchange
                                        if (notification != null) {
                                            // The flag is set as the string "false", which is the
                                            // form the notification model accepts.
                                            notification.setCanExchangeCard("false");
                                        }
                                        application.dismissProgressDialog();
                                        Intent intent = new Intent();
                                        intent.putExtra("NOTIFICATION", notification);
                                        setResult(RESULT_OK, intent);
                                        showToast(getString(R.string.ripple_card_saved_sent));
                                        RPUtility.CCDisplayLog("Response: Card exchanged " + rippleObject.toString());
                                        setContactDetailsValues(rippleUser);
                                    }
                                }
                            } else {
                                serverError(message);
                            }

                        } catch (Exception ex) {
                            connectivityError();
                        } finally {
                            application.dismissProgressDialog();
                        }
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                // Last resort for exceptions not caught inside a case; the user still gets the
                // connectivity toast.
                e.printStackTrace();
                try {
                    connectivityError();
                } catch (Exception ex) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // The request itself failed, so the response body is not parsed.
                connectivityError();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Shows the app's toast through the application context; any exception from the toast helper
     * is only printed.
     */
    private void showToast(String message) {
        try {
            RPUtility.DisplayRippleToastMessage(getApplicationContext(), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog before showing the server's message, so the message is not shown
     * behind a still-open dialog.
     */
    private void serverError(String message) {
        application.dismissProgressDialog();
        try {
            RPUtility.DisplayRippleToastMessage(getApplicationContext(), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the contact panel from one user: name, job and company, one row per phone and per
     * email, then status, skills, portfolio and picture. It is called again after accept and
     * exchange, so every section is rebuilt or reset on each call.
     */
    private void setContactDetailsValues(RPRippleUser contactEntry) {
        //check if first name and last name is not empty
        //set the name from corresponding given or surname
        contactNameTextView.setText(upperCaseFirst(contactEntry.getFirstName().trim()) +
                " " + upperCaseFirst(contactEntry.getLastName().trim()));

        //setting up values from ripple user
        jobTextView.setText(upperCaseFirst(contactEntry.getJob()));
        companyTextView.setText(upperCaseFirst(contactEntry.getCompany()));


        // Null status or skills become empty strings, so the emptiness checks below can call trim
        // safely.
        String status = contactEntry.getStatus() == null ? "" :  contactEntry.getStatus();
        String skills = contactEntry.getSkills() == null ? "" :  contactEntry.getSkills();


        // Clears rows from an earlier call, so phones and emails are not listed twice when the
        // panel is refilled.
        contactInfoContainer.removeAllViews();

        // The inflater is used to create each phone and email row from its row layout.
        LayoutInflater liInflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        //Contact phone numbers
        //if ripple user has phones then show it
        if (contactEntry.getContactNumbers() != null &&
                contactEntry.getContactNumbers().size() > 0) {

            RelativeLayout phoneContainer = new RelativeLayout(this);
            // The container uses RelativeLayout so that each row can be placed next to the icon
            // and below the row before it.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            phoneContainer.setLayoutParams(rlp);
            phoneContainer.setPadding(convertDpTpPixels(5), convertDpTpPixels(10),
                    convertDpTpPixels(10), convertDpTpPixels(5));
            //First phone icon
            int currentRowId = 999;
            int contactPhoneIconId = currentRowId;
            ImageView contactPhoneIcon = new ImageView(this);
            LinearLayout.LayoutParams contactPhoneIconParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, convertDpTpPixels(30));
            contactPhoneIcon.setLayoutParams(contactPhoneIconParams);
            contactPhoneIcon.setAdjustViewBounds(true);
            contactPhoneIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            contactPhoneIcon.setImageResource(R.drawable.selector_button_phone);
            contactPhoneIcon.setId(contactPhoneIconId);

            phoneContainer.addView(contactPhoneIcon);

            // Phone rows take descending ids from 899. The first row has no BELOW rule; every
            // later row is placed below the id one higher. For example, row 898 sits below 899,
            // and 897 sits below 898.
            int phoneDetailsId = 899;
            for (RPPhone phone : contactEntry.getContactNumbers()) {
                //creating view for phone number and its associated fields
                RelativeLayout phoneDetailsView =
                        (RelativeLayout) liInflater.inflate(R.layout.contact_phoneno_row, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.RIGHT_OF, contactPhoneIconId);
                if (phoneDetailsId != 899) {
                    params.addRule(RelativeLayout.BELOW, phoneDetailsId + 1);
                }
                phoneDetailsView.setId(phoneDetailsId);
                // Decremented after the id is assigned, so the next row's phoneDetailsId + 1
                // points at this row.
                phoneDetailsId--;
                phoneDetailsView.setLayoutParams(params);


                TextView phoneNoTextView = (TextView) phoneDetailsView.findViewById(R.id.contact_phone_text_view);
                phoneNoTextView.setText(phone.getPhoneNumber());
                // Tapping the number calls it; the listener reads the number from this row's text
                // view.
                phoneNoTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Perform action on click
                        TextView view = (TextView) v;
                        callPhoneNumber(phoneNoTextView.getText().toString());
                    }
                });


                TextView phoneLabelTextView = (TextView) phoneDetailsView.findViewById(R.id.contact_phone_label_view);
                phoneLabelTextView.setText(phone.getLabel());
                // Tapping the label finds the number in the same row through the parent layout and
                // calls it.
                phoneLabelTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView phoneNoTextView = (TextView) ((RelativeLayout) v.getParent()).findViewById(R.id.contact_phone_text_view);
                        callPhoneNumber(phoneNoTextView.getText().toString());
                    }
                });

                // Tapping the SMS icon opens a messaging app for the number in the same row.
                ImageView messageIconView = (ImageView) phoneDetailsView.findViewById(R.id.contact_sms_icon);
                messageIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView phoneNoTextView = (TextView) ((RelativeLayout) v.getParent()).findViewById(R.id.contact_phone_text_view);
                        sendSMS(phoneNoTextView.getText().toString());
                    }
                });


                phoneContainer.addView(phoneDetailsView);
            }
            // The whole phone block is added to the info container as a single child.
            contactInfoContainer.addView(phoneContainer);

        }

        // The email block follows the same scheme as the phones: the icon has id 1999, and rows
        // take descending ids from 799, each below the one before.
        if (contactEntry.getContactEmails() != null &&
                contactEntry.getContactEmails().size() > 0) {
            RelativeLayout emailContainer = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            emailContainer.setLayoutParams(rlp);
            emailContainer.setPadding(convertDpTpPixels(5), convertDpTpPixels(10),
                    convertDpTpPixels(10), convertDpTpPixels(5));
            //First Email icon
            int currentRowId = 1999;
            int contactemailIconId = currentRowId;
            ImageView contactEmailIcon = new ImageView(this);
            LinearLayout.LayoutParams contactPhoneIconParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, convertDpTpPixels(30));
            contactEmailIcon.setLayoutParams(contactPhoneIconParams);
            contactEmailIcon.setAdjustViewBounds(true);
            contactEmailIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            contactEmailIcon.setImageResource(R.drawable.selector_button_email);
            contactEmailIcon.setId(contactemailIconId);
            emailContainer.addView(contactEmailIcon);

            int emailDetailsId = 799;
            //Email ids
            for (RPEmail email : contactEntry.getContactEmails()) {
                RelativeLayout emailDetailsView =
                        (RelativeLayout) liInflater.inflate(R.layout.contact_email_row, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.RIGHT_OF, contactemailIconId);
                if (emailDetailsId != 799) {
                    params.addRule(RelativeLayout.BELOW, emailDetailsId + 1);
                }
                emailDetailsView.setId(emailDetailsId);
                emailDetailsId--;
                emailDetailsView.setLayoutParams(params);

                TextView emailNoTextView = (TextView) emailDetailsView.findViewById(R.id.contact_email_text_view);
                emailNoTextView.setText(email.getEmail());

                TextView emailLabelTextView = (TextView) emailDetailsView.findViewById(R.id.contact_email_label_view);
                emailLabelTextView.setText(email.getLabel());
                //email clicks
                emailDetailsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView emailLabelTextView = (TextView) ((RelativeLayout) v).findViewById(R.id.contact_email_text_view);
                        sendEmail(emailLabelTextView.getText().toString());
                    }
                });

                emailContainer.addView(emailDetailsView);
            }
            contactInfoContainer.addView(emailContainer);
        }

        //If status and skill deta is empty
        //then skill and status field has to be removed
        if (status.trim().equals("") &&
                skills.trim().equals("")) {
            statusAndSkillContainer.setVisibility(View.GONE);
        } else {
            //if status and skill both are not empty then both should be showed up
            if (!status.trim().equals("") &&
                    !skills.trim().equals("")) {
                statusAndSkillContainer.setVisibility(View.VISIBLE);
                statusLabelTextView.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.VISIBLE);
                skillsLabelTextView.setVisibility(View.VISIBLE);
                skillsTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(contactEntry.getStatus());
                skillsTextView.setText(contactEntry.getSkills());
            }
            //if either of them is filled then one needs to be displayed
            else {
                statusAndSkillContainer.setVisibility(View.VISIBLE);
                //if status is empty then skill block should be displayed
                if (status.trim().equals("")) {
                    statusLabelTextView.setVisibility(View.GONE);
                    statusTextView.setVisibility(View.GONE);
                    skillsLabelTextView.setVisibility(View.VISIBLE);
                    skillsTextView.setVisibility(View.VISIBLE);
                    skillsTextView.setText(contactEntry.getSkills());
                } else {
                    statusLabelTextView.setVisibility(View.VISIBLE);
                    statusTextView.setVisibility(View.VISIBLE);
                    skillsLabelTextView.setVisibility(View.GONE);
                    skillsTextView.setVisibility(View.GONE);
                    statusTextView.setText(contactEntry.getStatus());
                }
            }
        }

        //checking portfolio data
        if (contactEntry.getPortfolioLink() != null
                && !contactEntry.getPortfolioLink().trim().equals("")) {
            portfolioLinkContainer.setVisibility(View.VISIBLE);
            portfolioLink.setText(contactEntry.getPortfolioLink());
            //making the web address clickable
            Linkify.addLinks(portfolioLink, Linkify.WEB_URLS);
            portfolioLink.setLinkTextColor(ContextCompat.getColor(getApplicationContext(), R.color.card_green));
        } else {
            portfolioLinkContainer.setVisibility(View.GONE);
        }
        // Loads the remote picture into the round view through the shared Volley image loader.
        contactProfilePictureView.setImageUrl(contactEntry.getProfilePicUrl(), VolleyHelper.getInstance(this).getImageLoader(), new Hashtable());

        //checking if the contact url locally saved or not
        if (contactEntry.getProfilePicLocalUrl() == null
                || contactEntry.getProfilePicLocalUrl().equals("")) {
            Map<String, String> header = new HashMap<>();
            imageDownloader.downloadImage(contactEntry.getProfilePicUrl(), header, contactEntry, true);
        }
        //displaying contacts panel
        contactsDetailPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Closes any progress dialog and shows the generic "try again later" toast; exceptions from
     * the toast are only printed.
     */
    private void connectivityError() {
        application.dismissProgressDialog();
        try {
            RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
                case R.id.iv_back:
                    finish();
                break;
            case R.id.accept_card_button:
                try {
                    application.showProgressDialog(this, getString(R.string.saving_ripple_card), false);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    BasicNameValuePair basicNameValuePair = new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId());
                    nameValuePairs.add(basicNameValuePair);
                    Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                    // && binds tighter than ||, so the share endpoint is used when the user is
                    // known and has not received an exchange request, or whenever the notification
                    // is a card share; every other case uses the regular accept endpoint.
                    if(rippleUser != null && !rippleUser.getIsReceivedCardExchangeRequest() || notification.getRippleTypeId() == RIPPLE_CARD_SHARE_ON_RIPPLE)
                        VolleyHelper.getInstance(getApplicationContext()).acceptCardFromShare(-14, nameValuePairs, header, this);
                    else
                        VolleyHelper.getInstance(getApplicationContext()).acceptCard(-14, nameValuePairs, header, this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    connectivityError();
                }
                break;

            case R.id.exchange_card_button:
                try {
                    application.showProgressDialog(this, getString(R.string.saving_ripple_card_sent), false);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    BasicNameValuePair basicNameValuePair = new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId());
                    nameValuePairs.add(basicNameValuePair);
                    Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                    // Exchange always uses the same endpoint; its reply is index -15.
                    VolleyHelper.getInstance(getApplicationContext()).exchangeCard(-15, nameValuePairs, header, this);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    connectivityError();

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Removes every fragment currently held by the support fragment manager in one transaction.
     * The commit runs even when the manager reports no fragments.
     */
    private void clearFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager() != null
                && getSupportFragmentManager().getFragments() != null)
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                try {
                    fragmentTransaction.remove(f);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        fragmentTransaction.commit();
    }

    /**
     * Shows or hides the offline layout.
     *
     * @param isOffline
     */
    private void showOfflineText(boolean isOffline) {
        // Guards the case where the offline view is not in the layout.
        if (offlineLayout != null) {
            if (isOffline) {
                offlineLayout.setVisibility(View.VISIBLE);
            } else {
                offlineLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without the CALL_PHONE permission, this only requests it with request code 1 and places no
     * call. This class does not override onRequestPermissionsResult, so the user must tap the
     * number again after granting.
     */
    private void callPhoneNumber(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    1);
        } else {
            // The call is recorded as an analytics event before the dialer is started.
            GoogleAnalyticsHelper.trackEvents(this, "ripple_card",
                    "call", "Made a call");
            String number = "tel:" + phoneNumber;
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
            startActivity(callIntent);
        }
    }

    /**
     * Opens a chooser of email apps with the address prefilled and an empty subject and body; if
     * no app handles the intent, a short toast reports that instead.
     */
    private void sendEmail(String emailId) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        i.setType("message/rfc822");

        GoogleAnalyticsHelper.trackEvents(this, "ripple_card",
                "email", "Sent an email");

        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId.trim()});
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        i.putExtra(Intent.EXTRA_TEXT, "");
        try {
            startActivity(Intent.createChooser(i, "Choose an Email client"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a messaging app addressed to the number; Uri.encode escapes characters such as + or
     * spaces so the smsto URI parses correctly.
     */
    private void sendSMS(String phoneNumber) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber)));
        startActivity(smsIntent);
    }

    /**
     * Upper-cases only the first character and leaves the rest as given, so "john" becomes "John".
     * Null or blank input is returned unchanged. Leading spaces are not trimmed here, so " ann"
     * stays " ann", which is why callers trim names first.
     */
    private String upperCaseFirst(String value) {
        if (value != null && !value.trim().equals("")) {
            char[] array = value.toCharArray();
            array[0] = Character.toUpperCase(array[0]);
            return new String(array);
        } else {
            return value;
        }
    }

    private int convertDpTpPixels(int padding_in_dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating; at density 2.75, 10 dp
        // gives 27.5 + 0.5 = 28 px.
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        if (bitmap != null) {
            RPRippleUser user = (RPRippleUser) tag;
            File profilePictureFile = RPUtility.getFileToBeSaved(this, RIPPLE_PROFILE_PIC_PREFIX + user.getRippleUserId() + ".jpg");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(profilePictureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // The path is stored only after compress returns, so a failure while writing
                // leaves the database without a local path.
                databaseHelper.updateProfilePictureLocalPath(user.getRippleUserId(), profilePictureFile.getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Closes the file stream whether or not the write succeeded.
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
