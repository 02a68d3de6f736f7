/*
 * Runs one step of account registration, where the user enters first and last name, job, company,
 * email and a profile photo. The fields can be filled from a user passed in the arguments, from
 * LinkedIn or Google sign-in data held by the host activity, or from a scanned card whose XML
 * result is parsed into the form. Submitting validates the fields, writes the photo and a
 * thumbnail as JPEGs to the external cache and records their paths, then posts the registration
 * (API type 2). A successful registration chains to a password-grant login (API type 3). The token
 * it returns is stored with the user in the local database before moving to the tab screen.
 * onAPIResponse routes every network reply by its type, and the canLogin and isAppActive flags let
 * onResume finish the navigation if the token arrived while the fragment was paused.
 */
package com.belrinia.registrationfragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPRegistrationActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.RPUploadImageActivityCopy;
import com.belrinia.abbyyOCR.RPHandleXML;
import com.belrinia.abbyyOCR.ScanCardAsyncProcess;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPGoogleUserInfoModel;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPUserCard;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPScanListener;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPSquareSingleButtonDialog;
import com.belrinia.views.RPThreeButtonDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as a registration step (next/previous) and as the callback target for several things:
 * network replies, clicks, card scans, image downloads, the dismissal of the photo-source dialog,
 * and Google API connection failures reported through auto-manage.
 */
public class RPRippleCardDesignFragment extends Fragment implements RPRegistrationFragment,
        APIObserver, View.OnClickListener, RPScanListener,
        RPImageDownloader.ImageDownloadCompleteListener, DialogInterface.OnDismissListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Fetched from the singleton only when a login reply arrives, then used to store the
     * registered user.
     */
    private RPDatabaseHelper databaseHelper;
    /**
     * Fragment-owned dialog, created in initUI. Some paths dismiss the application-level dialog
     * instead, so the two are tracked separately.
     */
    private ProgressDialog progressBar;
    private View tv_dismissLinkedIn;
    private TextView tv_createCard;

    /**
     * Attribute values and element names read from the scan result XML: each "field" element
     * carries a "type" attribute and holds its text in a child "value" element.
     */
    private static final String ATTR_NAME = "Name";
    private static final String ATTR_JOB = "Job";
    private static final String ATTR_COMPANY = "Company";
    private static final String ATTR_TYPE = "type";
    private static final String NODE_FIELD = "field";
    private static final String NODE_VALUE = "value";

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private EditText myJob, firstName, lastName, company, email;
    private TextView phoneNo;
    private ProgressBar imageDownloadPB;
    private TextView btLinkedIn;
    private RPUserCard userCard;
    /**
     * Once true, the LinkedIn prompt stays hidden on later resumes and after image downloads.
     */
    private boolean dismissedLinkedIn;
    /**
     * Both names are built in savePicturesForUpload from the lowercased first name and the current
     * time in milliseconds.
     */
    private String fileName, thumbnailFileName;
    /**
     * Name of the app-private file that ScanCardAsyncProcess receives as its output path and that
     * onScanCompletedCallback reads back with openFileInput.
     */
    private String outputPath = "result.xml";
    private View rl_linkedInView;

    /**
     * Set to null by removeImageDownloadCompleteListener once the user picks a photo, so a late
     * download can no longer replace it.
     */
    private RPImageDownloader imageDownloader = null;
    private View rootView = null;
    private RPApplication application = null;
    /**
     * Stays -1 until showImagePicDialog runs. onActivityResult compares it with
     * DIALOG_TYPE_PROFILE to choose between showing the picked photo and scanning it as a card.
     */
    private int dialogSelectedType = -1;
    private ImageView profilePic;
    private Pattern pattern;
    /**
     * isValid rejects a null or empty value here. It is set from the arguments or the picker
     * result, and the social sign-in paths set it to the model's base64 value.
     */
    private String imagePath = null;
    /**
     * Sent as "password" in the registration body and at login, and saved with saveKeyString once
     * registration succeeds.
     */
    private String keyString = null;
    /**
     * Sent as "userName" at registration and "username" at login, and used as the "identifier" in
     * failure analytics.
     */
    private String hashKey = null;
    private RPRippleUser userDetails;
    private ScrollView sv_contentScrollView;
    private LinearLayout llFirstLayout;
    private RelativeLayout rl_googleDialog;
    /**
     * Static, so the token saved by the type 3 reply is still there when a type 7 reply saves it
     * again, even across fragment instances.
     */
    private static String tokenType = null;
    private static String tokenValue = null;
    /**
     * These start as empty strings so the registration JSON always carries these keys. They are
     * only replaced by non-null values from userDetails or from the LinkedIn profile URL.
     */
    private String skills = "";
    private String status = "";
    private String portfolio = "";
    /**
     * True only between onResume and onPause. The login reply navigates straight away only while
     * this is set.
     */
    private boolean isAppActive = false;
    /**
     * Set when a login reply has stored the token. onResume then navigates if the reply came in
     * while the fragment was paused.
     */
    private boolean canLogin = false;

    /**
     * Passed to the application's three-button dialog as its type and kept in dialogSelectedType.
     */
    private static final int DIALOG_TYPE_PROFILE = 0;
    private static final int DIALOG_TYPE_CHOOSE_PIC = 4;
    private static final int DIALOG_TYPE_JOB = 5;
    private static final int DIALOG_TYPE_FIRST_NAME = 6;
    private static final int DIALOG_TYPE_LAST_NAME = 7;
    private static final int DIALOG_TYPE_COMPANY = 8;

    private RelativeLayout rl_googleView;

    // Variables for google plus signin
    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions gso;

    /**
     * Request code that onActivityResult matches to hand the returned intent to the Google sign-in
     * result parser.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Created on a successful Google sign-in. If the account has a photo, the download callback
     * adds its base64 images before passing the model to the activity.
     */
    private RPGoogleUserInfoModel rpGoogleUserInfoModel = null;

    private int imageCallback = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (RPApplication) getActivity().getApplication();
        // Wraps Volley's shared ImageLoader. Because this fragment is the completion listener,
        // every download started here returns through onImageDownloadCompleteCallback.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(
                getActivity().getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);
        GoogleAnalyticsHelper.trackScreens(getActivity(), "Registration screen 1");
        // Compiled once here. validateEmail depends on this running before any validation.
        pattern = Pattern.compile(EMAIL_PATTERN);

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Base64 of the cropped thumbnail of the current photo, refreshed whenever a new photo is
     * decoded or downloaded.
     */
    private String thumbBase64;
    private String base64 = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, and kept in rootView for initUI to look up views.
        rootView = inflater.inflate(R.layout.fragment_rp_registration, null);

        // Get the arguments to the fragment.
        Bundle bundle = getArguments();
        // Arguments are optional, and each key is read only when present, so missing keys leave
        // the field defaults (null) in place.
        if (null != bundle) {
            if (bundle.containsKey("KEY_STRING")) {
                keyString = bundle.getString("KEY_STRING");
            }
            if (bundle.containsKey("HASH_STRING")) {
                hashKey = bundle.getString("HASH_STRING");
            }
            if (bundle.containsKey("RIPPLE_USER")) {
                userDetails = bundle.getParcelable("RIPPLE_USER");
            }
            if (bundle.containsKey("IMAGE_PATH")) {
                imagePath = bundle.getString("IMAGE_PATH");
            }
        }
        // Must run after the arguments are read, because initUI prefills from userDetails and
        // imagePath.
        initUI();
        setTextWatchers();
        return rootView;
    }

    private void setTextWatchers() {
    }

    private void initUI() {
        // The profile picture button and the image container lead to the same permission check and
        // photo dialog.
        rootView.findViewById(R.id.ib_profile_pic).setOnClickListener(this);

        rootView.findViewById(R.id.content_container).setOnClickListener(this);

        sv_contentScrollView = (ScrollView) rootView.findViewById(R.id.sv_content_scroll_view);

        btLinkedIn = (TextView) rootView.findViewById(R.id.bt_linkedIn);
        btLinkedIn.setOnClickListener(this);

        myJob = (EditText) rootView.findViewById(R.id.et_reg_my_job);
        firstName = (EditText) rootView.findViewById(R.id.et_registration_first_name);
        lastName = (EditText) rootView.findViewById(R.id.et_registration_last_name);
        company = (EditText) rootView.findViewById(R.id.et_registration_company);
        email = (EditText) rootView.findViewById(R.id.et_registration_email);
        profilePic = (ImageView) rootView.findViewById(R.id.iv_profile_pic);
        phoneNo = (TextView) rootView.findViewById(R.id.et_registration_phone_no);
        tv_createCard = (TextView) rootView.findViewById(R.id.tv_create_card);
        tv_createCard.setOnClickListener(this);

        imageDownloadPB = (ProgressBar) rootView.findViewById(R.id.imageDownloadPB);

        rl_linkedInView = rootView.findViewById(R.id.rl_linkedin_view);

        rl_googleView = (RelativeLayout) rootView.findViewById(R.id.rl_google);
        rl_googleView.setOnClickListener(this);

        rl_googleDialog = (RelativeLayout) rootView.findViewById(R.id.rl_google_dialog);
        rl_googleDialog.setOnClickListener(this);

        tv_dismissLinkedIn = rootView.findViewById(R.id.tv_dismiss_linkedin_view);
        tv_dismissLinkedIn.setOnClickListener(this);

        rootView.findViewById(R.id.rl_linkedIn_dialog).setOnClickListener(this);
        rootView.findViewById(R.id.rl_image_container).setOnClickListener(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        }

        // showProgressDialog and dismissProgressDialog use this dialog, so they are only usable
        // once initUI has run.
        progressBar = new ProgressDialog(getContext());
        llFirstLayout = (LinearLayout) rootView.findViewById(R.id.rl_first_container);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Prefills the form from the user passed in. The profile picture download passes
        // userDetails as its tag, and the result arrives in onImageDownloadCompleteCallback.
        if (userDetails != null) {
            firstName.setText(userDetails.getFirstName());
            lastName.setText(userDetails.getLastName());
            company.setText(userDetails.getCompany());
            myJob.setText(userDetails.getJob());
            if (userDetails.getProfilePicUrl() != null) {
                String URL = userDetails.getProfilePicUrl();
                Map<String, String> header = new HashMap<String, String>();
                imageDownloader.downloadImage(URL, header, userDetails, true);
            }
            if (userDetails.getStatus() != null) {
                status = userDetails.getStatus();
            }
            if (userDetails.getSkills() != null) {
                skills = userDetails.getSkills();
            }
            if (userDetails.getPortfolioLink() != null) {
                portfolio = userDetails.getPortfolioLink();
            }
            // Only the first contact email goes into the single email field.
            if (userDetails.getContactEmails() != null
                    && userDetails.getContactEmails().size() > 0) {
                email.setText(((RPEmail) userDetails.getContactEmails().get(0)).getEmail());
            }
        }
        // With a photo path from the arguments, the bitmap is decoded at the view's size for
        // display, while the base64 string is built from the file itself. Any failure, including a
        // bad path, is printed and the form is left without the photo.
        try {
            if (imagePath != null) {
                Bitmap bitmap = RPUtility.decodeSampledBitmapFromFile(imagePath,
                        RPUtility.getImageWidth(profilePic), RPUtility.getImageHeight(profilePic));
                base64 = RPUtility.ImageToBase64String(imagePath);
                profilePic.setImageBitmap(bitmap);
                Bitmap thumbBitmap = RPUtility.getCroppedThumbnailPic(bitmap);
                if (thumbBitmap != null) {
                    thumbBase64 = RPUtility.drawableToBase64String(thumbBitmap);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Shows the verified phone number stored earlier in the registration flow.
        String formattedNumber = RPUtility.getValue(getContext(), "FORMATTED_VERIFIED_NUMBER");
        phoneNo.setText(formattedNumber);

        ((RPRegistrationActivity) getActivity()).clearToolBarTitle();
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap,
                                                Object tag) {
        RPUtility.CCDisplayLog("onImageDownloadCompleteCallback");
        try {
            // Counts down on each callback.
            imageCallback--;
            if (bitmap != null) {
                int width = bitmap.getWidth();
                // A square image is cropped to its top 57%. For example, 400x400 has
                // sixFourTenthOfImage = round(0.57 × 400) = 228, giving a 400x228 bitmap.
                // Non-square images are kept as they are.
                int sixFourTenthOfImage = Math.round(.57f * width);
                int height = bitmap.getHeight();
                int imageWidth = bitmap.getWidth();
                Bitmap finalBitmap = bitmap;
                if (height == imageWidth) {
                    finalBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), sixFourTenthOfImage);
                }
                imageDownloadPB.setVisibility(View.GONE);
                profilePic.setImageBitmap(finalBitmap);

                // The full and thumbnail base64 strings come from the cropped bitmap, not the
                // original download.
                base64 = RPUtility.drawableToBase64String(finalBitmap);

                Bitmap thumbBitmap = RPUtility.getCroppedThumbnailPic(finalBitmap);
                if (thumbBitmap != null) {
                    thumbBase64 = RPUtility.drawableToBase64String(thumbBitmap);
                }

                // Set only during Google sign-in with a photo. The model gets the encoded images
                // and is handed to the activity, so the check below picks it up.
                if (rpGoogleUserInfoModel != null) {
                    rpGoogleUserInfoModel.setBase64(base64);
                    rpGoogleUserInfoModel.setThumbBase64(thumbBase64);
                    ((RPRegistrationActivity) getActivity()).setGoogleUserInfoModel(rpGoogleUserInfoModel);
                }

                // When the activity holds a Google model, it is copied into the form and then
                // cleared so it is used once, and the form is submitted if valid. Otherwise, for
                // example after the userDetails picture download, the LinkedIn prompt is shown
                // unless it was dismissed.
                if ((getActivity() != null
                        && ((RPRegistrationActivity) getActivity()).getGoogleUserInfoModel() != null)) {
                    rl_linkedInView.setVisibility(View.GONE);
                    dismissedLinkedIn = true;
                    firstName.setText(((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getFirstname());
                    lastName.setText(((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getLastname());
                    email.setText(((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getEmailId());
                    imagePath = ((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getBase64();
                    thumbBase64 = ((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getThumbBase64();
                    ((RPRegistrationActivity) getActivity())
                            .setGoogleUserInfoModel(null);
                    if (isValid()) {
                        savePicturesForUpload();
                        registerUser(false);
                    }
                } else if (!dismissedLinkedIn) {
                    rl_linkedInView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isAppActive = true;
        RPUtility.CCDisplayLog("RPRippleCardDesignFragment onResume");
        try {
            // LinkedIn data left in the activity is copied into the form and cleared with
            // setLinkedInUserInfo(null), so a later resume does not submit it again.
            if ((getActivity() != null
                    && ((RPRegistrationActivity) getActivity())
                    .getLinkedInUserInfo() != null)) {
                rl_linkedInView.setVisibility(View.GONE);

                imageDownloadPB.setVisibility(View.GONE);
                firstName.setText(((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getFirstName());
                lastName.setText(((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getLastName());
                company.setText(((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getCompany());
                myJob.setText(((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getJob());
                email.setText(((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getEmailId());
                portfolio = ((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getProfileURL();
                imagePath = ((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getBase64();
                thumbBase64 = ((RPRegistrationActivity) getActivity())
                        .getLinkedInUserInfo().getThumbBase64();
                ((RPRegistrationActivity) getActivity())
                        .setLinkedInUserInfo(null);
                // Auto-submits as soon as the LinkedIn data passes validation. If it fails,
                // isValid shows the alert and the user finishes by hand.
                if (isValid()) {
                    savePicturesForUpload();
                    registerUser(false);
                }
            } else if (!dismissedLinkedIn) {
                rl_linkedInView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Completes the navigation that the type 3 or type 7 reply deferred because the fragment
        // was paused at the time.
        if (canLogin) {
            if (getActivity() != null) {
                ((RPRegistrationActivity) getActivity()).callActivity(RPTabActivity.class);
                RPUtility.saveValue(getContext(), "VERIFIED_NUMBER", "");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isAppActive = false;
        // Stops the activity's automatic management and disconnects while the fragment is in the
        // background. gso and the client are kept, so onClick does not build them again.
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_container:
                RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
                break;

            case R.id.ib_profile_pic:
                // Without camera permission, the dialog waits for onRequestPermissionsResult to
                // see the grant. A denial shows nothing.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    showImagePicDialog(DIALOG_TYPE_PROFILE, getString(R.string.profile_pic));
                }
                break;

            case R.id.rl_image_container:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    showImagePicDialog(DIALOG_TYPE_PROFILE, getString(R.string.profile_pic));
                }
                break;

            case R.id.bt_linkedIn:

                ((RPRegistrationActivity) getActivity()).addLinkedInFragment(keyString, hashKey);
                break;

            case R.id.rl_google:
                // gso and the client are built together on the first Google tap only. They are
                // tied to the activity through enableAutoManage, with this fragment as the failure
                // listener.
                if ((gso == null) && (mGoogleApiClient == null)) {
                    // Configure sign-in to request the user's ID, email address, and basic
                    // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                    gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();

                    // Build a GoogleApiClient with access to the Google Sign-In API and the
                    // options specified by gso.
                    mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                            .enableAutoManage(getActivity() /* FragmentActivity */, this /* OnConnectionFailedListener */)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                }
                // The sign-in intent is started from the activity with RC_SIGN_IN, and
                // onActivityResult handles replies carrying that code.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);

                break;

            // Same sign-in flow as rl_google, reached from the dialog version of the button.
            case R.id.rl_google_dialog:
                if ((gso == null) && (mGoogleApiClient == null)) {
                    // Configure sign-in to request the user's ID, email address, and basic
                    // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                    gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();

                    // Build a GoogleApiClient with access to the Google Sign-In API and the
                    // options specified by gso.
                    mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                            .enableAutoManage(getActivity() /* FragmentActivity */, this /* OnConnectionFailedListener */)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                }
                Intent signInIntent2 = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                getActivity().startActivityForResult(signInIntent2, RC_SIGN_IN);
                break;

            case R.id.rl_linkedIn_dialog:
                ((RPRegistrationActivity) getActivity()).addLinkedInFragment(keyString, hashKey);
                break;

            // This path saves the pictures, which also shows the progress dialog, before
            // registering. next() registers without that step.
            case R.id.tv_create_card:
                if (isValid()) {
                    savePicturesForUpload();
                    registerUser(false);
                }
                break;

            // Hides the LinkedIn prompt for the rest of this fragment's life by setting
            // dismissedLinkedIn.
            case R.id.tv_dismiss_linkedin_view:
                rl_linkedInView.setVisibility(View.GONE);
                dismissedLinkedIn = true;
                break;
        }
    }

    private void savePicturesForUpload() {
        try {
            // The dialog stays up until a reply, an offline check or an error path dismisses it.
            showProgressDialog(getString(R.string.registering), false);
            Bitmap bitmap = RPUtility.decodeSampledBitmapFromFile(imagePath,
                    RPUtility.getImageWidth(profilePic), RPUtility.getImageHeight(profilePic));
            // The millisecond suffix keeps the names unique per attempt. For example, first name
            // "Ann" at millis 123456 gives ann_123456.jpg and ann_123456_th.jpg.
            String randomSuffix = Calendar.getInstance().getTimeInMillis() + "";
            String name = firstName.getText().toString().toLowerCase();
            fileName = name + "_" + randomSuffix + ".jpg";
            thumbnailFileName = name + "_" + randomSuffix + "_" + "th.jpg";
            Bitmap thumbBitmap = RPUtility.getCroppedThumbnailPic(bitmap);
            String profilePicPath = saveBitmap(bitmap, fileName);
            String thumbnailPath = saveBitmap(thumbBitmap, thumbnailFileName);
            // saveBitmap returns null on a failed write, and that null is stored under the key as
            // it is.
            RPUtility.saveValue(getContext(), "profile_pic_to_upload", profilePicPath);
            RPUtility.saveValue(getContext(), "thumbnail_pic_to_upload", thumbnailPath);
        } catch (Throwable e) {
            e.printStackTrace();
            progressBar.dismiss();
        }
    }

    // Returns the saved file's path, or null if writing failed.
    private String saveBitmap(Bitmap bitmap, String fileName) {
        FileOutputStream fos = null;
        String path = null;
        try {
            // Writes into the app's external cache directory and replaces any file with the same
            // name.
            File file = new File(getActivity().getExternalCacheDir(), fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Compresses at JPEG quality 100 into memory, then writes the bytes in one call. path
            // is set only after that write succeeds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            fos = new FileOutputStream(file);
            fos.write(bitmapData);
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // permissions and grantResults are parallel arrays. The dialog opens for a granted camera
        // permission whatever the request code.
        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            String permission = permissions[i];

            if (Manifest.permission.CAMERA.equals(permission)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    showImagePicDialog(DIALOG_TYPE_PROFILE, getString(R.string.profile_pic));
                }
            }
        }
    }

    private void registerUser(boolean isLinkedInLogin) {
        // When offline, the progress dialog is dismissed and the application shows its connection
        // error with this fragment as the dismiss listener.
        if (application.isOnline()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("company", company.getText().toString());
                jsonObject.put("firstName", firstName.getText().toString());
                jsonObject.put("lastName", lastName.getText().toString());
                jsonObject.put("myJob", myJob.getText().toString());
                jsonObject.put("status", status);
                jsonObject.put("skills", skills);
                jsonObject.put("portfolioLink", portfolio);
                jsonObject.put("password", keyString);
                jsonObject.put("userName", hashKey);

                // The body always has exactly one email, labelled "Primary", with its text
                // trimmed.
                JSONArray emailIds = new JSONArray();
                JSONObject emailObject = new JSONObject();
                emailObject.put("label", "Primary");
                emailObject.put("emailId", email.getText().toString().trim());
                emailIds.put(emailObject);

                jsonObject.put("emailIds", emailIds);

                // Starts Mixpanel's timer for "Registration Successful". The duration is attached
                // when an event with that name is tracked later.
                getMixPanelTracker().timeEvent("Registration Successful");

                // Type 2 is the tag onAPIResponse switches on for the registration reply.
                VolleyHelper.getInstance(getActivity()).registerUser(
                        2, jsonObject, RPRippleCardDesignFragment.this);
            } catch (JSONException e) {
                // A JSON build failure dismisses the dialog and tracks "Registration Unsuccessful"
                // with hashKey as identifier.
                e.printStackTrace();
                dismissProgressDialog();
                try {
                    JSONObject props = new JSONObject();
                    props.put("identifier", hashKey);
                    getMixPanelTracker().track("Registration Unsuccessful", props);
                } catch (JSONException e1) {
                    e.printStackTrace();
                }
            }

        } else {
            dismissProgressDialog();
            application.displayInternetConnectionError(getActivity(),
                    RPRippleCardDesignFragment.this);
        }
    }

    private void showImagePicDialog(int dialogType, String title) {
        // The type is recorded before the dialog opens, because onActivityResult reads it after
        // the picker returns.
        dialogSelectedType = dialogType;
        // Passing this fragment as listener routes the dialog's dismissal, and the chosen button,
        // to onDismiss.
        application.setupThreeButtonDialog(getActivity(),
                title, getString(R.string.take_photo),
                getString(R.string.choose_from_gallery),
                getString(R.string.cancel),
                dialogType,
                RPRippleCardDesignFragment.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RPUtility.CCDisplayLog("RPRippleCardDesignFragment onActivityResult");
        // Request code 10 is the one onDismiss uses to start the image activity. Other codes are
        // ignored here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    if (data != null) {
                        // Detaches the downloader so a pending profile or sign-in download cannot
                        // replace the photo picked now.
                        removeImageDownloadCompleteListener();
                        imageDownloadPB.setVisibility(View.GONE);
                        // The picker returns the image path under this extra key. The path becomes
                        // the photo later saved for upload.
                        imagePath = data.getStringExtra("upload_image_path_intent_key");
                        Bitmap bitmap = RPUtility.decodeSampledBitmapFromFile(imagePath,
                                RPUtility.getImageWidth(profilePic), RPUtility.getImageHeight(profilePic));
                        if (dialogSelectedType == DIALOG_TYPE_PROFILE) {
                            profilePic.setImageBitmap(bitmap);
                        } else {
                            scanCard();
                        }
                    }
                    break;
            }
        }
        // Checked regardless of resultCode, because the sign-in result carries its own success
        // status, which handleGoogleSignInResult tests.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            rpGoogleUserInfoModel = new RPGoogleUserInfoModel();
            GoogleSignInAccount acct = result.getSignInAccount();
            String personName = acct.getDisplayName();

            // The name is split at the last space. For example, "Mary Ann Lee" gives first "Mary
            // Ann" and last "Lee", while a single word becomes the first name and leaves the last
            // name unset.
            if (personName.contains(" ")) {
                rpGoogleUserInfoModel.setFirstname(
                        personName.substring(0, personName.lastIndexOf(" ")));
                rpGoogleUserInfoModel.setLastname(
                        personName.substring(personName.lastIndexOf(" ") + 1));
            } else {
                rpGoogleUserInfoModel.setFirstname(personName);
            }
            rpGoogleUserInfoModel.setEmailId(acct.getEmail());
            // With a non-blank photo URL, the flow continues in onImageDownloadCompleteCallback
            // once the image arrives.
            if ((acct.getPhotoUrl() != null)
                    && (!acct.getPhotoUrl().toString().trim().equals(""))) {
                String profile_pic = acct.getPhotoUrl().toString();
                imageDownloadPB.setVisibility(View.VISIBLE);
                Map<String, String> header = new HashMap<String, String>();
                imageDownloader.downloadImage(profile_pic,
                        header, null, true);
            } else {
                ((RPRegistrationActivity) getActivity())
                        .setGoogleUserInfoModel(rpGoogleUserInfoModel);
                if ((getActivity() != null
                        && ((RPRegistrationActivity) getActivity())
                        .getGoogleUserInfoModel() != null)) {
                    rl_linkedInView.setVisibility(View.GONE);
                    dismissedLinkedIn = true;
                    firstName.setText(((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getFirstname());
                    lastName.setText(((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getLastname());
                    email.setText(((RPRegistrationActivity) getActivity())
                            .getGoogleUserInfoModel().getEmailId());
                    ((RPRegistrationActivity) getActivity())
                            .setGoogleUserInfoModel(null);
                    // This path registers without savePicturesForUpload, so the dialog is not
                    // shown and no upload paths are recorded.
                    if (isValid()) {
                        registerUser(false);
                    }
                } else if (!dismissedLinkedIn) {
                    rl_linkedInView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void scanCard() {
        if (application.isOnline()) {
            // The fragment's dialog is shown only when the application reports none already
            // showing, which avoids two spinners.
            if (!application.isProgressDialog()) {
                showProgressDialog(getString(R.string.processing), false);
            }
            // The task gets the image path, the output file name and the application context. It
            // reports back through onScanCompletedCallback.
            new ScanCardAsyncProcess(RPRippleCardDesignFragment.this).execute(imagePath, outputPath,
                    getActivity().getApplicationContext());
        } else {
            application.displayInternetConnectionError(getActivity(),
                    RPRippleCardDesignFragment.this);
        }
    }

    @Override
    public void onAPIResponse(boolean result, String response, int statusCode,
                              int apiType) {
        RPUtility.CCDisplayLog("Response received for API: " + apiType);
        // A failed call, whatever its type, dismisses the dialog and shows the registration-failed
        // toast.
        if (result) {
            switch (apiType) {
                case 2:
                    try {
                        JSONObject json = new JSONObject(response);
                        // A missing "hasError" reads as false, so the reply counts as a success.
                        boolean error = json.optBoolean("hasError");
                        if (!error) {
                            // Credentials are saved before logging in, so they persist even if the
                            // login step fails.
                            RPUtility.saveKeyString(getActivity().getApplicationContext(),
                                    keyString);
                            RPUtility.saveHashValue(getActivity().getApplicationContext(), hashKey);

                            // "model" must exist, otherwise getJSONObject throws and the catch
                            // reports a failure. A missing "rippleUser" keeps the previous
                            // userDetails.
                            JSONObject obj = json.getJSONObject("model");
                            if (obj.has("rippleUser")) {
                                JSONObject ripple = obj.getJSONObject("rippleUser");
                                if (ripple != null) {
                                    userDetails = new RPRippleUser(ripple);
                                }
                            }
                            if (RPRegistrationActivity.isNewUser) {
                                GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card",
                                        "creation", "New User Registered");
                            }
                            // Registration is followed at once by a login with the same
                            // credentials, and its reply arrives as type 3.
                            callUserLoginAPI(hashKey, keyString);
                        } else {
                            dismissProgressDialog();
                            RPUtility.showAlertDialog(getContext(), getString(R.string.registration_failed_error));

                            JSONObject props = new JSONObject();
                            props.put("identifier", hashKey);
                            getMixPanelTracker().track("Registration Unsuccessful", props);
                        }

                    } catch (Exception e) {
                        dismissProgressDialog();
                        RPUtility.showAlertDialog(getContext(), getString(R.string.registration_failed_error));
                        try {
                            JSONObject props = new JSONObject();
                            props.put("identifier", hashKey);
                            getMixPanelTracker().track("Registration Unsuccessful", props);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Any status except 400 is treated as a token reply. optString yields ""
                        // for a missing tokenType or value.
                        if (statusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                            tokenType = jsonObject.optString("tokenType");
                            tokenValue = jsonObject.optString("value");

                            databaseHelper = RPDatabaseHelper
                                    .getInstance(getActivity().getApplicationContext());
                            // Stores the user from the registration reply, or the argument user if
                            // that reply had none.
                            databaseHelper.addUser(userDetails);
                            RPUtility
                                    .saveToken(getActivity().getApplicationContext(), tokenType,
                                            tokenValue);
                            dismissProgressDialog();
                            RPUtility.clearNotificationCount(getActivity().getApplicationContext());
                            // Set before the active check, so a paused fragment still navigates in
                            // onResume.
                            canLogin = true;
                            if (isAppActive) {
                                RPUtility.setRegDemoShown(getActivity().getApplicationContext());
                                ((RPRegistrationActivity) getActivity()).callActivity(RPTabActivity.class);
                                RPUtility.saveValue(getContext(), "VERIFIED_NUMBER", "");
                            }
                        } else {
                            connectivityError();
                        }
                    } catch (Exception e) {
                        dismissProgressDialog();
                        try {
                            JSONObject props = new JSONObject();
                            props.put("identifier", hashKey);
                            getMixPanelTracker().track("Registration Unsuccessful", props);
                        } catch (JSONException e1) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 7:
                    try {
                        JSONObject json = new JSONObject(response);
                        // Works like the type 3 success path but uses the static token already
                        // saved, and shows the server "message" when hasError is true.
                        boolean error = json.optBoolean("hasError");
                        String message = json.optString("message");
                        if (!error) {
                            JSONObject obj = json.getJSONObject("model");
                            if (obj.has("rippleUser")) {
                                JSONObject ripple = obj.getJSONObject("rippleUser");
                                if (ripple != null) {
                                    userDetails = new RPRippleUser(ripple);
                                }
                            }
                            databaseHelper = RPDatabaseHelper
                                    .getInstance(getActivity().getApplicationContext());
                            databaseHelper.addUser(userDetails);
                            RPUtility.saveToken(getActivity().getApplicationContext(), tokenType, tokenValue);
                            dismissProgressDialog();
                            RPUtility.clearNotificationCount(getActivity().getApplicationContext());
                            canLogin = true;

                            if (isAppActive) {
                                JSONObject props = new JSONObject();
                                props.put("identifier", hashKey);
                                getMixPanelTracker().track("Registration Successful", props);
                                RPUtility.setRegDemoShown(getActivity().getApplicationContext());
                                ((RPRegistrationActivity) getActivity()).callActivity(RPTabActivity.class);
                                RPUtility.saveValue(getContext(), "VERIFIED_NUMBER", "");
                            }
                        } else {
                            serverError(message);
                        }
                    } catch (Exception e) {
                        dismissProgressDialog();
                    }
                // Case 7 runs on into default, which only breaks.
                default:
                    break;
            }
        } else {
            dismissProgressDialog();
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(),
                    application.getString(R.string.registration_failed_error));
        }
    }

    private void callUserLoginAPI(String hash, String key) {
        if (application.isOnline()) {

            // Form fields for an OAuth password grant: username and password are the hash and key
            // strings, plus the client credentials and grant_type "password".
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            BasicNameValuePair nameValuePair = new BasicNameValuePair("username",
                    hash);
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("password", key);
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("client_id", "YOUR_CLIENT_ID");
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("client_secret",
                    "YOUR_CLIENT_SECRET");
            nameValuePairs.add(nameValuePair);
            nameValuePair = new BasicNameValuePair("grant_type", "password");
            nameValuePairs.add(nameValuePair);
            // Type 3 is the tag onAPIResponse uses for this login reply.
            VolleyHelper.getInstance(getActivity().getApplicationContext()).login(
                    3, nameValuePairs, RPRippleCardDesignFragment.this);
        } else {
            dismissProgressDialog();
            application.displayInternetConnectionError(getActivity(), RPRippleCardDesignFragment.this);
        }
    }

    private void connectivityError() {
        // Dismisses the application-level dialog, not this fragment's, then shows a retry toast.
        application.dismissProgressDialog();
        RPUtility.DisplayRippleToastMessage(
                getActivity().getApplicationContext(),
                application.getString(R.string.connectivity_error_try_again_later));
    }

    /**
     * Shows the server's own message as a toast after dismissing the application-level dialog.
     */
    private void serverError(String message) {
        application.dismissProgressDialog();
        RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), message);
    }

    @Override
    public void onScanCompletedCallback(Boolean result) {
        // Both dialogs are dismissed because scanCard may have shown either one.
        application.dismissProgressDialog();
        dismissProgressDialog();
        userCard = new RPUserCard();
        if (result) {
            try {
                FileInputStream fis = getActivity().openFileInput(outputPath);
                RPHandleXML parser = new RPHandleXML();

                try {
                    Document document = parser.getDocument(fis);
                    // Goes through every "field" element. A "Name" field sets first and last name
                    // to the same full value, so "Jane Doe" fills both boxes, and a later field of
                    // the same type overwrites the earlier one.
                    NodeList nodeList = document.getElementsByTagName(NODE_FIELD);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element e = (Element) nodeList.item(i);
                        String value = e.getAttribute(ATTR_TYPE);

                        if (value.equals(ATTR_NAME)) {
                            userCard.setFirstName(parser.getValue(e, NODE_VALUE));
                            userCard.setLastName(parser.getValue(e, NODE_VALUE));
                        } else if (value.equals(ATTR_COMPANY)) {
                            userCard.setCompany(parser.getValue(e, NODE_VALUE));
                        } else if (value.equals(ATTR_JOB)) {
                            userCard.setJob(parser.getValue(e, NODE_VALUE));
                        }
                    }
                } catch (Exception ex) {
                    RPUtility.CCDisplayLog("Error: " + ex.toString());
                } finally {
                    // The input stream is closed whether parsing succeeded or not.
                    fis.close();
                }
                firstName.setText(userCard.getFirstName());
                lastName.setText(userCard.getLastName());
                company.setText(userCard.getCompany());
                myJob.setText(userCard.getJob());
                // The card is only a holder for copying into the form and is dropped afterwards.
                userCard = null;
            } catch (Exception e) {
                RPUtility.CCDisplayLog("Error: " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the downloader so a pending download cannot call back into the destroyed
        // fragment.
        removeImageDownloadCompleteListener();
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
        ((RPRegistrationActivity) getActivity()).setLinkedInUserInfo(null);
        ((RPRegistrationActivity) getActivity()).setGoogleUserInfoModel(null);
    }

    private void removeImageDownloadCompleteListener() {
        // Safe to call more than once, because the downloader is set to null after the first call.
        if (null != imageDownloader) {
            imageDownloader.removeDownloadCompleteListener();
            imageDownloader = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Button type 1 starts the image activity with extra 1, type 2 with extra 0, and both use
        // request code 10. Any other button just closes the dialog.
        application.dismissProgressDialog();
        if (dialog instanceof RPThreeButtonDialog) {
            RPThreeButtonDialog threeButtonDialog = (RPThreeButtonDialog) dialog;
            if (threeButtonDialog.getButtonActionType() == 1) {
                Intent intent = new Intent(getActivity(), RPUploadImageActivityCopy.class);
                intent.putExtra("rpupload_image_request_code", 1);
                getActivity().startActivityForResult(intent, 10);

            } else if (threeButtonDialog.getButtonActionType() == 2) {
                Intent intent = new Intent(getActivity(), RPUploadImageActivityCopy.class);
                intent.putExtra("rpupload_image_request_code", 0);
                getActivity().startActivityForResult(intent, 10);
            }
        } else if (dialog instanceof RPSquareSingleButtonDialog) {
            application.dismissProgressDialog();
        }
    }

    public void showSecondScreen(boolean showSecondScreen) {
        // Hides the first layout and the LinkedIn button for the second screen, and shows them
        // again otherwise.
        if (showSecondScreen) {
            GoogleAnalyticsHelper.trackScreens(getActivity(), "Registration screen 2");
            llFirstLayout.setVisibility(View.GONE);
            btLinkedIn.setVisibility(View.GONE);
        } else {
            llFirstLayout.setVisibility(View.VISIBLE);
            btLinkedIn.setVisibility(View.VISIBLE);
        }
    }

    public boolean validateEmail(String email) {
        // Requires the whole trimmed string to match the pattern compiled in onCreate.
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void next() {
        String _job = myJob.getText().toString().trim();
        String _firstName = firstName.getText().toString().trim();
        String _lastName = lastName.getText().toString().trim();
        String _company = company.getText().toString().trim();
        String _email = email.getText().toString().trim();

        // Only the first failing check shows an alert. Text is trimmed, so a field holding only
        // spaces counts as empty.
        if ("".equals(_firstName)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_first_name));
        } else if ("".equals(_lastName)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_last_name));
        } else if ("".equals(_job)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_job));
        } else if ("".equals(_company)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_company_name));
        } else if ("".equals(_email)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_email_id));
        } else if (!validateEmail(_email)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_valid_email_id));
        } else {
            if ((imagePath == null) || (imagePath.isEmpty())) {
                RPUtility.showAlertDialog(getActivity(), getString(R.string.select_a_pic));
            } else {
                registerUser(false);
            }
        }
    }

    @Override
    public void previous() {
        // Going back is delegated to the host activity's back handling.
        getActivity().onBackPressed();
    }

    private void showProgressDialog(String message, boolean isCancelable) {
        // The spinner style shows no progress bar, so the progress and max values do not show.
        // Only the message and cancel flag matter.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private MixpanelAPI getMixPanelTracker() {
        // The host must be RPRegistrationActivity, otherwise this cast throws a
        // ClassCastException.
        return ((RPRegistrationActivity) getActivity()).getMixpanel();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void signOut() {
        // The sign-out result is received but not acted on.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    public boolean isValid() {
        // Returns true only when all five trimmed fields are filled, the email matches, and
        // imagePath is non-empty. For example, an email "a@b" fails with the valid-email alert.
        boolean isValid = false;
        String _job = myJob.getText().toString().trim();
        String _firstName = firstName.getText().toString().trim();
        String _lastName = lastName.getText().toString().trim();
        String _company = company.getText().toString().trim();
        String _email = email.getText().toString().trim();

        if ("".equals(_firstName)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_first_name));
        } else if ("".equals(_lastName)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_last_name));
        } else if ("".equals(_job)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_job));
        } else if ("".equals(_company)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_company_name));
        } else if ("".equals(_email)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_email_id));
        } else if (!validateEmail(_email)) {
            RPUtility.showAlertDialog(getActivity(), getString(R.string.enter_valid_email_id));
        } else {
            if ((imagePath == null) || (imagePath.isEmpty())) {
                RPUtility.showAlertDialog(getActivity(), getString(R.string.select_a_pic));
            } else {
                isValid = true;
            }
        }
        return isValid;
    }
}
