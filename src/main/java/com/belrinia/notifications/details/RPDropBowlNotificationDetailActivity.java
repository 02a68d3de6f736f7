/*
 * Shows a drop bowl opened from a notification and lets the user join or leave it, edit, delete or
 * report it, search its members and share it. Work runs as a chain of server calls. The
 * notification reply builds dropBowl and fills the header. The member-count reply then sets
 * isUserPresent and totalItems, picks the visible menu items, and shows either the join view or
 * the members, messages and info tabs. Every reply comes back through onAPIResponse under the
 * index its request passed to VolleyHelper. The count request needs a stored location, so it may
 * first go through GPS detection. Sharing builds one Branch object and short link and hands them
 * to the chosen platform.
 */
package com.belrinia.notifications.details;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCreateNewDropBowlActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPGPSManager;
import com.belrinia.dropbowl.adapter.RPPagerAdapter;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlCardsFragment;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlDetailsFragment;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlMessagesFragment;
import com.belrinia.fragments.dropbowl.explore.RPDropbowlExploreListener;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPNotification;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPLocationListener;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPSelectRippleCardActivity;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPViewPagerWithoutSwipe;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the join button and share icons, as the APIObserver for every
 * VolleyHelper request, as the RPDropbowlExploreListener handed to the messages fragment, and as
 * the weakly held location callback given to RPGPSManager.
 */
public class RPDropBowlNotificationDetailActivity extends AppCompatActivity implements View.OnClickListener, APIObserver, RPDropbowlExploreListener, RPLocationListener {


    /**
     * Page positions in the order setUpExploreTabs adds the fragments: members, then messages,
     * then info. The notification-driven tab jump uses the same positions 1 and 2.
     */
    private static final int MEMBERS_TAB_TAG = 0;
    private static final int MESSAGES_TAB_TAG = 1;
    private static final int INFO_TAB_TAG = 2;
    /**
     * Tag passed with the delete request; its reply is handled under case 50 of onAPIResponse.
     */
    private static final String DELETE_MY_DROP_BOWLS_TAG = "deleteMyDropBowls";

    /**
     * Tag passed with every member-count request; its reply is handled under case 30 of
     * onAPIResponse.
     */
    public static final String DROP_BOWL_USERS_COUNT_TAG = "dropBowlUsersCount";
    public static final int RIPPLE_DROPPED_RIPPLE_CARD = 6;
    /**
     * RIPPLE_DROP_BOWL_UPDATION and RIPPLE_DROP_BOWL_MESSAGE_SENT hold the same values, 12 and 13,
     * as the notification type ids that case 36 of onAPIResponse tests to open the info or
     * messages tab.
     */
    public static final int RIPPLE_DROP_BOWL_UPDATION = 12;
    public static final int RIPPLE_DROP_BOWL_MESSAGE_SENT = 13;
    public static final int RIPPLE_DROP_BOWL_INVITE = 14;

    /**
     * Request codes onActivityResult compares against: one for the edit screen, one for the picker
     * of users to share with.
     */
    private static final int UPDATE_DROP_BOWL_ACTIVITY_CODE = 3334;
    private static final int SHARE_ON_RIPPLE_INTENT = 3338;

    private Toolbar toolbar;
    private TabLayout tl_exploreTabs;

    /**
     * Swiping is turned off while the members page is shown and turned on for the other pages by
     * the listener added in setUpExploreTabs.
     */
    private RPViewPagerWithoutSwipe vp_explorePager;

    RPApplication application;

    private ImageView iv_dropBowlImage;
    private TextView tv_dropBowlName;
    private TextView tv_dropBowlDesc;
    private ImageView iv_ownerThumbnail;
    private TextView tv_ownerName;
    private TextView tv_ownerJob;
    private RelativeLayout shareCardView;
    private ImageView ivShareFacebook;
    private ImageView ivShareOnRipple;
    private ImageView ivShareWhatsApp;
    private ImageView ivShareLinkedin;
    private ImageView ivShareMessenger;
    private EditText et_search;
    private RelativeLayout shareCardOptionsView;


    private LinearLayout ll_topContainer;
    private RelativeLayout rl_toolBarGreenBackground;
    private View rl_joinDropbowlButton;
    private View rl_progressBarContainer;
    private View rl_joinContainer;
    private View rl_tabContainer;
    private RelativeLayout rl_titleContainer;
    private LinearLayout ll_searchContainer;

    private TextView tv_dropBowlUserCount;

    private MenuItem leaveMenuItem;
    private MenuItem editMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem reportMenuItem;
    private MenuItem searchMenuItem;
    private MenuItem shareMenuItem;


    private RPDropBowlDetailsFragment dropBowlDetailsFragment;
    private RPDropBowlCardsFragment dropBowlCardsFragment;
    private RPPagerAdapter adapter;

    /**
     * Header height measured when setDropBowlValues runs.
     */
    int topContainerHeight;

    /**
     * Stays null until the notification reply is parsed, and is cleared again after a successful
     * delete. Every request builder and the share object read its id.
     */
    private RPDropBowl dropBowl;
    /**
     * Member count from the latest count reply. It feeds the member label, the fragments and the
     * shared link metadata.
     */
    private int totalItems;
    /**
     * Whether the current user belongs to the drop bowl, from the latest count reply. It decides
     * between the join view and the tabs, and picks the failure message for a join or leave.
     */
    private boolean isUserPresent;
    private boolean showExchange;
    /**
     * Set from the notification type. After the tabs are built, these flags pick the messages or
     * info page to open.
     */
    private boolean isMessageNotification;
    private boolean isUpdateNotification;


    /**
     * Set true once an edited drop bowl comes back from the edit screen.
     */
    private boolean isRefresh = false;
    /**
     * True while the user types in the search field, so the count request shows the cards
     * fragment's own progress bar instead of a dialog. Every API reply clears it.
     */
    private boolean isSearch = false;
    /**
     * Becomes true once the notification details load, and is returned to the caller on back
     * press.
     */
    private boolean isRead = false;


    /**
     * Reset to 1 before each count request.
     */
    private int currentPage;


    CallbackManager callbackManager;
    ShareDialog shareDialog;

    /**
     * Each showProgressDialog call replaces this reference with a new dialog, so
     * dismissProgressDialog and dismissLoadingIndicators close only the most recently shown one.
     */
    private ProgressDialog progressBar;
    /**
     * Created in startLocationDetection and stopped in onLocationCallback after the first fix.
     */
    private RPGPSManager gpsManager;
    private boolean isMenuItemsCreated;
    /**
     * Id of the notification to show, read from the launching intent and sent with the details
     * request.
     */
    private String notificationId;

    /**
     * Initializes the UI and requests the notification details.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_drop_bowl_explore);
        initUI();
        setUpListeners();
        // Read after the views are set up so it is in place before onCreateOptionsMenu sends the
        // details request.
        notificationId=getIntent().getStringExtra("notificationId");
        // The request goes out from onCreateOptionsMenu: its answer leads to the count response,
        // which shows the menu items. Everything that depends on the drop bowl waits for it.

    }

    /**
     * Looks up each view once and stores it in a field. It must run before setUpListeners, which
     * attaches listeners to these fields.
     */
    private void initUI() {

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar has to come first, because getSupportActionBar only returns this
        // toolbar after it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle("");

        // The title and search containers both sit inside the toolbar. showSearchBar and
        // hideSearchBar swap their visibility.
        rl_titleContainer = (RelativeLayout) toolbar.findViewById(R.id.rl_title_container);
        ll_searchContainer = (LinearLayout) toolbar.findViewById(R.id.ll_search_container);
        et_search = (EditText) toolbar.findViewById(R.id.et_search);

        ll_topContainer = (LinearLayout) findViewById(R.id.ll_top_container);
        rl_toolBarGreenBackground = (RelativeLayout) findViewById(R.id.rl_toolbar_green_background);

        iv_dropBowlImage = (ImageView) findViewById(R.id.iv_drop_bowl_picture);
        tv_dropBowlName = (TextView) findViewById(R.id.tv_drop_bowl_name);
        tv_dropBowlDesc = (TextView) findViewById(R.id.tv_drop_bowl_description);
        iv_ownerThumbnail = (ImageView) findViewById(R.id.iv_drop_bowl_owner_pic);
        tv_ownerName = (TextView) findViewById(R.id.tv_owner_name);
        tv_ownerJob = (TextView) findViewById(R.id.tv_owner_job);
        tv_dropBowlUserCount = (TextView) findViewById(R.id.tv_drop_bowl_details);

        rl_joinDropbowlButton = findViewById(R.id.rl_join_drop_bowl);
        rl_progressBarContainer = findViewById(R.id.rl_progress_bar_container);
        rl_joinContainer = findViewById(R.id.rl_join_container);
        rl_tabContainer = findViewById(R.id.rl_tab_container);

        tl_exploreTabs = (TabLayout) findViewById(R.id.tl_explore_tabs);
        vp_explorePager = (RPViewPagerWithoutSwipe) findViewById(R.id.vp_explore_pager);


        // A tap on the share panel itself closes it. The ripple icon gets its listener here, and
        // the other platform icons get theirs in setUpListeners.
        shareCardView = (RelativeLayout) findViewById(R.id.share_panel);
        shareCardView.setOnClickListener(this);
        shareCardOptionsView = (RelativeLayout) findViewById(R.id.share_card_options_panel);
        ivShareFacebook = (ImageView) findViewById(R.id.iv_share_fb);
        ivShareOnRipple = (ImageView) findViewById(R.id.iv_share_ripple);
        ivShareOnRipple.setOnClickListener(this);

        ivShareWhatsApp = (ImageView) findViewById(R.id.iv_share_whatsApp);
        ivShareLinkedin = (ImageView) findViewById(R.id.iv_share_linkedin);
        ivShareMessenger = (ImageView) findViewById(R.id.iv_share_messenger);
        // Paging starts off because the members page is the first page shown.
        vp_explorePager.setPagingEnabled(false);


        callbackManager = CallbackManager.Factory.create();
        // Dialog bound to this activity and reused by shareDropBowlOnFacebook.
        shareDialog = new ShareDialog(this);
        // Used for online checks and for the stored location that every count request needs.
        application = (RPApplication) this.getApplication();


    }

    private void setUpListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back arrow first closes an open search bar and only leaves the screen when no
                // search is showing.
                if (ll_searchContainer.getVisibility() == View.VISIBLE) {
                    hideSearchBar();
                    // Clearing a non-empty field fires onTextChanged, which sends a fresh
                    // unfiltered count request. An empty field is left alone so no extra request
                    // goes out.
                    if (!et_search.getText().toString().isEmpty()) {
                        et_search.setText("");
                    }
                } else {
                    onBackPressed();
                }


            }
        });
        rl_joinDropbowlButton.setOnClickListener(this);

        ivShareMessenger.setOnClickListener(this);
        ivShareFacebook.setOnClickListener(this);
        ivShareWhatsApp.setOnClickListener(this);
        ivShareLinkedin.setOnClickListener(this);


        // Each text change, whether typed or set in code, sends one count request filtered by the
        // current text.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Must be set before the call so getDropBowlUserCount shows the cards fragment's
                // progress bar rather than a blocking dialog.
                isSearch = true;
                getDropBowlUserCount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Fills the header from the drop bowl. With a null drop bowl no text or image is set, but the
     * height is still measured.
     */
    private void setDropBowlValues(RPDropBowl dropBowl) {


        if (dropBowl != null) {
            tv_dropBowlName.setText(dropBowl.getDropBowlName());
            tv_dropBowlDesc.setText(dropBowl.getDropBowlDescription());
            tv_ownerName.setText(RPUtility.upperCaseFirst(dropBowl.getOwner().getFirstName() + " " + RPUtility.upperCaseFirst(dropBowl.getOwner().getLastName())));
            // Job and company are joined by a bare comma, so "Designer" and "Studio" show as
            // "Designer,Studio".
            tv_ownerJob.setText(dropBowl.getOwner().getJob() + "," + dropBowl.getOwner().getCompany());
            // The drop bowl picture is loaded three times: plain into the header, and circled with
            // a green border into iv_drop_bowl_pic. The owner thumbnail is circled with a grey
            // border. Only the first two loads have placeholders.
            Picasso.with(this).load(dropBowl.getDropBowlImageURL()).placeholder(R.drawable.profile_pic_placeholder).error(R.drawable.profile_pic_placeholder).into(iv_dropBowlImage);
            Picasso.with(this).load(dropBowl.getOwner().getThumbnail()).transform(new CircleTransform(2, ContextCompat.getColor(this, R.color.drop_bowl_tab_border_grey))).placeholder(R.drawable.thumb_image_place_holder).error(R.drawable.thumb_image_place_holder).into(iv_ownerThumbnail);
            Picasso.with(this).load(dropBowl.getDropBowlImageURL()).transform(new CircleTransform(2, ContextCompat.getColor(this, R.color.TopBarGreen))).into(((ImageView) findViewById(R.id.iv_drop_bowl_pic)));

        }

        // Taken from ll_topContainer's current measured size at the time this runs.
        topContainerHeight = ll_topContainer.getMeasuredHeight();

    }

    /**
     * Requests the location permission if it is missing, otherwise starts GPS location updates
     * when the app is online.
     */
    private void startLocationDetection() {

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the value onRequestPermissionsResult checks before retrying
            // detection.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            if (application.isAppOnline()) {
                // Through the WeakReference, the GPS manager's reference alone does not keep this
                // activity reachable.
                WeakReference<RPLocationListener> locationCallback = new WeakReference<RPLocationListener>(this);
                gpsManager = new RPGPSManager(getApplicationContext(), locationCallback);
                // When GPS is unavailable nothing starts, so no location arrives and the count
                // request is not sent from here.
                if (gpsManager.isGPSAvailable()) {
                    gpsManager.startLocationUpdates();
                }
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Retries only on request code 1 with the first permission granted. On denial no location
        // is found and the member count stays unfetched.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationDetection();
        }
    }

    /**
     * Stores the detected location if it is better than the current one and refreshes the drop
     * bowl user count. The first fix is enough, so location updates stop here.
     */
    @Override
    public void onLocationCallback(Location location) {
        gpsManager.stopLocationUpdates();
        // The count request below is sent whether or not the new fix replaced the stored one.
        if (RPUtility.isBetterLocation(location, application.getLocation())) {
            application.setLocation(location);
        }
        getDropBowlUserCount();
    }


    /**
     * Inflates the explore menu and hides the leave, delete, edit and report options until the
     * drop bowl details are loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dropbowl_explore_menu, menu);
        // The items are looked up on the toolbar's menu right after inflating so every menu field
        // is set before any reply tries to show or hide it.
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        shareMenuItem = toolbar.getMenu().findItem(R.id.action_share);
        leaveMenuItem = toolbar.getMenu().findItem(R.id.action_leave);
        deleteMenuItem = toolbar.getMenu().findItem(R.id.action_delete);
        editMenuItem = toolbar.getMenu().findItem(R.id.action_edit);
        reportMenuItem = toolbar.getMenu().findItem(R.id.action_report);

        isMenuItemsCreated = true;
        leaveMenuItem.setVisible(false);
        deleteMenuItem.setVisible(false);
        editMenuItem.setVisible(false);
        reportMenuItem.setVisible(false);
        // The menu fields are filled just above, so by the time case 30 reaches displayMenuItems
        // and searchMenuItem they are not null.
        getNotificationDetails();

        return true;
    }

    /**
     * Share is always shown. Until the drop bowl loads, nothing else changes. Once it loads, leave
     * follows membership and the editable flag then overrides it. For example, a member of someone
     * else's bowl sees share, leave and report, while an editor sees share, edit and delete.
     */
    private void displayMenuItems() {
        shareMenuItem.setVisible(true);
        if (dropBowl != null) {
            if (isUserPresent) {
                leaveMenuItem.setVisible(true);

            } else {
                leaveMenuItem.setVisible(false);

            }


            // The flag is compared as the exact string "true". Any other value, including "TRUE",
            // is treated as not editable.
            if (dropBowl.getEditable().equals("true")) {
                deleteMenuItem.setVisible(true);
                editMenuItem.setVisible(true);
                leaveMenuItem.setVisible(false);
                reportMenuItem.setVisible(false);

            } else {
                deleteMenuItem.setVisible(false);
                editMenuItem.setVisible(false);
                reportMenuItem.setVisible(true);
            }
        }


    }

    /**
     * Performs the action of the menu item selected by the user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_search:

                showSearchBar();


                break;

            case R.id.action_share:
                showSharePanel();
                break;


            case R.id.action_leave:
                // "0" asks the server to remove the user's card; the join button sends "1".
                addRemoveCardFromDropBowl("0");
                break;

            case R.id.action_report:
                reportAbuse();
                break;

            case R.id.action_edit:
                showEditDropBowlScreen();
                break;

            case R.id.action_delete:
                showDeletePrompt();
                break;
            default:
                // Ids not handled above go to the superclass, and its result is returned.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * To hide actionbar and show search toolbar on search icon click.
     */
    private void showSearchBar() {
        // Every other menu item is hidden while searching, so only the search field shows in the
        // toolbar.
        ll_searchContainer.setVisibility(View.VISIBLE);
        rl_titleContainer.setVisibility(View.GONE);
        searchMenuItem.setVisible(false);
        deleteMenuItem.setVisible(false);
        editMenuItem.setVisible(false);
        leaveMenuItem.setVisible(false);
        reportMenuItem.setVisible(false);
        shareMenuItem.setVisible(false);
    }

    /**
     * To hide search toolbar and show actionbar on search bar close click.
     */
    private void hideSearchBar() {
        rl_titleContainer.setVisibility(View.VISIBLE);
        ll_searchContainer.setVisibility(View.GONE);
        // Search is turned back on here without a check. On pages other than members, the page
        // listener hides it again right after calling this method.
        searchMenuItem.setVisible(true);
        // Restores leave, edit, delete, report and share according to membership and the editable
        // flag.
        displayMenuItems();
    }

    /**
     * Install update drop bowl screen to edit the current drop bowl.
     */
    private void showEditDropBowlScreen() {
        Intent intent = new Intent(this, RPCreateNewDropBowlActivity.class);
        // The drop bowl goes as a parcelable under "dropBowl". onActivityResult reads the updated
        // one back under the same key.
        intent.putExtra("dropBowl", dropBowl);
        startActivityForResult(intent, UPDATE_DROP_BOWL_ACTIVITY_CODE);
        overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    /**
     * Show delete prompt to confirm drop bowl deletion.
     */
    private void showDeletePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.delete_drop_bowl_prompt));
        // Cancelable, so a back press or outside tap closes the prompt without deleting.
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteDropBowl();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Tells the caller through "isRead" whether the notification details were loaded. A
        // successful delete instead finishes with a "refresh" extra.
        setResult(RESULT_OK,new Intent().putExtra("isRead",isRead));
        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);

    }

    /**
     * Perform interaction as per the user click: share the drop bowl on the selected platform or
     * join it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the ripple option closes the panel before acting. The other platform options
            // leave it open while their link is generated.
            case R.id.share_panel:
                hideSharePanel();
                break;
            case R.id.iv_share_ripple:
                hideSharePanel();
                startRippleCardSelectActivity();
                break;
            case R.id.iv_share_whatsApp:
                shareDropBowlOnWhatsapp();
                break;
            case R.id.iv_share_fb:
                shareDropBowlOnFacebook();
                break;
            case R.id.iv_share_messenger:
                shareDropBowlOnMessenger();
                break;
            case R.id.iv_share_linkedin:
                shareDropBowlOnLinkedIn();
                break;

            case R.id.rl_join_drop_bowl:
                addRemoveCardFromDropBowl("1");
                break;
            default:
                break;
        }
    }

    private void startRippleCardSelectActivity() {
        Intent intent = new Intent(this, RPSelectRippleCardActivity.class);
        // The picker returns the chosen users together with this id. onActivityResult handles the
        // reply under SHARE_ON_RIPPLE_INTENT.
        intent.putExtra("sharedObjectId", dropBowl.getDropBowlId());
        startActivityForResult(intent, SHARE_ON_RIPPLE_INTENT);
        overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);

    }

    private void getNotificationDetails(){
        // Shows a cancelable dialog that case 36 of onAPIResponse dismisses.
        showProgressDialog(getString(R.string.fetching_notification_details),true);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // String.valueOf turns a missing extra into the text "null" rather than failing here.
        NameValuePair requestIdParam = new BasicNameValuePair("notificationId",
                String.valueOf(notificationId));
        nameValuePairs.add(requestIdParam);

        Map<String, String> header = RPUtility.getHeader(getApplicationContext());
        // 36 matches the case in onAPIResponse that parses the notification and drop bowl.
        VolleyHelper.getInstance(getApplicationContext()).getNotificationDetails(36, nameValuePairs, header, this);
    }

    /**
     * Fetch the member count of the drop bowl from the server.
     */
    private void getDropBowlUserCount() {
        // Any exception while building the request ends in the could-not-fetch alert.
        try {
            if (application.isOnline()) {

                // With no stored location, the indicator is dismissed and detection starts.
                // onLocationCallback calls this method again once a fix arrives.
                if (application.getLocation() != null) {
                    if (!isSearch) {
                        showProgressDialog(getResources().getString(R.string.fetching_drop_bowl_details), false);
                    } else {
                        dropBowlCardsFragment.showProgressBar();

                    }
                    // Each count request starts the listing again from the first page.
                    currentPage = 1;

                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    NameValuePair dropBowlId = new BasicNameValuePair("dropBowlId",
                            dropBowl.getDropBowlId());
                    nameValuePairs.add(dropBowlId);
                    NameValuePair ownerId = new BasicNameValuePair("ownerId",
                            dropBowl.getOwnerUserId());
                    nameValuePairs.add(ownerId);
                    NameValuePair dropBowlTypeId = new BasicNameValuePair("dropBowlTypeId",
                            dropBowl.getDropBowlTypeId());
                    nameValuePairs.add(dropBowlTypeId);
                    // Coordinates are sent as text through RPUtility.convertToUTF8.
                    NameValuePair latitudeValuePair = new BasicNameValuePair
                            ("latitude", RPUtility.convertToUTF8(String
                                    .valueOf(application.getLocation().getLatitude())));
                    nameValuePairs.add(latitudeValuePair);
                    NameValuePair longitudeValuePair = new BasicNameValuePair
                            ("longitude", RPUtility.convertToUTF8(String
                                    .valueOf(application.getLocation().getLongitude())));
                    nameValuePairs.add(longitudeValuePair);
                    // Empty when no search is active, which asks for the unfiltered member list.
                    NameValuePair searchString = new BasicNameValuePair
                            ("searchString", et_search.getText().toString());
                    nameValuePairs.add(searchString);

                    Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                    // Index 30 and the count tag match case 30 of onAPIResponse, which updates
                    // membership, menus and tabs.
                    VolleyHelper.getInstance(getApplicationContext()).countOfDropBowlUsers
                            (30, nameValuePairs, header,
                                    DROP_BOWL_USERS_COUNT_TAG, this);
                } else {
                    dismissLoadingIndicators();
                    startLocationDetection();
                }
            } else {
                // Offline, the alert is shown and any open indicator is closed. No request goes
                // out.
                showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
                dismissLoadingIndicators();
            }
        } catch (Exception exception) {
            showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));
        }

    }


    /**
     * Show progressbar and request the server to join ("1") or leave ("0") the drop bowl.
     */
    private void addRemoveCardFromDropBowl(String addCard) {
        // Local lookup of the same application object the field holds.
        RPApplication application = (RPApplication) getApplication();
        if (application.isOnline()) {
            // Only "1" gets the joining message. Any other value is shown as leaving.
            if (addCard.equals("1")) {
                showProgressDialog(getResources().getString(R.string.joining_drop_bowl), true);
            } else {
                showProgressDialog(getResources().getString(R.string.leaving_drop_bowl), true);
            }

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            NameValuePair dropBowlId = new BasicNameValuePair
                    ("dropBowlId", dropBowl.getDropBowlId
                            ());
            nameValuePairs.add(dropBowlId);
            NameValuePair addCards = new BasicNameValuePair
                    ("addCard",addCard);
            nameValuePairs.add(addCards);
            Map<String, String> header = RPUtility.getHeader(getApplicationContext());
            // Index 26 matches the case in onAPIResponse that, on success, fetches the count again
            // so the join view or tabs reflect the new membership.
            VolleyHelper.getInstance(getApplicationContext()).addRemoveCardFromDropBowl
                    (26, nameValuePairs,
                            header, this);
        } else {
            showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
        }

    }

    /**
     * Requests deletion of the current drop bowl from the server.
     */
    private void deleteDropBowl() {
        try {
            RPApplication application = (RPApplication) getApplication();
            // Checks isAppOnline, the same check startLocationDetection uses, while the count and
            // join requests check isOnline.
            if (application.isAppOnline()) {
                showProgressDialog(getString(R.string.deleting), true);
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                BasicNameValuePair dropBowlIdValuePair = new BasicNameValuePair
                        ("dropBowlId", dropBowl.getDropBowlId());
                nameValuePairs.add(dropBowlIdValuePair);

                Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                // Index 50 matches the case in onAPIResponse that finishes this screen with a
                // "refresh" extra on success.
                VolleyHelper.getInstance(getApplicationContext())
                        .deleteMyDropBowls(50, nameValuePairs,
                                header, DELETE_MY_DROP_BOWLS_TAG, this);
            } else {
                // When offline, no request is sent and the user is told so.
                dismissProgressDialog();
                showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissProgressDialog();
        }
    }

    /**
     * This method reports the drop bowl as abusive.
     */
    private void reportAbuse() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The reason is a fixed string resource, and the body is sent as JSON rather than as
            // name/value pairs.
            jsonObject.put("dropBowlId", dropBowl.getDropBowlId());
            jsonObject.put("reason", getResources().getString(R.string.report_abuse));
            Map<String, String> header = RPUtility.getHeader(getApplicationContext());
            // Shown only after the body is built, so a JSON failure above leaves no dialog open.
            showProgressDialog(getString(R.string.reporting_drop_bowl), false);
            // Sent without an online check. Index 45 matches the case in onAPIResponse that shows
            // the reported or failed alert.
            VolleyHelper.getInstance(getApplicationContext()).reportAbuse(45, jsonObject, header, this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Get server response and perform desired action as per the response.
     */
    @Override
    public void onAPIResponse(boolean isSuccess, String response, int apiRequestId, int apiIndex) {
        // Cleared on every reply, success or failure, so the next count request uses the dialog
        // unless the user types again.
        this.isSearch = false;
        if (isSuccess) {
            switch (apiIndex) {
                case 30:
                    try {
                        dismissProgressDialog();
                        JSONObject responseJson = new JSONObject(response);
                        boolean hasError = responseJson.optBoolean("hasError");
                        if (!hasError) {
                            JSONObject modelObject = responseJson.getJSONObject("model");
                            // optInt gives 0 when "count" is missing, so a malformed model shows
                            // "0 member".
                            totalItems = modelObject.optInt("count");
                            isUserPresent = modelObject.optBoolean("isUserPresent");
                            showExchange = modelObject.optBoolean("showExchange");
                            displayMenuItems();
                            // Only counts above 1 get the plural: 2 shows "2 members", while 1 and
                            // 0 show "1 member" and "0 member".
                            if (totalItems > 1) {
                                tv_dropBowlUserCount.setText(totalItems + " " + getResources().getString(R.string.members));
                            } else {
                                tv_dropBowlUserCount.setText(totalItems + " " + getResources().getString(R.string.member));
                            }

                            // Non-members see the join view and header. Dropping adapter and
                            // dropBowlCardsFragment means a later successful join rebuilds the
                            // tabs through setUpExploreTabs.
                            if (!isUserPresent) {
                                rl_progressBarContainer.setVisibility(View.INVISIBLE);
                                rl_joinContainer.setVisibility(View.VISIBLE);
                                ll_topContainer.setVisibility(View.VISIBLE);
                                rl_tabContainer.setVisibility(View.INVISIBLE);
                                adapter = null;
                                dropBowlCardsFragment = null;
                                searchMenuItem.setVisible(false);
                            } else {
                                rl_progressBarContainer.setVisibility(View.INVISIBLE);
                                rl_joinContainer.setVisibility(View.INVISIBLE);
                                // Members get the tabs instead of the header.
                                ll_topContainer.setVisibility(View.GONE);
                                searchMenuItem.setVisible(true);
                                // When the tabs already exist, the cards fragment is updated in
                                // place and re-filtered with the current search text instead of
                                // being rebuilt.
                                if(dropBowlCardsFragment!=null){
                                    rl_tabContainer.setVisibility(View.VISIBLE);
                                    dropBowlCardsFragment.setShowExchange(showExchange);
                                    dropBowlCardsFragment.setTotalCount(totalItems);
                                    dropBowlCardsFragment.search(et_search.getText().toString());
                                }
                                else {
                                    setUpExploreTabs(vp_explorePager);
                                }


                            }
                        } else {
                            showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));
                        }
                    } catch (Exception exception) {
                        dismissProgressDialog();
                        showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));
                    }
                    break;
                case 26:
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        boolean hasError = responseJson.optBoolean("hasError");
                        dismissProgressDialog();
                        // The message depends on membership before the request: a non-member was
                        // joining, so the card could not be dropped, and a member was leaving, so
                        // it could not be removed.
                        if (hasError) {
                            String message;
                            if (!isUserPresent) {
                                message = getString(R.string.your_card_could_not_be_dropped);
                            } else {
                                message = getString(R.string.your_card_could_not_be_removed);
                            }
                            showAlertDialog(message);
                        } else {
                            // A successful join or leave re-fetches the count, which switches
                            // between the join view and the tabs.
                            getDropBowlUserCount();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        dismissProgressDialog();
                    }
                    break;
                case 50:
                    try {
                        dismissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean hasError = jsonObject.optBoolean("hasError");
                            if (!hasError) {
                                try {
                                    // Sets the result before finish so the caller receives the
                                    // "refresh" extra.
                                    setResult(RESULT_OK,new Intent().putExtra("refresh",true));
                                    dropBowl = null;
                                    finish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                RPUtility.showAlertDialog(this, getString(R.string
                                        .drop_bowl_delete_failed));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            RPUtility.showAlertDialog(this, getString(R.string
                                    .drop_bowl_delete_failed));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        dismissProgressDialog();
                    }
                    break;
                case 45:
                    try {
                        dismissProgressDialog();
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            boolean hasError = jsonObject.optBoolean("hasError");
                            if (!hasError) {
                                RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_reported));
                            } else {
                                RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_report_failed));

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_report_failed));

                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        dismissProgressDialog();
                    }
                    break;
                case 36:
                    try {
                        dismissProgressDialog();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean hasError = jsonObject.optBoolean("hasError");
                        String hasErrorMessage = jsonObject.optString("message");

                        if (!hasError) {
                            JSONObject modelObject = jsonObject.getJSONObject("model");

                            if (modelObject != null) {
                                RPNotification rpNotification = new RPNotification(modelObject.getJSONObject("notification"));
                                // A notification has one type id, so at most one of these two
                                // flags is set. 13 opens the messages page and 12 opens the info
                                // page once the tabs exist.
                                if (rpNotification.getRippleTypeId() == 13) {
                                    this.isMessageNotification = true;
                                }
                                if (rpNotification.getRippleTypeId() == 12) {
                                    this.isUpdateNotification = true;
                                }
                                // optJSONObject yields null when "dropBowl" is absent, and that
                                // null is passed straight to the RPDropBowl constructor.
                                final JSONObject dropBowlJson = modelObject.optJSONObject("dropBowl");

                                dropBowl = new RPDropBowl(dropBowlJson);
                                setDropBowlValues(dropBowl);
                                // The header is filled before the count is requested, so it shows
                                // even for non-members.
                                getDropBowlUserCount();
                                // Set only after the model is parsed. If anything above throws, it
                                // stays false and back press reports the notification as unread.
                                isRead=true;

                            }

                        } else {
                            RPUtility.showAlertDialog(this, getString(R.string.could_not_fetch_notification_details));
                        }

                    } catch (Exception exception) {
                        exception.printStackTrace();
                        dismissProgressDialog();
                    }
                    break;
                // Reply to the invite sent by shareDropBowlOnRipple. It is parsed, but nothing on
                // screen changes.
                case 46:
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        responseJson.optBoolean("hasError");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        } else {
            // Any failed request, whatever its index, shows the drop bowl details alert and closes
            // the latest progress dialog.
            showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));
            dismissProgressDialog();
        }
    }


    /**
     * register fragments and set pager adapter to ViewPager.
     */
    private void setUpExploreTabs(ViewPager viewPager) {

        // The adapter takes three pages. The add order below fixes their positions: members 0,
        // messages 1, info 2.
        adapter = new RPPagerAdapter(getSupportFragmentManager(), 3);
        dropBowlCardsFragment = RPUtility.restoredOr(getSupportFragmentManager(), RPDropBowlCardsFragment.class, new RPDropBowlCardsFragment());
        RPDropBowlMessagesFragment dropBowlMessagesFragment = RPUtility.restoredOr(getSupportFragmentManager(), RPDropBowlMessagesFragment.class, new RPDropBowlMessagesFragment());
        dropBowlDetailsFragment = RPUtility.restoredOr(getSupportFragmentManager(), RPDropBowlDetailsFragment.class, new RPDropBowlDetailsFragment());


        // Each fragment gets the drop bowl and the counts from the latest reply before it is added
        // to the adapter.
        dropBowlCardsFragment.setDropBowl(dropBowl);
        dropBowlCardsFragment.setShowExchange(showExchange);
        dropBowlCardsFragment.setTotalCount(totalItems);

        dropBowlMessagesFragment.setDropBowl(dropBowl);
        // The messages fragment reports back through hideImageLayout and showImageLayout on this
        // activity.
        dropBowlMessagesFragment.setDropbowlExploreListener(this);


        dropBowlDetailsFragment.setDropBowl(dropBowl);
        dropBowlDetailsFragment.setUserCount(totalItems);

        adapter.addFragment(dropBowlCardsFragment, getResources().getString(R.string.MEMBERS));
        adapter.addFragment(dropBowlMessagesFragment, getResources().getString(R.string.MESSAGES));
        adapter.addFragment(dropBowlDetailsFragment, getResources().getString(R.string.INFO));
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive from any position, so switching
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);

        rl_tabContainer.setVisibility(View.VISIBLE);
        vp_explorePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // On the members page, swiping stops and the search bar reappears only if a search
                // text is still set.
                if (position == 0) {
                    vp_explorePager.setPagingEnabled(false);
                    if (!et_search.getText().toString().isEmpty()) {
                        showSearchBar();
                    } else {
                        hideSearchBar();
                    }
                } else {
                    vp_explorePager.setPagingEnabled(true);
                    hideSearchBar();
                    searchMenuItem.setVisible(false);

                }
                // Every page except messages expands the header again.
                if (position != 1) {
                    showImageLayout();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // post runs this on the UI thread after the current message, once the pager has its
        // adapter. The notification jump then selects page 1 or 2.
        tl_exploreTabs.post(new Runnable() {
            @Override
            public void run() {
                tl_exploreTabs.setupWithViewPager(viewPager);
                if (isMessageNotification) {
                    viewPager.setCurrentItem(1);
                }
                if (isUpdateNotification) {
                    viewPager.setCurrentItem(2);
                }
            }
        });

    }


    /**
     * Hide share cards panel options with a slide down animation.
     */
    private void hideSharePanel() {
        Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        shareCardOptionsView.startAnimation(bottomDown);
        // The panel stays visible until the slide-down ends and only becomes invisible in
        // onAnimationEnd.
        bottomDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareCardView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Shows a progress dialog with the given message. The dialog is always cancelable.
     */
    private void showProgressDialog(String message, boolean isCancelable) {
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(true);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        progressBar.dismiss();
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Closes the same latest progress dialog that dismissProgressDialog closes.
     */
    private void dismissLoadingIndicators() {

        progressBar.dismiss();
    }


    /**
     * Collapses the header to toolbar height and fades in the green toolbar background. The green
     * background's visibility is the collapsed flag, so a second call while collapsed does
     * nothing.
     */
    @Override
    public void hideImageLayout() {
        if (rl_toolBarGreenBackground.getVisibility() != View.VISIBLE) {
            // For example, a header measured at 660 px and a toolbar at 168 px shrink from 660 to
            // 168 over 200 ms, and the layout height is set on each frame.
            ValueAnimator anim = ValueAnimator.ofInt(ll_topContainer.getMeasuredHeight(), toolbar.getMeasuredHeight());

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = ll_topContainer.getLayoutParams();
                    layoutParams.height = val;
                    ll_topContainer.setLayoutParams(layoutParams);
                }
            });

            anim.setDuration(200);
            anim.start();

            // Made visible before the fade so the fade-in is drawn, and so the visibility check
            // above sees it as collapsed at once.
            rl_toolBarGreenBackground.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(200);
            rl_toolBarGreenBackground.setAnimation(alphaAnimation);
            alphaAnimation.start();

        }
    }

    /**
     * Show share cards options panel with a slide up animation to share cards on different social
     * media platform.
     */
    private void showSharePanel() {
        // The outer panel must be visible before the options slide in, or the animation would not
        // show.
        Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        shareCardView.setVisibility(View.VISIBLE);
        shareCardOptionsView.startAnimation(bottomUp);
    }


    /**
     * Reverses hideImageLayout only while the header is collapsed. It grows the container from
     * toolbar height to a fixed 220 dp, not to topContainerHeight.
     */
    @Override
    public void showImageLayout() {
        if (rl_toolBarGreenBackground.getVisibility() == View.VISIBLE) {
            ValueAnimator anim = ValueAnimator.ofInt(toolbar.getMeasuredHeight(), RPUtility.convertDpTpPixels(this, 220));
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = ll_topContainer.getLayoutParams();
                    layoutParams.height = val;
                    ll_topContainer.setLayoutParams(layoutParams);
                }
            });

            anim.setDuration(200);
            anim.start();

            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(200);
            rl_toolBarGreenBackground.setAnimation(alphaAnimation);

            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The green background is hidden only when the fade-out ends, so it stays
                    // visible, and a repeated call still passes the check, during the 200 ms fade.
                    rl_toolBarGreenBackground.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            alphaAnimation.start();
            // Hides any keyboard left open by the focused view as the header expands.
            RPUtility.hideSoftKeyboard(this, getCurrentFocus());
        }
    }


    /**
     * This method shares current drop bowl on whatsapp
     */

    private void shareDropBowlOnWhatsapp() {
        showProgressDialog(getString(R.string.generating_link), false);

        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();


        LinkProperties linkProperties = new LinkProperties()
                .setChannel("whatsapp")
                .setFeature("dropbowlShare");

        // Link creation runs asynchronously. The generating-link dialog is closed first thing in
        // the callback, whatever the outcome.
        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String branchIOLink, BranchError error) {
                dismissProgressDialog();
                if (error == null) {

                    PackageManager pm = getPackageManager();
                    try {
                        // getPackageInfo throws NameNotFoundException when WhatsApp is not
                        // installed, which leads to the not-installed alert.
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The message is the share title, a newline, then the short link.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, branchUniversalObject.getTitle() + "\n" + branchIOLink);
                        sendIntent.setType("text/plain");
                        // setPackage sends the intent straight to WhatsApp, with no chooser.
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (PackageManager.NameNotFoundException e) {
                        RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.whatsapp_not_installed));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.card_not_shared));
                }
            }
        });


    }

    /**
     * This method shares drop bowl on LinkedIn
     */
    private void shareDropBowlOnLinkedIn() {
        showProgressDialog(getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("linkedin")
                .setFeature("dropbowlShare");

        final Activity activity = this;

        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(final String branchIOLink, BranchError error) {
                dismissProgressDialog();
                if (error == null) {
                    // The share is only posted after the LinkedIn session authenticates with these
                    // scopes. An auth error only shows an alert.
                    LISessionManager.getInstance(activity).init(activity, Scope.build(Scope.R_BASICPROFILE,
                            Scope.R_EMAILADDRESS, Scope.RW_COMPANY_ADMIN, Scope.W_SHARE), new AuthListener() {
                        @Override
                        public void onAuthSuccess() {
                            try {
                                // A second progress dialog covers the share post and is dismissed
                                // in onApiSuccess and onApiError.
                                showProgressDialog(getString(R.string.sharing_drop_bowl), false);
                                String likedInApiUrl = "https://api.linkedin.com/v1/people/~/shares";
                                JSONObject body = new JSONObject();
                                body.put("comment", branchUniversalObject.getTitle());
                                final JSONObject codeJsonObject = new JSONObject();
                                // Visibility code "anyone" makes the post public.
                                codeJsonObject.put("code", "anyone");
                                body.put("visibility", codeJsonObject);

                                final JSONObject contentJsonObject = new JSONObject();
                                contentJsonObject.put("title", branchUniversalObject.getTitle());
                                contentJsonObject.put("description", branchUniversalObject.getDescription());
                                // The Branch short link goes in as the shared URL, and the drop
                                // bowl picture as its image.
                                contentJsonObject.put("submitted-url", branchIOLink);
                                contentJsonObject.put("submitted-image-url", branchUniversalObject.getImageUrl());
                                body.put("content", contentJsonObject);


                                APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                                apiHelper.postRequest(getApplicationContext(), likedInApiUrl, body, new ApiListener() {
                                    @Override
                                    public void onApiSuccess(ApiResponse apiResponse) {
                                        dismissProgressDialog();
                                        RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_shared));
                                    }

                                    @Override
                                    public void onApiError(LIApiError liApiError) {
                                        dismissProgressDialog();
                                        RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                                    }
                                });
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                            }
                        }

                        @Override
                        public void onAuthError(LIAuthError liAuthError) {
                            RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                        }
                    }, true);
                } else {
                    RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.card_not_shared));
                }

            }
        });
    }

    /**
     * This method shares current drop bowl on facebook
     */
    private void shareDropBowlOnFacebook() {
        showProgressDialog(getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("facebook")
                .setFeature("cardsharingother");

        branchUniversalObject.generateShortUrl(getApplicationContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String branchIOLink, BranchError error) {

                dismissProgressDialog();
                if (error == null) {
                    // If the share dialog cannot show link content, only the not-shared alert
                    // appears.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(branchIOLink))
                                .setContentTitle(branchUniversalObject.getTitle())
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(branchUniversalObject.getImageUrl()))
                                .build();
                        shareDialog.show(facebookLinkContent);
                    } else {
                        RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                    }

                } else {
                    RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                }
            }
        });


    }

    private void shareDropBowlOnRipple(JSONArray selectedInvitees) {
        // Offline, nothing is sent and no message appears.
        if (application.isOnline()) {
            try {
                JSONArray invitees = new JSONArray();
                // Each selected id becomes one invitee object. For example, ["u1","u2"] becomes
                // [{"identifier":"u1","userPresent":true},{"identifier":"u2","userPresent":true}].
                for (int index = 0; index < selectedInvitees.length(); index++) {
                    String rippleUserId = selectedInvitees.getString(index);

                    JSONObject invitee = new JSONObject();
                    invitee.put("identifier", rippleUserId);
                    invitee.put("userPresent", true);
                    invitees.put(invitee);
                }

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("dropBowlId", dropBowl.getDropBowlId());
                jsonObject.put("invitees", invitees);


                Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                // Index 46 matches the invite case in onAPIResponse, which only parses the reply.
                VolleyHelper.getInstance(getApplicationContext()).inviteUsers(46, jsonObject, header, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Applies only with RESULT_OK and a non-null parcel. The name label and the details
        // fragment are updated, but the description and pictures in the header are not.
        if (resultCode == RESULT_OK && requestCode == UPDATE_DROP_BOWL_ACTIVITY_CODE) {
            RPDropBowl rpDropBowl = data.getParcelableExtra("dropBowl");
            if (rpDropBowl != null) {
                this.dropBowl = rpDropBowl;
                tv_dropBowlName.setText(dropBowl.getDropBowlName());
                dropBowlDetailsFragment.setDropBowl(dropBowl);
                dropBowlDetailsFragment.refresh();
                isRefresh = true;
            }
        }

        if (resultCode == RESULT_OK && requestCode == SHARE_ON_RIPPLE_INTENT) {
            String rpRippleUsersJson = data.getStringExtra("rippleUsers");
            String sharedObjectId = data.getStringExtra("sharedObjectId");
            try {
                // A malformed user list is only logged, and no invite is sent.
                final JSONArray jsonArray = new JSONArray(rpRippleUsersJson);
                // Posting defers the invite until after onActivityResult returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        shareDropBowlOnRipple(jsonArray);
                    }
                });

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }


    }

    private void shareDropBowlOnMessenger() {
        showProgressDialog(getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("messenger")
                .setFeature("cardsharingother");

        final Activity activity = this;
        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String branchIOLink, BranchError error) {

                dismissProgressDialog();
                if (error == null) {
                    if (MessageDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(branchIOLink))
                                .setContentTitle(branchUniversalObject.getTitle())
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(branchUniversalObject.getImageUrl()))
                                .build();
                        // Unlike Facebook, Messenger uses MessageDialog's static show with this
                        // activity rather than a stored dialog.
                        MessageDialog.show(activity, facebookLinkContent);
                    } else {
                        RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                    }
                } else {
                    RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                }
            }
        });
    }


    /**
     * Builds the Branch object every share option uses, from the drop bowl and the current user
     * stored in the local database.
     */
    private BranchUniversalObject getDropBowlShareShareUniversalObject() {

        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
        RPRippleUser user = databaseHelper.getCurrentUser();

        String shareDropBowlTitle = this.getResources().getString(R.string.branchio_share_dropbowl_title);
        // The name is trimmed and quoted, so "  Hikers " becomes 'Hikers'.
        shareDropBowlTitle = shareDropBowlTitle.replace(":dropBowlName", "'" + dropBowl.getDropBowlName().trim() + "'");
        // The ":fromUser" placeholder gets the user's first name, passed through upperCaseFirst
        // and trimmed.
        shareDropBowlTitle = shareDropBowlTitle.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()).trim());

        String shareDropBowlDescription = this.getResources().getString(R.string.branchio_share_dropbowl_description);


        // The thumbnail is preferred. When it is null or empty, the full drop bowl image is used
        // instead.
        String imageUrl = (dropBowl.getDropBowlThumbnailURL() == null || dropBowl.getDropBowlThumbnailURL().isEmpty()) ? dropBowl.getDropBowlImageURL() : dropBowl.getDropBowlThumbnailURL();

        // The canonical id is "dropbowlshare/" plus the drop bowl id, so id 42 gives
        // "dropbowlshare/42".
        BranchUniversalObject rippleCardObject = new BranchUniversalObject()
                .setCanonicalIdentifier("dropbowlshare/" + dropBowl.getDropBowlId())
                .setTitle(shareDropBowlTitle)
                .setContentDescription(shareDropBowlDescription)
                .setContentImageUrl(imageUrl).addContentMetadata("$ios_deepview", "ripplecard_share_drop_bowl")
                .addContentMetadata("$android_deepview", "ripplecard_share_drop_bowl")
                .addContentMetadata("$desktop_deepview", "ripplecard_share_drop_bowl")
                .addContentMetadata("dropBowlId", dropBowl.getDropBowlId())
                .addContentMetadata("dropBowlName", dropBowl.getDropBowlName())
                .addContentMetadata("fromUserId", user.getRippleUserId())
                .addContentMetadata("$og_main_image", dropBowl.getDropBowlImageURL())
                .addContentMetadata("$og_dropbowl_name", dropBowl.getDropBowlName())
                .addContentMetadata("$og_dropbowl_desc", dropBowl.getDropBowlDescription())
                .addContentMetadata("$og_dropbowl_members", totalItems + "")
                .addContentMetadata("fromName", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));

        return rippleCardObject;
    }


}
