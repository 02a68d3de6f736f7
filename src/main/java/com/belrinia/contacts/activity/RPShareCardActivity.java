/*
 * Lets the user send a link to their card by SMS to a phone number, then save that number as a
 * phone contact. On create, the activity either shows the invite view with a guessed country code
 * or, when a user or number is passed in, goes straight to the save-contact view. Sharing reuses a
 * link cached in preferences or asks Branch to create one. inviteContact then builds the SMS text
 * and switches to the save-contact view, which opens the SMS app. Saving writes the contact in one
 * batch and finishes with RESULT_OK, while a Handler reposts a runnable every three seconds to
 * show tutorial steps.
 */
package com.belrinia.contacts.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belrinia.R;
import com.belrinia.RPCountryChooserActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPCardShareRequest;
import com.belrinia.model.RPCountry;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.utility.RPUtility;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * This activity shares the user's card link by SMS to an entered phone number, and shows the
 * edit contact details and save contact views so the number can be saved as a phone contact.
 */
public class RPShareCardActivity extends AppCompatActivity implements View.OnClickListener, APIObserver {

    private Toolbar toolbar;
    private TextView tv_toolbar_heading;
    private RPDatabaseHelper databaseHelper;
    private TextView tv_countryCode;
    private EditText et_phoneNumber;
    private TextView tv_share;
    private MenuItem shareMenuItem;
    private MenuItem skipMenuItem;
    private RPRippleUser rpRippleUser;
    private EditText et_firstName;
    private LinearLayout ll_save;
    private TextView tv_save;
    private LinearLayout ll_emailContainer;
    private LinearLayout ll_inviteContactContainer;
    private LinearLayout ll_createContactContainer;
    private ProgressDialog progressBar;
    /**
     * Link last passed to inviteContact; updateDatabase copies it into the queued share request.
     */
    private String url;
    /**
     * SMS body used by both openSMSIntent methods. It starts as the "message" extra and is
     * replaced by inviteContact once a link exists.
     */
    private String message;
    /**
     * Display number last given to showSaveContactView, such as "+91 9876543210", reused when the
     * SEND_SMS permission is granted.
     */
    private String phoneNumber;
    /**
     * True when the activity opens straight into the save view. onCreateOptionsMenu reads it
     * because the menu may be built only after onCreate has run.
     */
    private boolean hideShareMenu = false;
    private ScrollView sv_scrollContainer;
   private RelativeLayout rl_save,rl_share;
    private TextView tv_phoneNo;
    private TextView tv_first_name;
    private TextView tv_email;
   private RPTutorial rpTutorial;
    private Handler tutorialHandler;
    /**
     * Set by the first run of tutorialRunnable and never cleared. Once it is true, onResume no
     * longer reposts the runnable.
     */
    private boolean isRunning=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_user);

        initUI();
        setUpListeners();

        // The local phoneNumber hides the field of the same name. showSaveContactView copies it
        // into the field.
        rpRippleUser = getIntent().getParcelableExtra("rippleUser");
        String phoneNumber = getIntent().getStringExtra("number");
        boolean showSMSIntent = getIntent().getBooleanExtra("showSMSIntent", false);
        message = getIntent().getStringExtra("message");
        // The invite view is used only when there is no user extra and the number extra is null or
        // empty. Otherwise the save view is shown, and the showSMSIntent extra (default false)
        // decides whether the SMS app opens at once.
        if (rpRippleUser == null && (phoneNumber == null || phoneNumber.isEmpty()))
            getDefaultCountryCode();
        else {
            showSaveContactView(phoneNumber, showSMSIntent);
            // Set after showSaveContactView because the menu items may not exist yet. In that case
            // only this flag hides the share item later.
            hideShareMenu = true;
        }

        // The tutorial is set up after the view choice above, because addToTutorialArray queues
        // steps by what is visible right now.
        rpTutorial = new RPTutorial(this);
        rpTutorial.scrollToPosition(sv_scrollContainer);
        rpTutorial.screenVisible(true);
        addToTutorialArray();
        tutorialHandler = new Handler();
        // First tutorial pass after 3000 ms; tutorialRunnable then reposts itself at the same
        // interval.
        tutorialHandler.postDelayed(tutorialRunnable, 3000);

    }

    /**
     * Both steps are queued once, during onCreate. A view that becomes visible later, such as
     * after sharing, adds no step.
     */
    private void addToTutorialArray() {
        showTutorialonNameLabel();
        showTutorialonSaveButton();

    }



    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Closes the dialog left open by a share when the user comes back, for example from the
        // SMS app.
        dismissProgressDialog();
        if (rpTutorial!= null)
            rpTutorial.screenVisible(true);
        // removeCallbacks before postDelayed keeps at most one pending copy of the runnable.
        if(!isRunning){
            tutorialHandler.removeCallbacks(tutorialRunnable);
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        }
    }



    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbar_heading = (TextView) toolbar.findViewById(R.id.tv_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tv_toolbar_heading.setText("");
        sv_scrollContainer = (ScrollView) findViewById(R.id.sv_scroll_container);
        et_firstName = (EditText) findViewById(R.id.et_first_name);
        tv_phoneNo = (TextView) findViewById(R.id.tv_phone_no);
        tv_countryCode = (TextView) findViewById(R.id.tv_country_code);
        rl_save = (RelativeLayout) findViewById(R.id.rl_save);
        tv_save = (TextView) findViewById(R.id.tv_save);
        rl_share = (RelativeLayout) findViewById(R.id.rl_share);
        tv_share = (TextView) findViewById(R.id.tv_share);
        et_phoneNumber = (EditText) findViewById(R.id.et_phone_number);
        tv_email = (TextView) findViewById(R.id.tv_email);
        ll_save = (LinearLayout) findViewById(R.id.ll_save);
        tv_first_name = (TextView) findViewById(R.id.tv_first_name);
        ll_inviteContactContainer = (LinearLayout) findViewById(R.id.ll_invite_container);
        ll_createContactContainer = (LinearLayout) findViewById(R.id.ll_save_contact_container);
        ll_emailContainer = (LinearLayout) findViewById(R.id.ll_email_container);
        // The create container is INVISIBLE rather than GONE, so it keeps its layout space while
        // the invite view is shown.
        ll_inviteContactContainer.setVisibility(View.VISIBLE);
        ll_createContactContainer.setVisibility(View.INVISIBLE);
        // One dialog instance is shared by showProgressDialog and dismissProgressDialog.
        progressBar = new ProgressDialog(RPShareCardActivity.this);
        // Helper used for user details, the share queue and contact upserts.
        databaseHelper = RPDatabaseHelper.getInstance(RPShareCardActivity.this);
    }

    private void setUpListeners() {
        tv_countryCode.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_share.setOnClickListener(this);

        et_phoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // limit a +91 phone number to 10 digits
                if (tv_countryCode.getText().toString().equals("+91") && s.toString().length() > 10) {
                    // setText calls afterTextChanged again, but the text is then exactly 10
                    // characters, so it stops. For example, typing an 11th digit into "9876543210"
                    // puts back "9876543210" with the cursor at position 10.
                    et_phoneNumber.setText(s.toString().substring(0, 10));
                    et_phoneNumber.setSelection(10);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ID of clicked menu item
        int iClickedMenuId = item.getItemId();
        if (iClickedMenuId == android.R.id.home) {
            // Back and Skip both close the screen with RESULT_OK and an empty intent, so callers
            // cannot tell them apart.
            setResult(RESULT_OK, new Intent());
            finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        if (iClickedMenuId == R.id.action_skip) {
            setResult(RESULT_OK, new Intent());
            finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }

        if (iClickedMenuId == R.id.action_share) {
            // Same path as tapping the share text view.
            generateLinkAndShare();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate Menu
        getMenuInflater().inflate(R.menu.menu_share_card, menu);
        // The items are found through the toolbar's menu and kept, so showSaveContactView can
        // toggle them later.
        shareMenuItem = toolbar.getMenu().findItem(R.id.action_share);
        skipMenuItem = toolbar.getMenu().findItem(R.id.action_skip);
        // Exactly one of Share and Skip stays visible: Skip in the save view, Share in the invite
        // view.
        if (hideShareMenu) {
            shareMenuItem.setVisible(false);
            toolbar.setTitle(getResources().getString(R.string.create_phone_contact));
        } else {
            skipMenuItem.setVisible(false);
        }
        return true;
    }

    /**
     * This method find the country code of user's phone
     */
    private void getDefaultCountryCode() {
        // Each later source overwrites the code when it has a value: the locale region, then the
        // stored code, then the SIM country, then, on non-CDMA phones only, the network country.
        // For example, locale "US" gives "+1", but a SIM country of "in" ends with "+91".
        String defaultRegion = Locale.getDefault().getCountry();
        String countryCallCode = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(defaultRegion);//Default Country
        RPUtility.CCDisplayLog("defaul region -  > " + defaultRegion);
        String countryCallCodeString = RPUtility.getCountryCode(getApplicationContext());
        if (countryCallCodeString != null && !countryCallCodeString.equals("")) {
            countryCallCode = countryCallCodeString;
            // The "+" is stripped so parseInt gets digits only; a stored value that is still not
            // numeric throws NumberFormatException out of this method.
            countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
            PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCallCodeString));
        }
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = tm.getSimCountryIso();
        // Only a two-letter ISO code is used. getCountryCodeForRegion returns 0 for an unknown
        // region, and the check at 261 then keeps the earlier code.
        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
            String sr = simCountry.toLowerCase(Locale.US);
            int countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(sr.toUpperCase());
            if (countryCode != 0) {
                countryCallCode = "+" + countryCode;
            }
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
            String networkCountry = tm.getNetworkCountryIso();
            if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                int countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(networkCountry.toUpperCase());
                if (countryCode != 0) {
                    countryCallCode = "+" + countryCode;
                }
            }
        }
        // An empty field falls back to the country-code text as written in the layout.
        tv_countryCode.setText(countryCallCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share:
                generateLinkAndShare();
                break;
            case R.id.tv_country_code:
                Intent intent = new Intent(RPShareCardActivity.this, RPCountryChooserActivity.class);
                // 9999 is the request code that onActivityResult matches to read the chosen
                // country.
                startActivityForResult(intent, 9999);
                break;
            case R.id.tv_save:
                saveContactToPhone();
                break;
        }
    }

    private void inviteContact(String url) {
        try {
            // Kept in the field so updateDatabase can put the link in a queued request.
            this.url = url;
            RPUtility.getHeader(getApplicationContext());

            RPRippleUser rpRippleUser = databaseHelper.getUserDetails();
            // The sender name comes from the stored user details and replaces "$2" in the
            // template, while the link replaces "$1".
            String name = RPUtility.upperCaseFirst(rpRippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rpRippleUser.getLastName());
            databaseHelper.getUserDetails();
            message = getString(R.string.sms_invite_contact).replace("$2", name).replace("$1", url);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inviteMessage", message);
            jsonObject.put("countryCode", tv_countryCode.getText().toString().replace("+", ""));
            jsonObject.put("phoneNumber", et_phoneNumber.getText().toString());
            jsonObject.put("link", url);
            // Passes the display form, e.g. "+91 9876543210", and asks for the SMS app to open.
            // This also makes it the number that would be saved as the contact.
            showSaveContactView(tv_countryCode.getText().toString() + " " + et_phoneNumber.getText().toString(), true);

        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
            updateDatabase();
        }
    }

    private void updateDatabase() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inviteMessage", message);
            jsonObject.put("countryCode", tv_countryCode.getText().toString().replace("+", ""));
            jsonObject.put("phoneNumber", et_phoneNumber.getText().toString());
            jsonObject.put("link", url);
            // The request holds the same four keys as inviteContact builds: message, code without
            // "+", local number and link.
            RPCardShareRequest rpCardShareRequest = new RPCardShareRequest(jsonObject);
            databaseHelper.queueCardShareRequest(rpCardShareRequest);
            // Opens the SMS app even though the request stays queued, so the user can still send
            // the text by hand.
            openSMSIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSMSIntent() {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        // The code and number are joined without "+" or space and then URI-encoded. For example,
        // "+91" and "9876543210" give "smsto:919876543210".
        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(tv_countryCode.getText().toString().replace("+", "") + et_phoneNumber.getText().toString())));
        smsIntent.putExtra("sms_body", message);
        // Extra that asks the SMS app to return to this screen once the message is sent.
        smsIntent.putExtra("exit_on_sent", true);
        startActivity(smsIntent);
    }

    private void openSMSIntent(String phoneNumber) {
        // Uses the number as given, which may hold "+" and a space, with no encoding, unlike the
        // no-argument overload.
        Uri sendSmsTo = Uri.parse("smsto:" + phoneNumber);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, sendSmsTo);
        smsIntent.putExtra("sms_body", message);
        startActivity(smsIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and any request code other than 9999 are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9999:
                    RPCountry rpCountry = new RPCountry();
                    rpCountry.setPhoneCode(data.getStringExtra("phoneCode"));
                    rpCountry.setName(data.getStringExtra("name"));
                    rpCountry.setNameCode(data.getStringExtra("nameCode"));
                    // The chooser returns the code without "+", so it is added here; the text
                    // watcher compares against this text, e.g. "+91".
                    tv_countryCode.setText("+" + rpCountry.getPhoneCode());
                    break;
            }
        }
    }

    private void saveContactToPhone() {
        if (ContextCompat.checkSelfPermission(RPShareCardActivity.this,
                Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2. onRequestPermissionsResult acts only on SEND_SMS, so after a grant
            // the user taps Save again to write the contact.
            ActivityCompat.requestPermissions(RPShareCardActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS},
                    2);
        } else {
            // A name is required; with an empty name only an alert is shown and nothing is
            // written.
            if (!et_firstName.getText().toString().isEmpty()) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // 0, the index of the raw-contact insert below. Each back reference resolves to
                // the row id that this first operation creates.
                int rawContactID = ops.size();

                // Adding insert operation to operations list
                // to insert a new raw contact in the table ContactsContract.RawContacts
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());

                // Adding insert operation to operations list
                // to insert display name in the table ContactsContract.Data
                String name = et_firstName.getText().toString().trim();
                // The trimmed field text becomes the display name of the new raw contact.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name.trim())
                        .build());

                // Adding insert operation to operations list
                // to insert Mobile Number in the table ContactsContract.Data
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tv_phoneNo.getText().toString())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());

                // Adding insert operation to operations list
                // to insert Email in the table ContactsContract.Data
                if (!tv_email.getText().toString().isEmpty()) {
                    // Email is added only when the text view has text, which shows it came from a
                    // known user. It is stored with the work type.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, tv_email.getText().toString())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
                }

                // applyBatch runs every operation together, so a failure adds no partial contact.
                try {
                    // Executing all the insert operations as a single database transaction
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    Toast.makeText(getBaseContext(), getString(R.string.contact_added), Toast.LENGTH_SHORT).show();
                    // Returns the user that was passed in, so the caller knows which contact was
                    // saved.
                    if (rpRippleUser != null) {
                        // return the passed in contact as the result
                        setResult(RESULT_OK, new Intent().putExtra("rippleUser", rpRippleUser));

                    } else {
                        setResult(RESULT_OK, new Intent());
                    }

                    // The screen closes only after a successful batch. On either exception it
                    // stays open with no message shown.
                    finish();
                    overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (et_firstName.getText().toString().isEmpty())
                RPUtility.showAlertDialog(RPShareCardActivity.this, getResources().getString(R.string.enter_name_for_contact));
        }
    }

    /**
     * Only an empty number is rejected. The length is capped at 10 for +91 by the text watcher, but
     * the content is not checked further.
     */
    private void generateLinkAndShare() {
        // Hides the keyboard so it does not cover the alert or progress dialog.
        RPUtility.hideSoftKeyboard(RPShareCardActivity.this, getCurrentFocus());
        boolean isValidated = true;
        if (et_phoneNumber.getText().length() == 0) {
            RPUtility.showAlertDialog(RPShareCardActivity.this, getResources().getString(R.string.enter_valid_ph_number));
            isValidated = false;
        }
        if (isValidated) {
            // Not cancelable; it is closed on success paths by dismissProgressDialog, by onResume,
            // or when link creation fails.
            showProgressDialog(getResources().getString(R.string.sharing_your_card), false);
            // The link is cached under "card_share_link" after the first success, so later shares
            // skip Branch and go straight to inviteContact.
            String url = RPUtility.getValue(getApplicationContext(), "card_share_link");
            if (url == null || url.isEmpty()) {

                // Card details for the link come from the current user in the local database.
                RPRippleUser user = databaseHelper.getCurrentUser();
                String shareCardTitle = getResources().getString(R.string.branchio_invite_title);
                // ":fromUser" in the title template is replaced with the user's capitalised first
                // name.
                shareCardTitle = shareCardTitle.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
                getResources().getString(R.string.branchio_invite_description);

                // The canonical id is "ripplecardshare/" plus the user id. The metadata carries
                // the name, job, company and pictures shown when the link is previewed.
                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("ripplecardshare/" + user.getRippleUserId())
                        .setTitle(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                        .setContentDescription(user.getJob() + ", " + user.getCompany())
                        .setContentImageUrl(user.getThumbnail())
                        .addContentMetadata("fromUserId", user.getRippleUserId())
                        .addContentMetadata("fromName", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                        .addContentMetadata("identifier", user.getUserName())
                        .addContentMetadata("$og_custom_title", shareCardTitle)
                        .addContentMetadata("$og_full_name", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                        .addContentMetadata("$og_main_image", user.getProfilePicUrl())
                        .addContentMetadata("$og_designation", user.getJob() + "," + user.getCompany());

                try {
                    // "/" becomes "_" before URL-encoding so the user name stays one path segment.
                    // For example, "a/b c" becomes "a_b c", then "a_b+c".
                    String encodedString = user.getUserName().replaceAll("/", "_");
                    encodedString = URLEncoder.encode(encodedString, "utf-8");
                    branchUniversalObject.addContentMetadata("$og_download_link",
                            "https://www.cardshare.example/displaycard/getvcard/" + encodedString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the first stored phone number and the first email are sent, and only when
                // the lists are non-empty.
                if (user.getContactNumbers() != null && user.getContactNumbers().size() > 0)
                    branchUniversalObject.addContentMetadata("$og_phone_no",
                            user.getContactNumbers().get(0).getPhoneNumber());

                if (user.getContactEmails() != null && user.getContactEmails().size() > 0)
                    branchUniversalObject.addContentMetadata("$og_email",
                            user.getContactEmails().get(0).getEmail());

                // The portfolio link is sent only when it contains "linkedin".
                if (user.getPortfolioLink() != null && user.getPortfolioLink().contains("linkedin"))
                    branchUniversalObject.addContentMetadata("$og_portfolio_link",
                            user.getPortfolioLink());

                // Tags the link with the "sms" channel and the "invite" feature.
                LinkProperties linkProperties = new LinkProperties()
                        .setChannel("sms");

                linkProperties.setFeature("invite");

                // Link creation is asynchronous; the dialog stays up until the callback below
                // runs.
                branchUniversalObject.generateShortUrl(getApplicationContext(), linkProperties,
                        new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    // inviteContact runs before the link is cached, so if it fails
                                    // into updateDatabase the link is still saved for the next
                                    // share.
                                    inviteContact(url);
                                    RPUtility.saveValue(getApplicationContext(), "card_share_link", url);
                                } else {
                                    // On error the dialog closes and nothing is queued or cached,
                                    // so the next attempt calls Branch again.
                                    dismissProgressDialog();
                                    RPUtility.showAlertDialog(getApplicationContext(), getString(R.string.could_not_share_card));
                                }
                            }
                        }
                );
            } else
                inviteContact(url);
        } else dismissProgressDialog();
    }

    /**
     * Share passes false, so the user cannot close the dialog while a link is being made.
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
     * {@inheritDoc}
     */
    @Override
    public void onAPIResponse(boolean mSuccess, String mResponse, int iResponseCode, int iWebserviceCode) {
        // The dialog is closed before any parsing, so every outcome below leaves it closed.
        dismissProgressDialog();
        switch (iWebserviceCode) {
            // Only webservice code 62 is handled; other codes just close the dialog.
            case 62:
                try {
                    if (mSuccess) {
                        JSONObject json = new JSONObject(mResponse);
                        // A missing "hasError" key reads as false and counts as success.
                        boolean error = json.optBoolean("hasError");
                        if (!error) {
                            Toast.makeText(getApplicationContext(), getString(R.string.invites_sent), Toast.LENGTH_SHORT).show();

                            JSONObject obj = json.optJSONObject("model");
                            if (obj != null && obj.has("rippleUser")) {
                                // A "rippleUser" in the model is saved locally, marked synced (1),
                                // updated when its id already exists and added otherwise. A
                                // non-numeric id throws and goes to the catch.
                                rpRippleUser = new RPRippleUser(obj.getJSONObject("rippleUser"));
                                databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
                                boolean res = databaseHelper.checkContactRippleUser(Integer.parseInt(rpRippleUser.getRippleUserId()));
                                rpRippleUser.setSynced(1);
                                if (res) {
                                    databaseHelper.updateContactRippleUser(rpRippleUser);
                                } else {
                                    databaseHelper.addContactRippleUser(rpRippleUser);
                                }

                                if (rpRippleUser.getContactEmails() != null && rpRippleUser.getContactEmails().size() > 0) {
                                    for (RPEmail rpEmail : rpRippleUser.getContactEmails()) {
                                        // Each email overwrites the last, so the last email in the
                                        // list is shown.
                                        tv_email.setText(rpEmail.getEmail());
                                    }
                                } else
                                    ll_emailContainer.setVisibility(View.INVISIBLE);
                            } else {
                                ll_emailContainer.setVisibility(View.INVISIBLE);
                                tv_phoneNo.setText(tv_countryCode.getText().toString() + " " + et_phoneNumber.getText().toString());
                            }
                        } else {
                            dismissProgressDialog();
                            // A reply with an error is handled like a failed call: the request is
                            // queued and the SMS app is opened.
                            updateDatabase();
                        }
                    } else {
                        dismissProgressDialog();
                        updateDatabase();
                    }
                    // Reached on every branch above, with false so the SMS app is not opened again
                    // here.
                    showSaveContactView(tv_countryCode.getText().toString() + " " + et_phoneNumber.getText().toString(), false);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse or database errors only show a toast; the view is left as it was.
                    Toast.makeText(getApplicationContext(), getString(R.string.invites_not_sent), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showSaveContactView(String phoneNumber, boolean showSMSIntent) {
        // Stored so onRequestPermissionsResult can open SMS to the same number.
        this.phoneNumber = phoneNumber;
        toolbar.setTitle(getResources().getString(R.string.create_phone_contact));
        ll_inviteContactContainer.setVisibility(View.INVISIBLE);
        ll_createContactContainer.setVisibility(View.VISIBLE);
        sv_scrollContainer.setBackgroundColor(Color.WHITE);
        rl_share.setVisibility(View.GONE);
        rl_save.setVisibility(View.VISIBLE);
        // Null until onCreateOptionsMenu runs; in that case hideShareMenu sets the menu state
        // instead.
        if (skipMenuItem != null) {
            skipMenuItem.setVisible(true);
            shareMenuItem.setVisible(false);
        }

        if (rpRippleUser != null) {
            // The first name, a space and the capitalised last name go into the name field, and
            // the cursor is placed at its end.
            et_firstName.setText(RPUtility.upperCaseFirst(rpRippleUser.getFirstName() + " " + RPUtility.upperCaseFirst(rpRippleUser.getLastName())));
            et_firstName.setSelection(et_firstName.getText().toString().length());
            if (rpRippleUser.getContactEmails() != null && rpRippleUser.getContactEmails().size() > 0) {
                for (RPEmail rpEmail : rpRippleUser.getContactEmails()) {
                    // As in onAPIResponse, the last email in the list is the one shown.
                    tv_email.setText(rpEmail.getEmail());
                }
            } else
                ll_emailContainer.setVisibility(View.INVISIBLE);
        } else {
            // Without a user there is no email, so its row is hidden and saveContactToPhone adds
            // no email.
            ll_emailContainer.setVisibility(View.INVISIBLE);
        }
        tv_phoneNo.setText(phoneNumber);

        // Opens the SMS app with the current message and this display number.
        if (showSMSIntent)
            openSMSIntent(phoneNumber);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // we have to check only for send sms permission, on success we open sms intent.
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            // Only a granted SEND_SMS entry reacts. Every returned permission is checked, so the
            // order of the array does not matter.
            if (Manifest.permission.SEND_SMS.equals(permission)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    openSMSIntent(phoneNumber);
                }
            }
        }
    }

    /**
     * Adds the name label tutorial when the create contact view is visible
     */
    public void showTutorialonNameLabel() {
        // During onCreate this is true only when the activity opened straight into the save view.
        if (ll_createContactContainer.getVisibility() == View.VISIBLE) {

            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(R.string.ENTER_YOUR_NAME));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.ENTER_YOUR_NAME_SUB_HEAD));
            rpTutorialModel.setPadding(20);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.CREATE_PHONE_CONTACT));
            rpTutorialModel.setShown(false);
            // Order 0 and the constant "create_contact_1" identify this step to RPTutorial.
            rpTutorialModel.setOrder(0);
            rpTutorialModel.setConstant("create_contact_1");
            rpTutorialModel.setView(tv_first_name);
            rpTutorial.addTutorials(rpTutorialModel);
        }
    }

    public void showTutorialonSaveButton() {
        // Queued only if the save row is visible when onCreate calls this; it shares order 0 and
        // is marked "create_contact_2".
        if (rl_save.getVisibility() == View.VISIBLE) {
            {

                RPTutorialModel rpTutorialModel = new RPTutorialModel();
                rpTutorialModel.setHeading(getResources().getString(R.string.SAVE_CONTACT));
                rpTutorialModel.setSubHeading(getResources().getString(R.string.SAVE_CONTACT_SUB_HEAD));
                rpTutorialModel.setPadding(20);
                rpTutorialModel.setOnScreen(getResources().getString(R.string.CREATE_PHONE_CONTACT));
                rpTutorialModel.setShown(false);
                rpTutorialModel.setOrder(0);
                rpTutorialModel.setConstant("create_contact_2");
                // Highlights the save layout around the Save text rather than the text itself.
                rpTutorialModel.setView(ll_save);
                rpTutorial.addTutorials(rpTutorialModel);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release the callback
        if (rpTutorial != null)
            rpTutorial.screenVisible(false);
        if (tutorialHandler != null && tutorialRunnable != null) {
            // Removes the pending runnable so it does not run after the activity is destroyed.
            tutorialHandler.removeCallbacks(tutorialRunnable);
            Log.e("Create Contact status ", "Stopped");
        }

    }

    /**
     * This method handles on pause tutorial stuff
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Same cleanup as onDestroy; onResume reposts the runnable only if it has never run.
        if (rpTutorial != null)
            rpTutorial.screenVisible(false);
        if (tutorialHandler != null && tutorialRunnable != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
            Log.e("Create Contact status ", "Stopped");

        }

    }
    /**
     * Each run shows the queued tutorial steps, then posts itself again 3000 ms later, so it keeps
     * running until onPause or onDestroy removes it.
     */
    private Runnable tutorialRunnable = new Runnable() {
        public void run() {
            rpTutorial.showTutorial();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
            isRunning=true;
            Log.e("Create Contact status ", "Running");
        }
    };



}
