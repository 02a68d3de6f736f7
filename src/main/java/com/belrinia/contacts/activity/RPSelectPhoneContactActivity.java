/*
 * Lists the phone's contacts that have numbers, filtered by a search box, for picking recipients
 * of a share message. The launching intent picks the mode. With a "share_contact_message" extra,
 * the message is kept and ShareAnyRPCardAdapter drives the list and the SMS button; without it,
 * QuickShareContactsAdapter is used and the share button row is hidden. Contacts arrive through a
 * CursorLoader with id 0. Each search edit updates mSearchString and restarts that loader, and
 * onLoadFinished refills the shared rpContacts list in place and notifies the active adapter. A
 * network broadcast receiver lives from onCreate to onDestroy.
 */
package com.belrinia.contacts.activity;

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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.contacts.adapter.QuickShareContactsAdapter;
import com.belrinia.contacts.adapter.ShareAnyRPCardAdapter;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPContact;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class RPSelectPhoneContactActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ShareAnyRPCardAdapter.RippleContactOnClickListener, View.OnClickListener {

    /*
     * A set of content fetch variables required to query phone content provider.
     */
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION = { //
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Phone.DISPLAY_NAME_PRIMARY
                    : Phone.DISPLAY_NAME, Phone.NUMBER, Phone._ID};

    // Filter contacts by display name
    @SuppressLint("InlinedApi")
    private static final String SELECTION = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? //
            Phone.DISPLAY_NAME_PRIMARY + " LIKE ? "
            : Phone.DISPLAY_NAME + " LIKE ? ";
    private Toolbar toolbar;
    private TextView tv_contactCount;
    private ImageView cancelSearch;
    private RelativeLayout rl_titleContainer, rl_share_button;
    private LinearLayout ll_searchContainer;
    private EditText et_search;
    /**
     * Message text taken from the intent; sendSms sends it as the SMS body.
     */
    private String url;

    /*
     * Views relevant to PhoneContactsActivity.
     */
    private RecyclerView mContactsList;
    /**
     * The list handed to the adapter; onLoadFinished clears and refills this same object, so
     * notifyDataSetChanged shows the new rows.
     */
    private ArrayList<RPContact> rpContacts = new ArrayList<>();
    /**
     * Snapshot of a load made with an empty search, passed to the adapter as its unfiltered list;
     * it is filled only while still empty, and later loads leave it alone.
     */
    private ArrayList<RPContact> rpOrifinalContacts = new ArrayList<>();
    private ShareAnyRPCardAdapter phoneContactAdapter;
    private QuickShareContactsAdapter quickShareContactsAdapter;
    /**
     * Assigned in onCreateOptionsMenu; showSearchBar and hideSearchBar dereference it, so they
     * rely on the menu having been created.
     */
    private MenuItem searchMenuItem;
    private RPApplication application;
    private RPDatabaseHelper databaseHelper;
    private BroadcastReceiver networkReceiver;
    private ProgressDialog progressBar;
    private int mInviteType = -1;

    private boolean shouldClear = true;
    private String mSearchString = "";
    /**
     * One-element argument array shared by every loader; onCreateLoader overwrites its slot with
     * the wildcard pattern before each query.
     */
    private String[] mSelectionArgs = {mSearchString};

    private Intent intent;
    private String shareId;
    private TextView tv_share;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_any_card_activity);

        // init must run before the adapters are wired, since it finds mContactsList, tv_share and
        // rl_share_button.
        init();

        application = (RPApplication) getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getApplicationContext());
        intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("share_contact_message")) {
                url = intent.getStringExtra("share_contact_message");
                // Initialize phone contacts adapter.
                phoneContactAdapter = new ShareAnyRPCardAdapter( //
                        this, // Context
                        rpContacts // Contacts
                );

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

                mContactsList.setLayoutManager(linearLayoutManager);
                mContactsList.setAdapter(phoneContactAdapter);
            } else {
                quickShareContactsAdapter = new QuickShareContactsAdapter(this, rpContacts, tv_share, url);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

                mContactsList.setLayoutManager(linearLayoutManager);
                mContactsList.setAdapter(quickShareContactsAdapter);

                rl_share_button.setVisibility(View.GONE);
            }
        }

        registerListener();

        // Initialize contacts loader.
        final RPSelectPhoneContactActivity activity = this;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posting delays the loader start until after onCreate returns; id 0 is the same
                // id that restartLoader reuses for searches.
                getLoaderManager().initLoader(0, null, activity);
            }
        });


        /*
         * Listen for network status changes
         */
        IntentFilter intentFilter = new IntentFilter("com.ripple.NETWORK_CHANGE");
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isOnline = false;
                    if (intent.hasExtra("IS_ONLINE")) {
                        // isOnline stays false when the broadcast carries no IS_ONLINE extra.
                        isOnline = intent.getBooleanExtra("IS_ONLINE", isOnline);
                    }
                }
            };
        }
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(networkReceiver, intentFilter);


    }

    /**
     * Initialize Components used.
     */
    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*
         * Handle back button behaviour.
         */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle("");

        rl_titleContainer = (RelativeLayout) toolbar.findViewById(R.id.rl_title_container);
        rl_share_button = (RelativeLayout) findViewById(R.id.rl_share_button);

        ll_searchContainer = (LinearLayout) toolbar.findViewById(R.id.ll_search_container);
        et_search = (EditText) toolbar.findViewById(R.id.et_search);

        tv_contactCount = (TextView) findViewById(R.id.tv_contact_count);
        tv_share = (TextView) findViewById(R.id.tv_share);

        /*
         * Screen contacts Management.
         */
        mContactsList = (RecyclerView) findViewById(R.id.rv_contact_list);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rpinvite, menu);
        // Looked up through the toolbar's menu; the search bar methods toggle its visibility.
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                showSearchBar();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Register all Listeners required.
     */
    private void registerListener() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the search bar open, the up arrow closes the bar and clears the text
                // instead of leaving the screen. Clearing fires the text watcher, which reloads
                // the full list. The isEmpty check skips a reload when there was no text.
                if (ll_searchContainer.getVisibility() == View.VISIBLE) {
                    hideSearchBar();
                    if (!et_search.getText().toString().isEmpty()) {
                        et_search.setText("");
                    }
                } else {
                    onBackPressed();
                }

            }
        });

        final RPSelectPhoneContactActivity activity = this;

        // Text change listener for search view
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Set inside the posted runnable just before the restart, because
                        // onCreateLoader reads mSearchString when it builds the new loader.
                        mSearchString = s.toString();
                        getLoaderManager().restartLoader(0, null, activity);
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Set onScroll listener for RecyclerView
        mContactsList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A single scroll step over 30 pixels on either axis hides the soft keyboard;
                // smaller nudges leave it open.
                if (Math.abs(dx) > 30 || Math.abs(dy) > 30) {
                    RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
                }
            }
        });

        // Clicks go to onClick, which dispatches by view id to sendSms.
        findViewById(R.id.tv_share).setOnClickListener(this);

    }

    /**
     * Selection changes are ignored here; sendSms reads the chosen numbers straight from the
     * adapter.
     */
    @Override
    public void onContactClick(RPContact rpContact, boolean select) {
    }


    /**
     * Load the phone contacts using a CursorLoader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Wraps the search text in SQL LIKE wildcards, so typing "an" matches any display name
        // containing "an", and an empty search gives "%%", which matches every name; rows come
        // sorted by display name, ascending.
        mSelectionArgs[0] = "%" + mSearchString + "%";

        return new CursorLoader( //
                this, // Context
                Phone.CONTENT_URI, // URI
                PROJECTION, // Projection
                SELECTION, // Selection
                mSelectionArgs, // Selection args
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Contacts.DISPLAY_NAME_PRIMARY + " ASC"
                        : Contacts.DISPLAY_NAME + " ASC" // Sort
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        /*
         * Clear previous contacts.
         */
        rpContacts.clear();

        /*
         * Move cursor before the first contact so the loop reads every row.
         */
        data.moveToPosition(-1);

        getContentResolver();

        /*
         * Store contacts keyed by number in LinkedHashMap.
         */
        LinkedHashMap<String, RPContact> rpContactHashMap = new LinkedHashMap<String, RPContact>();
        String nonUnicodeCountryCode = "";
        String countryCallCodeString = RPUtility.getCountryCode(getApplicationContext());
        Integer countryCallCode = 0;

        if (countryCallCodeString != null && !countryCallCodeString.equals("")) {
            // The leading "+" is stripped before parsing, e.g. "+44" becomes 44, which
            // PhoneNumberUtil maps to a region code. A value that is still non-numeric makes
            // parseInt throw.
            countryCallCodeString = countryCallCodeString.replaceAll(Pattern.quote("+"), "");
            countryCallCode = Integer.parseInt(countryCallCodeString);
            nonUnicodeCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCallCode);
        }

        PhoneNumberUtil.getInstance();

        // Phone.CONTENT_URI has one row per phone number, so a contact with several numbers yields
        // several rows.
        while (data.moveToNext()) {
            /*
             * Get Contact ID.
             */
            String id = data.getString(data.getColumnIndex(Phone._ID));
            // phoneIndex reads PROJECTION[0], the display-name column, and typeIndex reads
            // PROJECTION[1], the number column.
            int phoneIndex = data.getColumnIndex(PROJECTION[0]);
            int typeIndex = data.getColumnIndex(PROJECTION[1]);

            String contactName = data.getString(phoneIndex);
            String contactNumber = data.getString(typeIndex);

            try {
                // A missing name becomes empty so the contact can still be built.
                if (contactName == null) {
                    contactName = "";
                }

                // The contact keeps the number as read; only the map key is normalized.
                RPContact rpContact = new RPContact(contactName, id, contactNumber, "");

                // Stripping "+", spaces and dashes turns "+1 555-0100" and "15550100" into the
                // same key. The later row then replaces the earlier contact but keeps the key's
                // first position in the LinkedHashMap. A null number throws here; the catch logs
                // it and the row is skipped.
                contactNumber = contactNumber.replace("+", "");
                contactNumber = contactNumber.replace(" ", "");
                contactNumber = contactNumber.replace("-", "");
                rpContactHashMap.put(contactNumber, rpContact);

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // Values come out in insertion order, which follows the cursor's name sort.
        for (RPContact rpContact : rpContactHashMap.values()) {
            rpContacts.add(rpContact);
        }

        // Only a load with an empty search, while the snapshot is still empty, sets the unfiltered
        // list and the count; filtered loads leave both untouched. The count replaces
        // ":contactsCount" in the string resource with the snapshot size.
        if (rpOrifinalContacts.size() == 0 && et_search.getText().toString().isEmpty()) {
            rpOrifinalContacts.addAll(rpContacts);
            if (intent.hasExtra("share_contact_message")) {
                phoneContactAdapter.setUnfilteredList(rpOrifinalContacts);
            } else {
                quickShareContactsAdapter.setUnfilteredList(rpOrifinalContacts);
            }

            String contactCountMessage = getString(R.string.contacts_count);
            tv_contactCount.setText(contactCountMessage.replace(":contactsCount", rpOrifinalContacts.size() + ""));
        }

        // Picked by the same intent extra as in onCreate, so the adapter holding rpContacts is the
        // one notified.
        if (intent.hasExtra("share_contact_message")) {
            phoneContactAdapter.notifyDataSetChanged();
        } else {
            quickShareContactsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Empties the displayed list when the loader's data is reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        /*
         * Clear contacts
         */
        rpContacts.clear();
    }

    /**
     * Show search bar
     */
    private void showSearchBar() {
        // Shows the search field and hides the title and the search menu item; hideSearchBar
        // reverses all three.
        ll_searchContainer.setVisibility(View.VISIBLE);
        rl_titleContainer.setVisibility(View.GONE);
        searchMenuItem.setVisible(false);
    }

    /**
     * Hide search bar
     */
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
        /*
         * Unregister Receiver for network change
         */
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_share:
                sendSms();
                break;

        }

    }


    private void sendSms() {
        // Recipients come from the ShareAnyRPCardAdapter selection.
        Collection<String> numbersArrayList = phoneContactAdapter.getSelectedUsers();

        String toNumbers = "";
        // Joins the numbers with ";". Selections "111" and "222" build "111;222;", and dropping
        // the trailing separator gives "smsto:111;222". No selection gives "smsto:" with no
        // recipients.
        for (String number : numbersArrayList) {
            toNumbers += number + ";";
        }

        // Drop the trailing separator, if any
        if (toNumbers.length() > 0) {
            toNumbers = toNumbers.substring(0, toNumbers.length() - 1);
        }

        Uri sendSmsTo = Uri.parse("smsto:" + toNumbers);
        Intent intent = new Intent(Intent.ACTION_SENDTO, sendSmsTo);
        // The "sms_body" extra prefills the SMS app's message with the shared text.
        intent.putExtra("sms_body", url);
        startActivity(intent);
        // The screen closes right after handing off to the SMS app.
        onBackPressed();
    }


}
