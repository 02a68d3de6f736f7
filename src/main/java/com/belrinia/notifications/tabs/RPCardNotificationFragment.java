/*
 * Shows the paged list of notifications for group "1" in a swipe-to-refresh endless list. Loading
 * takes two requests. First, a count request with code 46 resets paging to page 1 and, when the
 * count is positive, triggers a page request with code 47. The rows from that page are appended
 * through RPEndlessListView.addNewData. More pages are requested when the list calls loadData,
 * using currentPage, which each non-empty page response moves forward. Tapping a row opens one of
 * two detail screens depending on its ripple type, and a returned isRead flag marks the tapped
 * notification as read in place.
 */
package com.belrinia.notifications.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPNotification;
import com.belrinia.network.APIObserverRequestTag;
import com.belrinia.network.VolleyHelper;
import com.belrinia.notifications.adapter.RPCardNotificationAdapter;
import com.belrinia.notifications.details.RPCardNotificationDetailActivity;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;
import com.belrinia.notifications.listener.RPCardNotificationListener;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPEndlessListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RPCardNotificationFragment
        extends Fragment
        implements View.OnClickListener, APIObserverRequestTag, RPEndlessListView.EndlessListener, RPCardNotificationListener {


    //Views
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RPEndlessListView cardNotificationsListView;
    private ProgressBar progressBar;


    private RPApplication application;
    private RPCardNotificationAdapter notificationBaseAdapter;
    /**
     * The adapter receives this same list, so clearing it here and then calling
     * notifyDataSetChanged empties the visible rows.
     */
    private ArrayList<RPNotification> notifications = new ArrayList<RPNotification>();
    private RPDatabaseHelper databaseHelper;
    /**
     * Request code shared by both detail screens so that onActivityResult can recognise their
     * results.
     */
    private static final int INTENT_TYPE_CARD_NOTIFICATION_DETAIL = 5333;
    private static final String NOTIFICATION_COUNT_CANCEL_TAG = "NotificationCountCancelTag";
    private static final String NOTIFICATION_DETAILS_CANCEL_TAG = "NotificationDetailsCancelTag";
    public static final int RIPPLE_EXCHANGE_CARD = 9;
    public static final int RIPPLE_ACCEPT_CARD = 10;
    /**
     * Compared against getRippleTypeId in openRequest to choose the exchange detail screen over
     * the card detail screen.
     */
    public static final int RIPPLE_CARD_SHARE_ON_RIPPLE = 15;

    public static final int RIPPLE_USER_CREATION = 4;
    public static final int RIPPLE_USER_UPDATION = 5;

    /**
     * Sent as notificationGroupId with both requests. It is never reassigned in this class, so its
     * null checks always pass.
     */
    private String groupID = "1";

    //Data related
    private boolean isRefresh = false;
    /**
     * Page to request next. It is set from the server's pageNo on each page response and advanced
     * by one when that page had rows.
     */
    private int currentPage;
    /**
     * Total from the last count response, handed to the adapter before any rows of that load
     * arrive.
     */
    private int totalItems;

    //Selected Reference
    private RPNotification selectedNotification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_card_notifications, null);
        // Must run before initializeListerners and requestPageCount, which use the views, adapter
        // and application set here.
        initUI();
        initializeListerners();
        // Posting defers the first count request until after onCreateView returns and the views
        // are in place.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                requestPageCount();
            }
        });

        return rootView;
    }

    private void initUI()
    {
        try
        {
            application = (RPApplication) getActivity().getApplication();
            databaseHelper = RPDatabaseHelper.getInstance(getContext());

            //Swipe Refresh Layout initialization
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sw_card_notification_swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.TopBarGreen);

            //ListView initialization
            cardNotificationsListView = (RPEndlessListView) rootView.findViewById(R.id.lv_card_notification_listview);
            cardNotificationsListView.setDivider(null);
            cardNotificationsListView.setDividerHeight(0);
            // The adapter gets this fragment as its RPCardNotificationListener, so taps on rows
            // arrive in openRequest.
            notificationBaseAdapter = new RPCardNotificationAdapter(getContext(), notifications, this, databaseHelper);
            cardNotificationsListView.setLoadingView(R.layout.layout_loading);
            cardNotificationsListView.setAdapter(notificationBaseAdapter);
            progressBar = (ProgressBar) rootView.findViewById(R.id.marker_progress);

        }
        catch (Exception anyException)
        {
            anyException.printStackTrace();
        }
    }

    private void initializeListerners()
    {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshContent();
            }
        });
        // The endless list calls loadData on this fragment when it needs the next page.
        cardNotificationsListView.setListener(this);
    }

    private void refreshContent()
    {
        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                // isRefresh is set before the count request, so that request skips the centre
                // progress bar while the swipe spinner shows.
                swipeRefreshLayout.setRefreshing(true);
                isRefresh = true;
                requestPageCount();
            }
        });
    }

    private void requestPageCount()
    {
        try
        {
            //First check for internet connections
            if (application.isOnline()) {

                // The centre progress bar is shown only for the first load; during a swipe refresh
                // the swipe spinner is the indicator.
                if (!isRefresh)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
                //Initializing Parameters list
                List<NameValuePair> arrayListNameValuePairs = new ArrayList<NameValuePair>();
                if (groupID != null)
                {
                    BasicNameValuePair positionNameValuePair = new BasicNameValuePair("notificationGroupId", groupID);
                    arrayListNameValuePairs.add(positionNameValuePair);
                }
                Map<String, String> headers = RPUtility.getHeader(getContext());

                // The result comes back in onAPIResponse with request code 46. When offline or on
                // an exception, the code below shows the list and clears the indicators instead.
                VolleyHelper.getInstance(getContext()).getNotificationDetailCount(46, arrayListNameValuePairs, headers, NOTIFICATION_COUNT_CANCEL_TAG, this, null);

            }
            else
            {
                cardNotificationsListView.setVisibility(View.VISIBLE);
                dismissLoadingIndicators();
            }

        }
        catch (Exception anyException)
        {
            cardNotificationsListView.setVisibility(View.VISIBLE);
            dismissLoadingIndicators();

        }
    }

    /**
     * Sends pageNo and notificationGroupId; the result comes back in onAPIResponse with request
     * code 47. When offline it only shows a toast.
     */
    private void requestNotifications(int pageNumber, boolean isVisibleProgress)
    {
        try
        {

            //First check for internet connections
            if (application.isOnline())
            {

                //Initializing Parameters list
                List<NameValuePair> arrayListNameValuePairs = new ArrayList<NameValuePair>();
                BasicNameValuePair positionNameValuePair = new BasicNameValuePair("pageNo", String.valueOf(pageNumber));
                arrayListNameValuePairs.add(positionNameValuePair);
                if (groupID != null) {
                    BasicNameValuePair nameValuePair = new BasicNameValuePair("notificationGroupId", "" + groupID);
                    arrayListNameValuePairs.add(nameValuePair);
                }
                Map<String, String> headers = RPUtility.getHeader(getContext());

                VolleyHelper.getInstance(getContext()).getNotificationsByGroup(47, arrayListNameValuePairs, headers, NOTIFICATION_DETAILS_CANCEL_TAG, this, null);

            }
            else
            {
                RPUtility.DisplayRippleToastMessage(getContext(), application.getString(R.string.internet_disabled_error_message));
            }

        }
        catch (Exception anyException)
        {
            anyException.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void dismissLoadingIndicators()
    {
        // Also resets isRefresh, so the next count request shows the centre progress bar again
        // unless a swipe started it.
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        isRefresh = false;
    }

    @Override
    public void onAPIResponse(boolean isSuccessful, String response, int statusCode, int requestCode, Object requestObject) {
        // The request code chooses the parser: 46 handles the count reply and 47 handles one page
        // of notifications.
        switch (requestCode) {
            case 46:
                try {
                    JSONObject responseObject = new JSONObject(response);
                    boolean hasError = responseObject.optBoolean("hasError");


                    if (!hasError) {
                        JSONObject object = responseObject.getJSONObject("model");

                        // Every successful count restarts paging from page 1, so a refresh reloads
                        // the list from the top.
                        currentPage = 1;//Setting first page
                        totalItems = object.optInt("count");
                        // Page 1 is requested only for a positive count; with 0 the list is
                        // cleared.
                        if (totalItems > 0) {
                            this.notificationBaseAdapter.setTotalDropBowlCount(totalItems);
                            requestNotifications(currentPage, isRefresh);
                        } else {
                            notifications.clear();
                            notificationBaseAdapter.notifyDataSetChanged();
                            dismissLoadingIndicators();
                        }
                    } else {
                        // When the server reports an error, an alert is shown and the indicators
                        // are cleared, and no page is requested.
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_exchage_requests));
                        dismissLoadingIndicators();
                    }
                } catch (IllegalStateException illegalStateException) {
                    illegalStateException.printStackTrace();
                } catch (Exception anyException) {
                    anyException.printStackTrace();
                    dismissLoadingIndicators();
                }
                break;

            case 47:
                try {

                    // Indicators are cleared as soon as any page reply arrives and before parsing,
                    // so they stop even when parsing fails.
                    dismissLoadingIndicators();
                    JSONObject responseObject = new JSONObject(response);
                    boolean hasError = responseObject.optBoolean("hasError");
                    String message = responseObject.optString("message");
                    if (!hasError) {

                        JSONObject object = responseObject.getJSONObject("model");
                        JSONArray array = object.optJSONArray("notifications");
                        // The page number is taken from the reply, not the request. For example,
                        // after a refresh the count step sets currentPage to 1 and the reply
                        // carries pageNo 1, so the old rows are cleared first. If that reply holds
                        // 20 rows, currentPage then becomes 2.
                        currentPage = object.optInt("pageNo");
                        if (currentPage == 1) {
                            notifications.clear();
                            notificationBaseAdapter.notifyDataSetChanged();
                        }
                        ArrayList<Object> dropBowlArrayList = new ArrayList<Object>();
                        RPNotification ripple = null;
                        for (int i = 0; i < array.length(); i++) {
                            ripple = new RPNotification(array.optJSONObject(i));
                            dropBowlArrayList.add(ripple);
                            try
                            {
                                // Rows the server marks as read have their message count reset. A
                                // failure on one row is printed, and the loop continues with the
                                // next row.
                                if(ripple.getIsRead() != null && ripple.getIsRead().equals("true")){
                                    ripple.resetMessageCount();
                                }
                            }
                            catch (Exception anyException)
                            {
                                anyException.printStackTrace();
                            }
                        }
                        //Populating data to DropBowl objects
                        if (dropBowlArrayList.size() > 0) {
                            // Rows are appended through the list view rather than the
                            // notifications field. currentPage moves forward only for a non-empty
                            // page, so an empty reply shows an alert and does not skip a page.
                            cardNotificationsListView.addNewData(dropBowlArrayList);
                            currentPage++;
                        } else {
                            RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_notifications));
                        }

                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_notifications));
                    }
                } catch (IllegalStateException illegalStateException) {
                    illegalStateException.printStackTrace();
                } catch (Exception anyException) {
                    anyException.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void loadData() {
        // Waits one second, then requests currentPage, which the last non-empty page reply left
        // pointing at the following page.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestNotifications(currentPage, false);
            }
        }, 1000);

    }

    @Override
    public void openRequest(RPNotification rpNotification) {
        // Kept so that onActivityResult can mark this same object as read after the detail screen
        // closes.
        this.selectedNotification = rpNotification;
        try
        {
            // Type 15 opens the exchange detail screen with isExchange set to false; every other
            // type opens the card detail screen. Both use the same request code.
            if(rpNotification.getRippleTypeId() == RPCardNotificationFragment.RIPPLE_CARD_SHARE_ON_RIPPLE){
                Intent intent = new Intent(getActivity(), RPExchangeNotificationDetailActivity.class);
                // The id is passed as a string, built by appending it to an empty string.
                intent.putExtra("notificationId", "" + rpNotification.getRippleNotificationId());
                intent.putExtra("isExchange", false);
                startActivityForResult(intent, INTENT_TYPE_CARD_NOTIFICATION_DETAIL);
                getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
            }
            else{
                Intent intent = new Intent(getContext(), RPCardNotificationDetailActivity.class);
                intent.putExtra("notificationId", "" + rpNotification.getRippleNotificationId());
                startActivityForResult(intent, INTENT_TYPE_CARD_NOTIFICATION_DETAIL);
                getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
            }
        }
        catch (Exception anyException)
        {
            anyException.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from one of the detail screens started in openRequest is
        // handled here.
        if(requestCode == INTENT_TYPE_CARD_NOTIFICATION_DETAIL && resultCode == Activity.RESULT_OK){
            boolean refreshNeed = data.getBooleanExtra("isRead", false);
            if(refreshNeed){
                // The object is changed in place, and the adapter shows it, so
                // notifyDataSetChanged redraws the row as read without asking the server again.
                this.selectedNotification.setIsRead("true");
                this.notificationBaseAdapter.notifyDataSetChanged();
            }
        }
    }
}
