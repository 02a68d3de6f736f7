/*
 * Shows one drop bowl passed in the launching intent and lets the user join, leave, search its
 * members, share, edit, delete or report it. The member count request sent from
 * onCreateOptionsMenu is the hinge. When the app has no location yet, that request first runs
 * permission and GPS detection, and the count response (API index 30) then decides whether the
 * screen shows the join header with tutorials or the three tabs of cards, messages and info. Calls
 * sent through VolleyHelper all return through onAPIResponse, keyed by their API index, while
 * progressBar holds the latest loading dialog that those responses dismiss. Share options build a
 * Branch short link from getDropBowlShareShareUniversalObject and pass it to a channel or to an
 * in-app invite, and a self-reposting runnable shows tutorials every three seconds until onPause
 * or onDestroy removes it.
 */
package com.belrinia.fragments.dropbowl.explore;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCreateNewDropBowlActivity;
import com.belrinia.contacts.activity.RPSelectPhoneContactActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPGPSManager;
import com.belrinia.dropbowl.adapter.RPPagerAdapter;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPLocationListener;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.tutorial.RPTutorial;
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
 * Acts as its own click listener, network observer, tutorial dismiss listener, explore listener
 * for the messages fragment and location listener, so every callback in this class runs against
 * the same fields: dropBowl, the three fragments, the menu items and progressBar.
 */
public class RPDropBowlExploreActivity extends AppCompatActivity implements View.OnClickListener, APIObserver,
        RPTutorialDismissListener,RPDropbowlExploreListener, RPLocationListener {

    private ImageView iv_dropBowlImage, iv_ownerThumbnail;
    private TextView tv_dropBowlName, tv_dropBowlDesc, tv_ownerName, tv_ownerJob, tv_dropBowlUserCount;
    private View rl_joinDropbowlButton, rl_progressBarContainer, rl_tabContainer, rl_joinContainer;
    private ProgressDialog progressBar;
    private Toolbar toolbar;
    private TabLayout tl_exploreTabs;
    private RelativeLayout rl_container,rl_toolBarGreenBackground;
    private LinearLayout ll_member, ll_messages, ll_info, ll_topContainer, ll_searchContainer;
    private ImageView iv_join_drop_bowl;
    private RelativeLayout rldropBowlLocation;
    /**
     * Tag passed with every member count request. It is public, so other classes can refer to the
     * same tag.
     */
    public static final String DROP_BOWL_USERS_COUNT_TAG = "dropBowlUsersCount";
    /**
     * Tag passed with the delete request in deleteDropBowl.
     */
    private static final String DELETE_MY_DROP_BOWLS_TAG = "deleteMyDropBowls";
    private RPViewPagerWithoutSwipe vp_explorePager;
    private RPPagerAdapter adapter;
    /**
     * Page positions of the pager. They match the order in which setUpExploreTabs adds the
     * fragments (members, messages, info), and onPageSelected switches on them.
     */
    private static final int MEMBERS_TAB_TAG = 0;
    private static final int MESSAGES_TAB_TAG = 1;
    private static final int INFO_TAB_TAG = 2;
    private int currentPage;
    RPApplication application;
    private RPDropBowlCardsFragment dropBowlCardsFragment;
    private RPDropBowlDetailsFragment dropBowlDetailsFragment;
    private RPDropBowlMessagesFragment dropBowlMessagesFragment;
    private EditText et_search;
    /**
     * Member count from the last successful count response. It feeds the header label, the cards
     * and details fragments and the share link metadata, so a share made before the first response
     * reports 0 members.
     */
    private int totalItems;
    private RPDropBowl dropBowl;
    private RelativeLayout rl_titleContainer;
    private RPGPSManager gpsManager;
    public MenuItem shareMenuItem;
    private MenuItem searchMenuItem,leaveMenuItem,deleteMenuItem,editMenuItem,reportMenuItem;
    /**
     * Sent back to the caller as the "refresh" extra in onBackPressed. It is set after a join,
     * leave or edit so the previous screen knows its data changed.
     */
    private boolean isRefresh = false;
    /**
     * Whether the current user is already in this drop bowl, taken from the count response. It
     * chooses between the join header and the tabs, shows or hides the leave item, and picks the
     * join or leave error text in case 26.
     */
    private boolean isUserPresent;
    /**
     * True while a count request was started by typing in the search field. It makes
     * getDropBowlUserCount show the cards fragment's progress bar instead of a dialog, and
     * onAPIResponse clears it at the start of every response.
     */
    private boolean isSearch = false ;
    /**
     * Request code whose RESULT_OK result carries a JSON array of users that onActivityResult
     * hands to the details fragment as admins.
     */
    public static final int SELECT_ADMIN_INTENT = 33345;

    private MixpanelAPI mixpanel;

    // Share drop bowl popup card
    private RelativeLayout shareCardView, shareCardOptionsView;
    private ImageView ivShareFacebook, ivShareLinkedin, ivShareOnRipple, ivShareWhatsApp, ivShareContact, ivShareMessenger, ivCopyToContact;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Request code for RPSelectRippleCardActivity. Its result starts the invite request in
     * shareDropBowlOnRipple.
     */
    private static final int SHARE_ON_RIPPLE_INTENT = 3338;
    /**
     * Request code for the edit screen. Its result replaces dropBowl and refreshes the details
     * fragment.
     */
    private static final int UPDATE_DROP_BOWL_ACTIVITY_CODE = 3334;
    private boolean isMenuItemsCreated ;
    public View shareView;
    /**
     * Tutorial overlay for this screen. The share panel, the join action and the count response
     * switch its visibility, and tutorialRunnable shows it.
     */
    public RPTutorial rpTutorial;
    private Handler tutorialHandler;
    int topContainerHeight;
    /**
     * Exchange flag from the count response. It is passed on to the cards fragment both when the
     * tabs are built and on later refreshes.
     */
    private boolean showExchange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI, and initUI must run before setUpListeners, because
        // the listeners are attached to the views that initUI finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_drop_bowl_explore);
        initUI();
        setUpListeners();

        rpTutorial = new RPTutorial(this, this);
        rpTutorial.scrollToPosition(null);

        tutorialHandler = new Handler();
        // The first tutorial pass runs three seconds after creation. tutorialRunnable reposts
        // itself, so it keeps running every three seconds until onPause or onDestroy removes it.
        tutorialHandler.postDelayed(tutorialRunnable,3000);
        // A missing extra leaves dropBowl null. setDropBowlValues skips a null, and the count
        // request (sent once the menu exists) then throws inside its try and shows the
        // fetch-failed alert.
        dropBowl = getIntent().getParcelableExtra("dropBowl");
        // Fills the header from the intent's drop bowl. Membership-dependent parts of the screen
        // wait for the count response, which is sent from onCreateOptionsMenu.
        setDropBowlValues(dropBowl);

    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before getSupportActionBar is used below.
        // Otherwise that call has no action bar to return.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title is cleared because the drop bowl name is shown in the custom
        // rl_title_container inside the toolbar.
        toolbar.setTitle("");
        rl_titleContainer = (RelativeLayout) toolbar.findViewById(R.id.rl_title_container);
        ll_searchContainer = (LinearLayout) toolbar.findViewById(R.id.ll_search_container);


        et_search = (EditText) toolbar.findViewById(R.id.et_search);
        ll_topContainer = (LinearLayout) findViewById(R.id.ll_top_container);
        rl_toolBarGreenBackground = (RelativeLayout) findViewById(R.id.rl_toolbar_green_background);
        iv_dropBowlImage = (ImageView) findViewById(R.id.iv_drop_bowl_picture);

        tv_dropBowlName = (TextView) findViewById(R.id.tv_dropbowl_name);
        tv_dropBowlDesc = (TextView) findViewById(R.id.tv_drop_bowl_description);
        iv_ownerThumbnail = (ImageView) findViewById(R.id.iv_drop_bowl_owner_pic);
        tv_ownerName = (TextView) findViewById(R.id.tv_owner_name);
        tv_ownerJob = (TextView) findViewById(R.id.tv_owner_job);
        tv_dropBowlUserCount = (TextView) findViewById(R.id.tv_drop_bowl_details);
        rl_joinDropbowlButton = findViewById(R.id.rl_join_drop_bowl);
        rl_progressBarContainer = findViewById(R.id.rl_progress_bar_container);
        rl_container = (RelativeLayout) findViewById(R.id.rl_container);
        rl_joinContainer = findViewById(R.id.rl_join_container);
        rl_tabContainer = findViewById(R.id.rl_tab_container);
        ll_member = (LinearLayout) findViewById(R.id.ll_members);
        ll_messages = (LinearLayout) findViewById(R.id.ll_messages);
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
        tl_exploreTabs = (TabLayout) findViewById(R.id.tl_explore_tabs);
        iv_join_drop_bowl = (ImageView) findViewById(R.id.iv_join_drop_bowl);
        rldropBowlLocation = (RelativeLayout) findViewById(R.id.rl_drop_bowl_location);
        vp_explorePager = (RPViewPagerWithoutSwipe) findViewById(R.id.vp_explore_pager);

        shareCardView = (RelativeLayout) findViewById(R.id.share_panel);
        // The share panel's backdrop is clickable. A tap outside the options closes the panel
        // through the share_panel case in onClick.
        shareCardView.setOnClickListener(this);
        shareCardOptionsView = (RelativeLayout) findViewById(R.id.share_card_options_panel);
        ivShareFacebook = (ImageView) findViewById(R.id.iv_share_fb);
        ivShareOnRipple = (ImageView) findViewById(R.id.iv_share_ripple);
        ivShareOnRipple.setOnClickListener(this);
        ivShareWhatsApp = (ImageView) findViewById(R.id.iv_share_whatsApp);
        ivShareLinkedin=(ImageView) findViewById(R.id.iv_share_linkedin);
        ivShareMessenger=(ImageView) findViewById(R.id.iv_share_messenger);
        ivShareContact = (ImageView) findViewById(R.id.iv_share_contact);
        ivCopyToContact = (ImageView) findViewById(R.id.iv_copy_to_clipboard);

        // The Facebook callback manager and the share dialog are created once here and reused by
        // every Facebook share from this screen.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        application = (RPApplication) getApplication();

        String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
        mixpanel =
                MixpanelAPI.getInstance(this, projectToken);

    }

    private void setUpListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the search bar is open, the up arrow closes the search instead of leaving
                // the screen.
                if (ll_searchContainer.getVisibility() == View.VISIBLE) {
                    hideSearchBar();

                    // Setting the text fires the watcher below, which sends a new count request.
                    // The check skips that request when the field is already empty.
                    if (!et_search.getText().toString().isEmpty()) {
                        et_search.setText("");
                    }
                } else {
                    onBackPressed();
                }
            }
        });
        rl_joinDropbowlButton.setOnClickListener(this);
        rldropBowlLocation.setOnClickListener(this);
        ivShareMessenger.setOnClickListener(this);
        ivShareFacebook.setOnClickListener(this);
        ivShareWhatsApp.setOnClickListener(this);
        ivShareLinkedin.setOnClickListener(this);
        ivShareContact.setOnClickListener(this);
        ivCopyToContact.setOnClickListener(this);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every text change sends a fresh count request with the current text as
                // searchString, and there is no delay between keystrokes. The search bar is
                // reached only through the search item, which the count response shows only when
                // the user is a member, so the tabs and dropBowlCardsFragment exist by then.
                isSearch = true ;
                getDropBowlUserCount();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the toolbar title jumps to the info page (position 2, INFO_TAB_TAG), but only
        // after setUpExploreTabs has created the details fragment.
        toolbar.findViewById(R.id.rl_title_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dropBowlDetailsFragment != null) {
                    vp_explorePager.setCurrentItem(2);
                }
            }
        });
    }

    private void setDropBowlValues(RPDropBowl dropBowl) {
        if (dropBowl != null) {

            tv_dropBowlName.setText(dropBowl.getDropBowlName());
            tv_dropBowlDesc.setText(dropBowl.getDropBowlDescription());
            // The owner's last name is capitalised first, and then the joined "first last" string
            // is capitalised again, which affects only its first letter.
            tv_ownerName.setText(RPUtility.upperCaseFirst(dropBowl.getOwner().getFirstName() + " " + RPUtility.upperCaseFirst(dropBowl.getOwner().getLastName())));
            // Job and company are joined with a bare comma. For example, "Designer" and "Acme"
            // give "Designer,Acme".
            tv_ownerJob.setText(dropBowl.getOwner().getJob() + "," + dropBowl.getOwner().getCompany());
            String thumbnailUrl;
            // The thumbnail is used unless it is null, empty or the literal text "null". In those
            // cases the full image URL is used for the small toolbar picture.
            if(dropBowl.getDropBowlThumbnailURL() !=null && !dropBowl.getDropBowlThumbnailURL().isEmpty() && !dropBowl.getDropBowlThumbnailURL().equals("null")){
                thumbnailUrl = dropBowl.getDropBowlThumbnailURL();
            }else{
                thumbnailUrl = dropBowl.getDropBowlImageURL();
            }
            // The large header image always loads the full image URL, whatever the thumbnail check
            // above chose.
            Picasso.with(this)
                    .load(dropBowl.getDropBowlImageURL())
                    .placeholder(R.drawable.profile_pic_placeholder)
                    .error(R.drawable.profile_pic_placeholder)
                    .into(iv_dropBowlImage);

            Picasso.with(this)
                    .load(dropBowl.getOwner().getThumbnail())
                    .transform(new CircleTransform(2, ContextCompat.getColor(this, R.color.drop_bowl_tab_border_grey)))
                    .placeholder(R.drawable.thumb_image_place_holder)
                    .error(R.drawable.thumb_image_place_holder)
                    .into(iv_ownerThumbnail);
            // The round toolbar picture uses the URL chosen above, with a green border from
            // CircleTransform.
            Picasso.with(this).load(thumbnailUrl)
                    .transform(new CircleTransform(2, ContextCompat.getColor(this, R.color.TopBarGreen)))
                    .into(((ImageView) findViewById(R.id.iv_drop_bowl_pic)));

        }
        topContainerHeight = ll_topContainer.getMeasuredHeight();
    }

    private void startLocationDetection() {
        // Request code 1 links this permission request to onRequestPermissionsResult, which calls
        // this method again once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        } else {
            if (application.isAppOnline()) {
                // The manager holds the activity only through a WeakReference, so that reference
                // does not keep the activity from being garbage collected.
                WeakReference<RPLocationListener> locationCallback = new WeakReference<RPLocationListener>(this);
                gpsManager = new RPGPSManager(getApplicationContext(), locationCallback);
                // When the app is offline or GPS is unavailable, no updates start, so
                // onLocationCallback never fires and the count request is not sent again from
                // here.
                if (gpsManager.isGPSAvailable()) {
                    gpsManager.startLocationUpdates();
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is also used for the READ_CONTACTS request in shareCardOnContact.
        // Checking that the first permission is ACCESS_FINE_LOCATION keeps a contacts result from
        // restarting location detection.
        if (requestCode == 1 && permissions.length > 0 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            // Closes the "detecting location" dialog whatever the user chose. After a denial,
            // nothing else happens and no count request is sent.
            dismissLoadingIndicators();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationDetection();
            }
        }
    }

    @Override
    public void onLocationCallback(Location location) {
        // The first fix is enough, so location updates stop here.
        gpsManager.stopLocationUpdates();
        // The fix replaces the application-wide location only when RPUtility.isBetterLocation
        // prefers it over the stored one, so other screens see the better of the two.
        if(RPUtility.isBetterLocation(location,application.getLocation())) {
            application.setLocation(location);
        }
        // Now that the application has a location, this count request passes the location check
        // and goes to the server.
        getDropBowlUserCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.dropbowl_explore_menu, menu);
         searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        shareMenuItem = toolbar.getMenu().findItem(R.id.action_share);
        // The share item gets a custom ImageView as its action view. Taps on it go straight to
        // showSharePanel, which is why the action_share case in onOptionsItemSelected does
        // nothing, and the view gives shareDropBowlDetailsTutorial something to point at.
        View view = new ImageView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        ((ImageView)view).setImageResource(R.drawable.tb_share_icon);
        shareMenuItem.setActionView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSharePanel();
            }
        });
        leaveMenuItem= toolbar.getMenu().findItem(R.id.action_leave);
        deleteMenuItem= toolbar.getMenu().findItem(R.id.action_delete);
        editMenuItem=toolbar.getMenu().findItem(R.id.action_edit);
        reportMenuItem=toolbar.getMenu().findItem(R.id.action_report);
        isMenuItemsCreated = true ;
        // The leave, delete, edit and report items stay hidden until the count response tells
        // displayMenuItems whether the user is a member and whether the bowl is editable.
        leaveMenuItem.setVisible(false);
        deleteMenuItem.setVisible(false);
        editMenuItem.setVisible(false);
        reportMenuItem.setVisible(false);
        // The count response shows the menu items, so the first request goes out once they exist.
        getDropBowlUserCount();

        return true;


    }

    private void displayMenuItems()
    {
        // The share item is shown whatever dropBowl holds. The other rules apply only when
        // dropBowl is set, and editability overrides membership: a member of a bowl that is not
        // editable sees share, leave and report, while an editable bowl always shows share, delete
        // and edit, even for a member.
        shareMenuItem.setVisible(true);
        if(dropBowl!=null){
            if(isUserPresent)
            {
                leaveMenuItem.setVisible(true);
            }
            else {
                leaveMenuItem.setVisible(false);
            }
            // getEditable returns text, so only the exact string "true" counts as editable.
            if(dropBowl.getEditable().equals("true"))
            {
                deleteMenuItem.setVisible(true);
                editMenuItem.setVisible(true);
                leaveMenuItem.setVisible(false);
                reportMenuItem.setVisible(false);
            }
            else{
                deleteMenuItem.setVisible(false);
                editMenuItem.setVisible(false);
                reportMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item handled here returns true. Anything else, such as a menu item not listed,
        // falls through to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                showSearchBar();
                break;
            case R.id.action_share:
                break;
            case R.id.action_leave:
                // "0" asks the server to remove the user's card. The join button in onClick sends
                // "1".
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
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showSearchBar() {
        ll_searchContainer.setVisibility(View.VISIBLE);
        rl_titleContainer.setVisibility(View.GONE);
        // While searching, every other menu item is hidden. hideSearchBar brings them back through
        // displayMenuItems.
        searchMenuItem.setVisible(false);
        deleteMenuItem.setVisible(false);
        editMenuItem.setVisible(false);
        leaveMenuItem.setVisible(false);
        reportMenuItem.setVisible(false);
        shareMenuItem.setVisible(false);
        et_search.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right away for the focused search field, without waiting
        // for the user to tap it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideSearchBar() {
        rl_titleContainer.setVisibility(View.VISIBLE);
        ll_searchContainer.setVisibility(View.GONE);
        searchMenuItem.setVisible(true);
        // The rules in displayMenuItems restore the right items instead of showing all of them.
        // The search text is kept, so the last filter still applies.
        displayMenuItems();
        RPUtility.hideSoftKeyboard(getApplicationContext(),getCurrentFocus());


    }

    private void showEditDropBowlScreen()
    {
        Intent i = new Intent(this, RPCreateNewDropBowlActivity.class);
        i.putExtra("dropBowl", dropBowl);
        // The edit screen receives the current drop bowl and returns the updated one under the
        // same "dropBowl" key, which onActivityResult reads with UPDATE_DROP_BOWL_ACTIVITY_CODE.
        startActivityForResult(i, UPDATE_DROP_BOWL_ACTIVITY_CODE);
        overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);

    }

    private void showDeletePrompt()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RPDropBowlExploreActivity.this);
        builder.setMessage(getResources().getString(R.string.delete_drop_bowl_prompt));
        builder.setCancelable(true);

        builder.setPositiveButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        // Deletion happens only after this confirmation. "No" just cancels the
                        // dialog.
                        deleteDropBowl();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK, and the refresh flag says whether the caller should
        // reload. finish is called directly instead of super.onBackPressed so the result and the
        // custom exit animation are both applied.
        setResult(Activity.RESULT_OK, new Intent().putExtra("refresh",isRefresh));
        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_join_drop_bowl:
                // "1" asks the server to add the user's card, which is how joining works. The
                // response comes back as API index 26.
                addRemoveCardFromDropBowl("1");
                break;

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
            case R.id.iv_share_contact:
                // The contacts and clipboard options close the panel before the link is made.
                // WhatsApp and Messenger leave it open until their own callbacks run.
                hideSharePanel();
                shareCardOnContact();
                break;

            case R.id.iv_copy_to_clipboard:
                hideSharePanel();
                copyLinkToClipboard();
                break;
            case R.id.rl_drop_bowl_location:
                locateOnMap(dropBowl);
                break;
            default:

                break;

        }
    }

    private void locateOnMap(RPDropBowl dropBowl){
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("geo:" + dropBowl.getLatitude() + "," + dropBowl.getLongitude() + "?q=" + dropBowl.getLatitude() + "," + dropBowl.getLongitude() + "(" +dropBowl.getDropBowlName() + ")");

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    private void copyLinkToClipboard(){

        // The dialog cannot be cancelled, so the user waits for the Branch callback, which
        // dismisses it on success and on error.
        showProgressDialog(getString(R.string.generating_link), false);

        BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties();
        // The channel label tells copied links apart from other shares in the link data. The
        // feature name groups them with the other drop bowl shares.
        linkProperties.setChannel("clipboard").setFeature("dropbowlShare");

        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();

                // On success the short URL becomes the clipboard's plain-text clip, labelled "drop
                // bowl link", and an alert confirms the copy.
                if (error == null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("drop bowl link", url);
                    clipboard.setPrimaryClip(clip);
                    RPUtility.showAlertDialog(RPDropBowlExploreActivity.this,getResources().getString(R.string.link_copied_to_clipboard));
                }
                else{
                    RPUtility.showAlertDialog(RPDropBowlExploreActivity.this,getResources().getString(R.string.card_not_shared));
                    hideSharePanel();
                }
            }
        });
    }


    private void shareCardOnContact() {

        showProgressDialog(getString(R.string.generating_link), false);

        BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties();
        // The contact share tags its link with the "whatsapp" channel, so its links are counted
        // together with WhatsApp shares.
        linkProperties.setChannel("whatsapp").setFeature("dropbowlShare");

        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();

                if (error == null) {
                    getPackageManager();
                    try {
                        // Without READ_CONTACTS, the permission is requested on API 23 and above,
                        // and the link made here is not kept, so the user must tap the option
                        // again after granting. The permission result uses code 1, which
                        // onRequestPermissionsResult ignores for this permission.
                        if (ContextCompat.checkSelfPermission(RPDropBowlExploreActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                            }
                        } else {
                            Intent intent = new Intent(RPDropBowlExploreActivity.this, RPSelectPhoneContactActivity.class);
                            // The message is the share title, a newline, then the short URL. The
                            // universal object is built again here only to read its title.
                            intent.putExtra("share_contact_message", getDropBowlShareShareUniversalObject().getTitle() + "\n" + url);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    RPUtility.showAlertDialog(RPDropBowlExploreActivity.this, getResources().getString(R.string.card_not_shared));
                    hideSharePanel();
                }
            }
        });
    }

    private void startRippleCardSelectActivity() {
        Intent i = new Intent(this, RPSelectRippleCardActivity.class);
        // The picker receives the drop bowl id as "sharedObjectId". onActivityResult then reads
        // the chosen users under "rippleUsers".
        i.putExtra("sharedObjectId", dropBowl.getDropBowlId());
        startActivityForResult(i, SHARE_ON_RIPPLE_INTENT);
        overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    private void getDropBowlUserCount() {
        try {
            // Three outcomes: when offline, an alert is shown and nothing is sent; when there is
            // no location, detection starts and onLocationCallback calls this method again;
            // otherwise the request is sent and its answer arrives in onAPIResponse case 30.
            if (application.isOnline()) {
                if(application.getLocation() != null){
                    // A request started by the search field shows only the cards fragment's
                    // progress bar, so typing is not interrupted by a modal dialog.
                    if (!isSearch) {
                        showProgressDialog(getResources().getString(R.string.fetching_drop_bowl_details), false);
                    } else {
                        dropBowlCardsFragment.showProgressBar();
                    }
                    currentPage = 1;
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    NameValuePair dropBowlId = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
                    nameValuePairs.add(dropBowlId);

                    NameValuePair ownerId = new BasicNameValuePair("ownerId", dropBowl.getOwnerUserId());
                    nameValuePairs.add(ownerId);

                    NameValuePair dropBowlTypeIdPair = new BasicNameValuePair("dropBowlTypeId", dropBowl.getDropBowlTypeId());
                    nameValuePairs.add(dropBowlTypeIdPair);

                    // Coordinates travel as decimal strings passed through
                    // RPUtility.convertToUTF8. For example, latitude 12.97 is sent as "12.97"
                    // after that conversion.
                    NameValuePair latitude = new BasicNameValuePair("latitude", RPUtility.convertToUTF8(String.valueOf(application.getLocation().getLatitude())));
                    nameValuePairs.add(latitude);

                    NameValuePair longitude = new BasicNameValuePair("longitude", RPUtility.convertToUTF8(String.valueOf(application.getLocation().getLongitude())));
                    nameValuePairs.add(longitude);

                    // The current search text is always sent. An empty field means an unfiltered
                    // count, which is the normal case outside search.
                    NameValuePair searchString = new BasicNameValuePair("searchString", et_search.getText().toString());
                    nameValuePairs.add(searchString);

                    Map<String, String> header = RPUtility.getHeader(this);
                    // API index 30 routes the response to the count case in onAPIResponse.
                    VolleyHelper.getInstance(this).
                            countOfDropBowlUsers(30, nameValuePairs, header, DROP_BOWL_USERS_COUNT_TAG, this);
                }else{
                    // showProgressDialog replaces progressBar with a new dialog, so any open
                    // dialog is closed first. Otherwise it would stay on screen with nothing left
                    // to dismiss it.
                    dismissLoadingIndicators();
                    startLocationDetection();
                    showProgressDialog(getResources().getString(R.string.detecting_location), false);
                }
            } else {
                // The alert comes before the dismiss, so the user sees the offline message even
                // when this call came from a search keystroke with no dialog open.
                showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
                dismissLoadingIndicators();
                return;
            }
        } catch (Exception e) {
            showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));
        }

    }

    private void addRemoveCardFromDropBowl(String addCard) {
        RPApplication application = (RPApplication) getApplication();
        if (application.isOnline()) {
            if(addCard.equals("1"))
            {
                // Joining hides this screen's tutorial overlay so it does not cover the dialog.
                // Leaving hides the cards fragment's overlay instead, because leave is only
                // offered once the tabs exist.
                rpTutorial.screenVisible(false);
                // The join and leave dialogs can be cancelled. The request still completes, and
                // its response is handled in case 26.
                showProgressDialog(getResources().getString(R.string.joining_drop_bowl), true);
            }
            else {
                dropBowlCardsFragment.rpTutorial.screenVisible(false);
                showProgressDialog(getResources().getString(R.string.leaving_drop_bowl), true);
            }

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair dropBowlId = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
            nameValuePairs.add(dropBowlId);

            // addCard is "1" to join and "0" to leave. API index 26 is shared by both directions.
            NameValuePair addCardPair = new BasicNameValuePair("addCard", addCard);
            nameValuePairs.add(addCardPair);

            Map<String, String> header = RPUtility.getHeader(this);
            VolleyHelper.getInstance(this).
                    addRemoveCardFromDropBowl(26, nameValuePairs, header, this);

        } else {

            showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
            return;
        }
    }

    private void deleteDropBowl()
    {
        try {
            RPApplication application = (RPApplication) getApplication();
            // The delete dialog can be cancelled, and API index 50 routes the response to the case
            // that finishes the screen with a refresh result.
            if (application.isAppOnline()) {

                showProgressDialog(getString(R.string.deleting), true);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair dropBowlIdPair = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
                nameValuePairs.add(dropBowlIdPair);
                Map<String, String> header = RPUtility.getHeader(getApplicationContext());
                VolleyHelper.getInstance(getApplicationContext())
                        .deleteMyDropBowls(50, nameValuePairs, header, DELETE_MY_DROP_BOWLS_TAG, this);
            } else {
                dismissProgressDialog();
                showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        }
    }


    private void reportAbuse()
    {
        try{
            // The report is a JSON body with the drop bowl id and a fixed reason taken from
            // resources. It is sent as API index 45.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dropBowlId",dropBowl.getDropBowlId());
            jsonObject.put("reason",getResources().getString(R.string.report_abuse));
            Map<String, String> header = RPUtility.getHeader(getApplicationContext());
            // The dialog is shown only after the body is built, so a JSONException here leaves no
            // dialog open.
            showProgressDialog(getString(R.string.reporting_drop_bowl), false);
            VolleyHelper.getInstance(getApplicationContext())
                    .reportAbuse(45, jsonObject, header, this);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }



    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {

        // Cleared for every response, so the next request shows the modal dialog unless the user
        // types again.
        isSearch = false ;

        if (success) {
            try {
                switch (apiIndex) {
                    // join / leave drop bowl
                    case 26: {
                        // Join and leave both come here. isUserPresent still holds the state from
                        // before the request, so a member who fails to leave gets the "could not
                        // be removed" message, and a non-member who fails to join gets "could not
                        // be dropped".
                        JSONObject root = new JSONObject(response);
                        boolean hasError = root.optBoolean("hasError");
                        dismissProgressDialog();
                        if (hasError) {
                            String errorMessage = "";
                            if (!isUserPresent)
                                errorMessage = getString(R.string.your_card_could_not_be_dropped);
                            else
                                errorMessage = getString(R.string.your_card_could_not_be_removed);

                            showAlertDialog(errorMessage);
                        } else {

                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("Screen", "Drop Bowl Explore");
                                properties.put("Drop Bowl Name", dropBowl.getDropBowlName());
                                properties.put("DropBowlId", dropBowl.getDropBowlId());
                                mixpanel.track("Drop Bowl Joined", properties);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // A new count request after a successful join or leave refreshes
                            // isUserPresent, and with it the whole layout. isRefresh marks the
                            // change for the caller.
                            getDropBowlUserCount();
                            isRefresh = true;
                        }

                        break;
                    }

                    // drop bowl users count
                    case 30:
                        try {
                            // A parse failure or a missing "model" object falls into the catch
                            // below, which shows the fetch-failed alert.
                            JSONObject root = new JSONObject(response);
                            boolean hasError = root.optBoolean("hasError");
                            dismissProgressDialog();
                            if (!hasError) {

                                JSONObject model = root.getJSONObject("model");
                                // The count picks the label form: 5 gives "5 members", while 1 and
                                // 0 both use the singular, "1 member" and "0 member".
                                totalItems = model.optInt("count");
                                isUserPresent = model.optBoolean("isUserPresent");
                                showExchange = model.optBoolean("showExchange");
                                displayMenuItems();
                                if (totalItems > 1) {
                                    tv_dropBowlUserCount.setText(totalItems + " " + getResources().getString(R.string.members));
                                } else {
                                    tv_dropBowlUserCount.setText(totalItems + " " + getResources().getString(R.string.member));

                                }
                                // For non-members the two tutorials are registered and the header
                                // with the join button is shown. The tabs and search stay hidden
                                // because their content needs membership.
                                if (!isUserPresent) {
                                    rpTutorial.screenVisible(true);
                                    shareDropBowlDetailsTutorial();
                                    joinDropBowlTutorial();
                                    rl_progressBarContainer.setVisibility(View.INVISIBLE);
                                    rl_joinContainer.setVisibility(View.VISIBLE);
                                    ll_topContainer.setVisibility(View.VISIBLE);
                                    rl_container.setVisibility(View.VISIBLE);
                                    rl_tabContainer.setVisibility(View.INVISIBLE);
                                    searchMenuItem.setVisible(false);
                                } else {
                                    // Members lose the header and get the tabs. The first response
                                    // builds the tabs, and later responses, such as those after a
                                    // search keystroke or a join, only update the existing cards
                                    // fragment and re-run its search with the current text.
                                    rl_progressBarContainer.setVisibility(View.INVISIBLE);
                                    rl_joinContainer.setVisibility(View.INVISIBLE);
                                    rl_container.setVisibility(View.GONE);
                                    ll_topContainer.setVisibility(View.GONE);
                                    searchMenuItem.setVisible(true);
                                    if (dropBowlCardsFragment != null) {
                                        rl_tabContainer.setVisibility(View.VISIBLE);
                                        dropBowlCardsFragment.setShowExchange(showExchange);
                                        dropBowlCardsFragment.setTotalCount(totalItems);
                                        dropBowlCardsFragment.search(et_search.getText().toString());
                                    } else {
                                        setUpExploreTabs(vp_explorePager);
                                    }
                                }
                                // The tutorial runnable is posted again three seconds after the
                                // new layout is in place, so the tutorials registered above can
                                // run.
                                tutorialHandler.postDelayed(tutorialRunnable,3000);
                            } else {
                                // A server-side error leaves the layout as it was. The count label
                                // and menu items keep their earlier state.
                                showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));
                                    return;

                            }
                        } catch (Exception e) {
                            dismissProgressDialog();
                            showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));

                            return;
                        }
                        break;

                    // delete drop bowl
                    case 50:
                        dismissProgressDialog();
                        try {
                            boolean hasError = new JSONObject(response).optBoolean("hasError");

                            if (!hasError) {
                                try {
                                    // A successful delete returns refresh=true to the caller and
                                    // closes this screen. dropBowl is cleared first so later
                                    // callbacks see no drop bowl.
                                    Intent i = new Intent();
                                    i.putExtra("refresh",true);
                                    setResult(RESULT_OK,i);
                                    dropBowl = null;
                                    finish();
                                }catch(Exception e)
                                {
                                    e.printStackTrace();
                                }

                            } else {
                                RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_delete_failed));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_delete_failed));
                        }
                        break;

                    // report abuse
                    case 45:

                        dismissProgressDialog();

                        try {
                            // The report outcome is shown through RPUtility's alert. Nothing on
                            // this screen changes either way.
                            boolean hasError = new JSONObject(response).optBoolean("hasError");

                            if (!hasError) {
                                RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_reported));
                            } else {
                                RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_report_failed));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            RPUtility.showAlertDialog(this, getString(R.string.drop_bowl_report_failed));
                        }
                        break;
                    // invite users
                    case 46:

                        try {
                            new JSONObject(response).optBoolean("hasError");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;



                }
            }catch (JSONException ex) {
                // Both catch clauses only close the dialog, so a bad response gives no message to
                // the user.
                dismissProgressDialog();
                ex.printStackTrace();
            }catch (Exception ex) {
                dismissProgressDialog();
                ex.printStackTrace();
            }
        }else{
                // A failed request of any kind, including join, delete or report, shows the
                // fetch-details failure message.
                showAlertDialog(getResources().getString(R.string.could_not_fetch_drop_bowl_details));
                dismissProgressDialog();
            }
    }

    private void setUpExploreTabs(ViewPager vp_explorePager) {

        // The adapter is created with room for three pages, matching the three fragments added
        // below.
        adapter = new RPPagerAdapter(getSupportFragmentManager(),3);

        // Each fragment comes from RPUtility.restoredOr, given the fragment manager, the fragment
        // class and a new instance. The references kept in the fields are the ones the rest of the
        // activity talks to.
        dropBowlCardsFragment = RPUtility.restoredOr(getSupportFragmentManager(), RPDropBowlCardsFragment.class, new RPDropBowlCardsFragment());
        dropBowlMessagesFragment = RPUtility.restoredOr(getSupportFragmentManager(), RPDropBowlMessagesFragment.class, new RPDropBowlMessagesFragment());
        dropBowlDetailsFragment = RPUtility.restoredOr(getSupportFragmentManager(), RPDropBowlDetailsFragment.class, new RPDropBowlDetailsFragment());

        // The fragments are given the drop bowl and the latest count before they are attached, so
        // their first display already has data.
        dropBowlCardsFragment.setDropBowl(dropBowl);
        dropBowlCardsFragment.setShowExchange(showExchange);
        dropBowlCardsFragment.setTotalCount(totalItems);

        dropBowlMessagesFragment.setDropBowl(dropBowl);
        dropBowlMessagesFragment.setDropbowlExploreListener(this);

        dropBowlDetailsFragment.setDropBowl(dropBowl);
        dropBowlDetailsFragment.setUserCount(totalItems);

        // The order of addFragment fixes the page positions 0, 1 and 2 that MEMBERS_TAB_TAG,
        // MESSAGES_TAB_TAG and INFO_TAB_TAG assume.
        adapter.addFragment(dropBowlCardsFragment, getResources().getString(R.string.MEMBERS));
        adapter.addFragment(dropBowlMessagesFragment, getResources().getString(R.string.MESSAGES));
        adapter.addFragment(dropBowlDetailsFragment, getResources().getString(R.string.INFO));

        vp_explorePager.setAdapter(adapter);
        // A limit of 2 keeps all three pages alive beside the current one, so switching tabs keeps
        // each fragment and its tutorial state.
        vp_explorePager.setOffscreenPageLimit(2);

        rl_tabContainer.setVisibility(View.VISIBLE);
        final ViewPager viewPager = vp_explorePager;
        // setupWithViewPager is posted to the tab layout's message queue, so it runs after the
        // current pass instead of right away.
        tl_exploreTabs.post(new Runnable() {
            @Override
            public void run() {
                tl_exploreTabs.setupWithViewPager(viewPager);

            }
        });
        vp_explorePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the selected page's tutorial overlay stays visible, so hints meant for
                // another tab do not appear over this one.
                switch (position) {
                    case MEMBERS_TAB_TAG:
                        if (dropBowlCardsFragment != null) {
                            dropBowlCardsFragment.rpTutorial.screenVisible(true);
                        }
                        dropBowlCardsFragment.rpTutorial.screenVisible(true);
                        dropBowlMessagesFragment.rpTutorial.screenVisible(false);
                        dropBowlDetailsFragment.rpTutorial.screenVisible(false);
                        break;
                    case MESSAGES_TAB_TAG:
                        if (dropBowlCardsFragment != null) {
                            dropBowlCardsFragment.rpTutorial.screenVisible(false);
                        }
                        dropBowlMessagesFragment.rpTutorial.screenVisible(true);
                        dropBowlDetailsFragment.rpTutorial.screenVisible(false);
                        break;
                    case INFO_TAB_TAG:
                        if (dropBowlCardsFragment != null) {
                            dropBowlCardsFragment.rpTutorial.screenVisible(false);
                        }
                        dropBowlMessagesFragment.rpTutorial.screenVisible(false);
                        dropBowlDetailsFragment.rpTutorial.screenVisible(true);
                        break;
                    default:
                        break;
                }



                // On the members page the search bar comes back if a filter is still typed. The
                // other pages close it and also hide the search item, which hideSearchBar would
                // otherwise have shown again.
                if(position ==0){
                    if(!et_search.getText().toString().isEmpty()){
                        showSearchBar();
                    }else{
                        hideSearchBar();
                    }
                }else{
                    hideSearchBar();
                    searchMenuItem.setVisible(false);
                }



                // Every page except messages restores the large header. The messages page leaves
                // the header as the messages fragment last set it through hideImageLayout or
                // showImageLayout.
                if(position != 1){
                    showImageLayout();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void hideSharePanel()
    {
        // The options slide down first. Only when the animation ends is the whole panel hidden and
        // the tutorial shown again, so the backdrop stays until the slide finishes.
        Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        shareCardOptionsView.startAnimation(bottomDown);
        bottomDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareCardView.setVisibility(View.INVISIBLE);
                rpTutorial.screenVisible(true);
                }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showProgressDialog(String message, boolean isCancelable) {
        // Each call makes a new dialog and stores it in progressBar. An older dialog still showing
        // is no longer referenced, so callers close it first where one may be open.
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(isCancelable);

        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        // Closes only the dialog stored last in progressBar. dismissLoadingIndicators below is the
        // variant that also works before any dialog was created.
        progressBar.dismiss();
    }

    private void showAlertDialog(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RPDropBowlExploreActivity.this);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void dismissLoadingIndicators() {
        // The null check allows this method to be called before any dialog exists, for example
        // from the permission result.
        if (progressBar != null) {
            progressBar.dismiss();
        }
    }

    @Override
    public void hideImageLayout() {
        // The green toolbar background doubles as the collapsed flag, so repeated calls while
        // collapsed do nothing.
        if (rl_toolBarGreenBackground.getVisibility() != View.VISIBLE) {
            // The top container's height is animated over 200 ms from its current measured height
            // down to the toolbar's height, one layout update per frame.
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

            // The green bar is made visible at once and faded in over the same 200 ms as the
            // height change.
            rl_toolBarGreenBackground.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(200);
            rl_toolBarGreenBackground.setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
    }

    private void showSharePanel() {
        Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        // The panel is shown before its options slide up, and the tutorial overlay is hidden so it
        // does not sit over the share choices.
        shareCardView.setVisibility(View.VISIBLE);
        shareCardOptionsView.startAnimation(bottomUp);
        rpTutorial.screenVisible(false);
    }

    @Override
    public void showImageLayout() {

        // The panel expands only from the collapsed state, which is marked by the visible green
        // background.
        if (rl_toolBarGreenBackground.getVisibility() == View.VISIBLE) {

            // The container grows back from the toolbar height to 220 dp, converted to pixels for
            // this device, over 200 ms.
            ValueAnimator anim = ValueAnimator.ofInt(toolbar.getMeasuredHeight(), RPUtility.convertDpTpPixels(this,220));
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

            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(200);
            rl_toolBarGreenBackground.setAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The green background is removed only when its fade ends, so it stays visible
                    // while fading out.
                    rl_toolBarGreenBackground.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            alphaAnimation.start();
            // The keyboard is closed because the expanded header leaves no room for typing.
            RPUtility.hideSoftKeyboard(this,getCurrentFocus());

        }
    }

    private void shareDropBowlOnWhatsapp() {

        showProgressDialog(getString(R.string.generating_link), false);

        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setChannel("whatsapp").setFeature("dropbowlShare");

        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {

                    // getPackageInfo serves only as an installed check. The send intent is then
                    // aimed only at WhatsApp with the title and link as plain text.
                    PackageManager packageManager = getPackageManager();
                    try {
                        // throws NameNotFoundException when WhatsApp is not installed
                        packageManager.getPackageInfo("com.whatsapp",
                                PackageManager.GET_META_DATA);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, branchUniversalObject.getTitle() + "\n" + url);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                        // The panel closes only after a successful hand-off. When WhatsApp is
                        // missing, the panel stays open so another option can be chosen.
                        hideSharePanel();
                    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                        RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.whatsapp_not_installed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.card_not_shared));
                    hideSharePanel();
                }

            }
        });

    }

    private void shareDropBowlOnLinkedIn() {

        // Unlike WhatsApp, the LinkedIn and Facebook options close the panel at once, before the
        // link is generated.
        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);

        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setChannel("linkedin").setFeature("dropbowlShare");

        final RPDropBowlExploreActivity activity = this;

        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(final String url, BranchError error) {
                dismissProgressDialog();

                if (error == null) {
                    // The LinkedIn session is started only after the short link exists. The share
                    // is posted from the auth success callback, and an auth error only shows the
                    // failure alert.
                    LISessionManager.getInstance(activity)
                            .init(activity, Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS, Scope.RW_COMPANY_ADMIN, Scope.W_SHARE), new AuthListener() {
                                @Override
                                public void onAuthSuccess() {

                                    try {
                                        // A second dialog is opened here because the link dialog
                                        // was already dismissed. The API listener below closes it
                                        // on success and on error.
                                        showProgressDialog(getString(R.string.sharing_drop_bowl), false);

                                        String likedInApiUrl = "https://api.linkedin.com/v1/people/~/shares";

                                        // The body holds a comment with the title, visibility
                                        // "anyone", and a content object with the title,
                                        // description, short URL and image URL.
                                        JSONObject body = new JSONObject();

                                        body.put("comment", branchUniversalObject.getTitle());

                                        JSONObject codeJsonObject = new JSONObject();
                                        codeJsonObject.put("code", "anyone");
                                        body.put("visibility", codeJsonObject);

                                        JSONObject contentJsonObject = new JSONObject();
                                        contentJsonObject.put("title", branchUniversalObject.getTitle());
                                        contentJsonObject.put("description", branchUniversalObject.getDescription());
                                        contentJsonObject.put("submitted-url", url);
                                        contentJsonObject.put("submitted-image-url", branchUniversalObject.getImageUrl());

                                        body.put("content", contentJsonObject);

                                        APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                                        // The post goes through the LinkedIn SDK's APIHelper, not
                                        // VolleyHelper, so its result arrives in this listener and
                                        // not in onAPIResponse.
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
                                    } catch (JSONException e) {
                                        e.printStackTrace();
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

    private void shareDropBowlOnFacebook() {

        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);

        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setChannel("facebook").setFeature("cardsharingother");

        // The Facebook link is generated with the application context, and it is tagged with the
        // "facebook" channel and the "cardsharingother" feature.
        branchUniversalObject.generateShortUrl(getApplicationContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();

                if (error == null) {
                    // The share dialog opens only when the device can show link content. Otherwise
                    // the not-shared alert is shown.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setContentTitle(branchUniversalObject.getTitle())
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(branchUniversalObject.getImageUrl()))
                                .build();

                        shareDialog.show(facebookLinkContent);
                    } else {
                        RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                    }
                }
                else {
                    RPUtility.showAlertDialog(getApplicationContext(), getResources().getString(R.string.drop_bowl_not_shared));
                }
            }
        });
    }

    private void shareDropBowlOnRipple(JSONArray selectedInvitees) {

        hideSharePanel();

        // When offline, nothing is sent and no message is shown, but the panel has already been
        // closed above.
        if (application.isOnline()) {
            try {
                JSONArray invitees = new JSONArray();
                // Each selected id becomes an invitee object. For example ["u1","u2"] becomes
                // [{"identifier":"u1","userPresent":true},{"identifier":"u2","userPresent":true}].
                for (int i = 0; i < selectedInvitees.length(); i++) {
                    String rippleUserId = selectedInvitees.getString(i);
                    JSONObject invitee = new JSONObject();
                    invitee.put("identifier", rippleUserId);
                    invitee.put("userPresent", true);
                    invitees.put(invitee);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dropBowlId", dropBowl.getDropBowlId());
                jsonObject.put("invitees", invitees);

                Map<String, String> header = RPUtility.getHeader(this);
                VolleyHelper.getInstance(this).
                        inviteUsers(46, jsonObject, header, this);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The three request codes are checked in separate ifs, and each acts only on RESULT_OK. A
        // cancelled child screen therefore changes nothing.
        if (resultCode == RESULT_OK && requestCode == UPDATE_DROP_BOWL_ACTIVITY_CODE) {
            RPDropBowl rpDropBowl = data.getParcelableExtra("dropBowl");
            if (rpDropBowl != null) {
                dropBowl = rpDropBowl;
                tv_dropBowlName.setText(dropBowl.getDropBowlName());
                // Only the toolbar name and the details page are updated with the edited drop
                // bowl, and isRefresh tells the caller to reload.
                dropBowlDetailsFragment.setDropBowl(dropBowl);
                dropBowlDetailsFragment.refresh();
                isRefresh = true;
            }
        }


        // The chosen users arrive as a JSON array string under "rippleUsers". A string that cannot
        // be parsed is logged and no invite is sent.
        if (resultCode == RESULT_OK && requestCode == SHARE_ON_RIPPLE_INTENT) {

            String rpRippleUsersJson = data.getStringExtra("rippleUsers");
            data.getStringExtra("sharedObjectId");

            try {
                final JSONArray jsonArray = new JSONArray(rpRippleUsersJson);
                Handler handler = new Handler();
                // The invite is posted to run on a later main-thread message, after this result
                // callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shareDropBowlOnRipple(jsonArray);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (resultCode == RESULT_OK && requestCode == SELECT_ADMIN_INTENT) {

            String rpRippleUsersJson = data.getStringExtra("rippleUsers");
            data.getStringExtra("sharedObjectId");

            try {
                final JSONArray jsonArray = new JSONArray(rpRippleUsersJson);
                // The selected users are passed to the details fragment, which handles adding them
                // as admins.
                dropBowlDetailsFragment.addAdmins(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    private void shareDropBowlOnMessenger() {

        showProgressDialog(getString(R.string.generating_link), false);

        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setChannel("messenger").setFeature("cardsharingother");

        final RPDropBowlExploreActivity activity = this;

        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {
                    // The Messenger share opens only when MessageDialog reports it can show link
                    // content. Its content matches the Facebook share, and it is started with the
                    // activity.
                    if (MessageDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setContentTitle(branchUniversalObject.getTitle())
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(branchUniversalObject.getImageUrl()))
                                .build();

                        MessageDialog.show(activity, facebookLinkContent);
                    } else {
                        RPUtility.showAlertDialog(RPDropBowlExploreActivity.this, getResources().getString(R.string.drop_bowl_not_shared));
                    }
                } else {
                    RPUtility.showAlertDialog(RPDropBowlExploreActivity.this, getResources().getString(R.string.drop_bowl_not_shared));
                }
            }
        });

    }
    private BranchUniversalObject getDropBowlShareShareUniversalObject() {
        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(this);
        // The current user is read from the local database. Their first name fills the title, and
        // their id and full name go into the link metadata.
        RPRippleUser user = databaseHelper.getCurrentUser();
        // The title template's ":dropBowlName" and ":fromUser" markers are replaced with the
        // quoted drop bowl name and the sharer's first name.
        String shareDropBowlTitle = getResources().getString(R.string.branchio_share_dropbowl_title);
        // replace copies the names literally. For example the name "Team A" puts 'Team A', quotes
        // included, into the title.
        shareDropBowlTitle = shareDropBowlTitle.replace(":dropBowlName", "'" + dropBowl.getDropBowlName().trim() + "'");
        shareDropBowlTitle = shareDropBowlTitle.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()).trim());
        String shareDropBowlDescription = getResources().getString(R.string.branchio_share_dropbowl_description);

        String imageUrl;
        // The image is the thumbnail when it is non-empty, otherwise the full image URL.
        if (dropBowl.getDropBowlThumbnailURL() != null && !dropBowl.getDropBowlThumbnailURL().isEmpty()) {
            imageUrl = dropBowl.getDropBowlThumbnailURL();
        } else {
            imageUrl = dropBowl.getDropBowlImageURL();
        }


        // The canonical identifier is "dropbowlshare/" plus the drop bowl id, so every share of
        // one bowl uses the same identifier. The member count is stored as text from totalItems,
        // taken from the last count response.
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("dropbowlshare/" + dropBowl.getDropBowlId())
                .setTitle(shareDropBowlTitle)
                .setContentDescription(shareDropBowlDescription)
                .setContentImageUrl(imageUrl)
                .addContentMetadata("$ios_deepview", "ripplecard_share_drop_bowl")
                .addContentMetadata("$android_deepview", "ripplecard_share_drop_bowl")
                .addContentMetadata("$desktop_deepview", "ripplecard_share_drop_bowl")
                .addContentMetadata("dropBowlId", dropBowl.getDropBowlId())
                .addContentMetadata("dropBowlName", dropBowl.getDropBowlName())
                .addContentMetadata("fromUserId", user.getRippleUserId())
                .addContentMetadata("$og_main_image", dropBowl.getDropBowlImageURL())
                .addContentMetadata("$og_dropbowl_name", dropBowl.getDropBowlName())
                .addContentMetadata("$og_dropbowl_desc", dropBowl.getDropBowlDescription())
                .addContentMetadata("$og_dropbowl_members", "" +totalItems)
                .addContentMetadata("fromName", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));


        return branchUniversalObject;
    }

    /**
     * Lets other code set the flag that onBackPressed returns to the caller as "refresh".
     */
    public void setRefresh(boolean refresh) {
        this.isRefresh = refresh;
    }

    /**
     * Exposes this screen's analytics instance to other code.
     */
    public MixpanelAPI getMixpanel() {
        return mixpanel;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fragments are told they are not visible only when all three exist, that is, after
        // setUpExploreTabs has run.
        if(dropBowlCardsFragment!=null && dropBowlMessagesFragment!=null && dropBowlDetailsFragment!=null){
            dropBowlCardsFragment.checkVisibility(false);
            dropBowlMessagesFragment.checkVisibility(false);
            dropBowlDetailsFragment.checkVisibility(false);
        }

        // Removing the runnable stops the three-second tutorial loop. Nothing in onResume posts it
        // again, so it restarts only when a count response posts it.
        if (tutorialHandler != null && tutorialRunnable != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
            Log.e("JoinDropBowl","stopped");
        }

    }

    /**
     * Shows the tutorial, then reposts itself after 3000 ms, so one post keeps the loop going
     * until removeCallbacks stops it.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run asks the overlay to show its tutorials. Whether anything appears depends on
            // RPTutorial and on the screenVisible state set elsewhere.
            rpTutorial.showTutorial();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
            Log.e("JoinDropBowl Status","running ");

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dropBowlCardsFragment!=null && dropBowlMessagesFragment!=null && dropBowlDetailsFragment!=null){
            dropBowlCardsFragment.checkVisibility(false);
            dropBowlMessagesFragment.checkVisibility(false);
            dropBowlDetailsFragment.checkVisibility(false);
        }

        if (tutorialHandler != null && tutorialRunnable != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
            Log.e("JoinDropBowl","stopped");
        }
    }

    /**
     * Resuming does not post the tutorial runnable again.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The tutorial dismiss and show events need no action on this screen.
     */
    @Override
    public void onDismiss() {
    }

    @Override
    public void onShow() {
    }

    /**
     * The tutorial points at the join image. It is registered on every count response that finds
     * the user not yet a member.
     */
    public void joinDropBowlTutorial() {
        RPTutorialModel rpTutorialModel = new RPTutorialModel();

        rpTutorialModel.setHeading(getResources().getString(R.string.JOIN_DROP_BOWL));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.JOIN_DROP_BOWL_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        // The constant "drop_bowl_detail_5" is the key the tutorial model carries. The share
        // tutorial below uses "drop_bowl_detail_6".
        rpTutorialModel.setConstant("drop_bowl_detail_5");
        rpTutorialModel.setView(iv_join_drop_bowl);
        rpTutorial.addTutorials(rpTutorialModel);
    }


    /**
     * Registered together with the join tutorial for non-members. Both use order 1 and padding 20.
     */
    public void shareDropBowlDetailsTutorial() {
        RPTutorialModel rpTutorialModel = new RPTutorialModel();

        rpTutorialModel.setHeading(getResources().getString(R.string.SHARE_DROP_BOWL));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.SHARE_DROP_BOWL_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("drop_bowl_detail_6");
        // The share item's action view must exist, which holds because the count response that
        // triggers this tutorial is only requested from onCreateOptionsMenu, after that view is
        // set.
        rpTutorialModel.setView(shareMenuItem.getActionView());
        rpTutorial.addTutorials(rpTutorialModel);
    }
}
