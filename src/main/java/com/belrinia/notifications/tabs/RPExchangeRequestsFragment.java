/*
 * Shows the signed-in user's incoming card exchange requests as a paged, pull-to-refresh list and
 * lets the user open, save, exchange or dismiss each one. Loading always starts with a count
 * request; a positive count triggers a request for page 1, and the endless list asks for later
 * pages through loadData. Every network call passes a request code and this fragment as observer,
 * and onAPIResponse switches on that code to update requestUserList, the adapter total and the
 * empty message. The save and exchange actions also write the returned user to the local database.
 * Tutorial steps are attached to the first visible row and are re-shown by a 3-second repeating
 * runnable.
 */
package com.belrinia.notifications.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.notifications.adapter.RPExchangeNotificationAdapter;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;
import com.belrinia.notifications.listener.RPExchangeNotificationListener;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPEndlessListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that do exchange card operation
 * Accept the exchange request
 * Save the card
 * Dismiss the exchange request
 */
public class RPExchangeRequestsFragment extends Fragment implements View.OnClickListener, RPEndlessListView.EndlessListener, RPExchangeNotificationListener, APIObserver {
    private RPApplication application;
    private View rootView;
    private ProgressDialog progressDialog;
    private RPEndlessListView requestsListView;
    private RelativeLayout rl_emptyMessage;
    /**
     * True only while a swipe refresh is running, so the request methods skip the centre progress
     * bar and leave the swipe spinner as the only indicator; dismissLoadingIndicators resets it.
     */
    private boolean isRefresh;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RPDatabaseHelper databaseHelper;
    private RPExchangeNotificationAdapter notificationBaseAdapter;
    /**
     * Backing list shared with the adapter, which is built on this same instance in initUI, so
     * every add, remove or clear here must be followed by notifyDataSetChanged.
     */
    private ArrayList<RPRippleUser> requestUserList = new ArrayList<>();
    /**
     * currentPage is the next page loadData will fetch: the count response resets it to 1, and a
     * page response sets it to the server's pageNo plus one when rows arrived, so a first page of
     * 10 rows leaves it at 2. totalItems holds the server count.
     */
    private int currentPage, totalItems;
    private String groupID = "4";
    /**
     * Public tutorial controller created in onCreateView; its dynamicView is the row the tutorial
     * points at and is cleared while the list moves.
     */
    public RPTutorial rpTutorial;
    private Handler tutorialHandler;
    private ProgressBar progressBar;
    /**
     * Request code for the detail screen; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int INTENT_TYPE_EXCHANGE_CARD = 4333;
    private static final String NOTIFICATION_COUNT_CANCEL_TAG = "NotificationCountCancelTag";
    private static final String NOTIFICATION_DETAILS_CANCEL_TAG = "NotificationDetailsCancelTag";
    /**
     * Reposts itself every 3000 ms with no end condition of its own, so it keeps running until
     * checkVisibility(false) removes it from tutorialHandler; it shows the tutorial only when the
     * list is scrolled to its top row.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            if (requestsListView != null) {
                if (requestsListView.getFirstVisiblePosition() == 0) {
                    rpTutorial.showTutorial();
                    Log.e("Notification Status", "running ");
                }

            }
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run next because every later step, the tutorials and the scroll listener
        // included, reads the views it looks up from rootView.
        rootView = inflater.inflate(R.layout.fragment_exchange_requests, null);
        initUI();
        initializeListerners();

        // Tutorial
        rpTutorial = new RPTutorial(getActivity());
        rpTutorial.scrollToPosition(null);
        rpTutorial.screenVisible(true);

        tutorialHandler = new Handler();
        tutorialHandler.postDelayed(tutorialRunnable, 3000);

        // Both tutorial methods retry until the list has a row, so calling them before any data is
        // loaded is expected.
        showSaveCardTutorial();
        exchangeCardTutorial();
        // Posting defers the first count request until after onCreateView returns, so the progress
        // bar and list are attached before any response handling touches them.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getExchangeRequestCount();
            }
        });
        requestsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Anchors the tutorial to a row only while the list is still: idle hands it the
                // current top row, while touch scrolling and flinging clear it so nothing points
                // at a moving row.
                switch (scrollState) {
                    // When the scroll has finished set the dynamicView with the current first item in the list
                    case SCROLL_STATE_IDLE:
                        View tempView = requestsListView.getChildAt(0);
                        if (tempView != null) {
                            rpTutorial.dynamicView = tempView;
                        }
                        break;

                    // These will prevent the tutorial from working while the list is scrolling or touched
                    case SCROLL_STATE_TOUCH_SCROLL:
                        rpTutorial.dynamicView = null;
                        break;
                    case SCROLL_STATE_FLING:
                        rpTutorial.dynamicView = null;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return rootView;
    }

    /**
     * Initialize components
     */
    private void initUI() {
        // Resolves the application, database helper and views once; the adapter receives this
        // fragment as its listener, which is how row buttons reach openRequest, acceptCard,
        // exchangeCard and dismissRequest.
        this.application = (RPApplication) getActivity().getApplication();
        this.databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sw_requests_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.TopBarGreen);
        this.requestsListView = (RPEndlessListView) rootView.findViewById(R.id.lv_requests_list_view);
        this.requestsListView.setDivider(null);
        this.requestsListView.setDividerHeight(0);
        this.notificationBaseAdapter = new RPExchangeNotificationAdapter(getContext(), requestUserList, this, databaseHelper);
        // The endless list shows this loading layout while it waits for loadData to deliver the
        // next page through addNewData.
        this.requestsListView.setLoadingView(R.layout.layout_loading);
        this.requestsListView.setAdapter(notificationBaseAdapter);
        this.rl_emptyMessage = (RelativeLayout) rootView.findViewById(R.id.rl_empty_msg);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.marker_progress);
        progressDialog = new ProgressDialog(getContext());
    }

    /**
     * Initialize listerners
     */
    private void initializeListerners() {
        // A pull gesture goes through refreshContent, which restarts loading from the count
        // request rather than re-reading only the current page.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        // Registers this fragment as the EndlessListener, so reaching the list's end calls
        // loadData.
        this.requestsListView.setListener(this);
    }

    /**
     * Listener method to when swipe refreshed
     */
    private void refreshContent() {
        // Sets isRefresh before the count request so getExchangeRequestCount and
        // getExchangeRequests leave the centre progress bar hidden during a swipe refresh.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                isRefresh = true;
                getExchangeRequestCount();
            }
        });
    }

    /**
     * First step of every load: asks for the number of pending requests with an empty JSON body
     * under request code 73, and case 73 in onAPIResponse decides whether to fetch page 1 or show
     * the empty message.
     */
    private void getExchangeRequestCount() {
        try {
            if (application.isOnline()) {

                if (!isRefresh)
                    progressBar.setVisibility(View.VISIBLE);

                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                JSONObject jsonObject = new JSONObject();
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getExchangeCardRequestCount(73, jsonObject, header, this);
            } else {
                requestsListView.setVisibility(View.VISIBLE);
                dismissLoadingIndicators();
            }
        } catch (Exception e) {
            requestsListView.setVisibility(View.VISIBLE);
            dismissLoadingIndicators();
        }
    }

    /**
     * Fetches one page of requests under code 24, sending the page number as a string in the
     * pageNo field; case 24 in onAPIResponse merges the rows.
     */
    private void getExchangeRequests(Integer pageNo) {
        try {
            if (application.isOnline()) {
                if (!isRefresh)
                    progressBar.setVisibility(View.VISIBLE);
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pageNo", String.valueOf(pageNo));

                VolleyHelper.getInstance(getActivity().getApplicationContext()).getExchangeCardRequests(24, jsonObject, header, this);
            } else {
                requestsListView.setVisibility(View.VISIBLE);
                dismissLoadingIndicators();
            }
        } catch (Exception e) {
            requestsListView.setVisibility(View.VISIBLE);
            dismissLoadingIndicators();
        }
    }

    /**
     * OnClick delegates
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Shared by every load path, success or failure, to hide the progress bar, stop the swipe
     * spinner and end refresh mode.
     */
    private void dismissLoadingIndicators() {
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        isRefresh = false;
    }

    @Override
    public void loadData() {
        // Waits 1000 ms before fetching, then reads currentPage at run time, so it uses whatever
        // value the last page response left.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getExchangeRequests(currentPage);
            }
        }, 1000);
    }

    @Override
    public void openRequest(RPRippleUser rpRippleUser) {
        // Opens the detail screen for one request; if it returns RESULT_OK with refresh set,
        // onActivityResult reloads the list from the count.
        Intent intent = new Intent(getActivity(), RPExchangeNotificationDetailActivity.class);
        intent.putExtra("rippleUser", rpRippleUser);
        intent.putExtra("isExchange", true);
        startActivityForResult(intent, INTENT_TYPE_EXCHANGE_CARD);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    @Override
    public void acceptCard(RPRippleUser rpRippleUser) {
        // When isAppOnline is false nothing is sent and no message is shown. Otherwise the
        // sender's id goes out under code -14, and case -14 closes the dialog opened here.
        if (application.isAppOnline()) {
            showProgressDialog(getString(R.string.saving_ripple_card));
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            NameValuePair nameValuePair = new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId());
            nameValuePairs.add(nameValuePair);
            Map<String, String> userHeader = RPUtility.getHeader(getContext());
            VolleyHelper.getInstance(getContext()).acceptCard(-14, nameValuePairs, userHeader, this);
        }
    }

    @Override
    public void exchangeCard(RPRippleUser rpRippleUser) {
        // Same shape as acceptCard but under code -15 and with its own dialog text; case -15
        // closes the dialog and removes the row on success.
        if (application.isAppOnline()) {
            showProgressDialog(getString(R.string.exchange_cards));
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            NameValuePair nameValuePair = new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId());
            nameValuePairs.add(nameValuePair);
            Map<String, String> userHeader = RPUtility.getHeader(getContext());

            // Send to service
            VolleyHelper.getInstance(getContext()).exchangeCard(-15, nameValuePairs, userHeader, this);
        }
    }

    @Override
    public void dismissRequest(RPRippleUser rpRippleUser) {
        // Sends without a connectivity check or progress dialog; the row is removed only when the
        // response in case 65 names the user.
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        NameValuePair nameValuePair = new BasicNameValuePair("senderUserId", rpRippleUser.getRippleUserId());
        nameValuePairs.add(nameValuePair);
        Map<String, String> userHeader = RPUtility.getHeader(getContext());
        VolleyHelper.getInstance(getContext()).dismissExchangeRequest(65, nameValuePairs, userHeader, this);
    }

    @Override
    public void onAPIResponse(boolean status, String response, int responseCode, int requestCode) {
        // Each case matches the request code passed by one sender method: 73 count, 65 dismiss,
        // -15 exchange, -14 accept, 24 page of rows.
        switch (requestCode) {
            case 73:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean isError = jsonObject.optBoolean("hasError");
                    // A body without hasError counts as success because optBoolean yields false
                    // for a missing key.
                    if (!isError) {
                        JSONObject model = jsonObject.getJSONObject("model");
                        // Resets paging so the load that follows always starts from page 1,
                        // whatever page the list had reached.
                        currentPage = 1;
                        totalItems = model.optInt("count");
                        // A count of 0, or a missing count, which optInt reads as 0, shows the
                        // empty message and ends loading here. A positive count leaves the
                        // indicators on until the page 1 response clears them.
                        if (totalItems > 0) {
                            getExchangeRequests(1);
                            // The adapter receives the server total so it can compare it with the
                            // rows loaded so far.
                            notificationBaseAdapter.setTotalItemCount(totalItems);
                            rl_emptyMessage.setVisibility(View.GONE);

                        } else {
                            dismissLoadingIndicators();
                            rl_emptyMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_drop_bowls));
                        dismissLoadingIndicators();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingIndicators();
                }
                break;
            case 65:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean isError = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!isError) {
                        // Uses the rippleUserId echoed by the server rather than the id that was
                        // sent, so an unmatched id changes nothing except the adapter refresh.
                        JSONObject model = jsonObject.optJSONObject("model");
                        if (model != null) {
                            String rippleUserID = model.optString("rippleUserId");

                            boolean isFound = false;
                            RPRippleUser rippleUserFound = null;
                            for (RPRippleUser rippleUser : requestUserList) {
                                if (rippleUser.getRippleUserId().equals(rippleUserID)) {
                                    isFound = true;
                                    rippleUserFound = rippleUser;
                                    break;
                                }
                            }

                            if (isFound) {
                                requestUserList.remove(rippleUserFound);
                            }
                            notificationBaseAdapter.notifyDataSetChanged();
                            if (requestUserList.size() == 0)
                                rl_emptyMessage.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.connectivity_error_try_again_later));
                } finally {
                    // Closes the application-level dialog in every outcome, including parse
                    // failures.
                    application.dismissProgressDialog();
                }
                break;
            case -15:
                // Closes the fragment's dialog before parsing, so it disappears even when the
                // response cannot be read.
                dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean isError = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!isError) {
                        JSONObject model = jsonObject.optJSONObject("model");
                        if (model != null) {
                            JSONObject rippleUserJSON = model.optJSONObject("rippleUser");
                            if (rippleUserJSON != null) {
                                // Builds the stored copy from the server's user and marks it as a
                                // contact with no pending request before saving it to the
                                // database.
                                RPRippleUser rippleUserCopy = new RPRippleUser(rippleUserJSON);
                                rippleUserCopy.setIsReceivedCardExchangeRequest(false);
                                rippleUserCopy.setIsContactPresent(true);
                                databaseHelper.addContactRippleUser(rippleUserCopy);


                                // Swaps in the list's own instance with the same id, so the remove
                                // below targets the object the adapter is displaying.
                                for (RPRippleUser rippleUser : requestUserList) {
                                    if (rippleUser.getRippleUserId().equals(rippleUserCopy.getRippleUserId())) {
                                        rippleUserCopy = rippleUser;
                                        break;
                                    }
                                }

                                requestUserList.remove(rippleUserCopy);

                                // Lowers the adapter total by one so the server count stays in
                                // step with the row just removed.
                                notificationBaseAdapter.setTotalItemCount(notificationBaseAdapter.getTotalItemCount() - 1);
                                notificationBaseAdapter.notifyDataSetChanged();

                                if (requestUserList.size() == 0)
                                    rl_emptyMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.connectivity_error_try_again_later));
                }
                break;
            case -14:
                // Closes the fragment's dialog first so it goes away even when parsing fails.
                dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean isError = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!isError) {
                        JSONObject model = jsonObject.optJSONObject("model");
                        if (model != null) {
                            JSONObject rippleUserJSON = model.optJSONObject("rippleUser");
                            if (rippleUserJSON != null) {
                                RPRippleUser rippleUserCopy = new RPRippleUser(rippleUserJSON);
                                // The saved card goes to the database whether or not its row
                                // leaves the list.
                                databaseHelper.addContactRippleUser(rippleUserCopy);


                                boolean isFound = false;
                                for (RPRippleUser rippleUser : requestUserList) {
                                    if (rippleUser.getRippleUserId().equals(rippleUserCopy.getRippleUserId())) {
                                        // The row is marked as saved locally in any case, but it
                                        // is removed only when getIsContactPresent is true,
                                        // meaning canExchangeCard was false when the page loaded.
                                        // If canExchangeCard was true, the row stays so the
                                        // exchange action remains available.
                                        rippleUser.setIsContactPresentLocally(true);
                                        if (rippleUser.getIsContactPresent()) {
                                            isFound = true;
                                            rippleUserCopy = rippleUser;
                                        }
                                        break;
                                    }
                                }
                                // To remove only if saved

                                if (isFound) {
                                    requestUserList.remove(rippleUserCopy);
                                    notificationBaseAdapter.setTotalItemCount(notificationBaseAdapter.getTotalItemCount() - 1);

                                }

                                notificationBaseAdapter.notifyDataSetChanged();
                                if (requestUserList.size() == 0)
                                    rl_emptyMessage.setVisibility(View.VISIBLE);


                            }
                        }
                    }
                } catch (Exception e) {
                    RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.connectivity_error_try_again_later));
                }
                break;
            case 24:
                try {
                    // Clears the indicators before parsing, so the spinner stops even if the page
                    // turns out to be invalid.
                    dismissLoadingIndicators();
                    JSONObject jsonObject = new JSONObject(response);
                    boolean isError = jsonObject.optBoolean("hasError");
                    if (!isError) {
                        JSONObject model = jsonObject.getJSONObject("model");
                        final JSONArray exchangeRequests = model.optJSONArray("exchangeRequests");
                        // Reads the same model object again, this time for the page number the
                        // server reports.
                        JSONObject pageModel = jsonObject.getJSONObject("model");
                        currentPage = pageModel.optInt("pageNo");
                        // Clearing on page 1 makes a refresh replace the rows instead of adding
                        // duplicates after the old ones.
                        if (currentPage == 1) {
                            requestUserList.clear();
                            notificationBaseAdapter.notifyDataSetChanged();
                        }
                        // Typed as Object because RPEndlessListView.addNewData takes that list
                        // type.
                        ArrayList<Object> rpRippleUsers = new ArrayList<>();
                        for (int i = 0; i < exchangeRequests.length(); i++) {
                            JSONObject exchangeRequest = exchangeRequests.getJSONObject(i);
                            boolean canExchangeCard = exchangeRequest.optBoolean("canExchangeCard");
                            JSONObject sender = exchangeRequest.optJSONObject("sender");
                            RPRippleUser rippleUser = new RPRippleUser(sender);
                            // isContactPresent is the inverse of canExchangeCard, which is the
                            // flag case -14 checks to decide whether a saved row leaves the list.
                            rippleUser.setIsContactPresent(!canExchangeCard);
                            rippleUser.setLastUpdated(exchangeRequest.optString("creationDate"));
                            // Checks the local database by numeric id; an id that is not an
                            // integer throws, so the whole page is dropped and the connectivity
                            // alert below is shown.
                            rippleUser.setIsContactPresentLocally(databaseHelper.checkContactRippleUser(Integer.parseInt(rippleUser.getRippleUserId())));
                            rpRippleUsers.add(rippleUser);
                        }
                        if (rpRippleUsers.size() > 0) {
                            requestsListView.addNewData(rpRippleUsers);
                            // Advances only when rows arrived, so an empty page leaves currentPage
                            // pointing at the same page for the next loadData.
                            currentPage++;
                        } else {
                            // Page 1 was cleared above; an empty later page keeps the loaded rows.
                            notificationBaseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_notifications));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.connectivity_error_try_again_later));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_TYPE_EXCHANGE_CARD:

                if (resultCode == Activity.RESULT_OK) {
                    // Reloads from the count, with the progress bar shown, only when the detail
                    // screen returned RESULT_OK and set refresh to true; any other result leaves
                    // the list unchanged.
                    boolean refreshNeed = data.getBooleanExtra("refresh", false);
                    if (refreshNeed) {
                        progressBar.setVisibility(View.VISIBLE);
                        getExchangeRequestCount();
                    }
                }
                break;
        }
    }

    private void showProgressDialog(String message) {
        // The dialog can be cancelled by the user, but the request keeps running and its response
        // handler closes the dialog anyway.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    /**
     * Also hides the centre progress bar, fully removing it with GONE, while
     * dismissLoadingIndicators only makes it INVISIBLE.
     */
    private void dismissProgressDialog() {
        progressDialog.dismiss();
        progressBar.setVisibility(View.GONE);
    }


    // Tutorials

    public void showSaveCardTutorial() {
        // Registers the save-card tutorial step against the accept area of the first visible row,
        // but only if that area is currently visible. It uses the constant notification_step_1
        // with order 1 and leaves the view unset, so the tutorial resolves R.id.rl_accept inside
        // dynamicView.
        final Handler lisItemHandler = new Handler();
        final Runnable listItemrunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded()) {
                    showSaveCardTutorial();
                }
            }
        };
        View tempView = requestsListView.getChildAt(0);
        // Retries every 1000 ms, while the fragment is added, until the list has a row to point at.
        if(requestsListView == null || tempView == null) {
            lisItemHandler.postDelayed(listItemrunnable, 1000);
            return;
        }
        // When the top row has no visible accept button, no step is added and no retry is
        // scheduled.
        if (tempView.findViewById(R.id.rl_accept).getVisibility() == View.VISIBLE){

            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(R.string.SAVE_REQUEST_FOR_CARD));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.SAVE_REQUEST_FOR_CARD_SUB_HEAD));
            rpTutorialModel.setPadding(0);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.NOTIFICATION));
            rpTutorialModel.setShown(false);
            rpTutorialModel.setOrder(1);
            rpTutorialModel.setConstant("notification_step_1");
            rpTutorialModel.setViewId(R.id.rl_accept);
            rpTutorial.dynamicView = tempView;
            rpTutorialModel.setView(null);

            rpTutorial.addTutorials(rpTutorialModel);
        }
    }

    /**
     * Mirrors showSaveCardTutorial for the exchange button: it retries every 1000 ms while the
     * fragment is added until the list has a row. It then adds step notification_step_2 only if
     * the top row's exchange area is visible.
     */
    public void exchangeCardTutorial(){
        final Handler lisItemHandler = new Handler();
        final Runnable listItemrunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded()) {
                    exchangeCardTutorial();
                }
            }
        };
        View tempView = requestsListView.getChildAt(0);
        if(requestsListView == null || tempView == null) {
            lisItemHandler.postDelayed(listItemrunnable, 1000);
            return;
        }
        if (tempView.findViewById(R.id.rl_exchange).getVisibility() == View.VISIBLE){

            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(R.string.EXCHANGE_REQUEST));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.EXCHANGE_REQUEST_SUB_HEAD));
            rpTutorialModel.setPadding(0);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.NOTIFICATION));
            rpTutorialModel.setShown(false);
            rpTutorialModel.setOrder(1);
            rpTutorialModel.setConstant("notification_step_2");
            rpTutorialModel.setViewId(R.id.rl_exchange);
            rpTutorial.dynamicView = tempView;
            rpTutorialModel.setView(null);

            rpTutorial.addTutorials(rpTutorialModel);
        }

    }
    /**
     * Lets the host pause the repeating tutorial runnable when this tab is hidden and restart it,
     * after a fresh 3000 ms delay on a new Handler, when it becomes visible again.
     */
    public void checkVisibility(boolean check) {
        if(!check){
            if(tutorialHandler != null && tutorialRunnable != null){
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("Notification Status","Stopped");
            }
        }
        else {
            tutorialHandler = new Handler();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        }
    }
}
