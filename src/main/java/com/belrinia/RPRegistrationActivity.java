/*
 * Runs the sign-up flow as a sequence of fragments swapped in one container: a one-time demo
 * pager, phone entry, OTP verification, card design, profile image and LinkedIn. onCreate picks
 * the first screen from stored verification values. Later steps are driven by the fragments
 * calling the public add methods. addFragments records the current fragment's tag, and the
 * toolbar's home and next items use that tag to call previous or next on that fragment. The
 * activity registers itself with the application while resumed. A network change receiver toggles
 * an offline banner. Shared state such as the phone number, country and social sign-in info lives
 * in fields that the fragments read and write through getters and setters.
 */
package com.belrinia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.linkedin.platform.LISessionManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.belrinia.model.RPCountry;
import com.belrinia.model.RPGoogleUserInfoModel;
import com.belrinia.model.RPLinkedInUserInfo;
import com.belrinia.model.RPRippleUser;
import com.belrinia.registrationfragments.RPLinkedIn;
import com.belrinia.registrationfragments.RPOTPVerificationFragment;
import com.belrinia.registrationfragments.RPPhoneNumberFragment;
import com.belrinia.registrationfragments.RPRegistrationFragment;
import com.belrinia.registrationfragments.RPRegistrationImageFragment;
import com.belrinia.registrationfragments.RPRippleCardDesignFragment;
import com.belrinia.tutorial.RPRegistrationDemoViewPager;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;

import org.json.JSONObject;

public class RPRegistrationActivity extends AppCompatActivity
                       implements RPRegistrationDemoViewPager.OnRegistrationDemoFinished {
    public static boolean                            isNewUser            = false;
    private       Toolbar                            toolbar;
    private       FrameLayout                        fl_contentContainer;
    private       FrameLayout                        fl_contentContainerBelowToolBar;
    private       TextView                           toolbarHeading;
    private       RPRegistrationDemoViewPager        registrationDemoViewPager;
    private       BroadcastReceiver            networkReceiver;
    private       View                         offlineLayout;
    private       MixpanelAPI                        mixpanel;
    /**
     * Null until onCreateOptionsMenu runs. Code that may run earlier records the wanted visibility
     * in showNext instead.
     */
    private MenuItem mi_next;
    private ArrayList<RPCountry> countries            = new ArrayList<>();
    private String               geoCodedCountryCode  = null;
    private RPLinkedInUserInfo    linkedInUserInfo    = null;
    private RPGoogleUserInfoModel googleUserInfoModel = null;
    private String                phoneNo             = null;
    private RPCountry             selectedRpCountry   = null;
    /**
     * The tag of the fragment last shown through addFragments, or the one set by
     * setCurrentFragmentTag. onOptionsItemSelected looks up this tag to route home and next
     * presses.
     */
    private String         currentFragmentTag;
    /**
     * Pending visibility for the next menu item, applied in onCreateOptionsMenu once the item
     * exists.
     */
    private boolean                                  showNext;
    private Handler  loadCountryHandler   = null;
    private Runnable loadCountryRunnable = new Runnable() {
        @Override
        public void run() {
            loadCountryList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHeading = (TextView) toolbar.findViewById(R.id.toolbar_title);
        fl_contentContainerBelowToolBar = (FrameLayout) findViewById(R.id.fl_register_fragment_main_container);
        fl_contentContainer = (FrameLayout) findViewById(R.id.fl_profile_create_container);
        String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
        mixpanel = MixpanelAPI.getInstance(this, projectToken);

        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if(intent != null) {
            // Both extras are optional. Without them, the country and the geocoded code stay null.
            if (intent.hasExtra("selectedRpCountry")) {
                selectedRpCountry = intent.getParcelableExtra("selectedRpCountry");
            }
            if (intent.hasExtra("geoCodedCountryCode")) {
                geoCodedCountryCode = intent.getStringExtra("geoCodedCountryCode");
            }
        }

        // Found before the receiver is registered and before the first showOfflineText call, so
        // both can update the banner.
        offlineLayout = findViewById(R.id.offline_view);

        IntentFilter intentFilter = new IntentFilter("com.ripple.NETWORK_CHANGE");
        if(networkReceiver == null){
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // If the broadcast has no IS_ONLINE extra, this is read as offline, and the
                    // banner is shown.
                    boolean networkStatus=false;
                    if(intent.hasExtra("IS_ONLINE")){
                        networkStatus=intent.getBooleanExtra("IS_ONLINE", networkStatus);
                    }
                    showOfflineText(!networkStatus);
                }
            };
        }

        registerReceiver(networkReceiver, intentFilter);

        RPApplication app = (RPApplication)getApplication();
        showOfflineText(!app.isAppOnline());

        // Only on a fresh start. On recreation, the fragment manager restores the fragments
        // itself, so adding another would duplicate the screen.
        if(savedInstanceState == null) {
            // An already verified number goes straight to the card design; otherwise start with the demo or phone entry
            String member = RPUtility.getValue(getApplicationContext(), "VERIFIED_NUMBER");
            // A null, empty or whitespace-only stored number counts as unverified. For example, "
            // " takes the demo-or-phone branch.
            if (member != null && !member.trim().equals("")) {
                String hash = RPUtility.getHashValue(getApplicationContext());
                String keyString = RPUtility.getKeyString(getApplicationContext());
                String u = RPUtility.getValue(getApplicationContext(), "VERIFIED_USER");
                RPRippleUser user = null;
                try {
                    // With no stored user JSON, user stays null, and the card fragment is opened
                    // without a RIPPLE_USER argument.
                    if (u != null && !u.equals("")) {
                        // Malformed JSON throws here. The catch then starts the flow over with the
                        // demo or phone entry, as if the number were unverified.
                        user = new RPRippleUser(new JSONObject(u));
                        if (user == null) {
                            setLinkedInUserInfo(null);
                            setGoogleUserInfoModel(null);
                        }
                    }
                    mixpanel.identify(hash);
                    // Not coming from OTP, so nothing is popped and no back stack entry is added.
                    addRegisterUserFragment(keyString, hash, user, false, null);
                } catch (Exception ex) {
                    // The demo pager appears only until RPUtility reports it as shown. After that,
                    // phone entry opens directly.
                    if (!RPUtility.isRegDemoShown(getApplicationContext()))
                        callOneTimeDemo(false);
                    else
                        addPhoneNumberFragment();
                }
            } else {
                if (!RPUtility.isRegDemoShown(getApplicationContext())) {
                    callOneTimeDemo(false);
                } else {
                    addPhoneNumberFragment();
                }
            }
        } else {
            Log.i("Ripple", getClass().getName() + " onCreate savedInstanceState");
        }

        // Runs loadCountryList once, on the main thread, 1000 ms after onCreate.
        loadCountryHandler = new Handler();
        loadCountryHandler.postDelayed(loadCountryRunnable, 1000);

    }

    private void loadCountryList() {
    }

    @Override
    protected void onResume(){
        // Lets the application reach this instance while it is in the foreground. clearReferences
        // undoes this on pause and destroy.
        super.onResume();
        ( (RPApplication)getApplicationContext()).setRegistrationActivity(this);
    }

    @Override
    protected void onPause(){
        clearReferences();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearReferences();
        unregisterReceiver(networkReceiver);

    }

    /**
     * Replaces the container content with no back stack entry, so back does not return to what it
     * replaced.
     */
    private void addPhoneNumberFragment() {
        if(mi_next != null)
            mi_next.setVisible(false);
        else
            showNext = false;

        RPPhoneNumberFragment frag = new RPPhoneNumberFragment();
        addFragments(frag, false, false, false, RPPhoneNumberFragment.class.getSimpleName(), true);
    }

    public void addOTPVerification(String hashString, String message, String phoneString, RPCountry rpCountry) {
        // These are kept so that going back from OTP can pass them to the demo pager through
        // callOneTimeDemo(true).
        selectedRpCountry = rpCountry;
        phoneNo = phoneString;

        mi_next.setVisible(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumber = new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber();
        // The country phone code must be a numeric string and the phone number must be digits, or
        // parsing throws NumberFormatException. The pair is then formatted by libphonenumber in
        // international form, with a leading + and the country code, for the toolbar heading.
        phoneNumber.setCountryCode(Integer.parseInt(selectedRpCountry.getPhoneCode()));
        phoneNumber.setNationalNumber(Long.parseLong(phoneNo));

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String internationalFormat = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        toolbarHeading.setText(getResources().getString(R.string.verify) +"  "+internationalFormat);

        RPOTPVerificationFragment frag = new RPOTPVerificationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("HASH_STRING", hashString);
        bundle.putString("MESSAGE", message);
        frag.setArguments(bundle);
        // Added with a back stack entry named by its tag, so onBackPressed can find the OTP
        // fragment and act on it.
        addFragments(frag, true, true, false, RPOTPVerificationFragment.class.getSimpleName(), true);
    }

    public void addRegisterUserFragment(String keyString, String hashString, RPRippleUser rpRippleUser, boolean isFromOTP, String clientString){
        // Pops the OTP entry at once, so the card design takes its place instead of stacking over
        // it.
        if(isFromOTP)
            getSupportFragmentManager().popBackStackImmediate();
        showToolbar(true);
        toolbarHeading.setText(getString(R.string.your_ripple_card));

        if(mi_next != null)
            mi_next.setVisible(false);
        else
            showNext = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        RPRippleCardDesignFragment frag = new RPRippleCardDesignFragment();
        Bundle bundle = new Bundle();
        if(rpRippleUser != null) {
            bundle.putParcelable("RIPPLE_USER", rpRippleUser);
        }
        bundle.putString("HASH_STRING",hashString);
        bundle.putString("KEY_STRING", keyString);
        // clientString may be null, and then IMAGE_PATH is stored as null.
        bundle.putString("IMAGE_PATH", clientString);
        frag.setArguments(bundle);

        if(isFromOTP)
            addFragments(frag, true, true, false, RPRippleCardDesignFragment.class.getSimpleName(), false);
        else
            addFragments(frag, false, false, false, RPRippleCardDesignFragment.class.getSimpleName(), false);
    }

    public void addRegistrationImageFragment(String keyString, String hashString) {
        // Pops the current back stack entry synchronously before adding the image fragment with
        // its own entry.
        getSupportFragmentManager().popBackStackImmediate();

        RPRegistrationImageFragment frag = new RPRegistrationImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("HASH_STRING", hashString);
        bundle.putString("KEY_STRING", keyString);
        frag.setArguments(bundle);
        addFragments(frag, true, true, false, RPRegistrationImageFragment.class.getSimpleName(), true);
    }

    public void addLinkedInFragment(String key, String hash) {
        RPLinkedIn frag = new RPLinkedIn();
        Bundle bundle = new Bundle();
        bundle.putString("HASH_STRING", hash);
        bundle.putString("KEY_STRING", key);
        frag.setArguments(bundle);
        // On the back stack, so onBackPressed can pop it while it is visible.
        addFragments(frag, false, true, false, RPLinkedIn.class.getSimpleName(), false);
    }

    private void addFragments(Fragment frg, boolean isAnimate, boolean withBackStack, boolean needToadd,
                              String tag, boolean isBelowToolbar){
        // Set before the commit, so toolbar item handling targets this tag from now on.
        currentFragmentTag=tag;
        FragmentManager fragmentManager  = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Both branches show the below-toolbar container and hide the other one. They differ only
        // in add versus replace.
        if(needToadd){
            fragmentTransaction.add(R.id.fl_register_fragment_main_container, frg, tag);
            fl_contentContainerBelowToolBar.setVisibility(View.VISIBLE);
            fl_contentContainer.setVisibility(View.GONE);
        } else{
            fragmentTransaction.replace(R.id.fl_register_fragment_main_container, frg, tag);
            fl_contentContainerBelowToolBar.setVisibility(View.VISIBLE);
            fl_contentContainer.setVisibility(View.GONE);
        }

        // The tag doubles as the back stack entry name.
        if(withBackStack)
            fragmentTransaction.addToBackStack(tag);

        fragmentTransaction.commit();
    }

    public ArrayList<RPCountry> getCountries() {
        return countries;
    }

    public String getGeoCodedCountryCode() {
        return geoCodedCountryCode;
    }

    public void setGeoCodedCountryCode(String geoCodedCountryCode) {
        this.geoCodedCountryCode = geoCodedCountryCode;
    }

    public void callActivity(Class classNme) {
        // Finishes this activity before starting the given class, so registration is not left
        // beneath it.
        finish();
        Intent intent = new Intent(this,classNme);
        startActivity(intent);
    }

    public RPLinkedInUserInfo getLinkedInUserInfo() {
        return linkedInUserInfo;
    }

    public void setLinkedInUserInfo(RPLinkedInUserInfo linkedInUserInfo) {
        this.linkedInUserInfo = linkedInUserInfo;
    }

    public RPGoogleUserInfoModel getGoogleUserInfoModel() {
        return googleUserInfoModel;
    }

    public void setGoogleUserInfoModel(RPGoogleUserInfoModel userInfoModel) {
        this.googleUserInfoModel = userInfoModel;
    }

    private void callOneTimeDemo(boolean needEnd) {
        toolbarHeading.setText(getResources().getString(R.string.sign_up));

        if(mi_next != null)
            mi_next.setVisible(false);
        else
            showNext = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        registrationDemoViewPager = new RPRegistrationDemoViewPager();
        Bundle bundle = new Bundle();
        // needEnd is true only when coming back from OTP; it is passed to the pager as GotoEnd.
        bundle.putBoolean("GotoEnd", needEnd);
        // phoneNo is set only by addOTPVerification. On a first start, the pager gets no phone or
        // country.
        if(phoneNo != null) {
            bundle.putString("PhoneNumber", phoneNo);
            bundle.putParcelable("SelectedCountry", selectedRpCountry);
        }
        registrationDemoViewPager.setArguments(bundle);
        registrationDemoViewPager.setOnRegistrationDemoFinishedListener(this);
        // The pager is tagged with the phone fragment's tag. That is why onActivityResult accepts
        // either type under that tag.
        addFragments(registrationDemoViewPager, false, false, false, RPPhoneNumberFragment.class.getSimpleName(), true);
    }

    @Override
    public void onRegistrationDemoFinished() {
        // Called by the demo pager when it finishes, which moves the flow to phone entry.
        addPhoneNumberFragment();
    }

    @Override
    public void onBackPressed() {
        // A visible LinkedIn fragment is popped. A visible OTP fragment is popped by super, and
        // the demo is shown again at its end with the stored phone and country. In every other
        // case, the press is consumed without navigating.
        Fragment fr = getSupportFragmentManager().findFragmentByTag(RPLinkedIn.class.getSimpleName());
        if(fr instanceof RPLinkedIn && fr.isVisible()) {
            getSupportFragmentManager().popBackStack();
        } else {
            Fragment otp = getSupportFragmentManager().findFragmentByTag(RPOTPVerificationFragment.class.getSimpleName());
            if (otp instanceof RPOTPVerificationFragment && otp.isVisible()) {
                super.onBackPressed();
                callOneTimeDemo(true);
            } else {
                Fragment fc = getSupportFragmentManager().findFragmentByTag(RPRippleCardDesignFragment.class.getSimpleName());
                if (fc instanceof RPRippleCardDesignFragment && fc.isVisible()) {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    }
                } else {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    }
                }
            }
        }
    }

    public RPCountry getSelectedRpCountry() {
        return selectedRpCountry;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setSelectedRpCountry(RPCountry selectedRpCountry) {
        this.selectedRpCountry = selectedRpCountry;
    }

    /**
     * True shows the offline banner and false hides it.
     */
    private void showOfflineText(boolean networkStatus){
        if(offlineLayout!=null){
            if(networkStatus)
                offlineLayout.setVisibility(View.VISIBLE);
            else
                offlineLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("Ripple", getClass().getName() + " onRestoreInstanceState");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    private void clearReferences(){
        // Clears the application's reference only if it still points to this instance. This way, a
        // newer registration activity registered in its own onResume is not wiped when this one
        // pauses or is destroyed.
        Activity currActivity = ( (RPApplication)getApplicationContext()).getRegistrationActivity();
        if(this.equals(currActivity))
            ((RPApplication) this.getApplicationContext()).setRegistrationActivity(null);
    }

    /**
     * While the card design fragment is visible, it gets every result. Results for request 9999
     * with RESULT_OK go to the demo pager or the phone fragment shown on its own, whichever is
     * found under the phone entry tag. Every result is also handed to LISessionManager for the
     * LinkedIn sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment frg = getSupportFragmentManager().findFragmentByTag(RPRippleCardDesignFragment.class.getSimpleName());
        if(frg instanceof RPRippleCardDesignFragment && frg.isVisible()) {
            frg.onActivityResult(requestCode, resultCode, data);
        }
        if(requestCode == 9999) {
            if(resultCode == RESULT_OK) {
                Fragment frag = getSupportFragmentManager().findFragmentByTag(RPPhoneNumberFragment.class.getSimpleName());
                if((frag instanceof RPRegistrationDemoViewPager || frag instanceof RPPhoneNumberFragment) && frag.isVisible())
                    frag.onActivityResult(requestCode, resultCode, data);
            }
        }
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this,
                requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        mi_next = menu.findItem(R.id.action_next);
        // Applies any visibility requested before the menu existed.
        mi_next.setVisible(showNext);
        return true;
    }


    public void showToolbar(boolean isShow){
        if(isShow)
            toolbar.setVisibility(View.VISIBLE);
        else
            toolbar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            // The fragment under currentFragmentTag must be an RPRegistrationFragment for this
            // cast. For example, after addOTPVerification the tag names the OTP fragment, so home
            // calls its previous().
            RPRegistrationFragment fragment = (RPRegistrationFragment) getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            fragment.previous();
            return true;
        } else if(id == R.id.action_next) {
            RPRegistrationFragment fragment = (RPRegistrationFragment) getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            fragment.next();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void clearToolBarTitle() {
        // Clears the toolbar's own title. The custom heading TextView keeps its text.
        toolbar.setTitle("");
    }

    /**
     * Lets a fragment redirect the toolbar's home and next presses to another tagged fragment.
     */
    public void setCurrentFragmentTag(String currentFragmentTag) {
        this.currentFragmentTag = currentFragmentTag;
    }

    public MixpanelAPI getMixpanel() {return mixpanel;}
}
