/*
 * Drives a screen that lists nearby users, lets the user send, accept and exchange cards with
 * them, and shows incoming exchange requests as a swipeable card stack. Location comes from the
 * fused location API once permission and location services are available, and it is kept on the
 * application object. A polling loop asks the server how many users are near that location; when
 * the count changes, the loop fetches the first page of users and rebuilds the list adapter. Every
 * network reply arrives in onAPIResponse and is routed by the integer index passed with its
 * request, while broadcast receivers feed push-driven requests, exchanges and acceptances into the
 * same adapters. Tutorials are queued on an RPTutorial helper and replayed by a runnable every
 * three seconds while the screen is visible.
 */
package com.belrinia;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.belrinia.carousel.cardexchange.CardExchangeCarousal;
import com.belrinia.carousel.cardexchange.CardExchangeCarousalAdapter;
import com.belrinia.carousel.cardexchange.ExchangeCardListener;
import com.belrinia.contacts.activity.RPShareCardActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPGPSManager;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.exchange.adapter.RPExchangeCardAdapter;
import com.belrinia.exchange.adapter.RPExchangeCardStackAdapter;
import com.belrinia.exchange.listener.RPCardActionListener;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPLocationListener;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.services.GcmIntentService;
import com.belrinia.tutorial.RPTutViewPagerDialogFragment;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.wenchao.cardstack.CardStack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity implements every listener itself, so the adapters, broadcast receivers, card stack,
 * network helper and location client all call back into this one instance and share its fields.
 */
public class RPExchangeCardActivity extends AppCompatActivity implements APIObserver, RPLocationListener,
        View.OnClickListener, RPImageDownloader.ImageDownloadCompleteListener,
        RPTutViewPagerDialogFragment.TutorialViewPagerDismissListener, ExchangeCardListener, RPTutorialDismissListener,
        RPCardActionListener, CardStack.CardEventListener, RPExchangeCardAdapter.RippleContactOnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, RPExchangeCardAdapter.ExchangeCardListener {

    /**
     * Tag passed to cancelVolleyTask before each page request, so pending thumbnail requests are
     * dropped when a new page is fetched.
     */
    private static final String GET_THUMBNAIL_CANCEL_TAG = "thumbnail_cancel_tag";
    /**
     * The count request and the page request share this tag, so cancelling it stops either one; a
     * new search and each new page request use this to discard a stale pending request.
     */
    private final static String GET_USERS_CANCEL_TAG = "get_users_cancel_tag";
    private static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
    /**
     * Rows per server page; onAPIResponse uses it to turn the returned page number and row count
     * into the number of users loaded so far.
     */
    private final static int PAGE_SIZE = 30;
    /**
     * Carries delayed retries for location detection, tutorial start and the exchange-item
     * tutorial; onDestroy clears every pending message on it.
     */
    private final Handler handler = new Handler();
    private RelativeLayout carousalContainer;
    /**
     * Cancel icon width in the search box
     */
    private int cancelSearchWidth = 0;
    private RPTutorial rpTutorial;
    private String syncTime = null;
    private CardExchangeCarousal cardCarousal;
    private CardExchangeCarousalAdapter adapter;
    /**
     * Backing list for the nearby-users adapter; page replies append to it, and page 1 or a new
     * search clears it.
     */
    private ArrayList<RPRippleUser> rippleUsers = new ArrayList<RPRippleUser>();
    private ProgressDialog progressBar;
    private Location location;
    private RPApplication application = null;
    private RPGPSManager gpsManager = null;
    /**
     * Runs the count-polling runnable; onDestroy removes its callbacks and then sets it to null.
     */
    private Handler getUsersHandler = new Handler();
    /**
     * Created on first use and reused by showMore and showSkills, so extras put on it by an
     * earlier call remain on it.
     */
    private Intent cardDetailIntent;
    // polls the count of users around me
    private Runnable getUsersRunnable = new Runnable() {
        @Override
        public void run() {
            getUsersAroundMeCount();
        }
    };
    /**
     * User whose exchange request or card action is in flight; the -13 reply reads this user's id
     * to mark the request as sent.
     */
    private RPRippleUser rippleUser = null;
    /**
     * Lower-cased search text sent with both the count request and the page request; it stays null
     * until the user types.
     */
    private String searchString = null;
    private boolean isExchangeActive = false;
    private RPDatabaseHelper databaseHelper;
    /**
     * Sent with the count request; it is set to true when a better location arrives and to false
     * after any successful count or page reply.
     */
    private boolean updateTime = true;
    /**
     * Time the screen was built, in epoch milliseconds, sent unchanged with every count request.
     */
    private long startTime;
    private BroadcastReceiver rpExchangeRequestBroadcastReceiver = null;
    private BroadcastReceiver rpCardExchangeBroadcastReceiver = null;
    private BroadcastReceiver rpCardAcceptedBroadcastReceiver = null;
    private boolean isTutorialsCompleted = false;
    private boolean isSafeToShowTutorial = false;
    private int currentTutorialID = 0;
    private BroadcastReceiver network_receiver;
    /**
     * Holds the default card-exchange ON interval
     */
    private static final int DEFAULT_ON_INTERVAL = 15;
    /**
     * Shown while location permission or location services are unavailable
     */
    private RelativeLayout rl_locationMsg;
    /**
     * Shows how long the card stays ON
     */
    private TextView tv_cardOnMessage;
    /**
     * search bar in the toolbar
     */
    private LinearLayout ll_searchContainer;
    /**
     * This text field holds the 'search' data entered by user
     */
    private EditText et_search;
    private LinearLayout ll_nodata;
    private CardView cv_shareCard;
    private RelativeLayout rl_bottomContent;
    private RelativeLayout rl_nearbyCardsHeader;
    private RelativeLayout rl_noCardsFoundView;
    /**
     * ripple users around me count
     */
    private int totalItems;
    private RPTutViewPagerDialogFragment rpTutViewPagerDialogFragment;
    /**
     * Sent as the interval parameter of the count request and substituted for the :duration token
     * in the card-ON message.
     */
    private int interval = 15;
    private Handler tutorialHandler;
    private int connectivityErrorCount = 0;
    /**
     * Latest count from the server; totalItems takes this value only when the count differs from
     * totalItems or is zero or below.
     */
    private int count;
    private RecyclerView rv_rippleCards;
    private RPExchangeCardAdapter exchangeCardAdapter;
    /**
     * True when a card leaves the stack through a button rather than a swipe; discarded() sends a
     * request only in that case and then resets the flag.
     */
    private boolean onButtonPress;
    /**
     * Current page of the users around me list
     */
    private int currentPage = 1;
    /**
     * Built only after location permission and location services are available, so onStart and
     * onStop check it for null.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Milliseconds per second
     */
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Update interval in seconds, i.e., 60 seconds or 1 minute
     */
    public static final int UPDATE_INTERVAL_IN_SECONDS = 60;
    /**
     * Update interval in milliseconds, i.e., 60 seconds or 1 minute
     */
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    /**
     * A fast interval ceiling, since we can't control how quickly other apps
     * will receive GPS updates, limit it to this
     * <p>
     * Currently set to half a minute
     */
    private static final int FASTEST_INTERVAL_IN_SECONDS = 30;
    /**
     * Fastest interval in milliseconds, i.e., 30 seconds
     */
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    private LinearLayoutManager rippleCardlayoutManager;
    private RPExchangeCardStackAdapter mCardAdapter;
    private CardStack mCardStack;
    private Toolbar toolbar;
    private RelativeLayout rl_titleContainer, rl_actionContainer, rlNoUserFound;
    private boolean isRippleCardMore=false;
    /**
     * Request code used when starting the share-card screen for a result.
     */
    private final static int CARD_SHARE_ACTIVITY_CODE = 3333;


    //dialog types
    private static final int DIALOG_TYPE_REQUEST_SENT = 1;
    private static final int DIALOG_TYPE_Accept = 2;
    private static final int DIALOG_TYPE_Exchange = 3;
    private static final int DIALOG_TYPE_TOAST = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rpexchange_card);

        // initUI must run before setUpListeners, because the listeners attach to views that initUI
        // looks up.
        try {
            initUI();
            setUpListeners();
            startLocationDetection();



            // The tutorial helper is created before tutorialRunnable is first posted three seconds
            // later, because that runnable calls into it.
            rpTutorial = new RPTutorial(this);
            rpTutorial.scrollToPosition(null);
            rpTutorial.screenVisible(true);
            tutorialHandler = new android.os.Handler();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
            if (rippleCardlayoutManager == null) {
                rippleCardlayoutManager = new LinearLayoutManager(getApplicationContext());
                rv_rippleCards.setLayoutManager(rippleCardlayoutManager);
            }
            // When a location is already known, a spinner is shown at once; a page reply or one of
            // the failure paths dismisses it.
            if (application.getLocation() != null) {
                location = application.getLocation();
                showProgressDialog(getResources().getString(R.string.finding_users_around_you), false);
            }
            pingFCMServer();
            // Starts the count-polling loop; onAPIResponse decides whether each reply re-posts it.
            getUsersHandler.post(getUsersRunnable);
            showOfflineText(!application.isAppOnline());
            showTutorialonExchangeItem();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This call sits outside the try block, so the screen is tracked even if the setup above
        // threw.
        GoogleAnalyticsHelper.trackScreens(RPExchangeCardActivity.this, "Exchange Card Screen");

        // The card-stack adapter holds incoming exchange requests; this activity is both the
        // adapter's action listener and the stack's swipe listener.
        mCardAdapter = new RPExchangeCardStackAdapter(getApplicationContext());
        mCardAdapter.setCardActionListener(RPExchangeCardActivity.this);
        mCardStack.setAdapter(mCardAdapter);
        mCardStack.setListener(this);

        // Keeps the tutorial anchored to a real row: the anchor is cleared while the list moves
        // and set to the first fully visible row when the list settles.
        rv_rippleCards.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        rpTutorial.dynamicView = null;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        rpTutorial.dynamicView = null;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // The lookup returns null when no row is fully visible, for example on an
                        // empty list, and then the anchor is left unchanged.
                        if (rv_rippleCards != null &&
                                rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()) != null)
                            rpTutorial.dynamicView =
                                    rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

        });

    }


    @Override
    public void onStart() {
        super.onStart();
        // The client is null until startLocationDetection builds it, and in that case the first
        // connect happens there instead.
        if (mGoogleApiClient != null){
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle("");
        rl_titleContainer = (RelativeLayout) toolbar.findViewById(R.id.rl_title_container);
        ll_searchContainer = (LinearLayout) toolbar.findViewById(R.id.ll_search_container);
        et_search = (EditText) toolbar.findViewById(R.id.et_search);

        tv_cardOnMessage = (TextView) findViewById(R.id.tv_card_on_msg);
        rl_locationMsg = (RelativeLayout) findViewById(R.id.rl_location_msg);
        ll_nodata = (LinearLayout) findViewById(R.id.ll_nodata);
        rlNoUserFound = (RelativeLayout) findViewById(R.id.rl_no_users_found);
        // The application object holds the shared location, the online state and a second progress
        // dialog used throughout this screen.
        application = (RPApplication) getApplication();
        carousalContainer = (RelativeLayout) findViewById(R.id.rl_carousal_container);
        startTime = Calendar.getInstance().getTimeInMillis();
        rv_rippleCards = (RecyclerView) findViewById(R.id.rv_ripple_cards);
        databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
        progressBar = new ProgressDialog(this);


        // The message resource must contain the :duration token; with interval 15 the token
        // becomes 15.
        String cardOnMessage = getResources().getString(R.string.card_ON_message);
        cardOnMessage = cardOnMessage.replace(":duration", String.valueOf(interval));
        tv_cardOnMessage.setText(cardOnMessage);

        cv_shareCard = (CardView) findViewById(R.id.cv_share_card);
        rl_bottomContent = (RelativeLayout) findViewById(R.id.rl_bottom_content);
        rl_nearbyCardsHeader = (RelativeLayout) findViewById(R.id.rl_nearby_cards);
        rl_noCardsFoundView = (RelativeLayout) findViewById(R.id.rl_no_cards_found_view);
        rl_actionContainer = (RelativeLayout) findViewById(R.id.rl_action_container);
        // The stack inflates layout_swipe_card_request for each card and offsets stacked cards by
        // a margin of 20.
        mCardStack = (CardStack) findViewById(R.id.cs_container);
        mCardStack.setContentResource(R.layout.layout_swipe_card_request);
        mCardStack.setStackMargin(20);
    }

    private void setUpListeners() {
        cv_shareCard.setOnClickListener(this);

        findViewById(R.id.cv_share_card_big).setOnClickListener(this);

        // The up button first closes an open search bar and clears its text, and it leaves the
        // screen only when no search bar is shown.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ll_searchContainer.getVisibility() == View.VISIBLE) {
                    hideSearchBar();
                    if (!et_search.getText().toString().isEmpty())
                        et_search.setText("");
                } else {
                    onBackPressed();
                }
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                searchString = s.toString().toLowerCase();
                // Any deletion or any non-empty text restarts the search: the pending request is
                // cancelled, the list is emptied and totalItems is reset to 0, so the next
                // positive count differs from it and triggers a fresh page-1 fetch.
                if ((before > 0) || (s.toString().length() > 0)) {
                    cancelTask(GET_USERS_CANCEL_TAG);
                    rippleUsers.clear();
                    if (exchangeCardAdapter != null) {
                        exchangeCardAdapter.notifyDataSetChanged();
                    }
                    totalItems = 0;
                    getUsersAroundMeCount();
                }

                // The first width seen is kept as the full width of the box.
                if (searchBoxWidth == 0) {
                    searchBoxWidth = et_search.getWidth();
                }

                int searchW = et_search.getWidth();
                // When the text is cleared and the box is narrower than its full width, the box is
                // animated back over 300 ms by cancelSearchWidth.
                if (s.toString().length() > 0 && searchBoxWidth == searchW) {

                } else if (before > 0 && s.toString().length() == 0 && searchBoxWidth > searchW) {
                    RPUtility.animateViewWidth(et_search, cancelSearchWidth + searchW, 300);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Hides the soft keyboard whenever the search field loses focus.
        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    RPUtility.hideSoftKeyboard(getApplicationContext(), et_search);
                }
            }
        });

        // The offline banner follows the app's own network-change broadcast; a missing IS_ONLINE
        // extra counts as offline.
        IntentFilter filter = new IntentFilter("com.ripple.NETWORK_CHANGE");
        if (network_receiver == null) {
            network_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isOnline = false;
                    if (intent.hasExtra("IS_ONLINE"))
                        isOnline = intent.getBooleanExtra("IS_ONLINE", isOnline);
                    showOfflineText(!isOnline);
                }
            };
        }
        registerReceiver(network_receiver, filter);

        // Builds a user from the push extras and adds that user to the incoming-request stack.
        rpExchangeRequestBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RPRippleUser rpRippleUser = new RPRippleUser();
                rpRippleUser.setRippleUserId(intent.getStringExtra("userId"));
                rpRippleUser.setFirstName(intent.getStringExtra("firstName"));
                rpRippleUser.setLastName(intent.getStringExtra("lastName"));
                rpRippleUser.setJob(intent.getStringExtra("job"));
                rpRippleUser.setCompany(intent.getStringExtra("company"));
                rpRippleUser.setProfilePicUrl(intent.getStringExtra("profilePictureURL"));
                receivedExchangeRequest(rpRippleUser);

            }
        };

        // The exchange broadcast carries the user as a JSON string; a parse failure is logged and
        // the broadcast is ignored.
        rpCardExchangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("rippleUser"));
                    RPRippleUser rpRippleUser = new RPRippleUser(jsonObject);
                    exchangeCard(rpRippleUser.getRippleUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Accept broadcasts update the user's list row and pass false for isExchanged, because the
        // broadcast carries no such flag.
        rpCardAcceptedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RPRippleUser rpRippleUser = new RPRippleUser();
                rpRippleUser.setRippleUserId(intent.getStringExtra("userId"));
                rpRippleUser.setFirstName(intent.getStringExtra("firstName"));
                rpRippleUser.setLastName(intent.getStringExtra("lastName"));
                rpRippleUser.setJob(intent.getStringExtra("job"));
                rpRippleUser.setCompany(intent.getStringExtra("company"));
                rpRippleUser.setProfilePicUrl(intent.getStringExtra("profilePictureURL"));
                acceptCard(rpRippleUser.getRippleUserId(), false);

            }
        };

        // All three receivers are unregistered in onDestroy; a registration failure is only
        // logged.
        try {
            registerReceiver(rpExchangeRequestBroadcastReceiver, new IntentFilter("RIPPLE_EXCHANGE_REQUEST_BROADCAST"));
            registerReceiver(rpCardExchangeBroadcastReceiver, new IntentFilter("RIPPLE_EXCHANGE_CARD_BROADCAST"));
            registerReceiver(rpCardAcceptedBroadcastReceiver, new IntentFilter("RIPPLE_ACCEPT_CARD_BROADCAST"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        if (bitmap != null) {
            RPRippleUser user = (RPRippleUser) tag;
            for (int i = 0; i < rippleUsers.size(); i++) {
                RPRippleUser rpUser = rippleUsers.get(i);
                if (rpUser.getRippleUserId() != null &&
                        rpUser.getRippleUserId().equals(user.getRippleUserId())) {
                }

            }

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Both share cards open the share screen for a result with the same request code.
            case R.id.cv_share_card_big: {
                Intent intent = new Intent(RPExchangeCardActivity.this, RPShareCardActivity.class);
                startActivityForResult(intent, CARD_SHARE_ACTIVITY_CODE);
                overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
                break;
            }
            case R.id.cv_share_card: {
                Intent intent = new Intent(RPExchangeCardActivity.this, RPShareCardActivity.class);
                startActivityForResult(intent, CARD_SHARE_ACTIVITY_CODE);
                overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
                break;
            }
            // The tapped row's user travels as the view tag. A user who has already sent us a
            // request gets a direct exchange with index -15; any other user is sent a new request
            // with index -13.
            case R.id.imageButton_exchange_card: {
                if (v.getTag() instanceof RPRippleUser) {
                    rippleUser = (RPRippleUser) v.getTag();
                    if (application.isOnline()) {
                        if (!rippleUser.getIsReceivedCardExchangeRequest()) {
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair("rippleUserId", rippleUser.getRippleUserId()));
                            nameValuePairs.add(new BasicNameValuePair("dropBowlId", ""));

                            Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                            VolleyHelper.getInstance(getApplicationContext()).sendExchangeRequest(-13, nameValuePairs, header, this);
                        } else {
                            // This spinner belongs to the application object, and the finally
                            // block of the -15 reply closes it.
                            application.showProgressDialog(this, getString(R.string.saving_ripple_card_sent), Boolean.valueOf(false));
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId()));

                            Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                            VolleyHelper.getInstance(getApplicationContext()).exchangeCard(-15, nameValuePairs, header, this);
                        }
                    } else {
                        RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
                    }
                }

                break;
            }

            // Accepting a card sends the sender's id with index -14; the reply stores the returned
            // user and updates the row.
            case R.id.imageButton_add_card: {
                if (application.isOnline()) {
                    if (v.getTag() instanceof RPRippleUser) {
                        rippleUser = (RPRippleUser) v.getTag();
                        List<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("senderUserId", rippleUser.getRippleUserId()));

                        Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                        VolleyHelper.getInstance(getApplicationContext()).acceptCard(-14, nameValuePairs, header, this);
                    }
                } else {
                    RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
                }
                break;
            }
        }
    }


    /**
     * Requests the location permission, or connects the Google API client once
     * location services are enabled; otherwise retries after 3 seconds.
     */
    private void startLocationDetection() {

        if (ActivityCompat.checkSelfPermission(RPExchangeCardActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult, which calls back here once
            // the permission is granted.
            ActivityCompat.requestPermissions(RPExchangeCardActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            rl_locationMsg.setVisibility(View.VISIBLE);
        } else {
            // A new client is built on every successful pass, including the retries that follow a
            // suspension or a failure.
            if (RPUtility.isLocationServicesEnabled(getApplicationContext())) {
                rl_locationMsg.setVisibility(View.GONE);
                mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                mGoogleApiClient.connect();
            } else {
                // Retries every 3 seconds through the shared handler until location services are
                // on or onDestroy clears the handler.
                rl_locationMsg.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLocationDetection();
                    }
                }, 3000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant restarts detection; on a denial the location message stays visible and
        // nothing retries.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationDetection();
        }
    }

    @Override
    public void onLocationCallback(Location location) {
        // A location replaces the stored one only when RPUtility judges it better; it then also
        // enables search and marks the next count request with updateTime true.
        if (RPUtility.isBetterLocation(location, application.getLocation())) {
            application.setLocation(location);
            this.location = location;
            if (et_search != null)
                et_search.setEnabled(true);
            updateTime = true;
        }
    }

    /**
     * Sends one count request with index 68 for the stored location, search text, start time and
     * interval. Without a connection or a location it re-posts the polling runnable at once, so
     * the loop keeps checking until both are available.
     */
    private void getUsersAroundMeCount() {
        try {
            if (application.isOnline() && application.getLocation() != null) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("latitude", RPUtility
                        .convertToUTF8(String.valueOf((application.getLocation().getLatitude())))));
                nameValuePairs.add(new BasicNameValuePair("longitude", RPUtility
                        .convertToUTF8(String.valueOf((application.getLocation().getLongitude())))));
                nameValuePairs.add(new BasicNameValuePair("searchString", searchString));
                nameValuePairs.add(new BasicNameValuePair("updateTime", Boolean.toString(updateTime)));
                nameValuePairs.add(new BasicNameValuePair("startTime", Long.toString(startTime)));
                nameValuePairs.add(new BasicNameValuePair("interval", Long.toString(interval)));

                Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                VolleyHelper.getInstance(getApplicationContext()).getUsersAroundMeCount(68, nameValuePairs, header, GET_USERS_CANCEL_TAG, this);
            } else {
                getUsersHandler.post(getUsersRunnable);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            dismissProgressDialog();
            getUsersHandler.post(getUsersRunnable);
        }
    }

    /**
     * Fetches one page of users for the current search text with index -11, first cancelling
     * pending thumbnail and user requests so that an older pending request is dropped; when
     * offline, the method only closes the spinner.
     */
    private void                                                    getUsersAroundMe(final Integer pageNo) {
        try {
            if (application.isOnline()) {
                VolleyHelper.getInstance(getApplicationContext()).cancelVolleyTask(GET_THUMBNAIL_CANCEL_TAG);
                VolleyHelper.getInstance(getApplicationContext()).cancelVolleyTask(GET_USERS_CANCEL_TAG);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("searchString", searchString));
                nameValuePairs.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo)));
                Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                VolleyHelper.getInstance(getApplicationContext()).getUsersAroundMe(-11, nameValuePairs, header, GET_USERS_CANCEL_TAG, this);
            } else {
                dismissProgressDialog();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            dismissProgressDialog();
        }
    }

    /**
     * Single reply handler for every request started here. apiIndex tells which request a reply
     * answers, and each case parses the JSON body and treats a true hasError as failure.
     */
    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
        RPUtility.CCDisplayLog("Response: " + response);

        switch (apiIndex) {
            // -11: a page of nearby users.
            case -11:
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    if (error) {
                        dismissProgressDialog();
                        return;
                    }

                    updateTime = false;

                    JSONObject obj = json.getJSONObject("model");

                    if (obj.has("rippleUsers")) {
                        JSONArray jsonArray = obj.optJSONArray("rippleUsers");

                        ArrayList<RPRippleUser> users = new ArrayList<RPRippleUser>();
                        RPRippleUser rpRippleUser;
                        String searchTxt = obj.optString("searchText");
                        // newCount is the number of users loaded once this page is added; page 2
                        // with 12 rows gives (2 - 1) * 30 + 12 = 42.
                        currentPage = obj.optInt("pageNo");
                        int newCount = (((currentPage - 1) * PAGE_SIZE) + jsonArray.length());



                        // Page 1 replaces everything: the carousel and list are emptied and the
                        // adapter is dropped, so the adapter is rebuilt below.
                        if (currentPage == 1) {
                            carousalContainer.removeAllViews();
                            rippleUsers.clear();
                            exchangeCardAdapter = null;

                        }



                        // The page is applied only when it is empty, when there is no adapter yet
                        // (always the case on page 1), or when it grows the list without passing
                        // totalItems. With 30 rows shown and totalItems 42, the 42 above is
                        // applied; a repeat of a page already shown leaves the switch.
                        if (newCount == 0 || exchangeCardAdapter == null || (newCount > exchangeCardAdapter.getItemCount() && newCount <= totalItems)) {

                        } else {
                            break;
                        }

                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                rpRippleUser = new RPRippleUser(jsonArray.getJSONObject(i));


                                // Marks whether each user already exists as a local contact; this
                                // requires the user id to parse as an integer.
                                rpRippleUser.setIsContactPresentLocally(databaseHelper.checkContactRippleUser(Integer.parseInt(rpRippleUser.getRippleUserId())));

                                rippleUsers.add(rpRippleUser);
                            }
                            if (this.currentPage == 1) {
                                if (newCount != 0) {
                                    // An empty first page creates no adapter, so
                                    // exchangeCardAdapter stays null for the later cases that
                                    // check it.
                                    exchangeCardAdapter = new RPExchangeCardAdapter(getApplicationContext(), rippleUsers);
                                    exchangeCardAdapter.setExchangeCardListener(this);
                                    rv_rippleCards.setAdapter(exchangeCardAdapter);
                                    exchangeCardAdapter.notifyDataSetChanged();
                                }
                            } else {
                                int curSize = exchangeCardAdapter.getItemCount();
                                exchangeCardAdapter.notifyItemRangeInserted(curSize, jsonArray.length() - 1);
                                exchangeCardAdapter.notifyDataSetChanged();
                            }
                            dismissProgressDialog();
                        }


                        if (rippleUsers != null && rippleUsers.size() > 0) {

                        }
                    }
                } catch (Exception ex) {
                    dismissProgressDialog();
                    ex.printStackTrace();
                }
                break;
            // 68: the count of nearby users drives polling. An error or an unchanged count
            // re-posts the poll; a new positive count fetches page 1; zero shows the no-cards view
            // and keeps polling.
            case 68:
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    if (error) {
                        getUsersHandler.post(getUsersRunnable);
                        break;
                    }

                    updateTime = false;

                    JSONObject obj = json.getJSONObject("model");

                    count = (obj.optInt("count"));
                    if (count > 0) {
                        if (count == totalItems) {
                            getUsersHandler.post(getUsersRunnable);
                        } else {
                            totalItems = count;
                            // The poll is not re-posted on this path; the page request follows
                            // instead.
                            getUsersAroundMe(1);
                            rl_bottomContent.setVisibility(View.GONE);
                            rl_nearbyCardsHeader.setVisibility(View.VISIBLE);
                            rl_noCardsFoundView.setVisibility(View.GONE);
                        }
                    } else {
                        totalItems = count;
                        dismissProgressDialog();
                        rl_bottomContent.setVisibility(View.GONE);
                        rl_nearbyCardsHeader.setVisibility(View.GONE);
                        rl_noCardsFoundView.setVisibility(View.VISIBLE);
                        // The no-data tutorial is registered again each time a count of zero or
                        // below arrives.
                        showTutorialforNoData();
                        getUsersHandler.post(getUsersRunnable);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dismissProgressDialog();
                    if (getUsersHandler != null) {
                        getUsersHandler.post(getUsersRunnable);
                    }
                }
                break;
            // -13: reply to an exchange request; on success, the row for rippleUser is marked as
            // requested.
            case -13:
                dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    if (!error) {
                        exchangeCardAdapter.cardExchangeRequestSent(rippleUser.getRippleUserId());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
                }
                break;
            // -15: reply to an exchange; the returned user is saved as a present contact with its
            // pending-request flag cleared, and then the user's row is updated.
            case -15:
                try {
                    dismissProgressDialog();
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String message = json.optString("message");
                    if (!error) {
                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {
                            JSONObject jsonObj = obj.optJSONObject("rippleUser");
                            if (jsonObj != null) {
                                RPRippleUser rippleUser = new RPRippleUser(jsonObj);
                                rippleUser.setIsReceivedCardExchangeRequest(false);
                                rippleUser.setIsContactPresent(true);
                                databaseHelper.addContactRippleUser(rippleUser);
                                exchangeCard(rippleUser.getRippleUserId());
                            }

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
                } finally {
                    // Closes the application-level spinner opened by the exchange-button path,
                    // whatever the outcome.
                    application.dismissProgressDialog();
                }
                break;
            // -14: reply to an accept; isExchanged is read from the top level of the response, not
            // from model, before the row is updated.
            case -14:
                try {
                    dismissProgressDialog();
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String message = json.optString("message");
                    if (!error) {
                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {
                            JSONObject jsonObj = obj.optJSONObject("rippleUser");
                            boolean isExchanged = json.optBoolean("isExchanged");
                            if (jsonObj != null) {
                                RPRippleUser rippleUser = new RPRippleUser(jsonObj);
                                databaseHelper.addContactRippleUser(rippleUser);
                                acceptCard(rippleUser.getRippleUserId(), isExchanged);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RPUtility.DisplayRippleToastMessage(getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
                }
                break;

            // -17: contact sync. The stored sync time is written first; then each returned user
            // either updates an existing contact or is added both as a contact and to the user
            // list.
            case -17:
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    if (!error) {
                        RPUtility.setServerSyncTime(getApplicationContext(), syncTime);
                        JSONObject obj = json.getJSONObject("model");
                        if (obj.has("contactsInRipple")) {
                            JSONArray jsonArray = obj.optJSONArray("contactsInRipple");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.has("rippleUser")) {
                                    JSONObject ripple = jsonObj.optJSONObject("rippleUser");
                                    if (ripple != null) {
                                        RPRippleUser contactDetails = new RPRippleUser(ripple);
                                        databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
                                        if (databaseHelper.checkContactRippleUser(Integer.parseInt(contactDetails.getRippleUserId()))) {
                                            databaseHelper.updateContactRippleUser(contactDetails);
                                        } else {
                                            databaseHelper.addContactRippleUser(contactDetails);
                                            databaseHelper.addToRippleUsersList(contactDetails);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Pushes a request onto the swipe stack, shows the stack and its buttons in place of the
     * bottom content, and flags the user's row if the list adapter exists.
     */
    private final void  receivedExchangeRequest(RPRippleUser rpRippleUser) {
        mCardAdapter.add(rpRippleUser);
        rl_actionContainer.setVisibility(View.VISIBLE);
        mCardStack.setVisibility(View.VISIBLE);
        rl_bottomContent.setVisibility(View.GONE);
        if (exchangeCardAdapter != null) {
            exchangeCardAdapter.receivedExchangeRequest(rpRippleUser.getRippleUserId());
        }
    }


    /**
     * This helper and exchangeCard below touch only the list adapter, and both do nothing before
     * the first non-empty page has built it.
     */
    private final void acceptCard(String rippleUserId, boolean isExchanged) {
        if (exchangeCardAdapter != null) {
            exchangeCardAdapter.addedCard(rippleUserId, isExchanged);
        }
    }

    private final void exchangeCard(String rippleUserId) {
        if (exchangeCardAdapter != null) {
            exchangeCardAdapter.exchangedCard(rippleUserId);
        }
    }


    /**
     * Appends a key for a user whose lastUpdated value differs: r: plus the user id when the id is
     * set, otherwise p: plus the object id, for example r:42.
     */
    private void compareAndAddToUpdateList(ArrayList<String> newListUpdatedContacts, RPRippleUser userOld,
                                           RPRippleUser userNew) {
        if (!userOld.getLastUpdated().equals(userNew.getLastUpdated())) {
            newListUpdatedContacts.add(userOld.getRippleUserId() != null ? "r:" + userOld.getRippleUserId() : "p:"
                    + userOld.getObjectID());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            GcmIntentService.isAppActive = true;
            isExchangeActive = true;
            isSafeToShowTutorial = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tutorialHandler == null) {
            tutorialHandler = new Handler();
        }
        // Removing the callback before posting keeps a single tutorial chain, even when onCreate
        // has already queued one.
        tutorialHandler.removeCallbacks(tutorialRunnable);
        if (rpTutorial != null) {
            rpTutorial.screenVisible(true);
        }
        tutorialHandler.postDelayed(tutorialRunnable, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        isExchangeActive = false;
        isSafeToShowTutorial = false;

        // Dismisses any tutorial pager that is showing and stops the tutorial chain while the
        // screen is hidden.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TUT");

        if (fragment != null) {
            ((RPTutViewPagerDialogFragment) fragment).dismiss();
        }
        if (rpTutViewPagerDialogFragment != null) {
            rpTutViewPagerDialogFragment = null;
        }
        if (tutorialHandler != null && tutorialRunnable != null) {
            rpTutorial.screenVisible(false);
            tutorialHandler.removeCallbacks(tutorialRunnable);
            Log.e("Excange card", "stopped");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // network_receiver is unregistered outside the try block, and the other three receivers
        // inside it.
        unregisterReceiver(network_receiver);
        Map<String, String> headers = RPUtility.getHeader(getApplicationContext());
        if (rpTutViewPagerDialogFragment != null) {
            RPTutViewPagerDialogFragment fragment = (RPTutViewPagerDialogFragment) getSupportFragmentManager().findFragmentByTag("TUT");

            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }

            rpTutViewPagerDialogFragment = null;
        }
        if (handler != null) {
            // Drops pending location, tutorial and exchange-item retries so they do not run after
            // the screen is destroyed.
            handler.removeCallbacksAndMessages(null);
        }

        try {
            unregisterReceiver(rpExchangeRequestBroadcastReceiver);
            unregisterReceiver(rpCardExchangeBroadcastReceiver);
            unregisterReceiver(rpCardAcceptedBroadcastReceiver);
            if (getUsersHandler != null && getUsersRunnable != null) {
                getUsersHandler.removeCallbacks(getUsersRunnable);
                getUsersHandler = null;
                getUsersRunnable = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(tutorialHandler != null && tutorialRunnable != null){
            rpTutorial.screenVisible(false);
            tutorialHandler.removeCallbacks(tutorialRunnable);
            Log.e("Excange card", "stopped");
        }
    }

    private void cancelTask(String cancelTag) {
        VolleyHelper.getInstance(getApplicationContext()).cancelVolleyTask(cancelTag);
    }

    /**
     * When the exchange tutorial is not marked completed, reads the saved tutorial id after 3
     * seconds and tries to show the pager.
     */
    private void initializeTutorials() {
        isTutorialsCompleted = RPUtility.isTutorialCompleted(getApplicationContext(), "RPTUTO_EXCHANGE_CARD");

        if (!isTutorialsCompleted) {
            RPUtility.CCDisplayLog("Tutorials are not completed in RPExchangeCardActivity!");

            handler.postDelayed(new Runnable() {
                public void run() {
                    RPUtility.CCDisplayLog("Tutorials will start in a second.");
                    currentTutorialID = RPUtility.getCurrentTutorialID(getApplicationContext(),
                            "RPTUTO_EXCHANGE_CARD_TUT_ID");
                    showTutorials(currentTutorialID);
                }
            }, 3000);
        }
    }

    private void showTutorials(int currentId) {

        // The pager is shown only while isSafeToShowTutorial is true, and it replaces any existing
        // fragment tagged TUT.
        if (isSafeToShowTutorial) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TUT");

            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            if (rpTutViewPagerDialogFragment == null) {
                rpTutViewPagerDialogFragment = new RPTutViewPagerDialogFragment();
            }
            rpTutViewPagerDialogFragment.initialize(this);
            rpTutViewPagerDialogFragment.show(getSupportFragmentManager(), "TUT");
        }
    }

    @Override
    public void onTutorialViewPagerDismissed(int pageNumber) {
        // Saves currentTutorialID under the exchange tutorial keys when the pager is closed.
        RPUtility.setCurrentTutorialID(getApplicationContext(), "RPTUTO_EXCHANGE_CARD",
                "RPTUTO_EXCHANGE_CARD_TUT_ID", currentTutorialID, true);
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onShow() {

    }

    /**
     * Opens the details screen for the given user through the shared intent.
     */
    @Override
    public void showMore(RPRippleUser rippleUser) {
        if (cardDetailIntent == null) {
            cardDetailIntent = new Intent(this, RPRippleCardDetailsActivity.class);
        }
        cardDetailIntent.putExtra("rippleUser", rippleUser);
        startActivity(cardDetailIntent);
        overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    @Override
    public void onContactClick(RPRippleUser rpRippleUser) {
        showMore(rpRippleUser);
    }

    /**
     * Sends the same request as the exchange-button path, but with this activity's own spinner,
     * which the -13 reply closes.
     */
    @Override
    public void sendExchangeRequest(RPRippleUser tag) {
        rippleUser = tag;
        showProgressDialog(getResources().getString(R.string.send_exchange_request), false);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("rippleUserId", rippleUser.getRippleUserId()));
        nameValuePairs.add(new BasicNameValuePair("dropBowlId", ""));

        Map<String, String> header = RPUtility.getHeader(getApplicationContext());
        VolleyHelper.getInstance(getApplicationContext()).sendExchangeRequest(-13, nameValuePairs, header, this);
    }

    @Override
    public void showSkills(RPRippleUser rpRippleUser) {
        if (cardDetailIntent == null) {
            cardDetailIntent = new Intent(this, RPRippleCardDetailsActivity.class);
        }
        cardDetailIntent.putExtra("rippleUser", rpRippleUser);
        cardDetailIntent.putExtra("showSkillTab", true);
        startActivity(cardDetailIntent);
        overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    /**
     * When offline, an alert dialog is shown instead of a toast and no request is sent.
     */
    @Override
    public void acceptCard(RPRippleUser rpRippleUser) {
        if (application.isOnline()) {

            showProgressDialog(getString(R.string.saving_ripple_card), false);

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId()));

            Map<String, String> header = RPUtility.getHeader(this);
            VolleyHelper.getInstance(this).acceptCard(-14, nameValuePairs, header, this);
        } else {
            RPUtility.showAlertDialog(this, application.getString(R.string.connectivity_error_try_again_later));
        }
    }

    /**
     * Sends the exchange without an online check; the -15 reply closes this spinner.
     */
    @Override
    public void exchangeCard(RPRippleUser rpRippleUser) {
        showProgressDialog(getString(R.string.saving_ripple_card_sent), false);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId()));

        Map<String, String> header = RPUtility.getHeader(this);
        VolleyHelper.getInstance(this).exchangeCard(-15, nameValuePairs, header, this);
    }

    /**
     * Buttons discard the top card in a fixed direction: 0 for dismiss and accept, 3 for exchange.
     * discarded() reads that direction and onButtonPress to decide which request, if any, to send.
     */
    @Override
    public void dismissRequest(RPRippleUser rpRippleUser) {
        onButtonPress = false;
        mCardStack.discardTop(0);
    }

    @Override
    public void exchangeTopCard(RPRippleUser rpRippleUser) {
        onButtonPress = true;
        mCardStack.discardTop(3);
    }

    @Override
    public void acceptTopCard(RPRippleUser rpRippleUser) {
        onButtonPress = true;
        mCardStack.discardTop(0);
    }

    /**
     * Reuses one dialog instance, so a new message replaces the old one while the dialog is
     * showing.
     */
    private void showProgressDialog(String string, boolean isCancelable) {
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(string);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    /**
     * Also makes the carousel container visible, so every path that closes the spinner reveals it.
     */
    private void dismissProgressDialog() {
        progressBar.dismiss();
        carousalContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the details screen with the list's own copy of each user whose id matches the given
     * user.
     */
    @Override
    public void viewProfile(RPRippleUser rpRippleUser) {
        for (RPRippleUser rippleUser : rippleUsers) {
            if (rippleUser.getRippleUserId().equals(rpRippleUser.getRippleUserId())) {
                Intent cardDetailIntent = new Intent(this, RPRippleCardDetailsActivity.class);
                cardDetailIntent.putExtra("rippleUser", rippleUser);
                startActivity(cardDetailIntent);
                overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
            }
        }
    }

    /**
     * Orders users by first name using case-sensitive String comparison; a null first name on the
     * left side throws.
     */
    private class SortUsers implements Comparator<RPRippleUser> {
        @Override
        public int compare(RPRippleUser lhs, RPRippleUser rhs) {
            return lhs.getFirstName().compareTo(rhs.getFirstName());
        }
    }

    /**
     * true shows the offline banner and false hides it.
     */
    private void showOfflineText(boolean yes) {
        findViewById(R.id.offline_view).setVisibility(yes ? View.VISIBLE : View.GONE);
    }

    private void hideSearchBar() {
        ll_searchContainer.setVisibility(View.GONE);
    }

    private void showSearchBar() {
    }

    /**
     * Schedules one count request 3 seconds later on a new handler, which is separate from the
     * handlers that onDestroy clears.
     */
    private void refresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getUsersAroundMeCount();
            }
        }, 3000);
    }


    /**
     * Always reports RESULT_OK to the caller before finishing with a slide-in animation.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }

    /**
     * Reports true only when the swipe distance exceeds 100, so a distance of 80 gives false and
     * 120 gives true.
     */
    @Override
    public boolean swipeEnd(int direction, float distance) {
        return distance > 100.0F;
    }

    @Override
    public boolean swipeStart(int direction, float distance) {
        return true;
    }

    @Override
    public boolean swipeContinue(int direction, float distanceX, float distanceY) {
        return true;
    }

    /**
     * When a button caused the discard, id is incremented and id - 1 still names the discarded
     * card; directions 1 and 3 send an exchange, 0 and 2 an accept. After that, the stack and its
     * buttons hide when the adapter count equals id: with one card discarded by a button, id 0
     * becomes 1 and matches a count of 1.
     */
    @Override
    public void discarded(int id, int direction) {
        if (onButtonPress) {
            id++;

            if (direction == 1 || direction == 3) {
                RPRippleUser rpRippleUser = mCardAdapter.getItem(id - 1);
                exchangeCard(rpRippleUser);
            }
            if (direction == 0 || direction == 2) {
                RPRippleUser rpRippleUser = mCardAdapter.getItem(id - 1);
                acceptCard(rpRippleUser);
            }
            onButtonPress = false;
        }

        if (mCardAdapter.getCount() == id) {
            rl_actionContainer.setVisibility(View.GONE);
            mCardStack.setVisibility(View.GONE);
        }

    }

    @Override
    public void topCardTapped() {

    }


    /**
     * Sends an upstream message through the Firebase client to the sender id, using a message id
     * built from the current time in milliseconds.
     */
    private void pingFCMServer() {
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        fm.send(new RemoteMessage.Builder(SENDER_ID + "@gcm.googleapis.com")
                .setMessageId("m-" + Calendar.getInstance().getTimeInMillis())
                .addData("my_message", "Hello World")
                .addData("my_action", "SAY_HELLO")
                .build());
    }

    /**
     * Once the client connects, updates are requested at balanced power every 60 seconds, no
     * faster than every 30 seconds, and they are delivered to onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);


        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Suspension and failure both retry detection after 3 seconds, and the retry builds and
     * connects a fresh client.
     */
    @Override
    public void onConnectionSuspended(int i) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLocationDetection();
            }
        }, 3000);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLocationDetection();
            }
        }, 3000);
    }

    /**
     * Stores the fused update on the application only; unlike onLocationCallback, this does not
     * compare locations or change updateTime.
     */
    @Override
    public void onLocationChanged(Location location) {
        application.setLocation(location);
    }

    /**
     * Full width of the search box, captured on the first text change.
     */
    private int searchBoxWidth = 0;

    // whether the tutorial runnable has started repeating
    private boolean isRunning = false;
    // shows the tutorial every 3 seconds while the list is idle
    private Runnable tutorialRunnable = new Runnable() {

        @Override
        public void run() {
            // The chain re-posts itself only while the list is idle; if a run lands during a
            // scroll, the chain stops until onResume posts it again.
            if ((rv_rippleCards != null) && rv_rippleCards.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                rpTutorial.showTutorial();
                tutorialHandler.postDelayed(tutorialRunnable, 3000);
                isRunning = true;
            }
            Log.e("ExchangeCard Status", "running ");
        }
    };

    /**
     * Checks every second until a fully visible row exists. If that row's exchange icon is
     * visible, a send-request tutorial anchored to the row is queued; otherwise nothing is queued
     * and the checks stop.
     */
    private void showTutorialonExchangeItem() {
        if (rv_rippleCards != null &&
                rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()) != null) {
            if (rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView.
                    findViewById(R.id.iv_exchange_requests).getVisibility() == View.VISIBLE) {
                RPTutorialModel rpTutorialModel = new RPTutorialModel();
                rpTutorialModel.setHeading(getResources().getString(R.string.SEND_REQUEST_TUTORIAL));
                rpTutorialModel.setSubHeading(getResources().getString(R.string.SEND_EXCHANGE_REQUEST_SUB_HEAD));
                rpTutorialModel.setPadding(8);
                rpTutorialModel.setOnScreen(getResources().getString(R.string.EXCHANGE_CARD_TUTORIAL));
                rpTutorialModel.setShown(false);
                rpTutorialModel.setOrder(1);
                rpTutorialModel.setViewId(R.id.iv_exchange_requests);
                rpTutorialModel.setConstant("exchange_card_2");
                rpTutorialModel.setView(null);
                rpTutorial.dynamicView = rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView;
                rpTutorial.addTutorials(rpTutorialModel);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTutorialonExchangeItem();
                    Log.e("ExchangeItem", "running ");
                }
            }, 1000);
        }
    }

    /**
     * Queues the no-data tutorial anchored to ll_nodata, with a padding of 20.
     */
    private void showTutorialforNoData() {
        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources().getString(R.string.EXCHANGE_CARD_TUTORIAL));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.EXCHANGE_CARD_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.EXCHANGE_CARD_NO_DATA));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("exchange_card_1");
        rpTutorialModel.setView(ll_nodata);
        rpTutorial.addTutorials(rpTutorialModel);

    }


}
