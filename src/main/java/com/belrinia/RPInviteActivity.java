/*
 * Shows the device's phone contacts in a selectable list and queues a card-share invite for each
 * selected contact. A CursorLoader queries the phone-number rows whose display name matches the
 * search text. onLoadFinished merges rows with the same normalised number into the list the
 * adapter displays. On the first unfiltered load it also selects everything. Tapping share reuses
 * a stored share link or creates a short link with Branch. shareCard then parses each selected
 * number with libphonenumber and stores one JSON request per contact through the database helper.
 */
package com.belrinia;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrinia.contacts.adapter.RPPhoneContactAdapter;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPCardShareRequest;
import com.belrinia.model.RPContact;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles user invite
 * 
 */
public class RPInviteActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, APIObserver, RPPhoneContactAdapter.RippleContactOnClickListener {

    private String mSearchString = "";
    /**
     * Holds the single argument for the LIKE placeholder in SELECTION; onCreateLoader overwrites
     * element 0 with the wrapped pattern before every query, so the initial value only sizes the
     * array.
     */
    private String[] mSelectionArgs = {mSearchString};
    long mContactId;
    String mContactKey;
    Uri mContactUri;

    // Defines an array that contains column names to move from
    // the Cursor to the list.
    @SuppressLint("InlinedApi")
    private final static String[] FROM_COLUMNS = {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY :
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            ,ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    // Defines an array that contains resource ids for the layout views
    // that get the Cursor column contents.
    private final static int[] TO_IDS = {
    };



    // Define global mutable variables
    RecyclerView mContactsList;

    /**
     * Column order matters: onLoadFinished reads the name through PROJECTION[0] and the number
     * through PROJECTION[1], so reordering these entries changes which values become the name and
     * phone. _ID here is the id of the phone data row, which becomes the RPContact id.
     */
    @SuppressLint("InlinedApi")
    private final static String[] PROJECTION =
            {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY :
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    , ContactsContract.CommonDataKinds.Phone.NUMBER
                    ,ContactsContract.CommonDataKinds.Phone._ID,
            };

    private  static final int CONTACT_ID_INDEX = 0;
    private  static final int CONTACT_KEY_INDEX = 1;

    /**
     * Bound to "%" + search + "%", so an empty search gives "%%", which matches every row with a
     * non-null name. Rows whose name column is NULL never satisfy LIKE and are not returned.
     */
    @SuppressLint("InlinedApi")
    private final static String SELECTION =
            Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.HONEYCOMB ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " LIKE ? " :
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? ";


    private RPApplication application;
    private ProgressDialog progressBar;
    private RPDatabaseHelper databaseHelper;
    /**
     * The same list instance is handed to the adapter in initUI, so it must be cleared and
     * refilled in place, never reassigned.
     */
    private ArrayList<RPContact> rpContacts = new ArrayList<>();
    /**
     * Filled only once, from the first load made while the search box is empty, and then given to
     * the adapter as its unfiltered list; later searches leave it untouched.
     */
    private ArrayList<RPContact> rpOrifinalContacts = new ArrayList<>();
    private RPPhoneContactAdapter phoneContactAdapter;
    private static final byte INVITE_TYPE_SMS = 1;
    private static final byte INVITE_TYPE_EMAIL = 2;
    private static final byte INVITE_TYPE_BOTH = 3;
    /**
     * Compared against the INVITE_TYPE constants in onAPIResponse; any other value, including this
     * initial -1, falls into the branch that tracks both the SMS and the email event.
     */
    private int mInviteType = -1;
    private String shareId;
    private Toolbar toolbar;
    private MenuItem searchMenuItem;
    private LinearLayout ll_searchContainer;
    private TextView tv_contactCount;
    private EditText et_search;
    private ImageView cancelSearch;
    private CheckBox cb_selectAll;
    /**
     * Lets onContactClick uncheck the select-all box without the checkbox listener clearing every
     * selection; the listener consumes the false value and resets it to true.
     */
    private boolean shouldClear = true;
    private String url;
    private BroadcastReceiver networkReceiver;
    private EditText etSearch;
    private RelativeLayout rl_titleContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite);

        application = (RPApplication) getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());

        // initUI must run before registerListener, because the listeners are attached to the
        // toolbar, views and adapter that initUI creates.
        initUI();
        registerListener();
        final RPInviteActivity activity = this;
        // Posting defers the first contacts query until after onCreate returns and the main-thread
        // queue reaches it; loader id 0 is the same id the search watcher restarts.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // Initializes the loader
                getLoaderManager().initLoader(0, null, activity);
            }
        });

        IntentFilter intentFilter = new IntentFilter("com.ripple.NETWORK_CHANGE");
        // The receiver is created only if none exists yet; it is registered here and unregistered
        // in onDestroy, so the two calls stay paired for each activity instance.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.hasExtra("IS_ONLINE")){
                        if(intent.getBooleanExtra("IS_ONLINE", false)){
                        }
                    }
                }
            };
        }
        registerReceiver(networkReceiver, intentFilter);
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar shows the custom title container (rl_titleContainer) instead of the default
        // title, which is set empty here.
        toolbar.setTitle("");

        rl_titleContainer = (RelativeLayout) toolbar.findViewById(R.id.rl_title_container);
        ll_searchContainer = (LinearLayout) toolbar.findViewById(R.id.ll_search_container);
        et_search = (EditText) toolbar.findViewById(R.id.et_search);
        tv_contactCount = (TextView) findViewById(R.id.tv_contact_count);
        cb_selectAll = (CheckBox) findViewById(R.id.cb_select_all);


        mContactsList = (RecyclerView) findViewById(R.id.rv_contact_list);
        // The adapter keeps the rpContacts reference, which is why onLoadFinished refills that
        // list and then calls notifyDataSetChanged.
        phoneContactAdapter =  new RPPhoneContactAdapter(this,rpContacts);

        // Set the adapter for the list view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        mContactsList.setLayoutManager(linearLayoutManager);
        mContactsList.setAdapter(phoneContactAdapter);

        // A single dialog is created per activity and reused by showProgressDialog and
        // dismissProgressDialog.
        progressBar = new ProgressDialog(this);

    }

    private void registerListener() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If search view is visible then just hide that and show RP card title bar else finish activity
                if(ll_searchContainer.getVisibility() == View.VISIBLE) {
                    hideSearchBar();
                    // Clearing a non-empty search fires the text watcher, which reloads the full
                    // unfiltered contact list; the emptiness check avoids a reload when nothing
                    // was typed.
                    if(!et_search.getText().toString().isEmpty())
                        et_search.setText("");
                } else
                    onBackPressed();
            }
        });

        cb_selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking selects every contact in the adapter. Unchecking clears the selection
                // only when the user did it; when onContactClick unchecks the box, shouldClear is
                // false, so the other selections are kept.
                if (isChecked)
                    phoneContactAdapter.selectAll();
                else {
                    if(shouldClear)
                        phoneContactAdapter.clearSelection();
                    else
                        shouldClear = true;
                }
            }

        });

        final RPInviteActivity activity = this;
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Each keystroke posts a runnable that stores the text and restarts loader 0.
                // onCreateLoader then reads mSearchString, so typing "an" queries names LIKE
                // "%an%".
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mSearchString = s.toString();
                        getLoaderManager().restartLoader(0, null, activity);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mContactsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hides the keyboard only on scroll steps larger than 30 pixels on either axis, so
                // tiny movements while typing do not close it.
                if (Math.abs(dx) > 30 || Math.abs(dy) > 30) {
                    RPUtility.hideSoftKeyboard(getApplicationContext(), RPInviteActivity.this.getCurrentFocus());
                }
            }
        });

        // The activity receives per-contact selection changes from the adapter and handles the
        // share button through onClick.
        phoneContactAdapter.setRippleContactOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
    }


    @Override
    public void onContactClick(RPContact rpContact, boolean isSelected) {

        // Deselecting any single contact while select-all is checked unchecks the box; shouldClear
        // is set first so the checkbox listener leaves the rest of the selection as it is.
        if(!isSelected) {
            if (cb_selectAll.isChecked()) {
                shouldClear = false;
                cb_selectAll.setChecked(false);
            }
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        /*
         * Makes search string into pattern and
         * stores it in the selection array
         */
        mSelectionArgs[0] = "%" + mSearchString + "%";
        // Starts the query
        return new CursorLoader(
                RPInviteActivity.this,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                SELECTION,
                mSelectionArgs,
                Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.HONEYCOMB ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " ASC" :
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.HONEYCOMB) {
        }
        // The displayed list is rebuilt from scratch on every load, so results from an earlier
        // search never remain.
        rpContacts.clear();
        // Positions before the first row so the loop below visits every row
        data.moveToPosition(-1);
        getContentResolver();
        // Keyed by the phone number with "+", spaces and "-" removed, so several rows with the
        // same number become one contact. For example "+1 555-0100" and "15550100" share the key
        // "15550100". A later row replaces the value but keeps the first row's position in
        // insertion order.
        LinkedHashMap<String,RPContact> rpContactHashMap = new LinkedHashMap<>();

        //gets the country calling code
        String countryCallCodeString = RPUtility.getCountryCode(getApplicationContext());
        if (countryCallCodeString != null && !countryCallCodeString.equals("")) {
            //Strips '+' from the country code
            countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
            PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCallCodeString));
        }

        PhoneNumberUtil.getInstance();

        while (data.moveToNext()) {

            String contactId = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

            int nameIndex = data.getColumnIndex(PROJECTION[0]);
            int phoneIndex = data.getColumnIndex(PROJECTION[1]);
            String name = data.getString(nameIndex);
            String phoneNumber = data.getString(phoneIndex);
            // A row with a null number makes replace throw; the exception is caught and only that
            // row is skipped.
            try {
                if (name == null)
                    name = "";
                // The contact keeps the number exactly as stored on the device; only the map key
                // uses the stripped form, and shareCard parses the stored value.
                RPContact rpContact = new RPContact(name, contactId, phoneNumber, "");
                phoneNumber = phoneNumber.replace("+", "");
                phoneNumber = phoneNumber.replace(" ", "");
                phoneNumber = phoneNumber.replace("-", "");
                rpContactHashMap.put(phoneNumber, rpContact);


            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        for (RPContact rpContact : rpContactHashMap.values()) {
            rpContacts.add(rpContact);
        }

        // Runs only for the first load made with an empty search box. It records the full list,
        // fills the count text by replacing ":contactsCount", and preselects every contact.
        // setChecked(true) also fires the checkbox listener, which calls selectAll again.
        if (rpOrifinalContacts.size() == 0 && et_search.getText().toString().isEmpty()) {
            rpOrifinalContacts.addAll(rpContacts);
            phoneContactAdapter.setUnfilteredList(rpOrifinalContacts);
            String contactCountMessage = getString(R.string.contacts_count);
            contactCountMessage = contactCountMessage.replace(":contactsCount", rpOrifinalContacts.size() + "");
            tv_contactCount.setText(contactCountMessage);
            phoneContactAdapter.selectAll();
            cb_selectAll.setChecked(true);
        }

        // Needed on every load, including filtered ones, because rpContacts was changed in place.
        phoneContactAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /*
         * Clears the loaded contacts.
         */
        rpContacts.clear();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rpinvite, menu);
        // Stored so that showSearchBar and hideSearchBar can toggle the search icon; the search
        // bar is only opened from this menu item, so the field is set before either is used.
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()){
            case R.id.action_search:
                showSearchBar();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    /**
     * Swaps the title container for the search container and hides the search icon; hideSearchBar
     * reverses all three changes.
     */
    private void showSearchBar() {
        ll_searchContainer.setVisibility(View.VISIBLE);
        rl_titleContainer.setVisibility(View.GONE);
        searchMenuItem.setVisible(false);
    }

    private void hideSearchBar() {
        rl_titleContainer.setVisibility(View.VISIBLE);
        ll_searchContainer.setVisibility(View.GONE);
        searchMenuItem.setVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(networkReceiver);
    }

    private void generateLinkAndShare() {
        RPUtility.hideSoftKeyboard(this,this.getCurrentFocus());
        showProgressDialog(getResources().getString(R.string.sharing_your_card), false);

        // A link saved by an earlier successful generation is reused, so the Branch request is
        // made only when no non-empty value is stored under "card_share_link".
        String value = RPUtility.getValue(getApplicationContext(), "card_share_link");
        if(value != null && !value.isEmpty()) {
            shareCard(value);
        } else {
            final RPRippleUser user = databaseHelper.getCurrentUser();
            String title = getResources().getString(R.string.branchio_invite_title);
            // The invite title template has its ":fromUser" placeholder replaced by the user's
            // first name with its first letter in upper case.
            title = title.replace(":fromUser", RPUtility.upperCaseFirst(user.getFirstName()));
            getResources().getString(R.string.branchio_invite_description);

            BranchUniversalObject buo = new BranchUniversalObject()
                    .setCanonicalIdentifier("ripplecardshare/" + user.getRippleUserId())
                    .setTitle(RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                    .setContentDescription(user.getJob() + ", " + user.getCompany())
                    .setContentImageUrl(user.getThumbnail())
                    .addContentMetadata("fromUserId", user.getRippleUserId())
                    .addContentMetadata("fromName", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                    .addContentMetadata("identifier", user.getUserName())
                    .addContentMetadata("$og_custom_title", title)
                    .addContentMetadata("$og_full_name", RPUtility.upperCaseFirst(user.getFirstName()) + " " + RPUtility.upperCaseFirst(user.getLastName()))
                    .addContentMetadata("$og_main_image", user.getProfilePicUrl())
                    .addContentMetadata("$og_designation", user.getJob() + "," + user.getCompany());

            try {
                // Slashes become underscores and the result is URL-encoded, so the username fits
                // in one path segment; for example "a/b c" becomes "a_b+c", because URLEncoder
                // encodes a space as "+".
                String downloadableUserName = user.getUserName().replaceAll("/", "_");
                downloadableUserName = URLEncoder.encode(downloadableUserName, "utf-8");
                buo.addContentMetadata("$og_download_link", "https://www.vcardhost.example/displaycard/getvcard/" + downloadableUserName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the first stored phone number and the first email are added to the link
            // metadata.
            if (user.getContactNumbers() != null && user.getContactNumbers().size() > 0) {
                buo.addContentMetadata("$og_phone_no", ((RPPhone) user.getContactNumbers().get(0)).getPhoneNumber());
            }

            if (user.getContactEmails() != null && user.getContactEmails().size() > 0) {
                buo.addContentMetadata("$og_email", ((RPEmail) user.getContactEmails().get(0)).getEmail());
            }

            // The portfolio link is added only when it contains "linkedin".
            if (user.getPortfolioLink() != null && user.getPortfolioLink().contains("linkedin")) {
                buo.addContentMetadata("$og_portfolio_link", user.getPortfolioLink());
            }

            LinkProperties lp = new LinkProperties().setChannel("sms");
            lp.setFeature("invite");
            buo.generateShortUrl(getApplicationContext(), lp, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    // On success the cards are queued first and the link is then saved for reuse.
                    // On error the progress dialog is closed and an alert is shown instead.
                    if (error == null) {
                        shareCard(url);
                        RPUtility.saveValue(getApplicationContext(), "card_share_link", url);
                    } else {
                        dismissProgressDialog();
                        RPUtility.showAlertDialog(getApplicationContext(), getString(R.string.could_not_share_card));
                    }
                }
            });
        }
    }

    private void shareCard(String url) {
        this.url = url;
        // Collects the selected contacts and builds the invite text by replacing "$2" with the
        // sender's capitalised name and "$1" with the link.
        Collection<RPContact> rpSelectedContacts = phoneContactAdapter.getSelectedUsers();
        RPRippleUser myUser = databaseHelper.getUserDetails();

        String name = RPUtility.upperCaseFirst(myUser.getFirstName()) + " " + RPUtility.upperCaseFirst(myUser.getLastName());
        String message = getString(R.string.sms_invite_contact).replace("$2", name);
        message = message.replace("$1", url);

        //gets the country calling code
        String countryCallCodeString = RPUtility.getCountryCode(getApplicationContext());
        // Region used to parse numbers that have no international prefix. It defaults to "IN" and
        // is replaced by the region for the stored calling code, e.g. "+44" becomes 44 and then
        // "GB".
        String region2 = "IN";

        if (countryCallCodeString != null && !countryCallCodeString.equals("")) {
            //Strips '+' from the country code
            countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
            region2 = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCallCodeString));
        }

        PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();

        // With no contacts selected, nothing is queued, the dialog is dismissed and the activity
        // stays open.
        if (rpSelectedContacts.size() > 0) {
            for (RPContact rpContact : rpSelectedContacts) {

                try {
                    // The parse gives separate country-code and national-number fields, so "07700
                    // 900123" parsed with region "GB" yields country code 44 and national number
                    // 7700900123.
                    Phonenumber.PhoneNumber phoneNumber = mPhoneUtil.parse(rpContact.getPhone(), region2);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("inviteMessage", message);
                    jsonObject.put("countryCode", phoneNumber.getCountryCode() + "");
                    jsonObject.put("phoneNumber", phoneNumber.getNationalNumber());
                    jsonObject.put("link", url);

                    RPCardShareRequest rpCardShareRequest = new RPCardShareRequest(jsonObject);
                    // Each contact becomes its own queued request holding the message, country
                    // code, national number and link; a contact whose number fails to parse is
                    // skipped and the rest are still queued.
                    databaseHelper.queueCardShareRequest(rpCardShareRequest);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The confirmation toast and finishing happen once after the loop, even if some
            // contacts were skipped.
            Toast.makeText(getApplicationContext(), getString(R.string.card_shared), Toast.LENGTH_SHORT).show();
            RPInviteActivity.this.finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        dismissProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_share:
                generateLinkAndShare();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Finishes directly instead of calling super, so the activity always closes with the
            // custom slide animation.
            RPInviteActivity.this.finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onAPIResponse(boolean status, String responseString, int statusCode, int taskCode) {

        RPUtility.CCDisplayLog("RPInviteActivity success "+status);
        RPUtility.CCDisplayLog("RPInviteActivity response "+responseString);
        RPUtility.CCDisplayLog("RPInviteActivity responseCode "+statusCode);

        // The application-level progress dialog is dismissed for every task code before the
        // response is examined.
        application.dismissProgressDialog();

        switch (taskCode) {

            // On a response with hasError false, analytics events are recorded by mInviteType: SMS
            // or email send one event, and any other value sends both.
            case 53: {
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    boolean hasError = jsonObject.optBoolean("hasError");

                    if (!hasError) {

                        if(mInviteType == INVITE_TYPE_SMS)
                            GoogleAnalyticsHelper.trackEvents(RPInviteActivity.this, "ripple_card", "share_your_card", "Ripple Card shared through sms");
                        else if(mInviteType == INVITE_TYPE_EMAIL)
                            GoogleAnalyticsHelper.trackEvents(RPInviteActivity.this, "ripple_card", "share_your_card", "Ripple Card shared through email");
                        else {
                            GoogleAnalyticsHelper.trackEvents(RPInviteActivity.this, "ripple_card", "share_your_card", "Ripple Card shared through sms");
                            GoogleAnalyticsHelper.trackEvents(RPInviteActivity.this, "ripple_card", "share_your_card", "Ripple Card shared through email");

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            // On success the "rippleShareLink" value inside "model" is stored through
            // RPUtility.setMyShareId; any parse failure is caught and the dialog is dismissed
            // again in finally.
            case 55: {

                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    boolean hasError = jsonObject.optBoolean("hasError");
                    if (!hasError) {
                        JSONObject jsonModel = jsonObject.optJSONObject("model");
                        if (jsonModel != null) {
                            String rippleShareId = jsonModel.optString("rippleShareLink");
                            if (rippleShareId != null) {
                                RPUtility.setMyShareId(this,rippleShareId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    application.dismissProgressDialog();
                }
            }
            break;
        }

    }

    private JSONArray getPhoneNumbersJSONArray(int inviteMode) {
        JSONArray pnoJsonArray = new JSONArray();
        return pnoJsonArray;
    }
    private JSONArray getEmailsJSONArray(int inviteMode) {
        JSONArray emailJsonArray = new JSONArray();
        return emailJsonArray;
    }

    /**
     * Configures and shows the shared dialog with the given message; generateLinkAndShare passes
     * false so the user cannot dismiss it while sharing runs.
     */
    private void showProgressDialog(String string, boolean isCancelable) {
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(string);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    /**
     * Called from shareCard and from the link-creation error path, so the dialog is closed whether
     * or not sharing succeeds.
     */
    private void dismissProgressDialog() {
        progressBar.dismiss();
    }
}
