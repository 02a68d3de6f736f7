/*
 * Verifies the SMS one-time code for the phone number chosen earlier in RPRegistrationActivity,
 * then either registers and logs in the returned user or hands over to the activity's
 * register-user screen. Each server call goes through VolleyHelper with this fragment as observer,
 * and onAPIResponse tells the replies apart by request id: 1 verify code, 2 register, 3 login, 4
 * resend SMS. A successful verify (1) stores keyString and, when the reply carries a rippleUser,
 * leads to register (2). A successful register leads to login (3), which saves the token and opens
 * RPTabActivity. hashKey starts from the HASH_STRING argument, is replaced by each successful
 * resend, and is sent with the code and as the registration userName.
 */
package com.belrinia.registrationfragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPRegistrationActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPCountry;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPSquareSingleButtonDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class will hold the Code of OTP Verification Fragment
 */
public class RPOTPVerificationFragment extends Fragment implements RPRegistrationFragment, APIObserver, DialogInterface.OnDismissListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    /**
     * Dialog type codes compared in onDismiss against RPSquareSingleButtonDialog.getDialogType():
     * 2 pops the back stack, while 3 and 4 dismiss the progress dialog.
     */
    private static final int DIALOG_TYPE_OTP_VERIFY_ERROR = 2;
    private static final int DIALOG_TYPE_ENTER_OTP = 3;
    private static final int DIALOG_TYPE_OTP_SENT = 4;
    /**
     * Holds only the most recently shown progress dialog; dismissProgressDialog dismisses this
     * one, so showProgressDialog must have set it before any reply arrives.
     */
    private ProgressDialog progressBar;
    private EditText et_OtpCode;
    private TextView tvOTPCode;
    private TextView tvEnterOtp;
    private SharedPreferences sharedPreferences;
    /**
     * Token type and value taken from the login reply (id 3) and saved through
     * RPUtility.saveToken.
     */
    private String tokenValue;
    private String tokenType;
    private View resendSmsView;
    private View changeNumberView;
    private RPApplication application = null;
    /**
     * Hash for this verification: read from HASH_STRING, replaced by a successful resend reply,
     * and sent with the code, as the registration userName and as the login username.
     */
    private String hashKey = null;
    /**
     * Set from the verify reply's model.keyString; it is sent as the password for both
     * registration and login.
     */
    private String keyString;
    /**
     * Number in international format, shown in the prompt and saved as FORMATTED_VERIFIED_NUMBER
     * after a successful verify.
     */
    private String formattedNumber;
    /**
     * Country and number are read from the activity in onCreateView; the resend link reuses them.
     */
    private RPCountry selectedCountry;
    private String verifyPhoneNumber;
    /**
     * User from the verify or register reply; whether it is set after verification decides between
     * registering here and handing off to the register-user fragment.
     */
    private RPRippleUser rpRippleUser;

    private RelativeLayout rl_progressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.i("Ripple", getClass().getName() + " onCreate savedInstanceState");
        }
        // Kept so that each request can first check isOnline() and use the application's dialog
        // helpers.
        application = (RPApplication) getActivity().getApplication();
        GoogleAnalyticsHelper.trackScreens(getActivity(), "OTP verification screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rp_otpverification, null);
        et_OtpCode = (EditText) view.findViewById(R.id.et_OTPCode);
        tvOTPCode = (TextView) view.findViewById(R.id.tv_OTPCode);
        tvEnterOtp = (TextView) view.findViewById(R.id.tv_enter_otp);
        resendSmsView = view.findViewById(R.id.resend_sms_view);
        changeNumberView = view.findViewById(R.id.change_number_view);
        rl_progressBar = (RelativeLayout) view.findViewById(R.id.rl_progress_bar);
        Bundle bundle = getArguments();
        // Without HASH_STRING the hash stays null until a resend reply supplies one.
        if (bundle != null && bundle.containsKey("HASH_STRING")) {
            hashKey = bundle.getString("HASH_STRING");
        }
        if (bundle != null && bundle.containsKey("MESSAGE")) {
            bundle.getString("MESSAGE");
        }
        String customisedEnterOTPString;
        selectedCountry = ((RPRegistrationActivity) getActivity()).getSelectedRpCountry();
        verifyPhoneNumber = ((RPRegistrationActivity) getActivity()).getPhoneNo();
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        // The country phone code and the stored number must be plain digit strings, or
        // parseInt/parseLong throws and the view is not created. libphonenumber's INTERNATIONAL
        // format starts with '+' and the code, so code 44 gives a string beginning '+44 '.
        phoneNumber.setCountryCode(Integer.parseInt(selectedCountry.getPhoneCode()));
        phoneNumber.setNationalNumber(Long.parseLong(verifyPhoneNumber));
        formattedNumber = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        // Without the RECEIVE_SMS permission the progress area is hidden and the prompt asks for
        // manual entry; with it the progress area is shown. Either prompt has its '$1' placeholder
        // replaced by the formatted number.
        if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)) {
            rl_progressBar.setVisibility(View.INVISIBLE);
            customisedEnterOTPString = getResources().getString(R.string.enter_the_otp_code_manually).replace("$1", formattedNumber);
        } else {
            rl_progressBar.setVisibility(View.VISIBLE);
            customisedEnterOTPString = getResources().getString(R.string.enter_the_otp_code).replace("$1", formattedNumber);
        }
        tvOTPCode.setText(customisedEnterOTPString);
        et_OtpCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Verification starts only when the text is exactly six characters. Typing the
                // sixth digit of '123456' triggers it, but five characters or a seven-character
                // paste do not, and clearing the field after a rejected code (length 0) does not
                // trigger it again.
                final String otp = s.toString();
                if (s.length() == 6) {
                    // Posting defers the request until this text-change callback has returned, so
                    // the network call and its dialog are not started from inside the EditText's
                    // own update.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            verifyOTPCode(otp.toString());
                        }
                    });
                }
            }
        });
        resendSmsView.setOnClickListener(this);
        changeNumberView.setOnClickListener(this);
        // Tapping either background area hides the soft keyboard through onClick.
        view.findViewById(R.id.linearLayout).setOnClickListener(this);
        view.findViewById(R.id.rl_enter_otp_phone_root_view).setOnClickListener(this);
        return view;
    }

    /**
     * No forward action here: the flow moves on only from onAPIResponse.
     */
    @Override
    public void next() {

    }

    @Override
    public void previous() {
        // Backward navigation is left to the activity's back handling, the same as with the
        // change-number link.
        getActivity().onBackPressed();
    }

    /**
     * Sends the typed code with hashKey as request id 1 and shows a non-cancelable 'verifying'
     * dialog; onAPIResponse case 1 handles the reply. When offline, only an alert is shown and no
     * request is made.
     */
    public void verifyOTPCode(String OtpCode) {
        if (application.isOnline()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("otpCode", OtpCode);
                jsonObject.put("hash", hashKey);
                showProgressDialog(application.getString(R.string.verifying), false);
                VolleyHelper.getInstance(getActivity()).verifyOTPCode(1, jsonObject, this);
                RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());

            } catch (JSONException e) {
                // A JSONException can only happen here before the dialog is shown and the request
                // is sent, so nothing is left pending.
                e.printStackTrace();
            }
        } else {
            showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
        }
    }

    /**
     * This method will send the registered user data to the server
     */
    private void registerUser() {
        // Builds the body from rpRippleUser, so it must run only after a verify reply has set that
        // user; the reply returns as request id 2.
        if (application.isOnline()) {
            // A new dialog is shown only when the application reports that none is showing.
            if (!application.isProgressDialog()) {
                showProgressDialog(getString(R.string.registering), false);
            }
            JSONObject jsonObject = new JSONObject();
            try {
                // The org.json library leaves out a key whose value is put as null, so missing
                // profile fields are absent from the body.
                jsonObject.put("company", rpRippleUser.getCompany());
                jsonObject.put("firstName", rpRippleUser.getFirstName());
                jsonObject.put("lastName", rpRippleUser.getLastName());
                jsonObject.put("myJob", rpRippleUser.getJob());
                jsonObject.put("profilePictureURL", rpRippleUser.getProfilePicUrl());
                jsonObject.put("thumbnailUrl", rpRippleUser.getThumbnail());
                if (rpRippleUser.getStatus() != null) {
                    jsonObject.put("status", rpRippleUser.getStatus());
                }
                if (rpRippleUser.getPortfolioLink() != null) {
                    jsonObject.put("portfolioLink", rpRippleUser.getPortfolioLink());
                }
                // The verify reply's keyString and the hash serve as the account's password and
                // userName.
                jsonObject.put("password", keyString);
                jsonObject.put("userName", hashKey);
                // Only the first contact email is sent, labelled 'Primary'; a null or empty list
                // leaves out emailIds entirely.
                if (rpRippleUser.getContactEmails() != null && rpRippleUser.getContactEmails().size() > 0) {
                    JSONArray emailIds = new JSONArray();
                    JSONObject emailObject = new JSONObject();
                    emailObject.put("label", "Primary");
                    emailObject.put("emailId", ((RPEmail) rpRippleUser.getContactEmails().get(0)).getEmail());
                    emailIds.put(emailObject);
                    jsonObject.put("emailIds", emailIds);
                }

                RPUtility.CCDisplayLog("RegisterRequest");
                VolleyHelper.getInstance(getActivity()).registerUser(2, jsonObject, this);
            } catch (JSONException e) {
                e.printStackTrace();
                application.dismissProgressDialog();
            }
        } else {
            application.displayInternetConnectionError(getActivity(), this);
        }
    }

    /**
     * This Method will call the User Login API
     */
    private void callUserLoginAPI(String hashKey, String keyString) {
        // Logs in with a password grant: username is the hash, password is the keyString, and the
        // client id and secret go alongside. The reply returns as request id 3, and no new
        // progress dialog is shown for it.
        if (application.isOnline()) {
            List<NameValuePair> nameValuePairs = new ArrayList<>();

            BasicNameValuePair basicNameValuePairName = new BasicNameValuePair("username", hashKey);
            nameValuePairs.add(basicNameValuePairName);

            BasicNameValuePair basicNameValuePairEmail = new BasicNameValuePair("password", keyString);
            nameValuePairs.add(basicNameValuePairEmail);

            BasicNameValuePair basicNameValuePairClientId = new BasicNameValuePair("client_id", "YOUR_CLIENT_ID");
            nameValuePairs.add(basicNameValuePairClientId);

            BasicNameValuePair basicNameValuePairSecret = new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET");
            nameValuePairs.add(basicNameValuePairSecret);

            BasicNameValuePair basicNameValuePairGrantType = new BasicNameValuePair("grant_type", "password");
            nameValuePairs.add(basicNameValuePairGrantType);

            VolleyHelper.getInstance(getActivity().getApplicationContext()).login(3, nameValuePairs, RPOTPVerificationFragment.this);
        } else {
            application.displayInternetConnectionError(getActivity(), this);
        }
    }

    @Override
    public void onAPIResponse(final boolean success, String response, int responsecode, int id) {
        RPUtility.CCDisplayLog("Response: " + id);
        // Every reply first dismisses the fragment's latest progress dialog, whatever its request
        // id.
        dismissProgressDialog();
        if (success) {
            switch (id) {
                case 4:

                    String message = null;
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        boolean error = jsonObject.optBoolean("hasError");
                        jsonObject.optString("message");
                        if (!error) {
                            // A resend reply supplies a new hash, which later verify calls send in
                            // place of the original argument. A missing or malformed model falls
                            // into the catch and reports the SMS as not sent.
                            final JSONObject obj = jsonObject.getJSONObject("model");
                            hashKey = obj.optString("hash");
                            message = getResources().getString(R.string.sms_sent);

                        } else {
                            message = getResources().getString(R.string.sms_not_sent);
                        }
                    } catch (Exception ex) {
                        message = getResources().getString(R.string.sms_not_sent);
                    }

                    showAlertDialog(message);
                    break;
                case 1:
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        boolean error = jsonObject.optBoolean("hasError");
                        jsonObject.optString("message");
                        if (!error) {
                            // getBoolean throws if model or isValidated is missing, and the catch
                            // below turns that into the connectivity error alert.
                            boolean isValidated = jsonObject.getJSONObject("model").getBoolean("isValidated");
                            if (isValidated) {
                                final JSONObject obj = jsonObject.getJSONObject("model");
                                keyString = obj.optString("keyString");

                                if (obj.has("rippleUser")) {
                                    final JSONObject objRippleUser = obj.getJSONObject("rippleUser");
                                    if (objRippleUser != null) {
                                        rpRippleUser = new RPRippleUser(objRippleUser);
                                        // The raw user JSON is stored under VERIFIED_USER, next to
                                        // the number, hash and keyString saved below.
                                        RPUtility.saveValue(getContext(), "VERIFIED_USER", objRippleUser.toString());
                                    }
                                }
                                // The code and the number are joined without a separator, so '44'
                                // and '2071234567' give '442071234567'.
                                String verifiedNumber = ((RPRegistrationActivity) getActivity()).getSelectedRpCountry().getPhoneCode() + ((RPRegistrationActivity) getActivity()).getPhoneNo();
                                RPUtility.saveValue(getContext(), "VERIFIED_NUMBER", verifiedNumber);
                                //Store Phone no in preference
                                RPUtility.saveValue(getContext(), "FORMATTED_VERIFIED_NUMBER", formattedNumber);
                                RPUtility.saveHashValue(getContext(), hashKey);
                                RPUtility.saveKeyString(getContext(), keyString);
                                // With a user set (by this reply or an earlier one), registration
                                // and login continue here. Otherwise the LinkedIn and Google info
                                // is cleared, and the activity opens the register-user fragment
                                // with the keyString and hash.
                                if (rpRippleUser != null) {
                                    registerUser();
                                } else {
                                    rpRippleUser = null;
                                    ((RPRegistrationActivity) getActivity()).setLinkedInUserInfo(null);
                                    ((RPRegistrationActivity) getActivity()).setGoogleUserInfoModel(null);
                                    ((RPRegistrationActivity) getActivity()).addRegisterUserFragment(keyString, hashKey, rpRippleUser, true, null);
                                }
                            } else {
                                // A rejected code clears the field, so a fresh six-digit entry
                                // triggers verification again.
                                showAlertDialog(getResources().getString(R.string.type_otp_again));
                                et_OtpCode.setText("");
                                et_OtpCode.clearFocus();

                            }
                        } else {
                            showAlertDialog(getResources().getString(R.string.otp_not_verified));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showAlertDialog(getResources().getString(R.string.connectivity_error_try_again_later));
                    }
                    break;
                case 2:


                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        boolean error = jsonObject.optBoolean("hasError");

                        if (!error) {
                            // keyString and hash are saved again, and the server's user replaces
                            // the local one, so the login step stores the registered version.
                            RPUtility.saveKeyString(getActivity().getApplicationContext(), keyString);
                            RPUtility.saveHashValue(getActivity().getApplicationContext(), hashKey);
                            final JSONObject obj = jsonObject.getJSONObject("model");
                            if (obj.has("rippleUser")) {
                                final JSONObject objRippleUser = obj.getJSONObject("rippleUser");
                                if (objRippleUser != null) {
                                    rpRippleUser = new RPRippleUser(objRippleUser);
                                }
                            }

                            // The creation event is tracked only when the activity flags the user
                            // as new.
                            if (RPRegistrationActivity.isNewUser) {
                                GoogleAnalyticsHelper.trackEvents(getActivity(), "ripple_card", "creation", "New User Registered");
                            }
                            // Login goes on with the same hash and keyString that were sent at
                            // registration.
                            callUserLoginAPI(hashKey, keyString);

                        } else {
                            // A registration failure shows only a plain alert, and the user stays
                            // on this screen.
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                            dlgAlert.setMessage("Error");
                            dlgAlert.setNegativeButton("Registration failed", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });

                            dlgAlert.show();
                        }
                    } catch (Exception ex) {
                        application.dismissProgressDialog();
                        application.displayInternetConnectionError(getActivity(), this);
                        RPUtility.CCDisplayLog("Error: " + ex);
                    }
                    break;
                case 3:
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        // Any success reply other than HTTP 400 counts as a valid token; a missing
                        // tokenType or value becomes an empty string through optString.
                        if (responsecode != 400) {

                            tokenType = jsonObject.optString("tokenType");
                            tokenValue = jsonObject.optString("value");
                            RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
                            // The user from the register reply is stored in the local database
                            // before the token is saved and the tab activity is opened.
                            databaseHelper.addUser(rpRippleUser);
                            RPUtility.saveToken(getActivity().getApplicationContext(), tokenType, tokenValue);
                            application.dismissProgressDialog();
                            RPUtility.clearNotificationCount(getActivity().getApplicationContext());
                            ((RPRegistrationActivity) getActivity()).callActivity(RPTabActivity.class);
                            // VERIFIED_NUMBER is cleared only after login has finished and the tab
                            // activity has been requested.
                            RPUtility.saveValue(getContext(), "VERIFIED_NUMBER", "");
                        } else {
                            application.dismissProgressDialog();
                            application.displayInternetConnectionError(getActivity(), this);
                        }
                    } catch (Exception e) {
                        RPUtility.showAlertDialog(getContext(), getString(R.string.something_went_wrong));
                    }
                    break;
            }
        } else {
            // A failed request of any id only shows the connectivity alert and changes no state.
            showAlertDialog(getResources().getString(R.string.connectivity_error_try_again_later));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only RPSquareSingleButtonDialog dismissals trigger a reaction; other dialogs are
        // ignored.
        if (dialog instanceof RPSquareSingleButtonDialog) {
            RPSquareSingleButtonDialog singleButtonDialog = (RPSquareSingleButtonDialog) dialog;
            if (singleButtonDialog.getDialogType() == DIALOG_TYPE_OTP_VERIFY_ERROR) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (singleButtonDialog.getDialogType() == DIALOG_TYPE_ENTER_OTP || singleButtonDialog.getDialogType() == DIALOG_TYPE_OTP_SENT) {
                dismissProgressDialog();
            }
        }
    }

    @Override
    public void onGlobalLayout() {

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Log.i("Ripple", getClass().getName() + " onViewStateRestored");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayout:
                RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
                break;
            case R.id.change_number_view:
                getActivity().onBackPressed();
                break;
            case R.id.resend_sms_view:
                // Resend reuses the number and country captured in onCreateView.
                sendNumber(verifyPhoneNumber, selectedCountry.getPhoneCode());
                break;
        }
    }

    /**
     * Requests a new SMS for the number with overWrite true as request id 4. The country code is
     * saved first, and onAPIResponse copies the reply's hash into hashKey.
     */
    private void sendNumber(String number, String phoneCode) {
        if (application.isOnline()) {
            showProgressDialog(application.getString(R.string.sending_sms), false);
            RPUtility.saveCountryCode(getActivity().getApplicationContext(), phoneCode);
            List<NameValuePair> nameValuePairs = new ArrayList<>();

            BasicNameValuePair basicNameValuePairPhoneNumber = new BasicNameValuePair("phoneNumber", number);
            nameValuePairs.add(basicNameValuePairPhoneNumber);

            BasicNameValuePair basicNameValuePairCountryCode = new BasicNameValuePair("countryCode", phoneCode);
            nameValuePairs.add(basicNameValuePairCountryCode);

            BasicNameValuePair basicNameValuePairOverWrite = new BasicNameValuePair("overWrite", String.valueOf(true));
            nameValuePairs.add(basicNameValuePairOverWrite);


            VolleyHelper.getInstance(getActivity().getApplicationContext()).sendNumber(4, nameValuePairs, RPOTPVerificationFragment.this);
            RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());

        } else {
            showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
        }
    }

    /**
     * Creates a fresh dialog on each call and overwrites progressBar, so dismissProgressDialog can
     * only close the latest one.
     */
    private void showProgressDialog(String message, boolean iscancelable) {
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(iscancelable);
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
     * Shows a cancelable message with a single OK button that just closes it.
     */
    private void showAlertDialog(String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
