/*
 * Shows a paged, searchable list of drop bowls and opens a selected one in a child explore
 * fragment. The list switches between drop bowls near the device and the user's own. Loading runs
 * in two steps: requestPageCount asks the server for a count and a timestamp, onAPIResponse turns
 * the count into totalPages and fetches page currentPage, and each page response appends rows and
 * advances currentPage, which drives the load-more footer. Location comes from
 * checkGPSAvailability and onLocationCallback; when offline, stored page JSON is replayed through
 * the same response handler. Row taps, long presses, search typing, share buttons and tutorial
 * dialogs all work through shared fields such as the static dropBowl, isExploreView and
 * currentPage, and most paths cancel in-flight requests by tag before starting new ones.
 */
package com.belrinia.dropbowl;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCreateNewDropBowlActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPGPSManager;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.pulltorefresh.PullToRefreshBase;
import com.belrinia.pulltorefresh.PullToRefreshListView;
import com.belrinia.rpinterface.RPLocationListener;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.tutorial.RPTutorialDialogFragment;
import com.belrinia.uicontrols.RPDropBowlBaseAdapter;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPConstants;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPCustomTextView;
import com.belrinia.views.RPRoundedCornerCustomCardView;
import com.belrinia.views.RPSquareSingleButtonDialog;
import com.belrinia.views.RPSquareTwoButtonDialog;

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
 * The implemented interfaces make this fragment the single callback target for network responses,
 * location fixes, list pull and load-more events, clicks and long clicks on rows and buttons,
 * dialog dismissals, explore callbacks from the adapter, global layout passes and tutorial dialog
 * actions, so every one of those events arrives in a method of this class.
 */
public class RPDropBowlsAroundMeFragment extends Fragment implements APIObserver, RPTutorialObserver, RPLocationListener, View.OnClickListener, PullToRefreshBase.OnRefreshListener2, DialogInterface.OnDismissListener, RPDropBowlBaseAdapter.OnExploreListener, ViewTreeObserver.OnGlobalLayoutListener, RPTutorialDialogFragment.OnDialogActionPerformed, View.OnLongClickListener {

    /**
     * Dialog type used for the delete confirmation and for the toasts that report the delete
     * result; onDismiss checks it on two-button dialogs to decide whether to delete.
     */
    private final int DIALOG_TYPE_DELETE = 102;
    /**
     * Used only to post the delayed tutorial start from onGlobalLayout; onDestroy removes
     * everything posted through it, so a pending tutorial never runs after destruction.
     */
    private final Handler handler = new Handler();
    /**
     * Dialog type for the empty report-abuse warning; when that dialog is dismissed, onDismiss
     * only dismisses the progress dialog.
     */
    private final int DIALOG_TYPE_INVALID_TEXT = 101;
    /**
     * Dialog type 0 for the report-abuse result toasts; onDismiss hides the inline report panel
     * when such a dialog closes.
     */
    private final int REPORT_ABUSE = 0;
    /**
     * Divisor that turns the server's total count into a page count in calculatePagination.
     */
    private final int ITEMS_PER_PAGE = 6;
    /**
     * The drop bowl currently opened in the explore view, or marked for delete or share. Being
     * static, it is shared by every instance of this fragment, and onDestroy resets it. While it
     * is non-null, typing in the search box does not reload the list.
     */
    public static RPDropBowl dropBowl = null;
    /**
     * Id of the opened drop bowl, set with dropBowl on a row tap and cleared when the explore view
     * closes or the fragment is destroyed.
     */
    public static String dropBowlID = null;
    /**
     * Passed as responseCode when cached JSON is replayed into onAPIResponse, so that case 20 does
     * not write the same data back to the database.
     */
    private static int RESPONSE_DONT_ADD_TO_DB_CODE = 999;
    /**
     * Cancel tags handed to VolleyHelper with each request, so that cancelTask can stop any
     * in-flight count, page or delete call by name before a new one starts.
     */
    private static final String DROP_BOWLS_COUNT_TAG = "dropBowlCount";
    public static final String DROP_BOWL_USERS_TAG = "dropBowlUsers";
    public static final String DROP_BOWL_USERS_COUNT_TAG = "dropBowlUsersCount";
    private static final String DROP_BOWLS_AROUND_ME_TAG = "dropBowlsAroundMe";
    private static final String MY_DROP_BOWLS_COUNT_TAG = "myDropBowlsCount";
    private static final String MY_DROP_BOWLS_TAG = "myDropBowls";
    private static final String DELETE_MY_DROP_BOWLS_TAG = "deleteMyDropBowls";
    /**
     * True while a drop bowl card is shown in the explore container; it routes search typing to
     * the explore child instead of the list and makes pull-down refresh a no-op.
     */
    public static boolean isExploreView = false;
    private RPApplication application = null;
    /**
     * Selects the listing mode: true requests drop bowls around the location (API 19/20), false
     * requests the user's own (API 21/22).
     */
    public boolean isDropBowlAroundMe = true;
    /**
     * True once OnExplore has laid out and attached the explore fragment; later OnExplore calls
     * then only refresh the existing child instead of animating it in again.
     */
    private boolean isCardDisplayed = false;
    private View rootView = null;
    private RPGPSManager gpsManager = null;
    private RPDropBowlBaseAdapter dropBowlAdapter;
    private PullToRefreshListView pullRefreshListView;
    private FrameLayout exploreContainer;
    private RelativeLayout dropBowlMenuContainer;
    private RelativeLayout dialogContainer = null;
    /**
     * The same list instance is handed to the adapter in onCreate, so every change here must be
     * followed by notifyDataSetChanged.
     */
    private ArrayList<RPDropBowl> dropBowlsArrayList = new ArrayList<>();
    private RPDatabaseHelper databaseHelper;
    private RelativeLayout progressBar;
    private TextView noDropBowlsFound;
    private TextView dialogueContent;
    private Location location;

    private EditText etSearch;
    /**
     * Paging state: totalItems and timeStamp come from the count response, totalPages is derived
     * from the count, and currentPage is the next page to fetch. It starts at 1 and is incremented
     * after each page that leaves the list non-empty.
     */
    private int totalItems = 0;
    private int totalPages = 1;
    private int currentPage = 1;
    private String timeStamp = null;
    private Bundle facebookParams = null;
    CallbackManager callbackManager;

    ShareDialog shareDialog;
    /**
     * Counts OnExplore calls since the last row tap; onClick resets it to 0, so only the first
     * call after a tap acts.
     */
    private int exploreCallBackCount = 0;
    /**
     * True from a pull-down until the next page or count-error response; while it is set, row taps
     * are ignored.
     */
    private boolean isPullToRefresh = false;
    /**
     * Keeps the menu slide-out from replaying while the user switches between cards;
     * animateView(false) sets it again when the menu comes back.
     */
    private boolean isDropBowlMenuAnimationRequired = true;
    /**
     * Lowercased search text sent as the searchText parameter with every count and page request;
     * it stays null until the user types, and it is restored into the box when the explore view
     * closes.
     */
    private String searchText = null;
    /**
     * Set false by removeExploreFragment so that the watcher treats the next text change in
     * explore mode as the restore of the search text rather than a new explore search; the watcher
     * then sets it true again.
     */
    private boolean isSearch = true;
    private int dropBowlsAroundMeRequestCount = 0;

    private TextView tvDropBowlExplore;

    private RelativeLayout rlNoUserFound;

    private RPCustomTextView tvLoadMoreView;
    private ProgressBar pbLoadMoreProgress;
    private View tvLoadMoreLayout;

    /**
     * Tutorial state: whether all drop-bowl tutorials are done, which step is shown, whether the
     * fragment is currently visible enough to show one, and whether a tutorial dialog is already
     * up, which blocks a second launch.
     */
    private boolean isTutorialsCompleted = false;
    private int currentTutorialID = 0;
    private boolean isSafeToShowTutorial = false;
    private boolean isTutorialLaunched = false;
    private RPTutorialDialogFragment rpTutorialDIalogFragment;
    /**
     * Full width of the search box and of the cancel icon, captured on the first text change so
     * the box can be shrunk by the icon's width and restored later.
     */
    private int searchBoxWidth = 0;
    private int cancelSearchWidth = 0;

    private ImageView cancelSearch;
    /**
     * Bottom padding for the menu container so it sits above the activity's tab bar.
     */
    private int tabContainerHeight;
    private RelativeLayout shareCardView;
    private RelativeLayout shareCardOptionsView;
    private ImageView ivShareLinkedin;
    private ImageView ivShareFacebook;
    private ImageView ivShareWhatsApp;
    private ImageView ivShareMessenger;
    private ImageView ivShareOnRipple;

    private LinearLayout customView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RPUtility.CCDisplayLog("life RPDropBowlsAroundMeFragment " + this.hashCode() + " onCreate");

        dropBowlAdapter = new RPDropBowlBaseAdapter(getContext(), dropBowlsArrayList, this, this, null);
        dropBowlAdapter.setOnExploreCallBack(this);
        WeakReference<RPLocationListener> locationCallback = new WeakReference<>((RPLocationListener) this);
        gpsManager = new RPGPSManager(getActivity().getApplicationContext(), locationCallback);
        application = (RPApplication) getActivity().getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        ((RPTabActivity) getActivity()).setHeader(getString(R.string.drop_bowls_around_me));

        GoogleAnalyticsHelper.trackScreens(getActivity(), "Drop Bowl Screen");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RPUtility.CCDisplayLog("life RPDropBowlsAroundMeFragment " + this.hashCode() + " onCreateView");
        rootView = inflater.inflate(R.layout.fragment_rp_dropbowl_around_me, null);
        // The Facebook callback manager and share dialog are recreated with each view, so sharing
        // always uses the current view's instances.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        initUI();
        registerListener();

        if (((RPApplication) getActivity().getApplication()).isOpenedByBranchLink()) {
            try {
                JSONObject referringParams = ((RPApplication) getActivity().getApplication()).getBranchLinkParameters();
                if (referringParams.optString("~feature", "").equals("dropbowlShare")) {
                    String dropBowlId = referringParams.optString("dropBowlId", "");
                    if (!dropBowlId.equals("")) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("dropBowlId", dropBowlId);
                        Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                        VolleyHelper.getInstance(getContext()).getDropBowl(61, jsonObject, header, this);
                    } else if (dropBowlsArrayList.size() == 0) {
                        checkGPSAvailability();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (dropBowlsArrayList.size() == 0) {
            checkGPSAvailability();
        }

        // Set only after the initial load has been started, so a tutorial is never considered safe
        // before the view exists.
        isSafeToShowTutorial = true;

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        RPUtility.CCDisplayLog("life RPDropBowlsAroundMeFragment " + this.hashCode() + " onHiddenChanged " + hidden);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        Fragment frag = getChildFragmentManager().findFragmentByTag(RPDropBowlExplore.class.getSimpleName());
        if (frag != null && frag instanceof RPDropBowlExplore) {
            if (hidden) {
                fragmentTransaction.hide(frag);
            } else {
                fragmentTransaction.show(frag);
            }
            // The transaction is committed only when an explore child exists; otherwise it is left
            // unused.
            fragmentTransaction.commit();
        }
        if (((RPTabActivity) getActivity()).iamTheCurrentTab(2)) {
            if (!hidden) {
                GoogleAnalyticsHelper.trackScreens(getActivity(), "Drop Bowl Screen");
                isSafeToShowTutorial = true;
                initializeTutorials();
            } else {
                isSafeToShowTutorial = false;
            }
        } else {
            isSafeToShowTutorial = false;
        }
    }

    /**
     * Looks up and configures every view. The load-more footer and an invisible search-header
     * spacer are added before the adapter is set. The text watcher here both drives search and
     * animates the search box width.
     */
    private void initUI() {
        rlNoUserFound = (RelativeLayout) rootView.findViewById(R.id.rl_no_drop_bowl_found);
        pullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.lv_drop_bowl_around_me);
        pullRefreshListView.setLoadingTextColor(getResources().getColor(R.color.BaseGreen));
        pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        tvLoadMoreLayout = LayoutInflater.from(rootView.getContext()).inflate(R.layout.layout_load_more, null);
        tvLoadMoreView = (RPCustomTextView) tvLoadMoreLayout.findViewById(R.id.tv_load_more);
        pbLoadMoreProgress = (ProgressBar) tvLoadMoreLayout.findViewById(R.id.pb_load_more_progress);
        // The footer starts hidden and is shown later by pullToRefreshComplete or the page
        // responses once there are rows and more pages to load.
        showLoadMoreLayout(false);
        pullRefreshListView.addFooterView(tvLoadMoreLayout);
        tvLoadMoreView.setOnClickListener(this);

        View headerView = getActivity().getLayoutInflater().inflate(R.layout.search_header_view, null);
        // The header is invisible but still takes up space, so the first row starts below it.
        headerView.setVisibility(View.INVISIBLE);
        pullRefreshListView.addHeaderView(headerView);
        pullRefreshListView.setOnRefreshListener(this);
        pullRefreshListView.setAdapter(dropBowlAdapter);

        tvDropBowlExplore = (TextView) rootView.findViewById(R.id.tv_drop_bowl_explore);
        exploreContainer = (FrameLayout) rootView.findViewById(R.id.fl_explore_container);
        dropBowlMenuContainer = (RelativeLayout) rootView.findViewById(R.id.drop_bowl_menu_container);
        dialogContainer = (RelativeLayout) rootView.findViewById(R.id.rl_dialogue_container);


        // The tab bar's measured height is 0 if it has not been laid out yet; in that case the
        // value saved on an earlier run is used, and a real measurement is saved for next time.
        tabContainerHeight = ((RPTabActivity) getActivity()).tabContainer.getMeasuredHeight();

        if (tabContainerHeight == 0) {
            tabContainerHeight = RPUtility.getTabHeight(getActivity());
        } else {
            RPUtility.saveTabHeight(getActivity(), tabContainerHeight);
        }
        dropBowlMenuContainer.setPadding(0, 0, 0, tabContainerHeight);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.drop_bowl_progressBar);
        noDropBowlsFound = (TextView) rootView.findViewById(R.id.no_tv_no_drop_bowls_found);
        dialogueContent = (TextView) rootView.findViewById(R.id.tv_dialog_progress_text);

        etSearch = (EditText) rootView.findViewById(R.id.et_search_box);

        cancelSearch = (ImageView) rootView.findViewById(R.id.tv_cancelSearch_drop_bowl);
        cancelSearch.setOnClickListener(this);

        // The cancel icon starts fully transparent and is faded in by the watcher once text is
        // present.
        cancelSearch.setAlpha(0.0F);

        shareCardView = (RelativeLayout) rootView.findViewById(R.id.share_panel);
        shareCardView.setOnClickListener(this);
        shareCardOptionsView = (RelativeLayout) rootView.findViewById(R.id.share_card_options_panel);

        ivShareFacebook = (ImageView) rootView.findViewById(R.id.iv_share_fb);
        ivShareFacebook.setOnClickListener(this);

        ivShareWhatsApp = (ImageView) rootView.findViewById(R.id.iv_share_whatsApp);
        ivShareWhatsApp.setOnClickListener(this);

        ivShareLinkedin = (ImageView) rootView.findViewById(R.id.iv_share_linkedin);
        ivShareLinkedin.setOnClickListener(this);

        ivShareMessenger = (ImageView) rootView.findViewById(R.id.iv_share_messenger);
        ivShareMessenger.setOnClickListener(this);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RPUtility.searchTextChanged(s, cancelSearch);

                if (before > 0 || s.toString().length() > 0) {
                    if (isExploreView) {
                        // When isSearch is false, this change comes from removeExploreFragment
                        // restoring the text; it is consumed by re-arming isSearch instead of
                        // being sent to the explore child.
                        if (isSearch) {
                            Fragment fragment = getChildFragmentManager().findFragmentByTag(RPDropBowlExplore.class.getSimpleName());
                            if (fragment instanceof RPDropBowlExplore) {
                                pullToRefreshComplete();
                                cancelTask(DROP_BOWL_USERS_COUNT_TAG);
                                cancelTask(DROP_BOWL_USERS_TAG);
                                ((RPDropBowlExplore) fragment).searchString(s.toString().toLowerCase());
                            }
                        } else {
                            isSearch = true;
                        }
                    } else {
                        // The list is reloaded only while no card is selected, so text changes
                        // made while a drop bowl is being opened do not wipe the list.
                        if (dropBowl == null) {
                            pullToRefreshComplete();
                            cancelTask(DROP_BOWLS_COUNT_TAG);
                            cancelTask(DROP_BOWLS_AROUND_ME_TAG);
                            cancelTask(MY_DROP_BOWLS_TAG);
                            cancelTask(MY_DROP_BOWLS_COUNT_TAG);
                            currentPage = 1;
                            searchText = s.toString().toLowerCase();
                            dialogueContent.setText(getString(R.string.fetching_drop_bowls_around_me));
                            progressBar.setVisibility(View.VISIBLE);
                            dropBowlsArrayList.clear();
                            dropBowlAdapter.notifyDataSetChanged();
                            requestPageCount();
                        }
                    }
                }

                // Widths are read lazily because the views have no size before the first layout; a
                // value of 0 means it is not captured yet.
                if (searchBoxWidth == 0) {
                    searchBoxWidth = etSearch.getWidth();
                }
                if (cancelSearchWidth == 0) {
                    cancelSearchWidth = cancelSearch.getWidth();
                }
                int searchW = etSearch.getWidth();

                // Comparing against the stored full width stops the shrink from being applied a
                // second time on later keystrokes.
                if (s.toString().length() > 0 && searchBoxWidth == searchW) {
                    RPUtility.animateViewWidth(etSearch, searchW - cancelSearchWidth, 300);
                    RPUtility.animateViewAlpha(cancelSearch, true, 300);
                } else if (before > 0 && s.toString().length() == 0 && searchBoxWidth > searchW) {
                    RPUtility.animateViewWidth(etSearch, searchW + cancelSearchWidth, 300);
                    RPUtility.animateViewAlpha(cancelSearch, false, 300);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Hides the keyboard when the search box loses focus; the activity check avoids a null
            // context after detach.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getActivity() != null) {
                    if (!hasFocus) {
                        RPUtility.hideSoftKeyboard(getActivity().getApplicationContext(), etSearch);
                    }
                }
            }
        });
    }

    /**
     * Hides only the inline progress overlay, not the application-wide progress dialog.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void registerListener() {
        rootView.findViewById(R.id.tv_create_new_drop_bowl).setOnClickListener(this);
        tvDropBowlExplore.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_create_new_drop_bowl:
                // No drop bowl is selected when creating a new one. The create screen receives a
                // fresh copy of the tab activity's user list, and request code 100 is matched in
                // onActivityResult to reload when it returns 101.
                dropBowl = null;
                Intent createDropBowlIntent = new Intent(getActivity(), RPCreateNewDropBowlActivity.class);
                if (RPCreateNewDropBowlActivity.rippleUserArrayList == null)
                    RPCreateNewDropBowlActivity.rippleUserArrayList = new ArrayList<>();

                RPCreateNewDropBowlActivity.rippleUserArrayList.clear();
                RPCreateNewDropBowlActivity.rippleUserArrayList.addAll(((RPTabActivity) getActivity()).getRippleUserArrayList());

                startActivityForResult(createDropBowlIntent, 100);

                break;
            case R.id.share_panel:
                hideSharePanel();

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

            case R.id.tv_drop_bowl_explore:
                // Toggling the mode cancels all listing requests, swaps the header, label and
                // toggle icon, clears the list and restarts from the count request, which picks
                // API 19 or 21 from isDropBowlAroundMe.
                showLoadMoreLayout(false);
                cancelTask(DROP_BOWLS_COUNT_TAG);
                cancelTask(DROP_BOWLS_AROUND_ME_TAG);
                cancelTask(MY_DROP_BOWLS_TAG);
                cancelTask(MY_DROP_BOWLS_COUNT_TAG);
                if (isDropBowlAroundMe) {
                    isDropBowlAroundMe = false;
                    ((RPTabActivity) getActivity()).setHeader(getString(R.string.my_drop_bowls));
                    dialogueContent.setText(getString(R.string.fetching_my_drop_bowls));
                    tvDropBowlExplore.setText(getString(R.string.drop_bowls_around_you));
                    tvDropBowlExplore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_off, 0);
                } else {
                    isDropBowlAroundMe = true;
                    ((RPTabActivity) getActivity()).setHeader(getString(R.string.drop_bowls_around_me));
                    dialogueContent.setText(getString(R.string.fetching_drop_bowls_around_me));
                    tvDropBowlExplore.setText(getString(R.string.explore_my_drop_bowls));
                    tvDropBowlExplore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_on, 0);
                }
                dropBowl = null;
                currentPage = 1;
                progressBar.setVisibility(View.VISIBLE);
                dropBowlsArrayList.clear();
                dropBowlAdapter.notifyDataSetChanged();
                requestPageCount();
                break;

            case R.id.tv_cancelSearch_drop_bowl:
                RPUtility.resetSearchText(etSearch, cancelSearch);
                break;

            case R.id.tv_load_more:
                // The footer's load-more text reuses the pull-up handler; the null argument is
                // fine because onPullUpToRefresh does not read it.
                onPullUpToRefresh(null);
                break;
            case R.id.parent_layout:
                // Row taps are ignored during a pull-down refresh. Tapping the open card closes
                // it, tapping another row switches the card, and tapping with none open clears the
                // search box and opens the card. The adapter refresh is what later triggers
                // OnExplore with the card's left margin.
                if (!isPullToRefresh) {
                    exploreCallBackCount = 0;
                    if (dropBowl != null) {
                        if (dropBowl.getDropBowlId().equals(((RPDropBowl) v.getTag(R.id.rl_second_layout)).getDropBowlId())) {
                            removeExploreFragment();
                        } else {
                            GoogleAnalyticsHelper.trackEvents(getActivity(), "drop_bowl", "view",
                                    "Drop bowl viewed");
                            isExploreView = true;
                            dropBowl = (RPDropBowl) v.getTag(R.id.rl_second_layout);
                            dropBowlID = dropBowl.getDropBowlId();
                            dropBowlAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // dropBowl is assigned before the search text is reset, so if that reset
                        // reaches the text watcher, the non-null dropBowl keeps it from reloading
                        // the list.
                        dropBowl = (RPDropBowl) v.getTag(R.id.rl_second_layout);
                        RPUtility.resetSearchText(etSearch, cancelSearch);
                        GoogleAnalyticsHelper.trackEvents(getActivity(), "drop_bowl", "view",
                                "Drop bowl viewed");
                        isExploreView = true;
                        dropBowlID = dropBowl.getDropBowlId();
                        dropBowlAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the tab bar, shows the share overlay and slides the options panel up from the bottom.
     */
    private void showSharePanel() {
        final Animation slideUpBottomAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
        ((RPTabActivity) getActivity()).showTabContainer(false);
        shareCardView.setVisibility(View.VISIBLE);
        shareCardOptionsView.startAnimation(slideUpBottomAnimation);

    }

    /**
     * Slides the options panel down and only hides the overlay and restores the tab bar when the
     * animation ends, so the slide stays visible.
     */
    private void hideSharePanel() {
        Animation slideUpBottomAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
        shareCardOptionsView.startAnimation(slideUpBottomAnimation);
        slideUpBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareCardView.setVisibility(View.INVISIBLE);
                ((RPTabActivity) getActivity()).showTabContainer(true);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Each share method follows the same path: show a progress dialog, build a Branch object for
     * the current dropBowl, generate a short link for a channel, then hand the link to the target
     * app. Facebook and Messenger use the feature cardsharingother, while WhatsApp and LinkedIn
     * use dropbowlShare, which is the feature onCreateView opens directly. A link error or a
     * dialog that cannot be shown ends in a not-shared toast.
     */
    private void shareDropBowlOnFacebook() {
        application.showProgressDialog(getActivity(), getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("facebook")
                .setFeature("cardsharingother");
        branchUniversalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                application.dismissProgressDialog();
                if (error == null) {
                    // The share dialog is used only if it can show link content; otherwise the
                    // user gets the not-shared toast instead.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setContentTitle(branchUniversalObject.getTitle())
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(branchUniversalObject.getImageUrl()))
                                .build();
                        shareDialog.show(facebookLinkContent);

                    } else {
                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_not_shared), "", 1, null);

                    }
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_not_shared), "", 1, null);

                }
            }
        });
    }

    private void shareDropBowlOnMessenger() {
        application.showProgressDialog(getActivity(), getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("messenger")
                .setFeature("cardsharingother");
        branchUniversalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                application.dismissProgressDialog();
                if (error == null) {
                    if (MessageDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setContentTitle(branchUniversalObject.getTitle())
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(branchUniversalObject.getImageUrl()))
                                .build();

                        // Messenger is opened through MessageDialog with this fragment as the
                        // host, after the same canShow check used for Facebook.
                        MessageDialog.show(RPDropBowlsAroundMeFragment.this, facebookLinkContent);
                    } else {
                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_not_shared), "", 1, null);

                    }
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_not_shared), "", 1, null);
                }
            }
        });
    }

    private void shareDropBowlOnWhatsapp() {
        application.showProgressDialog(getActivity(), getString(R.string.generating_link), false);

        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("whatsapp")
                .setFeature("dropbowlShare");
        branchUniversalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                application.dismissProgressDialog();
                if (error == null) {
                    // The package lookup is the installed check: it throws NameNotFoundException
                    // when WhatsApp is missing, which leads to the not-installed toast. If it
                    // succeeds, a text/plain send intent aimed at that package carries the title,
                    // a newline and the short link.
                    PackageManager pm = getContext().getPackageManager();
                    try {
                        // Throws NameNotFoundException when WhatsApp is not installed
                        pm.getPackageInfo("com.whatsapp",
                                PackageManager.GET_META_DATA);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, branchUniversalObject.getTitle() + "\n" + url);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (PackageManager.NameNotFoundException e) {
                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.whatsapp_not_installed), "", 1, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", 1, null);
                }
            }
        });

    }

    private void shareDropBowlOnLinkedIn() {
        application.showProgressDialog(getActivity(), getString(R.string.generating_link), false);

        databaseHelper.getCurrentUser();
        final BranchUniversalObject branchUniversalObject = getDropBowlShareShareUniversalObject();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel("linkedin")
                .setFeature("dropbowlShare");
        branchUniversalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(final String url, BranchError error) {
                application.dismissProgressDialog();

                if (error == null) {
                    // A LinkedIn session is set up with the listed scopes; only after successful
                    // auth is the share posted. The body carries the title as comment, visibility
                    // anyone, and a content block with title, description, link and image. A JSON
                    // failure or an auth error ends in a not-shared toast.
                    LISessionManager.getInstance(getContext()).init(getActivity(),
                            Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS, Scope.RW_COMPANY_ADMIN, Scope.W_SHARE),
                            new AuthListener() {
                        @Override
                        public void onAuthSuccess() {
                            try {
                                application.showProgressDialog(getActivity(), getString(R.string.sharing_drop_bowl), false);
                                String likedInApiUrl = "https://api.linkedin.com/v1/people/~/shares";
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
                                APIHelper apiHelper = APIHelper.getInstance(getActivity().getApplicationContext());
                                apiHelper.postRequest(getActivity(), likedInApiUrl, body, new ApiListener() {
                                    @Override
                                    public void onApiSuccess(ApiResponse apiResponse) {
                                        application.dismissProgressDialog();
                                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_shared), "", 1, null);

                                    }

                                    @Override
                                    public void onApiError(LIApiError liApiError) {
                                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_not_shared), "", 1, null);

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_not_shared), "", 1, null);
                            }
                        }

                        @Override
                        public void onAuthError(LIAuthError liAuthError) {
                            application.setupToastMessage(getActivity(), "", getResources().getString(R.string.drop_bowl_not_shared), "", 1, null);
                        }
                    }, true);
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", 1, null);
                }

            }
        });
    }

    /**
     * Requires a non-null dropBowl and a current user in the database. The title template's
     * :dropBowlName placeholder is replaced with the trimmed name; for example, a template "Join
     * :dropBowlName" and the name " Cafe " give "Join Cafe". The canonical id, drop bowl id, name
     * and sender name are added as metadata, and the sender name is built from the capitalised
     * first and last names.
     */
    private BranchUniversalObject getDropBowlShareShareUniversalObject() {
        RPRippleUser user = databaseHelper.getCurrentUser();
        String shareDropBowlTitle = getResources().getString(R.string.branchio_share_dropbowl_title);
        shareDropBowlTitle = shareDropBowlTitle.replace(":dropBowlName", dropBowl.getDropBowlName().trim());
        String shareDropBowlDescription = getResources().getString(R.string.branchio_share_dropbowl_description);
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("dropbowlshare/" + dropBowl.getDropBowlId())
                .setTitle(shareDropBowlTitle)
                .setContentDescription(shareDropBowlDescription)
                .setContentImageUrl(dropBowl.getDropBowlImageURL())
                .addContentMetadata("dropBowlId", dropBowl.getDropBowlId())
                .addContentMetadata("dropBowlName", dropBowl.getDropBowlName())
                .addContentMetadata("fromUserId", user.getRippleUserId())
                .addContentMetadata("fromName", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()));
        return branchUniversalObject;
    }


    /**
     * Closes the card only when the explore child exists and is visible, and returns whether it
     * did, so a caller can tell if the event was used.
     */
    public boolean removeExploreFragmentIfVisible() {
        Fragment frag = getChildFragmentManager().findFragmentByTag(RPDropBowlExplore.class.getSimpleName());
        if (frag != null && frag instanceof RPDropBowlExplore && frag.isVisible()) {
            removeExploreFragment();
            return true;
        }
        return false;
    }

    /**
     * Tears the explore view down in order. The id is cleared and isSearch is set false before the
     * search text is restored, and isExploreView is cleared only afterwards, so the watcher sees
     * this restore while still in explore mode and consumes it. The container slides out, and the
     * menu slides back in.
     */
    private void removeExploreFragment() {
        dropBowlID = null;
        isSearch = false;
        etSearch.setText(searchText);
        exploreContainer.setBackgroundResource(R.drawable.ripple_bg);
        isExploreView = false;
        isCardDisplayed = false;

        animateExplore();
        animateView(false);
    }

    @Override
    public void OnExplore(int leftMargin) {
        exploreCallBackCount++;
        if (exploreCallBackCount == 1) {
            if (isCardDisplayed) {
                Fragment frag = getChildFragmentManager().findFragmentByTag(RPDropBowlExplore.class.getSimpleName());
                if (frag != null && frag instanceof RPDropBowlExplore) {
                    ((RPDropBowlExplore) frag).refreshExploreView(dropBowl);
                }
            } else {
                animateView(true);
                isCardDisplayed = true;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(leftMargin, 0, 0, 0);

                exploreContainer.setLayoutParams(params);
                exploreContainer.setVisibility(View.VISIBLE);

                try {
                    // The card width is static and read by the card view class; getView can be
                    // null while detached, and any failure is only logged.
                    if (getView() != null)
                        RPRoundedCornerCustomCardView.fragmentWidth = getView().getMeasuredWidth() - leftMargin;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                displayExploreFragment();
            }
        }
    }

    /**
     * Passes the selected drop bowl and any non-empty search text as arguments, then replaces the
     * container's content with a new explore fragment under its class-name tag, which every lookup
     * in this class uses.
     */
    private void displayExploreFragment() {
        Bundle bundle = new Bundle();
        if (dropBowl != null)
            bundle.putParcelable("DROP_BOWL", dropBowl);
        if (!etSearch.getText().toString().equals("")) {
            bundle.putString("SEARCH_STRING", etSearch.getText().toString());
        }
        RPDropBowlExplore dropBowlExplore = new RPDropBowlExplore();
        dropBowlExplore.setArguments(bundle);
        getChildFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                replace(R.id.fl_explore_container, dropBowlExplore, RPDropBowlExplore.class.getSimpleName()).commit();
    }

    /**
     * Slides the explore container to the right by its own width. Only when the slide ends are the
     * background, the selected dropBowl and the container's views cleared and the list refreshed,
     * so the card stays drawn during the animation.
     */
    private void animateExplore() {
        int width = exploreContainer.getMeasuredWidth();
        TranslateAnimation anim = new TranslateAnimation(0, width, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                exploreContainer.setBackgroundColor(Color.TRANSPARENT);
                dropBowl = null;
                exploreContainer.removeAllViewsInLayout();
                dropBowlAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(300);
        exploreContainer.setAnimation(anim);
    }

    /**
     * false brings the menu back: it is made visible, slid up from its height offset, and the
     * explore container is emptied and hidden at the end. true refreshes the list and, the first
     * time since the menu was last shown, slides the menu down by its height and sets it GONE.
     */
    private void animateView(boolean isVisible) {
        int height = dropBowlMenuContainer.getMeasuredHeight();
        if (!isVisible) {
            isDropBowlMenuAnimationRequired = true;
            dropBowlMenuContainer.setVisibility(View.VISIBLE);
            TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    exploreContainer.removeAllViewsInLayout();
                    exploreContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim.setDuration(300);
            dropBowlMenuContainer.setAnimation(anim);
        } else {
            dropBowlAdapter.notifyDataSetChanged();
            if (isDropBowlMenuAnimationRequired) {
                isDropBowlMenuAnimationRequired = false;
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dropBowlMenuContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                anim.setDuration(300);
                dropBowlMenuContainer.setAnimation(anim);

            }

        }
    }


    /**
     * Builds an inline report form inside dialogContainer, replacing whatever was there. Typing
     * clears the field's error. Cancel hides the panel and the keyboard. Accept sends the
     * non-empty reason through reportAbuse, or shows a warning dialog of type
     * DIALOG_TYPE_INVALID_TEXT when the field is empty. The panel stays up until case 45 reports
     * success or a REPORT_ABUSE dialog is dismissed.
     */
    public void sendReportAbuse(final String dropBowlId, final String name) {
        dialogContainer.removeAllViewsInLayout();


        customView = (LinearLayout) getActivity().getLayoutInflater().
                inflate(R.layout.edit_profile_dialogue, null);
        TextView tvLabel = (TextView) customView.findViewById(R.id.tv_dialogue_title);
        final TextView etValue = (TextView) customView.findViewById(R.id.et_dialogue_value);
        ImageButton ibAccept = (ImageButton) customView.findViewById(R.id.ib_approve);
        ImageButton ibCancel = (ImageButton) customView.findViewById(R.id.ib_cancel);


        tvLabel.setText(getString(R.string.report_abuse));

        etValue.setMinLines(4);

        etValue.setHint(getString(R.string.reason_for_reporting) + " " + name);

        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0)
                    etValue.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogContainer.setVisibility(View.INVISIBLE);
                if (getActivity() != null && customView != null)
                    RPUtility.hideSoftKeyboard(getActivity().getApplicationContext(), customView.findViewById(R.id.et_dialogue_value));


            }
        });

        ibAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etValue.getText().toString().length() > 0) {
                    reportAbuse(dropBowlId, etValue.getText().toString());
                } else {
                    String msg = "Field cannot be empty";
                    application.setupToastMessage(getActivity(), getString(R.string.enter_otp_code),
                            msg, getResources().getString(R.string.close), DIALOG_TYPE_INVALID_TEXT, RPDropBowlsAroundMeFragment.this);
                }

            }
        });

        dialogContainer.addView(customView);
        dialogContainer.setVisibility(View.VISIBLE);


    }


    /**
     * Sends the drop bowl id and reason as JSON with the auth header as API 45; the progress
     * dialog shown here is dismissed in case 45 of onAPIResponse. Any exception is only logged.
     */
    private void reportAbuse(String dropBowlId, String reason) {
        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("dropBowlId", dropBowlId);
            jsonObject.put("reason", reason);
            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            application.showProgressDialog(getActivity(), getString(R.string.reporting_drop_bowl), false);
            VolleyHelper.getInstance(
                    getActivity().getApplicationContext()).
                    reportAbuse(45, jsonObject, header, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point of the location flow. Without fine-location permission, progress is hidden and
     * permission is requested with code 1, and onRequestPermissionsResult calls back here on
     * grant. Online with GPS on, location updates start and the count request follows in
     * onLocationCallback. With GPS off, a dialog of type 1 is shown, and dismissing it opens
     * location settings. Offline, cached pages are shown instead.
     */
    public void checkGPSAvailability() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            application.dismissProgressDialog();
            progressBar.setVisibility(View.INVISIBLE);
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);


        } else {
            if (application.isAppOnline()) {
                if (gpsManager.isGPSAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    gpsManager.startLocationUpdates();

                } else {
                    application.setupToastMessage(getActivity(), application.getString(R.string.error_location_service_title),
                            application.getString(R.string.error_location_service_message),
                            application.getString(R.string.settings), 1, this);

                }
            } else {
                loadAndShowFromDB();
            }
        }
    }

    @Override
    public void onLocationCallback(Location location) {
        this.location = location;
        requestPageCount();

    }


    /**
     * First step of every reload. It cancels thumbnail requests, then sends latitude, longitude
     * and search text to the count API for the current mode (19 or 21, with matching cancel tags).
     * The response sets totalPages and chains into the page request. Offline, the cached pages are
     * shown. Any exception, including one thrown while reading the location, only hides the
     * progress bar.
     */
    private void requestPageCount() {

        try {
            VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask("thumbnail_cancel_tag");
            if (application.isAppOnline()) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                BasicNameValuePair latitudeParam = new BasicNameValuePair("latitude", RPUtility.convertToUTF8(String.valueOf(location.getLatitude())));
                nameValuePairs.add(latitudeParam);

                BasicNameValuePair longitudeParam = new BasicNameValuePair("longitude", RPUtility.convertToUTF8(String.valueOf(location.getLongitude())));
                nameValuePairs.add(longitudeParam);


                BasicNameValuePair searchTextParam = new BasicNameValuePair("searchText", searchText);
                nameValuePairs.add(searchTextParam);

                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                if (isDropBowlAroundMe) {
                    VolleyHelper.getInstance(getActivity().getApplicationContext()).
                            countOfDropBowlsAroundMe(19, nameValuePairs, header, DROP_BOWLS_COUNT_TAG, this);
                } else {
                    VolleyHelper.getInstance(getActivity().getApplicationContext()).
                            countOfMyDropBowls(21, nameValuePairs, header, MY_DROP_BOWLS_COUNT_TAG, this);
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                loadAndShowFromDB();
            }
        } catch (Exception e) {
            progressBar.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Requests one page of nearby drop bowls (API 20) with the count response's timestamp and the
     * current search text. Offline, it only closes the refresh indicator after a short delay.
     * isShowProgress controls only the inline overlay.
     */
    private void requestDropBowlsAroundMe(int pageNo, boolean isShowProgress) {
        try {
            RPUtility.CCDisplayLog("aResponse");
            if (application.isAppOnline()) {
                if (isShowProgress)
                    progressBar.setVisibility(View.VISIBLE);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                BasicNameValuePair latitudeParam = new BasicNameValuePair("latitude", RPUtility.convertToUTF8(String.valueOf(location.getLatitude())));
                nameValuePairs.add(latitudeParam);

                BasicNameValuePair longitudeParam = new BasicNameValuePair("longitude", RPUtility.convertToUTF8(String.valueOf(location.getLongitude())));
                nameValuePairs.add(longitudeParam);

                BasicNameValuePair pageNoParam = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
                nameValuePairs.add(pageNoParam);


                BasicNameValuePair timestampParam = new BasicNameValuePair("timestamp", timeStamp);
                nameValuePairs.add(timestampParam);

                BasicNameValuePair searchTextParam = new BasicNameValuePair("searchText", searchText);
                nameValuePairs.add(searchTextParam);
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                VolleyHelper.getInstance(getActivity().getApplicationContext()).
                        getDropBowlsAroundMe(20, nameValuePairs, header, DROP_BOWLS_AROUND_ME_TAG, this);

            } else {
                pullToRefreshCompleteDelayed();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as requestDropBowlsAroundMe but for the user's own drop bowls (API 22); it shows the
     * application progress dialog instead of the overlay, and only if one is not already up. It
     * has no exception guard.
     */
    private void requestMyDropBowls(int pageNo, boolean isShowProgress) {
        if (application.isAppOnline()) {
            if (isShowProgress && !application.isProgressDialog())
                application.showProgressDialog(getActivity(), getString(R.string.loading), true);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            BasicNameValuePair latitudeParam = new BasicNameValuePair("latitude", RPUtility.convertToUTF8(String.valueOf(location.getLatitude())));
            nameValuePairs.add(latitudeParam);

            BasicNameValuePair longitudeParam = new BasicNameValuePair("longitude", RPUtility.convertToUTF8(String.valueOf(location.getLongitude())));
            nameValuePairs.add(longitudeParam);

            BasicNameValuePair pageNoParam = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
            nameValuePairs.add(pageNoParam);

            BasicNameValuePair timestampParam = new BasicNameValuePair("timestamp", timeStamp);
            nameValuePairs.add(timestampParam);

            BasicNameValuePair searchTextParam = new BasicNameValuePair("searchText", searchText);
            nameValuePairs.add(searchTextParam);

            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            VolleyHelper.getInstance(getActivity().getApplicationContext()).
                    getMyDropBowls(22, nameValuePairs, header, MY_DROP_BOWLS_TAG, this);
        } else {
            pullToRefreshCompleteDelayed();

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 101) {
            currentPage = 1;
            dropBowlsArrayList.clear();
            progressBar.setVisibility(View.VISIBLE);
            dropBowlsArrayList.clear();
            dropBowlAdapter.notifyDataSetChanged();
            requestPageCount();
        }
    }

    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
        RPUtility.CCDisplayLog("aResponse: " + response);
        dropBowlsAroundMeRequestCount = 0;
        switch (apiIndex) {
            case 19:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {

                        // The count sets the paging bounds for this listing. For example, a count
                        // of 13 with 6 items per page gives totalPages 3. The page fetch then
                        // starts at currentPage, which callers have reset to 1 before a fresh
                        // load.
                        JSONObject obj = jsonObject.getJSONObject("model");
                        totalItems = obj.optInt("count");
                        timeStamp = obj.optString("timestamp");
                        totalPages = calculatePagination(totalItems);

                        if (!isPullToRefresh)
                            dropBowlsAroundMeRequestCount++;
                        requestDropBowlsAroundMe(currentPage, false);
                    } else {
                        // On a server-reported error the refresh flags are cleared so that pull
                        // and load-more work again.
                        isPullToRefresh = false;
                        isRefreshingUp = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        pullToRefreshComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();

                }
                break;
            case 20:

                isPullToRefresh = false;

                if (dropBowlsAroundMeRequestCount > 0) {
                    dropBowlsAroundMeRequestCount--;
                    currentPage = 1;
                }
                RPUtility.CCDisplayLog("dropBowlsAroundMeRequestCount " + dropBowlsAroundMeRequestCount);
                progressBar.setVisibility(View.INVISIBLE);
                pullToRefreshComplete();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");

                        JSONArray jsonArray = obj.optJSONArray("dropBowls");

                        // Page 1 replaces the cached set (true) and later pages are appended to it
                        // (false), except when the response is itself a cache replay marked with
                        // code 999.
                        if (currentPage == 1) {
                            dropBowlsArrayList.clear();
                            dropBowlAdapter.notifyDataSetChanged();
                            if (responseCode != RESPONSE_DONT_ADD_TO_DB_CODE)
                                databaseHelper.addDropBowlJson(response, true);
                        } else {
                            if (responseCode != RESPONSE_DONT_ADD_TO_DB_CODE)
                                databaseHelper.addDropBowlJson(response, false);
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            RPDropBowl rpDropBowl = new RPDropBowl(jsonArray.getJSONObject(i));
                            dropBowlsArrayList.add(rpDropBowl);
                        }
                        // currentPage advances whenever the list holds rows; with 3 total pages,
                        // after pages 1, 2 and 3 it reaches 4, which is above totalPages, so the
                        // footer is hidden below.
                        if (dropBowlsArrayList.size() > 0) {
                            rlNoUserFound.setVisibility(View.INVISIBLE);
                            dropBowlAdapter.notifyDataSetChanged();
                            currentPage++;
                        } else {
                            noDropBowlsFound.setText(getString(R.string.no_drop_bowl_around_me));
                            rlNoUserFound.setVisibility(View.VISIBLE);
                        }
                    } else {
                        serverError(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();
                }
                isRefreshingDown = false;
                isRefreshingUp = false;
                // The footer shows the load-more text while pages remain and is hidden once
                // currentPage passes totalPages; with an empty list it is left as
                // pullToRefreshComplete set it.
                if (dropBowlsArrayList.size() > 0) {
                    if (currentPage <= totalPages)
                        showLoadMoreLoading(false);
                    else
                        showLoadMoreLayout(false);
                }
                break;
            // Count for the user's own drop bowls; unlike case 19 it does not touch the request
            // counter and always chains into page API 22.
            case 21:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {

                        JSONObject obj = jsonObject.getJSONObject("model");
                        totalItems = obj.optInt("count");
                        timeStamp = obj.optString("timestamp");
                        totalPages = calculatePagination(totalItems);

                        requestMyDropBowls(currentPage, false);
                    } else {
                        isPullToRefresh = false;
                        isRefreshingUp = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        pullToRefreshComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();

                }
                break;
            // Page of the user's own drop bowls; it follows the same steps as case 20 but never
            // writes to the database, so these pages are not available offline.
            case 22:
                isPullToRefresh = false;
                progressBar.setVisibility(View.INVISIBLE);
                pullToRefreshComplete();
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");

                        JSONArray jsonArray = obj.optJSONArray("dropBowls");

                        if (currentPage == 1) {
                            dropBowlsArrayList.clear();
                            dropBowlAdapter.notifyDataSetChanged();
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            dropBowlsArrayList.add(new RPDropBowl(jsonArray.getJSONObject(i)));
                        }
                        if (dropBowlsArrayList.size() > 0) {
                            rlNoUserFound.setVisibility(View.INVISIBLE);
                            dropBowlAdapter.notifyDataSetChanged();
                            currentPage++;
                        } else {
                            noDropBowlsFound.setText(getString(R.string.no_my_drop_bowl));
                            rlNoUserFound.setVisibility(View.VISIBLE);
                        }

                    } else {
                        serverError(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();
                }
                isRefreshingDown = false;
                isRefreshingUp = false;
                if (dropBowlsArrayList.size() > 0) {
                    if (currentPage <= totalPages)
                        showLoadMoreLoading(false);
                    else
                        showLoadMoreLayout(false);
                }
                break;
            // Report-abuse result: the progress dialog is dismissed, and a REPORT_ABUSE dialog
            // reports success or failure. On success the inline form is also hidden.
            case 45:
                application.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {
                        application.setupToastMessage(getActivity(), null, getString(R.string.drop_bowl_reported), null, REPORT_ABUSE, this);
                        if (dialogContainer != null)
                            dialogContainer.setVisibility(View.INVISIBLE);

                    } else {
                        application.setupToastMessage(getActivity(), null, getString(R.string.drop_bowl_report_failed), null, REPORT_ABUSE, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();
                }
                break;
            // Delete result: on success the removed dropBowl is taken out of the list and the
            // listing reloads from page 1, through the count request if a location is known and
            // through the location flow otherwise. The finally block clears dropBowl in every
            // outcome, including parse failures.
            case 50:
                application.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {
                        try {
                            if (dropBowlsArrayList != null && dropBowlsArrayList.contains(dropBowl))
                                dropBowlsArrayList.remove(dropBowl);
                            if (dropBowlAdapter != null)
                                dropBowlAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        application.setupToastMessage(getActivity(), null, getString(R.string.drop_bowl_deleted), null, DIALOG_TYPE_DELETE, this);
                        currentPage = 1;
                        if (location != null) {
                            requestPageCount();
                        } else {
                            checkGPSAvailability();
                        }
                    } else {
                        application.setupToastMessage(getActivity(), null, getString(R.string.drop_bowl_delete_failed), null, DIALOG_TYPE_DELETE, this);
                        if (dropBowlAdapter != null)
                            dropBowlAdapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();
                } finally {
                    dropBowl = null;
                }
                break;
            // Shared-link result: the list is replaced by the single returned drop bowl, and
            // currentPage ends at 2 after the increment. Both footer views are hidden because
            // there is nothing to page. A missing drop bowl or a parse failure shows a
            // could-not-display toast.
            case 61:
                isPullToRefresh = false;
                currentPage = 1;
                RPUtility.CCDisplayLog("dropBowlsAroundMeRequestCount " + dropBowlsAroundMeRequestCount);
                progressBar.setVisibility(View.INVISIBLE);
                pullToRefreshComplete();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");

                        JSONObject dropBowlObject = obj.optJSONObject("dropBowl");

                        dropBowlsArrayList.clear();
                        dropBowlAdapter.notifyDataSetChanged();

                        if (dropBowlObject != null) {
                            RPDropBowl rpDropBowl = new RPDropBowl(dropBowlObject);

                            dropBowlsArrayList.add(rpDropBowl);

                            if (dropBowlsArrayList.size() > 0) {
                                rlNoUserFound.setVisibility(View.INVISIBLE);
                                dropBowlAdapter.notifyDataSetChanged();
                                currentPage++;
                            } else {
                                noDropBowlsFound.setText(getString(R.string.no_drop_bowl_around_me));
                                rlNoUserFound.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            try {
                                RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), getResources().getString(R.string.could_not_display_dropbowl));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        serverError(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), getResources().getString(R.string.could_not_display_dropbowl));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                isRefreshingDown = false;
                isRefreshingUp = false;

                pbLoadMoreProgress.setVisibility(View.INVISIBLE);
                tvLoadMoreView.setVisibility(View.INVISIBLE);

                break;
            default:
                break;

        }
    }

    @Override
    public void onComplete(int position, boolean iscomplete, String usageID) {

    }

    /**
     * Rounds up so a partial last page still counts. For example, 13 / 6 = 2.17 gives 3, 12 gives
     * exactly 2, and 0 gives 0, which keeps page 1 above totalPages so load-more is never offered.
     */
    private int calculatePagination(int count) {
        double val = (double) count / ITEMS_PER_PAGE;
        int page = (int) Math.ceil(val);
        return page;
    }

    /**
     * Used after response parsing fails: it hides progress, closes the refresh indicator and shows
     * a generic connectivity toast.
     */
    private void connectivityError() {
        progressBar.setVisibility(View.INVISIBLE);
        pullToRefreshComplete();
        RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
    }

    /**
     * Shows the server's own error text; a failure while showing it, such as after detach, is only
     * logged.
     */
    private void serverError(String message) {
        progressBar.setVisibility(View.INVISIBLE);
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RPUtility.CCDisplayLog("life RPDropBowlsAroundMeFragment " + this.hashCode() + " onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RPUtility.CCDisplayLog("life RPDropBowlsAroundMeFragment " + this.hashCode() + " onDestroy");
        isExploreView = false;
        dropBowlID = null;
        dropBowl = null;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        RPUtility.CCDisplayLog("life RPDropBowlsAroundMeFragment " + this.hashCode() + " onResume");
        ((RPTabActivity) getActivity()).toggleExchangeButtonVisibility(View.VISIBLE);
        setSafeToShowTutorial(true);
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(RPDropBowlsAroundMeFragment.class.getSimpleName());
        if (fragment.isVisible()) {
            if (isDropBowlAroundMe)
                ((RPTabActivity) getActivity()).setHeader(getString(R.string.drop_bowls_around_me));
            else
                ((RPTabActivity) getActivity()).setHeader(getString(R.string.my_drop_bowls));
        }

        if (((RPTabActivity) getActivity()).iamTheCurrentTab(2)) {
            initializeTutorials();
        } else {
            isSafeToShowTutorial = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    checkGPSAvailability();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        setSafeToShowTutorial(false);
        RPUtility.CCDisplayLog("life RPDropBowlsAroundMeFragment " + this.hashCode() + " onPause");
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("TUT_DROP");

        if (fragment != null) {
            ((RPTutorialDialogFragment) fragment).dismiss();
        }
        if (rpTutorialDIalogFragment != null) {
            rpTutorialDIalogFragment = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog instanceof RPSquareSingleButtonDialog) {
            RPSquareSingleButtonDialog singleButtonDialog = (RPSquareSingleButtonDialog) dialog;
            if (singleButtonDialog.getDialogType() == 1) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            } else if (singleButtonDialog.getDialogType() == REPORT_ABUSE) {
                dialogContainer.setVisibility(View.INVISIBLE);
                application.dismissProgressDialog();
            } else if (singleButtonDialog.getDialogType() == DIALOG_TYPE_INVALID_TEXT) {
                application.dismissProgressDialog();
            }
        } else if (dialog instanceof RPSquareTwoButtonDialog) {
            RPSquareTwoButtonDialog twoButtonDialog = (RPSquareTwoButtonDialog) dialog;
            if (twoButtonDialog.getDialogType() == DIALOG_TYPE_DELETE) {
                if (twoButtonDialog.getButtonActionType() == 1) {
                    deleteDropBowl();
                } else if (twoButtonDialog.getButtonActionType() == 2) {
                    dropBowl = null;
                }
            }
        }
    }

    /**
     * Needs dropBowl set by onLongClick. It cancels every listing request, including the explore
     * user-list tags, so no stale page arrives after the delete. It then sends the id as API 50.
     * Offline or on any exception the selection is cleared and progress dismissed.
     */
    private void deleteDropBowl() {
        try {
            if (application.isAppOnline()) {
                if (!application.isProgressDialog())
                    application.showProgressDialog(getActivity(), getString(R.string.deleting), true);

                cancelTask(DROP_BOWLS_COUNT_TAG);
                cancelTask(DROP_BOWL_USERS_COUNT_TAG);
                cancelTask(MY_DROP_BOWLS_COUNT_TAG);
                cancelTask(DROP_BOWLS_AROUND_ME_TAG);
                cancelTask(DROP_BOWL_USERS_TAG);
                cancelTask(MY_DROP_BOWLS_TAG);


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                BasicNameValuePair dropBowlIdParam = new BasicNameValuePair("dropBowlId", dropBowl.getDropBowlId());
                nameValuePairs.add(dropBowlIdParam);
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                VolleyHelper.getInstance(getActivity().getApplicationContext()).deleteMyDropBowls(50, nameValuePairs, header, DELETE_MY_DROP_BOWLS_TAG, this);
            } else {
                dropBowl = null;
                application.dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dropBowl = null;
            application.dismissProgressDialog();

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RPUtility.CCDisplayLog("AppLogCONFIG CALLED");

        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
            RPUtility.CCDisplayLog("AppLogKEYBOARD_HIDDEN_NO");

        } else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
            RPUtility.CCDisplayLog("AppLogKEYBOARD_HIDDEN_Yes");
        }
    }

    /**
     * Called when another screen covers this one: it forwards the event to the explore child,
     * hides the keyboard and drops search focus, then tells a visible explore child it is hidden.
     */
    public void onFragmentAddedOnTop() {
        Fragment dropBowlExplore = getChildFragmentManager().findFragmentByTag(RPDropBowlExplore.class.getSimpleName());
        if (dropBowlExplore instanceof RPDropBowlExplore) {
            ((RPDropBowlExplore) dropBowlExplore).onFragmentAddedOnTop();
        }
        try {
            if (etSearch != null && etSearch.hasFocus()) {
                if (getActivity() != null) {
                    RPUtility.hideSoftKeyboard(getActivity().getApplicationContext(), etSearch);
                    etSearch.clearFocus();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkIfDropBowlExploreShown(true);
    }

    /**
     * Forwards only to the explore child; the search box and tutorials are not touched when the
     * covering screen goes away.
     */
    public void onFragmentRemovedFromTop() {
        Fragment dropBowlExplore = getChildFragmentManager().findFragmentByTag(RPDropBowlExplore.class.getSimpleName());
        if (dropBowlExplore instanceof RPDropBowlExplore) {
            ((RPDropBowlExplore) dropBowlExplore).onFragmentRemovedFromTop();
        }
    }

    /**
     * Calls onHiddenChanged directly on a visible explore child, without a fragment transaction,
     * so the child reacts without being hidden or shown by the manager.
     */
    private void checkIfDropBowlExploreShown(boolean hidden) {
        try {
            Fragment dropBowlExplore = getChildFragmentManager().findFragmentByTag(RPDropBowlExplore.class.getSimpleName());
            if (dropBowlExplore instanceof RPDropBowlExplore && dropBowlExplore.isVisible()) {
                dropBowlExplore.onHiddenChanged(hidden);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counterpart of onFragmentAddedOnTop's hide: it tells a visible explore child it is shown
     * again.
     */
    public void showCarousalIfExplore() {
        checkIfDropBowlExploreShown(false);
    }


    /**
     * isRefreshingUp is set by a pull-down and isRefreshingDown by a load-more; page responses
     * clear both, and load-more is refused while either is set, so page requests never overlap.
     */
    private boolean isRefreshingDown, isRefreshingUp;


    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        RPUtility.CCDisplayLog("RPDropBowlsAroundMeFragment pullToUpdate onRefreshUp");

        isPullToRefresh = true;
        if (!isExploreView) {
            currentPage = 1;
            cancelTask(DROP_BOWLS_COUNT_TAG);
            cancelTask(DROP_BOWLS_AROUND_ME_TAG);
            cancelTask(MY_DROP_BOWLS_TAG);
            cancelTask(MY_DROP_BOWLS_COUNT_TAG);
            isRefreshingUp = true;
            if (location != null)
                requestPageCount();
            else
                checkGPSAvailability();
        } else {
            isPullToRefresh = false;
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (pullRefreshListView != null)
                                pullToRefreshComplete();
                        }
                    }, 100);

        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        if (currentPage <= totalPages) {
            if (!isRefreshingUp && !isRefreshingDown) {
                cancelTask(DROP_BOWLS_COUNT_TAG);
                cancelTask(DROP_BOWLS_AROUND_ME_TAG);
                cancelTask(MY_DROP_BOWLS_TAG);
                cancelTask(MY_DROP_BOWLS_COUNT_TAG);
                showLoadMoreLoading(true);
                if (isDropBowlAroundMe) {
                    requestDropBowlsAroundMe(currentPage, false);
                } else {
                    requestMyDropBowls(currentPage, false);
                }
                isRefreshingDown = true;
            }
        }
    }

    /**
     * Cancels the in-flight VolleyHelper requests that were started with this tag.
     */
    private void cancelTask(String cancelTag) {
        VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask(cancelTag);
    }

    public void setSafeToShowTutorial(boolean isSafeToShowTutorial) {
        this.isSafeToShowTutorial = isSafeToShowTutorial;
    }

    @Override
    public void onGlobalLayout() {
        if (!isTutorialsCompleted && rootView.getHeight() > 0 && isSafeToShowTutorial) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RPUtility.CCDisplayLog("Tutorials will start in a second.");
                    rpTutorialDIalogFragment = null;
                    currentTutorialID = RPUtility.getCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS_TUT_ID");
                    showTutorials(currentTutorialID);
                }
            }, 3000);
        }
    }

    /**
     * Reads the completion flag from storage and, if tutorials remain, waits for the next global
     * layout before showing them.
     */
    private void initializeTutorials() {
        isTutorialsCompleted = RPUtility.isTutorialCompleted(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS");
        if (!isTutorialsCompleted) {
            RPUtility.CCDisplayLog("Tutorials are not completed in RPDropBowlsAroundMeFragment!");
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Shows tutorial step currentTutorialID over its target view. It does nothing if showing is
     * not allowed, the id is out of range, tutorials were skipped or one is already up. The status
     * is 0 for the first step, 1 for the last and 2 otherwise; with 4 steps, ids 0, 3 and 1 give
     * 0, 1 and 2. A stale TUT_DROP dialog is removed before the new one is shown.
     */
    private void showTutorials(int currentTutorialID) {
        if (isSafeToShowTutorial) {
            if (currentTutorialID < RPConstants.rpDropBowlsTutorialIDArray.length &&
                    !RPUtility.isTutorialSkipped(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS_SKIPPED") &&
                    !isTutorialLaunched) {
                int tutorialStatus;
                if (currentTutorialID == 0) {
                    tutorialStatus = 0;
                } else if (currentTutorialID == RPConstants.rpDropBowlsTutorialIDArray.length - 1) {
                    tutorialStatus = 1;
                } else {
                    tutorialStatus = 2;
                }
                int viewID = RPConstants.rpDropBowlsTutorialIDArray[currentTutorialID];
                TypedValue tv = new TypedValue();
                int actionBarHeight = 0;
                // The action bar height comes from the theme's actionBarSize attribute and stays 0
                // if the theme does not define it.
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = (int) TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
                int[] location = new int[2];
                int[] viewDims = new int[2];
                int specialCondition = -1;
                View view = null;
                if (getView() != null) {
                    view = getView().findViewById(viewID);
                }

                if (view != null) {
                    view.getLocationOnScreen(location);
                    viewDims[0] = view.getWidth();
                    viewDims[1] = view.getHeight();

                    // For the first two steps the highlight is narrowed to the rightmost 65 px of
                    // the view. For example, a view at x 100 with width 400 gives x 435 and width
                    // 65.
                    if (currentTutorialID == 0 || currentTutorialID == 1) {
                        location[0] = (location[0] + view.getWidth()) - 65;
                        viewDims[0] = 65;
                        viewDims[1] = view.getHeight();
                    }
                    try {
                        RPTutorialDialogFragment temTutFrag = (RPTutorialDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TUT_DROP");
                        if (temTutFrag != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(temTutFrag).commitAllowingStateLoss();
                        }
                        if (rpTutorialDIalogFragment == null) {
                            rpTutorialDIalogFragment = new RPTutorialDialogFragment();
                        }
                        rpTutorialDIalogFragment.initialize(getActivity().getApplicationContext(),
                                RPConstants.rpDropBowlsTutorialInfoArray[currentTutorialID],
                                this, location, viewDims, specialCondition,
                                actionBarHeight, tutorialStatus, 2);
                        rpTutorialDIalogFragment.show(getActivity().getSupportFragmentManager(), "TUT_DROP");
                        isTutorialLaunched = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDialogCancelled(int actionStatus) {
        isTutorialLaunched = false;
        switch (actionStatus) {
            case 0:
                if (currentTutorialID + 1 == RPConstants.rpDropBowlsTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID, true);
                } else {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogActionsPerformed(int actionStatus) {
        isTutorialLaunched = false;
        switch (actionStatus) {
            case 0:
                if (currentTutorialID + 1 == RPConstants.rpDropBowlsTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID, true);
                } else {
                    currentTutorialID = currentTutorialID + 1;
                    showTutorials(currentTutorialID);
                }
                break;
            case 1:
                if (currentTutorialID + 1 == RPConstants.rpDropBowlsTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID, true);
                } else {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID, false);
                }
                RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS_SKIPPED");
                break;
            case 2:
                if (currentTutorialID == -1) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID++, false);
                } else if (currentTutorialID > 0) {
                    currentTutorialID = currentTutorialID - 1;
                    showTutorials(currentTutorialID);
                } else {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID, false);
                }
                break;
            case 3:
                if (currentTutorialID + 1 == RPConstants.rpDropBowlsTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_DROPBOWLS", "RPTUTO_DROPBOWLS_TUT_ID", currentTutorialID, true);
                } else {
                    currentTutorialID = currentTutorialID + 1;
                    showTutorials(currentTutorialID);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.parent_layout:
                try {
                    if (v.getTag(R.id.parent_layout) instanceof Boolean) {
                        boolean canDelete = (boolean) v.getTag(R.id.parent_layout);
                        if (canDelete) {
                            dropBowl = (RPDropBowl) v.getTag(R.id.rl_second_layout);
                            application.setupTWoButtonDialog(getActivity(), getString(R.string.message_title), getString(R.string.delete_drop_bowl), DIALOG_TYPE_DELETE, true, this);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
                return false;
        }
        return false;
    }


    /**
     * Resets the footer to its text state, then shows or removes the whole footer; GONE frees the
     * footer's space in the list.
     */
    private void showLoadMoreLayout(boolean show) {
        showLoadMoreLoading(false);
        if (show) {
            tvLoadMoreLayout.setVisibility(View.VISIBLE);
        } else {
            tvLoadMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Always makes the footer visible and switches between the spinner, while a page loads, and
     * the load-more text.
     */
    private void showLoadMoreLoading(boolean loading) {
        tvLoadMoreLayout.setVisibility(View.VISIBLE);
        if (loading) {
            pbLoadMoreProgress.setVisibility(View.VISIBLE);
            tvLoadMoreView.setVisibility(View.INVISIBLE);
        } else {
            pbLoadMoreProgress.setVisibility(View.INVISIBLE);
            tvLoadMoreView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline path: shows the offline note and replays every stored page JSON through case 20 with
     * the no-write code. With currentPage reset to 1, the first replay clears the list and the
     * later ones append. For example, two stored pages leave currentPage at 3. The refresh
     * indicator is then closed after a short delay.
     */
    private void loadAndShowFromDB() {
        ((RPTabActivity) getActivity()).showOfflineText(true);
        currentPage = 1;
        ArrayList<String> dropBowlJsonList = databaseHelper.getDropBowlJsonString();
        for (String dropBowlJson : dropBowlJsonList) {
            onAPIResponse(true, dropBowlJson, RESPONSE_DONT_ADD_TO_DB_CODE, 20);
        }
        pullToRefreshCompleteDelayed();
    }

    /**
     * Shows the load-more footer only when there are rows and pages remain, then closes the pull
     * indicator; a failure from the list view is only logged.
     */
    private void pullToRefreshComplete() {
        if (dropBowlsArrayList.size() > 0) {
            if (currentPage <= totalPages) {
                showLoadMoreLayout(true);
            } else {
                showLoadMoreLayout(false);
            }
        } else {
            showLoadMoreLayout(false);
        }
        try {
            pullRefreshListView.onRefreshComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the footer straight away and closes the pull indicator 100 ms later on a new
     * main-thread handler; that callback is not one of those removed in onDestroy.
     */
    private void pullToRefreshCompleteDelayed() {
        if (dropBowlsArrayList.size() > 0) {
            if (currentPage <= totalPages)
                showLoadMoreLoading(false);
            else
                showLoadMoreLayout(false);
        }
        try {

            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (pullRefreshListView != null)
                                pullToRefreshComplete();
                        }
                    }, 100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
