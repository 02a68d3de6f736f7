/*
 * Shows one notification group as a paged list fetched from the server, and reports read changes
 * back to the hosting tab activity. Every load is a two-step chain. requestPageCount sends request
 * 46 for the group's item count, and its response sets totalPages and calls requestNotifications.
 * That sends request 47 for currentPage, and its response appends the page to
 * notificationsArrayList, the list the adapter shares. Pulling up resets currentPage to 1 and
 * restarts the chain, while pulling down fetches currentPage until it passes totalPages. Opening a
 * row marks it read, lowers unreadCount and opens the details screen, and onDestroy hands the
 * final unreadCount to the activity.
 */
package com.belrinia.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPNotificationDetailsActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.model.RPNotification;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.uicontrols.RPNotificationBaseAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.IonRefreshListener;
import com.belrinia.views.PullToUpdateListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own network observer, row click listener and pull-to-refresh listener, so all three
 * callbacks read and change the same paging fields below.
 */
public class RPNotificationsGroupFragment extends Fragment implements APIObserver, View.OnClickListener, IonRefreshListener {
    /**
     * Argument keys read in onCreate: the group id is sent as notificationGroupId, the unread
     * count seeds unreadCount, and the id list is matched against opened rows.
     */
    public static final String PARAM_GROUP_ID = "paramGroupID";
    public static final String PARAM_UNREAD_COUNT = "unreadCount";
    public static final String PARAM_TOP_NOTIFICATION_IDS = "TopNotificationIds";
    /**
     * Used only to turn the server's item count into totalPages; the page request itself sends no
     * page size.
     */
    private final int ITEMS_PER_PAGE = 6;
    /**
     * The count request (46) and page request (47) are sent with these two tags respectively.
     */
    private static final String notificationCountCancelTag = "NotificationCountCancelTag";
    private static final String notificationDetailsCancelTag = "NotificationDetailsCancelTag";
    private String groupID;
    private View rootView;
    /**
     * Stays null when the argument is absent, which onClick checks before looping.
     */
    private ArrayList<Integer> topNotificationIds;
    private FrameLayout progressBar;
    private RelativeLayout rlNoNotificationsFound;
    private TextView tvNoNotificationsFound;
    private RPNotificationBaseAdapter NotificationBaseAdapter;
    private PullToUpdateListView notificationListView;
    private RPApplication application = null;
    /**
     * The one list instance given to the adapter in onCreate; it is cleared and appended to in
     * place, never reassigned, so the adapter always sees current data.
     */
    private ArrayList<RPNotification> notificationsArrayList = new ArrayList<>();
    /**
     * currentPage is the next page to fetch, not the last one shown; totalPages starts at 1 so a
     * pull-down before the count arrives still asks for page 1.
     */
    private int totalItems = 0, totalPages = 1, currentPage = 1, unreadCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments groupID stays null and both requests omit the group parameter.
        if (getArguments() != null) {
            groupID = getArguments().getString(PARAM_GROUP_ID);
            if (getArguments().containsKey(PARAM_UNREAD_COUNT))
                unreadCount = getArguments().getInt(PARAM_UNREAD_COUNT);
            if (getArguments().containsKey(PARAM_TOP_NOTIFICATION_IDS))
                topNotificationIds = getArguments().getIntegerArrayList(PARAM_TOP_NOTIFICATION_IDS);
        }

        //initialize notification base adapter.
        NotificationBaseAdapter = new RPNotificationBaseAdapter(notificationsArrayList, this, true);

        //get application instance
        application = (RPApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is rebuilt on each onCreateView while notificationsArrayList, a fragment field,
        // keeps any pages already loaded.
        rootView = inflater.inflate(R.layout.fragment_notifications, null);

        //initialize ui elements
        initUI();

        //check for empty notification array list.
        if (notificationsArrayList.size() == 0) {
            // The spinner shows only on a first load; with rows already held the old list stays
            // visible while the count is refetched.
            progressBar.setVisibility(View.VISIBLE);
        }

        //get notification page count.
        requestPageCount();
        // The count-then-page chain restarts every time the view is created, starting from
        // whatever currentPage holds.
        return rootView;
    }

    /**
     * Setup UI elements
     */
    private void initUI() {
        /**
         * set up notification list
         */
        notificationListView = (PullToUpdateListView) rootView.findViewById(R.id.list_notification);
        notificationListView.setOnRefreshListener(this);
        notificationListView.setAutoLoad(true, 2);
        notificationListView.setAdapter(NotificationBaseAdapter);
        progressBar = (FrameLayout) rootView.findViewById(R.id.notification_progressBar);
        // Clicks on the progress overlay reach onClick, whose switch only acts on rl_notification,
        // so they do nothing further.
        progressBar.setOnClickListener(this);

        rlNoNotificationsFound = (RelativeLayout) rootView.findViewById(R.id.rl_no_notifications_found);
        tvNoNotificationsFound = (TextView) rootView.findViewById(R.id.tv_no_notifications_found);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //open request
            case R.id.rl_notification:
                // Expects the clicked row view's tag to hold its RPNotification.
                RPNotification rpnotification = (RPNotification) v.getTag();
                // isRead is a string; the counter drops only on the first open of an unread row,
                // so reopening the same row does not count twice.
                if (rpnotification.getIsRead().equals("false")) {
                    --unreadCount;
                }
                rpnotification.setIsRead("true");
                NotificationBaseAdapter.notifyDataSetChanged();
                // Failures here, such as a host that is not an RPTabActivity, are caught so the
                // details screen still opens.
                try {


                    if (topNotificationIds != null) {
                        for (int i = 0; i < topNotificationIds.size(); i++) {
                            // Compares the int id with each Integer by unboxing and stops at the
                            // first match.
                            if (rpnotification.getRippleNotificationId() == topNotificationIds.get(i)) {
                                ((RPTabActivity) getActivity()).updateTopNotification(topNotificationIds.get(i));
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Intent intentNotify = new Intent(getActivity(), RPNotificationDetailsActivity.class);
                intentNotify.putExtra("NOTIFICATIONS", rpnotification);
                startActivity(intentNotify);
                break;
        }
    }

    private void requestPageCount() {
        try {
            // Pending requests tagged thumbnail_cancel_tag are cancelled before each count
            // request.
            VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask("thumbnail_cancel_tag");
            if (application.isOnline()) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                if (groupID != null) {
                    NameValuePair nameValuePair = new BasicNameValuePair("notificationGroupId", groupID);
                    nameValuePairs.add(nameValuePair);
                }
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // Request code 46 routes the reply to the count branch of onAPIResponse.
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationDetailCount(46, nameValuePairs, header, notificationCountCancelTag, this);
            } else {
                // Offline: toast, hide the spinner and end both refresh indicators so the list is
                // not left spinning.
                RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
                progressBar.setVisibility(View.INVISIBLE);
                notificationListView.onRefreshUpComplete();
                notificationListView.onRefreshDownComplete("");
            }
        } catch (Exception ex) {
            // Any failure while building the request only hides the spinner; no message is shown.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Getting notifications from webserver for page
     */
    private void requestNotifications(int pageNo, boolean isLoading) {
        /**
         * check for internet connectivity
         * request params: page number and, if set, notification group id
         * callback listener (self) to handle response.
         */

        if (application.isOnline()) {
            // Only shows the spinner; it is hidden again at the start of the 47 branch.
            if (isLoading)
                progressBar.setVisibility(View.VISIBLE);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            NameValuePair nameValuePair = new BasicNameValuePair("pageNo", String.valueOf(pageNo));
            nameValuePairs.add(nameValuePair);
            if (groupID != null) {
                nameValuePair = new BasicNameValuePair("notificationGroupId", groupID);
                nameValuePairs.add(nameValuePair);
            }
            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
            // Request code 47 routes the reply to the page branch of onAPIResponse.
            VolleyHelper.getInstance(getActivity().getApplicationContext()).getNotificationsByGroup(47, nameValuePairs, header, notificationDetailsCancelTag, this);
        } else {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.internet_disabled_error_message));
            notificationListView.onRefreshUpComplete();
            notificationListView.onRefreshDownComplete("");
        }
    }

    /**
     * Call back after getting response from volley
     *
     * @param isOnline     request status
     * @param response     Web service response
     * @param responseCode HTTP response code
     * @param reqCode      request code
     */
    @Override
    public void onAPIResponse(boolean isOnline, String response, int responseCode, int reqCode) {
        RPUtility.CCDisplayLog("Response: " + response);
        // Request codes match those sent in requestPageCount (46) and requestNotifications (47).
        switch (reqCode) {
            case 46:
                try {
                    // Non-JSON text or a missing model object throws and is reported as a
                    // connectivity error.
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean hasError = jsonResponse.optBoolean("hasError");
                    if (!hasError) {
                        totalItems = jsonResponse.getJSONObject("model").optInt("count");
                        // Example: count 13 gives 3 pages.
                        totalPages = calculatePagination(totalItems);
                        // The page fetch is sent only after a successful count, for whatever page
                        // currentPage holds (1 after a pull-up).
                        requestNotifications(currentPage, false);
                    } else {
                        notificationListView.onRefreshUpComplete();
                        notificationListView.onRefreshDownComplete("");
                        serverError(jsonResponse.optString("message"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    connectivityError();
                }
                break;
            case 47:
                // Spinner and refresh indicators are cleared before parsing so they stop even if
                // the reply is bad.
                progressBar.setVisibility(View.INVISIBLE);
                try {
                    notificationListView.onRefreshUpComplete();
                    notificationListView.onRefreshDownComplete("");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean hasError = jsonResponse.optBoolean("hasError");
                    String message = jsonResponse.optString("message");

                    if (!hasError) {
                        // If notifications is absent, optJSONArray yields null and the loop below
                        // throws into the connectivity-error path.
                        JSONArray jsonArray = jsonResponse.getJSONObject("model").optJSONArray("notifications");

                        // Page 1 replaces the list, so a pull-up refresh does not duplicate rows.
                        if (currentPage == 1)
                            notificationsArrayList.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            RPNotification rpNotification = new RPNotification(jsonArray.optJSONObject(i));
                            notificationsArrayList.add(rpNotification);
                        }
                        // Tests the accumulated list, not this page: after a 6-item first page the
                        // size is 6 and currentPage becomes 2, while an empty first page shows the
                        // empty message and leaves currentPage at 1.
                        if (notificationsArrayList.size() > 0) {
                            rlNoNotificationsFound.setVisibility(View.INVISIBLE);
                            NotificationBaseAdapter.notifyDataSetChanged();
                            currentPage++;
                        } else {
                            String msg = getString(R.string.no_notifications);
                            tvNoNotificationsFound.setText(msg);
                            rlNoNotificationsFound.setVisibility(View.VISIBLE);
                        }
                    } else {
                        serverError(message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    connectivityError();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the list and adapter callbacks so they no longer reach this fragment once its
        // views are gone.
        notificationListView.setOnRefreshListener(null);
        if (NotificationBaseAdapter != null)
            NotificationBaseAdapter.clearListeners();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Assumes the host is an RPTabActivity; the group's remaining unread count is handed back
        // when the fragment is destroyed.
        super.onDestroy();
        //updated unread notification count to parent activity.
        ((RPTabActivity) getActivity()).showNotificationCount(true);
        ((RPTabActivity) getActivity()).updateGroupNotificationCount(groupID, unreadCount);

    }

    @Override
    public void onResume() {
        // Hides the activity's notification count while this screen is visible; onDestroy shows it
        // again.
        super.onResume();
        ((RPTabActivity) getActivity()).setHeader(getString(R.string.ripples));
        ((RPTabActivity) getActivity()).showNotificationCount(false);
        ((RPTabActivity) getActivity()).enableNavigationBackButton(true);
    }

    @Override
    public void onPause() {
        // Back navigation is enabled only between onResume and onPause.
        super.onPause();
        ((RPTabActivity) getActivity()).enableNavigationBackButton(false);
    }

    /**
     * calculate total pages
     */
    private int calculatePagination(int count) {
        // The double cast avoids integer division: 13 / 6 is about 2.17, ceil gives 3; a count of
        // 0 gives 0 pages.
        double val = ((double) count / ITEMS_PER_PAGE);
        int page = (int) Math.ceil(val);
        return page;
    }

    /**
     * Handler for network connectivity error
     */
    private void connectivityError() {
        progressBar.setVisibility(View.INVISIBLE);
        // getActivity() is null once the fragment is detached, and the catch keeps that from
        // crashing a late callback.
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), application.getString(R.string.connectivity_error_try_again_later));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handler for server error
     */
    private void serverError(String message) {
        progressBar.setVisibility(View.INVISIBLE);
        // The server's message is shown as is, so an empty message gives an empty toast.
        try {
            RPUtility.DisplayRippleToastMessage(getActivity().getApplicationContext(), message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRefreshUp() {
        // Resetting to 1 makes the chained page response clear the list before refilling it.
        currentPage = 1;
        requestPageCount();
    }

    @Override
    public void onRefreshDown() {
        // Example: with 13 items totalPages is 3; after pages 1 to 3 load currentPage is 4, so no
        // request is sent and the indicators are just closed.
        if (currentPage <= totalPages)
            requestNotifications(currentPage, false);
        else {
            notificationListView.onRefreshUpComplete();
            notificationListView.onRefreshDownComplete("");
        }
    }
}
