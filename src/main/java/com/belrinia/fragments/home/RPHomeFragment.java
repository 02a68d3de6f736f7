package com.belrinia.fragments.home;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCountryChooserActivity;
import com.belrinia.RPInviteActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.components.ScrollViewListener;
import com.belrinia.components.ScrollViewWithListener;
import com.belrinia.contacts.activity.RPSelectPhoneContactActivity;
import com.belrinia.contacts.activity.RPShareCardActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPGPSManager;
import com.belrinia.fragments.dropbowl.NearbyDropBowlsFragment;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;
import com.belrinia.fragments.home.adapter.RPOnboardingSlideAdapter;
import com.belrinia.listener.RPExchangeRequestListener;
import com.belrinia.listener.RPTabListener;
import com.belrinia.model.RPCardShareRequest;
import com.belrinia.model.RPCountry;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPOnboardingSlide;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;
import com.belrinia.profile.RPAddSkillsActivity;
import com.belrinia.rpinterface.RPLocationListener;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.uicontrols.RPDropBowlBaseAdapter;
import com.belrinia.uicontrols.RPExchangeRequestAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPRoundImageView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object receives tab events, exchange-request row actions, clicks, tutorial dismiss events,
 * API replies, location fixes, slide taps and scroll changes. All of these callbacks share the
 * view fields assigned in initUI, so none of them may run before onCreateView has returned.
 */
public class RPHomeFragment extends Fragment implements RPTabListener, RPExchangeRequestListener, View.OnClickListener, RPTutorialDismissListener, APIObserver, RPLocationListener, RPOnboardingSlideAdapter.SlideClickListener, ScrollViewListener {

    /**
     * Request code used when showRippleCard opens a sender's card from the exchange carousel.
     */
    private static final int INTENT_TYPE_EXCHANGE_CARD = 4333;
    /**
     * Request code for the skills editor; on RESULT_OK, onActivityResult copies the returned user
     * into the host activity's userDetails.
     */
    private static final int INTENT_TYPE_ADD_SKILL = 4334;
    /**
     * Volley tag attached to the drop bowl count request sent by getDropBowlsAroundMeCount.
     */
    private static final String DROP_BOWLS_COUNT_TAG = "dropBowlCount";
    /**
     * Volley tag attached to the drop bowl list request sent by getDropBowlsAroundMe.
     */
    private static final String DROP_BOWLS_AROUND_ME_TAG = "dropBowlsAroundMe";
    /**
     * Request code for RPInviteActivity, which is opened from the invite banner and from
     * onboarding slide 1.
     */
    private static final int INTENT_INVITE = 4336;
    /**
     * Request code for the drop bowl detail screen; a RESULT_OK carrying a true "refresh" extra
     * makes the host activity refresh its drop bowl screens.
     */
    private static final int INTENT_DROP_BOWL_EXPLORE = 9999;
    /**
     * Request code for RPShareCardActivity; a RESULT_OK under this code clears the phone box.
     */
    private static final int CARD_SHARE_ACTIVITY_CODE = 3340;
    /**
     * Delay in milliseconds for the online retry in startLocationDetection and the offline retry
     * in getDropBowlsAroundMe; the other offline retries in this class wait 3000 ms instead.
     */
    private static final int RETRY_INTERVAL = 1000;
    Context context;
    RPDatabaseHelper databaseHelper;
    /**
     * Best location fix seen by onLocationCallback, used as the baseline each new fix is compared
     * against before it replaces the cached coordinates.
     */
    private Location location;
    private RPGPSManager gpsManager;
    /**
     * Set from the last count reply (index 19) and sent back as the "timestamp" parameter of the
     * list request that follows it.
     */
    private String timeStamp;
    private View rootView;
    private TextView tv_dropBowlSeeAll, tv_exchangeCardsSeeAll, tv_inviteMessage;
    private TextView tv_countryCode;
    private EditText et_phoneNumber;
    private ImageView ib_contact;
    private TextView tv_quickShare;
    private ImageView ib_clear;
    private ProgressBar progressBar;
    /**
     * Both carousels use horizontal LinearLayoutManagers; the slide carousel is only looked up
     * when showOnBoardingSlides runs.
     */
    private RecyclerView rv_exchangeRequestCarousel, rv_onboardingSlideCarousel;
    private ScrollViewWithListener sv_scrollContainer;
    private LinearLayout ll_dropBowlContainer;
    private ProgressDialog progressDialog;
    private RelativeLayout rl_exchangeRequestsHeader;
    private boolean isSafeToShowTutorial = false;
    /**
     * Backing list given to RPExchangeRequestAdapter in initUI; the index 24 reply clears and
     * refills this same list in place before notifying that adapter.
     */
    private ArrayList<RPRippleUser> rpRippleUsers = new ArrayList<>();
    private ArrayList<RPDropBowl> dropBowlsArrayList = new ArrayList<>();
    /**
     * User parsed from the last invite reply (index 62) and passed to showSaveContactView; it
     * stays null until such a reply carries a rippleUser.
     */
    private RPRippleUser rpRippleUser;
    private RPApplication application;
    /**
     * Host activity, cast once in onCreateView; several methods instead cast getActivity() again
     * at the point of use.
     */
    private RPTabActivity activity;
    private RPTabActivity rpTabActivity;
    private RPExchangeRequestAdapter exchageRequestAdapter;
    private RPDropBowlBaseAdapter dropBowlAdapter;
    private RPTutorialObserver rpTutorialObserver;
    private LayoutInflater layoutInflater;
    private RPOnboardingSlideAdapter onBoardingSlideAdapter;
    /**
     * Invite text built by inviteContact and reused by the SMS intent, the share-card screen and
     * the queued share request, so inviteContact must run before any of those.
     */
    private String message;
    /**
     * Share link last passed to inviteContact, kept so that a READ_CONTACTS grant for request code
     * 3 can call inviteContact again with the same link.
     */
    private String url;
    /**
     * Handler on which tutorialRunnable posts itself again; created in onCreateView and created
     * anew by checkVisibility, or lazily by onHiddenChanged.
     */
    private Handler tutorialHandler;
    /**
     * First created in onAttach and replaced in onCreateView; the steps from addToTutorialArray go
     * to the onCreateView instance, because onViewCreated runs after it.
     */
    public RPTutorial rpTutorial;

    /**
     * Shows the tutorial and then re-posts itself, so it repeats every 3 seconds until removed in
     * onHiddenChanged, checkVisibility or onDestroyView.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            rpTutorial.showTutorial();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
            Log.e("Home Status", "running ");
        }
    };
    private boolean isMenuItemCreated = false;
    private boolean pauseTutorial = false;
    private NearbyDropBowlsFragment nearbyDropBowlsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * onCreateView method for the Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RPUtility.CCDisplayLog("life RPRippleCardStatistics onCreateView");
        // Inflated with no parent, so layout_ attributes on the layout's root element are ignored;
        // the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_ripplecard_home, null);
        // The cast ties this fragment to RPTabActivity; any other host throws ClassCastException
        // here.
        activity = (RPTabActivity) getActivity();
        // initUI has to come first, because setUpListeners and setRippleCardCount use the views
        // and the databaseHelper that it assigns.
        initUI();
        setUpListeners();
        setRippleCardCount();
        rpTutorial = new RPTutorial(activity, this);

        // Handed the scroll container so the tutorial can work with the same
        // ScrollViewWithListener this fragment listens to.
        rpTutorial.scrollToPosition(sv_scrollContainer);
        rpTutorial.screenVisible(true);
        tutorialHandler = new Handler();
        // The first tutorial run comes 3 seconds after the view is built; from then on each run
        // posts the next one.
        tutorialHandler.postDelayed(tutorialRunnable, 3000);
        // The posted runnable runs after the current main-thread task, so the view is returned and
        // attached before the slides are built and the first count request goes out.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showOnBoardingSlides();
                getDropBowlsAroundMeCount();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in the package-visible context field from the created view.
        context = view.getContext();
        // Called here because it needs rpTutorial and et_phoneNumber, which onCreateView has
        // already set.
        addToTutorialArray();

    }

    /**
     * to initialize all the Views in the Fragment
     */

    private void initUI() {

        sv_scrollContainer = (ScrollViewWithListener)
                rootView.findViewById(R.id.sv_scroll_container);
        // Kept in a field because the index 20 reply inflates one drop bowl row per item with it.
        layoutInflater = (LayoutInflater) getActivity().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);

        rv_exchangeRequestCarousel = (RecyclerView) rootView.findViewById(R.id.rv_exchange_requests);
        rv_exchangeRequestCarousel.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets rpRippleUsers and this fragment as its RPExchangeRequestListener, so
        // row actions arrive at dismissRequest, acceptCard, showRippleCard and exchangeCard.
        exchageRequestAdapter = new RPExchangeRequestAdapter(getContext(), rpRippleUsers, this);
        rv_exchangeRequestCarousel.setAdapter(exchageRequestAdapter);


        tv_dropBowlSeeAll = (TextView) rootView.findViewById(R.id.tv_drop_bowls_see_all);
        tv_exchangeCardsSeeAll = (TextView) rootView.findViewById(R.id.tv_exchange_see_all);
        tv_inviteMessage = (TextView) rootView.findViewById(R.id.tv_invite_msg);
        tv_countryCode = (TextView) rootView.findViewById(R.id.tv_country_code);
        et_phoneNumber = (EditText) rootView.findViewById(R.id.et_phone_number);

        tv_quickShare = (TextView) rootView.findViewById(R.id.tv_quick_share);

        rl_exchangeRequestsHeader = (RelativeLayout) rootView.findViewById(R.id.rl_exchange_requests_header);

        ll_dropBowlContainer = (LinearLayout) rootView.findViewById(R.id.ll_drop_bowl_container);

        // The application object supplies the online checks, the live location and its own
        // progress dialog used by several API branches.
        application = (RPApplication) getActivity().getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getContext());
        // A single ProgressDialog is shared by showProgressDialog and dismissProgressDialog, so
        // any reply can close a dialog that a different flow opened.
        progressDialog = new ProgressDialog(getContext());

        // Shown by getDropBowlsAroundMeCount and hidden only by dismissProgressDialog, which every
        // API reply calls first.
        progressBar = (ProgressBar) rootView
                .findViewById(R.id.mainprogressBar);

        ib_contact = (ImageView) rootView.findViewById(R.id.ib_get_contacts);
        ib_clear = (ImageView) rootView.findViewById(R.id.ib_clear);
    }

    /**
     * to setup View listeners
     */
    private void setUpListeners() {

        tv_dropBowlSeeAll.setOnClickListener(this);
        tv_exchangeCardsSeeAll.setOnClickListener(this);
        // The invite banner container has no field of its own; its clicks reach onClick under
        // rl_invite.
        rootView.findViewById(R.id.rl_invite).setOnClickListener(this);
        // Scroll events come back to onScrollChanged, which hides the soft keyboard.
        sv_scrollContainer.setScrollViewListener(this);
        tv_countryCode.setOnClickListener(this);
        tv_quickShare.setOnClickListener(this);
        ib_contact.setOnClickListener(this);
        // Clearing the text fires the watcher below with length 0, which hides this clear icon and
        // shows the contact picker icon again.
        ib_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_phoneNumber.setText("");
            }
        });
        // The watcher shows the contact icon while the box is empty and the clear icon while it
        // has text, and for "+91" it also cuts input to 10 digits.
        et_phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For "+91", setting the text from inside afterTextChanged fires this watcher again. The
                // second pass sees exactly 10 characters and falls into the next branch, which
                // switches the icons. For example, pasting "98765432109" keeps "9876543210" and
                // puts the cursor after the tenth digit.
                if (tv_countryCode.getText().toString().equals("+91") && editable.toString().length() > 10) {
                    et_phoneNumber.setText(editable.toString().substring(0, 10));
                    et_phoneNumber.setSelection(10);
                } else if (editable.toString().length() > 0) {
                    ib_contact.setVisibility(View.GONE);
                    ib_clear.setVisibility(View.VISIBLE);
                } else if (editable.toString().length() == 0) {
                    ib_clear.setVisibility(View.GONE);
                    ib_contact.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Builds five slides in a fixed order with ids 1, 3, 4, 5 and 6; onSlideClick matches on these
     * ids, so changing an id here changes which action a tap on that slide runs.
     */
    private List<RPOnboardingSlide> getOnBoardingSlides() {

        ArrayList<RPOnboardingSlide> slides = new ArrayList<>();

        RPOnboardingSlide promo1 = new RPOnboardingSlide();
        promo1.setSlideId(1);
        promo1.setHeading(getString(R.string.onboarding_shout_out_loud_heading));
        promo1.setDescription(getString(R.string.onboarding_shout_out_loud_desc));
        promo1.setImageResourceId(R.drawable.promo_1);
        slides.add(promo1);

        RPOnboardingSlide promo2 = new RPOnboardingSlide();
        promo2.setSlideId(3);
        promo2.setHeading(getString(R.string.onboarding_skill_heading));
        promo2.setDescription(getString(R.string.onboarding_skill_desc));
        promo2.setImageResourceId(R.drawable.promo_2);
        slides.add(promo2);

        RPOnboardingSlide promo3 = new RPOnboardingSlide();
        promo3.setSlideId(4);
        promo3.setHeading(getString(R.string.onboarding_exchange_heading));
        promo3.setDescription(getString(R.string.onboarding_exchange_desc));
        promo3.setImageResourceId(R.drawable.promo_3);
        slides.add(promo3);

        RPOnboardingSlide promo4 = new RPOnboardingSlide();
        promo4.setSlideId(5);
        promo4.setHeading(getString(R.string.onboarding_dropbowl_heading));
        promo4.setDescription(getString(R.string.onboarding_dropbowl_desc));
        promo4.setImageResourceId(R.drawable.promo_4);
        slides.add(promo4);

        RPOnboardingSlide promo5 = new RPOnboardingSlide();
        promo5.setSlideId(6);
        promo5.setHeading(getString(R.string.onboarding_status_heading));
        promo5.setDescription(getString(R.string.onboarding_status_desc));
        promo5.setImageResourceId(R.drawable.promo_5);
        slides.add(promo5);

        return slides;

    }

    /**
     * Builds a new adapter from fresh slides each time it runs and registers this fragment as its
     * slide listener, so taps come back to onSlideClick.
     */
    private void showOnBoardingSlides() {

        rv_onboardingSlideCarousel = (RecyclerView) rootView.findViewById(R.id.rv_onboarding_slides);
        rv_onboardingSlideCarousel.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        List<RPOnboardingSlide> slides = getOnBoardingSlides();
        onBoardingSlideAdapter = new RPOnboardingSlideAdapter(getContext(), slides);
        onBoardingSlideAdapter.setSlideListener(this);
        rv_onboardingSlideCarousel.setAdapter(onBoardingSlideAdapter);
        onBoardingSlideAdapter.notifyDataSetChanged();

    }

    /**
     * Replaces every ":cardCount" in the invite string with the card count from the local
     * database; with 12 cards each placeholder becomes "12". onCreateView and onResume both call
     * it, so the banner picks up cards added on other screens.
     */
    private void setRippleCardCount() {
        int count = databaseHelper.getRippleCardCount();
        String message = getString(R.string.invite_message);
        message = message.replace(":cardCount", "" + count);
        tv_inviteMessage.setText(message);
    }


    /**
     * Schedules one more count request: after RETRY_INTERVAL (1 s) when online, or after 3 s when
     * offline, and offline it also redraws the cached list at once. getDropBowlsAroundMeCount
     * calls it whenever the application has no live location, so the count is asked for again
     * while that stays null.
     */
    private void startLocationDetection() {

        if (application.isAppOnline()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDropBowlsAroundMeCount();
                }
            }, RETRY_INTERVAL);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDropBowlsAroundMeCount();
                }
            }, 3000);

            showCachedDropBowls();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setRippleCardCount();
        // Posted so the request starts after onResume finishes; because of this, pending exchange
        // requests reload every time the fragment resumes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getExchangeRequests();
            }
        });
    }

    /**
     * First step of the drop bowl load: it sends the count request whose reply (index 19) decides
     * whether the list request is sent. Offline, it draws the cached list and tries itself again
     * after 3 s.
     */
    private void getDropBowlsAroundMeCount() {

        try {

            // Any pending Volley request tagged "thumbnail_cancel_tag" is cancelled before a new
            // count starts.
            VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask("thumbnail_cancel_tag");

            progressBar.setVisibility(View.VISIBLE);

            if (application.isAppOnline()) {

                String latitude, longitude;

                // Without a live location it falls back to the coordinates that onLocationCallback
                // saved under "cached_latitude" and "cached_longitude", and it schedules another
                // attempt.
                if (application.getLocation() == null) {
                    latitude = RPUtility.getValue(getContext(), "cached_latitude");
                    longitude = RPUtility.getValue(getContext(), "cached_longitude");
                    startLocationDetection();
                } else {
                    latitude = String.valueOf(application.getLocation().getLatitude());
                    longitude = String.valueOf(application.getLocation().getLongitude());
                }

                // Both coordinates must be non-null and non-empty; if not, nothing is sent this
                // time, and the attempt scheduled by startLocationDetection tries again.
                if (latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("latitude", RPUtility.convertToUTF8(latitude)));
                    nameValuePairs.add(new BasicNameValuePair("longitude", RPUtility.convertToUTF8(longitude)));
                    nameValuePairs.add(new BasicNameValuePair("searchText", ""));
                    Map<String, String> header = RPUtility
                            .getHeader(getActivity().getApplicationContext());
                    // Index 19 comes back as apiIndex in onAPIResponse, where the count and
                    // timestamp are read.
                    VolleyHelper
                            .getInstance(getActivity().getApplicationContext())
                            .countOfDropBowlsAroundMe(
                                    19,
                                    nameValuePairs, header, DROP_BOWLS_COUNT_TAG, this);
                }
            } else {
                // Offline, the cached list is drawn and the count is tried again every 3 s for as
                // long as the application reports offline.
                showCachedDropBowls();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDropBowlsAroundMeCount();
                    }
                }, 3000);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Reads the application's live location, falling back to the cached coordinates when it is
     * null. Offline, it shows the cache and retries page
     * 1 after RETRY_INTERVAL.
     */
    private void getDropBowlsAroundMe(int pageNo, boolean isRetry) {

        try {

            if (application.isAppOnline()) {

                // Uses the same live-then-cached order as the count request, reading the
                // application's location once into a local variable.
                Location location = application.getLocation();
                String latitude, longitude;
                if (location == null) {
                    latitude = RPUtility.getValue(getContext(), "cached_latitude");
                    longitude = RPUtility.getValue(getContext(), "cached_longitude");
                } else {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("latitude",
                        RPUtility.convertToUTF8(latitude)));
                nameValuePairs.add(new BasicNameValuePair("longitude",
                        RPUtility.convertToUTF8(longitude)));
                // Every call in this class passes page 1; the timestamp is the value stored from
                // the count reply.
                nameValuePairs.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo)));
                nameValuePairs.add(new BasicNameValuePair("timestamp", timeStamp));
                nameValuePairs.add(new BasicNameValuePair("searchText", ""));
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // Index 20 comes back to onAPIResponse, which caches the raw reply and rebuilds
                // the drop bowl rows.
                VolleyHelper
                        .getInstance(getActivity().getApplicationContext())
                        .getDropBowlsAroundMe(20,
                                nameValuePairs, header, DROP_BOWLS_AROUND_ME_TAG, this);

            } else {
                showCachedDropBowls();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDropBowlsAroundMe(1, true);
                    }
                }, RETRY_INTERVAL);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Only runs while online; offline it does nothing, so the carousel keeps whatever it last
     * showed. The reply comes back as index 24.
     */
    public final void getExchangeRequests() {

        try {
            if (application.isAppOnline()) {

                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                JSONObject jsonObject = new JSONObject();
                // Always asks for the first page, sending the page number as the string "1".
                jsonObject.put("pageNo", String.valueOf(1));
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getExchangeCardRequests(24, jsonObject, header, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setSafeToShowTutorial(boolean isSafe) {
        isSafeToShowTutorial = isSafe;
    }

    /**
     * Home has no search, so this tab-listener hook does nothing and getSearchString always
     * returns an empty string.
     */
    @Override
    public void search(String searchString) {
    }

    @Override
    public String getSearchString() {
        return "";
    }

    /**
     * A retry from the tab host reloads the drop bowl count through refresh.
     */
    @Override
    public void retry() {
        refresh();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Request code 3339 opens the country chooser; onActivityResult writes the chosen code
            // back as "+" followed by the phone code.
            case R.id.tv_country_code:

                Intent intent = new Intent(getActivity(), RPCountryChooserActivity.class);
                startActivityForResult(intent, 3339);
                break;
            case R.id.rl_invite:
                openInviteIntent();
                break;
            // Without READ_CONTACTS it asks under request code 2, and a grant reopens the picker
            // from onRequestPermissionsResult; with the permission it opens the picker at once
            // under 3341.
            case R.id.ib_get_contacts:
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            2);
                } else {
                    // Clearing first brings back the contact icon; the picked number is written
                    // later by setQuickShareDetails when the picker returns.
                    et_phoneNumber.setText("");
                    Intent selectContactIntent = new Intent(getActivity(), RPSelectPhoneContactActivity.class);
                    startActivityForResult(selectContactIntent, 3341);
                }
                break;
            case R.id.tv_quick_share:
                generateLinkAndShare();
                break;
            case R.id.tv_exchange_see_all:
                ((RPTabActivity) getActivity()).openNotifications();
                break;
            // Tab id 2 is passed straight to the host activity, which chooses the fragment to
            // show.
            case R.id.tv_drop_bowls_see_all:
                ((RPTabActivity) getActivity()).addSelectedFragmentByTabId(2);
                break;
            default:
                break;
        }

    }

    /**
     * Asks for READ_CONTACTS under request code 1 when it is missing; a grant reaches the final
     * branch of onRequestPermissionsResult, which calls this method again and this time opens the
     * invite screen.
     */
    private void openInviteIntent() {

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    1);
        } else {
            Intent inviteIntent = new Intent(getActivity(), RPInviteActivity.class);
            startActivityForResult(inviteIntent, INTENT_INVITE);
            getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
        }
    }

    private void openExchangeCardIntent() {
        ((RPTabActivity) getActivity()).openExchangeCardActivity();
    }

    private void openCreateDropBowlIntent() {
        ((RPTabActivity) getActivity()).openCreateDropBowlIntent();
    }

    /**
     * Opens the skills editor seeded with the stored user's current skills; the result comes back
     * under INTENT_TYPE_ADD_SKILL.
     */
    private void openEditSkillsIntent() {

        RPRippleUser rpRippleUser = databaseHelper.getUserDetails();
        Intent addSkillIntent = new Intent(getContext(), RPAddSkillsActivity.class);
        // The skills list is cast to ArrayList for the extra, so getUserSkills must return an
        // ArrayList at runtime or this line throws ClassCastException.
        addSkillIntent.putParcelableArrayListExtra("skills", (ArrayList) rpRippleUser.getUserSkills());
        startActivityForResult(addSkillIntent, INTENT_TYPE_ADD_SKILL);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    /**
     * Asks the application to open the status window, then switches the host to the profile tab.
     */
    private void openEditStatusIntent() {

        application.openStatusWindow();
        ((RPTabActivity) getActivity()).openProfileTab();

    }

    /**
     * apiIndex equals the first argument passed to VolleyHelper: 19 for the count, 20 for the
     * list, 24 for exchange requests, -14 to accept, -15 to exchange and 65 to dismiss, while 62
     * handles an invite reply. Every branch reads "hasError" and "model" from the JSON, and an
     * index not listed only closes the dialog.
     */
    @Override
    public void onAPIResponse(boolean isSuccess, String response, int responseCode, int apiIndex) {

        // Runs before the switch on every reply, so the dialog and the progress bar are hidden
        // even when the reply starts another request, as a nonzero count does.
        dismissProgressDialog();

        switch (apiIndex) {

            // exchange card
            case -15:
                try {


                    // On a successful exchange the sender is stored as a contact and removed from
                    // the carousel; the header stays visible only while rows remain.
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String message = json.optString("message");
                    if (!error) {
                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {

                            JSONObject jsonObj = obj.optJSONObject("rippleUser");
                            if (jsonObj != null) {
                                RPRippleUser rippleUser = new RPRippleUser(jsonObj);

                                // The stored copy is marked as no longer holding a received
                                // request and as already present among contacts.
                                rippleUser.setIsReceivedCardExchangeRequest(false);
                                rippleUser.setIsContactPresent(true);
                                databaseHelper.addContactRippleUser(rippleUser);
                                exchageRequestAdapter.removerRequest(rippleUser);
                                if (exchageRequestAdapter.getItemCount() > 0) {
                                    rl_exchangeRequestsHeader.setVisibility(View.VISIBLE);
                                } else {
                                    rl_exchangeRequestsHeader.setVisibility(View.GONE);
                                }

                            }
                        }
                    }
                } catch (Exception ex) {

                } finally {
                    // The application's own dialog is closed in finally, so it goes away whether
                    // parsing succeeds or throws.
                    application.dismissProgressDialog();
                }
                break;

            // accept card
            case -14:
                try {

                    // On a successful accept the sender is saved locally, and addedCard lets the
                    // adapter update that sender's row; the header is then shown only if rows
                    // remain.
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String message = json.optString("message");
                    if (!error) {
                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {

                            JSONObject jsonObj = obj.optJSONObject("rippleUser");
                            if (jsonObj != null) {
                                RPRippleUser rippleUser = new RPRippleUser(jsonObj);
                                databaseHelper.addContactRippleUser(rippleUser);
                                exchageRequestAdapter.addedCard(rippleUser);
                                if (exchageRequestAdapter.getItemCount() > 0) {
                                    rl_exchangeRequestsHeader.setVisibility(View.VISIBLE);
                                } else {
                                    rl_exchangeRequestsHeader.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }
                break;

            // dismiss exchange request
            case 65:

                try {

                    // The row was already removed in dismissRequest before this request went out,
                    // so this branch only parses the reply and closes the application's dialog in
                    // finally.
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    String message = json.optString("message");
                    if (!error) {

                        JSONObject obj = json.optJSONObject("model");
                        if (obj != null) {
                            obj.optJSONObject("rippleUser");
                        }
                    }
                } catch (Exception e) {
                } finally {
                    application.dismissProgressDialog();
                }
                break;

            // invite contact
            case 62:

                // An invite reply counts as success only when isSuccess is true and "hasError" is
                // false; any other outcome queues the share request and opens the SMS app.
                try {
                    if (isSuccess) {
                        JSONObject json = new JSONObject(response);
                        boolean error = json.optBoolean("hasError");
                        if (!error) {

                            Toast.makeText(getContext(), getString(R.string.invites_sent), Toast.LENGTH_SHORT).show();

                            JSONObject obj = json.optJSONObject("model");
                            if (obj != null && obj.has("rippleUser")) {

                                // Stored in the field so that showSaveContactView below receives
                                // it.
                                rpRippleUser = new RPRippleUser(obj.getJSONObject("rippleUser"));
                                databaseHelper = RPDatabaseHelper.getInstance(getContext());
                                // The stored contact is updated if this id already exists locally
                                // and added otherwise; parseInt needs a numeric user id, and a
                                // NumberFormatException lands in the catch below.
                                boolean res = databaseHelper.checkContactRippleUser(Integer.parseInt(rpRippleUser.getRippleUserId()));
                                // Marked as synced before either write, so both paths store the
                                // synced flag.
                                rpRippleUser.setSynced(1);
                                if (res) {
                                    if (!databaseHelper.updateContactRippleUser(rpRippleUser)) ;
                                } else {
                                    if (!databaseHelper.addContactRippleUser(rpRippleUser)) ;
                                }
                            }

                        } else {
                            dismissProgressDialog();
                            addShareRequestToQueue();
                        }
                    } else {
                        dismissProgressDialog();
                        addShareRequestToQueue();
                    }

                    // Runs after both success and failure; when rpRippleUser is null the
                    // share-card intent carries no rippleUser extra.
                    showSaveContactView(rpRippleUser, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // count of drop bowls around me
            case 19:
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.optBoolean("hasError")) {
                        JSONObject obj = jsonObject.getJSONObject("model");
                        int totalItems = obj.optInt("count");
                        // Stored so that getDropBowlsAroundMe can send it back with the list
                        // request.
                        timeStamp = obj.optString("timestamp");

                        // Only a positive count fetches page 1; zero just hides the spinner and
                        // leaves the rows already on screen.
                        if (totalItems > 0) {
                            getDropBowlsAroundMe(1, false);
                        } else {
                            dismissProgressDialog();
                        }
                    } else {
                        // A "hasError" reply shows an alert instead.
                        String message = getResources().getString(R.string.could_not_fetch_drop_bowls);
                        RPUtility.showAlertDialog(getContext(), message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // drop bowls around me
            case 20:
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");

                    if (!error) {
                        // The whole raw reply is cached under "cached_trending_dropbowls" before
                        // parsing, because showCachedDropBowls parses the same format when
                        // offline.
                        RPUtility.saveValue(getContext(), "cached_trending_dropbowls", response);
                        JSONObject obj = jsonObject.getJSONObject("model");
                        JSONArray jsonArray = obj.optJSONArray("dropBowls");

                        ArrayList<RPDropBowl> dropBowlList = new ArrayList<RPDropBowl>();
                        // Old rows are removed first, so a reload replaces the list instead of
                        // adding to it.
                        ll_dropBowlContainer.removeAllViews();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Declared final so the row's click listener can capture it.
                            final RPDropBowl dropBowl = new RPDropBowl(jsonArray.getJSONObject(i));
                            dropBowlList.add(dropBowl);

                            // Rows are inflated with no parent and added at the end of the loop
                            // with WRAP_CONTENT in both directions.
                            View view = layoutInflater.inflate(R.layout.list_dropbowl, null);
                            TextView tv_dropBowlName = (TextView) view.findViewById(R.id.tv_drop_bowl_name);
                            TextView tv_dropbowlDescription = (TextView) view.findViewById(R.id.tv_drop_bowl_description);

                            ImageView ivThumbnail = (ImageView)
                                    view.findViewById(R.id.iv_drop_bowl_pic);

                            TextView tv_timeLeft = (TextView) view.findViewById(R.id.tv_drop_bowl_time_left);

                            RelativeLayout rl_timeLeftContainer = (RelativeLayout) view.findViewById(R.id.rl_time_left_container);
                            RelativeLayout swipeLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
                            swipeLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showDropBowlDetail(dropBowl);
                                }
                            });

                            tv_dropBowlName.setText(dropBowl.getDropBowlName());
                            // Types "2" and "4" show a type label, " | ", the member count and a
                            // word chosen by count; any other type shows its description. With
                            // type "2" and 3 users the text is the public-drop-bowl string, " | 3
                            // " and the plural string; with 1 user, or 0, the singular string is
                            // used, since only a count above 1 is plural.
                            if (dropBowl.getDropBowlTypeId().equals("2")) {
                                if (dropBowl.getUserCount().intValue() > 1) {
                                    tv_dropbowlDescription.setText(getString(R.string.public_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.members));
                                } else {
                                    tv_dropbowlDescription.setText(getString(R.string.public_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.member));
                                }
                            } else if (dropBowl.getDropBowlTypeId().equals("4")) {
                                if (dropBowl.getUserCount().intValue() > 1) {
                                    tv_dropbowlDescription.setText(getString(R.string.event_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.members));
                                } else {
                                    tv_dropbowlDescription.setText(getString(R.string.event_drop_bowl) + " | " + dropBowl.getUserCount() + " " + getString(R.string.member));
                                }
                            } else {
                                tv_dropbowlDescription.setText(dropBowl.getDropBowlDescription());
                            }

                            Map<String, String> requestHeader = new HashMap<>();
                            String URL;
                            // The thumbnail URL is used unless it is null, empty or the literal
                            // text "null"; in those cases the full image URL is loaded instead.
                            if (dropBowl.getDropBowlThumbnailURL() != null && !dropBowl.getDropBowlThumbnailURL().isEmpty() && !dropBowl.getDropBowlThumbnailURL().equals("null")) {
                                URL = dropBowl.getDropBowlThumbnailURL();
                            } else {
                                URL = dropBowl.getDropBowlImageURL();
                            }
                            // The bowl is attached to the image as its tag.
                            ivThumbnail.setTag(dropBowl);
                            // Picasso loads the image through CircleTransform with the app's white
                            // colour, and the same drawable serves as both placeholder and error
                            // image.
                            Picasso.with(getContext()).load(URL).transform(new CircleTransform(2, ContextCompat.getColor(getContext(), R.color.CCWhite)))
                                    .placeholder(R.drawable.thumb_image_place_holder)
                                    .error(R.drawable.thumb_image_place_holder).into(ivThumbnail);

                            // A null or zero expiry hides the time-left badge.
                            if (dropBowl.getExpiryDate() != null && dropBowl.getExpiryDate() != 0) {
                                rl_timeLeftContainer.setVisibility(View.VISIBLE);
                                Calendar calendar = Calendar.getInstance();
                                Date date1 = calendar.getTime();
                                calendar.setTimeInMillis(dropBowl.getExpiryDate());
                                Date date2 = calendar.getTime();
                                // Whole minutes until expiry are split into days, remaining hours
                                // and minutes. For 1590 minutes: 1590/60 = 26 h, 26/24 = 1 day,
                                // 26%24 = 2 h, giving "1d 2h ". For 45 minutes both are 0, giving
                                // "45 mins". Exactly 24 h gives "1d ".
                                long diffMin = (date2.getTime() - date1.getTime()) / 1000 / 60;
                                long diffHrs = diffMin / 60;
                                long diffDays = diffHrs / 24;
                                diffHrs = diffHrs % 24;
                                String timeToGo = "";

                                if (diffDays > 0) {
                                    timeToGo += "" + diffDays + "d ";
                                }

                                if (diffHrs > 0) {
                                    timeToGo += "" + diffHrs + "h ";
                                }

                                // Minutes are shown only when there are no whole days or hours
                                // left.
                                if (diffDays == 0 && diffHrs == 0) {
                                    timeToGo += "" + diffMin + " mins";
                                }

                                tv_timeLeft.setText(timeToGo);
                            } else {
                                rl_timeLeftContainer.setVisibility(View.GONE);
                            }

                            ll_dropBowlContainer.addView(view, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    } else {
                        // A "hasError" reply shows the fetch-failure alert and leaves the current
                        // rows.
                        String message1 = getResources().getString(R.string.could_not_fetch_drop_bowls);
                        RPUtility.showAlertDialog(getContext(), message1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // exchange card requests
            case 24:

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.optBoolean("hasError")) {
                        JSONObject model = jsonObject.optJSONObject("model");
                        if (model != null) {

                            JSONArray exchangeRequests = model.optJSONArray("exchangeRequests");
                            // The list is cleared only once a model is present; a "hasError" reply
                            // or one without a model leaves the previous requests on screen.
                            rpRippleUsers.clear();
                            for (int index = 0; index < exchangeRequests.length(); index++) {

                                JSONObject exchangeRequest = exchangeRequests.getJSONObject(index);

                                boolean canExchangeCard = exchangeRequest.optBoolean("canExchangeCard");
                                JSONObject sender = exchangeRequest.optJSONObject("sender");
                                RPRippleUser rippleUser = new RPRippleUser(sender);
                                // The server's canExchangeCard is inverted into the
                                // contact-present flag: false means the sender is already a
                                // contact on the server side.
                                rippleUser.setIsContactPresent(!canExchangeCard);
                                // The sender id must be numeric for parseInt; an exception here is
                                // caught below, and the list stays part-filled without notifying
                                // the adapter.
                                Boolean contactPresentLocal = databaseHelper.checkContactRippleUser(Integer.parseInt(rippleUser.getRippleUserId()));
                                rippleUser.setIsContactPresentLocally(contactPresentLocal.booleanValue());
                                // A sender is left out only when it is both stored locally and
                                // marked present by the server. For example, canExchangeCard false
                                // with a local contact is hidden, while canExchangeCard false with
                                // no local contact is still shown.
                                if (!(contactPresentLocal.booleanValue() == true && rippleUser.getIsContactPresent() == true)) {
                                    rpRippleUsers.add(rippleUser);
                                }
                            }
                            exchageRequestAdapter.notifyDataSetChanged();

                            // The header is shown only while at least one request remains in the
                            // list.
                            if (rpRippleUsers.size() > 0) {
                                rl_exchangeRequestsHeader.setVisibility(View.VISIBLE);
                            } else {
                                rl_exchangeRequestsHeader.setVisibility(View.GONE);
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
     * Records an "Opened Drop Bowl" Mixpanel event with the screen, the bowl's name and its id.
     * Tracking errors are caught, so the detail screen still opens.
     */
    private void showDropBowlDetail(RPDropBowl dropBowl) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Screen", "Home Screen");
            jsonObject.put("Drop Bowl Name", dropBowl.getDropBowlName());
            jsonObject.put("DropBowlId", dropBowl.getDropBowlId());
            // The host may return no tracker; the event is then skipped.
            if (getMixPanelTracker() != null) {
                getMixPanelTracker().track("Opened Drop Bowl", jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //start the new activity
        Intent intent = new Intent(getActivity(), RPDropBowlExploreActivity.class);
        // The whole bowl travels as the "dropBowl" extra, so RPDropBowl must be storable in an
        // Intent.
        intent.putExtra("dropBowl", dropBowl);
        startActivityForResult(intent, INTENT_DROP_BOWL_EXPLORE);
        getActivity().overridePendingTransition(R.anim.right_slide_out,
                R.anim.activity_no_animation);
    }

    /**
     * Removes the row at once, before the server replies, and then sends the dismiss request
     * (index 65). Offline, it only shows the host's offline text.
     */
    @Override
    public void dismissRequest(RPRippleUser rpRippleUser) {
        if (application.isOnline()) {
            // The count is checked before the removal, so 1 means the row being removed is the
            // last one and the header hides with it.
            if (exchageRequestAdapter.getItemCount() == 1) {
                rl_exchangeRequestsHeader.setVisibility(View.GONE);
            }
            exchageRequestAdapter.removerRequest(rpRippleUser);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId()));
            Map<String, String> header = RPUtility
                    .getHeader(getContext());
            VolleyHelper.getInstance(getContext()).dismissExchangeRequest(65, nameValuePairs, header, this);
        } else {
            ((RPTabActivity) getActivity()).showOfflineText(true);
        }

    }

    /**
     * Only while online: shows the saving dialog and sends the accept request (index -14); the
     * reply's dismissProgressDialog closes the dialog.
     */
    @Override
    public void acceptCard(RPRippleUser rpRippleUser) {
        if (application.isOnline()) {
            showProgressDialog(getString(R.string.saving_ripple_card));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId()));
            Map<String, String> header = RPUtility
                    .getHeader(getContext());
            VolleyHelper.getInstance(getContext()).acceptCard(-14, nameValuePairs, header, this);
        } else {
            ((RPTabActivity) getActivity()).showOfflineText(true);
        }
    }

    /**
     * Opens the sender's card with isExchange set to true; the result comes back under
     * INTENT_TYPE_EXCHANGE_CARD.
     */
    @Override
    public void showRippleCard(RPRippleUser rpRippleUser) {

        Intent intent = new Intent(getActivity(), RPExchangeNotificationDetailActivity.class);
        intent.putExtra("rippleUser", rpRippleUser);
        intent.putExtra("isExchange", true);
        startActivityForResult(intent, INTENT_TYPE_EXCHANGE_CARD);
        getActivity().overridePendingTransition(R.anim.right_slide_out,
                R.anim.activity_no_animation);

    }

    /**
     * Unlike dismissRequest and acceptCard, it does not check whether the app is online before
     * showing the dialog and sending the exchange request (index -15).
     */
    @Override
    public void exchangeCard(RPRippleUser rpRippleUser) {
        showProgressDialog(getString(R.string.saving_ripple_card_sent));

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId()));
        Map<String, String> header = RPUtility
                .getHeader(getContext());
        VolleyHelper.getInstance(getContext()).exchangeCard(-15, nameValuePairs, header, this);
    }

    /**
     * Builds the invite message around the share link and records a "Quick Share Sent" event. With
     * READ_CONTACTS granted, a number already in the phone's contacts goes straight to the SMS
     * app; any other number opens the share-card screen with the SMS flag set.
     */
    private void inviteContact(String url) {
        try {

            // Stored first so the permission callback for request code 3 can call this method
            // again with the same link.
            this.url = url;
            Map<String, String> header = RPUtility.getHeader(getContext());

            RPRippleUser rippleUser = databaseHelper.getUserDetails();
            // Each name part passes through upperCaseFirst before the two are joined with one
            // space.
            String name = RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName());
            databaseHelper.getUserDetails();
            // "$2" is replaced by the name before "$1" is replaced by the link.
            message = getString(R.string.sms_invite_contact_personal).replace("$2", name).replace("$1", url);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inviteMessage", message);
            // The leading "+" is removed from the country code, so "+91" is sent as "91".
            jsonObject.put("countryCode", tv_countryCode.getText().toString().replace("+", ""));
            jsonObject.put("phoneNumber", et_phoneNumber.getText().toString());
            jsonObject.put("link", url);
            if (getMixPanelTracker() != null) {
                getMixPanelTracker().track("Quick Share Sent", jsonObject);
            }


            // A missing READ_CONTACTS permission is requested under code 3; a grant calls
            // inviteContact again with the stored url.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        3);

            } else {
                // The lookup uses the box text alone, without the country code.
                boolean isContactExist = RPUtility.contactExists(activity, et_phoneNumber.getText().toString());

                if (isContactExist) {
                    openSMSIntent();
                } else {
                    showSaveContactView(rpRippleUser, true);
                }
            }

        } catch (Exception ex) {
            // Any failure closes the dialog and still opens the share-card screen, this time
            // without the SMS flag.
            ex.printStackTrace();
            dismissProgressDialog();
            showSaveContactView(rpRippleUser, false);

        }
    }

    /**
     * Redraws the drop bowl rows from the last list reply cached under
     * "cached_trending_dropbowls", closing the dialog first. A cached value that is not valid JSON
     * throws inside the try and leaves the current rows on screen.
     */
    private void showCachedDropBowls() {

        String response = RPUtility.getValue(getContext(), "cached_trending_dropbowls");
        dismissProgressDialog();

        try {

            JSONObject jsonObject = new JSONObject(response);

            if (!jsonObject.optBoolean("hasError")) {

                JSONObject obj = jsonObject.getJSONObject("model");
                JSONArray jsonArray = obj.optJSONArray("dropBowls");

                ArrayList<RPDropBowl> dropBowlList = new ArrayList<RPDropBowl>();

                // Uses its own local inflater instead of the layoutInflater field.
                LayoutInflater liInflater =
                        (LayoutInflater) getActivity().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                ll_dropBowlContainer.removeAllViews();
                for (int i = 0; i < jsonArray.length(); i++) {
                    final RPDropBowl dropBowl = new RPDropBowl(jsonArray.getJSONObject(i));
                    dropBowlList.add(dropBowl);

                    View view = liInflater.inflate(R.layout.list_dropbowl, null);
                    TextView tv_dropBowlName = (TextView) view.findViewById(R.id.tv_drop_bowl_name);
                    TextView tv_dropbowlDescription = (TextView) view.findViewById(R.id.tv_drop_bowl_description);

                    // Cached rows use RPRoundImageView loaded through Volley's image loader, while
                    // live rows use Picasso; cached rows also always show the plain description
                    // and the full image URL.
                    final RPRoundImageView ivThumbnail = (RPRoundImageView)
                            view.findViewById(R.id.iv_drop_bowl_pic);

                    TextView tv_timeLeft = (TextView) view.findViewById(R.id.tv_drop_bowl_time_left);

                    RelativeLayout rl_timeLeftContainer = (RelativeLayout) view.findViewById(R.id.rl_time_left_container);
                    RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_name_description_container);
                    RelativeLayout swipeLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
                    swipeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDropBowlDetail(dropBowl);
                        }
                    });

                    tv_dropBowlName.setText(dropBowl.getDropBowlName());
                    tv_dropbowlDescription.setText(dropBowl.getDropBowlDescription());

                    Map<String, String> requestHeader = new HashMap<>();
                    String URL = dropBowl.getDropBowlImageURL();
                    // Shown until the Volley image arrives, or if it fails.
                    ivThumbnail.setDefaultImageResId(R.drawable.layer_list_default_round_corner_thumb_image);
                    ivThumbnail.setTag(dropBowl);
                    // Loaded with an empty header map.
                    ivThumbnail.setImageUrl(URL, VolleyHelper.getInstance(getContext()).getImageLoader(), new HashMap<String, String>());
                    ivThumbnail.setDrawSelected(false);

                    if (dropBowl.getExpiryDate() != null && dropBowl.getExpiryDate() != 0) {
                        rl_timeLeftContainer.setVisibility(View.VISIBLE);
                        Calendar calendar = Calendar.getInstance();
                        Date date1 = calendar.getTime();
                        calendar.setTimeInMillis(dropBowl.getExpiryDate());
                        Date date2 = calendar.getTime();
                        // A negative difference is clamped to zero, so a bowl that expired 5
                        // minutes ago gives 0 days and 0 hours and is shown as "0 mins".
                        long diffMin = Math.max(0, (date2.getTime() - date1.getTime()) / 1000 / 60);
                        long diffHrs = diffMin / 60;
                        long diffDays = diffHrs / 24;
                        diffHrs = diffHrs % 24;
                        String timeToGo = "";

                        if (diffDays > 0) {
                            timeToGo += "" + diffDays + "d ";
                        }

                        if (diffHrs > 0) {
                            timeToGo += "" + diffHrs + "h ";
                        }

                        if (diffDays == 0 && diffHrs == 0) {
                            timeToGo += "" + diffMin + " mins";
                        }

                        tv_timeLeft.setText(timeToGo);
                    } else {
                        rl_timeLeftContainer.setVisibility(View.GONE);
                    }

                    ll_dropBowlContainer.addView(view, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                String message = getResources().getString(R.string.could_not_fetch_drop_bowls);
                RPUtility.showAlertDialog(getContext(), message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The spinner is cancelable, so the user can close it before a reply arrives; a later
     * dismissProgressDialog on a closed dialog is harmless.
     */
    private void showProgressDialog(String message) {

        progressDialog.setCancelable(true);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    /**
     * Besides the dialog, it hides the top progress bar and zeroes the drop bowl container's
     * padding; every API reply and most user flows end here.
     */
    private void dismissProgressDialog() {
        progressDialog.dismiss();
        progressBar.setVisibility(View.GONE);

        ll_dropBowlContainer.setPadding(0, 0, 0, 0);
    }

    /**
     * Public entry point that reloads drop bowls by restarting from the count request.
     */
    public void refresh() {
        getDropBowlsAroundMeCount();
    }

    /**
     * A fix is saved only when RPUtility.isBetterLocation judges it better than the one kept in
     * this.location, which starts out null.
     */
    @Override
    public void onLocationCallback(Location location) {

        if (RPUtility.isBetterLocation(location, this.location)) {
            this.location = location;
            // Saved under the same keys that getDropBowlsAroundMeCount and getDropBowlsAroundMe
            // fall back to when the application has no live location.
            RPUtility.saveValue(getContext(), "cached_latitude", String.valueOf(location.getLatitude()));
            RPUtility.saveValue(getContext(), "cached_longitude", String.valueOf(location.getLongitude()));
        }

        // The count is requested again on every callback, whether or not the new fix was kept.
        getDropBowlsAroundMeCount();
    }


    /**
     * Slide ids come from getOnBoardingSlides: 1 opens invite, 3 edits skills, 4 exchanges cards,
     * 5 creates a drop bowl and 6 opens status; any other id does nothing.
     */
    @Override
    public void onSlideClick(RPOnboardingSlide rpOnboardingSlide) {

        //onboarding slide clicks
        if (rpOnboardingSlide.getSlideId() == 1) {
            openInviteIntent();
        }

        if (rpOnboardingSlide.getSlideId() == 4) {
            openExchangeCardIntent();
        }

        if (rpOnboardingSlide.getSlideId() == 5) {
            openCreateDropBowlIntent();
        }

        if (rpOnboardingSlide.getSlideId() == 3) {
            openEditSkillsIntent();
        }

        if (rpOnboardingSlide.getSlideId() == 6) {
            openEditStatusIntent();
        }

    }

    @Override
    public void onScrollChanged(final ScrollViewWithListener scrollView, final int x, final int y, final int oldx, final int oldy) {
        // The keyboard hides once a scroll moves more than 10 pixels on either axis; a move of y
        // from 100 to 105 keeps it, while 100 to 115 hides it.
        if (Math.abs(x - oldx) > 10 || Math.abs(y - oldy) > 10) {
            RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The dialog is closed on every returning result, whatever screen returns.
        dismissProgressDialog();
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 3339) {
                // Only the phone code is used. A code of "91" shows "+91", which also turns on the
                // 10-digit cap in the text watcher.
                RPCountry rpCountry = new RPCountry();
                rpCountry.setPhoneCode(data.getStringExtra("phoneCode"));
                rpCountry.setName(data.getStringExtra("name"));
                rpCountry.setNameCode(data.getStringExtra("nameCode"));
                tv_countryCode.setText("+" + rpCountry.getPhoneCode());
            }
            // The skills screen returns the user it saved, as the profile's own skill branch takes it.
            if (requestCode == INTENT_TYPE_ADD_SKILL) {
                ((RPTabActivity) getActivity()).userDetails = (RPRippleUser) data.getParcelableExtra("rpRippleUser");
            }
        }

        if (resultCode == Activity.RESULT_OK) {

            // A successful share-card screen clears the typed number so the next share starts
            // empty.
            if (requestCode == CARD_SHARE_ACTIVITY_CODE) {
                et_phoneNumber.setText("");
            }
        }

        if (requestCode == INTENT_DROP_BOWL_EXPLORE) {
            if (resultCode == Activity.RESULT_OK) {
                // Defaults to false, so a result without the extra does not refresh.
                boolean refreshNeed = data.getBooleanExtra("refresh", false);
                if (refreshNeed) {
                    ((RPTabActivity) getActivity()).refreshDropbowlScreens();
                }
            }
        }

        // The contact picker's result code is not checked; a non-empty "contact_number" extra
        // alone triggers the update.
        if (requestCode == 3341) {
            if (data != null && data.getStringExtra("contact_number") != null && !data.getStringExtra("contact_number").isEmpty()) {
                String contactNumber = data.getStringExtra("contact_number");
                String countryCode = data.getStringExtra("contact_code");
                setQuickShareDetails(contactNumber, countryCode);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A READ_CONTACTS grant resumes the flow that asked for it, chosen by the request code.
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];

            if (android.Manifest.permission.READ_CONTACTS.equals(permission)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Code 2 reopens the contact picker, code 3 calls inviteContact again with the
                // stored link, and any other code, such as 1 from openInviteIntent, reopens the
                // invite screen. A denial does nothing.
                if (requestCode == 2) {
                    et_phoneNumber.setText("");
                    startActivityForResult(new Intent(getActivity(), RPSelectPhoneContactActivity.class), 3341);
                } else if (requestCode == 3) {
                    inviteContact(url);
                } else {
                    openInviteIntent();
                }
            }
        }
    }


    /**
     * Checks the typed number, shows the sharing dialog, then passes a share link to
     * inviteContact; the link comes from the "card_share_link" cache or, if that is empty, from a
     * new Branch short link that is then cached.
     */
    private void generateLinkAndShare() {

        RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());

        boolean isValidated = true;
        // An empty box fails silently, with no alert; the final else only closes the dialog.
        if (et_phoneNumber.getText().length() == 0) {
            isValidated = false;
        } else if (tv_countryCode.getText().toString().equals("+91") && et_phoneNumber.getText().length() < 10) {
            RPUtility.showAlertDialog(getContext(), getString(R.string.enter_valid_ph_number));
            isValidated = false;
        } else {

            String countryCallCodeString = RPUtility.getCountryCode(getContext());
            // "IN" stays the default region unless a stored country calling code is found.
            String defaultRegion = "IN";
            if (countryCallCodeString != null && !countryCallCodeString.equals("")) {
                // "+" is quoted because it is a regex metacharacter; "+44" becomes "44", which
                // libphonenumber maps to region "GB".
                countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
                defaultRegion = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCallCodeString));
            }

            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                // The parsed number is discarded; only a NumberParseException matters, as it marks
                // the input invalid.
                phoneNumberUtil
                        .parse("+" + tv_countryCode.getText().toString() + et_phoneNumber.getText().toString(), defaultRegion);

            } catch (NumberParseException e) {

                RPUtility.showAlertDialog(getContext(), getString(R.string.enter_valid_ph_number));
                isValidated = false;
            }

        }
        if (isValidated) {
            showProgressDialog(getString(R.string.sharing_your_card));
            // A link stored from an earlier share is reused, so Branch is contacted only when none
            // has been saved yet.
            String url = RPUtility.getValue(getContext(), "card_share_link");
            if (url == null || url.isEmpty()) {

                //Generate a branchio link and then invite

                RPRippleUser user = databaseHelper.getCurrentUser();
                String shareCardTitle = getResources().getString(R.string.branchio_invite_title);
                // ":fromUser" in the title is replaced by the user's first name passed through
                // upperCaseFirst.
                shareCardTitle = shareCardTitle.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));

                String shareCardDesc = getResources().getString(R.string.branchio_invite_description);

                // The canonical identifier joins "ripplecardshare/" and the user's id; the title
                // is the full name, and the description is job and company joined by a comma.
                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("ripplecardshare/" + user.getRippleUserId())
                        .setTitle(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                        .setContentDescription(user.getJob() + ", " + user.getCompany())
                        .setContentImageUrl(user.getThumbnail())
                        .addContentMetadata("fromUserId", user.getRippleUserId())
                        .addContentMetadata("fromName", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                        .addContentMetadata("$og_custom_title", shareCardTitle)
                        .addContentMetadata("identifier", user.getUserName())

                        .addContentMetadata("$og_custom_title", shareCardTitle)
                        .addContentMetadata("$og_full_name", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                        .addContentMetadata("$og_main_image", user.getProfilePicUrl())
                        .addContentMetadata("$og_designation", user.getJob() + "," + user.getCompany());
                try {
                    // Slashes become underscores before URL encoding, so a user name "a/b c"
                    // becomes "a_b+c".
                    String encodedString = URLEncoder.encode(user.getUserName().replaceAll("/", "_"), "utf-8");
                    branchUniversalObject.addContentMetadata("$og_download_link", "https://www.contacts-share.example/displaycard/getvcard/" + encodedString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Only the first phone number and the first email are added, and only when those
                // lists are non-empty.
                if (user.getContactNumbers() != null && user.getContactNumbers().size() > 0) {
                    branchUniversalObject.addContentMetadata("$og_phone_no", ((RPPhone) user.getContactNumbers().get(0)).getPhoneNumber());
                }

                if (user.getContactEmails() != null && user.getContactEmails().size() > 0) {
                    branchUniversalObject.addContentMetadata("$og_email", ((RPEmail) user.getContactEmails().get(0)).getEmail());
                }

                // The portfolio link is added only when it contains "linkedin".
                if (user.getPortfolioLink() != null && user.getPortfolioLink().contains("linkedin")) {
                    branchUniversalObject.addContentMetadata("$og_portfolio_link", user.getPortfolioLink());
                }

                // The link is tagged with channel "sms" and feature "invite".
                LinkProperties linkProperties = new LinkProperties()
                        .setChannel("sms");
                linkProperties.setFeature("invite");

                branchUniversalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {

                        // On success the invite goes out first and the link is then cached; on
                        // error the dialog closes and a share-failure alert is shown.
                        if (error == null) {
                            inviteContact(url);
                            RPUtility.saveValue(getContext(), "card_share_link", url);
                        } else {
                            dismissProgressDialog();
                            RPUtility.showAlertDialog(getContext(), getString(R.string.could_not_share_card));

                        }
                    }
                });
            } else {

                inviteContact(url);
            }
        } else {

            dismissProgressDialog();
        }
    }

    /**
     * Stores the same four fields sent to Mixpanel as a queued RPCardShareRequest, then opens the
     * SMS app so the user can still send the invite by hand.
     */
    private void addShareRequestToQueue() {
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inviteMessage", message);
            jsonObject.put("countryCode", tv_countryCode.getText().toString().replace("+", ""));
            jsonObject.put("phoneNumber", et_phoneNumber.getText().toString());
            jsonObject.put("link", url);
            RPCardShareRequest rpCardShareRequest = new RPCardShareRequest(jsonObject);
            databaseHelper.queueCardShareRequest(rpCardShareRequest);
            openSMSIntent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The SMS goes to the box text alone, so "9876543210" gives "smsto:9876543210" with no country
     * code, and the stored invite message fills the body.
     */
    private void openSMSIntent() {
        //Show default SMS intent

        Uri sendSmsTo = Uri.parse("smsto:" + et_phoneNumber.getText().toString());

        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, sendSmsTo);
        smsIntent.putExtra("sms_body", message);
        startActivity(smsIntent);
        dismissProgressDialog();
    }

    /**
     * Opens the share-card screen with the user, the full number, the SMS flag and the invite
     * message, then closes the dialog.
     */
    private void showSaveContactView(RPRippleUser rpRippleUser, boolean showSMSIntent) {
        Intent intent = new Intent(getActivity(), RPShareCardActivity.class);
        if (rpRippleUser != null) {
            intent.putExtra("rippleUser", rpRippleUser);
        }
        // Country code and number are joined by one space, for example "+91 9876543210".
        intent.putExtra("number", tv_countryCode.getText().toString() + " " + et_phoneNumber.getText().toString());
        intent.putExtra("showSMSIntent", showSMSIntent);
        intent.putExtra("message", message);
        // Started through the host activity rather than the fragment, so the result goes to the
        // activity's onActivityResult; the CARD_SHARE_ACTIVITY_CODE branch here runs only if that
        // activity passes it on.
        getActivity().startActivityForResult(intent, CARD_SHARE_ACTIVITY_CODE);
        getActivity().overridePendingTransition(R.anim.right_slide_out,
                R.anim.activity_no_animation);
        dismissProgressDialog();
    }

    /**
     * May return null; both callers check for that before tracking.
     */
    private MixpanelAPI getMixPanelTracker() {
        return ((RPTabActivity) getActivity()).getMixpanel();
    }


    /**
     * The country code is written before the number, so the text watcher applies the current
     * code's rule, such as the 10-digit "+91" cap, when the number arrives.
     */
    public void setQuickShareDetails(String number, String countryCode) {
        tv_countryCode.setText("+" + countryCode);
        et_phoneNumber.setText(number);
    }

    /**
     * Adds up to six tutorial steps, "home_step_1" to "home_step_6", all with order 1. Steps 2 and
     * 6 are added only when the host's menu items exist, and steps 3 to 5 point at tab views found
     * in the host activity's layout.
     */
    public void addToTutorialArray() {

        RPTutorialModel rpTutorialModel1 = new RPTutorialModel();
        rpTutorialModel1.setHeading(getResources().getString(R.string.HOME_ENTER_NO));
        rpTutorialModel1.setSubHeading(getResources().getString(R.string.HOME_ENTER_NO_SUB_HEAD));
        rpTutorialModel1.setPadding(80);
        rpTutorialModel1.setOnScreen(getResources().getString(R.string.HOME));
        rpTutorialModel1.setShown(false);
        rpTutorialModel1.setOrder(1);
        rpTutorialModel1.setConstant("home_step_1");
        rpTutorialModel1.setView(et_phoneNumber);
        rpTutorial.addTutorials(rpTutorialModel1);

        // The exchange menu item is null until the host has built its menu, so this step is added
        // only when the item exists at the time of the call.
        if (activity.exchangeMenuItem != null) {
            RPTutorialModel rpTutorialModel4 = new RPTutorialModel();
            rpTutorialModel4.setHeading(getResources().getString(R.string.EXCHANGE_CARD_ACTION));
            rpTutorialModel4.setSubHeading(getResources().getString(R.string.EXCHANGE_CARD_ACTION_SUB_HEAD));
            rpTutorialModel4.setPadding(10);
            rpTutorialModel4.setOnScreen(getResources().getString(R.string.HOME));
            rpTutorialModel4.setShown(false);
            rpTutorialModel4.setOrder(1);
            rpTutorialModel4.setConstant("home_step_2");
            rpTutorialModel4.setView(activity.exchangeMenuItem.getActionView());
            rpTutorial.addTutorials(rpTutorialModel4);
        }

        RPTutorialModel rpTutorialModel3 = new RPTutorialModel();
        rpTutorialModel3.setHeading(getResources().getString(R.string.HOME_DROP_BOWL));
        rpTutorialModel3.setSubHeading(getResources().getString(R.string.HOME_DROP_BOWL_SUB_HEAD));
        rpTutorialModel3.setPadding(20);
        rpTutorialModel3.setOnScreen(getResources().getString(R.string.HOME));
        rpTutorialModel3.setShown(false);
        rpTutorialModel3.setOrder(1);
        rpTutorialModel3.setConstant("home_step_3");
        // Looked up through the activity, not rootView, because the tab bar belongs to the host
        // layout.
        rpTutorialModel3.setView(getActivity().findViewById(R.id.rl_dropbowls_tab));
        rpTutorial.addTutorials(rpTutorialModel3);

        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources().getString(R.string.RIPPLE_CARD));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.RIPPLE_CARD_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        // Unlike the other steps, this one is tied to the RIPPLE_CARD screen string instead of
        // HOME.
        rpTutorialModel.setOnScreen(getResources().getString(R.string.RIPPLE_CARD));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("home_step_4");
        rpTutorialModel.setView(getActivity().findViewById(R.id.rl_contacts_tab));
        rpTutorial.addTutorials(rpTutorialModel);

        RPTutorialModel rpTutorialModel2 = new RPTutorialModel();
        rpTutorialModel2.setHeading(getResources().getString(R.string.PROFILE));
        rpTutorialModel2.setSubHeading(getResources().getString(R.string.PROFILE_SUB_HEAD));
        rpTutorialModel2.setPadding(20);
        rpTutorialModel2.setOnScreen(getResources().getString(R.string.HOME));
        rpTutorialModel2.setShown(false);
        rpTutorialModel2.setOrder(1);
        rpTutorialModel2.setConstant("home_step_5");
        rpTutorialModel2.setView(getActivity().findViewById(R.id.rl_profile_tab));
        rpTutorial.addTutorials(rpTutorialModel2);


        // Added only when the host's notification menu item already exists.
        if (activity.notificationMenuItem != null) {
            RPTutorialModel rpTutorialModel5 = new RPTutorialModel();
            rpTutorialModel5.setHeading(getResources().getString(R.string.NOTIFICATION_ACTION));
            rpTutorialModel5.setSubHeading(getResources().getString(R.string.NOTIFICATION_ACTION_SUB_HEAD));
            rpTutorialModel5.setPadding(0);
            rpTutorialModel5.setOnScreen(getResources().getString(R.string.HOME));
            rpTutorialModel5.setShown(false);
            rpTutorialModel5.setOrder(1);
            rpTutorialModel5.setConstant("home_step_6");
            rpTutorialModel5.setView(activity.notificationMenuItem.getActionView());
            rpTutorial.addTutorials(rpTutorialModel5);
        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here so that onDestroy and onDetach always find a tutorial, even if onCreateView
        // never runs; onCreateView then replaces it.
        rpTutorial = new RPTutorial(getActivity(), this);
        rpTutorial.screenVisible(true);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending tutorial run is removed with the view, so it cannot fire after the view
        // fields are gone.
        rpTutorial.screenVisible(false);
        if (tutorialHandler != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // rpTutorial was set in onAttach, so it is non-null here.
        rpTutorial.screenVisible(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        rpTutorial.screenVisible(false);
    }

    /**
     * Tutorial dismiss and show events need no action on this screen.
     */
    @Override
    public void onDismiss() {

    }

    @Override
    public void onShow() {

    }

    /**
     * Hiding stops the repeating tutorial runnable. Showing starts it again, with the first run 3
     * seconds later.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            rpTutorial.screenVisible(false);
            // Hiding removes the pending run; because each run only posts the next one, removing
            // it ends the whole cycle.
            if ((tutorialHandler != null) && (tutorialRunnable != null)) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("Home Status", "Stopped ");
            }
        } else {
            rpTutorial.screenVisible(true);
            if (tutorialHandler == null)
                tutorialHandler = new Handler();
            // Any pending run is removed before posting, so showing the fragment twice cannot
            // start two cycles that each post themselves again.
            tutorialHandler.removeCallbacks(tutorialRunnable);
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        }
    }

    /**
     * Lets a caller switch the tutorial cycle on or off: true marks the screen visible and posts
     * the first run on a new Handler 3 s later, false marks it hidden and removes the pending run.
     */
    public void checkVisibility(boolean b) {
        if (b) {
            rpTutorial.screenVisible(true);
            tutorialHandler = new Handler();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        } else {
            rpTutorial.screenVisible(false);
            if ((tutorialHandler != null) && (tutorialRunnable != null)) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("Home Status", "Stopped ");
            }
        }
    }

    public void setTutorialAfterMenuCreated(boolean isMenuItemsCreated) {
        isMenuItemCreated = isMenuItemsCreated;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
