/*
 * Shows the user's saved cards in a scrolling list, keeps the local card database in step with the
 * server and the device address book, and lets the user share a card through several channels.
 * When the database holds no contacts, it asks the server for every card (tag -17), and that reply
 * stores the cards, starts the address-book loader and the upload service, then fills the list.
 * Otherwise it fills the list from the database after a second and schedules the address-book
 * import and the upload on delayed handlers. The loader turns contact rows into users with phones
 * and emails and hands them to a service through the static addToDatabaseList. Every share action
 * builds a Branch universal object for selectedRipleUser, or an invite for the current user when
 * none is selected, and turns it into a short link. Server replies all arrive in onAPIResponse,
 * told apart by an integer tag, while a repeating handler drives the tutorial overlay whenever the
 * list is idle.
 */
package com.belrinia.fragments;

import android.Manifest;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.belrinia.RPRippleCardDetailsActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.carousel.Carousal;
import com.belrinia.carousel.DefaultCarousalAdapter;
import com.belrinia.carousel.RippleCardListener;
import com.belrinia.carousel.dropbowl.RippleDropBowlCardListener;
import com.belrinia.carousel.listener.RPCarouselListener;
import com.belrinia.contacts.activity.RPSelectPhoneContactActivity;
import com.belrinia.contacts.adapter.RPRippleCardAdapter;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.listener.RPTabListener;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleContact;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPStatistics;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;
import com.belrinia.rpinterface.FromNotificationCallBack;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.services.AddContactsToDatabaseIntentService;
import com.belrinia.services.UploadToDatabaseIntentService;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.tutorial.RPTutorialDialogFragment;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPConstants;
import com.belrinia.utility.RPSelectRippleCardActivity;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.FlipViewLayout;
import com.belrinia.views.RPSquareSingleButtonDialog;
import com.belrinia.views.RPSquareTwoButtonDialog;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for its own contacts loader, view clicks, dialog dismissals,
 * network replies, image downloads, layout passes, tutorial dialogs and card list actions, so
 * every listener registered in this class is the fragment itself and all of these callbacks share
 * the fields below.
 */
public class RPContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, RPTutorialObserver, DialogInterface.OnDismissListener, APIObserver,
        RPImageDownloader.ImageDownloadCompleteListener, ViewTreeObserver.OnGlobalLayoutListener,
        RPTutorialDialogFragment.OnDialogActionPerformed, RippleCardListener, RippleDropBowlCardListener,
        RPTutorialDismissListener, RPTabListener, RPCarouselListener,
        RPRippleCardAdapter.RippleContactOnClickListener {
    private final int PADDING_TOP = 0;
    /**
     * Dialog type codes compared in onDismiss; the two-button branch there tests the literal
     * values 1 and 2, which are the same numbers as these two constants.
     */
    private final int DIALOG_TYPE_CALL = 1;
    private final int DIALOG_TYPE_EMAIL = 2;
    /**
     * Marks the phone-book failure dialog so that onDismiss can tell it apart and restart the
     * address-book load when that dialog closes.
     */
    private final int DIALOG_TYPE_LOADING_PHONE_BOOK_FAILED = 5;
    // Share related tags
    private static final String RIPPLE_PROFILE_PIC_PREFIX = "user_profile_pic_";
    /**
     * Request code for the card picker opened by startRippleCardSelectActivity; it is passed to
     * the activity's startActivityForResult, so the result is delivered to the hosting activity
     * rather than to this fragment.
     */
    private static final int SHARE_ON_RIPPLE_INTENT = 3338;

    private final static int INTENT_INVITE = 1;
    // An identifier for the loader
    private static final int CONTACT_QUERY_ID = 0;

    // Defines the text expression
    private String SELECTION = ContactsContract.Contacts.LOOKUP_KEY + " = ?";
    /**
     * Sort order, same for every loader
     */
    private static final String SORT_ORDER = null;

    /**
     * Static hand-off list: onLoadFinished fills it with the unsynced address-book users right
     * before starting the add-contacts service, whose intent carries only a marker and a sync
     * time, not the users themselves.
     */
    public static ArrayList<RPRippleUser> addToDatabaseList = null;
    /**
     * Created on the first showMore or showSkills call and reused afterwards; each call puts the
     * current rippleUser extra on the same intent before starting it.
     */
    private Intent cardDetailIntent;

    /**
     * Inflated in onCreateView; initUI looks up every view from it, and the tutorial layout
     * listener and step dialog measure against it.
     */
    private View rootView = null;
    private boolean isAttach = false;
    /**
     * The card list; loadCards gives it a new adapter on each call, and the scroll listener added
     * in onCreateView feeds the tutorial helper.
     */
    private RecyclerView rv_rippleCards;
    /**
     * Created on the first loadCards call and kept for later ones; the scroll listener and the
     * tutorial helpers read item positions from it.
     */
    private LinearLayoutManager rippleCardlayoutManager;
    private RelativeLayout carouselContainer;
    private Carousal cardCarousal;
    private DefaultCarousalAdapter carouselAdapter;
    /**
     * One progress dialog shared by every operation in this class: showProgressDialog reconfigures
     * and shows it, dismissProgressDialog hides it, so overlapping operations share one dialog and
     * the first dismissal hides it for all of them.
     */
    private ProgressDialog progressBar;
    /**
     * Obtained in initUI; several reply and link callbacks fetch the singleton again from the
     * application context before they use it.
     */
    private RPDatabaseHelper databaseHelper;
    /**
     * Share dialog bound to this fragment in onCreate; its results come back through
     * callbackManager, which onActivityResult forwards to.
     */
    ShareDialog shareDialog;
    private SharedPreferences spotlightprefs;
    /**
     * Created on demand by showTutorials and set to null before each delayed start in
     * onGlobalLayout, so the restored step gets a new dialog fragment.
     */
    private RPTutorialDialogFragment rpTutorialDIalogFragment;
    /**
     * Loaded from preferences by initializeTutorials; while it is false, onGlobalLayout may start
     * the step-by-step tutorial.
     */
    private boolean isTutorialsCompleted = false;
    /**
     * Created in onAttach and again in onCreateView; its visibility flag is switched on and off
     * with the fragment's hidden state, the share panel and the lifecycle.
     */
    public RPTutorial rpTutorial;
    /**
     * Runs tutorialRunnable; onHiddenChanged creates it when missing, and checkVisibility(true)
     * replaces it with a new Handler before posting.
     */
    private Handler tutorialHandler;
    /**
     * Set once a step dialog is shown and cleared when that dialog is cancelled or acted on;
     * showTutorials does nothing while it is true, so two steps never start together.
     */
    private boolean isTutorialLaunched = false;
    private ProgressBar spinner;
    /**
     * Shown in onCreateView and hidden at the end of loadCards, so it stays up until the first
     * list fill finishes.
     */
    private ProgressBar mainSpinner;
    private ImageView contactProfilePictureView;
    private TextView contactNameTextView;
    private TextView companyTextView;
    private TextView jobTextView;
    private View statusAndSkillContainer;
    private TextView statusLabelTextView;
    private TextView statusTextView;
    private TextView skillsLabelTextView;
    private TextView skillsTextView;
    private LinearLayout contactInfoContainer;
    private ImageView closeContactDetailsButton;
    /**
     * Bottom panel filled by setContactDetailsValues; its visibility is what
     * isContactDetailsVisible reports to callers.
     */
    private View contactsDetailPanel;
    /**
     * Kept so showReloadContactFromPhoneBookIfNecessary does not open a second failure dialog
     * while one is still showing.
     */
    private RPSquareSingleButtonDialog failToLoadContactsDialog = null;
    /**
     * Default shared preferences; onCreateLoader reads the contactModifiedTime entry from them to
     * decide between a full and a filtered scan.
     */
    private SharedPreferences timesPrefs;
    /**
     * Set in onResume and after the first sync reply; the phone-book failure dialog is only shown
     * while it is true.
     */
    private boolean isActive = false;
    /**
     * Captured in onCreateLoader: the current time when a filtered load starts, or an empty string
     * for a full load; the background task stores it as the contact sync time after a first bulk
     * insert succeeds.
     */
    private String currentTimeStamp;
    private int i = 0;
    private ScrollView contactScrollView;
    private View portfolioLinkContainer;
    private TextView portfolioLink;
    private RelativeLayout shareCardView, shareCardOptionsView;
    private ImageView ivShareFacebook, ivShareOnRipple, ivShareWhatsApp, ivShareLinkedin, ivShareMessenger,
            ivShareContactList, ivCopytoClipboard;
    CallbackManager callbackManager;
    /**
     * Share link id of another user's card, set by the replies tagged 56 and 59 and used to build
     * the link in onClickWhatsApp.
     */
    private String otherShareId = null;
    private RelativeLayout invitePanelContainer;
    private RelativeLayout rl_cardsReceived;
    private TextView tvCardReceived;
    private CardView invitePanel;
    private ImageView closeInviteButton;
    private TextView tvCardShare;
    private RPApplication application;
    /**
     * Told in onDestroy that this fragment is gone, but only when the fragment was opened from a
     * notification.
     */
    private FromNotificationCallBack fromNotificationCallBack;
    /**
     * Read from the arguments in onCreate; when true, both the upload runnable and callLoader do
     * nothing, so no address-book sync or upload runs from this screen.
     */
    private boolean isFromNotification = false;
    /**
     * Last query given to search; null or an empty string means every stored card is shown.
     */
    private String searchString = "";
    private ArrayList<RPRippleUser> searchContacts = new ArrayList<>();
    private int contactCount = 0;
    /**
     * Created in onCreate with this fragment as completion listener; the listener is removed in
     * onDestroyView and in onDestroy so downloads that finish late are not delivered to a fragment
     * without a view.
     */
    private RPImageDownloader imageDownloader = null;
    /**
     * Read by the background task's validContacts to leave out address-book ids that already
     * belong to a card.
     */
    private ArrayList<RPRippleContact> rippleContacts = null;
    /**
     * Index into RPConstants.rpRippleCardTutorialIDArray of the step now shown; it is restored
     * from preferences before the first step and moved forward or back by the dialog callbacks.
     */
    private int currentTutorialID = 0;
    /**
     * Set from onHiddenChanged; both showTutorials and onGlobalLayout require it, so nothing
     * starts while the fragment is hidden.
     */
    private boolean isSafeToShowTutorial = false;
    /**
     * Posts the delayed tutorial start from onGlobalLayout; onDestroy removes everything still
     * pending on it.
     */
    private final Handler handler = new Handler();
    /**
     * Posted 5000 ms after a start with contacts already stored, and immediately after the first
     * sync reply; onDestroyView removes it if it has not run yet.
     */
    private Runnable uploadDataToServerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFromNotification) {
                Intent addContacts = new Intent(getActivity().getApplicationContext(), UploadToDatabaseIntentService.class);
                getActivity().startService(addContacts);
            }
        }
    };

    /**
     * Posted 15000 ms after a start with contacts already stored, it starts the address-book
     * loader; onDestroyView cancels it while it is still pending.
     */
    private Runnable importAddressbookRunnable = new Runnable() {
        @Override
        public void run() {
            callLoader();
        }
    };
    /**
     * Reloads the list from every stored card; posted by refreshRippleCard and by the first-sync
     * reply, and removed in onDestroyView.
     */
    private Runnable loadCardsRunnable = new Runnable() {
        @Override
        public void run() {
            loadCards(databaseHelper.getRippleUsersAsync());
        }
    };

    /**
     * Posts itself again every 3000 ms for as long as it runs, and shows the tutorial only while
     * the card list is idle. Only removeCallbacks on the current tutorialHandler stops it, which
     * happens in onHiddenChanged(true), checkVisibility(false) and onDestroyView.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            if (rv_rippleCards != null) {
                // Skips showing while the list is being dragged or is settling after a fling, but
                // the repost below still runs, so the check simply happens again 3000 ms later.
                if (rv_rippleCards.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {

                    // dynamicView, set by the scroll listener and the tutorial helpers at the end
                    // of the file, is the card row the helper can point at when it shows.
                    rpTutorial.showTutorial();

                    Log.e("RippleCard Status", "running ");

                }


            }

            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        }
    };
    /**
     * Kept in fields so onDestroyView can remove their pending runnables; each start path assigns
     * a fresh Handler to them.
     */
    Handler loadCardsHandler;
    Handler importAddressbookHandler;
    Handler uploadDataToServerHandler;
    /**
     * User received through a share link (tag 60) or saved from one (tag -14); saveSharedCard
     * sends this user's id as the sender.
     */
    private RPRippleUser sharedRipleUser;
    /**
     * Card the user acted on most recently; when it is null, every share action builds an invite
     * for the current user instead of a card share.
     */
    private RPRippleUser selectedRipleUser;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private int firstVisibleItem = 0;
    private boolean isScrolled;
    private boolean pauseTutorial = false;
    /**
     * Replaced on each loadCards call, with this fragment as its item click listener.
     */
    private RPRippleCardAdapter rpRippleCardAdapter;

    /**
     * Reads the notification flag, sets the tab header, and prepares the share callback manager,
     * share dialog and image downloader before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle temp = getArguments();
            // Only the isFromNotification key is read; a missing key or missing arguments leave
            // the flag false, so the normal sync paths run.
            if (temp.containsKey("isFromNotification")) {
                isFromNotification = temp.getBoolean("isFromNotification");
            }
        }

        // The cast to RPTabActivity is inside the try, so a host of another type only prints the
        // exception and the header stays unchanged.
        try {
            ((RPTabActivity) getActivity()).setHeader(getString(R.string.ripple_user));
        } catch (Exception e) {
            e.printStackTrace();
        }
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        // Sets a static flag on FlipViewLayout, so it applies to every instance in the process and
        // not only to views in this fragment.
        FlipViewLayout.isFlipEnabled = true;

        // The downloader reports back to onImageDownloadCompleteCallback, which writes each
        // finished bitmap to a file and records its path.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(getContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);
    }

    /**
     * Builds the view and picks the start path by stored contact count: with none it shows a
     * blocking progress dialog and asks the server for everything; otherwise it schedules the list
     * fill, the request count, the address-book import and the upload on handlers. Setup errors
     * are caught and printed, and the scroll listener is attached after the try either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.fragment_contacts, null);

        try {
            // initUI has to run first: it sets databaseHelper, application and progressBar, which
            // the lines below use.
            initUI();
            spotlightprefs = getActivity().getSharedPreferences(
                    "spotlight_view_preferences", Context.MODE_PRIVATE);
            // Replaces the helper created in onAttach, now that the activity and its views exist.
            rpTutorial = new RPTutorial(getActivity(), this);
            rpTutorial.scrollToPosition(null);
            rpTutorial.screenVisible(true);

            // The repeating tutorial check starts 3000 ms after the view is built and keeps going
            // until it is removed.
            tutorialHandler = new Handler();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
            isScrolled = false;
            // Stays visible until loadCards hides it, on either start path.
            mainSpinner.setVisibility(View.VISIBLE);

            // No stored contacts means a first run: the full server sync is requested, and its
            // reply (tag -17) starts the loader, the upload and the list fill instead of the
            // timers in the else branch.
            if (databaseHelper.getContactCount() == 0) {
                // Skips showing its own dialog when the application already reports one visible,
                // so two progress dialogs are not stacked.
                if (!application.isProgressDialogVisible()) {
                    showProgressDialog(getString(R.string.loading_contacts), false);
                }

                getCardsForTheFirstTime();

            } else {
                // Without READ_CONTACTS it only asks; onRequestPermissionsResult starts the loader
                // once granted, while the upload runnable is not scheduled on this path.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 1);
                } else {
                    // The upload runs at 5000 ms and the address-book import at 15000 ms; both
                    // handlers are kept in fields so onDestroyView can cancel them.
                    importAddressbookHandler = new Handler();
                    importAddressbookHandler.postDelayed(importAddressbookRunnable, 15000);
                    uploadDataToServerHandler = new Handler();
                    uploadDataToServerHandler.postDelayed(uploadDataToServerRunnable, 5000);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A tab screen left within the second has no list to fill.
                        if (isAdded()) {
                            loadCards(databaseHelper.getRippleUsersAsync());
                        }
                    }
                }, 1000);

                // Posted rather than called, so the count request is sent after onCreateView
                // returns; its reply fills or hides the cards-received banner.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        getExchangeRequestCount();
                    }
                });

                // On this path background sync is allowed at once; on the first-run path the same
                // flag is set only after the sync reply arrives.
                RPUtility.setCanStartSync(getContext(), true);
            }
        } catch (Throwable e) {
            // Any failure during setup, including a database error, is only printed, and the view
            // is still returned below.
            e.printStackTrace();
        }

        // Keeps rpTutorial.dynamicView pointed at the first fully visible card while the list is
        // at rest and null while it moves, so a tutorial is not anchored to a row that is sliding
        // away.
        rv_rippleCards.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        // ﾉ・_・)ﾉ　<-- I'm idle.
                        RecyclerView.ViewHolder firstHolder = rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition());
                        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
                        // visible, and then no holder is found, so dynamicView becomes null.
                        rpTutorial.dynamicView = firstHolder != null ? firstHolder.itemView : null;

                    }
                    break;
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        // o(>ω<o)　<-- I'm scrolling finger against the screen.
                        rpTutorial.dynamicView = null;
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        // (/◕ヮ◕)/*:・ﾟ✧ <-- I'm flinging.
                        rpTutorial.dynamicView = null;
                    }
                    break;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The same three figures are recorded for any vertical change, upward or downward;
                // a dy of 0 takes the else branch as well.
                if (dy > 0) {
                    isScrolled = true;
                    visibleItemCount = rv_rippleCards.getChildCount();
                    totalItemCount =
                            rippleCardlayoutManager.getItemCount();
                    firstVisibleItem =
                            rippleCardlayoutManager.findFirstVisibleItemPosition();
                } else {
                    isScrolled = true;
                    visibleItemCount = rv_rippleCards.getChildCount();
                    totalItemCount = rippleCardlayoutManager.getItemCount();
                    firstVisibleItem = rippleCardlayoutManager.findFirstVisibleItemPosition();
                }
            }
        });
        return rootView;
    }

    /**
     * Tutorials may show only while the fragment is visible. Hiding stops the repeating check;
     * showing restarts it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The flag is switched before the helper is hidden, so a tutorial start still waiting in
        // onGlobalLayout's delayed post sees it false and shows nothing.
        setSafeToShowTutorial(!hidden);
        if (hidden) {
            rpTutorial.screenVisible(false);
            if (tutorialHandler != null && tutorialRunnable != null) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("RippleCard Status", "Stopped ");
            }

        } else {
            rpTutorial.screenVisible(true);
            if (tutorialHandler == null)
                tutorialHandler = new Handler();
            // Removing first leaves only one chain running when the fragment is shown twice
            // without being hidden in between.
            tutorialHandler.removeCallbacks(tutorialRunnable);
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        }

    }

    /**
     * Looks up every view from rootView, registers this fragment as their click listener, and
     * creates the shared progress dialog, database helper and application reference; it must run
     * after rootView is inflated.
     */
    private void initUI() {
        carouselContainer = (RelativeLayout) rootView.findViewById(R.id.carousel_container);
        rl_cardsReceived = (RelativeLayout) rootView.findViewById(R.id.rl_cards_received);
        rv_rippleCards = (RecyclerView) rootView.findViewById(R.id.rv_ripple_cards);
        contactsDetailPanel = rootView.findViewById(R.id.hidden_panel);
        contactsDetailPanel.setOnClickListener(this);
        spinner = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mainSpinner = (ProgressBar) rootView.findViewById(R.id.mainprogressBar);
        closeContactDetailsButton = (ImageView) rootView.findViewById(R.id.iv_close_contact);
        closeContactDetailsButton.setOnClickListener(this);
        contactNameTextView = (TextView) rootView.findViewById(R.id.contact_name_label);
        contactInfoContainer = (LinearLayout) rootView.findViewById(R.id.contact_info_container);
        statusAndSkillContainer = rootView.findViewById(R.id.contact_status_and_skills_container);
        jobTextView = (TextView) rootView.findViewById(R.id.contact_job);
        companyTextView = (TextView) rootView.findViewById(R.id.contact_company);
        contactProfilePictureView = (ImageView) rootView.findViewById(R.id.contact_profile_pic);
        statusLabelTextView = (TextView) rootView.findViewById(R.id.contact_status_label);
        statusTextView = (TextView) rootView.findViewById(R.id.contact_status);
        skillsLabelTextView = (TextView) rootView.findViewById(R.id.contact_skill_label);
        skillsTextView = (TextView) rootView.findViewById(R.id.contact_skill);
        contactScrollView = (ScrollView) rootView.findViewById(R.id.contact_scroll_view);
        portfolioLinkContainer = rootView.findViewById(R.id.contact_portfolio_link_container);
        portfolioLink = (TextView) rootView.findViewById(R.id.contact_portfolio_link);
        //Bottom Share options view
        shareCardView = (RelativeLayout) rootView.findViewById(R.id.share_panel);
        shareCardView.setOnClickListener(this);
        shareCardOptionsView = (RelativeLayout) rootView.findViewById(R.id.share_card_options_panel);
        ivShareFacebook = (ImageView) rootView.findViewById(R.id.iv_share_fb);
        ivShareFacebook.setOnClickListener(this);
        ivShareOnRipple = (ImageView) rootView.findViewById(R.id.iv_share_ripple);
        ivShareOnRipple.setOnClickListener(this);
        ivShareWhatsApp = (ImageView) rootView.findViewById(R.id.iv_share_whatsApp);
        ivShareWhatsApp.setOnClickListener(this);
        ivShareLinkedin = (ImageView) rootView.findViewById(R.id.iv_share_linkedin);
        ivShareLinkedin.setOnClickListener(this);
        ivShareMessenger = (ImageView) rootView.findViewById(R.id.iv_share_messenger);
        ivShareMessenger.setOnClickListener(this);
        ivShareContactList = (ImageView) rootView.findViewById(R.id.iv_share_contact);
        ivShareContactList.setOnClickListener(this);
        ivCopytoClipboard = (ImageView) rootView.findViewById(R.id.iv_copy_to_clipboard);
        ivCopytoClipboard.setOnClickListener(this);
        tvCardShare = (TextView) rootView.findViewById(R.id.tv_share_card);
        tvCardReceived = (TextView) rootView.findViewById(R.id.tv_card_received_msg);
        tvCardShare.setOnClickListener(this);
        invitePanelContainer = (RelativeLayout) rootView.findViewById(R.id.invite_panel_container);
        invitePanel = (CardView) rootView.findViewById(R.id.invite_panel);
        invitePanelContainer.setOnClickListener(this);
        rl_cardsReceived.setOnClickListener(this);
        closeInviteButton = (ImageView) rootView.findViewById(R.id.iv_close_invite);
        closeInviteButton.setOnClickListener(this);
        // The side margin is 15% of devWidth, truncated to an int: a width of 1080 pixels gives
        // 162 pixels on each side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int devWidth = RPUtility.getDeviceWidthAndHeight(getActivity(), 0);
        int margin = (int) (devWidth * 0.15);
        params.setMargins(margin, 0, margin, 0);
        LayoutInflater liInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View headerview = liInflater.inflate(R.layout.search_header_view, null);
        headerview.setVisibility(View.INVISIBLE);
        progressBar = new ProgressDialog(getContext());
        databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        application = (RPApplication) getActivity().getApplication();

    }

    private void getCardsForTheFirstTime() {
        String time = RPUtility.getServerSyncTime(getContext().getApplicationContext());

        List<NameValuePair> values = new ArrayList<NameValuePair>();
        NameValuePair name_val = new BasicNameValuePair("timestamp", time);
        values.add(name_val);

        Map<String, String> headers = RPUtility.getHeader(getContext().getApplicationContext());
        VolleyHelper.getInstance(getContext().getApplicationContext()).synchronizeData
                (-17, values, headers, this);

        RPUtility.CCDisplayLog("setServerSync started");


    }

    /**
     * Saves a downloaded profile picture as a JPEG at quality 100 and records its path in the
     * database; the context object must be the RPRippleUser the download was tagged with, and a
     * null bitmap is ignored.
     */
    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object context) {
        if (bitmap != null) {
            RPRippleUser tag = (RPRippleUser) context;
            // The file name is the prefix, the user id and .jpg, so each user has exactly one file
            // and a new download overwrites the previous one.
            File file = RPUtility.getFileToBeSaved(getContext(), RIPPLE_PROFILE_PIC_PREFIX + tag.getRippleUserId() + ".jpg");
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                // The path is stored right after compression, so later detail views load the local
                // file instead of the remote URL.
                databaseHelper.updateProfilePictureLocalPath(tag.getRippleUserId(), file.getAbsolutePath());

                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close runs in finally so the stream is released whether compression worked or
                // not; if the file could not be opened, the stream is still null and that close
                // failure is only printed.
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the query and, on a later main-loop turn, reloads the list from either every card or
     * the database search result.
     */
    @Override
    public void search(String query) {
        this.searchString = query;
        searchContacts.clear();
        // The posted work reads the field, not the argument, so if search runs twice before the
        // post executes, both runs use the latest query.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                ArrayList<RPRippleUser> filteredCards = new ArrayList<>();
                if (searchString == null || searchString.equals("")) {
                    filteredCards = databaseHelper.getRippleUsersAsync();
                } else {
                    filteredCards = databaseHelper.searchUsers(searchString);
                }
                loadCards(filteredCards);
            }
        });

    }

    @Override
    public String getSearchString() {
        return this.searchString;
    }

    @Override
    public void retry() {

    }

    /**
     * Dispatches the clicks of every view registered in initUI; the share-card text view acts as
     * share or save depending on its current label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_close_contact:
            {
                closeContactDetails();
            }
            break;
            case R.id.tv_share_card: {
                TextView cardShare = (TextView) v;
                // The label is compared with localized strings, so the action follows whichever
                // text was last set; checkForDeepLinking and the save reply both set it to the
                // share label.
                if (cardShare.getText().equals(getResources().getString(R.string.share_this_card)))
                    showSharePanel();
                else if (cardShare.getText().equals(getResources().getString(R.string.save_this_card)))
                    saveSharedCard();
            }
            break;

            //Card Sharing other Persons
            case R.id.share_panel:
                // Touching the dimmed backdrop around the share options closes the panel.
                hideSharePanel();
                break;
            case R.id.iv_share_ripple:
                // The panel is hidden before the picker starts; the picker sends
                // selectedRipleUser's id, so a card must be selected.
                hideSharePanel();
                startRippleCardSelectActivity();
                break;

            case R.id.iv_share_whatsApp:
                shareCardOnWhatsapp();
                break;
            case R.id.iv_share_fb:
                shareCardOnFacebook();
                break;
            case R.id.iv_share_messenger:
                shareCardOnMessenger();
                break;
            case R.id.iv_share_linkedin:
                shareCardOnLinkedIn();
                break;
            case R.id.iv_share_contact:
                shareCardOnContacts();
                break;
            case R.id.iv_copy_to_clipboard:
                copyLinktoClipboard();
                break;


            case R.id.invite_panel_container: {
                hideInvitePanel();
            }
            break;

            // The received-cards banner leads to the host activity's notification screen.
            case R.id.rl_cards_received: {
                ((RPTabActivity) getActivity()).openNotifications();
            }
            break;

            case R.id.iv_close_invite: {
                hideInvitePanel();
            }
            break;
        }
    }

    /**
     * Builds a share or invite link on the clipboard channel and, once the short link arrives,
     * puts it on the clipboard and confirms with an alert; a link error shows the not-shared
     * message instead.
     */
    private void copyLinktoClipboard() {
        final RPRippleUser user = databaseHelper.getCurrentUser();
        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);
        // Built from selectedRipleUser or, when that is null, from the current user;
        // getCardShareUniversalObject holds the fields.
        final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
        LinkProperties lp = new LinkProperties().setChannel("clipboard");
        String title = "";
        if (selectedRipleUser != null) {
            lp.setFeature("cardsharingother");
            title = getResources().getString(R.string.branchio_share_card_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            title = title.replace(":touser", RPUtility.upperCaseFirst(selectedRipleUser.getFirstName()));
        } else {
            lp.setFeature("invite");
            title = getResources().getString(R.string.branchio_invite_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
        }
        // generateShortUrl answers through this callback, so the progress dialog shown above stays
        // up until onLinkCreate runs, on success or error.
        branchUniversalObject.generateShortUrl(getContext(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {

                    // Statistics are only written for card shares, since an invite has no selected
                    // user to count against.
                    if (selectedRipleUser != null) {
                        try {
                            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
                            databaseHelper.addStatistics(new RPStatistics(selectedRipleUser, "whatsApp"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("ripple card link", url);
                    clipboard.setPrimaryClip(clip);
                    RPUtility.showAlertDialog(getActivity(), getResources().getString(R.string.link_copied_to_clipboard));

                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);
                }
            }
        });
    }

    /**
     * Builds a link and opens the phone-contact picker with the title and link as the
     * share_contact_message extra; a link error shows the not-shared message.
     */
    private void shareCardOnContacts() {
        final RPRippleUser user = databaseHelper.getCurrentUser();
        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
        LinkProperties lp = new LinkProperties().setChannel("whatsapp");
        String title = "";
        if (selectedRipleUser != null) {
            lp.setFeature("cardsharingother");
            title = getResources().getString(R.string.branchio_share_card_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            title = title.replace(":touser", RPUtility.upperCaseFirst(selectedRipleUser.getFirstName()));
        } else {
            lp.setFeature("invite");
            title = getResources().getString(R.string.branchio_invite_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
        }
        // Copied into a final local so the anonymous callback below can read it.
        final String finalTitle = title;
        branchUniversalObject.generateShortUrl(getContext(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {

                    if (selectedRipleUser != null) {
                        try {
                            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
                            databaseHelper.addStatistics(new RPStatistics(selectedRipleUser, "whatsApp"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Without contact permission it only asks; the link is then not passed on, and
                    // a grant starts the address-book loader rather than the picker.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                    } else {
                        Intent intent = new Intent(getActivity(), RPSelectPhoneContactActivity.class);
                        // The message is the title, a newline and the short link.
                        intent.putExtra("share_contact_message", finalTitle + "\n" + url);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
                    }
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);
                }
            }
        });
    }

    /**
     * Opens the card picker with selectedRipleUser's id as the sharedObjectId extra, so a card
     * must be selected when this runs.
     */
    private void startRippleCardSelectActivity() {
        Intent intent = new Intent(getActivity(), RPSelectRippleCardActivity.class);
        intent.putExtra("sharedObjectId", selectedRipleUser.getRippleUserId());
        // Started from the activity, so the result carrying SHARE_ON_RIPPLE_INTENT goes to the
        // activity's onActivityResult.
        getActivity().startActivityForResult(intent, SHARE_ON_RIPPLE_INTENT);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    /**
     * When offline or when the call fails, it tries again after 1000 ms, for as long as the
     * fragment is added. The response arrives with tag 73.
     */
    public void getExchangeRequestCount() {
        {

            try {

                if (application.isOnline()) {

                    Map<String, String> headers = RPUtility.getHeader(
                            getActivity().getApplicationContext());
                    // The count request sends an empty JSON object as its body.
                    JSONObject jsonObject = new JSONObject();
                    VolleyHelper.getInstance(getActivity().getApplicationContext())
                            .getExchangeCardRequestCount(
                                    73, jsonObject, headers, this);
                } else {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (isAdded()) {
                                getExchangeRequestCount();
                            }
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isAdded()) {
                            getExchangeRequestCount();
                        }
                    }
                }, 1000);

            }

        }
    }

    /**
     * Asks the server to save the card of sharedRipleUser, the sender of a shared link, for this
     * user; the reply is handled under tag -14. Any failure while building the request, a null
     * sharedRipleUser included, ends in the connectivity message.
     */
    private void saveSharedCard() {
        try {
            showProgressDialog(getString(R.string.saving_ripple_card), false);
            List<NameValuePair> values = new ArrayList<>();
            NameValuePair name_val = new BasicNameValuePair("senderUserId",
                    sharedRipleUser.getRippleUserId());
            values.add(name_val);

            Map<String, String> headers = RPUtility.getHeader(getActivity().getApplicationContext());
            VolleyHelper.getInstance(getActivity().getApplicationContext()).acceptCardFromShare(
                    -14, values, headers, this);

        } catch (Exception e) {
            e.printStackTrace();
            connectivityError();
        }

    }

    /**
     * Builds a link on the facebook channel and shows the share dialog with title, description,
     * link and picture; if the dialog cannot show link content, or the link failed, the not-shared
     * message appears instead.
     */
    private void shareCardOnFacebook() {
        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
        LinkProperties lp = new LinkProperties().setChannel("facebook");
        if (selectedRipleUser != null) {
            lp.setFeature("cardsharingother");
        } else {
            lp.setFeature("invite");
        }
        branchUniversalObject.generateShortUrl(getContext(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {
                    if (selectedRipleUser != null) {
                        try {
                            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
                            databaseHelper.addStatistics(new RPStatistics(selectedRipleUser, "FaceBook"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                    // The title gets the on-ripple-card suffix; the image is the selected card's
                    // profile picture, or the universal object's image for an invite.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setContentTitle(branchUniversalObject.getTitle() + " " + getString(R.string.on_ripple_card))
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(selectedRipleUser != null
                                        ? selectedRipleUser.getProfilePicUrl()
                                        : branchUniversalObject.getImageUrl())).build();
                        shareDialog.show(linkContent);

                    } else {
                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);
                    }

                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);

                }

            }
        });
    }


    /**
     * Follows the same flow as shareCardOnFacebook through the message dialog, using the universal
     * object's own title and image for both card shares and invites.
     */
    private void shareCardOnMessenger() {
        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
        LinkProperties lp = new LinkProperties().setChannel("messenger");
        if (selectedRipleUser != null) {
            lp.setFeature("cardsharingother");
        } else {
            lp.setFeature("invite");
        }

        // Kept in a final local because inside the callback this refers to the listener, while
        // MessageDialog.show needs the fragment.
        final Fragment fragment = this;
        branchUniversalObject.generateShortUrl(getContext(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {
                    if (selectedRipleUser != null) {
                        try {
                            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
                            // Shares through this channel are counted under the same statistics
                            // label as the share-dialog path.
                            databaseHelper.addStatistics(new RPStatistics(selectedRipleUser, "FaceBook"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    if (MessageDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setContentTitle(branchUniversalObject.getTitle())
                                .setContentDescription(branchUniversalObject.getDescription())
                                .setImageUrl(Uri.parse(branchUniversalObject.getImageUrl())).build();
                        MessageDialog.show(fragment, linkContent);
                    } else {
                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);

                    }
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);

                }
            }
        });
    }


    /**
     * Sends the title and link as plain text directly to the app with package com.whatsapp; when
     * that package is not installed, getPackageInfo throws and a not-installed message is shown.
     */
    private void shareCardOnWhatsapp() {
        final RPRippleUser user = databaseHelper.getCurrentUser();
        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);
        final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
        LinkProperties lp = new LinkProperties().setChannel("whatsapp");
        String title = "";
        if (selectedRipleUser != null) {
            lp.setFeature("cardsharingother");
            title = getResources().getString(R.string.branchio_share_card_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            title = title.replace(":touser", RPUtility.upperCaseFirst(selectedRipleUser.getFirstName()));
        } else {
            lp.setFeature("invite");
            title = getResources().getString(R.string.branchio_invite_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
        }
        final String finalTitle = title;
        branchUniversalObject.generateShortUrl(getContext(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {
                    if (selectedRipleUser != null) {
                        try {
                            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
                            databaseHelper.addStatistics(new RPStatistics(selectedRipleUser, "whatsApp"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    PackageManager pm = getContext().getPackageManager();
                    try {
                        // Used only as an existence test; the returned package info is discarded.
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, finalTitle + "\n" + url);
                        sharingIntent.setType("text/plain");
                        // Naming the package sends the intent to that app alone, with no chooser.
                        sharingIntent.setPackage("com.whatsapp");
                        startActivity(sharingIntent);
                    } catch (PackageManager.NameNotFoundException e) {
                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.whatsapp_not_installed), "", Toast.LENGTH_LONG, null);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);
                }
            }
        });
    }

    /**
     * Builds a link, signs in to LinkedIn with share scope, then posts title, description, link
     * and image as a share visible to anyone through the LinkedIn API helper. Each failing step
     * (link, sign-in, JSON building, API call) ends with the not-shared message and the dialog
     * dismissed.
     */
    private void shareCardOnLinkedIn() {
        hideSharePanel();
        showProgressDialog(getString(R.string.generating_link), false);
        final RPRippleUser user = databaseHelper.getCurrentUser();
        final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
        String message = getResources().getString(R.string.branchio_share_card_title_linkedin);
        message = message.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
        // The universal object's title is replaced before the link is made, so both the post's
        // comment and its content title use this LinkedIn message.
        branchUniversalObject.setTitle(message);
        LinkProperties lp = new LinkProperties().setChannel("linkedin");
        String title = "";
        if (selectedRipleUser != null) {
            lp.setFeature("cardsharingother");
            title = getResources().getString(R.string.branchio_share_card_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            title = title.replace(":touser", RPUtility.upperCaseFirst(selectedRipleUser.getFirstName()));
        } else {
            lp.setFeature("invite");
            title = getResources().getString(R.string.branchio_invite_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
        }
        branchUniversalObject.generateShortUrl(getContext(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(final String url, BranchError error) {
                dismissProgressDialog();
                if (error == null) {
                    if (selectedRipleUser != null) {
                        try {
                            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
                            databaseHelper.addStatistics(new RPStatistics(selectedRipleUser, "LinkedIn"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Sign-in answers through this listener, and the post is only made on success;
                    // a second progress dialog message is shown while posting.
                    LISessionManager.getInstance(getContext()).init(getActivity(), Scope.build(Scope.W_SHARE), new AuthListener() {
                        @Override
                        public void onAuthSuccess() {
                            try {
                                showProgressDialog(getString(R.string.sharing_card), false);
                                String url1 = "https://api.linkedin.com/v1/people/~/shares";
                                // The body holds comment, visibility with code anyone, and content
                                // with title, description, submitted-url and submitted-image-url.
                                JSONObject body = new JSONObject();
                                body.put("comment", branchUniversalObject.getTitle());
                                JSONObject code = new JSONObject();
                                code.put("code", "anyone");
                                body.put("visibility", code);
                                JSONObject content = new JSONObject();
                                content.put("title", branchUniversalObject.getTitle());
                                content.put("description", branchUniversalObject.getDescription());
                                content.put("submitted-url", url);
                                content.put("submitted-image-url", branchUniversalObject.getImageUrl());
                                body.put("content", content);
                                APIHelper apiHelper = APIHelper.getInstance(getActivity().getApplicationContext());
                                apiHelper.postRequest(getActivity(), url1, body, new ApiListener() {
                                    @Override
                                    public void onApiSuccess(ApiResponse apiResponse) {
                                        dismissProgressDialog();
                                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_shared), "", Toast.LENGTH_LONG, null);


                                    }

                                    @Override
                                    public void onApiError(LIApiError liApiError) {
                                        dismissProgressDialog();
                                        application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);

                                    }
                                });


                            } catch (JSONException e) {
                                dismissProgressDialog();
                                application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAuthError(LIAuthError liAuthError) {
                            dismissProgressDialog();
                            application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);

                        }
                    }, true);
                } else {
                    application.setupToastMessage(getActivity(), "", getResources().getString(R.string.card_not_shared), "", Toast.LENGTH_LONG, null);

                }
            }
        });
    }

    /**
     * Builds the Branch content object for a share: with a selected card it describes that card
     * and records both users' ids; without one it describes the current user as an invite.
     * Metadata keys starting with $og_ carry the preview fields, and phone, email and portfolio
     * link are added only when present.
     */
    private BranchUniversalObject getCardShareUniversalObject() {
        BranchUniversalObject branchUniversalObject = null;
        final RPRippleUser user = databaseHelper.getCurrentUser();
        String title = "";
        String description = "";
        if (selectedRipleUser != null) {
            title = getResources().getString(R.string.branchio_share_card_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            title = title.replace(":touser", RPUtility.upperCaseFirst(selectedRipleUser.getFirstName()));
            description = getResources().getString(R.string.branchio_share_card_description);
            description.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            // The canonical id is ripplecardshare/ followed by the card's user id; the title is
            // first and last name with first letters raised, and the description is job, a comma
            // and a space, then company.
            branchUniversalObject = new BranchUniversalObject()
                    .setCanonicalIdentifier("ripplecardshare/" + selectedRipleUser.getRippleUserId())
                    .setTitle(RPUtility.upperCaseFirst(selectedRipleUser.getFirstName()) +
                            " " + RPUtility.upperCaseFirst(selectedRipleUser.getLastName()))
                    .setContentDescription(selectedRipleUser.getJob() + ", " + selectedRipleUser.getCompany())
                    .setContentImageUrl(selectedRipleUser.getThumbnail())
                    .addContentMetadata("$ios_deepview", "ripplecard_card_share")
                    .addContentMetadata("$android_deepview", "ripplecard_card_share")
                    .addContentMetadata("$desktop_deepview", "ripplecard_card_share")
                    .addContentMetadata("userId", selectedRipleUser.getRippleUserId())
                    .addContentMetadata("fromUserId", user.getRippleUserId())
                    .addContentMetadata("name", RPUtility.upperCaseFirst(user.getFirstName()) +
                            " " + RPUtility.upperCaseFirst(user.getLastName()))
                    .addContentMetadata("identifier", selectedRipleUser.getUserName())
                    .addContentMetadata("$og_custom_title", title)
                    .addContentMetadata("$og_main_image", selectedRipleUser.getProfilePicUrl())
                    .addContentMetadata("$og_full_name", RPUtility.upperCaseFirst(selectedRipleUser.getFirstName())
                            + " " + RPUtility.upperCaseFirst(selectedRipleUser.getLastName()))
                    .addContentMetadata("$og_designation", selectedRipleUser.getJob() + "," + selectedRipleUser.getCompany());
            try {
                // Slashes in the user name become underscores before URL encoding, so a name a/b
                // becomes a_b and stays one path segment; if encoding throws, the download link is
                // left out.
                String userName = URLEncoder.encode(selectedRipleUser.getUserName().replaceAll("/", "_"), "utf-8");
                branchUniversalObject.addContentMetadata("$og_download_link", "https://www.cardshare.example/displaycard/getvcard/" + userName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the first phone number and the first email are published, each only when the
            // list exists and is non-empty.
            if (selectedRipleUser.getContactNumbers() != null && selectedRipleUser.getContactNumbers().size() > 0) {
                branchUniversalObject.addContentMetadata("$og_phone_no", selectedRipleUser.getContactNumbers().get(0).getPhoneNumber());
            }
            if (selectedRipleUser.getContactEmails() != null && selectedRipleUser.getContactEmails().size() > 0) {
                branchUniversalObject.addContentMetadata("$og_email", selectedRipleUser.getContactEmails().get(0).getEmail());
            }
            // The portfolio link is added only when its text contains linkedin.
            if (selectedRipleUser.getPortfolioLink() != null && selectedRipleUser.getPortfolioLink().contains("linkedin")) {
                branchUniversalObject.addContentMetadata("$og_portfolio_link", selectedRipleUser.getPortfolioLink());
            }
        } else {
            // Invite case: the same fields filled from the current user, with fromName in place of
            // name and no userId key.
            title = getResources().getString(R.string.branchio_invite_title);
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            description = getResources().getString(R.string.branchio_invite_description);
            branchUniversalObject = new BranchUniversalObject()
                    .setCanonicalIdentifier("ripplecardshare/" + user.getRippleUserId())
                    .setTitle(RPUtility.upperCaseFirst(user.getFirstName()) +
                            " " + RPUtility.upperCaseFirst(user.getLastName()))
                    .setContentDescription(user.getJob() + ", " + user.getCompany())
                    .setContentImageUrl(user.getThumbnail())
                    .addContentMetadata("$ios_deepview", "ripplecard_card_share")
                    .addContentMetadata("$android_deepview", "ripplecard_card_share")
                    .addContentMetadata("$desktop_deepview", "ripplecard_card_share")
                    .addContentMetadata("fromUserId", user.getRippleUserId())
                    .addContentMetadata("fromName", RPUtility.upperCaseFirst(user.getFirstName()) +
                            " " + RPUtility.upperCaseFirst(user.getLastName()))
                    .addContentMetadata("identifier", user.getUserName())
                    .addContentMetadata("$og_custom_title", title)
                    .addContentMetadata("$og_main_image", user.getProfilePicUrl())
                    .addContentMetadata("$og_full_name", RPUtility.upperCaseFirst(user.getFirstName())
                            + " " + RPUtility.upperCaseFirst(user.getLastName()))
                    .addContentMetadata("$og_designation", user.getJob() + "," + user.getCompany());

            try {
                String userName = URLEncoder.encode(user.getUserName().replaceAll("/", "_"), "utf-8");
                branchUniversalObject.addContentMetadata("$og_download_link", "https://www.cardshare.example/displaycard/getvcard/" + userName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (user.getContactNumbers() != null && user.getContactNumbers().size() > 0) {
                branchUniversalObject.addContentMetadata("$og_phone_no", user.getContactNumbers().get(0).getPhoneNumber());
            }
            if (user.getContactEmails() != null && user.getContactEmails().size() > 0) {
                branchUniversalObject.addContentMetadata("$og_email", user.getContactEmails().get(0).getEmail());
            }
            if (user.getPortfolioLink() != null && user.getPortfolioLink().contains("linkedin")) {
                branchUniversalObject.addContentMetadata("$og_portfolio_link", user.getPortfolioLink());
            }

        }
        return branchUniversalObject;
    }

    /**
     * Hides the host's tab bar, shows the share backdrop and slides the options up; the tutorial
     * helper is hidden while the panel is open and shown again when hideSharePanel finishes.
     */
    private void showSharePanel() {
        Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_up);
        ((RPTabActivity) getActivity()).showTabContainer(false);
        shareCardView.setVisibility(View.VISIBLE);
        shareCardOptionsView.startAnimation(bottomUp);
        rpTutorial.screenVisible(false);

    }

    /**
     * Reports whether the share backdrop is shown; hideSharePanel hides it only when its animation
     * ends, so this still returns true during the slide-out.
     */
    public boolean isSharePanelVisible() {

        return shareCardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Slides the options down and only when the animation ends hides the backdrop and restores the
     * tab bar and tutorials, so the panel stays on screen during the slide.
     */
    public void hideSharePanel() {
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);

        shareCardOptionsView.startAnimation(bottomDown);
        // The listener is attached just after startAnimation; the end callback still fires because
        // it runs only when the animation finishes.
        bottomDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareCardView.setVisibility(View.INVISIBLE);
                ((RPTabActivity) getActivity()).showTabContainer(true);
                rpTutorial.screenVisible(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


    }

    /**
     * Hides the invite panel, resets its alpha to fully opaque for the next showing, and brings
     * back the tab bar.
     */
    private void hideInvitePanel() {
        invitePanelContainer.setVisibility(View.INVISIBLE);
        invitePanel.setAlpha(1f);


        ((RPTabActivity) getActivity()).showTabContainer(true);
    }


    /**
     * Returns the stored share id immediately; when none is stored it requests one (tag 55) if
     * online and still returns null, so the new id is only returned by a call after that reply has
     * stored it.
     */
    private String getShareId() {
        String shareId = RPUtility.getMyShareId(getActivity());

        if (shareId == null) {
            // get shareId from server
            if (application.isOnline()) {
                showProgressDialog(getString(R.string.generating_link), false);

                Map<String, String> headers = RPUtility.getHeader(
                        getActivity().getApplicationContext());

                VolleyHelper.getInstance(getActivity().getApplicationContext()).
                        getMyShareId(55, headers, this);
            } else {
                connectivityError();
            }

        }
        RPUtility.CCDisplayLog("shareId " + shareId);
        return shareId;
    }

    /**
     * Used by failure branches; it dismisses the progress dialog first so no spinner is left
     * behind, and a detached fragment only prints the toast failure.
     */
    private void connectivityError() {
        dismissProgressDialog();
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(),
                    application.getString(R.string.connectivity_error_try_again_later));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the fragment active and handles a pending Branch link each time the fragment comes to
     * the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        isActive = true;
        checkForDeepLinking();
    }

    /**
     * Runs after 1000 ms, in place of a reload still pending; onDestroyView cancels it if it is
     * still pending.
     */
    public void refreshRippleCard() {
        // Removing from the old handler before replacing it lets a new call supersede a pending
        // one: two calls 500 ms apart load the list once, 1000 ms after the second.
        if (loadCardsHandler != null)
            loadCardsHandler.removeCallbacks(loadCardsRunnable);
        loadCardsHandler = new Handler();
        loadCardsHandler.postDelayed(loadCardsRunnable, 1000);
    }

    /**
     * Handles an app start from a Branch link whose feature is a card share or an invite: the
     * identifier names the card's user; a stored card opens its details directly, otherwise the
     * user is fetched from the server (tag 60). The opened-by-link flag is cleared before either
     * path, so the link is handled once.
     */
    private void checkForDeepLinking() {
        if (this.application.isOpenedByBranchLink()) {
            try {
                RPApplication application = (RPApplication) getActivity().getApplication();
                JSONObject referringParams = application.getBranchLinkParameters();
                String feature = referringParams.optString("~feature", "");

                if (feature.equals("cardsharingother") || feature.equals("invite")) {
                    String fromUserId = referringParams.optString("identifier", "");
                    // A blank identifier, like a different feature, leaves the flag set, so the
                    // same check runs again on the next resume.
                    if (!fromUserId.trim().equals("")) {
                        application.setIsOpenedByBranchLink(false);
                        RPRippleUser user = databaseHelper.getRippleUserWithUsername(fromUserId);
                        if (user != null) {
                            tvCardShare.setText(getResources().getString(R.string.share_this_card));
                            showMore(user);
                        } else {
                            fromUserId = referringParams.optString("identifier", "");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("userName", fromUserId);
                            Map<String, String> headers = RPUtility.getHeader(getActivity().getApplicationContext());
                            VolleyHelper.getInstance(getActivity().getApplicationContext()).
                                    getUserDetailFromHash(60, jsonObject, headers, this);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels every pending handler job that would touch the view and detaches the image listener
     * before the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        if (imageDownloader != null) {
            imageDownloader.setImageDownloadCompleteListener(null);
        }
        if (importAddressbookHandler != null && importAddressbookRunnable != null) {
            importAddressbookHandler.removeCallbacks(importAddressbookRunnable);
        }
        if (loadCardsHandler != null && loadCardsRunnable != null) {
            loadCardsHandler.removeCallbacks(loadCardsRunnable);
        }

        if (uploadDataToServerHandler != null && uploadDataToServerRunnable != null) {
            uploadDataToServerHandler.removeCallbacks(uploadDataToServerRunnable);
        }
        if (tutorialHandler != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
        }
        RPUtility.CCDisplayLog("life RPContactsFragment " + this.hashCode() + " onDestroyView");

        rpTutorial.screenVisible(false);
        super.onDestroyView();
    }

    /**
     * Final cleanup: hides tutorials, drops the downloader, clears the tutorial start handler and,
     * for a fragment opened from a notification, tells the callback it was removed.
     */
    @Override
    public void onDestroy() {
        rpTutorial.screenVisible(false);
        super.onDestroy();

        imageDownloader.setImageDownloadCompleteListener(null);
        imageDownloader = null;

        // A null token removes every pending callback and message on this handler at once.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (isFromNotification && fromNotificationCallBack != null) {
            fromNotificationCallBack.onTopFragmentRemoved();
        }


        RPUtility.CCDisplayLog("life RPContactsFragment " + this.hashCode() + " onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Forwards results to the callback manager so the share dialog's results reach their
     * callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the address-book loader unless the fragment came from a notification: an existing
     * loader is re-initialised only when not started, and when none exists any old one is
     * destroyed first and a new one created.
     */
    private void callLoader() {
        RPUtility.CCDisplayLog("callLoader safeToCallLoader");


        if (!isFromNotification) {
            // getLoader returns null when no loader has this id; initLoader on an existing id
            // reuses that loader and does not call onCreateLoader again.
            if (getActivity().getLoaderManager().getLoader(CONTACT_QUERY_ID) != null) {
                if (!getActivity().getLoaderManager().getLoader(CONTACT_QUERY_ID).isStarted()) {

                    getActivity().getLoaderManager().initLoader(CONTACT_QUERY_ID, null, this);
                    RPUtility.CCDisplayLog("callLoader");
                } else {
                    RPUtility.CCDisplayLog("callLoader isStarted()");
                }


            } else {
                // Destroying before initLoader makes onCreateLoader run and rebuild the selection
                // from the latest saved time.
                getActivity().getLoaderManager().destroyLoader(CONTACT_QUERY_ID);
                // Initializes the loader
                getActivity().getLoaderManager().initLoader(CONTACT_QUERY_ID, null, this);
                RPUtility.CCDisplayLog("callLoader else");
            }
        }

    }

    /**
     * Builds a cursor loader over all contacts, filtered to those updated at or after the saved
     * time when one exists; any other id, or an exception while building, returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        RPUtility.CCDisplayLog("onCreateLoader");
        switch (id) {
            case CONTACT_QUERY_ID:
                timesPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                try {
                    String timeStamp = timesPrefs.getString("contactModifiedTime", "");

                    // No saved time means a full scan, and currentTimeStamp stays empty.
                    if (timeStamp.equals("")) {
                        SELECTION = null;
                        currentTimeStamp = "";

                    } else {
                        // Only contacts modified since the last sync, where the platform supports it
                        if (Build.VERSION.SDK_INT >= 18) {
                            // The saved time is spliced straight into the clause: a saved 5000
                            // gives contact_last_updated_timestamp >= 5000, and currentTimeStamp
                            // records the current time for saving once the load is stored.
                            SELECTION = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " >= " + timeStamp;
                            currentTimeStamp = String.valueOf(System.currentTimeMillis());
                        } else {
                            // Before API 18 the last-updated column does not exist, so every
                            // contact is read.
                            SELECTION = null;
                            currentTimeStamp = "";
                        }

                    }


                    RPUtility.CCDisplayLog("ajj onLoaderCalled SELECTION " + SELECTION);
                    Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

                    return new CursorLoader(
                            getActivity(),  // The application's Context object
                            contactUri, // Table to query
                            null,  // Columns to return for each row
                            SELECTION, //contact last updated timestamp >= timestamp
                            null, // Selection Args
                            SORT_ORDER
                    );

                } catch (Exception e) {
                    // On failure the loader is torn down and the method falls through to return
                    // null.
                    resetLoader();
                }

        }
        return null;
    }

    /**
     * Turns contact rows into users keyed by contact id, keeping rows with a phone number and a
     * non-empty name, adds their phones and emails with two IN queries, marks them unsynced and
     * starts the add-contacts service. For this loader id, the cursor is closed in a finally
     * block.
     */
    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        try {

            if (loader.getId() == CONTACT_QUERY_ID) {

                try {

                    // A null or empty cursor does nothing, and the service is not started.
                    if (cursor != null && cursor.getCount() > 0) {

                        final int WHERE_CONTACT_ID = cursor.getColumnIndex(ContactsContract.Contacts._ID);

                        long lastUpdated = System.currentTimeMillis();
                        int contactId = 0;
                        SparseArray<RPRippleUser> contacts = new SparseArray<>();
                        StringBuilder ids = new StringBuilder();
                        ids.append("(");


                        for (int i = 0; i < cursor.getCount(); i++) {
                            try {

                                cursor.moveToPosition(i);
                                contactId = cursor.getInt(WHERE_CONTACT_ID);
                                // HAS_PHONE_NUMBER is read as text and parsed; a value of 0 skips
                                // the row, and a parse failure is caught per row, so one bad row
                                // does not stop the loop.
                                int readUri = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));


                                if (readUri > 0) {
                                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    String normilizedName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    String date = String.valueOf(System.currentTimeMillis());

                                    // On API 18 and above, the row's own last-updated time
                                    // replaces the current time as the user's lastUpdated value.
                                    if (Build.VERSION.SDK_INT >= 18) {
                                        date = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                                    }

                                    // A null name throws here and that row is skipped by the
                                    // per-row catch.
                                    if (name.length() > 0) {
                                        RPRippleUser ru = new RPRippleUser(name, contactId);
                                        ru.setLastUpdated(date);
                                        // Keyed by contact id, so a repeated id replaces the
                                        // earlier user.
                                        contacts.put(contactId, ru);
                                        // ids gathers the text for the SQL IN clause: ids 3, 7 and
                                        // 9 end up as (3,7,9) once the trailing comma is swapped
                                        // for a closing parenthesis.
                                        ids.append(contactId);
                                        ids.append(",");
                                    }
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        // When no row qualified, only the opening parenthesis is removed and ids
                        // becomes ), but the fetches below are skipped because contacts is empty.
                        ids.deleteCharAt(ids.length() - 1);
                        ids.append(")");
                        if (contacts.size() > 0) {
                            // The static helpers run here on the loader's callback thread; this
                            // cursor only supplies the sort column name for their queries.
                            RPCreateContactAsyncTask.fetchPhoneNumbers(cursor, this, contacts, ids);
                            RPCreateContactAsyncTask.fetchEmail(cursor, this, contacts, ids);
                        }
                        // The static list is replaced on each load, with users in ascending
                        // contact-id order because SparseArray keeps its keys sorted.
                        addToDatabaseList = new ArrayList<>(contacts.size());
                        for (int i = 0; i < contacts.size(); i++) {
                            addToDatabaseList.add(contacts.valueAt(i));
                        }

                        for (int i = 0; i < addToDatabaseList.size(); i++) {
                            RPRippleUser contact = addToDatabaseList.get(i);
                            // Every user starts unsynced (0); the first-sync reply marks server
                            // cards with 1.
                            contact.setSynced(0);
                        }

                        Bundle bundle = new Bundle();
                        // The service receives a marker and the current time; the users themselves
                        // travel through addToDatabaseList.
                        bundle.putString("RIPPLE_USER", "AddToDatabase");
                        bundle.putString("syncTime", String.valueOf(System.currentTimeMillis()));
                        Intent addContacts = new Intent(getActivity().getApplicationContext(), AddContactsToDatabaseIntentService.class);
                        addContacts.putExtras(bundle);
                        getActivity().startService(addContacts);

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        try {

                            cursor.close();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            RPUtility.CCDisplayLog("Function stop");
        } catch (Exception e) {
            e.printStackTrace();
            resetLoader();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        RPUtility.CCDisplayLog("onLoaderReset");

    }

    /**
     * Stops, resets and destroys the contacts loader, each step in its own try so a failure at one
     * step does not prevent the next; with no loader, getLoader returns null and the first two
     * steps only print.
     */
    private void resetLoader() {
        {
            RPUtility.CCDisplayLog("ResetLoader called");
            try {
                if (getActivity().getLoaderManager().getLoader(CONTACT_QUERY_ID).isStarted()) {
                    getActivity().getLoaderManager().getLoader(CONTACT_QUERY_ID).stopLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                getActivity().getLoaderManager().getLoader(CONTACT_QUERY_ID).reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                getActivity().getLoaderManager().destroyLoader(CONTACT_QUERY_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * If the database still holds no contacts and the fragment is active, replaces the progress
     * dialog with a single-button failure dialog; dismissing that dialog makes onDismiss reload
     * the address book.
     */
    private void showReloadContactFromPhoneBookIfNecessary() {
        if (getActivity() != null) {
            if (databaseHelper == null) {
                databaseHelper = RPDatabaseHelper.getInstance(getActivity());
            }

            contactCount = databaseHelper.getContactCount();
            if (contactCount == 0) {
                // show retry button
                if (getActivity() != null && isActive) {
                    dismissProgressDialog();
                    if (failToLoadContactsDialog == null || !failToLoadContactsDialog.isShowing()) {
                        failToLoadContactsDialog = new RPSquareSingleButtonDialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                        failToLoadContactsDialog.setOnDismissListener(this);
                        failToLoadContactsDialog.setUIElements(getString(R.string.loading_phone_book_failed));
                        failToLoadContactsDialog.setDialogType(DIALOG_TYPE_LOADING_PHONE_BOOK_FAILED);
                        failToLoadContactsDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Shares the link built from otherShareId to the app with package com.whatsapp through a
     * chooser and records the share in analytics; a missing package shows a not-installed toast.
     */
    private void onClickWhatsApp() {
        try {
            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PackageManager pm = getActivity().getPackageManager();
        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("text/*");

        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            waIntent.setPackage("com.whatsapp");
            String shareUrl = "https://www.cardshare.example/displaycard/getcard/" + otherShareId;
            // The $1 placeholder in the localized text is replaced with the link.
            String text = getResources().getString(R.string.whats_app_share_text_new).replace("$1", shareUrl);

            waIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(waIntent, "Share with"));
            GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "share", "Ripple Card shared in whats app");

        } catch (PackageManager.NameNotFoundException e) {

            application.setupToastMessage(getActivity(), "", "WhatsApp not Installed", "", Toast.LENGTH_LONG, this);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to closed dialogs by type: a call or email dialog with button action 1 is tracked,
     * and the email case also opens a chooser; the phone-book failure dialog starts a fresh
     * address-book load.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {


        if (dialog instanceof RPSquareTwoButtonDialog) {
            RPSquareTwoButtonDialog twoButtonDialog = (RPSquareTwoButtonDialog) dialog;
            // Types 1 and 2 are the same values as DIALOG_TYPE_CALL and DIALOG_TYPE_EMAIL; any
            // other button action does nothing.
            if (twoButtonDialog.getDialogType() == 1 && twoButtonDialog.getButtonActionType() == 1) {
                GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "call", "Made a call");
            } else if (twoButtonDialog.getDialogType() == 2 && twoButtonDialog.getButtonActionType() == 1) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "email", "Sent an email");

                try {
                    startActivity(Intent.createChooser(intent, "Choose an Email client"));
                } catch (ActivityNotFoundException ex) {
                    // no email client available
                }
            }
        } else if (dialog instanceof RPSquareSingleButtonDialog) {
            RPSquareSingleButtonDialog singleButtonDialog = (RPSquareSingleButtonDialog) dialog;
            // The progress dialog comes back while the loader runs; without contact permission
            // only the request is made, and a grant then starts the loader.
            if (singleButtonDialog.getDialogType() == DIALOG_TYPE_LOADING_PHONE_BOOK_FAILED) {
                showProgressDialog(getString(R.string.loading_contacts), false);
                RPUtility.setContactSyncTime(getActivity(), "");
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 1);
                } else {
                    callLoader();
                }
            }
        }
    }

    /**
     * Collects a user's email strings into a JSON array in list order; the user's email list must
     * not be null.
     */
    private JSONArray getEmailJsonArray(RPRippleUser rippleUser) {
        JSONArray emailJsonArray = new JSONArray();

        ArrayList<RPEmail> emails = rippleUser.getContactEmails();
        for (RPEmail email : emails) {

            emailJsonArray.put(email.getEmail());

        }

        return emailJsonArray;

    }

    /**
     * Collects a user's phone numbers into a JSON array in list order; the user's number list must
     * not be null.
     */
    private JSONArray getPhoneNumberJsonArray(RPRippleUser rippleUser) {
        JSONArray emailJsonArray = new JSONArray();

        ArrayList<RPPhone> contactNumbers = rippleUser.getContactNumbers();
        for (RPPhone phone : contactNumbers) {

            emailJsonArray.put(phone.getPhoneNumber());

        }

        return emailJsonArray;

    }

    /**
     * Single entry point for every server reply, told apart by apiTag: 60 user lookup for a link,
     * 51 and 52 invite results, 73 received-card count, -14 card save, -17 first full sync, 55 own
     * share id, 56 and 59 another card's share id. Each branch parses a JSON reply with hasError
     * and model fields.
     */
    @Override
    public void onAPIResponse(boolean isSuccess, String response, int
            responseCode, final int apiTag) {
        RPUtility.CCDisplayLog("ContactFragment success " + isSuccess);
        RPUtility.CCDisplayLog("ContactFragment response " + response);
        RPUtility.CCDisplayLog("ContactFragment responseCode " + responseCode);

        switch (apiTag) {
            // Opens the detail screen of the user found for the link as a non-exchange view; a
            // missing model gives the connectivity message, hasError the try-again toast, and the
            // dialog is dismissed afterwards in every case.
            case 60:

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {
                        JSONObject jsonObject1 = jsonObject.optJSONObject("model");
                        if (jsonObject1 != null) {
                            JSONObject obj = jsonObject1.optJSONObject("rippleUser");
                            if (getActivity() != null && obj != null) {
                                sharedRipleUser = new RPRippleUser(obj);
                                Intent intent = new Intent(getActivity(), RPExchangeNotificationDetailActivity.class);
                                intent.putExtra("rippleUser", sharedRipleUser);
                                intent.putExtra("isExchange", false);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
                            }
                        } else {
                            connectivityError();
                        }
                    } else {
                        application.setupToastMessage(getActivity(), "", getString(R.string.connectivity_error_try_again_later), "", Toast.LENGTH_LONG, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
                break;

            // The two invite replies show the same toast and differ only in their analytics label.
            case 51: {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.optBoolean("hasError")) {
                        application.setupToastMessage(getActivity(), "", getString(R.string.invites_sent), "", Toast.LENGTH_LONG, this);
                        GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "share_your_card", "Ripple Card shared through sms");

                    } else {
                        application.setupToastMessage(getActivity(), "", getString(R.string.connectivity_error_try_again_later), "", Toast.LENGTH_LONG, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }
            break;
            case 52: {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.optBoolean("hasError")) {
                        application.setupToastMessage(getActivity(), "", getString(R.string.invites_sent), "", Toast.LENGTH_LONG, this);
                        GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "share_your_card", "Ripple Card shared through email");


                    } else {
                        application.setupToastMessage(getActivity(), "", getString(R.string.connectivity_error_try_again_later), "", Toast.LENGTH_LONG, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismissProgressDialog();
            }
            break;
            // A count above zero fills the banner in place of :cardCount, so 1 gives 1 RippleCard
            // and 3 gives 3 RippleCards; zero hides it. A server error or unreadable reply asks
            // again on the next main-loop turn, without the delay used when offline.
            case 73: {

                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.optBoolean("hasError")) {
                        JSONObject object = obj.getJSONObject("model");
                        int count = object.optInt("count");
                        if (count > 0) {
                            String msg = getString(R.string.card_received_message);

                            if (count == 1) {
                                msg = msg.replace(":cardCount", count + " RippleCard");

                            } else {
                                msg = msg.replace(":cardCount", count + " RippleCards");
                            }
                            tvCardReceived.setText(msg);

                            rl_cardsReceived.setVisibility(View.VISIBLE);
                        } else {

                            rl_cardsReceived.setVisibility(View.GONE);
                        }
                    } else {

                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                getExchangeRequestCount();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            getExchangeRequestCount();
                        }
                    });
                }

            }
            break;

            // Saves the returned card locally, switches the label back to share and shows a saved
            // or not-saved toast; the finally block dismisses the dialog on every path.
            case -14: {

                try {
                    JSONObject obj = new JSONObject(response);
                    boolean err = obj.optBoolean("hasError");
                    String errorMessage = obj.optString("message");


                    if (!err) {
                        JSONObject modelObj = obj.optJSONObject("model");

                        if (modelObj != null) {

                            JSONObject rippleObj = modelObj.optJSONObject("rippleUser");

                            if (rippleObj != null) {
                                sharedRipleUser = new RPRippleUser(rippleObj);
                                databaseHelper.addContactRippleUser(sharedRipleUser);
                                dismissProgressDialog();
                                showToast(getString(R.string.ripple_card_saved));
                                tvCardShare.setText(getResources().getString(R.string.share_this_card));

                                RPUtility.CCDisplayLog("Response: Card added " + rippleObj.toString());
                            } else {
                                showToast(getString(R.string.ripple_card_not_saved));
                            }

                        }

                    } else {
                        showToast(getString(R.string.ripple_card_not_saved));
                    }
                } catch (Exception e) {
                    connectivityError();
                } finally {
                    dismissProgressDialog();
                }
                break;
            }

            // Applies the first full sync: each card in contactsInRipple is updated when its id is
            // stored and added otherwise, marked synced; each card in contactsDeleted is deleted
            // when stored. Then the loader and upload start, or permission is asked, sync is
            // allowed and the list reloads.
            case -17: {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.optBoolean("hasError")) {

                        JSONObject modelObj = obj.getJSONObject("model");
                        if (modelObj.has("contactsInRipple")) {
                            ArrayList<Integer> addUpdateArrayList = new ArrayList<>();
                            ArrayList<RPRippleUser> rpRippleUsers = new ArrayList<>();
                            JSONArray addOrUpdateUserArray = modelObj.optJSONArray("contactsInRipple");
                            for (int i = 0; i < addOrUpdateUserArray.length(); i++) {
                                JSONObject jsonObj = addOrUpdateUserArray.getJSONObject(i);
                                if (jsonObj.has("rippleUser")) {
                                    JSONObject ripple = jsonObj.optJSONObject("rippleUser");
                                    if (ripple != null) {
                                        RPRippleUser contactDetails = new RPRippleUser(ripple);
                                        databaseHelper = RPDatabaseHelper.getInstance(getContext().getApplicationContext());
                                        // The card id must parse as an integer; a non-numeric id
                                        // throws and ends the whole reply in the outer catch,
                                        // which only dismisses the dialog.
                                        Boolean res = (databaseHelper.checkContactRippleUser(Integer.parseInt(contactDetails.getRippleUserId())));
                                        contactDetails.setSynced(1);
                                        if (res) {
                                            databaseHelper.updateContactRippleUser(contactDetails);
                                        } else {
                                            databaseHelper.addContactRippleUser(contactDetails);
                                        }
                                        rpRippleUsers.add(contactDetails);
                                        addUpdateArrayList.add(1);

                                    }
                                }
                            }


                        }
                        ArrayList<RPRippleUser> deletedUsers = null;
                        if (modelObj.has("contactsDeleted")) {
                            JSONArray deletedUserArray = modelObj.optJSONArray("contactsDeleted");
                            if (deletedUserArray.length() > 0) {
                                deletedUsers = new ArrayList<>();
                            }
                            for (int i = 0; i < deletedUserArray.length(); i++) {
                                JSONObject jsonObj = deletedUserArray.getJSONObject(i);
                                if (jsonObj.has("rippleUser")) {
                                    JSONObject ripple = jsonObj.optJSONObject("rippleUser");
                                    if (ripple != null) {
                                        RPRippleUser contactDetails = new RPRippleUser(ripple);
                                        try {
                                            databaseHelper = RPDatabaseHelper.getInstance(getContext().getApplicationContext());
                                            // Here a non-numeric id is caught locally, so the
                                            // entry is still collected and the loop goes on.
                                            if (databaseHelper.checkContactRippleUser(Integer.parseInt(contactDetails.getRippleUserId())))
                                                databaseHelper.deleteFromContactRippleUser(Integer.parseInt(contactDetails.getRippleUserId()));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        if (deletedUsers != null) {
                                            deletedUsers.add(contactDetails);
                                        }
                                    }
                                }
                            }


                        }
                        // Closes the dialog shown in onCreateView for the first load before the
                        // loader starts.
                        dismissProgressDialog();
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            this.requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 1);
                        } else {
                            callLoader();
                            uploadDataToServerHandler = new Handler();
                            uploadDataToServerHandler.post(uploadDataToServerRunnable);
                        }
                        RPUtility.setCanStartSync(getContext(), true);
                        isActive = true;
                        // The list reload is posted, so it runs after this reply handler returns.
                        loadCardsHandler = new Handler();
                        loadCardsHandler.post(loadCardsRunnable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                }
                break;


            }
            // Stores this user's share id, which getShareId returns from then on; a missing model
            // or hasError shows the connectivity message.
            case 55: {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.optBoolean("hasError")) {
                        JSONObject model = obj.optJSONObject("model");
                        if (model != null) {
                            String shareId = model.optString("rippleShareLink");
                            if (getActivity() != null && shareId != null) {
                                RPUtility.setMyShareId(getActivity(), shareId);
                            }
                        } else {
                            connectivityError();
                        }
                    } else {
                        connectivityError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();
                } finally {
                    dismissProgressDialog();
                }
            }
            break;

            // Stores another card's share id in otherShareId, which onClickWhatsApp builds its
            // link from.
            case 56: {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.optBoolean("hasError")) {
                        JSONObject model = obj.optJSONObject("model");
                        if (model != null) {
                            otherShareId = model.optString("rippleShareLink");

                        } else {
                            connectivityError();
                        }
                    } else {
                        connectivityError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();
                } finally {
                    dismissProgressDialog();
                }
            }
            break;

            // Same handling as tag 56: the share id goes into otherShareId and failures show the
            // connectivity message.
            case 59: {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.optBoolean("hasError")) {

                        JSONObject model = obj.optJSONObject("model");
                        if (model != null) {
                            otherShareId = model.optString("rippleShareLink");
                        } else {
                            connectivityError();
                        }
                    } else {
                        connectivityError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectivityError();
                } finally {
                    dismissProgressDialog();
                }


            }
            break;


            // Tags not listed here are ignored.
            default:
                break;
        }
    }

    /**
     * Shows the app's toast with the application context; a detached fragment only prints the
     * error.
     */
    private void showToast(String message) {
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the layout listener only while the card tutorial is not marked completed; that
     * listener then starts the step sequence once.
     */
    private void initializeTutorials() {
        isTutorialsCompleted = RPUtility.isTutorialCompleted(getActivity().getApplicationContext(),
                "RPTUTO_RIPPLE_CARDS");
        if (!isTutorialsCompleted) {
            // Add the global listener to initiate additional related tutorial overlays
            RPUtility.CCDisplayLog("Tutorials are not completed in RPContactsFragment!");
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Waits for a layout pass with real height while tutorials are allowed, removes itself so it
     * fires only once, and 3000 ms later restores the saved step and shows it.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onGlobalLayout() {
        if (!isTutorialsCompleted && rootView.getHeight() > 0 && isSafeToShowTutorial) {
            // removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated
            // name.
            if (Build.VERSION.SDK_INT >= 16) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    RPUtility.CCDisplayLog("Tutorials will start in a moment.");
                    // The dialog fragment is recreated for the restored step.
                    rpTutorialDIalogFragment = null;
                    currentTutorialID = RPUtility.getCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS_TUT_ID");
                    showTutorials(currentTutorialID);

                }
            }, 3000);
        }
    }

    /**
     * Method to show Tutorials
     *
     * @param tutorialID
     */
    private void showTutorials(int tutorialID) {
        // Shows nothing when tutorials are not allowed, were skipped, a step is already showing,
        // or the id is past the end of the step array; steps 0 and 1 look up their view in the
        // activity, later steps in this fragment's view, and a missing view shows nothing.
        if (isSafeToShowTutorial && tutorialID < RPConstants.rpRippleCardTutorialIDArray.length
                && !RPUtility.isTutorialSkipped(getActivity().getApplicationContext(), "RPTUTO_RIPPLE_CARDS_SKIPPED")
                && !isTutorialLaunched) {
            int viewID = RPConstants.rpRippleCardTutorialIDArray[tutorialID];
            // 0 = first, 1 = last, 2 = in between
            int status = 0;
            // Status places the step in the sequence: with a 4-step array, step 0 is first (0),
            // step 3 is last (1), and steps 1 and 2 are in between (2); with a single step, id 0
            // counts as first.
            if (tutorialID == 0) {
                status = 0;
            } else if (tutorialID == RPConstants.rpRippleCardTutorialIDArray.length - 1) {
                status = 1;
            } else {
                status = 2;
            }

            // Calculate ActionBar height
            TypedValue tv = new TypedValue();
            int actionBarHeight = 0;
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize,
                    tv, true)) {
                // Action bar height in pixels, 0 when the theme has no actionBarSize; it is passed
                // to the dialog with the view position.
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            int[] location = new int[2];
            int[] viewDims = new int[2];
            int specialCondition = -1;
            View view = null;
            if (tutorialID == 0 || tutorialID == 1) {

                view = getActivity().findViewById(viewID);
            } else {
                view = getView().findViewById(viewID);
            }

            if (view != null) {
                view.getLocationOnScreen(location);
                viewDims[0] = view.getWidth();
                viewDims[1] = view.getHeight();
                // Step 2 points at the vertical middle of its view: a view at y 400 that is 200
                // pixels high gives y 500, and special condition 2 is passed along.
                if (tutorialID == 2) {
                    specialCondition = 2;
                    location[1] += viewDims[1] / 2;
                }

                try {


                    // Check if there are existing dialog fragments - remove them
                    RPTutorialDialogFragment temTutFrag = (RPTutorialDialogFragment)
                            getActivity().getSupportFragmentManager().findFragmentByTag("TUT_CONTACT");
                    // An earlier dialog with the same tag is removed first so two steps are not
                    // shown together; state loss is allowed because this can run after the
                    // activity saved its state.
                    if (temTutFrag != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().
                                remove(temTutFrag).commitAllowingStateLoss();
                    }
                    // Initialize and launch dialog fragment
                    if (rpTutorialDIalogFragment == null) {
                        rpTutorialDIalogFragment = new RPTutorialDialogFragment();
                    }
                    rpTutorialDIalogFragment.initialize(getActivity().getApplicationContext(),
                            RPConstants.rpRippleCardTutorialInfoArray[tutorialID], this, location, viewDims,
                            specialCondition, actionBarHeight, status, 0);

                    rpTutorialDIalogFragment.show(getActivity().getSupportFragmentManager(),
                            "TUT_CONTACT");
                    // Set only after show succeeds; an exception leaves it false, so a later call
                    // can try again.
                    isTutorialLaunched = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void setSafeToShowTutorial(boolean safeToShowTutorial) {
        isSafeToShowTutorial = safeToShowTutorial;
    }

    /**
     * A cancelled step (action 0) saves the current position; on the last step it is saved as
     * completed.
     */
    @Override
    public void onDialogCancelled(int action) {
        isTutorialLaunched = false;
        switch (action) {

            case 0:
                if ((currentTutorialID + 1) == RPConstants.rpRippleCardTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID, true);

                } else {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID, false);

                }

                break;

            default:
                break;
        }
    }

    /**
     * Moves through the steps by action: 0 and 3 advance or mark the tutorial completed on the
     * last step, 1 saves the position and marks it skipped, 2 goes back one step or saves the
     * position at the first step.
     */
    @Override
    public void onDialogActionsPerformed(int action) {
        isTutorialLaunched = false;
        switch (action) {
            case 0:
                if ((currentTutorialID + 1) == RPConstants.rpRippleCardTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID, true);
                } else {
                    showTutorials(++currentTutorialID);
                }

                break;

            case 1:
                if ((currentTutorialID + 1) == RPConstants.rpRippleCardTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID, true);
                } else {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID, false);
                }
                RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(),
                        "RPTUTO_RIPPLE_CARDS_SKIPPED");

                break;

            case 2:
                // The post-increment saves -1 and then leaves the field at 0.
                if (currentTutorialID == -1) {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID++, false);
                    return;
                }

                if (currentTutorialID > 0) {
                    showTutorials(--currentTutorialID);
                } else {
                    RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID, false);
                }

                break;

            case 3:
                if ((currentTutorialID + 1) == RPConstants.rpRippleCardTutorialIDArray.length) {
                    RPUtility.setCurrentTutorialID(getContext(),
                            "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID",
                            currentTutorialID, true);
                } else {
                    showTutorials(++currentTutorialID);
                }
                break;
        }
    }

    /**
     * Replaces the list's adapter with one over the given users, re-arms the tutorial helper for
     * the new rows and hides the main spinner; the first call also creates the layout manager.
     */
    public void loadCards(List<RPRippleUser> rippleUser) {
        if (rippleCardlayoutManager == null) {
            rippleCardlayoutManager = new LinearLayoutManager(getContext());
            rv_rippleCards.setLayoutManager(rippleCardlayoutManager);
        }
        rpRippleCardAdapter = new RPRippleCardAdapter(getContext(), rippleUser);
        rpRippleCardAdapter.setOnItemClickListener(this);
        // The new adapter takes the old rows off the list: no tutorial step targets them.
        rpTutorial.dynamicView = null;
        rv_rippleCards.setAdapter(rpRippleCardAdapter);
        rpRippleCardAdapter.notifyDataSetChanged();
        // The helper receives the list and adapter; the two calls below each start a polling chain
        // that waits until a fully visible card row exists.
        rpTutorial.scrollinRecyclerView(rv_rippleCards, rpRippleCardAdapter);
        showTutorialonSharingItem();
        showTutorialonTumbnailItem();
        mainSpinner.setVisibility(View.INVISIBLE);

    }

    /**
     * Opens the bottom detail panel for a card with its scroll reset to the top; a null user shows
     * the scroll view but leaves the panel as it was.
     */
    public void showRippleCardDetails(RPRippleUser rippleUser) {
        contactScrollView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        if (rippleUser != null) {
            Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                    R.anim.bottom_up);
            contactScrollView.scrollTo(0, 0);
            setContactDetailsValues(rippleUser, true);
            contactsDetailPanel.startAnimation(bottomUp);
            contactsDetailPanel.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Fills the detail panel with name, job and company, one row per phone number and per email
     * built in code, status and skills, portfolio link and profile picture, and makes the user the
     * selected card for sharing. First and last name must be non-null because they are trimmed.
     */
    private void setContactDetailsValues(final RPRippleUser rippleUser, final boolean downloadProfilePic) {
        selectedRipleUser = rippleUser;
        contactNameTextView.setText(RPUtility.upperCaseFirst(rippleUser.getFirstName().trim()) + " "
                + RPUtility.upperCaseFirst(rippleUser.getLastName().trim()));
        jobTextView.setText(RPUtility.upperCaseFirst(rippleUser.getJob()));
        companyTextView.setText(RPUtility.upperCaseFirst(rippleUser.getCompany()));
        String status;
        if (rippleUser.getStatus() == null) {
            status = "";
        } else {
            status = rippleUser.getStatus();
        }
        String skills;
        if (rippleUser.getSkills() == null) {
            skills = "";
        } else {
            skills = rippleUser.getSkills();
        }

        // Rows of a previously shown card are removed before the new ones are added.
        contactInfoContainer.removeAllViews();

        //Layout Inflater to clone views
        LayoutInflater liInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //phone views
        if (rippleUser.getContactNumbers() != null && rippleUser.getContactNumbers().size() > 0) {

            //container for phone call image and phone numbers
            RelativeLayout phoneContainer = new RelativeLayout(getContext());

            //set basic properties for phone container
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            phoneContainer.setLayoutParams(rlp);
            phoneContainer.setPadding(RPUtility.convertDpTpPixels(getContext(), 5),
                    RPUtility.convertDpTpPixels(getContext(), 10),
                    RPUtility.convertDpTpPixels(getContext(), 10),
                    RPUtility.convertDpTpPixels(getContext(), 5));

            // A fixed id lets each phone row be placed to the right of the icon inside this
            // RelativeLayout.
            final int contactPhoneIconId = 999;
            //phone call icon
            ImageView contactPhoneIcon = new ImageView(getContext());
            //set basic properties for phone call image
            LinearLayout.LayoutParams contactPhoneIconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    RPUtility.convertDpTpPixels(getContext(), 30));
            contactPhoneIcon.setLayoutParams(contactPhoneIconParams);
            contactPhoneIcon.setAdjustViewBounds(true);
            contactPhoneIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            contactPhoneIcon.setImageResource(R.drawable.selector_button_phone);
            contactPhoneIcon.setId(contactPhoneIconId);
            phoneContainer.addView(contactPhoneIcon);


            //layout for showing phone numbers
            int phoneDetailsId = 899;
            for (RPPhone phone : rippleUser.getContactNumbers()) {

                //parent view to show single phone details. This view contains phone number and phone label
                RelativeLayout phoneDetailsView = (RelativeLayout) liInflater.inflate(R.layout.contact_phoneno_row, null);

                //set properties for parent view
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.RIGHT_OF, contactPhoneIconId);
                // Rows get ids counting down from 899, each placed below the previous one: the
                // first row is 899 with no BELOW rule, the second is 898 below 899, the third 897
                // below 898.
                if (phoneDetailsId != 899) {
                    params.addRule(RelativeLayout.BELOW, phoneDetailsId + 1);
                }
                phoneDetailsView.setId(phoneDetailsId);
                phoneDetailsId--;
                phoneDetailsView.setLayoutParams(params);

                //phone no views has OnclickListener as it supposed to act as an button
                final TextView phoneNoTextView = (TextView) phoneDetailsView.findViewById(R.id.contact_phone_text_view);
                phoneNoTextView.setText(phone.getPhoneNumber());
                phoneNoTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView view = (TextView) v;
                        // Reads the number back from the text view, so the call uses what is
                        // displayed.
                        callPhoneNumber(phoneNoTextView.getText().toString());
                    }
                });

                final TextView phoneLabelTextView = (TextView) phoneDetailsView.findViewById(R.id.contact_phone_label_view);
                phoneLabelTextView.setText(phone.getLabel());
                phoneLabelTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label and the SMS icon find the number through their parent row,
                        // which must be the inflated RelativeLayout holding
                        // contact_phone_text_view.
                        TextView phoneNoTextView = (TextView) ((RelativeLayout) v.getParent())
                                .findViewById(R.id.contact_phone_text_view);
                        callPhoneNumber(phoneNoTextView.getText().toString());
                    }
                });

                ImageView messageIconView = (ImageView) phoneDetailsView.findViewById(R.id.contact_sms_icon);
                messageIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView phoneNoTextView = (TextView) ((RelativeLayout) v.getParent())
                                .findViewById(R.id.contact_phone_text_view);
                        sendSMS(phoneNoTextView.getText().toString());
                    }
                });

                phoneContainer.addView(phoneDetailsView);

            }


            contactInfoContainer.addView(phoneContainer);

        }

        //emails views
        if (rippleUser.getContactEmails() != null && rippleUser.getContactEmails().size() > 0) {

            RelativeLayout emailContainer = new RelativeLayout(getContext());

            //set basic properties for email container
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            emailContainer.setLayoutParams(rlp);
            emailContainer.setPadding(RPUtility.convertDpTpPixels(getContext(), 5),
                    RPUtility.convertDpTpPixels(getContext(), 10),
                    RPUtility.convertDpTpPixels(getContext(), 10),
                    RPUtility.convertDpTpPixels(getContext(), 5));

            // Email rows follow the same scheme, with the icon at id 1999 and row ids counting
            // down from 799.
            final int contactemailIconId = 1999;
            //email icon
            ImageView contactEmailIcon = new ImageView(getContext());
            //set basic properties for email image
            LinearLayout.LayoutParams contactPhoneIconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    RPUtility.convertDpTpPixels(getContext(), 30));
            contactEmailIcon.setLayoutParams(contactPhoneIconParams);
            contactEmailIcon.setAdjustViewBounds(true);
            contactEmailIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            contactEmailIcon.setImageResource(R.drawable.selector_button_email);
            contactEmailIcon.setId(contactemailIconId);
            emailContainer.addView(contactEmailIcon);


            //layout for showing email
            int emailDetailsId = 799;
            for (RPEmail email : rippleUser.getContactEmails()) {
                //parent view to show single email details. This view contains email address and email label
                RelativeLayout emailDetailsView = (RelativeLayout) liInflater.inflate(R.layout.contact_email_row, null);

                //set properties for parent view
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.RIGHT_OF, contactemailIconId);
                if (emailDetailsId != 799) {
                    params.addRule(RelativeLayout.BELOW, emailDetailsId + 1);
                }
                emailDetailsView.setId(emailDetailsId);
                emailDetailsId--;
                emailDetailsView.setLayoutParams(params);
                final TextView emailNoTextView = (TextView) emailDetailsView.findViewById(R.id.contact_email_text_view);
                emailNoTextView.setText(email.getEmail());

                final TextView emailLabelTextView = (TextView) emailDetailsView.findViewById(R.id.contact_email_label_view);
                emailLabelTextView.setText(email.getLabel());

                // The whole email row is clickable, and it reads the address from the row's own
                // text view.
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

        // Four cases: both empty hides the container; both present shows all four views; only
        // status or only skills shows that pair and hides the other. Empty means blank after
        // trimming, so a status of spaces counts as empty.
        if (status.trim().equals("") && skills.trim().equals("")) {
            statusAndSkillContainer.setVisibility(View.GONE);
        } else if (!status.trim().equals("") && !skills.trim().equals("")) {
            statusAndSkillContainer.setVisibility(View.VISIBLE);
            statusLabelTextView.setVisibility(View.VISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            skillsLabelTextView.setVisibility(View.VISIBLE);
            skillsTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(rippleUser.getStatus());
            skillsTextView.setText(rippleUser.getSkills());
        } else {
            statusAndSkillContainer.setVisibility(View.VISIBLE);
            if (status.trim().equals("")) {
                statusLabelTextView.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                skillsLabelTextView.setVisibility(View.VISIBLE);
                skillsTextView.setVisibility(View.VISIBLE);
                skillsTextView.setText(rippleUser.getSkills());
            } else {
                statusLabelTextView.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.VISIBLE);
                skillsLabelTextView.setVisibility(View.GONE);
                skillsTextView.setVisibility(View.GONE);
                statusTextView.setText(rippleUser.getStatus());
            }
        }


        if (rippleUser.getPortfolioLink() != null && !rippleUser.getPortfolioLink().trim().equals("")) {
            portfolioLinkContainer.setVisibility(View.VISIBLE);
            portfolioLink.setText(rippleUser.getPortfolioLink());
            // Linkify turns web addresses in the text into tappable links, coloured card_green.
            Linkify.addLinks(portfolioLink, Linkify.WEB_URLS);
            portfolioLink.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.card_green));
        } else {
            portfolioLinkContainer.setVisibility(View.GONE);
        }

        // Prefer the locally saved profile picture, fall back to the remote one
        if (rippleUser.getProfilePicLocalUrl() != null && !rippleUser.getProfilePicLocalUrl().equals("")) {
            File file = new File(rippleUser.getProfilePicLocalUrl());
            // A missing or unreadable local file shows the placeholder image rather than falling
            // back to the remote URL.
            Picasso.with(getContext()).load(file).
                    placeholder(R.drawable.profile_pic_placeholder).
                    error(R.drawable.profile_pic_placeholder).into(contactProfilePictureView);
        } else {
            new HashMap<String, String>();
            Picasso.with(getContext()).load(rippleUser.getProfilePicUrl()).
                    placeholder(R.drawable.profile_pic_placeholder).
                    error(R.drawable.profile_pic_placeholder).into(contactProfilePictureView);
        }
    }


    /**
     * Starts the slide-down and hides the panel in the same call, so isContactDetailsVisible
     * reports false at once.
     */
    public void closeContactDetails() {
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_down);
        contactsDetailPanel.startAnimation(bottomDown);
        contactsDetailPanel.setVisibility(View.GONE);
    }

    public boolean isContactDetailsVisible() {
        return contactsDetailPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Dials directly with ACTION_CALL when CALL_PHONE is granted; otherwise it only asks, and the
     * number is not dialled after a grant because onRequestPermissionsResult reacts to
     * READ_CONTACTS only.
     */
    private void callPhoneNumber(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 1);
        } else {
            GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "call", "Made a call");

            String number = "tel:" + phoneNumber;
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
            startActivity(callIntent);
        }
    }

    /**
     * Opens a chooser with an email-type intent addressed to the trimmed address, with empty
     * subject and body; when no app can take it, a short toast says so.
     */
    private void sendEmail(String emailId) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "email", "Sent an email");

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailId.trim()});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        try {
            startActivity(Intent.createChooser(intent, "Choose an Email client"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the messaging app for the number; Uri.encode escapes characters such as + and spaces
     * so the smsto URI stays valid.
     */
    private void sendSMS(String phoneNumber) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber)));

        startActivity(smsIntent);

    }

    /**
     * Makes the card the selected one, hides the search keyboard and opens the card details screen
     * with the user as extra.
     */
    @Override
    public void showMore(RPRippleUser rpRippleUser) {
        selectedRipleUser = rpRippleUser;
        ((RPTabActivity) getActivity()).hideSearchKeyboard();
        if (cardDetailIntent == null) {
            cardDetailIntent = new Intent(getActivity(), RPRippleCardDetailsActivity.class);
        }
        cardDetailIntent.putExtra("rippleUser", rpRippleUser);
        startActivity(cardDetailIntent);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    /**
     * Opens the same details screen with showSkillTab set, without changing the selected card.
     */
    @Override
    public void showSkills(RPRippleUser rpRippleUser) {
        ((RPTabActivity) getActivity()).hideSearchKeyboard();
        if (cardDetailIntent == null) {
            cardDetailIntent = new Intent(getActivity(), RPRippleCardDetailsActivity.class);
        }
        cardDetailIntent.putExtra("rippleUser", rpRippleUser);
        cardDetailIntent.putExtra("showSkillTab", true);
        startActivity(cardDetailIntent);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    @Override
    public void sendExchangeRequest(RPRippleUser tag) {

    }

    /**
     * A card's share button selects that card before the panel opens, so the share actions build a
     * card share instead of an invite.
     */
    @Override
    public void shareCard(RPRippleUser rpRippleUser) {
        selectedRipleUser = rpRippleUser;
        showSharePanel();
    }

    /**
     * Hides the search keyboard as soon as the list reports scrolling.
     */
    @Override
    public void isScrolling() {
        ((RPTabActivity) getActivity()).hideSearchKeyboard();
    }

    @Override
    public void onContactClick(RPRippleUser rpRippleUser) {
        showMore(rpRippleUser);
    }

    @Override
    public void onComplete(int position, boolean isComplete, String checkUpdate) {
        if (isAttach) {
            switch (position) {
                case 0: {

                }
                break;

                case 1: {
                }
                break;
                default:
                    break;
            }
        }

    }

    /**
     * Starts or stops the tutorial check when the host reports the fragment added or removed;
     * starting replaces tutorialHandler with a new Handler before posting.
     */
    public void checkVisibility(boolean isFragmentAdded) {
        if (isFragmentAdded) {
            rpTutorial.screenVisible(true);
            tutorialHandler = new Handler();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        } else {
            rpTutorial.screenVisible(false);
            if (tutorialHandler != null && tutorialRunnable != null) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("RippleCard Status", "Stopped ");
            }
        }
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onShow() {

    }

    /**
     * Only a granted READ_CONTACTS has an effect, starting the address-book loader; other
     * permissions asked for elsewhere are ignored here, and grants are matched to permissions by
     * index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            String permission = permissions[i];
            if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    callLoader();
                }
            }
        }
    }

    /**
     * Reconfigures the shared dialog and shows it; calling it while the dialog is already showing
     * updates its message.
     */
    private void showProgressDialog(String string, boolean isCancelable) {
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(string);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        progressBar.dismiss();
    }

    /**
     * Background form of the contact import: reads the cursor in params[0], leaves out contacts
     * already in rippleContacts, adds phones and emails, then either bulk-inserts into an empty
     * local table and saves the sync time, or updates matching local contacts. The fragment must
     * be set through setWeakFragment before it runs; fetchPhoneNumbers and fetchEmail are also
     * called directly by onLoadFinished.
     */
    private static class RPCreateContactAsyncTask extends AsyncTask<Object, Void, Void> {
        /**
         * Weak so a long import does not keep a destroyed fragment in memory; get() may then
         * return null.
         */
        private WeakReference<RPContactsFragment> weakFragment = null;

        @Override
        protected Void doInBackground(Object... params) {
            Cursor cursor = (Cursor) params[0];
            try {

                final int WHERE_CONTACT_ID = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                // May be null once the fragment is collected; then no row is kept and nothing is
                // stored.
                RPContactsFragment fragment = getWeakFragment().get();


                long lastUpdated = System.currentTimeMillis();
                int contactId = 0;


                SparseArray<RPRippleUser> contacts = new SparseArray<>();
                StringBuilder ids = new StringBuilder();
                ids.append("(");


                for (int i = 0; i < cursor.getCount(); i++) {
                    try {

                        cursor.moveToPosition(i);
                        contactId = cursor.getInt(WHERE_CONTACT_ID);
                        int readUri = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                        // Contacts whose id already appears in rippleContacts are left out.
                        if (fragment != null && validContacts(contactId, fragment)) {

                            if (readUri > 0) {
                                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                if (name.length() > 0) {
                                    contacts.put(contactId, new RPRippleUser(name, contactId));
                                    ids.append(contactId);
                                    ids.append(",");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                ids.deleteCharAt(ids.length() - 1);
                ids.append(")");
                // The phone and email lookups need the activity's content resolver, so they are
                // skipped once the fragment is detached.
                if (contacts.size() > 0 && fragment != null && fragment.getActivity() != null) {

                    fetchPhoneNumbers(cursor, fragment, contacts, ids);

                    fetchEmail(cursor, fragment, contacts, ids);

                }
                if (fragment != null) {
                    // With an empty local table every contact is inserted at once, and
                    // currentTimeStamp becomes the new contact sync time only when the insert
                    // reports success; otherwise createRippleContact updates matching local
                    // entries.
                    if (fragment.databaseHelper.getLocalContactCount() == 0) {
                        RPUtility.CCDisplayLog("AddContactsToDatabaseIntentService adding contacts To DB fe");
                        ArrayList<RPRippleUser> contactdArrayList = new ArrayList<>(contacts.size());
                        for (int i = 0; i < contacts.size(); i++) {
                            contactdArrayList.add(contacts.valueAt(i));
                        }
                        if (fragment.databaseHelper.addLocalContacts(contactdArrayList)) {
                            RPUtility.setContactSyncTime(fragment.getContext().getApplicationContext(), fragment.currentTimeStamp);
                        }
                    } else {
                        createRippleContact(contacts, fragment);
                    }
                }


            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {

                        cursor.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }


            try {
                // The loader is torn down after every run, so the next callLoader creates a new
                // one; errors here, a collected fragment included, are only printed.
                getWeakFragment().get().resetLoader();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Linear search over rippleContacts: returns false at the first matching cId and true
         * otherwise, so each row costs one pass over that list.
         */
        private boolean validContacts(int contactId, RPContactsFragment fragment) {
            boolean isValid;
            for (RPRippleContact contact : fragment.rippleContacts) {
                if (contact.getcId() == contactId) {
                    isValid = false;
                    return isValid;
                }
            }
            isValid = true;
            return isValid;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        /**
         * Runs one query for all phone rows whose contact id is in ids, such as (3,7,9), and adds
         * each number with the international code applied to its user; rows of unknown ids, failed
         * parses and null results are skipped. The cursor argument only supplies the sort column
         * and, when null, makes each row also set the user's first name.
         */
        public static void fetchPhoneNumbers(Cursor cursor, RPContactsFragment fragment, SparseArray<RPRippleUser> contacts, StringBuilder ids) {
            String sortOrder = null;
            try {
                if (cursor != null) {
                    // The sort column is the name the main cursor reports for this column; if that
                    // lookup fails, the query runs unsorted.
                    sortOrder = cursor.getColumnName(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            ContentResolver cr = fragment.getActivity().getContentResolver();
            Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                            " " + "IN" + " " + ids, null, sortOrder);
            if (phoneCur != null && phoneCur.getCount() > 0) {

                if (phoneCur.moveToFirst()) {
                    do {
                        try {
                            int oid = Integer.parseInt(phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                            RPRippleUser contact = contacts.get(oid);
                            if (contact != null) {


                                if (cursor == null) {
                                    try {
                                        contact.setFirstName(phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                String cleansedNumber = RPUtility.appendInternationalCode(fragment.getActivity(), phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)));
                                // A null from appendInternationalCode drops that number.
                                if (cleansedNumber != null) {
                                    contact.addPhoneNumber(new RPPhone(cleansedNumber, phoneCur));
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    } while (phoneCur.moveToNext());
                }
            }

            if (phoneCur != null) {
                try {
                    phoneCur.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Same shape as fetchPhoneNumbers for emails: one IN query over ids, and each row is added
         * to its contact as an RPEmail.
         */
        public static void fetchEmail(Cursor cursor, RPContactsFragment fragment, SparseArray<RPRippleUser> contacts, StringBuilder ids) {
            String sortOrder = null;
            try {
                if (cursor != null) {
                    sortOrder = cursor.getColumnName(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            ContentResolver cr = fragment.getActivity().getContentResolver();
            Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID +
                            " " + "IN" + " " + ids, null, sortOrder);

            if (emailCur != null && emailCur.getCount() > 0) {
                if (emailCur.moveToFirst()) {
                    do {
                        try {
                            int oid = Integer.parseInt(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));
                            RPRippleUser contact = contacts.get(oid);


                            if (contact != null) {
                                contact.addEmail(new RPEmail(oid, emailCur));
                            }
                        } catch (Throwable throwable) {
                            // rows that cannot be read are skipped
                        }
                    } while (emailCur.moveToNext());
                }
            }
            if (emailCur != null) {
                try {
                    emailCur.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * For each address-book user, removes numbers that already belong to a card while other
         * numbers remain, keeps a sole such number and stops checking that user, and for any other
         * number updates the local entry with the user's phones and emails when a local contact
         * has that number.
         */
        public static boolean createRippleContact(SparseArray<RPRippleUser> contacts, RPContactsFragment fragment) {

            boolean reload = false;
            try {

                for (int i = 0; i < contacts.size(); i++) {
                    RPRippleUser rpContact = contacts.valueAt(i);
                    for (int k = 0; k < rpContact.getContactNumbers().size(); k++) {
                        RPPhone phone = rpContact.getContactNumbers().get(k);
                        String number = phone.getPhoneNumber();

                        if (fragment.databaseHelper.contactNumberIsARippleUser(number)) {
                            if (rpContact.getContactNumbers().size() > 1) {
                                // Removing shifts the next number into index k, so k steps back to
                                // check it: with numbers A, B, C where A is a card's, A goes, B
                                // moves to 0 and is checked next.
                                rpContact.getContactNumbers().remove(phone);
                                k--;
                                RPUtility.CCDisplayLog("createRippleContact contact removed as it is a ripple user " + number);
                            } else {
                                // The last remaining number is kept even when it belongs to a
                                // card, and the loop for this user ends.
                                break;
                            }
                        } else {
                            fragment.timesPrefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext());

                            if (!fragment.databaseHelper.checkRippleUserPresentWithNumber(number)) {
                                RPUtility.CCDisplayLog("createRippleContact contact " + number + " not present");
                            } else {
                                // Contact is present, update it with the new emails and phone numbers
                                RPUtility.CCDisplayLog("createRippleContact contact " + number + " present");
                                // The update takes the whole user with all of its current numbers
                                // and emails, not just the matching one.
                                fragment.databaseHelper.updateLocalContactEmailsAndPhone(rpContact);

                            }
                        }

                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return reload;
        }

        public WeakReference<RPContactsFragment> getWeakFragment() {
            return weakFragment;
        }

        public void setWeakFragment(WeakReference<RPContactsFragment> weakFragment) {
            this.weakFragment = weakFragment;
        }
    }

    /**
     * Creates the tutorial helper as soon as the fragment is attached, so lifecycle calls before
     * onCreateView find one; onCreateView replaces it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        rpTutorial = new RPTutorial(getActivity(), this);
        rpTutorial.screenVisible(true);
    }

    /**
     * Hides the tutorial helper as the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        rpTutorial.screenVisible(false);
    }


    private void showTutorialonRippleCardTab() {


    }

    /**
     * Registers the share tutorial against the first fully visible card. Until such a card has a
     * view holder, it polls itself every 1000 ms while the fragment is added, and each loadCards
     * call starts another chain.
     */
    private void showTutorialonSharingItem() {
        if (rv_rippleCards != null
                && rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()) != null) {
            // Registers step ripple_card_2, pointing at the share button iv_share inside the first
            // fully visible card row, with padding 5.
            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(R.string.SHARE));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.SHARE_SUB_HEAD));
            rpTutorialModel.setPadding(5);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.RIPPLE_CARD));
            rpTutorialModel.setShown(false);
            rpTutorialModel.setOrder(1);
            rpTutorialModel.setViewId(R.id.iv_share);
            rpTutorialModel.setConstant("ripple_card_2");
            rpTutorialModel.setView(null);
            // dynamicView is set to that row so the helper finds iv_share inside it rather than in
            // the whole screen.
            rpTutorial.dynamicView = rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView;
            rpTutorial.addTutorials(rpTutorialModel);


        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showTutorialonSharingItem();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Same as showTutorialonSharingItem for the thumbnail icon of the first fully visible card,
     * registered as step ripple_card_3 with no padding; it polls every 1000 ms while added until
     * such a row exists.
     */
    private void showTutorialonTumbnailItem() {
        if (rv_rippleCards != null
                && rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()) != null) {
            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(com.belrinia.R.string.RIPPLE_USER));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.RIPPLE_USER_SUB_HEAD));
            rpTutorialModel.setPadding(0);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.RIPPLE_CARD));
            rpTutorialModel.setShown(false);
            rpTutorialModel.setOrder(1);
            rpTutorialModel.setViewId(R.id.thumbnail_icon);
            rpTutorialModel.setConstant("ripple_card_3");
            rpTutorialModel.setView(null);
            rpTutorial.dynamicView = rv_rippleCards.findViewHolderForLayoutPosition(rippleCardlayoutManager.findFirstCompletelyVisibleItemPosition()).itemView;
            rpTutorial.addTutorials(rpTutorialModel);


        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showTutorialonTumbnailItem();
                    }
                }
            }, 1000);
        }
    }

}
