/*
 * Shows the signed-in user's card in a tab: name, job, status, website, skill chips, contact email
 * and phone, and photo, taken from the hosting RPTabActivity and the database helper. Edits go to
 * the server through VolleyHelper with an integer request code: status, website, LinkedIn
 * portfolio link, profile picture and profile deletion. onAPIResponse switches on that code to
 * update rpRippleUser, the database and the views. Sharing builds a Branch short link once, caches
 * it under "your_card_share_link" (cleared in onResume), and passes it to WhatsApp, Facebook,
 * Messenger, LinkedIn, a contact picker, the clipboard or in-app users. Two tutorial paths run
 * side by side: an RPTutorial polled by tutorialRunnable, and a step-by-step
 * RPTutorialDialogFragment sequence indexed by currentTutorialID and saved through RPUtility.
 */
package com.belrinia.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.flexbox.FlexboxLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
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
import com.belrinia.RPSplashScreenActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.RPUploadImageActivityCopy;
import com.belrinia.WebViewActivity;
import com.belrinia.contacts.activity.RPSelectPhoneContactActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPLinkedInUserInfoMobile;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPSkill;
import com.belrinia.model.RPStatistics;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.profile.RPAddSkillsActivity;
import com.belrinia.profile.RPEditProfileActivity;
import com.belrinia.profile.RPHelpAndSupportActivity;
import com.belrinia.profile.RPLinkedinActivity;
import com.belrinia.profile.RPSettingsActivity;
import com.belrinia.profile.RPTermsAndConditionActivity;
import com.belrinia.registrationfragments.RPLinkedIn;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.rpinterface.RpLinkedInResponseListener;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.tutorial.RPTutorialDialogFragment;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPConstants;
import com.belrinia.utility.RPSelectRippleCardActivity;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPSquareSingleButtonDialog;
import com.belrinia.views.RPSquareTwoButtonDialog;
import com.belrinia.views.RPThreeButtonDialog;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment uses a third party Flexbox.
 */
public class RPProfileViewFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener,
		RPTutorialDismissListener, APIObserver, ViewTreeObserver.OnGlobalLayoutListener, RpLinkedInResponseListener, RPTutorialDialogFragment.OnDialogActionPerformed, RPImageDownloader.ImageDownloadCompleteListener {

	/**
	 * Inflated once in onCreateView; every findViewById in initUI, registerListener and the
	 * tutorial code goes through it, so those methods must run after inflation.
	 */
	private View rootView = null;
	/**
	 * Edit overlay whose visibility hideEditDialogIfShown tests; hideDialogueContainer makes it
	 * and scrollDialogue invisible and re-enables tab clicks.
	 */
	private RelativeLayout dialogueContainer;
	private ScrollView sv_parent = null;
	/**
	 * Read by the dialogue container's touch listener and by onFragmentAddedOnTop, which skip
	 * keyboard hiding while it is null.
	 */
	private LinearLayout customView;
	private ScrollView scrollDialogue;
	private ImageView contactProfilePictureView;
	private TextView contactNameTextView;
	private Spinner spType = null;
	private TextView jobTextView;
	private TextView contactEmailTextView;
	private ImageView ib_editProfile;
	/**
	 * Carries the delayed tutorial start posted from onGlobalLayout; onDestroy removes all its
	 * callbacks and messages so that start cannot fire after destruction.
	 */
	private final Handler handler = new Handler();
	/**
	 * The user this screen displays and edits. It comes from RPTabActivity in onCreate and is
	 * replaced by the parcelables returned from the edit and skill screens. getUserDetails only
	 * falls back to the database while it is null.
	 */
	private RPRippleUser rpRippleUser = null;
	/**
	 * Path of the picked image, set in onActivityResult for request 10 and read again in the
	 * request-5 branch of onAPIResponse to re-encode the picture after the server accepts it.
	 */
	private String imagePath = null;
	private RPApplication application = null;
	private RPDatabaseHelper databaseHelper = null;
	/**
	 * Created in onAttach and again in onCreateView; the onCreateView instance is the one that
	 * receives the models from addToTutorialArray and is polled by tutorialRunnable.
	 */
	public RPTutorial rpTutorial;
	/**
	 * Runs tutorialRunnable; onCreateView, onHiddenChanged and checkVisibility post to it, and
	 * onHiddenChanged, checkVisibility and onDestroy remove from it.
	 */
	private Handler tutorialHandler;
	private TextView contactPhoneNoTextView;
	/**
	 * Passed as the dialog type to showImagePicDialog, which forwards it to the application's
	 * three-button dialog.
	 */
	private static final int DIALOG_TYPE_PROFILE = 0;
	private static final int DROPDOWN_TYPE_PHONE = 0;
	private static final int DROPDOWN_TYPE_EMAIL = 1;
	private static final int DIALOGUE_NAME = 9;
	private static final int DIALOGUE_JOB = 10;
	private static final int DIALOGUE_PHONE = 11;
	private static final int DIALOGUE_EMAIL = 12;
	private static final int DIALOGUE_DELETE_PROFILE = 13;
	private static final int DIALOGUE_COMPANY = 7;
	/**
	 * Request code for RPAddSkillsActivity; onActivityResult matches it together with RESULT_OK to
	 * take the returned user.
	 */
	private static final int INTENT_TYPE_ADD_SKILL = 12345;
	private ScrollView sv_profileScroll;
	private RelativeLayout linkedinView;
	private TextView tv_status, tv_website;
	private EditText et_website;
	private ImageView iv_add_status;
	/**
	 * Holds the website dialog text until the request-76 response arrives, because onAPIResponse
	 * saves this field rather than anything in the response.
	 */
	private String website;
	/**
	 * Same role as website for the status dialog and the request-37 response.
	 */
	private String status;
	private FlexboxLayout fl_skillsContainer;
	private ImageView iv_edit_website, iv_edit_skills;
	/**
	 * Loaded in initializeTutorials from the "RPTUTO_MY_PROFILE" completion flag; onGlobalLayout
	 * does nothing while it is true.
	 */
	private boolean isTutorialsCompleted = false;
	/**
	 * Fallback screen size in pixels, overwritten in initializeTutorials; devHeight sets the
	 * half-screen split and the bottom limit in checkViewVisibility.
	 */
	private int devWidth = 480;
	private int devHeight = 640;
	/**
	 * Index of the current dialog tutorial step into both RPConstants.rpMyProfileTutorialIDArray
	 * (view ids) and rpMyProfileTutorialInfoArray (texts); the dialog callbacks move it up or down
	 * and save it.
	 */
	private int currentTutorialID = 0;
	/**
	 * Gate checked by showTutorials and onGlobalLayout. It is set true on view creation, resume
	 * and the watch-tutorial button, and false on pause and when hidden.
	 */
	private boolean isSafeToShowTutorial = false;
	/**
	 * LinkedIn profile URL returned by RPLinkedinActivity; the request-42 branch stores it when
	 * linkedInUserInfo is null.
	 */
	private String linkedInProfileurl;
	private boolean isAttach;
	/**
	 * Set once a tutorial dialog is shown; showTutorials refuses to show another until
	 * onDialogCancelled or onDialogActionsPerformed clears it.
	 */
	private boolean isTutorialLaunched = false;
	/**
	 * Request code for RPEditProfileActivity started from editProfile.
	 */
	private final int INTENT_TYPE_EDIT_PROFILE = 4;
	/**
	 * Downloader whose completion comes back to onImageDownloadCompleteCallback, registered in
	 * onCreate.
	 */
	private RPImageDownloader imageDownloader = null;
	private LinearLayout ll_linked;
	/**
	 * File name stem for saved profile pictures: a user id of "42" gives "user_profile_pic_42.jpg"
	 * in onImageDownloadCompleteCallback.
	 */
	private final static String RIPPLE_PROFILE_PIC_PREFIX = "user_profile_pic_";
	private FrameLayout fl_linkedin_container;
	/**
	 * Fragment-owned spinner dialog used by the share and LinkedIn flows, separate from the
	 * application's progress dialog; onAPIResponse dismisses this one first on every response.
	 */
	private ProgressDialog progressBar;
	/**
	 * Built in initUI from RPConstants.emailTypes and phoneTypes with the spinner_list_item
	 * layout.
	 */
	private ArrayAdapter<String> spEmailDropDownAdapter = null;
	private ArrayAdapter<String> spPhoneDropDownAdapter = null;
	//Share changes
	private RelativeLayout shareCardView;
	private RelativeLayout shareCardOptionsView;
	private RelativeLayout rl_feedback;
	private ImageView ivShareFacebook, ivShareOnRipple, ivShareWhatsApp, ivShareLinkedin, ivShareMessenger, ivShareContact, ivCopytoClipboard;
	/**
	 * Request code for RPSelectRippleCardActivity; its OK result feeds shareCard.
	 */
	private static final int SHARE_ON_RIPPLE_INTENT = 12346;
	private ScrollView svParent;
	private ImageView iv_share;
	/**
	 * Created in initUI alongside shareDialog, which is bound to this fragment for Facebook link
	 * shares.
	 */
	CallbackManager callbackManager;
	ShareDialog shareDialog;

	// Shows the pending tutorials and reschedules itself every 3 seconds
	private Runnable tutorialRunnable = new Runnable() {
		@Override
		public void run() {
			rpTutorial.showTutorial();
			// Posting itself again keeps the poll going until removeCallbacks runs;
			// onHiddenChanged removes any pending copy before posting, so showing the tab again
			// does not double the loop.
			tutorialHandler.postDelayed(tutorialRunnable, 3000);
			Log.e("Profile Status", "running ");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RPUtility.CCDisplayLog("Ripple RPProfileViewFragment onCreate");
		// The host must be an RPTabActivity; these casts throw ClassCastException under any other
		// activity.
		rpRippleUser = ((RPTabActivity) getActivity()).getRippleUser();
		application = (RPApplication) getActivity().getApplication();
		((RPTabActivity) getActivity()).setHeader(getString(R.string.your_ripple_card));
		// The downloader shares VolleyHelper's image loader, and setting this fragment as its
		// listener routes finished bitmaps to onImageDownloadCompleteCallback.
		imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(getContext()).getImageLoader());
		imageDownloader.setImageDownloadCompleteListener(this);
		databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
		GoogleAnalyticsHelper.trackScreens(getActivity(), "Ripple Profile Screen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout params from the XML are not applied
		// against the container.
		rootView = inflater.inflate(R.layout.fragment_profile_view, null);
		// initUI must come first: registerListener attaches listeners to fields that initUI
		// assigns and would hit null views otherwise.
		initUI();
		registerListener();
		isSafeToShowTutorial = true;
		// This replaces the RPTutorial made in onAttach, so the models added below and the poll
		// both use this instance.
		rpTutorial = new RPTutorial(getActivity());
		rpTutorial.screenVisible(true);
		rpTutorial.scrollToPosition(sv_profileScroll);
		tutorialHandler = new Handler();
		// The first poll of rpTutorial happens 3 seconds after the view is built and then repeats
		// through tutorialRunnable.
		tutorialHandler.postDelayed(tutorialRunnable, 3000);
		// Runs before addToTutorialArray because that method reads ll_linked's visibility, which
		// getUserDetails sets from the portfolio link.
		getUserDetails();
        //Tutorial:
		addToTutorialArray();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Initialize the UI elements.
	 */
	private void initUI() {
		// Every lookup below assumes the fragment_profile_view layout defines these ids; a missing
		// id leaves the field null and its later use throws.
		dialogueContainer = (RelativeLayout) rootView.findViewById(R.id.rl_dialogue_container);
		scrollDialogue = (ScrollView) rootView.findViewById(R.id.sv_dialogue);
		sv_profileScroll = (ScrollView) rootView.findViewById(R.id.contact_scroll_view);
		sv_parent = (ScrollView) rootView.findViewById(R.id.sv_parent);
		contactNameTextView = (TextView) rootView.findViewById(R.id.contact_name_label);
		fl_linkedin_container = (FrameLayout) rootView.findViewById(R.id.fl_linkedin_container);
		jobTextView = (TextView) rootView.findViewById(R.id.contact_job);
		contactProfilePictureView = (ImageView) rootView.findViewById(R.id.contact_profile_pic);
		contactEmailTextView = (TextView) rootView.findViewById(R.id.contact_email);
		contactPhoneNoTextView = (TextView) rootView.findViewById(R.id.contact_phone_no);
		ib_editProfile = (ImageView) rootView.findViewById(R.id.ib_edit_profile);
		linkedinView = (RelativeLayout) rootView.findViewById(R.id.rl_linkedIn);
		tv_status = (TextView) rootView.findViewById(R.id.tv_status);
		tv_website = (TextView) rootView.findViewById(R.id.tv_website);
		fl_skillsContainer = (FlexboxLayout) rootView.findViewById(R.id.fl_skills_container);
		iv_add_status = (ImageView) rootView.findViewById(R.id.iv_edit_status);
		iv_edit_website = (ImageView) rootView.findViewById(R.id.iv_edit_website);
		iv_edit_skills = (ImageView) rootView.findViewById(R.id.iv_edit_skills);
		ll_linked = (LinearLayout) rootView.findViewById(R.id.ll_linked);
		iv_share = rootView.findViewById(R.id.iv_share);
		shareCardView = rootView.findViewById(R.id.share_panel);
		shareCardView.setOnClickListener(this);
		shareCardOptionsView = rootView.findViewById(R.id.share_card_options_panel);
		rl_feedback = rootView.findViewById(R.id.rl_feedback);
		rl_feedback.setOnClickListener(this);
		ivShareFacebook = rootView.findViewById(R.id.iv_share_fb);
		ivShareOnRipple = rootView.findViewById(R.id.iv_share_ripple);
		ivShareWhatsApp = rootView.findViewById(R.id.iv_share_whatsApp);
		ivShareLinkedin = rootView.findViewById(R.id.iv_share_linkedin);
		ivShareMessenger = rootView.findViewById(R.id.iv_share_messenger);
		ivShareContact = rootView.findViewById(R.id.iv_share_contact);
		ivCopytoClipboard = rootView.findViewById(R.id.iv_copy_to_clipboard);

		// The adapters use the application context with the shared spinner item layout; the type
		// lists come from RPConstants.
		spEmailDropDownAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_list_item, RPConstants.emailTypes);
		spPhoneDropDownAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_list_item, RPConstants.phoneTypes);
		// Built with the activity context; showProgressDialog and dismissProgressDialog reuse this
		// single instance.
		progressBar = new ProgressDialog(getContext());
		dialogueContainer.setClickable(true);
		// Touching the overlay hides the keyboard for both edit fields. Returning false lets the
		// touch continue to the container's normal click handling.
		dialogueContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (customView != null) {
						hideSoftKeyboard(customView.findViewById(R.id.et_dialogue_value));
						hideSoftKeyboard(customView.findViewById(R.id.et_contact_value));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		// Looks up the same sv_parent id as sv_parent above, so both fields refer to one
		// ScrollView.
		svParent = (ScrollView) rootView.findViewById(R.id.sv_parent);

		callbackManager = CallbackManager.Factory.create();
		// The ShareDialog is tied to this fragment so Facebook's share activity reports back
		// through it.
		shareDialog = new ShareDialog(this);

		databaseHelper = RPDatabaseHelper.getInstance(getContext());
	}

	/**
	 * Register the Listeners for the fragment to perform button and edit text actions.
	 */
	private void registerListener() {
		// Opens RPLinkedinActivity with request code 100. onActivityResult recognises the reply by
		// resultCode 100 and reads "linkedIn_profile_url" from it.
		rootView.findViewById(R.id.rl_linkedIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toLinkedinIntent = new Intent(getActivity(), RPLinkedinActivity.class);
				toLinkedinIntent.putExtra("user_profile_fragment", true);
				startActivityForResult(toLinkedinIntent, 100);
			}
		});

		//Share changes
		iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSharePanel();
			}
		});

		// These rows share the class-level onClick, which dispatches on the clicked view id.
		rootView.findViewById(R.id.rl_help_and_support).setOnClickListener(this);
		rootView.findViewById(R.id.rl_terms_and_condition).setOnClickListener(this);
		rootView.findViewById(R.id.rl_settings).setOnClickListener(this);
		rootView.findViewById(R.id.rl_skills).setOnClickListener(this);
		rootView.findViewById(R.id.rl_website).setOnClickListener(this);
		rootView.findViewById(R.id.rl_status).setOnClickListener(this);
		ib_editProfile.setOnClickListener(this);

		//Share changes
		ivShareOnRipple.setOnClickListener(this);
		ivShareFacebook.setOnClickListener(this);
		ivShareWhatsApp.setOnClickListener(this);
		ivShareLinkedin.setOnClickListener(this);
		ivShareMessenger.setOnClickListener(this);
		ivShareContact.setOnClickListener(this);
		ivCopytoClipboard.setOnClickListener(this);
	}

	/**
	 * Signs in to LinkedIn with profile, email, company-admin and share scopes. On success it GETs
	 * the member fields, wraps them in RPLinkedInUserInfoMobile and sends the profile URL through
	 * updatePortfolio. The request-42 response then stores that URL from linkedInUserInfo.
	 */
	private void linkCardWithLinkedIn() {
		LISessionManager.getInstance(getContext()).init(getActivity(), Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS, Scope.RW_COMPANY_ADMIN, Scope.W_SHARE), new AuthListener() {
			@Override
			public void onAuthSuccess() {
				// The progress dialog opened here stays up through the portfolio request and is
				// closed by onAPIResponse. A JSON failure, API error or offline path in
				// updatePortfolio closes it instead.
				showProgressDialog(getString(R.string.linking_card), false);
				String url = "https://api.linkedin.com/v1/people/~:(first-name,last-name,industry,specialties,positions,public-profile-url,email-address,headline,picture-urls::(original),summary)";
				APIHelper apiHelper = APIHelper.getInstance(getActivity().getApplicationContext());
				apiHelper.getRequest(getContext(), url, new ApiListener() {
					@Override
					public void onApiSuccess(ApiResponse apiResponse) {
						JSONObject jsonObj = apiResponse.getResponseDataAsJson();
						try {
							// Assigning the field before the request is what makes the request-42
							// branch prefer this URL over linkedInProfileurl.
							linkedInUserInfo = new RPLinkedInUserInfoMobile(jsonObj);
							updatePortfolio(linkedInUserInfo.getProfileURL());
						} catch (JSONException e) {
							RPUtility.CCDisplayLogError("JSON exception" + e.getMessage());
							e.printStackTrace();
							dismissProgressDialog();
						}
					}

					@Override
					public void onApiError(LIApiError liApiError) {
						RPUtility.showAlertDialog(getContext(), getString(R.string.could_link_card));
						dismissProgressDialog();
					}
				});
			}

			@Override
			public void onAuthError(LIAuthError error) {
				// An auth failure only shows a toast; no progress dialog is open at this point, so
				// none needs dismissing.
				Toast.makeText(getActivity().getApplicationContext(), "failed " + error.toString(), Toast.LENGTH_LONG).show();
			}
		}, true);
	}

	@TargetApi(16)
	private void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		try {
			ViewTreeObserver observer = v.getViewTreeObserver();
			observer.removeOnGlobalLayoutListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the Fragment is hidden or shown.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the tab becomes visible, a pending request from the application to open the status
		// editor is honoured once and its flag cleared. The tutorial poll is then restarted.
		if (!hidden) {
			if (application.getShouldOpenStatusWindow()) {
				showUpdateStatusBox();
				application.setShouldOpenStatusWindow(false);
			}
			rpTutorial.screenVisible(true);
			// A fresh handler is created if none exists yet; any queued run is removed before the
			// new post so only one poll chain remains.
			if (tutorialHandler == null)
				tutorialHandler = new Handler();
			tutorialHandler.removeCallbacks(tutorialRunnable);
			tutorialHandler.postDelayed(tutorialRunnable, 3000);
		} else {
			// Hiding turns off the dialog-tutorial gate and pauses RPTutorial. showTutorials and
			// onGlobalLayout then do nothing until the gate is reopened.
			isSafeToShowTutorial = false;
			rpTutorial.screenVisible(false);
			if (tutorialHandler != null && tutorialRunnable != null) {
				tutorialHandler.removeCallbacks(tutorialRunnable);
				Log.e("Profile Status", "Stopped ");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptying the cached link makes the next share generate a new Branch link that reflects
		// any profile edits made since the last one.
		RPUtility.saveValue(getContext(), "your_card_share_link", "");
		// Refreshes the views on every resume, which also picks up changes written to rpRippleUser
		// by onActivityResult.
		getUserDetails();
		setSafeToShowTutorial(true);
		// The fragment must be registered under its simple class name as tag; otherwise
		// findFragmentByTag returns null and the isVisible call throws.
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(RPProfileViewFragment.class.getSimpleName());
		if (f.isVisible()) {
			((RPTabActivity) getActivity()).setHeader(getString(R.string.your_ripple_card));
		}
		// The dialog tutorial only initialises when RPTabActivity reports tab 1 as current, so
		// resuming on another tab leaves it idle.
		if (((RPTabActivity) getActivity()).iamTheCurrentTab(1)) {
			initializeTutorials();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		setSafeToShowTutorial(false);
		// A tutorial dialog left under "TUT_PROFILE" is dismissed on pause, and the cached
		// fragment is dropped so showTutorials builds a new one next time.
		Fragment temTutFrag = getActivity().getSupportFragmentManager().findFragmentByTag("TUT_PROFILE");
		if (temTutFrag != null) {
			RPTutorialDialogFragment tempFrag = (RPTutorialDialogFragment) temTutFrag;
			tempFrag.dismiss();
		}
		if (rpTutorialDIalogFragment != null) {
			rpTutorialDIalogFragment = null;
		}
	}

	/**
	 * Called when user performs click on any UI element.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.rl_skills:
				intent = new Intent(getContext(), RPAddSkillsActivity.class);
				// The skill list is passed as a parcelable array list; the skill screen returns
				// the updated user under "rpRippleUser", handled in onActivityResult.
				intent.putParcelableArrayListExtra("skills", (ArrayList) rpRippleUser.getUserSkills());
				startActivityForResult(intent, INTENT_TYPE_ADD_SKILL);
				getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
				break;

			// Tapping the dim share panel outside the options closes it, like a cancel.
			case R.id.share_panel:
				hideSharePanel();
				break;

			case R.id.iv_share_ripple:
				hideSharePanel();
				startRippleCardSelectActivity();
				break;

			case R.id.iv_share_whatsApp:
				hideSharePanel();
				shareCardOnWhatsapp();
				break;

			case R.id.iv_share_fb:
				hideSharePanel();
				shareCardOnFacebook();
				break;

			case R.id.iv_share_messenger:
				hideSharePanel();
				shareCardOnMessenger();
				break;

			case R.id.iv_share_linkedin:
				hideSharePanel();
				shareCardOnLinkedIn();
				break;

			case R.id.iv_share_contact:
				hideSharePanel();
				shareCardOnContact();
				break;

			case R.id.iv_copy_to_clipboard:
				hideSharePanel();
				copyLinktoClipboard();
				break;

			case R.id.ib_edit_profile:
				editProfile();
				break;

			case R.id.rl_status:
				showUpdateStatusBox();
				break;

			case R.id.rl_website:
				showUpdateWebsiteBox();
				break;
			case R.id.rl_help_and_support:
				intent = new Intent(getActivity(), RPHelpAndSupportActivity.class);
				// The FAQ page address travels under WebViewActivity.URL so the help screen can
				// load it.
				intent.putExtra(WebViewActivity.URL, "https://www.cardapp.example/faq.html");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
				break;

			case R.id.rl_feedback:
				// A mailto: URI with ACTION_SENDTO limits the chooser to email apps; the subject
				// comes from the feedback string.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getResources().getString(R.string.support_email_id)));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback));
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.feedback)));
				break;

			case R.id.rl_terms_and_condition:
				intent = new Intent(getActivity(), RPTermsAndConditionActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
				break;

			case R.id.rl_settings:
				intent = new Intent(getActivity(), RPSettingsActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
				break;

			case R.id.ib_edit_profile_pic:
				// Without camera permission this asks for it with request code 1, and
				// onRequestPermissionsResult opens the picker once it is granted. With permission
				// it opens the picker directly.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
				} else {
					showImagePicDialog(DIALOG_TYPE_PROFILE, getString(R.string.profile_pic));
				}
				break;

			case R.id.bt_watch_tut:
				// Re-enables tutorials and clears the skip flag, then resumes from the saved step.
				// Setting the gate first lets showTutorials pass its isSafeToShowTutorial check.
				RPUtility.enableTutorial(getActivity().getApplicationContext());
				RPUtility.initializeTutorialFeature(getActivity().getApplicationContext());
				RPUtility.removeTutorialsSkipOnLaunch(getActivity().getApplicationContext());
				isSafeToShowTutorial = true;
				currentTutorialID = RPUtility.getCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE_TUT_ID");
				showTutorials(currentTutorialID);
				break;
		}
	}

	/**
	 * Copy Link to clipboard
	 */
	private void copyLinktoClipboard() {
		// Reuses the cached link when one exists, otherwise generates a Branch short link, caches
		// it and copies it. Either way the user sees a confirmation, or an alert when link
		// creation fails.
		showProgressDialog(getString(R.string.generating_link), false);
		final RPRippleUser rippleUser = databaseHelper.getCurrentUser();
		final Activity activity = getActivity();

		String amplitudeMessage = getResources().getString(R.string.branchio_share_your_card_title);
		amplitudeMessage.replace(":fromUser", RPUtility.upperCaseFirst(rippleUser.getFirstName()));
		// A null or empty saved value means no link was created since the last onResume cleared
		// it.
		String branchIOLink = RPUtility.getValue(getContext(), "your_card_share_link");
		if (branchIOLink != null && !branchIOLink.isEmpty()) {
			dismissProgressDialog();
			// The statistics row is best-effort: a failure is logged and the copy still happens.
			if (rippleUser != null) {
				try {
					databaseHelper.addStatistics(new RPStatistics(rippleUser, "whatsApp"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// The label is only shown to the user by the system; the clipboard content is the link
			// itself.
			ClipData clip = ClipData.newPlainText("ripple card link", branchIOLink);
			clipboard.setPrimaryClip(clip);
			RPUtility.showAlertDialog(activity, getResources().getString(R.string.link_copied_to_clipboard));
		} else {
			// The link carries channel "profile" and feature "invite"; the callback runs once
			// Branch answers, with either a URL or an error.
			BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
			LinkProperties linkProperties = new LinkProperties()
					.setChannel("profile");
			linkProperties.setFeature("invite");
			branchUniversalObject.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
				@Override
				public void onLinkCreate(String url, BranchError error) {
					dismissProgressDialog();
					if (error == null) {
						// Caching the new URL lets later shares before the next onResume skip link
						// creation.
						RPUtility.saveValue(getContext(), "your_card_share_link", url);

						if (rippleUser != null) {
							try {
								databaseHelper.addStatistics(new RPStatistics(rippleUser, "whatsApp"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("ripple card link", url);
						clipboard.setPrimaryClip(clip);
						RPUtility.showAlertDialog(activity, getResources().getString(R.string.link_copied_to_clipboard));
					} else {
						// A Branch error leaves the cache empty, so the next attempt tries again.
						RPUtility.showAlertDialog(activity, getResources().getString(R.string.card_not_shared));
					}
				}
			});
		}
	}

	/**
	 * Share on contact intent.
	 */
	private void shareCardOnContact() {
		// Builds a message from the share-title string with ":fromUser" replaced by the first name
		// after RPUtility.upperCaseFirst. It sends "message newline link" to
		// RPSelectPhoneContactActivity, creating and caching a link first when none is cached.
		hideSharePanel();
		showProgressDialog(getString(R.string.generating_link), false);
		final RPRippleUser rippleUser = databaseHelper.getCurrentUser();
		final Activity activity = getActivity();
		String message = getResources().getString(R.string.branchio_share_your_card_title);
		message = message.replace(":fromUser", RPUtility.upperCaseFirst(rippleUser.getFirstName()));
		final String finalMessage = message;
		final String branchIOLink = RPUtility.getValue(getContext(), "your_card_share_link");
		if (branchIOLink != null && !branchIOLink.isEmpty()) {
			dismissProgressDialog();
			if (rippleUser != null) {
				try {
					databaseHelper.addStatistics(new RPStatistics(rippleUser, "whatsApp"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Without READ_CONTACTS this only requests the permission (code 1).
			// onRequestPermissionsResult reacts only to CAMERA, so the user has to tap share again
			// after granting.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
			} else {
				Intent intent = new Intent(activity, RPSelectPhoneContactActivity.class);
				intent.putExtra("share_contact_message", finalMessage + "\n" + branchIOLink);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
			}
		} else {
			BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
			LinkProperties linkProperties = new LinkProperties()
					.setChannel("profile");
			linkProperties.setFeature("invite");
			branchUniversalObject.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
				@Override
				public void onLinkCreate(String url, BranchError error) {
					dismissProgressDialog();
					if (error == null) {
						RPUtility.saveValue(getContext(), "your_card_share_link", url);
						if (rippleUser != null) {
							try {
								databaseHelper.addStatistics(new RPStatistics(rippleUser, "whatsApp"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
						} else {
							Intent intent = new Intent(activity, RPSelectPhoneContactActivity.class);
							intent.putExtra("share_contact_message", finalMessage + "\n" + url);
							startActivity(intent);
							activity.overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
						}
					} else {
						RPUtility.showAlertDialog(activity, getResources().getString(R.string.card_not_shared));
					}
				}
			});
		}
	}

	/**
	 * Launch Ripple Card Select Activity.
	 */
	private void startRippleCardSelectActivity() {
		// Uses a fresh database copy of the user so the shared id matches what is stored, not the
		// possibly edited rpRippleUser.
		RPRippleUser user = databaseHelper.getUserDetails();
		Intent intent = new Intent(getActivity(), RPSelectRippleCardActivity.class);
		intent.putExtra("sharedObjectId", user.getRippleUserId());
		// The selection screen returns "rippleUsers" (JSON array text) and "sharedObjectId";
		// onActivityResult passes both to shareCard.
		startActivityForResult(intent, SHARE_ON_RIPPLE_INTENT);
		getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
	}

	/**
	 * Share ripple card with the selected ripple users.
	 */
	private void shareCard(String sharedCardUserId, String userIdJson) {
		// Offline does nothing, not even an alert. Online, it posts {sharedCardUserId,
		// userIds:[...]} with auth headers under request code 54, whose response only alerts when
		// hasError is true.
		if (application.isOnline()) {
			showProgressDialog(getString(R.string.sharing_card), false);
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("sharedCardUserId", sharedCardUserId);
				// userIdJson must be JSON array text such as ["a","b"]; anything else throws
				// JSONException, which is caught and logged.
				jsonObject.put("userIds", new JSONArray(userIdJson));
				Map<String, String> header = RPUtility.getHeader(getContext());
				VolleyHelper.getInstance(getContext()).shareOnRipple(54, jsonObject, header, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Share card on facebook.
	 */
	private void shareCardOnFacebook() {
		// Shares through Facebook's ShareDialog. With a cached link it describes the card from the
		// user's current fields; with a new link it uses the Branch object's title and
		// description. Both paths use the full profile picture URL as the image.
		hideSharePanel();
		showProgressDialog(getString(R.string.generating_link), false);
		final RPRippleUser rippleUser = databaseHelper.getCurrentUser();
		final Activity activity = getActivity();
		String message = getResources().getString(R.string.branchio_share_your_card_title);
		message.replace(":fromUser", RPUtility.upperCaseFirst(rippleUser.getFirstName()));
		String branchIOLink = RPUtility.getValue(getContext(), "your_card_share_link");
		if (branchIOLink != null && !branchIOLink.isEmpty()) {
			dismissProgressDialog();
			if (rippleUser != null) {
				try {
					databaseHelper.addStatistics(new RPStatistics(rippleUser, "FaceBook"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				// canShow is false when neither the Facebook app nor a web fallback can present
				// link content; the user then gets the not-shared alert.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
							.setContentUrl(Uri.parse(branchIOLink))
							.setContentTitle(RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()))
							.setContentDescription(rippleUser.getJob() + ", " + rippleUser.getCompany())
							.setImageUrl(Uri.parse(rippleUser.getProfilePicUrl()))
							.build();
					shareDialog.show(facebookLinkContent);
				} else {
					RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
			LinkProperties linkProperties = new LinkProperties()
					.setChannel("profile");
			linkProperties.setFeature("invite");
			branchUniversalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
				@Override
				public void onLinkCreate(String url, BranchError error) {
					dismissProgressDialog();
					if (error == null) {
						RPUtility.saveValue(getContext(), "your_card_share_link", url);
						if (rippleUser != null) {
							try {
								databaseHelper.addStatistics(new RPStatistics(rippleUser, "FaceBook"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (ShareDialog.canShow(ShareLinkContent.class)) {
							ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
									.setContentUrl(Uri.parse(url))
									.setContentTitle(branchUniversalObject.getTitle())
									.setContentDescription(branchUniversalObject.getDescription())
									.setImageUrl(Uri.parse(rippleUser.getProfilePicUrl()))
									.build();
							shareDialog.show(facebookLinkContent);
						} else {
							RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
						}
					} else {
						RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
					}
				}
			});
		}
	}

	/**
	 * Share card on messenger.
	 */
	private void shareCardOnMessenger() {
		// Same two paths as the Facebook share but through MessageDialog, using the thumbnail or
		// the Branch image URL as the preview image.
		hideSharePanel();
		showProgressDialog(getString(R.string.generating_link), false);
		final RPRippleUser rippleUser = databaseHelper.getCurrentUser();
		final Activity activity = getActivity();
		String message = getResources().getString(R.string.branchio_share_your_card_title);
		message.replace(":fromUser", RPUtility.upperCaseFirst(rippleUser.getFirstName()));
		String branchIOLink = RPUtility.getValue(getContext(), "your_card_share_link");
		if (branchIOLink != null && !branchIOLink.isEmpty()) {
			dismissProgressDialog();
			if (MessageDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(branchIOLink))
						.setContentTitle(RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()))
						.setContentDescription(rippleUser.getJob() + ", " + rippleUser.getCompany())
						.setImageUrl(Uri.parse(rippleUser.getThumbnail()))
						.build();
				MessageDialog.show(activity, facebookLinkContent);
			} else {
				RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
			}
		} else {
			final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
			LinkProperties linkProperties = new LinkProperties()
					.setChannel("profile");
			linkProperties.setFeature("invite");
			branchUniversalObject.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
				@Override
				public void onLinkCreate(String url, BranchError error) {
					dismissProgressDialog();
					if (error == null) {
						RPUtility.saveValue(getContext(), "your_card_share_link", url);
						if (rippleUser != null) {
							try {
								databaseHelper.addStatistics(new RPStatistics(rippleUser, "FaceBook"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (MessageDialog.canShow(ShareLinkContent.class)) {
							ShareLinkContent facebookLinkContent = new ShareLinkContent.Builder()
									.setContentUrl(Uri.parse(url))
									.setContentTitle(branchUniversalObject.getTitle())
									.setContentDescription(branchUniversalObject.getDescription())
									.setImageUrl(Uri.parse(branchUniversalObject.getImageUrl()))
									.build();
							MessageDialog.show(activity, facebookLinkContent);
						} else {
							RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
						}
					} else {
						RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
					}
				}
			});
		}
	}

	/**
	 * Share card on whatsApp.
	 */
	private void shareCardOnWhatsapp() {
		// Sends "message newline link" as plain text to WhatsApp, creating and caching the link
		// first when needed.
		hideSharePanel();
		showProgressDialog(getString(R.string.generating_link), false);
		final RPRippleUser rippleUser = databaseHelper.getCurrentUser();
		final Activity activity = getActivity();
		String message = getResources().getString(R.string.branchio_share_your_card_title);
		message = message.replace(":fromUser", RPUtility.upperCaseFirst(rippleUser.getFirstName()));
		final String finalMessage = message;
		final String branchIOLink = RPUtility.getValue(getContext(), "your_card_share_link");
		if (branchIOLink != null && !branchIOLink.isEmpty()) {
			dismissProgressDialog();
			if (rippleUser != null) {
				try {
					databaseHelper.addStatistics(new RPStatistics(rippleUser, "whatsApp"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			PackageManager packageManager = activity.getPackageManager();
			try {
				// getPackageInfo throws NameNotFoundException when WhatsApp is absent, which
				// routes to the not-installed alert before any intent is built.
				packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, finalMessage + "\n" + branchIOLink);
				sendIntent.setType("text/plain");
				// Setting the package skips the chooser and sends the text straight to WhatsApp.
				sendIntent.setPackage("com.whatsapp");
				startActivity(sendIntent);
			} catch (PackageManager.NameNotFoundException e) {
				RPUtility.showAlertDialog(activity, getResources().getString(R.string.whatsapp_not_installed)); //Whatsapp not installed.
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
			LinkProperties linkProperties = new LinkProperties()
					.setChannel("profile");
			linkProperties.setFeature("invite");
			branchUniversalObject.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
				@Override
				public void onLinkCreate(String url, BranchError error) {
					dismissProgressDialog();
					if (error == null) {
						RPUtility.saveValue(getContext(), "your_card_share_link", url);
						if (rippleUser != null) {
							try {
								databaseHelper.addStatistics(new RPStatistics(rippleUser, "whatsApp"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						PackageManager packageManager = activity.getPackageManager();
						try {
							packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, finalMessage + "\n" + url);
							sendIntent.setType("text/plain");
							sendIntent.setPackage("com.whatsapp");
							startActivity(sendIntent);
						} catch (PackageManager.NameNotFoundException e) {
							RPUtility.showAlertDialog(activity, getResources().getString(R.string.whatsapp_not_installed)); //Whatsapp not installed.
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						RPUtility.showAlertDialog(activity, getResources().getString(R.string.card_not_shared));
					}
				}
			});
		}
	}

	/**
	 * Share card on LinkedIn.
	 */
	private void shareCardOnLinkedIn() {
		// Posts a share through LinkedIn's v1 shares API. The body holds the message as comment,
		// visibility "anyone", and content with title, description, link and thumbnail URL. The
		// cached path asks only for the share scope. The generated path first creates and caches
		// nothing, then signs in with the wider scopes used by linkCardWithLinkedIn.
		hideSharePanel();
		showProgressDialog(getString(R.string.generating_link), false);
		final RPRippleUser rippleUser = databaseHelper.getCurrentUser();
		final Activity activity = getActivity();
		String message = getResources().getString(R.string.branchio_share_your_card_title);
		message = message.replace(":fromUser", RPUtility.upperCaseFirst(rippleUser.getFirstName()));
		final String finalMessage = message;
		final String branchIOLink = RPUtility.getValue(getContext(), "your_card_share_link");
		if (branchIOLink != null && !branchIOLink.isEmpty()) {
			// The progress dialog opened above stays visible through sign-in; success reopens it
			// with the sharing message, and every failure branch dismisses it.
			LISessionManager.getInstance(getContext()).init(activity, Scope.build(Scope.W_SHARE), new AuthListener() {
				@Override
				public void onAuthSuccess() {
					try {
						showProgressDialog(getString(R.string.sharing_card), false);
						final String likedInApiUrl = "https://api.linkedin.com/v1/people/~/shares";
						JSONObject body = new JSONObject();
						body.put("comment", finalMessage);
						JSONObject codeJsonObject = new JSONObject();
						codeJsonObject.put("code", "anyone");
						// LinkedIn expects visibility as a nested object, here {"code":"anyone"}.
						body.put("visibility", codeJsonObject);
						JSONObject contentJsonObject = new JSONObject();
						contentJsonObject.put("title", RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()));
						contentJsonObject.put("description", rippleUser.getJob() + ", " + rippleUser.getCompany());
						contentJsonObject.put("submitted-url", branchIOLink);
						contentJsonObject.put("submitted-image-url", rippleUser.getThumbnail());
						body.put("content", contentJsonObject);
						APIHelper apiHelper = APIHelper.getInstance(getContext());
						apiHelper.postRequest(activity, likedInApiUrl, body, new ApiListener() {
							@Override
							public void onApiSuccess(ApiResponse apiResponse) {
								dismissProgressDialog();
								RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_shared));
							}

							@Override
							public void onApiError(LIApiError liApiError) {
								dismissProgressDialog();
								RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
							}
						});
					} catch (JSONException e) {
						dismissProgressDialog();
						RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
						e.printStackTrace();
					}
				}

				@Override
				public void onAuthError(LIAuthError error) {
					dismissProgressDialog();
					RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
				}
			}, true);
		} else {
			final BranchUniversalObject branchUniversalObject = getCardShareUniversalObject();
			LinkProperties linkProperties = new LinkProperties()
					.setChannel("profile");
			linkProperties.setFeature("invite");
			branchUniversalObject.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
				@Override
				public void onLinkCreate(final String url, BranchError error) {
					// The link dialog closes as soon as Branch answers; the sign-in success then
					// opens the sharing dialog again for the post.
					dismissProgressDialog();
					if (error == null) {
						if (rippleUser != null) {
							try {
								databaseHelper.addStatistics(new RPStatistics(rippleUser, "LinkedIn"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						LISessionManager.getInstance(getContext()).init(activity, Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS, Scope.RW_COMPANY_ADMIN, Scope.W_SHARE), new AuthListener() {
							@Override
							public void onAuthSuccess() {
								try {
									showProgressDialog(getString(R.string.sharing_card), false);
									final String likedInApiUrl = "https://api.linkedin.com/v1/people/~/shares";
									JSONObject body = new JSONObject();
									// In this path the Branch object's title is used as the
									// comment as well as the content title.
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
									APIHelper apiHelper = APIHelper.getInstance(getContext());
									apiHelper.postRequest(activity, likedInApiUrl, body, new ApiListener() {
										@Override
										public void onApiSuccess(ApiResponse apiResponse) {
											dismissProgressDialog();
											RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_shared));
										}

										@Override
										public void onApiError(LIApiError liApiError) {
											dismissProgressDialog();
											RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
										}
									});
								} catch (JSONException e) {
									dismissProgressDialog();
									RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
									e.printStackTrace();
								}
							}

							@Override
							public void onAuthError(LIAuthError error) {
								dismissProgressDialog();
								RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
							}
						}, true);
					} else {
						RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.card_not_shared));
					}
				}
			});
		}
	}

	/**
	 * Builds the Branch object that describes the card. It sets the canonical id
	 * "ripplecardshare/<userId>", deep-view keys for each platform, and Open Graph metadata for
	 * name, title, main image and designation. Optional website, first phone, first email and
	 * LinkedIn portfolio are added only when present.
	 */
	private BranchUniversalObject getCardShareUniversalObject() {
		RPRippleUser rippleUser = databaseHelper.getUserDetails();
		String branchIOTitle = getResources().getString(R.string.branchio_share_your_card_title);
		// Replaces the ":fromUser" placeholder in the share-title string with the first name, and
		// sends it as $og_custom_title.
		branchIOTitle = branchIOTitle.replace(":fromUser", RPUtility.upperCaseFirst(rippleUser.getFirstName()));
		getResources().getString(R.string.branchio_invite_description);
		BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
				.setCanonicalIdentifier("ripplecardshare/" + rippleUser.getRippleUserId())
				.setTitle(RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()))
				.setContentDescription(rippleUser.getJob() + ", " + rippleUser.getCompany())
				.setContentImageUrl(rippleUser.getThumbnail())
				.addContentMetadata("$ios_deepview", "ripplecard_card_share")
				.addContentMetadata("$android_deepview", "ripplecard_card_share")
				.addContentMetadata("$desktop_deepview", "ripplecard_card_share")
				.addContentMetadata("fromUserId", rippleUser.getRippleUserId())
				.addContentMetadata("fromName", RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()))
				.addContentMetadata("identifier", rippleUser.getUserName())
				.addContentMetadata("$og_custom_title", branchIOTitle)
				.addContentMetadata("$og_full_name", RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()))
				.addContentMetadata("$og_main_image", rippleUser.getProfilePicUrl())
				.addContentMetadata("$og_designation", rippleUser.getJob() + "," + rippleUser.getCompany());
		try {
			// Slashes become underscores before URL encoding so the user name stays one path
			// segment. For example "a/b c" becomes "a_b c" and then "a_b+c", since URLEncoder
			// writes spaces as plus signs.
			String encodedString = URLEncoder.encode(rippleUser.getUserName().replaceAll("/", "_"), "utf-8");
			branchUniversalObject.addContentMetadata("$og_download_link", "https://www.cardapp.example/displaycard/getvcard/" + encodedString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The literal text "null" counts as no website, the same rule getUserDetails and the
		// website dialog use.
		if (rippleUser.getWebsite() != null && !rippleUser.getWebsite().isEmpty() && !rippleUser.getWebsite().equals("null")) {
			branchUniversalObject.addContentMetadata("&og_website", rippleUser.getWebsite());
		}
		// Only the first phone and first email are published; an empty or null list adds neither
		// key.
		if (rippleUser.getContactNumbers() != null && rippleUser.getContactNumbers().size() > 0) {
			branchUniversalObject.addContentMetadata("$og_phone_no", rippleUser.getContactNumbers().get(0).getPhoneNumber());
		}
		if (rippleUser.getContactEmails() != null && rippleUser.getContactEmails().size() > 0) {
			branchUniversalObject.addContentMetadata("$og_email", rippleUser.getContactEmails().get(0).getEmail());
		}
		// The portfolio is published only when its text contains "linkedin", with a case-sensitive
		// match.
		if (rippleUser.getPortfolioLink() != null && rippleUser.getPortfolioLink().contains("linkedin")) {
			branchUniversalObject.addContentMetadata("$og_portfolio_link", rippleUser.getPortfolioLink());
		}
		return branchUniversalObject;
	}

	/**
	 * Animates in Share Panel from bottom of the activity.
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
	 * Animates out Share Panel from bottom of the activity.
	 */
	private void hideSharePanel() {
		// The panel only turns invisible, and the tab bar and tutorial come back, when the
		// slide-down animation ends, so the options stay visible while they animate out.
		Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
				R.anim.bottom_down);
		shareCardOptionsView.startAnimation(bottomDown);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// permissions and grantResults are parallel arrays, so index i pairs each name with its
		// result. Only a granted CAMERA result acts here, by opening the profile picture picker.
		for (int i = 0, len = permissions.length; i < len; i++) {
			String permission = permissions[i];
			if (Manifest.permission.CAMERA.equals(permission)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					showImagePicDialog(DIALOG_TYPE_PROFILE, getString(R.string.profile_pic));
				}
			}
		}
	}

	/**
	 * Method to hide keyboard if it is shown.
	 */
	private void hideSoftKeyboard(View view) {
		// A null view is ignored; otherwise the keyboard is hidden for that view's window, and
		// lookup failures are logged.
		if (view != null) {
			try {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets all the user details from DB.
	 */
	private void getUserDetails() {
		// The database is consulted only while rpRippleUser is null and the host has a user; a
		// non-null rpRippleUser is shown as held, which keeps edits returned by other screens.
		if (rpRippleUser == null && ((RPTabActivity) getActivity()).getRippleUser() != null) {
			RPRippleUser savedRippleUser = databaseHelper.getRippleUser(((RPTabActivity) getActivity()).getRippleUser().getRippleUserId());
			if (savedRippleUser != null) {
				rpRippleUser = savedRippleUser;
			}
		}
		if (rpRippleUser != null) {
			// upperCaseFirst wraps the whole "first last" string after the last name has been
			// passed through it separately.
			contactNameTextView.setText(RPUtility.upperCaseFirst(rpRippleUser.getFirstName() + " " + RPUtility.upperCaseFirst(rpRippleUser.getLastName())));
			jobTextView.setText(rpRippleUser.getJob() + ", " + rpRippleUser.getCompany());

			// A portfolio containing "linkedin" hides both LinkedIn prompts; any other value,
			// blank or null, shows them. addToTutorialArray later reads ll_linked's state.
			if (rpRippleUser.getPortfolioLink() != null && !rpRippleUser.getPortfolioLink().trim().equals("") && rpRippleUser.getPortfolioLink().contains("linkedin")) {
				linkedinView.setVisibility(View.GONE);
				ll_linked.setVisibility(View.GONE);
			} else {
				linkedinView.setVisibility(View.VISIBLE);
				ll_linked.setVisibility(View.VISIBLE);
			}

			// Blank or missing status falls back to the placeholder string; a non-empty status is
			// shown trimmed.
			if (rpRippleUser.getStatus() != null && !rpRippleUser.getStatus().isEmpty()) {
				tv_status.setText(rpRippleUser.getStatus().trim());
			} else {
				tv_status.setText(getString(R.string.status_s));
			}

			if (rpRippleUser.getWebsite() != null && !rpRippleUser.getWebsite().isEmpty() && !rpRippleUser.getWebsite().equals("null")) {
				tv_website.setText(rpRippleUser.getWebsite());
			} else {
				tv_website.setText(getString(R.string.website));
			}

			// Clearing first keeps repeated calls from stacking duplicate chips; each skill is
			// padded with two spaces on each side, so "Java" shows as "  Java  ".
			fl_skillsContainer.removeAllViews();
			if (rpRippleUser.getUserSkills() != null && rpRippleUser.getUserSkills().size() != 0) {

				LayoutInflater liInflater = (LayoutInflater) getActivity().getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				for (RPSkill rpSkill : rpRippleUser.getUserSkills()) {
					RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_item, null);
					TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
					skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
					fl_skillsContainer.addView(skillLayout);
				}
			}
			// Each email overwrites the last, so the final email in the list is the one shown; an
			// empty list leaves the previous text.
			for (RPEmail rpEmail : rpRippleUser.getContactEmails()) {
				contactEmailTextView.setText(rpEmail.getEmail());
			}
			// Numbers are parsed against the device locale's country and shown in international
			// format; each parsable number overwrites the previous one, so the last parsable one
			// wins. With a GB locale, a national number such as "020 7946 0000" is shown as "+44
			// 20 7946 0000".
			for (RPPhone rpPhone : rpRippleUser.getContactNumbers()) {
				try {
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					String defaultRegion = Locale.getDefault().getCountry();
					Phonenumber.PhoneNumber number = phoneUtil.parse(rpPhone.getPhoneNumber(), defaultRegion);
					contactPhoneNoTextView.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
				} catch (Exception e) {
					// numbers that cannot be parsed are skipped
				}
			}

			// The picture field may hold Base64 image data (set after a local upload) or a URL. A
			// successful decode is shown directly; otherwise Picasso loads it as a URL with the
			// placeholder for loading and errors.
			Bitmap bitmap = RPUtility.Base64StringToImage(rpRippleUser.getProfilePicUrl());
			if (bitmap != null) {
				contactProfilePictureView.setImageBitmap(bitmap);
			} else {
				Picasso.with(getActivity()).load(rpRippleUser.getProfilePicUrl()).
						placeholder(R.drawable.profile_pic_placeholder).
						error(R.drawable.profile_pic_placeholder).
						into(contactProfilePictureView);
			}
		}
	}

	/**
	 * Launches All Profile photo upload dailogue
	 */
	private void showImagePicDialog(int dialogType, String title) {
		// This fragment is the dismiss listener, so onDismiss reads which of the three buttons was
		// pressed and starts the upload screen.
		application.setupThreeButtonDialog(getActivity(), title, getString(R.string.take_photo), getString(R.string.choose_from_gallery), getString(R.string.cancel), dialogType, this);
	}

	/**
	 * Launches All Profile Update Website dialog
	 */
	private void showUpdateWebsiteBox() {
		// Pauses RPTutorial while the dialog is open; the dismiss listener resumes it whether the
		// user adds or cancels.
		rpTutorial.screenVisible(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_edit_website, null);
		// The website and status dialogs share the dialog_edit_website layout and the et_website
		// field, so only one of them can be open at a time without clashing.
		et_website = (EditText) dialogView.findViewById(R.id.et_website_text);
		// Existing text is prefilled with the cursor moved to its end; the literal "null" counts
		// as empty, as elsewhere.
		if (rpRippleUser.getWebsite() != null && !rpRippleUser.getWebsite().isEmpty() && !rpRippleUser.getWebsite().equals("null")) {
			et_website.setText(rpRippleUser.getWebsite());
			et_website.setSelection(rpRippleUser.getWebsite().length());
		}
		builder.setView(dialogView)
				.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The case 76 branch of onAPIResponse writes back this field instead of a
						// value carried by the response.
						website = et_website.getText().toString();
						// Blank input is dropped without a request, so the dialog closes and
						// nothing changes.
						if (website != null && !website.trim().equals("")) {
							updateWebsite(website);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				rpTutorial.screenVisible(true);
			}
		});
	}

	/**
	 * Launches All Profile Update Status dialog
	 */
	private void showUpdateStatusBox() {
		// Same dialog layout as the website editor, but bound to the status: prefill, then on Add
		// keep the text in status and send it with request code 37.
		rpTutorial.screenVisible(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_edit_website, null);
		et_website = (EditText) dialogView.findViewById(R.id.et_website_text);
		if (rpRippleUser.getStatus() != null && !rpRippleUser.getStatus().isEmpty()) {
			et_website.setText(rpRippleUser.getStatus());
			et_website.setSelection(rpRippleUser.getStatus().length());
		}
		builder.setView(dialogView)
				.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						status = et_website.getText().toString();
						// Whitespace-only status is ignored, like in the website dialog.
						if (status != null && !status.trim().equals("")) {
							updateStatus(status);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				rpTutorial.screenVisible(true);
			}
		});
	}

	/**
	 * Updates portfolio link
	 */
	private void updatePortfolio(String link) {
		// Sends {"portfolioLink": link} with request code 42. Offline or on a build failure it
		// only closes the local progress dialog, with no message.
		if (application.isOnline()) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("portfolioLink", link);
				Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
				VolleyHelper.getInstance(getActivity().getApplicationContext()).updatePortfolio(42, jsonObject, header, this);
			} catch (Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
			}
		} else {
			dismissProgressDialog();
		}
	}

	/**
	 * Updates website
	 */
	private void updateWebsite(String link) {
		// Sends {"website": link} with request code 76; the response handler then saves the
		// website field.
		if (application.isOnline()) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("website", link);
				Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
				VolleyHelper.getInstance(getActivity().getApplicationContext()).updateWebsite(76, jsonObject, header, this);
			} catch (Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
			}
		} else {
			dismissProgressDialog();
		}
	}

	/**
	 * Updates status
	 */
	private void updateStatus(String status) {
		// Sends {"status": status} with request code 37; the parameter shadows the field, but the
		// response handler reads the field set by the dialog.
		if (application.isOnline()) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("status", status);
				Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
				VolleyHelper.getInstance(getActivity().getApplicationContext()).updateStatus(37, jsonObject, header, this);
			} catch (Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
			}
		} else {
			dismissProgressDialog();
		}
	}

	/**
	 * {inheritDoc}
	 */
	@Override
	public void onAPIResponse(boolean isSuccess, String result, int errorCode, int requestCode) {
		// The local progress dialog is closed for every response before dispatch; a non-success
		// result shows only the connectivity toast, whatever the request code.
		dismissProgressDialog();
		if (isSuccess) {
			switch (requestCode) {
				// Request 10 is profile deletion. Without hasError it wipes the stored user,
				// notification count and shared preferences, finishes the activity and restarts at
				// the splash screen. With hasError it shows the server's message.
				case 10:
					try {
						JSONObject json = new JSONObject(result);
						boolean error = json.optBoolean("hasError");
						String message = json.optString("message");
						if (!error) {
							databaseHelper.deleteRippleUser();
							RPUtility.clearNotificationCount(getActivity().getApplicationContext());
							RPUtility.clearSharedPreference(getActivity().getApplicationContext());
							getActivity().finish();
							Intent intent = new Intent(getActivity(), RPSplashScreenActivity.class);
							startActivity(intent);
						} else {
							serverError(message);
						}
					} catch (Exception e) {
						connectivityError();
					}
					break;
				// Request 5 is the picture upload. Only after the server accepts it is the image
				// re-encoded from imagePath, saved through updateProfilePic and shown.
				case 5:
					try {
						//Handling Server Error
						JSONObject json = new JSONObject(result);
						boolean error = json.optBoolean("hasError");
						String message = json.optString("message");
						if (!error) {
							rpRippleUser.setProfilePicUrl(RPUtility.ImageToBase64String(imagePath));
							databaseHelper.updateProfilePic(rpRippleUser);
							contactProfilePictureView.setImageBitmap(RPUtility.Base64StringToImage(rpRippleUser.getProfilePicUrl()));
							RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.profile_picture_updated));
						} else {
							serverError(message);
						}
					} catch (Exception e) {
						//Handling Connectivity Errors
						e.printStackTrace();
						connectivityError();
					}
					break;
				// Request 42 is the portfolio link: linkedInUserInfo, from linkCardWithLinkedIn,
				// takes precedence. Otherwise the user is reloaded from the host and given
				// linkedInProfileurl from onActivityResult before saving.
				case 42:
					try {
						JSONObject json = new JSONObject(result);
						boolean error = json.optBoolean("hasError");
						if (!error) {
							if (linkedInUserInfo != null) {
								rpRippleUser.setPortfolioLink(linkedInUserInfo.getProfileURL());
								databaseHelper.updateUserDetails(rpRippleUser);
							} else {
								rpRippleUser = ((RPTabActivity) getActivity()).getRippleUser();
								databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
								rpRippleUser.setPortfolioLink(linkedInProfileurl);
								databaseHelper.updateUserDetails(rpRippleUser);
							}
							// Re-rendering after the save hides the LinkedIn prompts once the
							// stored link contains "linkedin".
							getUserDetails();
							hideDialogueContainer();
						} else {
							hideDialogueContainer();
							RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.error_updating));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						hideDialogueContainer();
					}
					break;
				case 76:
					try {
						JSONObject json = new JSONObject(result);
						boolean error = json.optBoolean("hasError");
						if (!error) {
							// The saved value comes from the `website` field set by the website
							// dialog.
							rpRippleUser.setWebsite(website);
							databaseHelper.updateUserDetails(rpRippleUser);
							getUserDetails();
							hideDialogueContainer();
						} else {
							hideDialogueContainer();
							RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.error_updating));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						hideDialogueContainer();
						RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
					}
					break;
				// Request 37 is the status update: the dialog's text is saved and shown, and
				// getUserDetails then re-renders it trimmed.
				case 37:
					try {
						JSONObject json = new JSONObject(result);
						boolean error = json.optBoolean("hasError");
						if (!error) {
							// `status` holds the text from the most recent status dialog, not a
							// value carried by the response.
							rpRippleUser.setStatus(status);
							databaseHelper.updateUserDetails(rpRippleUser);
							tv_status.setText(status);
							getUserDetails();
							hideDialogueContainer();
						} else {
							hideDialogueContainer();
							RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.error_updating));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						hideDialogueContainer();
					}
					break;
				// Request 54 is the in-app card share; success is silent and only hasError raises
				// an alert.
				case 54:
					try {
						dismissProgressDialog();
						JSONObject json = new JSONObject(result);
						boolean error = json.optBoolean("hasError");
						if (error) {
							RPUtility.showAlertDialog(getContext(), getString(R.string.sharing_card_failed));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		} else {
			connectivityError();
		}
	}

	/**
	 * For Dismiss the dialog when user cancels something
	 */
	private void hideDialogueContainer() {
		// Also closes the application's progress dialog and turns tab clicks back on.
		application.dismissProgressDialog();
		dialogueContainer.setVisibility(View.INVISIBLE);
		scrollDialogue.setVisibility(View.INVISIBLE);
		((RPTabActivity) getActivity()).enableTabClicks(true);
	}

	/**
	 * Display Network Timeout Error Message
	 */
	private void connectivityError() {
		// Toast failures, such as a detached fragment with no activity, are logged rather than
		// thrown back into the response handler.
		application.dismissProgressDialog();
		try {
			RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Display Server Error Message
	 */
	private void serverError(String message) {
		// Shows the server's message as given; optString yields an empty string when the key is
		// missing.
		application.dismissProgressDialog();
		try {
			RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * {inheritDoc}
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Three-button action 1 opens the upload screen with mode 1 and action 2 with mode 0; any
		// other action does nothing. Both use request code 10, which onActivityResult treats as a
		// picture result.
		if (dialog instanceof RPThreeButtonDialog) {
			RPThreeButtonDialog threeButtonDialog = (RPThreeButtonDialog) dialog;
			if (threeButtonDialog.getButtonActionType() == 1) {
				Intent intent = new Intent(getActivity(), RPUploadImageActivityCopy.class);
				intent.putExtra("rpupload_image_request_code", 1);
				startActivityForResult(intent, 10);
			} else if (threeButtonDialog.getButtonActionType() == 2) {
				Intent intent = new Intent(getActivity(), RPUploadImageActivityCopy.class);
				intent.putExtra("rpupload_image_request_code", 0);
				startActivityForResult(intent, 10);
			}
		} else if (dialog instanceof RPSquareTwoButtonDialog) {
			// Two-button action 1 starts deleteProfile; action 2 only closes the application's
			// progress dialog.
			RPSquareTwoButtonDialog twoButtonDialog = (RPSquareTwoButtonDialog) dialog;
			if (twoButtonDialog.getButtonActionType() == 1) {
				deleteProfile();
			} else if (twoButtonDialog.getButtonActionType() == 2) {
				application.dismissProgressDialog();
			}
		} else if (dialog instanceof RPSquareSingleButtonDialog) {
			application.dismissProgressDialog();
		}
	}

	/**
	 * {inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RPUtility.CCDisplayLog("Ripple RPProfileViewFragment onActivityResult");
		try {
			// Request 10 with data: the picked file becomes the Base64 profile picture plus a
			// cropped Base64 thumbnail, falling back to the full image when the thumbnail
			// conversion gives null, then it is uploaded.
			if (resultCode == Activity.RESULT_OK && requestCode == 10 && data != null) {
				imagePath = data.getStringExtra("upload_image_path_intent_key");
				rpRippleUser.setProfilePicUrl(RPUtility.ImageToBase64String(imagePath));
				// The old thumbnail is cleared first so a failed crop cannot leave the previous
				// picture's thumbnail behind.
				rpRippleUser.setThumbnail(null);
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				Bitmap thumbBitmap = RPUtility.getCroppedThumbnailPic(bitmap);
				rpRippleUser.setThumbnail(RPUtility.drawableToBase64String(thumbBitmap));
				if (rpRippleUser.getThumbnail() == null) {
					rpRippleUser.setThumbnail(rpRippleUser.getProfilePicUrl());
				}
				updateProfilePic();
			} else if (requestCode == INTENT_TYPE_EDIT_PROFILE && resultCode == Activity.RESULT_OK) {
				// The edit screen returns the updated user as the "rippleUser" parcelable (the skill
				// screen's is "rpRippleUser", below). A missing extra leaves rpRippleUser null and the
				// exception is caught below.
				rpRippleUser = (RPRippleUser) data.getParcelableExtra("rippleUser");
				((RPTabActivity) getActivity()).userDetails = rpRippleUser;
				// The host's userDetails and static userID are updated so other tabs see the
				// edited user.
				RPTabActivity.userID = rpRippleUser.getUserID();
				getUserDetails();
			} else if (requestCode == INTENT_TYPE_ADD_SKILL && resultCode == Activity.RESULT_OK) {
				rpRippleUser = (RPRippleUser) data.getParcelableExtra("rpRippleUser");
				((RPTabActivity) getActivity()).userDetails = rpRippleUser;
				RPTabActivity.userID = rpRippleUser.getUserID();
				getUserDetails();
			} else if (resultCode == Activity.RESULT_OK && requestCode == SHARE_ON_RIPPLE_INTENT) {
				final String rpRippleUsersJson = data.getStringExtra("rippleUsers");
				final String sharedObjectId = data.getStringExtra("sharedObjectId");
				// Posting to the main-thread handler defers shareCard until after onActivityResult
				// returns.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						shareCard(sharedObjectId, rpRippleUsersJson);
					}
				});
			} else if (resultCode == 100) {
				linkedInProfileurl = data.getStringExtra("linkedIn_profile_url");
				updatePortfolio(linkedInProfileurl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends update the profile picture
	 */
	private void updateProfilePic() {
		// The progress dialog is shown before the online check and dismissed again when offline.
		application.showProgressDialog(getActivity(), getString(R.string.updating), false);
		// Sends both the Base64 picture and thumbnail with request code 5; offline, the
		// application's connection-error dialog is shown with this fragment as its dismiss
		// listener.
		JSONObject jsonObject = new JSONObject();
		if (application.isOnline()) {
			try {
				jsonObject.put("profilePicture", rpRippleUser.getProfilePicUrl());
				jsonObject.put("thumbnail", rpRippleUser.getThumbnail());
				Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
				VolleyHelper.getInstance(getActivity()).updateProfilePicture(5, jsonObject, header, this);
			} catch (JSONException e) {
				e.printStackTrace();
				application.dismissProgressDialog();
			}
		} else {
			application.dismissProgressDialog();
			application.displayInternetConnectionError(getActivity(), this);
		}
	}

	/**
	 * Deletes the user profile
	 */
	private void deleteProfile() {
		// Closes any open application dialog, such as the confirm dialog's progress, before
		// showing the deleting message. The request goes out under code 10 with no online check.
		application.dismissProgressDialog();
		application.showProgressDialog(getActivity(), getString(R.string.deleting_profile), false);
		Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
		VolleyHelper.getInstance(getActivity()).deleteProfile(10, header, this);
	}

	/**
	 * Hides the soft keyboard when another fragment is added on top.
	 */
	public void onFragmentAddedOnTop() {
		// Hides the keyboard for both edit fields when a fragment covers this one; nothing happens
		// while customView is null.
		try {
			if (customView != null) {
				hideSoftKeyboard(customView.findViewById(R.id.et_dialogue_value));
				hideSoftKeyboard(customView.findViewById(R.id.et_contact_value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The completion flag is true only when currentTutorialID is the last index of
		// rpMyProfileTutorialIDArray. For example, length 7 and ID 6 stores true, while ID 3
		// stores false. ID 0 (the tour not loaded this time) stores nothing.
		if (currentTutorialID + 1 == RPConstants.rpMyProfileTutorialIDArray.length) {
			RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, true);
		} else if (currentTutorialID > 0) {
			RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, false);
		}
		// Stops the RPTutorial poll so it cannot run against a destroyed fragment.
		if (tutorialHandler != null) {
			tutorialHandler.removeCallbacks(tutorialRunnable);
		}
		if (handler != null) {
			// This clears every pending message on `handler`, including the delayed tutorial start
			// from onGlobalLayout.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Checks the tutorial status and displays accordingly
	 */
	private void initializeTutorials() {
		// Only an unfinished tour registers the layout listener; the screen size is read now for
		// checkViewVisibility.
		isTutorialsCompleted = RPUtility.isTutorialCompleted(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE");
		if (!isTutorialsCompleted) {
			RPUtility.CCDisplayLog("Tutorials are not completed in RPProfileViewFragment!");
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			devWidth = RPUtility.getDeviceWidthAndHeight(getActivity().getApplicationContext(), 0);
			devHeight = RPUtility.getDeviceWidthAndHeight(getActivity().getApplicationContext(), 1);
		}
	}

	/**
	 * Starts the tutorials once the layout is ready.
	 */
	@Override
	public void onGlobalLayout() {
		// Waits for a pass where the root has a real height and the gate is open. Until then the
		// listener stays registered and is retried on later layout passes.
		if (!isTutorialsCompleted && rootView.getHeight() > 0) {
			if (isSafeToShowTutorial) {
				if (Build.VERSION.SDK_INT >= 16) {
					// Removing itself makes the delayed start below happen once per registration;
					// the call name differs before API 16.
					rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						RPUtility.CCDisplayLog("Tutorials will start in a second.");
						// Dropping the cached dialog and reloading the saved step lets the tour
						// resume where it was last saved, 3 seconds after layout.
						rpTutorialDIalogFragment = null;
						currentTutorialID = RPUtility.getCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE_TUT_ID");
						showTutorials(currentTutorialID);
					}
				}, 3000);
			}
		}
	}

	/**
	 * Sets whether tutorials may be shown.
	 */
	public void setSafeToShowTutorial(boolean isSafe) {
		isSafeToShowTutorial = isSafe;
	}

	/**
	 * Reused across steps by showTutorials; onPause and onGlobalLayout set it to null so a new
	 * instance is built.
	 */
	RPTutorialDialogFragment rpTutorialDIalogFragment;

	/**
	 * Shows tutorials views
	 */
	private void showTutorials(int currentTutorialID) {
		// Returns without effect when the gate is closed, the step is past the array, the tour was
		// skipped or a dialog is already up.
		if (isSafeToShowTutorial && currentTutorialID < RPConstants.rpMyProfileTutorialIDArray.length) {
			if (RPUtility.isTutorialSkipped(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE_SKIPPED")) {
				return;
			}
			if (isTutorialLaunched) {
				return;
			}

			// The tab bar height feeds the scroll offset below and the bottom limit in
			// checkViewVisibility.
			int tabHeight = getActivity().findViewById(R.id.rg_tab_container).getHeight();
			int tutorialStatus;

			// 0: first tutorial, 1: last tutorial, 2: any other
			if (currentTutorialID == 0) {
				tutorialStatus = 0;
			} else if (currentTutorialID == RPConstants.rpMyProfileTutorialIDArray.length - 1) {
				tutorialStatus = 1;
			} else {
				tutorialStatus = 2;
			}
			// Each step's target view comes from rpMyProfileTutorialIDArray at the same index as
			// its texts in rpMyProfileTutorialInfoArray.
			int viewID = RPConstants.rpMyProfileTutorialIDArray[currentTutorialID];
			int specialCondition = -1;

			TypedValue tv = new TypedValue();
			int actionBarHeight = 0;
			if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				// The action bar height is resolved from the theme in pixels; it stays 0 when the
				// theme has no actionBarSize.
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}

			int[] location = new int[2];
			int[] viewDims = new int[2];

			View view = null;
			if (getView() != null) {
				view = getView().findViewById(viewID);
			}

			if (view != null) {
				// An off-screen target scrolls the page to y + width + tab height, plus 200 past
				// step 6. For example y 900, width 300 and tab 150 give 1350, and step 7 gives
				// 1550. Steps below 4 scroll to the top instead.
				if (!checkViewVisibility(view, actionBarHeight)) {
					int scrollY = (int) view.getY() + view.getWidth() + tabHeight;
					if (currentTutorialID > 6) {
						scrollY = scrollY + 200;
					}

					if (currentTutorialID < 4) {
						sv_parent.scrollTo(0, 0);
					} else {
						sv_parent.scrollTo(0, scrollY);
					}
				}

				// The first two steps are always shown with the page at the top, even when their
				// target already counted as visible.
				if (currentTutorialID < 2) {
					sv_parent.scrollTo(0, 0);
				}

				// The target's position is taken after scrolling so the dialog's highlight lines
				// up with where the view now is.
				view.getLocationOnScreen(location);
				viewDims[0] = view.getWidth();
				viewDims[1] = view.getHeight();

				try {
					RPTutorialDialogFragment temTutFrag = (RPTutorialDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TUT_PROFILE");
					if (temTutFrag != null) {
						// An older "TUT_PROFILE" dialog is removed first. commitAllowingStateLoss
						// avoids the state-loss exception if this runs after the activity saved
						// its state.
						getActivity().getSupportFragmentManager().beginTransaction().remove(temTutFrag).commitAllowingStateLoss();
					}
					if (rpTutorialDIalogFragment == null) {
						rpTutorialDIalogFragment = new RPTutorialDialogFragment();
					}
					// Passes the step text, this fragment as the action listener, the target's
					// screen position and size, no special condition (-1), the action bar height
					// and the first/last/middle status.
					rpTutorialDIalogFragment.initialize(getActivity().getApplicationContext(), RPConstants.rpMyProfileTutorialInfoArray[currentTutorialID], this, location, viewDims, specialCondition, actionBarHeight, tutorialStatus, 1);
					rpTutorialDIalogFragment.show(getActivity().getSupportFragmentManager(), "TUT_PROFILE");
					isTutorialLaunched = true;
					Log.i("Ripple", "temTutFrag " + temTutFrag + "\n rpTutorialDialogFragment" + rpTutorialDIalogFragment + "\n getActivity()" + getActivity() + "\ngetActivity().getSupportFragmentManager()" + getActivity().getSupportFragmentManager());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checks the tutorial view visibility status
	 */
	private boolean checkViewVisibility(View view, int actionBarHeight) {
		// Returns false when the view is cut off: in the top half, when its top is at or above the
		// window top; in the bottom half, when its bottom reaches the band above the tab and
		// action bars. With devHeight 1920, tab 150 and bar 168, the limit is 1602, so a view at
		// 1500 that is 120 tall (bottom 1620) counts as hidden.
		boolean visible = true;
		int[] location = new int[2];
		int tabHeight = getActivity().findViewById(R.id.rg_tab_container).getHeight();
		view.getLocationInWindow(location);
		if (location[1] < devHeight * 0.5) {
			// Adding actionBarHeight to both sides leaves the test equal to location[1] <= 0.
			if (location[1] + actionBarHeight <= actionBarHeight) {
				visible = false;
			}
		} else {
			if (location[1] + view.getHeight() >= devHeight - tabHeight - actionBarHeight) {
				visible = false;
			}
		}
		return visible;
	}

	/**
	 * If dialog is cancelled
	 */
	@Override
	public void onDialogCancelled(int actionStatus) {
		// Only action 0 saves progress on cancel, marking the tour complete when the current step
		// is the last one.
		isTutorialLaunched = false;
		switch (actionStatus) {
			case 0:
				if (currentTutorialID + 1 == RPConstants.rpMyProfileTutorialIDArray.length) {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, true);
				} else {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, false);
				}
				break;
		}
	}

	/**
	 * If dialog actions are performed
	 */
	@Override
	public void onDialogActionsPerformed(int actionStatus) {
		// Actions 0 and 3 move to the next step, or mark the tour complete on the last one. Action
		// 1 saves the step and sets the skip flag that showTutorials checks. Action 2 steps back
		// while above 0. isTutorialLaunched is cleared first so showTutorials can open the next
		// dialog.
		isTutorialLaunched = false;
		switch (actionStatus) {
			case 0:
				if (currentTutorialID + 1 == RPConstants.rpMyProfileTutorialIDArray.length) {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, true);
				} else {
					showTutorials(++currentTutorialID);
				}
				break;
			case 1:
				if (currentTutorialID + 1 == RPConstants.rpMyProfileTutorialIDArray.length) {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, true);
				} else {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, false);
				}
				RPUtility.setTutorialsSkipped(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE_SKIPPED");
				break;
			case 2:
				if (currentTutorialID == -1) {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID++, false);
				} else if (currentTutorialID > 0) {
					showTutorials(--currentTutorialID);
				} else {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_RIPPLE_CARDS", "RPTUTO_RIPPLE_CARDS_TUT_ID", currentTutorialID, false);
				}
				break;
			case 3:
				if (currentTutorialID + 1 == RPConstants.rpMyProfileTutorialIDArray.length) {
					RPUtility.setCurrentTutorialID(getActivity().getApplicationContext(), "RPTUTO_MY_PROFILE", "RPTUTO_MY_PROFILE_TUT_ID", currentTutorialID, true);
				} else {
					showTutorials(++currentTutorialID);
				}
				break;
		}
	}

	/**
	 * Hide dialog if shown.
	 */
	public boolean hideEditDialogIfShown() {
		// Returns true only when the edit overlay was visible and has now been hidden, so a caller
		// can tell whether anything was closed.
		if (dialogueContainer != null && dialogueContainer.getVisibility() == View.VISIBLE) {
			hideDialogueContainer();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * {inheritDoc}
	 */
	@Override
	public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
		// The tag must be the RPRippleUser whose picture was downloaded. Its id names the JPEG
		// file, written at quality 100, while the thumbnail is stored on the held rpRippleUser and
		// saved to the database.
		if (bitmap != null) {
			RPRippleUser user = (RPRippleUser) tag;
			File profilePictureFile = RPUtility.getFileToBeSaved(getContext(), RIPPLE_PROFILE_PIC_PREFIX + user.getRippleUserId() + ".jpg");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(profilePictureFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				rpRippleUser.setThumbnail(RPUtility.drawableToBase64String(bitmap));
				databaseHelper.updateProfilePic(rpRippleUser);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing in finally releases the file even when compression or the database
					// write throws; a close failure is only logged.
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void editProfile() {
		Intent intent = new Intent(getActivity(), RPEditProfileActivity.class);
		// Sends a fresh database copy of the user, so the edit screen starts from stored data
		// rather than the held rpRippleUser.
		RPRippleUser rpRippleUser = databaseHelper.getUserDetails();
		intent.putExtra("rippleUser", rpRippleUser);
		startActivityForResult(intent, INTENT_TYPE_EDIT_PROFILE);
		getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
	}

	/**
	 * Show progress Dialog
	 */
	private void showProgressDialog(String message, boolean isCancelable) {
		// Spinner style ignores the progress and max values, so each call just sets the message
		// and cancelability and shows the one shared dialog.
		progressBar.setCancelable(isCancelable);
		progressBar.setMessage(message);
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		progressBar.show();
	}

	/**
	 * dismiss progress Dialog
	 */
	private void dismissProgressDialog() {
		progressBar.dismiss();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// RPTutorial is made on attach so onHiddenChanged and the share panel have an instance
		// even before onCreateView replaces it.
		isAttach = true;
		rpTutorial = new RPTutorial(getActivity());
		rpTutorial.screenVisible(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pausing RPTutorial on detach keeps a poll already queued from drawing tutorials for a
		// detached fragment.
		isAttach = false;
		rpTutorial.screenVisible(false);
	}
	/**
	 * Set by linkCardWithLinkedIn; when non-null it supplies the portfolio URL in the request-42
	 * response.
	 */
	private RPLinkedInUserInfoMobile linkedInUserInfo;

	private void showTutorialForLinkedIn() {
		// Each builder makes one RPTutorialModel anchored to a view, with heading, sub-heading, 20
		// padding, the profile screen name, order 1 and a constant key, and adds it to rpTutorial
		// for the poll to show.
		RPTutorialModel rpTutorialModel = new RPTutorialModel();
		rpTutorialModel.setHeading(getResources().getString(R.string.LINKEDIN));
		rpTutorialModel.setSubHeading(getResources().getString(R.string.LINKEDIN_SUB_HEAD));
		rpTutorialModel.setPadding(20);
		rpTutorialModel.setOnScreen(getResources().getString(R.string.PROFILE));
		rpTutorialModel.setShown(false);
		rpTutorialModel.setOrder(1);
		rpTutorialModel.setConstant("profile_2");
		rpTutorialModel.setView(ll_linked);
		rpTutorial.addTutorials(rpTutorialModel);
	}

	private void showTutorialForStatus() {
		RPTutorialModel rpTutorialModel = new RPTutorialModel();
		rpTutorialModel.setHeading(getResources().getString(R.string.STATUS));
		rpTutorialModel.setSubHeading(getResources().getString(R.string.STATUS_SUB_HEAD));
		rpTutorialModel.setPadding(20);
		rpTutorialModel.setOnScreen(getResources().getString(R.string.PROFILE));
		rpTutorialModel.setShown(false);
		rpTutorialModel.setOrder(1);
		rpTutorialModel.setConstant("profile_3");
		rpTutorialModel.setView(iv_add_status);
		rpTutorial.addTutorials(rpTutorialModel);
	}

	private void showTutorialForWebsite() {
		RPTutorialModel rpTutorialModel = new RPTutorialModel();
		rpTutorialModel.setHeading(getResources().getString(R.string.ADD_WEBSITE));
		rpTutorialModel.setSubHeading(getResources().getString(R.string.WEBSITE_SUB_HEAD));
		rpTutorialModel.setPadding(20);
		rpTutorialModel.setOnScreen(getResources().getString(R.string.PROFILE));
		rpTutorialModel.setShown(false);
		rpTutorialModel.setOrder(1);
		rpTutorialModel.setConstant("profile_4");
		rpTutorialModel.setView(iv_edit_website);
		rpTutorial.addTutorials(rpTutorialModel);
	}

	private void showTutorialForSkill() {
		RPTutorialModel rpTutorialModel = new RPTutorialModel();
		rpTutorialModel.setHeading(getResources().getString(R.string.ADD_SKILL));
		rpTutorialModel.setSubHeading(getResources().getString(R.string.SKILL_SUB_HEAD));
		rpTutorialModel.setPadding(20);
		rpTutorialModel.setOnScreen(getResources().getString(R.string.PROFILE));
		rpTutorialModel.setShown(false);
		rpTutorialModel.setOrder(1);
		rpTutorialModel.setConstant("profile_5");
		rpTutorialModel.setView(iv_edit_skills);
		rpTutorial.addTutorials(rpTutorialModel);
	}

	private void showProfileTutorial() {
		RPTutorialModel rpTutorialModel = new RPTutorialModel();
		rpTutorialModel.setHeading(getResources().getString(R.string.EDIT_PROFILE));
		rpTutorialModel.setSubHeading(getResources().getString(R.string.EDIT_PROFILE_SUB_HEAD));
		rpTutorialModel.setPadding(20);
		rpTutorialModel.setOnScreen(getResources().getString(R.string.PROFILE));
		rpTutorialModel.setShown(false);
		rpTutorialModel.setOrder(1);
		rpTutorialModel.setConstant("profile_1");
		rpTutorialModel.setView(ib_editProfile);
		rpTutorial.addTutorials(rpTutorialModel);
	}

	private void showTutorialforShare() {
		RPTutorialModel rpTutorialModel = new RPTutorialModel();
		rpTutorialModel.setHeading(getResources().getString(R.string.SHARE_PROFILE));
		rpTutorialModel.setSubHeading(getResources().getString(R.string.SHARE_PROFILE_SUB_HEAD));
		rpTutorialModel.setPadding(20);
		rpTutorialModel.setOnScreen(getResources().getString(R.string.PROFILE));
		rpTutorialModel.setShown(false);
		rpTutorialModel.setOrder(1);
		rpTutorialModel.setConstant("profile_4");
		rpTutorialModel.setView(iv_share);
		rpTutorial.addTutorials(rpTutorialModel);
	}

	/**
	 * Adds the share, edit-profile and skill tutorials, plus LinkedIn only when getUserDetails
	 * left ll_linked visible, that is, when no LinkedIn portfolio is stored.
	 */
	private void addToTutorialArray() {
		showTutorialforShare();
		showProfileTutorial();
		if (ll_linked.getVisibility() == View.VISIBLE) {
			showTutorialForLinkedIn();
		}
		showTutorialForSkill();
	}

	/**
	 * Visible restarts the poll on a new handler after 3 seconds; hidden pauses RPTutorial and
	 * removes the runnable from the current handler.
	 */
	public void checkVisibility(boolean isVisible) {
		if (isVisible) {
			rpTutorial.screenVisible(true);
			tutorialHandler = new Handler();
			tutorialHandler.postDelayed(tutorialRunnable, 3000);
		} else {
			rpTutorial.screenVisible(false);
			if (tutorialHandler != null && tutorialRunnable != null) {
				tutorialHandler.removeCallbacks(tutorialRunnable);
				Log.e("Profile Status", "Stopped ");
			}
		}
	}

	/**
	 * The tutorial dismiss and show callbacks and the LinkedIn response callback take no action
	 * here; tutorial progress is handled through onDialogActionsPerformed and onDialogCancelled.
	 */
	@Override
	public void onDismiss() {

	}

	@Override
	public void onShow() {

	}

	@Override
	public void getLinkedInResponse() {

	}

	/**
	 * Adds a new RPLinkedIn fragment into fl_linkedin_container, without animation and on the back
	 * stack, so Back removes it; the two arguments are not used.
	 */
	public void addLinkedInFragment(String keyString, String hashKey) {
		RPLinkedIn fragment = new RPLinkedIn();
		addFragments(fragment, false, true, true, RPLinkedIn.class.getSimpleName(), R.id.fl_linkedin_container);
	}

	/**
	 * isAdd chooses add, which keeps existing fragments in the container, over replace, which
	 * removes them. addToBackStack uses the tag as the entry name, and isAnimate applies slide-in
	 * and slide-out animations for both directions.
	 */
	private void addFragments(Fragment fragment, boolean isAnimate, boolean addToBackStack, boolean isAdd, String tag, int layout) {
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		if (isAnimate) {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		if (isAdd) {
			fragmentTransaction.add(layout, fragment, tag);
		} else {
			fragmentTransaction.replace(layout, fragment, tag);
		}
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(tag);
		}
		fragmentTransaction.commit();
	}
}
