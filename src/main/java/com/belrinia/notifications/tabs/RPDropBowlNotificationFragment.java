/*
 * Shows a paged, pull-to-refresh list of notifications for one notification group and opens a
 * detail screen for a tapped item. A full load runs in two steps. requestPageCount asks the server
 * for the item count (api index 46). If the count is positive, onAPIResponse sets currentPage to 1
 * and calls requestNotifications for that page (api index 47). Each non-empty page is appended to
 * the endless list and advances currentPage, and the list's loadData callback then asks for the
 * next page. The isRefresh flag, currentPage and the notifications list are shared by the
 * swipe-refresh, paging and response-handling paths.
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
import com.belrinia.notifications.adapter.RPDropBowlNotificationAdapter;
import com.belrinia.notifications.details.RPDropBowlNotificationDetailActivity;
import com.belrinia.notifications.listener.RPDropBowlNotificationListener;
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
 * Registers itself as the API observer, the endless-list listener and the adapter's item listener,
 * so network responses, paging callbacks and item taps all come back to this object.
 */
public class RPDropBowlNotificationFragment extends Fragment implements View.OnClickListener, APIObserverRequestTag , RPEndlessListView.EndlessListener, RPDropBowlNotificationListener {

    private View rootView;
    private RPEndlessListView dropbowlNotificationListView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a swipe-triggered reload is in progress. It keeps requestPageCount from also
     * showing the centre progress bar, and dismissLoadingIndicators clears it.
     */
    private boolean isRefresh;
    /**
     * The adapter is given this same list instance, so clearing it when page 1 arrives empties the
     * rows on screen.
     */
    private ArrayList<RPNotification> notifications = new ArrayList<RPNotification>();
    private RPDropBowlNotificationAdapter notificationBaseAdapter;
    /**
     * Item count from the count response, handed to the adapter before the first page is
     * requested.
     */
    private int totalItems;
    /**
     * Next page to request. It is reset to 1 by the count response and incremented after every
     * non-empty page, so after pages 1 and 2 have loaded it holds 3.
     */
    private int currentPage;
    private RPApplication application;
    private RPDatabaseHelper databaseHelper;
    private static final String NOTIFICATION_COUNT_CANCEL_TAG = "NotificationCountCancelTag";
    private static final String NOTIFICATION_DETAILS_CANCEL_TAG = "NotificationDetailsCancelTag";
    /**
     * Sent as notificationGroupId in both the count request and the page request. If it is null,
     * that parameter is left out.
     */
    private String groupID = "5";
    /**
     * Kept by openNotification so that onActivityResult can mark the same item as read.
     */
    private RPNotification selectedNotification;
    /**
     * Request code for the detail screen; onActivityResult only acts on results that carry it.
     */
    private static final int INTENT_TYPE_DROP_BOWL_NOTIFICATION_DETAIL = 6333;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dropbowl_notifications, null);

        initUI();
        initializeListerners();

        // Posting the request defers it to a later pass of the main thread's message queue, after
        // onCreateView has returned the inflated view.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

            requestPageCount();
            }
        });
        return rootView;
    }

    private void initUI() {

        try {
            application = (RPApplication) getActivity().getApplication();
            databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());

            swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.sw_dropbowl_notification_swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.TopBarGreen);


            dropbowlNotificationListView = (RPEndlessListView)rootView.findViewById(R.id.lv_dropbowl_notification_listview);
            dropbowlNotificationListView.setDivider(null);
            dropbowlNotificationListView.setDividerHeight(0);

            // Passing this fragment as the listener sends item taps from the adapter to
            // openNotification.
            notificationBaseAdapter = new RPDropBowlNotificationAdapter(getContext(), notifications, this, databaseHelper);
            // Footer shown by the endless list while the next page is being fetched.
            dropbowlNotificationListView.setLoadingView(R.layout.layout_loading);
            dropbowlNotificationListView.setAdapter(notificationBaseAdapter);

            progressBar = (ProgressBar)rootView.findViewById(R.id.marker_progress);
        } catch (Exception e) {
        }
    }

    private void initializeListerners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }

        });
        dropbowlNotificationListView.setListener(this);

    }

    private void refreshContent() {
        // The spinner is forced on here so that it stays visible during the count request,
        // whatever state the swipe gesture left it in.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(true);

                // Set before the request so that requestPageCount skips the centre progress bar
                // and only the swipe spinner shows.
                isRefresh = true;
                requestPageCount();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * First step of every full load. Its response is handled by case 46 in onAPIResponse, which
     * chains to requestNotifications.
     */
    private void requestPageCount()
    {
        try {

            if (application.isOnline()) {

                if (isRefresh == false) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                if (groupID != null)
                {
                    NameValuePair nameValuePair = new BasicNameValuePair("notificationGroupId", groupID);

                    nameValuePairs.add(nameValuePair);
                }

                Map<String,String> header = RPUtility.getHeader(getActivity().getApplicationContext());

                VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationDetailCount(46, nameValuePairs, header, NOTIFICATION_COUNT_CANCEL_TAG, this, null);
            }
            else
            {
                // When offline, the list is made visible and the spinners are stopped, with no
                // message shown.
                dropbowlNotificationListView.setVisibility(View.VISIBLE);

                dismissLoadingIndicators();
            }
        } catch (Exception e) {
            dropbowlNotificationListView.setVisibility(View.VISIBLE);
            dismissLoadingIndicators();
        }
    }

    /**
     * Fetches one page by pageNo and group id, and its response is handled by case 47. When
     * offline, a toast is shown and the loading indicators are left as they are.
     */
    private void requestNotifications(int pageNo, boolean showProgress)
    {
        try
        {
            if (application.isOnline()) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                NameValuePair nameValuePair = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
                nameValuePairs.add(nameValuePair);

                if (groupID != null)
                {
                    nameValuePair = new BasicNameValuePair("notificationGroupId", "" + groupID);

                    nameValuePairs.add(nameValuePair);
                }

                Map<String,String> header = RPUtility.getHeader(getActivity().getApplicationContext());

                VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationsByGroup(47, nameValuePairs, header, NOTIFICATION_DETAILS_CANCEL_TAG, this, null);
            }
            else {
                RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Resets all three loading signals together, so the next requestPageCount decides afresh
     * whether to show the centre progress bar.
     */
    private void dismissLoadingIndicators() {
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        isRefresh = false;
    }

    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex, Object requestTag) {

        // The indexes match those passed to getNotificationDetailCount (46) and
        // getNotificationsByGroup (47).
        switch (apiIndex)
        {
            case 47:
                try {

                    // Cleared before parsing, so the indicators are hidden whether the page
                    // parses, comes back empty or fails.
                    dismissLoadingIndicators();

                    JSONObject jsonObject = new JSONObject(response);

                    boolean error = jsonObject.optBoolean("hasError");

                    String message = jsonObject.optString("message");

                    if (error == false) {

                        jsonObject = jsonObject.getJSONObject("model");

                        JSONArray jsonArray = jsonObject.optJSONArray("notifications");

                        // Page 1 only follows a fresh count response, so old rows are dropped on a
                        // first load or a refresh, and later pages append to them.
                        if (currentPage == 1) {
                            notifications.clear();
                            notificationBaseAdapter.notifyDataSetChanged();
                        }

                        ArrayList<Object> notificationsArrayList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {

                            RPNotification notification = new RPNotification(jsonArray.optJSONObject(i));

                            notificationsArrayList.add(notification);

                            try
                            {
                                // Items the server reports as read have their message count reset
                                // as they are parsed.
                                if(null != notification.getIsRead() && notification.getIsRead().equals("true"))
                                {
                                    notification.resetMessageCount();
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // An empty page leaves currentPage unchanged and shows an alert, so the
                        // next loadData asks for the same page again.
                        if (notificationsArrayList.size() > 0) {
                            dropbowlNotificationListView.addNewData(notificationsArrayList);
                            currentPage++;
                        } else {

                            RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_notifications));

                        }
                    } else {

                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_notifications));

                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();

                    RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.connectivity_error_try_again_later));

                }
                break;
            case 46:
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");

                    if (error == false) {

                        JSONObject obj = jsonObject.getJSONObject("model");
                        // Restarts paging. For example, a count of 12 stores 12 in the adapter,
                        // requests page 1, and the page-1 response then clears the old rows.
                        currentPage = 1;
                        totalItems = obj.optInt("count");

                        // With a count of zero, only the indicators are cleared and the current
                        // rows stay on screen.
                        if (totalItems > 0) {
                            notificationBaseAdapter.setTotalDropBowlCount(totalItems);
                            // isRefresh is passed along as the showProgress argument.
                            requestNotifications(currentPage, isRefresh);

                        } else {
                            dismissLoadingIndicators();
                        }
                    } else {

                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_notifications));
                        dismissLoadingIndicators();

                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();

                    // The indicators are cleared here as well, so a failed count request does not
                    // leave a spinner running.
                    RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.connectivity_error_try_again_later));
                    dismissLoadingIndicators();

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void loadData() {
        // Requests currentPage after a one-second delay. It already points at the next page,
        // because currentPage is incremented as each page arrives.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                requestNotifications(currentPage, false);
            }
        }, 1000);
    }

    @Override
    public void openNotification(RPNotification rpNotification)
    {
        try
        {
            selectedNotification = rpNotification;

            Intent intent = new Intent(getActivity(), RPDropBowlNotificationDetailActivity.class);

            // The id is sent as a string extra under notificationId.
            intent.putExtra("notificationId", "" + rpNotification.getRippleNotificationId());

            startActivityForResult(intent, INTENT_TYPE_DROP_BOWL_NOTIFICATION_DETAIL);
            // Replaces the default activity transition with the slide-out animation.
            getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void addOrRemoveCard(String action) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Ignores other request codes and any cancelled result.
        if(requestCode == INTENT_TYPE_DROP_BOWL_NOTIFICATION_DETAIL && resultCode == Activity.RESULT_OK)
        {
            // The isRead extra defaults to false when absent, in which case nothing changes.
            boolean refreshNeed = data.getBooleanExtra("isRead", false);
            if(refreshNeed)
            {
                // Marks the notification remembered in openNotification as read, then redraws the
                // rows so the change shows without a reload.
                selectedNotification.setIsRead("true");

                notificationBaseAdapter.notifyDataSetChanged();
            }
        }
    }
}
