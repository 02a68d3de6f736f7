/*
 * Collects a phone number and country for registration, checks it, and sends it to the server so
 * the hosting RPRegistrationActivity can move on to OTP verification. The country comes from the
 * activity, from a default based on SIM, network or device locale, or from
 * RPCountryChooserActivity under request code 9999. The Verify button, the next menu action and
 * next() run the same checks, ask for RECEIVE_SMS if needed, and then call sendNumber. sendNumber
 * either skips the server for a number already verified on the device, or posts it with an API id
 * that comes back as apiName in onAPIResponse. selectedRpCountry, hashKey and progressBar are
 * shared across these steps, and the views must be bound in initUI before any of them run.
 */
package com.belrinia.registrationfragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPCountryChooserActivity;
import com.belrinia.RPRegistrationActivity;
import com.belrinia.model.RPCountry;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.OnOTPParseListener;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPCustomEditText;
import com.belrinia.views.RPCustomTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, API, layout, list, height-change and OTP-parse listener; the layout,
 * height-change and list callbacks do nothing beyond logging.
 */
public class RPPhoneNumberFragment extends Fragment implements RPRegistrationFragment,View.OnClickListener,APIObserver, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, RPCustomEditText.RPEditTextHeightChangeListener, OnOTPParseListener {

    /**
     * Set in onCreate; supplies isOnline, string resources and the user list that is cleared on
     * entry.
     */
    private RPApplication application = null;
    /**
     * A null value means no country is known, and every validation path then stops at the
     * invalid_country_code alert before sending anything.
     */
    private RPCountry selectedRpCountry = null;
    private EditText etPhoneNumberCountry = null, etPhoneNumber = null, etPhoneCode = null;
    private TextView countryTextView,tvEnterCountryLabel = null;
    private ArrayList<RPCountry> countryCodes;
    private ArrayList<RPCountry> countries = null;
    private TextWatcher countryTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Filled from the "hash" field of the send-number response's model, and sent with the code in
     * verifyOTPCode to tie the OTP to that request.
     */
    private String hashKey = null;
    /**
     * Holds only the most recent dialog: showProgressDialog replaces the reference, so
     * dismissProgressDialog closes just the latest one.
     */
    private ProgressDialog progressBar;

    private static final int DIALOG_TYPE_OTP_CODE_SENT = 2;

    private static final int DIALOG_TYPE_RELINK = 3;
    private static final int DIALOG_TYPE_ENTER_PHONE = 4;
    private static final int DIALOG_TYPE_OTP_VERIFIED = 5;
    private static final int OTP_VERIFICATION_FAIL = 6;
    private  static  final  int DIALOG_TYPE_OTP_SENT = 7;

   @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clears the application's user list so the registration flow starts from empty, then
        // records the screen view.
        super.onCreate(savedInstanceState);
       if(savedInstanceState != null)
           Log.i("Ripple",getClass().getName()+" onCreate savedInstanceState");
        application = (RPApplication) getActivity().getApplication();
        if (null != application.getRpRippleUsersNotNull())
            application.getRpRippleUsersNotNull().clear();
        GoogleAnalyticsHelper.trackScreens(getActivity(),"Enter phone number screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The country list and selected country are read from the activity, which keeps the chosen
        // country across view rebuilds; initUI must run before setDefaultCountry, because the
        // latter writes into etPhoneCode and countryTextView.
        View rootView = inflater.inflate(R.layout.fragment_rp_phone_number,
                container, false);
        countries = ((RPRegistrationActivity) getActivity()).getCountries();
        selectedRpCountry =((RPRegistrationActivity) getActivity()).getSelectedRpCountry();
        initUI(rootView);
        if(selectedRpCountry == null)
          setDefaultCountry();
        Bundle bundle=getArguments();
        // A "PhoneNumber" argument prefills the field; it passes through the watcher in initUI, so
        // anything over 10 characters is cut to 10.
        if(bundle !=null && bundle.containsKey("PhoneNumber")){
            etPhoneNumber.setText(bundle.getString("PhoneNumber"));
        }
        ((RPRegistrationActivity) getActivity())
                .clearToolBarTitle();
        return rootView;
    }
    private ScrollView sv_scrollContainer;
    private RelativeLayout phoneNumberContainerRL;
    private Button verifyBT;
    private ProgressBar progressPB;
    /**
     * Starts with the form hidden and the spinner showing; onResume reverses this once the
     * fragment is visible.
     */
    private void initUI(View rootView) {
        rootView.findViewById(R.id.rl_enter_phone_number_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBar_enter_phone_number).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.relative_countryCodeHolder).setOnClickListener(this);
        progressPB = (ProgressBar)rootView.findViewById(R.id.progressBar_enter_phone_number);
        phoneNumberContainerRL = (RelativeLayout)rootView.findViewById(R.id.rl_enter_phone_number_container);
        rootView.findViewById(R.id.rl_enter_phone_number_container).setOnClickListener(this);
        verifyBT = (Button)rootView.findViewById(R.id.tv_verify_number);
        verifyBT.setOnClickListener(this);
        etPhoneNumberCountry = (EditText) rootView.findViewById(R.id.phone_no_edittext);
        countryTextView = (TextView)rootView.findViewById(R.id.textView_selectedCountry);
        etPhoneNumber = (EditText) rootView.findViewById(R.id.phone_no_edittext);
        etPhoneCode = (EditText) rootView.findViewById(R.id.phone_code_edittext);
        tvEnterCountryLabel = (RPCustomTextView) rootView.findViewById(R.id.textView);
        sv_scrollContainer = (ScrollView)rootView.findViewById(R.id.sv_scroll_container);
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps input at 10 characters: pasting "12345678901" (11 chars) sets "1234567890",
                // which fires this method again with length 10, so the keyboard is hidden and the
                // recursion stops.
                if (s.toString().length() > 10) {
                    etPhoneNumber.setText(s.toString().substring(0, 10));
                    etPhoneNumber.setSelection(10);
                } else if (s.toString().length() == 10) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
                }

            }
        });

        // Registers this fragment for global layout callbacks on the root view; onGlobalLayout has
        // an empty body.
        mainView =  rootView.findViewById(R.id.rl_enter_phone_root_view);
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDestroyView() {
        // Resets the country-dialog flag and drops the field references when the view is torn
        // down.
        isCountryDialogShown = false;
        etPhoneNumberCountry.setOnClickListener(null);
        etPhoneNumberCountry = null;
        etPhoneCode.addTextChangedListener(null);
        etPhoneCode = null;
        super.onDestroyView();
        Log.i("CC", "PhoneFrag onDestroyView");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The next menu action runs the same validation and sending as the Verify button.
		if (item.getItemId() == R.id.action_next) {
			verifyNumber();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order: country present, number not blank, trimmed length between 4 and 15. For
	 * example, "  123 " trims to 3 characters and gets the enter_valid_ph_number alert.
	 */
	private void verifyNumber() {
		String phoneNumber = etPhoneNumber.getText().toString();
        String phoneCode = etPhoneCode.getText().toString();
		if (selectedRpCountry == null) {
			showAlertDialog(getResources().getString(R.string.invalid_country_code));
		}else if (TextUtils.isEmpty(phoneNumber) || phoneNumber.trim().length() == 0) {
			showAlertDialog(getResources().getString(R.string.enter_your_ph_number));
		} else if (phoneNumber.trim().length() < 4 || phoneNumber.trim().length() > 15) {
			showAlertDialog(getResources().getString(R.string.enter_valid_ph_number));
		} else {
			// Without RECEIVE_SMS, the request goes out with code 1 and sending continues in
			// onRequestPermissionsResult; otherwise the number is sent at once with relink true.
			if(ContextCompat.checkSelfPermission(getActivity(),android.Manifest.permission.RECEIVE_SMS)!=PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{android.Manifest.permission.RECEIVE_SMS},1);
			else sendNumber(phoneNumber, etPhoneCode.getText().toString(),true);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the code field and label from selectedRpCountry, which onActivityResult may
        // have replaced; a country with name "India" and code "91" shows as "India (+91)".
        phoneNumberContainerRL.setVisibility(View.VISIBLE);
        progressPB.setVisibility(View.GONE);
        if(selectedRpCountry != null){
            etPhoneCode.setText(selectedRpCountry.getPhoneCode());
            countryTextView.setText(selectedRpCountry.getName()+" (+"+selectedRpCountry.getPhoneCode()+")");
        }
    }

    private void validateCountryCodeEditText() {
    }

	private View mainView = null;
    private ListView countryCodesListView = null;
	@Override
	public void onClick(View v) {
		// Dispatches on view id: tapping the container hides the keyboard, the country holder
		// opens the chooser, and the Verify button calls verifyNumber.
		switch (v.getId()) {
		case R.id.rl_enter_phone_number_container:
			RPUtility.hideSoftKeyboard(getActivity()
					.getApplicationContext(), getActivity()
					.getCurrentFocus());
			break;
                case R.id.relative_countryCodeHolder:
                    Intent intent = new Intent(getActivity(), RPCountryChooserActivity.class);
                    // Started through the activity, so the result arrives in the activity's
                    // onActivityResult; this fragment's handler runs only if the activity passes
                    // it on.
                    getActivity().startActivityForResult(intent,9999);

                break;
                case R.id.tv_verify_number:
                    verifyNumber();
                break;
			// Same checks as verifyNumber, but this is the one path that calls sendNumber with
			// relink false, so its reply is handled as API id 0.
			case R.id.ib_add_card:
				String phoneNumber = etPhoneNumber.getText()
						.toString();
				String phoneCode = etPhoneCode.getText().toString();

				if (selectedRpCountry == null) {
					showAlertDialog(getResources().getString(R.string.invalid_country_code));
				} else if (TextUtils.isEmpty(phoneNumber) || phoneNumber.trim().length() == 0) {
					showAlertDialog(getResources().getString(R.string.enter_your_ph_number));
				} else if (phoneNumber.trim().length() < 4 || phoneNumber.trim().length() > 15) {
					showAlertDialog(getResources().getString(R.string.enter_valid_ph_number));
				} else {
					if(ContextCompat.checkSelfPermission(getActivity(),android.Manifest.permission.RECEIVE_SMS)!=PackageManager.PERMISSION_GRANTED)
						requestPermissions(new String[]{android.Manifest.permission.RECEIVE_SMS},1);
					else sendNumber(phoneNumber,etPhoneCode.getText().toString(),false);
				}
				break;
			default:
				break;
		}
	}

    /**
     * Picks a default in this order: SIM country, then network country unless the phone is CDMA,
     * then the device locale's country. Each ISO code is turned into a calling code by
     * libphonenumber and then back into an RPCountry name code; SIM "gb" becomes "GB", then 44,
     * then the RPCountry for "44".
     */
    private void setDefaultCountry() {

		String locale = getResources().getConfiguration().locale
				.getCountry();
		TelephonyManager tm = (TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountry = tm.getSimCountryIso();
		if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
			String countryISO = simCountry.toLowerCase(Locale.US);
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = PhoneNumberUtil
					.getInstance();
			int countryCode = phoneUtil
					.getCountryCodeForRegion(countryISO.toUpperCase());
			// getCountryCodeForRegion returns 0 for an unknown region, and in that case the locale
			// country is kept.
			if (countryCode != 0)
				locale = RPCountry
						.getCountryForCountryCode(countryCode + "")
						.getNameCode();
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is unreliable on CDMA
			String networkCountry = tm.getNetworkCountryIso();
			if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
				com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = PhoneNumberUtil
						.getInstance();
				int countryCode = phoneUtil
						.getCountryCodeForRegion(networkCountry.toUpperCase());
				if (countryCode != 0)
					locale = RPCountry
							.getCountryForCountryCode(countryCode + "")
							.getNameCode();
			}
		}

		// A blank code or no matching RPCountry leaves selectedRpCountry null, so the user must
		// pick a country before sending.
		if (locale != null && !locale.trim().equals("")) {
			RPCountry selectedCountry = RPCountry
					.getCountryForNameCode(locale);
			if (selectedCountry != null) {
				selectedRpCountry = selectedCountry;
				etPhoneCode.setText(selectedRpCountry
						.getPhoneCode());
                countryTextView.setText(selectedRpCountry.getName()+" (+"+selectedRpCountry.getPhoneCode()+")");

            }
		}
	}
	/**
	 * Set false on view destruction and on dismissal; exposed through the public getter for
	 * callers outside this class.
	 */
	private boolean isCountryDialogShown = false;

	public boolean isCountryDialogShown() {
		return isCountryDialogShown;
	}

	/**
	 * Removing the key listener stops keyboard typing in the field, and the hint and label then
	 * prompt the user to select a country.
	 */
	private void dismissCountryDialog() {
        etPhoneNumberCountry.setKeyListener(null);
		etPhoneNumberCountry.setHint(R.string.select_country);
		tvEnterCountryLabel.setVisibility(View.VISIBLE);
        isCountryDialogShown = false;
		hideKeyboard(etPhoneNumberCountry);
	}

    /**
     * Public entry point that closes the country picker state and then runs the country-code
     * validation hook.
     */
    public void dismssCountryDialogAndValidate() {
        dismissCountryDialog();
        validateCountryCodeEditText();
    }

    /**
     * Uses the given field's window token to close the soft keyboard; the parameter shadows the
     * field of the same name.
     */
    private void hideKeyboard(EditText etPhoneNumberCountry) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etPhoneNumberCountry.getWindowToken(), 0);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Scans for the RECEIVE_SMS entry. Both a grant and a denial send the number with relink
		// true, so a denial does not block registration.
		for(int i=0,len=permissions.length;i<len;i++){
			String permission=permissions[i];
			if(Manifest.permission.RECEIVE_SMS.equals(permission)){
				if(grantResults[i]==PackageManager.PERMISSION_DENIED){
					sendNumber(etPhoneNumber.getText().toString(),etPhoneCode.getText().toString(),true);
				}else {
					sendNumber(etPhoneNumber.getText().toString(),etPhoneCode.getText().toString(),true);
				}
			}
		}
	}

	/**
	 * When offline, only an alert is shown. A number already verified on the device skips the
	 * server and goes straight to user registration. Otherwise the saved country code and the form
	 * pairs phoneNumber, countryCode and overWrite are sent; relink true uses API id 4 and false
	 * uses id 0, and that id returns as apiName.
	 */
	private void sendNumber(final String number,final String phoneCode,final boolean relink) {

		if (application.isOnline()) {
			try {
				if (!checkIfNumberAlreadyVerified()) {
					showProgressDialog(application.getString(R.string.registering_number), false);
					RPUtility.saveCountryCode(getActivity().getApplicationContext(), phoneCode);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					BasicNameValuePair basicNameValuePair = new BasicNameValuePair("phoneNumber", number);
					nameValuePairs.add(basicNameValuePair);
					basicNameValuePair = new BasicNameValuePair("countryCode", phoneCode);
					nameValuePairs.add(basicNameValuePair);
					basicNameValuePair= new BasicNameValuePair("overWrite", String.valueOf(relink));
					nameValuePairs.add(basicNameValuePair);
					if(relink)
						VolleyHelper.getInstance(getActivity().getApplicationContext()).sendNumber(4, nameValuePairs, RPPhoneNumberFragment.this);
                    else
						VolleyHelper.getInstance(getActivity().getApplicationContext()).sendNumber(0, nameValuePairs, RPPhoneNumberFragment.this);
					RPUtility.hideSoftKeyboard(getContext(),getActivity().getCurrentFocus());
				} else {
					// number already verified: continue with the stored user, if any
					String keyString = RPUtility.getKeyString(getContext());
					String hashValue = RPUtility.getHashValue(getContext());
					String userJson = RPUtility.getValue(getContext(), "VERIFIED_USER");
					if (userJson != null && !userJson.equals("")) {
						if(getActivity() != null) {
							RPRippleUser rppUser = new RPRippleUser(new JSONObject(userJson));
							dismissProgressDialog();
							dismissViewPagerDialog();
							RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
							if (rppUser != null) {
								((RPRegistrationActivity) getActivity()).addRegisterUserFragment(keyString, hashValue, rppUser,false,null);
							} else {
								((RPRegistrationActivity) getActivity()).setLinkedInUserInfo(null);
								((RPRegistrationActivity) getActivity()).setGoogleUserInfoModel(null);
								((RPRegistrationActivity) getActivity()).addRegisterUserFragment(keyString, hashValue, null, false,null);
							}
						}
					} else {
						((RPRegistrationActivity) getActivity()).setLinkedInUserInfo(null);
						((RPRegistrationActivity) getActivity()).setGoogleUserInfoModel(null);
						((RPRegistrationActivity) getActivity()).addRegisterUserFragment(keyString, hashValue, null, false,null);
					}


				}
			} catch (Exception e) {
				// Failures such as bad stored JSON are only logged, and no alert is shown.
				e.printStackTrace();
			}

		} else {
			showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
		}
	}

    /**
     * Each call builds a new spinner dialog; passing false blocks back-press dismissal while the
     * request runs. The progress and max values have no visible effect in spinner style.
     */
    private void showProgressDialog(String Msg, boolean cancellable) {
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(cancellable);
        progressBar.setMessage(Msg);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        if (progressBar != null)
            progressBar.dismiss();
    }

	/**
	 * Compares the stored VERIFIED_NUMBER with the dial code and digits joined with no separator;
	 * code "91" and "9876543210" match "919876543210". A missing or blank stored value gives
	 * false, and selectedRpCountry must be non-null.
	 */
	private boolean checkIfNumberAlreadyVerified() {

		String verifiedNumber = RPUtility.getValue(getContext(), "VERIFIED_NUMBER");

		if (verifiedNumber != null && !verifiedNumber.trim().equals("")) {
            if (verifiedNumber.equals(selectedRpCountry.getPhoneCode()+etPhoneNumber.getText().toString()))
                return true;
		}
		return false;
	}

	@Override
	public void onAPIResponse(boolean isSuccess, String response,
							  int responseCode, int apiName) {

		// Closes the progress dialog first so every reply path releases the UI, then branches on
		// the API id that sendNumber passed.
		dismissProgressDialog();
		RPUtility.CCDisplayLog("success: " + isSuccess);
		RPUtility.CCDisplayLog("response: " + response);
		RPUtility.CCDisplayLog("responseCode: " + responseCode);
		switch (apiName) {
			//region send number
			case 0: {
				try {
					// The flag holds the response's "hasError", so false means the number was
					// accepted; a missing "hasError" also reads as false. A missing "model" throws
					// and falls into the catch below.
					boolean isSendNumberSuccess = false;
					JSONObject sendNumberObject = new JSONObject(response);
					isSendNumberSuccess = sendNumberObject
							.optBoolean("hasError");
					String message = sendNumberObject.optString("message");
					if (!isSendNumberSuccess) {
						JSONObject model = sendNumberObject.getJSONObject("model");
						hashKey = model.optString("hash");
						// An already registered number prompts for relinking: Yes resends with
						// relink true, so the reply comes back as id 4, and No only closes the
						// prompt.
						if (model.has("isRegistered") && model.optBoolean("isRegistered")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(getResources().getString(R.string.relink_account_message));
							builder.setCancelable(true);
							builder.setPositiveButton(
									getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											sendNumber(etPhoneNumber.getText().toString(), etPhoneCode.getText().toString(),true);
										}
									});
							builder.setNegativeButton(
									getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
							return;
						} else {
							// new user: go straight to the verification screen once the SMS is sent
							RPRegistrationActivity.isNewUser = true;
							((RPRegistrationActivity)getActivity()).addOTPVerification(hashKey,message,etPhoneNumber.getText().toString(),selectedRpCountry);
							dismissViewPagerDialog();
						}
					} else {
						showAlertDialog(getString(R.string.sms_not_sent));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(getActivity()!=null){
                        RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(),
                                application.getString(R.string.connectivity_error_try_again_later));
                    }
                }

				break;
			}
			// The relink reply also saves the hash and registers it as a Mixpanel alias before
			// branching on isRegistered. Only the new-user branch closes the parent dialog.
			case 4: {
				try {
					boolean isSendNumberSuccess = false;
					JSONObject sendNumberObject = new JSONObject(response);
					isSendNumberSuccess = sendNumberObject
							.optBoolean("hasError");
					String message = sendNumberObject.optString("message");
					if (!isSendNumberSuccess) {
						JSONObject model = sendNumberObject.getJSONObject("model");
						hashKey = model.optString("hash");
						RPUtility.saveHashValue(getContext(), hashKey);
						((RPRegistrationActivity)getActivity()).getMixpanel().alias(hashKey,null);
						// Registered and new numbers both move on to OTP verification from this response.
						if (model.has("isRegistered") && model.optBoolean("isRegistered")) {
							RPRegistrationActivity.isNewUser = false;
							((RPRegistrationActivity)getActivity()).addOTPVerification(hashKey,message,etPhoneNumber.getText().toString(),selectedRpCountry);
						} else {
							RPRegistrationActivity.isNewUser = true;
							((RPRegistrationActivity)getActivity()).addOTPVerification(hashKey,message,etPhoneNumber.getText().toString(),selectedRpCountry);
							dismissViewPagerDialog();
						}
					} else {
						showAlertDialog(getString(R.string.sms_not_sent));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(getActivity()!=null){
						RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(),
								application.getString(R.string.connectivity_error_try_again_later));
					}
				}
				break;
			}

		}
	}
	/**
	 * Expects the parent to be a DialogFragment. With no parent or another parent type, the cast
	 * or call throws and is only logged, so other hosts still work.
	 */
	private void dismissViewPagerDialog() {

		try {
            Fragment fragment = getParentFragment();
            ((DialogFragment) fragment).dismiss();
        Log.i("Ripple", "dismissViewPagerDialog " + fragment);
        }catch (Exception e){
            e.printStackTrace();
        }

	}

	@Override
	public void onGlobalLayout() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {

        // Only logs the tapped entry of countryCodes; no selection changes.
        Log.i("CCC", "Country" + String.valueOf(countryCodes.get(position)));

    }

	@Override
	public void onHeightChanged(int olhHeight, int newHeight) {
	}


    /**
     * Called when an OTP is parsed; the code is handled only while the fragment has an activity.
     */
    @Override
    public void onOTPParse(String OtpCode) {

        if(getActivity() != null) {
            verifyOTPCode(OtpCode);
        }
    }
    /**
     * readyToCatchOTP gates verifyOTPCode, and OTPDetected records that a code was taken up for
     * sending.
     */
    private RPSmsReceiver rpSmsReceiver ;
    IntentFilter intentFilter;
    private boolean OTPDetected = false ;
    private boolean readyToCatchOTP = false ;

    /**
     * When ready, this cancels the countdown, marks the OTP detected, and posts {"otpCode",
     * "hash"} as API id 1 behind a progress dialog. When not ready, it reposts itself every 1000
     * ms on a Handler tied to the calling thread's looper.
     */
    private void verifyOTPCode(final String OtpCode) {

        if(readyToCatchOTP ) {
            OTPCountDown.cancel();
            OTPDetected = true;
            if (application.isOnline()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("otpCode", OtpCode);
                    jsonObject.put("hash", hashKey);
                    showProgressDialog(application.getString(R.string.verifying), false);
                    VolleyHelper.getInstance(getActivity()).verifyOTPCode(1, jsonObject, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showAlertDialog(getResources().getString(R.string.internet_disabled_error_message));
            }
        }else {
            // retry until the fragment is ready to accept the OTP
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyOTPCode(OtpCode);
                }
            },1000);
        }
    }

    private CountDownTimer OTPCountDown;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK from request 9999 is used. The country is rebuilt from the phoneCode,
        // name and nameCode extras and stored both here and on the activity, so a rebuilt view
        // reads it back, and onResume then shows it.
        if(resultCode == Activity.RESULT_OK && requestCode==9999){
            RPCountry country = new RPCountry();
            country.setPhoneCode(data.getStringExtra("phoneCode"));
            country.setName(data.getStringExtra("name"));
            country.setNameCode(data.getStringExtra("nameCode"));
            selectedRpCountry = country;
            ((RPRegistrationActivity)getActivity()).setSelectedRpCountry(country);
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i("Ripple",getClass().getName()+" onViewStateRestored");
    }

    /**
     * Shows a cancellable message with a single OK button that closes it.
     */
    private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Implements the RPRegistrationFragment step: same checks as verifyNumber, then it sends with
	 * relink true.
	 */
	@Override
	public void next() {
		String phoneNumber = etPhoneNumber.getText()
				.toString();
		String phoneCode = etPhoneCode.getText().toString();

		if (selectedRpCountry == null) {
			showAlertDialog(getResources().getString(R.string.invalid_country_code));
		} else if (TextUtils.isEmpty(phoneNumber) || phoneNumber.trim().length() == 0) {
			showAlertDialog(getResources().getString(R.string.enter_your_ph_number));
		} else if (phoneNumber.trim().length() < 4 || phoneNumber.trim().length() > 15) {
			showAlertDialog(getResources().getString(R.string.enter_valid_ph_number));
		} else {
			if(ContextCompat.checkSelfPermission(getActivity(),android.Manifest.permission.RECEIVE_SMS)!=PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{android.Manifest.permission.RECEIVE_SMS},1);
			else sendNumber(phoneNumber,etPhoneCode.getText().toString(),true);
		}
	}

	/**
	 * Going back needs no work on this step.
	 */
	@Override
	public void previous() {

	}

}
