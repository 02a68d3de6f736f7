/*
 * Shows one user's card, reached either from a notification or from a user passed in directly, and
 * runs the save, accept and exchange actions for that card. onCreate reads the intent extras. If a
 * user came with the intent, the card is filled at once; otherwise a notification details request
 * is posted, and its reply fills the card. Filling the card also starts a drop bowl count request,
 * and a positive count leads to a page request that adds one row per bowl. Every network reply
 * arrives in onAPIResponse, which switches on the request number that each call passed to
 * VolleyHelper.
 */
package com.belrinia.notifications.details;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPActivity;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPNotification;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPSkill;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the contact and action views and as the APIObserver for every
 * request it sends, so both onClick and onAPIResponse dispatch on an id rather than on separate
 * callbacks.
 */
public class RPExchangeNotificationDetailActivity extends AppCompatActivity implements View.OnClickListener, APIObserver {

    /**
     * Compared with the notification's ripple type id in setNotificationTitle to choose the
     * toolbar title.
     */
    public static final int RIPPLE_SEND_REQUEST = 11;

    /**
     * The second ripple type id that setNotificationTitle maps to a title; any other type leaves
     * the title unchanged.
     */
    public static final int RIPPLE_CARD_SHARE_ON_RIPPLE = 15;
    /**
     * Tag sent with the drop bowl count request.
     */
    private static final String USER_DROP_BOWLS_COUNT_TAG = "juserDropBowlCount";
    /**
     * Tag sent with the drop bowl page request.
     */
    private static final String USER_DROP_BOWLS_TAG = "juserDropBowls";
    /**
     * Caps the activity rows read from the database, and is also the threshold above which the
     * show-all view appears.
     */
    private static final int ACTIVITY_MAX_COUNT = 3;

    /**
     * Taken from the intent; used only when no user extra was given, to fetch the notification
     * that carries the user.
     */
    private String notificationId;
    /**
     * Chooses between a server accept and a local save on the accept button, and is required for
     * the exchange button to appear.
     */
    private boolean isExchange;
    /**
     * Filled only by the notification details reply; it feeds the toolbar title.
     */
    private RPNotification rpNotification;
    private ProgressDialog progressBar;
    private Toolbar toolbar;
    private TextView tv_title;
    private ImageView iv_call, iv_email, iv_message, iv_more;
    private ImageView iv_profilePicture;
    private TextView tv_name, tv_jobDesignation, tv_phoneNumber, tv_email, tv_website;
    private EditText et_activityText;
    private LinearLayout ll_contactContainer, ll_activitiesContainer;
    private View ll_phoneContainer, ll_emailContainer, ll_websiteContainer, ll_activityContainer, ll_showAll, rl_actionContainer, ll_skillsContainer;
    private FlexboxLayout fl_skillsContainer;
    private RelativeLayout rl_accept, rl_exchange, rl_actionDivider;
    /**
     * The user shown on the card; replaced by the user parsed from the details, accept and
     * exchange replies.
     */
    private RPRippleUser rippleUser;
    private int skillTabIndex;
    private boolean showSkill;
    /**
     * currentPage is reset to 1 by the count reply, overwritten with the reply's pageNo, then
     * advanced past each non-empty page; totalItems holds the server count.
     */
    private int currentPage = 1, totalItems;
    /**
     * Stays false until a notification details reply is parsed, and is returned to the caller in
     * every result this screen sets.
     */
    private boolean isRead;
    /**
     * Models of the bowls added so far; cleared when page 1 arrives.
     */
    private List<RPDropBowl> dropBowlsArrayList = new ArrayList<>();
    private RPDatabaseHelper databaseHelper;
    private RPApplication application;
    private LinearLayout ll_dropBowlListContainer;
    private View ll_dropBowlContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_exchange_notification_detail);
        // Missing boolean extras default to false, so without them the screen is not in exchange
        // mode and showSkill is off.
        notificationId = getIntent().getStringExtra("notificationId");
        rippleUser = getIntent().getParcelableExtra("rippleUser");
        isExchange = getIntent().getBooleanExtra("isExchange", false);
        showSkill = getIntent().getBooleanExtra("showSkillTab", false);
        // Views must be bound before listeners are set and before the card is filled, because both
        // use these fields.
        initUI();
        setUpListeners();
        // A user passed in the intent skips the notification fetch entirely; the title is built
        // from the first and last names.
        if (rippleUser != null) {
            setRippleCardValues(rippleUser);
            tv_title.setText(RPUtility.upperCaseFirst(rippleUser.getFirstName() + " " + rippleUser.getLastName()));
        } else {
            // With no user and no usable id, nothing is fetched and the card stays empty.
            if (notificationId != null && !notificationId.isEmpty()) {
                // Posting runs the request on a later pass of the main thread's message queue,
                // after onCreate has returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getNotificationDetails();
                    }
                });
            }
        }
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title view lives inside the toolbar layout, so it is looked up there rather than in
        // the activity.
        tv_title = (TextView) toolbar.findViewById(R.id.tv_title);
        iv_profilePicture = (ImageView) findViewById(R.id.iv_profile_picture);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_jobDesignation = (TextView) findViewById(R.id.tv_job);
        ll_contactContainer = (LinearLayout) findViewById(R.id.ll_contact_container);
        iv_call = (ImageView) findViewById(R.id.iv_call);
        iv_email = (ImageView) findViewById(R.id.iv_email);
        iv_message = (ImageView) findViewById(R.id.iv_message);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        rl_actionContainer = findViewById(R.id.rl_action_container);
        rl_accept = (RelativeLayout) findViewById(R.id.rl_accept);
        rl_exchange = (RelativeLayout) findViewById(R.id.rl_exchange);
        rl_actionDivider = (RelativeLayout) findViewById(R.id.rl_action_divider);
        ll_phoneContainer = findViewById(R.id.ll_phone_container);
        tv_phoneNumber = (TextView) findViewById(R.id.tv_phone_number);
        ll_emailContainer = findViewById(R.id.ll_email_container);
        tv_email = (TextView) findViewById(R.id.tv_email);
        ll_websiteContainer = findViewById(R.id.ll_website_container);
        tv_website = (TextView) findViewById(R.id.tv_website);
        ll_activityContainer = findViewById(R.id.ll_activity_container);
        ll_activitiesContainer = (LinearLayout) findViewById(R.id.ll_activities_container);
        ll_showAll = (View) findViewById(R.id.ll_show_all);
        ll_skillsContainer = findViewById(R.id.ll_skills_container);
        fl_skillsContainer = (FlexboxLayout) findViewById(R.id.fl_skills_container);
        ll_dropBowlContainer = findViewById(R.id.ll_drop_bowl_container);
        ll_dropBowlListContainer = (LinearLayout) findViewById(R.id.ll_drop_bowl_list_container);

        // One dialog instance is shared by every request; showProgressDialog reconfigures it each
        // time.
        progressBar = new ProgressDialog(this);
        application = (RPApplication) getApplication();
        // Shared database helper that setRippleCardValues, saveCard and the reply handlers all
        // use.
        databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
    }

    private void setUpListeners() {
        // The up arrow goes through onBackPressed so that the result still carries isRead.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // All six views share onClick, which tells them apart by view id.
        iv_call.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_message.setOnClickListener(this);
        iv_more.setOnClickListener(this);
        rl_accept.setOnClickListener(this);
        rl_exchange.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK; the caller reads isRead to learn whether the
        // notification was loaded here.
        setResult(RESULT_OK, new Intent().putExtra("isRead", isRead));
        finish();
        // Called after finish so the exit uses these animations instead of the default transition.
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }

    /**
     * Fills every section of the card from the given user, starts the drop bowl chain, then works
     * out which action buttons and divider to show.
     */
    void setRippleCardValues(RPRippleUser rippleUser) {
        if (rippleUser != null) {
            // Looks the user up in the local database by id. Inside this method rippleUser is the
            // parameter, which shadows the field, so swapping in the stored copy affects only this
            // method; showActivities reads the field.
            RPRippleUser existingRippleUser = databaseHelper.getRippleUser(rippleUser.getRippleUserId());
            if (existingRippleUser != null) {
                existingRippleUser.setIsContactPresentLocally(true);
                rippleUser = existingRippleUser;
                showActivities();
                // The contact row and the activity list are shown only for users already stored
                // locally.
                ll_contactContainer.setVisibility(View.VISIBLE);
            } else {
                ll_activityContainer.setVisibility(View.GONE);
                ll_contactContainer.setVisibility(View.GONE);
            }
            // Each name part is upper-cased at the first letter separately before the two are
            // joined with a space.
            tv_name.setText(RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()));
            // Job and company are always joined with ", ", whatever either value is.
            tv_jobDesignation.setText(rippleUser.getJob() + ", " + rippleUser.getCompany());
            if (rippleUser.getContactNumbers() != null && rippleUser.getContactNumbers().size() > 0) {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                try {
                    // Numbers without a leading + are read with IN as the default region. If
                    // parsing or formatting fails, the stored number is shown as it is and
                    // the row is still shown.
                    Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(rippleUser.getContactNumbers().get(0).getPhoneNumber(), "IN");
                    tv_phoneNumber.setText(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                } catch (Exception e) {
                    tv_phoneNumber.setText(rippleUser.getContactNumbers().get(0).getPhoneNumber());
                }
                ll_phoneContainer.setVisibility(View.VISIBLE);
            } else {
                ll_phoneContainer.setVisibility(View.GONE);
            }
            // Only the first stored email is shown, matching the one the email button uses.
            if (rippleUser.getContactEmails() != null && rippleUser.getContactEmails().size() > 0) {
                tv_email.setText(rippleUser.getContactEmails().get(0).getEmail());
                ll_emailContainer.setVisibility(View.VISIBLE);
            } else {
                ll_emailContainer.setVisibility(View.GONE);
            }
            // The literal text "null" counts as no website, just as null or empty does.
            if (rippleUser.getWebsite() != null && !rippleUser.getWebsite().isEmpty() && !rippleUser.getWebsite().equals("null")) {
                ll_websiteContainer.setVisibility(View.VISIBLE);
                tv_website.setText(rippleUser.getWebsite());
            } else {
                ll_websiteContainer.setVisibility(View.GONE);
            }
            // SKills
            if (rippleUser.getUserSkills() != null && rippleUser.getUserSkills().size() != 0) {
                ll_skillsContainer.setVisibility(View.VISIBLE);
                LayoutInflater liInflater = (LayoutInflater) getApplication().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // Add Skills into skills container
                for (RPSkill rpSkill : rippleUser.getUserSkills()) {
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(
                            R.layout.layout_skill_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                    skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");

                    fl_skillsContainer.addView(skillLayout);
                }
            } else {
                ll_skillsContainer.setVisibility(View.GONE);
            }
            // Picasso loads asynchronously, showing the placeholder both while loading and when
            // the load fails.
            Picasso.with(getApplicationContext())
                    .load(rippleUser.getProfilePicUrl())
                    .placeholder(R.drawable.profile_pic_placeholder).error(R.drawable.profile_pic_placeholder)
                    .into(iv_profilePicture);

            // Starts the drop bowl chain: count first, then the first page if the count is above
            // zero.
            getUserDropBowlsCountAsync();

        }

        // A locally stored contact needs no accept or save, so that button is hidden.
        if (rippleUser.isContactPresentLocally()) {
            rl_accept.setVisibility(View.GONE);
        } else {
            rl_accept.setVisibility(View.VISIBLE);
        }

        // Exchange appears only in exchange mode and only when the server-side contact flag is
        // false; the local flag plays no part here.
        if (!rippleUser.getIsContactPresent() && isExchange) {
            rl_exchange.setVisibility(View.VISIBLE);
        } else {
            rl_exchange.setVisibility(View.GONE);
        }
        // The divider needs both buttons, and the bar needs at least one. With accept shown and
        // exchange hidden, the divider is hidden and the bar is shown.
        if (rl_accept.getVisibility() != View.GONE && rl_exchange.getVisibility() != View.GONE) {
            rl_actionDivider.setVisibility(View.VISIBLE);
        } else {
            rl_actionDivider.setVisibility(View.GONE);
        }
        if (rl_accept.getVisibility() == View.GONE && rl_exchange.getVisibility() == View.GONE) {
            rl_actionContainer.setVisibility(View.GONE);
        } else {
            rl_actionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the newest stored activities for the field user, up to ACTIVITY_MAX_COUNT rows; the id
     * is parsed with Integer.parseInt, so a non-numeric id throws NumberFormatException.
     */
    private void showActivities() {
        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
        List<RPActivity> rpActivities = databaseHelper.getContactActivities(Integer.parseInt(rippleUser.getRippleUserId()), ACTIVITY_MAX_COUNT);
        if (rpActivities.size() > 0) {
            ll_activityContainer.setVisibility(View.VISIBLE);
            // Earlier rows are removed first so that a second call does not duplicate them.
            ll_activitiesContainer.removeAllViews();
            // With five stored activities, three rows appear along with show-all; with exactly
            // three, show-all stays hidden.
            if (databaseHelper.getActivitesCount(Integer.parseInt(rippleUser.getRippleUserId())) > ACTIVITY_MAX_COUNT) {
                ll_showAll.setVisibility(View.VISIBLE);
            } else {
                ll_showAll.setVisibility(View.GONE);
            }
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            for (RPActivity rpActivity : rpActivities) {
                View view = layoutInflater.inflate(R.layout.activity_list_row, null);
                // The shared row layout also holds an add-activity section, which is hidden here
                // so only the read-only entry shows.
                view.findViewById(R.id.rl_add_activity_container).setVisibility(View.GONE);
                view.findViewById(R.id.rl_activity_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.rl_tab_border).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tv_activity_text)).setText(rpActivity.getActivityText());
                ((TextView)view.findViewById(R.id.tv_address)).setText(rpActivity.getAddress());
                // Pattern: abbreviated month, two-digit day and four-digit year separated by
                // commas, then a 12-hour time with an AM/PM marker.
                SimpleDateFormat formatter = new SimpleDateFormat("MMM, dd, yyyy  hh:mm a");
                Calendar calendar = Calendar.getInstance();
                // The stored timestamp is a string of epoch milliseconds; a non-numeric value
                // throws NumberFormatException.
                calendar.setTimeInMillis(Long.parseLong(rpActivity.getTimeStamp()));
                ((TextView)view.findViewById(R.id.tv_timestamp)).setText(formatter.format(calendar.getTime()));
                ll_activitiesContainer.addView(view);
            }
        }else {
            ll_activityContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Posts the count request to the main thread queue instead of running it inline.
     */
    private void getUserDropBowlsCountAsync() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                getUserDropBowlsCount();
            }
        });
    }

    /**
     * Sends the drop bowl count request tagged 74 with an empty search text. When offline it
     * reposts itself without delay, so it keeps checking on each queue pass until the app is
     * online.
     */
    private void getUserDropBowlsCount() {
        try {
            if (application.isAppOnline()) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair searchText = new BasicNameValuePair("searchText", "");
                nameValuePairs.add(searchText);
                NameValuePair userId = new BasicNameValuePair("userId", rippleUser.getRippleUserId());
                nameValuePairs.add(userId);

                Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                // The same number is matched in onAPIResponse to route the reply to the count
                // branch.
                final int RIPPLE_API_ACCESS = 74;
                VolleyHelper.getInstance(getApplicationContext()).getUserDropBowlCount(RIPPLE_API_ACCESS, nameValuePairs, header, USER_DROP_BOWLS_COUNT_TAG, this);
            } else {
                getUserDropBowlsCountAsync();
            }
        } catch (Exception ex) {
            // Failures while building or sending the request are only printed, which ends the
            // chain.
            ex.printStackTrace();
        }
    }

    /**
     * Requests one page of the user's drop bowls under request number 75, which routes the reply
     * to the page branch. When offline it retries after 2000 ms, and the retry sends currentPage
     * rather than the pageNo passed in.
     */
    private void getUserDropBowls(int pageNo, boolean isFromError) {
        if (application.isAppOnline()) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair pageNo_NameValuePair = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
            nameValuePairs.add(pageNo_NameValuePair);
            NameValuePair searchText = new BasicNameValuePair("searchText", "");
            nameValuePairs.add(searchText);
            NameValuePair userId = new BasicNameValuePair("userId", rippleUser.getRippleUserId());
            nameValuePairs.add(userId);
            Map<String, String> header = RPUtility.getHeader(getApplicationContext());
            final int RIPPLE_API_ACCESS = 75;
            VolleyHelper.getInstance(getApplicationContext()).getUserDropBowls(RIPPLE_API_ACCESS, nameValuePairs, header, USER_DROP_BOWLS_TAG, this);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUserDropBowls(currentPage, true);
                }
            }, 2000);
        }
    }

    /**
     * The dialog is cancellable, so the user can dismiss it while the details load; the reply
     * arrives under 36.
     */
    private void getNotificationDetails() {
        showProgressDialog(getString(R.string.fetching_notification_details), true);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        NameValuePair emailId = new BasicNameValuePair("notificationId", String.valueOf(notificationId));
        nameValuePairs.add(emailId);
        Map<String, String> header = RPUtility.getHeader(getApplicationContext());
        final int NOTIFICATION_LIST = 36;
        VolleyHelper.getInstance(getApplicationContext()).getNotificationDetails(NOTIFICATION_LIST, nameValuePairs, header, this);
    }

    @Override
    public void onClick(View v) {
        // Accept, exchange, call, email and message are handled here; iv_more is registered but
        // matches no case, so its taps do nothing.
        switch (v.getId()) {
            case R.id.rl_accept:
                // Outside exchange mode the card is only saved to the local database; in exchange
                // mode the server is asked to accept it.
                if (!isExchange) {
                    saveCard();
                } else {
                    acceptCard();
                }
                break;
            case R.id.rl_exchange:
                exchangeCard();
                break;
            case R.id.iv_call:
                // Without CALL_PHONE the permission is requested with code 1, and no call is
                // placed on this tap.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    ArrayList<RPPhone> numbers = rippleUser.getContactNumbers();
                    if (numbers != null && numbers.size() > 0) {
                        // Dials the first stored number directly through ACTION_CALL; with no
                        // numbers the tap does nothing.
                        String number = "tel:" + numbers.get(0).getPhoneNumber();
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                        startActivity(callIntent);
                    }
                }
                break;
            case R.id.iv_email:
                ArrayList<RPEmail> emails = rippleUser.getContactEmails();
                if (emails != null && emails.size() > 0) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The rfc822 type steers the chooser toward email apps; with none installed
                    // the chooser start throws and an alert is shown instead.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emails.get(0).getEmail().trim()});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_email_client)));
                    } catch (ActivityNotFoundException e) {
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.no_email_clients_available));
                    }
                } else {
                    RPUtility.showAlertDialog(this, getResources().getString(R.string.no_email_specified));
                }
                break;

            case R.id.iv_message:
                ArrayList<RPPhone> numbers = rippleUser.getContactNumbers();
                if (numbers != null && numbers.size() > 0) {
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                    // The number is URI-encoded so characters such as + and spaces survive inside
                    // the smsto URI; with no numbers nothing happens.
                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(numbers.get(0).getPhoneNumber())));
                    startActivity(smsIntent);
                }
                break;
        }
    }

    /**
     * Saves locally without a server call, hides the whole action bar and confirms with an alert.
     */
    private void saveCard() {
        databaseHelper.saveRippleUser(rippleUser);
        rl_actionContainer.setVisibility(View.GONE);
        RPUtility.showAlertDialog(this, getResources().getString(R.string.ripple_card_saved));
    }

    public void dismissRequest() {
        if (application.isOnline()) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair senderId = new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId());
            nameValuePairs.add(senderId);
            Map<String, String> header = RPUtility.getHeader(this);
        } else {
            RPUtility.showAlertDialog(this, application.getString(R.string.connectivity_error_try_again_later));
        }
    }

    /**
     * Checks connectivity first; when online it shows a non-cancellable dialog and sends the
     * accept request as -14 with the sender's user id.
     */
    public void acceptCard() {
        if (application.isOnline()) {
            showProgressDialog(getString(R.string.saving_ripple_card), false);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair senderId = new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId());
            nameValuePairs.add(senderId);
            Map<String, String> header = RPUtility.getHeader(this);
            VolleyHelper.getInstance(this).acceptCard(-14, nameValuePairs, header, this);
        } else {
            RPUtility.showAlertDialog(this, application.getString(R.string.connectivity_error_try_again_later));
        }
    }

    /**
     * Sends the exchange request as -15 behind a non-cancellable dialog and does no connectivity
     * check first.
     */
    public void exchangeCard() {
        showProgressDialog(getString(R.string.saving_ripple_card_sent), false);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        NameValuePair senderId = new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId());
        nameValuePairs.add(senderId);
        Map<String, String> header = RPUtility.getHeader(this);
        VolleyHelper.getInstance(this).exchangeCard(-15, nameValuePairs, header, this);
    }

    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
        // The shared dialog is dismissed for every reply, including the drop bowl replies that
        // never showed it.
        dismissProgressDialog();
        switch (apiIndex) {
            // On success the returned user is marked as a contact with no pending exchange
            // request, stored, and the screen closes with refresh=true. If the model or user is
            // missing the screen just stays open. An error shows the server message, or a generic
            // one when the message is empty.
            case -15: {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String msg = json.optString("message");
                    if (!error) {
                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {
                            JSONObject jsonObj = obj.optJSONObject("rippleUser");
                            if (jsonObj != null) {
                                rippleUser = new RPRippleUser(jsonObj);
                                rippleUser.setIsReceivedCardExchangeRequest(false);
                                rippleUser.setIsContactPresent(true);
                                databaseHelper.addContactRippleUser(rippleUser);
                                rl_accept.setVisibility(View.GONE);
                                rl_exchange.setVisibility(View.GONE);
                                setResult(RESULT_OK, new Intent().putExtra("refresh", true).putExtra("isRead", isRead));
                                finish();
                                overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                            }
                        }
                    } else {
                        RPUtility.showAlertDialog(this, msg.isEmpty() ? getString(R.string.connectivity_error_try_again_later) : msg);
                    }
                } catch (Exception ex) {
                    RPUtility.showAlertDialog(this, getString(R.string.connectivity_error_try_again_later));
                }
            }
            break;
            // On success the returned user is stored and accept is hidden. The screen closes only
            // if exchange is not visible; otherwise it stays open so the exchange can still be
            // sent.
            case -14: {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String msg = json.optString("message");
                    if (!error) {
                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {
                            JSONObject jsonObj = obj.optJSONObject("rippleUser");
                            if (jsonObj != null) {
                                rippleUser = new RPRippleUser(jsonObj);
                                databaseHelper.addContactRippleUser(rippleUser);
                                rl_accept.setVisibility(View.GONE);
                                if (rl_exchange.getVisibility() != View.VISIBLE) {
                                    setResult(RESULT_OK, new Intent().putExtra("refresh", true).putExtra("isRead", isRead));
                                    finish();
                                    overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                                }
                            }
                        }
                    } else {
                        RPUtility.showAlertDialog(this, msg.isEmpty() ? getString(R.string.connectivity_error_try_again_later) : msg);
                    }
                } catch (Exception ex) {
                    RPUtility.showAlertDialog(this, getString(R.string.connectivity_error_try_again_later));
                }
            }
            break;
            // Parses the notification and its user, fills the card and marks the notification
            // read. Parse failures, including a missing model or notification, are only printed,
            // so the card stays empty and isRead stays false.
            case 36:
            {
                dismissProgressDialog();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String msg = jsonObject.optString("message");

                    if (!error) {

                        JSONObject modelObject = jsonObject.getJSONObject("model");
                        if (modelObject != null) {

                            // Notifications
                            rpNotification = new RPNotification(modelObject.getJSONObject("notification"));
                            setNotificationTitle(rpNotification);

                            // The user may be wrapped in a nested rippleUser object; the inner one
                            // is used when present, otherwise the outer one. If the outer one is
                            // missing, the chained call throws and the catch below handles it.
                            JSONObject rippleObject = modelObject.optJSONObject("rippleUser").optJSONObject("rippleUser");
                            if(rippleObject == null){
                                rippleObject = modelObject.optJSONObject("rippleUser");
                            }
                            rippleUser = new RPRippleUser(rippleObject);
                            // lastUpdated is always read from the outer object, even when the
                            // inner object supplied the user.
                            rippleUser.setLastUpdated(modelObject.optJSONObject("rippleUser").optString("lastUpdated"));
                            rippleUser.setSynced(1);

                            // The local presence flag decides whether setRippleCardValues shows
                            // the accept button.
                            Boolean contactPresentLocal = databaseHelper.checkContactRippleUser(Integer.parseInt(rippleUser.getRippleUserId()));
                            rippleUser.setIsContactPresentLocally(contactPresentLocal);

                            setRippleCardValues(rippleUser);

                            // Set only after the card has been filled, so a failed parse leaves
                            // the notification reported as unread.
                            isRead = true;

                        }
                    } else {
                        RPUtility.showAlertDialog(this, getString(R.string.could_not_fetch_notification_details));
                    }

                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;
            // When the reply has no error and carries a user, the screen closes through
            // onBackPressed; the application-level dialog is dismissed in every case.
            case 65:
            {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String msg = json.optString("message");
                    if (!error) {
                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {
                            JSONObject jsonObj = obj.optJSONObject("rippleUser");
                            if (jsonObj != null) {
                                onBackPressed();
                            }
                        }
                    }
                } catch (Exception ex) {

                } finally {
                    application.dismissProgressDialog();
                }
            }
            break;
            // A positive count resets paging to page 1 and requests it; a count of zero hides the
            // section. An error reply asks for the count again.
            case 74: {
                // Code to get User Drop Bowl count
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.optBoolean("hasError")) {
                        JSONObject obj = jsonObject.getJSONObject("model");
                        currentPage = 1;
                        totalItems = obj.optInt("count");
                        if(totalItems>0) {
                            getUserDropBowls(currentPage, false);
                        }else{
                            ll_dropBowlContainer.setVisibility(View.GONE);
                        }
                    } else {
                        getUserDropBowlsCountAsync();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;
            // Shows the section and appends one row per bowl. The page number comes from the
            // reply, and page 1 clears the model list; rows already in the view container are not
            // removed here.
            case 75: {
                // Code to get User Drop Bowl
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String msg = jsonObject.optString("message");
                    if (!error) {
                        ll_dropBowlContainer.setVisibility(View.VISIBLE);
                        JSONObject obj = jsonObject.getJSONObject("model");
                        // If dropBowls is absent, optJSONArray returns null and the length call
                        // throws, which the catch below prints.
                        JSONArray jsonArray = obj.optJSONArray("dropBowls");
                        currentPage = obj.optInt("pageNo");
                        if (currentPage == 1) {
                            dropBowlsArrayList.clear();
                        }
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            RPDropBowl dropBowl = new RPDropBowl(jsonArray.getJSONObject(i));
                            dropBowlsArrayList.add(dropBowl);
                            View view = layoutInflater.inflate(R.layout.list_dropbowl, null);

                            //initializing ui components
                            TextView tv_dropBowlName = (TextView) view.findViewById(R.id.tv_drop_bowl_name);
                            TextView tv_dropbowlDescription = (TextView) view.findViewById(R.id.tv_drop_bowl_description);
                            ImageView ivThumbnail = (ImageView) view.findViewById(R.id.iv_drop_bowl_pic);
                            TextView tv_timeLeft = (TextView) view.findViewById(R.id.tv_drop_bowl_time_left);
                            RelativeLayout rl_timeLeftContainer = (RelativeLayout) view.findViewById(R.id.rl_time_left_container);
                            RelativeLayout rl_chatInfoContainer = (RelativeLayout) view.findViewById(R.id.rl_name_description_container);
                            RelativeLayout rl_parent = (RelativeLayout) view.findViewById(R.id.parent_layout);

                            //setting drop bowl name
                            tv_dropBowlName.setText(dropBowl.getDropBowlName());

                            //setting drop bowl description
                            if (dropBowl.getDropBowlTypeId().equals("2")) {
                                // The count picks the singular or plural word: 1 gives "member"
                                // and 2 gives "members".
                                if (dropBowl.getUserCount() > 1) {
                                    tv_dropbowlDescription.setText(getString(R.string.public_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.members));
                                } else {
                                    tv_dropbowlDescription.setText(getString(R.string.public_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.member));
                                }
                            } else if (dropBowl.getDropBowlTypeId().equals("4")) {
                                if (dropBowl.getUserCount() > 1) {
                                    tv_dropbowlDescription.setText(getString(R.string.event_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.members));
                                } else {
                                    tv_dropbowlDescription.setText(getString(R.string.event_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.member));
                                }
                            } else {
                                tv_dropbowlDescription.setText(dropBowl.getDropBowlDescription());
                            }
                            //setting drop bowl image

                            final String URL;
                            // The thumbnail is preferred, and the full image is used when the
                            // thumbnail is null, empty or the text "null".
                            if (dropBowl.getDropBowlThumbnailURL() != null && !dropBowl.getDropBowlThumbnailURL().isEmpty() && !dropBowl.getDropBowlThumbnailURL().equals("null")) {
                                URL = dropBowl.getDropBowlThumbnailURL();
                            } else {
                                URL = dropBowl.getDropBowlImageURL();
                            }

                            Picasso.with(getApplicationContext())
                                    .load(URL)
                                    .transform(
                                            new CircleTransform(2,
                                                    ContextCompat.getColor(getApplicationContext(), R.color.CCWhite)))
                                    .placeholder(R.drawable.thumb_image_place_holder)
                                    .error(R.drawable.thumb_image_place_holder)
                                    .into(ivThumbnail);

                            // The thumbnail carries its bowl model as a tag, so any handler on
                            // that view can read the bowl from it.
                            ivThumbnail.setTag(dropBowl);

                            //hiding time left container when there is no expiry date
                            if (dropBowl.getExpiryDate() != null && dropBowl.getExpiryDate() != 0) {
                                rl_timeLeftContainer.setVisibility(View.VISIBLE);
                                Date currentDate;
                                Calendar calendar = Calendar.getInstance();
                                currentDate = calendar.getTime();
                                calendar.setTimeInMillis(dropBowl.getExpiryDate());
                                Date expiryDate = calendar.getTime();
                                // Negative differences are clamped to zero, so an expired bowl
                                // shows "0 mins".
                                long diff = Math.max(0, expiryDate.getTime() - currentDate.getTime());
                                // Example: 93,780,000 ms is 1563 minutes, which gives 26 hours,
                                // then 1 day and 2 hours, so the text is "1d 2h ". Minutes are
                                // shown only when days and hours are both zero, so they are always
                                // under 60 there.
                                long minutes = diff / 1000 / 60;
                                long hours = minutes / 60;
                                long days = hours / 24;
                                hours = hours % 24;
                                String timeToGo = "";
                                if (days > 0) {
                                    timeToGo += "" + days + "d ";
                                }
                                if (hours > 0) {
                                    timeToGo += "" + hours + "h ";
                                }
                                if (days == 0 && hours == 0) {
                                    timeToGo += "" + minutes + " mins";
                                }
                                tv_timeLeft.setText(timeToGo);
                            } else {
                                rl_timeLeftContainer.setVisibility(View.GONE);
                            }
                            ll_dropBowlListContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        // After a non-empty page, currentPage names the next page to fetch.
                        if (dropBowlsArrayList.size() > 0) {
                            currentPage++;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;
        }
    }
    /**
     * Sets the toolbar's own title, not tv_title, and only for the two known ripple types; any
     * other type leaves the title as it was.
     */
    private void setNotificationTitle(RPNotification rpNotification) {
        if (rpNotification != null) {
            if (rpNotification.getRippleTypeId() == RIPPLE_SEND_REQUEST) {
                toolbar.setTitle(getString(R.string.card_exchange_request));
            } else if(rpNotification.getRippleTypeId() == RIPPLE_CARD_SHARE_ON_RIPPLE){
                toolbar.setTitle(getString(R.string.card_shared));
            }
        }
    }
    /**
     * Reconfigures the shared dialog for each request; the cancellable flag decides whether the
     * user can dismiss it while waiting.
     */
    private void showProgressDialog(String msg, boolean cancellable) {
        progressBar.setCancelable(cancellable);
        progressBar.setMessage(msg);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        progressBar.dismiss();
    }

    /**
     * Reports the showSkillTab extra read in onCreate, unless setShowSkill has changed it since.
     */
    public boolean isShowSkill() {
        return showSkill;
    }

    public void setShowSkill(boolean showSkill) {
        this.showSkill = showSkill;
    }
}
