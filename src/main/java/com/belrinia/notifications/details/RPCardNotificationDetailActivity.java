/*
 * Shows the details of one contact-card notification. onCreate reads the notification id from the
 * launching intent and posts a details request. Every server reply comes back through
 * onAPIResponse, which picks a branch by request type. A details reply sets the toolbar title,
 * fills the card views and starts a drop bowl count request. A count above zero then starts a
 * request for the first page of drop bowls, and each one is inflated into a row. The card prefers
 * the locally stored user record when there is one; only then are the activity list and contact
 * row shown. isRead turns true once the details load, and it is handed back to the caller as a
 * result extra on back navigation.
 */
package com.belrinia.notifications.details;

import android.Manifest;
import android.app.Activity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the contact icons and the APIObserver for every
 * Volley request it starts. Each result comes back to onAPIResponse tagged with the request type
 * that was passed in: 36 for details, 74 for the drop bowl count and 75 for a drop bowl page.
 */
public class RPCardNotificationDetailActivity extends AppCompatActivity implements View.OnClickListener, APIObserver
{
    /**
     * Caps how many activities showActivities lists. The "show all" row appears only when the
     * stored count is higher, so 4 stored activities show 3 rows plus "show all", while exactly 3
     * show no "show all".
     */
    private static final int ACTIVITY_MAX_COUNT = 3;

    private Toolbar toolbar;
    /**
     * Both back paths return this as the "isRead" extra with RESULT_OK. It turns true only after a
     * details reply is parsed and shown without an exception, so backing out during loading or
     * after an error returns false.
     */
    private boolean isRead=false;

    /**
     * setNotificationTitle compares the notification's ripple type id against these values to
     * choose the toolbar title. Any other id leaves the empty title set in initUI.
     */
    public static final int RIPPLE_EXCHANGE_CARD=9;
    public static final int RIPPLE_ACCEPT_CARD=10;
    public static final int RIPPLE_USER_CREATION = 4;
    public static final int RIPPLE_USER_UPDATION = 5;

    private ImageView iv_profilePicture, iv_call, iv_email, iv_message, iv_more;
    private TextView tv_name, tv_jobDesignation, tv_phoneNumber, tv_email, tv_website;
    private LinearLayout ll_contactContainer;
    private View ll_phoneContainer, ll_emailContainer, ll_websiteContainer, ll_skillsContainer;
    private LinearLayout ll_activitiesContainer;
    private View ll_showAll, ll_activityContainer;
    /**
     * Set from the details reply. The drop bowl requests and the click handlers read it, so they
     * depend on the details having arrived.
     */
    private RPRippleUser rippleUser;
    private ProgressDialog progressBar;
    private String notificationId;
    private RPDatabaseHelper databaseHelper;
    private EditText et_activityText;
    private LinearLayout ll_dropBowlListContainer;
    private View ll_dropBowlContainer;

    private static final String USER_DROP_BOWLS_TAG = "userDropBowls";
    private static final String USER_DROP_BOWLS_COUNT_TAG = "userDropBowlCount";

    private RPApplication application;
    /**
     * Filled from the count reply; the paging code here does not read it.
     */
    private int totalItems;
    /**
     * Set to 1 before the first page request, then replaced by the reply's pageNo and incremented
     * when the list holds any items. After page 1 it therefore reads 2, and an offline retry in
     * getUserDropBowls uses that value.
     */
    private int currentPage;

    /**
     * Parsed drop bowls build up here across page replies. The list is cleared only when a reply
     * reports pageNo 1.
     */
    private List<RPDropBowl> dropBowlsArrayList = new ArrayList<>();

    private FlexboxLayout fl_skillsContainer;
    private int skillTabIndex;
    private boolean showSkill;
    private ImageView iv_shareCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_card_notification_details);
        initUI();
        setUpListeners();
        notificationId=getIntent().getStringExtra("notificationId");
        // Read from the "showSkillTab" extra with a default of false. Elsewhere it is used only
        // through the getter and setter at the end of the class.
        showSkill=getIntent().getBooleanExtra("showSkillTab",false);
        // The Handler is created on the main thread, so the details request runs on a later turn
        // of the main message loop, after onCreate and the current message have finished, rather
        // than inside onCreate.
        Handler handler=new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                getNotificationDetails();
            }
        });
    }

    /**
     * Binds every view by id and creates the shared helpers. It must run before setUpListeners,
     * which uses toolbar and the icon views. The title starts empty, so nothing shows until
     * setNotificationTitle picks one.
     */
    private void initUI() {
        toolbar=(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle("");
        iv_profilePicture = (ImageView)findViewById(R.id.iv_profile_picture);
        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_jobDesignation = (TextView)findViewById(R.id.tv_job);
        ll_contactContainer = (LinearLayout) findViewById(R.id.ll_contact_container);
        iv_call = (ImageView)findViewById(R.id.iv_call);
        iv_email = (ImageView)findViewById(R.id.iv_email);
        iv_message = (ImageView)findViewById(R.id.iv_message);
        iv_more = (ImageView)findViewById(R.id.iv_more);
        ll_phoneContainer = findViewById(R.id.ll_phone_container);
        tv_phoneNumber = (TextView)findViewById(R.id.tv_phone_number);
        ll_emailContainer = findViewById(R.id.ll_email_container);
        tv_email = (TextView)findViewById(R.id.tv_email);
        ll_websiteContainer = findViewById(R.id.ll_website_container);
        tv_website = (TextView)findViewById(R.id.tv_website);
        ll_activityContainer = findViewById(R.id.ll_activity_container);
        ll_activitiesContainer = (LinearLayout)findViewById(R.id.ll_activities_container);
        ll_showAll = findViewById(R.id.ll_show_all);
        ll_skillsContainer=findViewById(R.id.ll_skills_container);
        fl_skillsContainer=(FlexboxLayout) findViewById(R.id.fl_skills_container);
        ll_dropBowlContainer=findViewById(R.id.ll_drop_bowl_container);
        ll_dropBowlListContainer=(LinearLayout)findViewById(R.id.ll_drop_bowl_list_container);

        // The database helper is used by setRippleCardValues to look up the local user. The single
        // ProgressDialog is reused by showProgressDialog and dismissProgressDialog.
        databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
        progressBar = new ProgressDialog(this);
        application = (RPApplication)getApplication();
    }

    /**
     * The navigation click sets the result and then calls onBackPressed, which sets the same
     * result again and finishes. Only the call, email and message icons have cases in onClick.
     */
    private void setUpListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK,new Intent().putExtra("isRead",isRead));
                onBackPressed();
            }
        });
        iv_call.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_message.setOnClickListener(this);
        iv_more.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish so the caller receives isRead.
        setResult(Activity.RESULT_OK,new Intent().putExtra("isRead",isRead));
        this.finish();
        // Runs after finish so these animations replace the default exit transition.
        overridePendingTransition(R.anim.activity_no_animation,R.anim.right_slide_in);
    }

    /**
     * Shows a cancelable spinner and sends the notification id with request type 36. onAPIResponse
     * dismisses the dialog on success and on failure.
     */
    private void getNotificationDetails()
    {
        showProgressDialog(getString(R.string.fetching_notification_details),true);

        java.util.List<NameValuePair> urlParameters=new java.util.ArrayList<>();
        NameValuePair notificationId_ = new BasicNameValuePair("notificationId", String.valueOf(notificationId));
        urlParameters.add(notificationId_);
        Map<String, String> headers= RPUtility.getHeader(getApplicationContext());
        VolleyHelper.getInstance(getApplicationContext()).getNotificationDetails(36,urlParameters,headers,this);
    }

    @Override
    public void onAPIResponse(boolean isSuccess, java.lang.String response, int requestCode, int requestType) {
        if(isSuccess){
            try {
                switch (requestType) {
                    case 36: {
                        try {
                            // The dialog is dismissed before parsing, so it closes even if parsing
                            // throws.
                            dismissProgressDialog();
                            JSONObject JSONresponse = new JSONObject(response);
                            boolean isError = JSONresponse.optBoolean("hasError");

                            java.lang.String message = JSONresponse.optString("message");
                            if(isError){
                                RPUtility.showAlertDialog(this, getString(R.string.could_not_fetch_notification_details));
                            } else {
                                // A missing "model" or "notification" key makes getJSONObject
                                // throw. The catch below turns that into the same alert as a
                                // reported error.
                                JSONObject jsonObject=JSONresponse.getJSONObject("model");
                                if(jsonObject != null){
                                    RPNotification notification=new RPNotification(jsonObject.getJSONObject("notification"));
                                    setNotificationTitle(notification);
                                    // The user object may sit one level deeper, under
                                    // rippleUser.rippleUser. When that inner object is absent, the
                                    // outer object is used directly. lastUpdated is always read
                                    // from the outer object.
                                    JSONObject jsonObject_rippleUser=jsonObject.optJSONObject("rippleUser").optJSONObject("rippleUser");
                                    if(jsonObject_rippleUser==null){
                                        jsonObject_rippleUser=jsonObject.optJSONObject("rippleUser");
                                    }
                                    rippleUser = new RPRippleUser(jsonObject_rippleUser);
                                    rippleUser.setLastUpdated(jsonObject.optJSONObject("rippleUser").optString("lastUpdated"));
                                    rippleUser.setSynced(1);
                                    setRippleCardValues(rippleUser);
                                    // Set last, so isRead stays false if anything above throws.
                                    isRead=true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                RPUtility.showAlertDialog(this, getString(R.string.could_not_fetch_notification_details));
                            } catch (Exception ex) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // Count reply. On success, a count above zero starts paging at page 1 and zero
                    // hides the drop bowl section. When the server reports an error, the count
                    // request is posted again with no delay, and this repeats for as long as
                    // errors come back.
                    case 74: {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            boolean hasError = responseObj.optBoolean("hasError");
                            if(!hasError)
                            {
                                JSONObject modelObj = responseObj.getJSONObject("model");
                                currentPage=1;
                                this.totalItems = modelObj.optInt("count");
                                if(this.totalItems>0)
                                {
                                    getUserDropBowls(currentPage,false);
                                }
                                else
                                {
                                    ll_dropBowlContainer.setVisibility(View.GONE);
                                }
                            }
                            else {
                                getUserDropBowlsCountAsync();
                            }
                        } catch (Exception e) {
                            try
                            {
                                e.printStackTrace();
                            }
                            catch (Exception ex)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // Page reply. It shows the section, takes pageNo from the model and clears the
                    // list on page 1. Each array entry becomes a parsed RPDropBowl plus an
                    // inflated row appended to ll_dropBowlListContainer.
                    case 75: {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            boolean isError = responseObj.optBoolean("hasError");
                            String message = responseObj.optString("message");
                            if(!isError) {
                                ll_dropBowlContainer.setVisibility(View.VISIBLE);
                                JSONObject jsonObject=responseObj.getJSONObject("model");

                                JSONArray jsonArray = jsonObject.optJSONArray("dropBowls");
                                currentPage=jsonObject.optInt("pageNo");
                                if(currentPage==1)
                                {
                                    dropBowlsArrayList.clear();
                                }
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                for(int i=0; i < jsonArray.length(); i++){
                                    RPDropBowl dropBowl = new RPDropBowl(jsonArray.getJSONObject(i));
                                    dropBowlsArrayList.add(dropBowl);

                                    View vi = inflater.inflate(R.layout.list_dropbowl, null);
                                    TextView tv_dropBowlName = (TextView)vi.findViewById(R.id.tv_drop_bowl_name);
                                    TextView tv_dropbowlDescription = (TextView)vi.findViewById(R.id.tv_drop_bowl_description);
                                    ImageView ivThumbnail=(ImageView) vi.findViewById(R.id.iv_drop_bowl_pic);
                                    TextView tv_timeLeft = (TextView)vi.findViewById(R.id.tv_drop_bowl_time_left);

                                    RelativeLayout rl_timeLeftContainer =(RelativeLayout)vi.findViewById(R.id.rl_time_left_container);

                                    RelativeLayout rl_namDescriptionContainer =(RelativeLayout)vi.findViewById(R.id.rl_name_description_container);
                                    RelativeLayout rl_parentContainer =(RelativeLayout)vi.findViewById(R.id.parent_layout);

                                    tv_dropBowlName.setText(dropBowl.getDropBowlName());
                                    tv_dropbowlDescription.setText(dropBowl.getDropBowlDescription());

                                    Map<java.lang.String,java.lang.String> urlParam = new HashMap<>();
                                    String URL = dropBowl.getDropBowlImageURL();
                                    ivThumbnail.setTag(dropBowl);
                                    // Picasso loads the image asynchronously into the circular
                                    // thumbnail and shows the placeholder while loading and if
                                    // loading fails.
                                    Picasso.with(getApplicationContext())
                                            .load(URL)
                                            .transform(new CircleTransform(2, ContextCompat.getColor(getApplicationContext(), R.color.CCWhite)))
                                            .placeholder(R.drawable.thumb_image_place_holder)
                                            .error(R.drawable.thumb_image_place_holder)
                                            .into(ivThumbnail);
                                    // A null or zero expiry hides the countdown. The null check
                                    // must come first because the non-zero comparison unboxes the
                                    // value.
                                    if ((dropBowl.getExpiryDate() != null) && dropBowl.getExpiryDate()!=0) {
                                        rl_timeLeftContainer.setVisibility(View.VISIBLE);

                                        Calendar cal = Calendar.getInstance();
                                        java.util.Date currentDate = cal.getTime();

                                        cal.setTimeInMillis(dropBowl.getExpiryDate());
                                        java.util.Date expiryDate = cal.getTime();

                                        // A past expiry would give a negative gap, so it is
                                        // clamped to 0 ms.
                                        long millis = Math.max(0, expiryDate.getTime() - currentDate.getTime());

                                        // Each unit is a whole-number division of the one before
                                        // it, and only hours are reduced modulo 24. For example,
                                        // 93,600,000 ms gives 93,600 s, 1,560 min and 26 h, so day
                                        // 1 and hour 2, producing "1d 2h ".
                                        long second = (millis / 1000);
                                        long min = (second / 60);
                                        long hour = (min / 60);
                                        long day = (hour / 24);

                                        hour %= 24;

                                        String timeLeft = "";
                                        if (day > 0)
                                            timeLeft = timeLeft + "" + day + "d ";
                                        if (hour > 0)
                                            timeLeft = timeLeft + "" + hour + "h ";
                                        // Minutes appear only when days and hours are both zero,
                                        // so min is then under 60. For example, 2,700,000 ms gives
                                        // "45 mins". After expiry the time is held at 0 and
                                        // shows "0 mins".
                                        if (day == 0 && hour == 0) {
                                            timeLeft = timeLeft + "" + min + " mins";
                                        }
                                        tv_timeLeft.setText(timeLeft);
                                    }
                                    else
                                        rl_timeLeftContainer.setVisibility(View.GONE);
                                    // Rows are appended and never removed here, so each page adds
                                    // below the previous ones.
                                    ll_dropBowlListContainer.addView(vi, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                }
                                // Moves currentPage on to the next page number. This handler does
                                // not request that page itself.
                                if(dropBowlsArrayList.size() > 0){
                                    currentPage++;
                                }
                            }}
                        catch (Exception e) {
                            try
                            {
                                e.printStackTrace();
                            }
                            catch (Exception ex)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(requestType == 36){
            dismissProgressDialog();
            try {
                RPUtility.showAlertDialog(this, getString(R.string.could_not_fetch_notification_details));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * There are four independent checks on distinct ids, so at most one sets the title. A null
     * notification leaves the title unchanged.
     */
    private void setNotificationTitle(RPNotification notification) {
        if(notification!=null){
            if(notification.getRippleTypeId() == RIPPLE_USER_UPDATION) {
                toolbar.setTitle(getString(R.string.card_updated));
            }
            if(notification.getRippleTypeId() == RIPPLE_USER_CREATION){
                toolbar.setTitle(getString(R.string.your_contact_joined_ripple));
            }
            if(notification.getRippleTypeId()==RIPPLE_EXCHANGE_CARD){
                toolbar.setTitle(getString(R.string.card_exchanged));
            }
            if(notification.getRippleTypeId()==RIPPLE_ACCEPT_CARD){
                toolbar.setTitle(getString(R.string.card_accepted));
            }
        }
    }

    /**
     * When a local record exists, the parameter is reassigned to it, and every field shown below
     * comes from that record. The rippleUser field still holds the server copy, which the click
     * handlers and the drop bowl requests use.
     */
    void setRippleCardValues(RPRippleUser rippleUser){
        if(rippleUser!=null){
            //Check if user exists in rippleUser table.
            RPRippleUser actualRippleUser = databaseHelper.getRippleUser(rippleUser.getRippleUserId());
            if(actualRippleUser!=null) {
                rippleUser = actualRippleUser;
                showActivities();
                ll_contactContainer.setVisibility(View.VISIBLE);
            } else {
                ll_activityContainer.setVisibility(View.GONE);
                ll_contactContainer.setVisibility(View.GONE);
            }
            //Set Basic details
            tv_name.setText(RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " +  RPUtility.upperCaseFirst(rippleUser.getLastName()));
            tv_jobDesignation.setText(rippleUser.getJob() + "," + rippleUser.getCompany());
            // Only the first stored number is shown, formatted in international style.
            if(rippleUser.getContactNumbers() != null && rippleUser.getContactNumbers().size() > 0){
                PhoneNumberUtil phoneNumUtil = PhoneNumberUtil.getInstance();
                try{
                    // Numbers without a country code are read as region "IN". If parsing fails,
                    // the number is shown as stored, and the phone row is still shown.
                    Phonenumber.PhoneNumber phNum = phoneNumUtil.parse(rippleUser.getContactNumbers().get(0).getPhoneNumber(), "IN");
                    tv_phoneNumber.setText(phoneNumUtil.format(phNum, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                } catch (Exception e) {
                    e.printStackTrace();
                    tv_phoneNumber.setText(rippleUser.getContactNumbers().get(0).getPhoneNumber());
                }
                ll_phoneContainer.setVisibility(View.VISIBLE);
            } else {
                ll_phoneContainer.setVisibility(View.GONE);
            }
            if(rippleUser.getContactEmails()!=null && rippleUser.getContactEmails().size() > 0){
                tv_email.setText(rippleUser.getContactEmails().get(0).getEmail());
                ll_emailContainer.setVisibility(View.VISIBLE);
            } else {
                ll_emailContainer.setVisibility(View.GONE);
            }
            // The website row is hidden for null, for empty and for the literal text "null".
            if(rippleUser.getWebsite() != null && !rippleUser.getWebsite().isEmpty() && !rippleUser.getWebsite().equals("null")) {
                ll_websiteContainer.setVisibility(View.VISIBLE);
                tv_website.setText(rippleUser.getWebsite());
            } else {
                ll_websiteContainer.setVisibility(View.GONE);
            }
            //Skills
            if(rippleUser.getUserSkills() == null || rippleUser.getUserSkills().size() == 0){
                ll_skillsContainer.setVisibility(View.GONE);
            }
            else {
                ll_skillsContainer.setVisibility(View.VISIBLE);
                LayoutInflater liInflater =(LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for(RPSkill rpSkill : rippleUser.getUserSkills())
                {
                    RelativeLayout skillLayout = (RelativeLayout)liInflater.inflate(R.layout.layout_skill_item, null);
                    TextView skillTextView = (TextView)skillLayout.findViewById(R.id.tv_skill_text);
                    skillTextView.setText("  "+rpSkill.getDisplayText()+"  ");
                    fl_skillsContainer.addView(skillLayout);
                }
            }
            //Profile Picture
            Picasso.with(getApplicationContext())
                    .load(rippleUser.getProfilePicUrl())
                    .placeholder(R.drawable.profile_pic_placeholder)
                    .error(R.drawable.profile_pic_placeholder)
                    .into(iv_profilePicture);
            // Chained after the card is filled, because the count request needs rippleUser's id.
            getUserDropBowlsCountAsync();
        }
    }

    /**
     * Posts the count request to the main-thread queue. This is used both for the first request
     * and for every retry.
     */
    private void getUserDropBowlsCountAsync()
    {
        Handler getUserDropBowlsCountHandler=new Handler();
        getUserDropBowlsCountHandler.post(new Runnable() {
            @Override
            public void run() {
                getUserDropBowlsCount();
            }
        });
    }

    /**
     * When offline, it reposts itself at once, so it checks again on each main-loop turn until the
     * app is online. When online, it sends an empty searchText and the user id with request type
     * 74.
     */
    private void getUserDropBowlsCount()
    {
        try {
            if(application.isAppOnline()) {
                List<NameValuePair> urlParameters = new ArrayList<>();
                NameValuePair searchText = new BasicNameValuePair("searchText", "");
                urlParameters.add(searchText);
                NameValuePair userIdPair = new BasicNameValuePair("userId", rippleUser.getRippleUserId());
                urlParameters.add(userIdPair);

                Map<java.lang.String,java.lang.String> headers = RPUtility.getHeader(getApplicationContext());
                VolleyHelper.getInstance(getApplicationContext()).getUserDropBowlCount(74,urlParameters, headers, USER_DROP_BOWLS_COUNT_TAG,this);
            }
            else
                getUserDropBowlsCountAsync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When online, it sends pageNumber, an empty searchText and the user id with request type 75.
     * When offline, it tries again every 2000 ms using the current value of currentPage rather
     * than the pageNumber argument.
     */
    private void getUserDropBowls(int pageNumber, boolean isRetryInProgress)
    {
        if(application.isAppOnline()) {
            List<NameValuePair> urlParameters = new ArrayList<>();
            NameValuePair pageNo = new BasicNameValuePair("pageNo", String.valueOf(pageNumber));
            urlParameters.add(pageNo);
            NameValuePair searchText = new BasicNameValuePair("searchText", "");
            urlParameters.add(searchText);
            NameValuePair userIdPair = new BasicNameValuePair("userId", rippleUser.getRippleUserId());
            urlParameters.add(userIdPair);

            Map<java.lang.String,java.lang.String> headers = RPUtility.getHeader(getApplicationContext());
            VolleyHelper.getInstance(getApplicationContext()).getUserDropBowls(75,urlParameters, headers, USER_DROP_BOWLS_TAG,this);
        }
        else
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUserDropBowls(currentPage,true);
                }
            },2000);
        }
    }

    /**
     * Lists up to ACTIVITY_MAX_COUNT stored activities for the user and clears any earlier rows
     * first. The user id must be a numeric string, because it is parsed with Integer.parseInt.
     * With no activities, the whole section is hidden.
     */
    private void showActivities(){
        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
        List<RPActivity> rpActivityList = databaseHelper.getContactActivities(Integer.parseInt(rippleUser.getRippleUserId()), ACTIVITY_MAX_COUNT);
        if(rpActivityList.size() > 0){
            ll_activityContainer.setVisibility(View.VISIBLE);
            ll_activitiesContainer.removeAllViews();
            if (databaseHelper.getActivitesCount(Integer.parseInt(rippleUser.getRippleUserId())) > ACTIVITY_MAX_COUNT) {
                ll_showAll.setVisibility(View.VISIBLE);
            } else {
                ll_showAll.setVisibility(View.GONE);
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (RPActivity rpActivity : rpActivityList){
                View vi = inflater.inflate(R.layout.activity_list_row, null);
                // The shared row layout is switched to display mode: the add-activity part is
                // hidden and the activity body and border are shown.
                vi.findViewById(R.id.rl_add_activity_container).setVisibility(View.GONE);
                vi.findViewById(R.id.rl_activity_container).setVisibility(View.VISIBLE);
                vi.findViewById(R.id.rl_tab_border).setVisibility(View.VISIBLE);
                ((TextView)vi.findViewById(R.id.tv_activity_text)).setText(rpActivity.getActivityText());
                ((TextView)vi.findViewById(R.id.tv_address)).setText(rpActivity.getAddress());
                //Set the timestamp
                SimpleDateFormat formatter = new SimpleDateFormat("MMM, dd, yyyy  hh:mm a");
                Calendar calendar = Calendar.getInstance();
                // The stored timestamp is a string of epoch milliseconds. The pattern prints the
                // abbreviated month, day, year and 12-hour time with AM/PM, following the default
                // locale.
                calendar.setTimeInMillis(Long.parseLong(rpActivity.getTimeStamp()));
                ((TextView)vi.findViewById(R.id.tv_timestamp)).setText(formatter.format(calendar.getTime()));
                ll_activitiesContainer.addView(vi);
            }
        }
        else {
            ll_activityContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_call:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    return;
                }
                ArrayList<RPPhone> listPhone = rippleUser.getContactNumbers();
                if(listPhone!=null && listPhone.size()>0){
                    String phoneUri = "tel:" + listPhone.get(0).getPhoneNumber();
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
                    this.startActivity(callIntent);
                }
                break;
            case R.id.iv_email:
                java.util.ArrayList<RPEmail> listEmail = rippleUser.getContactEmails();
                if(listEmail!=null && listEmail.size()>0){
                    // The "message/rfc822" type limits the chooser to email-capable apps. An
                    // ActivityNotFoundException is caught and shown as an alert.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { listEmail.get(0).getEmail().trim() });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.choose_email_client)));
                    } catch (ActivityNotFoundException ex) {
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.no_email_clients_available));
                    }
                } else {
                    RPUtility.showAlertDialog(this, getResources().getString(R.string.no_email_specified));
                }
                break;
            case R.id.iv_message:
                listPhone = rippleUser.getContactNumbers();
                if(listPhone!=null && listPhone.size()>0){
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);     //set the action to ACTION_SENDTO
                    // The number is URI-encoded for the smsto scheme, while the call intent puts
                    // the raw number after "tel:".
                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(listPhone.get(0).getPhoneNumber())));           //set the data to a new URI with a "smsto" scheme
                    startActivity(smsIntent);                           //start SMS intent
                }
                break;
        }
    }

    /**
     * Reconfigures the single shared dialog on each call. The isCancelable flag decides whether
     * back or an outside touch can dismiss it.
     */
    private void showProgressDialog(java.lang.String message,boolean isCancelable){
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        progressBar.dismiss();
    }


    /**
     * Exposes the flag read from the "showSkillTab" extra; the setter overrides it.
     */
    public boolean isShowSkill() {
        return showSkill;
    }

    public void setShowSkill(boolean showSkill) {
        this.showSkill = showSkill;
    }
}
