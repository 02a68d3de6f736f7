/*
 * Lets the user pick one or more cards from a list of users read from the local database, with
 * search, select-all and clear. When the user shares, it returns the chosen users' IDs as a JSON
 * array string under "rippleUsers", along with the "sharedObjectId" extra it was started with.
 * onCreate reads that extra, binds the views, attaches listeners and then loads the list. The
 * listeners reach the adapter only when they fire, after loading. The list instance handed to the
 * adapter is the one search later clears and refills before notifying the adapter.
 */
package com.belrinia.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.carousel.RippleContactListAdapter;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;

import java.util.ArrayList;

import org.json.JSONArray;

public class RPSelectRippleCardActivity extends AppCompatActivity implements RippleContactListAdapter.RippleContactOnClickListener {
    private EditText et_search;
    private TextView tv_share;
    private TextView tv_selectAll;
    private TextView tv_clear;
    private RecyclerView rv_rippleCards;
    private Toolbar toolbar;
    private RippleContactListAdapter rippleCardListAdapter;
    private ArrayList<RPRippleUser> rpRippleUsers;
    private RPDatabaseHelper databaseHelper;
    private String sharedObjectId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is absent; the value is only carried through
        // and returned unchanged in returnSelectedValues.
        sharedObjectId = getIntent().getStringExtra("sharedObjectId");
        setContentView(R.layout.layout_ripple_card_picker);
        // Keeps the soft keyboard hidden when the screen opens, even though the toolbar holds an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initUI();

        setUpListeners();

        loadCarousel();
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        et_search = (EditText) toolbar.findViewById(R.id.search_bar);

        et_search.setHint(getResources().getString(R.string.search_by_name));

        tv_clear = (TextView) findViewById(R.id.tv_clear);
        tv_selectAll = (TextView) findViewById(R.id.tv_select_all);
        tv_share = (TextView) findViewById(R.id.tv_share);
        rv_rippleCards = (RecyclerView) findViewById(R.id.rv_ripple_cards);

        databaseHelper = RPDatabaseHelper.getInstance(this);
    }

    private void setUpListeners() {
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rippleCardListAdapter.clearSelection();
            }
        });
        tv_selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rippleCardListAdapter.selectAll();
            }
        });
        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedValues();
            }
        });
        // A non-empty search field makes the first press clear the text instead of leaving.
        // Clearing fires the text watcher, which reruns search with "" and so reloads the full
        // list.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_search.getText().toString().isEmpty()) {
                    onBackPressed();
                } else {
                    et_search.setText("");
                    RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
                }
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Uses the field's whole current text on every change, so each keystroke runs a
                // fresh query.
                search(et_search.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        rv_rippleCards.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hides the keyboard only for scrolls in the positive direction (down or right);
                // scrolling back up leaves it open.
                if (dx > 0 || dy > 0) {
                    RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
                }
            }
        });
    }

    private void loadCarousel() {
        // The adapter receives the list with letter header entries already inserted.
        rpRippleUsers = addAlphabets(databaseHelper.getRippleUsers());
        rippleCardListAdapter = new RippleContactListAdapter(rpRippleUsers, this);
        rippleCardListAdapter.setOnItemClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv_rippleCards.setLayoutManager(linearLayoutManager);
        rv_rippleCards.setAdapter(rippleCardListAdapter);
    }

    // Inserts a header entry holding the first letter before each group of users with the same initial
    private ArrayList<RPRippleUser> addAlphabets(ArrayList<RPRippleUser> rpRippleUsers) {
        ArrayList<RPRippleUser> tempList;
        int i = 0;
        // Null or empty input returns a new empty list, never null, so callers can addAll the
        // result directly.
        if (rpRippleUsers != null && rpRippleUsers.size() > 0) {
            tempList = new ArrayList<>();
            RPRippleUser rpRippleUser = new RPRippleUser();
            // Takes the first character of each first name, so every user must have a non-null,
            // non-empty first name or charAt throws.
            rpRippleUser.setFirstName(String.valueOf(rpRippleUsers.get(0).getFirstName().charAt(0)));
            rpRippleUser.setLastName("");

            tempList.add(rpRippleUser);
            // Compares each user with the next and, when the initials differ, adds a header for
            // the next letter after the current user. For Anna, Alex, Ben this gives [A, Anna,
            // Alex, B, Ben]. The comparison is case-sensitive, and a letter that reappears after
            // another letter gets a second header.
            for (i = 0; i < rpRippleUsers.size() - 1; i++) {
                RPRippleUser rUser = new RPRippleUser();
                char current = rpRippleUsers.get(i).getFirstName().charAt(0);
                char next = rpRippleUsers.get(i + 1).getFirstName().charAt(0);
                if (current == next) {
                    tempList.add(rpRippleUsers.get(i));
                } else {
                    tempList.add(rpRippleUsers.get(i));
                    rUser.setFirstName(String.valueOf(next));
                    tempList.add(rUser);
                }
            }
            // After the loop, i equals size minus one (0 for a one-user list, where the loop never
            // runs), so this adds the last user, which the loop only compared.
            tempList.add(rpRippleUsers.get(i));
            return tempList;
        } else {
            tempList = new ArrayList<>();
            return tempList;
        }
    }


    public void search(final String searchString) {
        // Empties the adapter's list at once; the refill runs in a later message posted to this
        // thread's Handler.
        rpRippleUsers.clear();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<RPRippleUser> list = new ArrayList<>();
                if (searchString == null || searchString.equals("")) {
                    // An empty search reloads all users; otherwise only the users matching the
                    // text are fetched, and both results get letter headers.
                    list = RPSelectRippleCardActivity.this.addAlphabets(databaseHelper.getRippleUsersAsync());
                } else {
                    list = RPSelectRippleCardActivity.this.addAlphabets(databaseHelper.searchUsers(searchString));
                    if (list == null || list.size() <= 0) {
                    }
                }
                rpRippleUsers.addAll(list);
                rippleCardListAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Both listener callbacks do nothing in this screen.
     */
    @Override
    public void onContactClick(RPRippleUser rpRippleUser) {

    }

    @Override
    public void invitePeople() {

    }

    private void returnSelectedValues() {
        // With nothing selected, shows an alert and keeps the screen open without setting a
        // result.
        if (rippleCardListAdapter.getSelectedUsers().size() == 0) {
            RPUtility.showAlertDialog(this, getResources().getString(R.string.select_one_or_more_cards));
        }else{
            JSONArray shareIdsJsonArray = new JSONArray();
            for (RPRippleUser rpRippleUser : rippleCardListAdapter.getSelectedUsers()) {
                // Puts each selected user's ID into the array in the order the adapter returns
                // them.
                shareIdsJsonArray.put(rpRippleUser.getRippleUserId());
            }
            // Sends back both the ID array as a JSON string and the sharedObjectId received in
            // onCreate.
            setResult(Activity.RESULT_OK, (new Intent().putExtra("rippleUsers", shareIdsJsonArray.toString())).putExtra("sharedObjectId",sharedObjectId));
            finish();
            // Called after finish() so the exit uses these animations instead of the default
            // transition.
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED with no data.
        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }
}
