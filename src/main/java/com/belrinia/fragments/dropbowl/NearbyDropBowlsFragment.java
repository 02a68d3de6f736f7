/*
 * Lists drop bowls near the device's location as a paged list, with an offline copy of the first
 * page. onCreateView builds the views and calls getDropBowlsAroundMeCount, which checks
 * connectivity, permission, location services and a known location before sending a count request
 * (code 19). A successful count with items sends the page request (code 20), and each page
 * response appends rows, advances currentPage and queues the tutorials. Later pages are requested
 * when the endless list calls loadData. Swipe refresh, new location fixes, search text changes and
 * retry all restart at the count step, sharing currentPage, timeStamp, searchString and isRefresh.
 */
package com.belrinia.fragments.dropbowl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPGPSManager;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;
import com.belrinia.listener.RPTabListener;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPLocationListener;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.uicontrols.RPDropBowlBaseAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPEndlessListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback target for location fixes, network responses, the row adapter, the
 * tutorial, the parent tab's search and retry calls, row clicks and the endless list's request for
 * more data.
 */
public class NearbyDropBowlsFragment extends Fragment
        implements RPLocationListener,
        APIObserver,
        RPTutorialObserver,
        RPDropBowlBaseAdapter.OnExploreListener,
        RPTutorialDismissListener,
        RPTabListener,
        View.OnClickListener,
        View.OnLongClickListener,
        RPEndlessListView.EndlessListener

{

    /**
     * Tags are passed to VolleyHelper alongside the page and count requests.
     */
    private static final String DROP_BOWLS_AROUND_ME_TAG = "dropBowlsAroundMe";
    private static final String DROP_BOWLS_COUNT_TAG = "dropBowlCount";
    private static final int RESPONSE_DONT_ADD_TO_DB_CODE = 999;
    /**
     * Delay in milliseconds between page retries while offline; see pageRetryRunnable.
     */
    private static final int RETRY_INTERVAL = 3000;
    /**
     * Last fix accepted by onLocationCallback; the refresh paths set it to null so the next fix is
     * compared against null instead of the old fix.
     */
    private Location location;
    private View rootView;
    private ViewPager viewpager;
    /**
     * Page number to request next. The count response resets it to 1, a page response overwrites
     * it with the server's pageNo and then adds one if the page had rows, so page 2 with 10 rows
     * leaves 3 for loadData.
     */
    private int currentPage = 1;
    private RPDatabaseHelper databaseHelper;
    private ArrayList<RPDropBowl> dropBowlsArrayList = new ArrayList<>();
    private RPDropBowlBaseAdapter dropBowlAdapter;
    private RPEndlessListView dropBowlsListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Taken from the count response and sent with every page request that follows, so all pages of
     * one listing carry the same value.
     */
    private String timeStamp;
    private RPApplication application;
    private RPGPSManager gpsManager;
    private RelativeLayout rl_locationMsg;
    /**
     * Sent as searchText on both requests; starts empty and changes only through search().
     */
    private String searchString = "";
    private RPDropBowlsFragment rpDropBowlsFragment;
    /**
     * True while a swipe refresh is running, which keeps the progress bar hidden because the swipe
     * spinner is already showing; cleared when a count request goes out or a page arrives.
     */
    private boolean isRefresh;
    private ProgressBar progressBar;
    private int currentScrollState;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    /**
     * Total reported by the count response and handed to the adapter.
     */
    private int totalItems;

    /**
     * When true, loadData does nothing, so only the page requested after the count is shown.
     */
    public boolean showFirstPageOnly = false;

    public RPTutorial rpTutorial;


    private SharedPreferences spotlightprefs;

    private Handler tutorialHandler;
    /**
     * Used only by the offline branch of getDropBowlsAroundMe; removed in onDestroyView so no
     * retry runs after the views are gone.
     */
    private final Handler pageRetryHandler = new Handler();
    private final Runnable pageRetryRunnable = new Runnable() {
        @Override
        public void run() {
            getDropBowlsAroundMe(currentPage, true);
        }
    };
    // For Mix Panel Description
    private MixpanelAPI mixpanel;
    private boolean nearbyFirstComplete;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drop_bowl_list, null);
        application = (RPApplication) getActivity().getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        // The parent must be an RPDropBowlsFragment, or this cast throws; nearbyTabTutorial later
        // reads a view from it.
        rpDropBowlsFragment = (RPDropBowlsFragment) getParentFragment();
        // initUI must run first: the listener setup and the count request both use the views it
        // looks up.
        initUI();
        initializeListerners();
        getDropBowlsAroundMeCount();
        spotlightprefs = getActivity().getSharedPreferences("spotlight_view_preferences", Context.MODE_PRIVATE);
        // for creating tutorials
        rpTutorial = new RPTutorial(getActivity(), this);
        rpTutorial.scrollToPosition(null);
        rpTutorial.screenVisible(true);
        tutorialHandler = new Handler();
        // Keeps the tutorial's dynamic anchor on the first visible row only while the list is at
        // rest, and clears it during touch scrolls and flings.
        dropBowlsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        View v = dropBowlsListView.getChildAt(0);
                        rpTutorial.dynamicView = v;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        rpTutorial.dynamicView = null;

                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        rpTutorial.dynamicView = null;
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }


        });
        return rootView;
    }

    private void isScrollCompleted() {
        if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void initUI() {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.drop_bowl_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.TopBarGreen);
        rl_locationMsg = (RelativeLayout) rootView.findViewById(R.id.rl_location_msg);
        dropBowlsListView = (RPEndlessListView) rootView.findViewById(R.id.drop_bowl_listview);
        dropBowlsListView.setDivider(null);
        dropBowlsListView.setDividerHeight(0);
        // The adapter is built around dropBowlsArrayList, which this fragment clears directly
        // before calling notifyDataSetChanged to empty the display.
        dropBowlAdapter = new RPDropBowlBaseAdapter(getContext(), dropBowlsArrayList, this, this, dropBowlsListView);
        dropBowlAdapter.setOnExploreCallBack(this);
        dropBowlsListView.setLoadingView(R.layout.layout_loading);
        dropBowlsListView.setAdapter(dropBowlAdapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.marker_progress);
        String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
        mixpanel = MixpanelAPI.getInstance(getActivity(), projectToken);


    }


    private void initializeListerners() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set here and again inside refresh(), so the progress bar stays hidden for a
                // swipe refresh.
                isRefresh = true;
                refresh();
            }
        });
        dropBowlsListView.setListener(this);


    }

    @Override
    public void onDestroyView() {
        // Removes pending tutorial and page retry callbacks so neither touches views after they
        // are destroyed.
        if (tutorialHandler != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
        }
        pageRetryHandler.removeCallbacks(pageRetryRunnable);
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();


    }


    /**
     * Reloads without the swipe spinner and leaves isRefresh as it is; clearing location lets the
     * next fix be accepted against null.
     */
    public void refreshContent() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                location = null;

                getDropBowlsAroundMeCount();
            }
        });
    }

    /**
     * Same reload as refreshContent, but it shows the swipe spinner and sets isRefresh so
     * getDropBowlsAroundMeCount skips the progress bar.
     */
    private void refresh() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                location = null;
                isRefresh = true;
                getDropBowlsAroundMeCount();

            }
        });
    }

    /*
          To Detect Current Location
        */
    private void startLocationDetection() {
        // Offline, it shows the cached first page instead of starting location updates.
        if (application.isAppOnline()) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                // The weak reference lets the fragment be collected even if the GPS manager is
                // still holding the callback.
                WeakReference<RPLocationListener> locationCallback = new WeakReference<RPLocationListener>(this);
                gpsManager = new RPGPSManager(getActivity().getApplicationContext(), locationCallback);
                if (gpsManager.isGPSAvailable()) {
                    gpsManager.startLocationUpdates();
                }
            }
        } else {
            dismissLoadingIndicators();
            showCachedDropBowls();
        }
    }

    /**
     * Replays the saved page-1 response through the same parsing as a page response. Only
     * responses whose pageNo is 1 are saved, so the list is normally cleared first. Unlike case
     * 20, currentPage is not advanced here. Any parse failure is printed and leaves the list as it
     * was.
     */
    private void showCachedDropBowls() {
        String response = RPUtility.getValue(getContext(), "cached_nearby_dropbowls");
        dismissLoadingIndicators();
        if (response != null && !response.isEmpty()) {
            dropBowlsListView.setVisibility(View.VISIBLE);

            try {
                isRefresh = false;
                dismissLoadingIndicators();
                JSONObject jsonObject = new JSONObject(response);
                boolean error = jsonObject.optBoolean("hasError");
                String message = jsonObject.optString("message");

                if (!error) {
                    JSONObject obj = jsonObject.getJSONObject("model");
                    JSONArray jsonArray = obj.optJSONArray("dropBowls");
                    currentPage = obj.optInt("pageNo");

                    if (currentPage == 1) {
                        dropBowlsArrayList.clear();
                        dropBowlAdapter.notifyDataSetChanged();
                    }
                    ArrayList<Object> dropBowlList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        dropBowlList.add(new RPDropBowl(jsonArray.getJSONObject(i)));
                    }
                    if (dropBowlList.size() > 0) {
                        dropBowlsListView.addNewData(dropBowlList);
                    }

                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationCallback(Location location) {
        // Only a fix judged better than the current one is stored. It is also stored on the
        // application, because the request methods read the location from there, and it then
        // starts a fresh count and page 1.
        if (RPUtility.isBetterLocation(location, this.location)) {
            this.location = location;
            application.setLocation(location);
            getDropBowlsAroundMeCount();
        }
    }


    /**
     * Entry point for loading. It reads the location stored on the application, not this.location.
     * Missing permission requests it once, and a grant loads again. Location services off, no fix
     * yet, or offline each poll again every 2 s until the conditions hold.
     */
    private void getDropBowlsAroundMeCount() {
        try {
            if (application.isAppOnline()) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the one onRequestPermissionsResult checks to reload after
                    // a grant.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    rl_locationMsg.setVisibility(View.VISIBLE);
                } else {
                    if (RPUtility.isLocationServicesEnabled(getContext())) {
                        rl_locationMsg.setVisibility(View.GONE);
                        String latitude = null;
                        String longitude = null;
                        if (application.getLocation() != null) {
                            latitude = String.valueOf(application.getLocation().getLatitude());
                            longitude = String.valueOf(application.getLocation().getLongitude());
                        }
                        // String.valueOf of a double is never empty, so this holds exactly when
                        // the application has a location.
                        if (latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
                            // The list stays hidden until the page response (case 20) or a failed
                            // count (case 19) makes it visible, or until the catch below does.
                            dropBowlsListView.setVisibility(View.INVISIBLE);
                            // A swipe refresh already shows its own spinner, so the progress bar
                            // is shown only for other loads.
                            if (!isRefresh) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            isRefresh = false;
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair("latitude", RPUtility.convertToUTF8(latitude)));
                            nameValuePairs.add(new BasicNameValuePair("longitude", RPUtility.convertToUTF8(longitude)));
                            nameValuePairs.add(new BasicNameValuePair("searchText", searchString));
                            Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                            // Request code 19 routes the reply to the count branch of
                            // onAPIResponse.
                            VolleyHelper.getInstance(getActivity().getApplicationContext()).countOfDropBowlsAroundMe(19,
                                    nameValuePairs, header, DROP_BOWLS_COUNT_TAG, this);
                        } else {
                            getDropBowlsAroundMeCountAsync();
                        }
                    } else {
                        rl_locationMsg.setVisibility(View.VISIBLE);
                        getDropBowlsAroundMeCountAsync();
                    }
                }
            } else {
                // Offline, it shows the cache and keeps polling, so the cached page is parsed and
                // redrawn every 2 s until the device is back online.
                showCachedDropBowls();
                getDropBowlsAroundMeCountAsync();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Makes sure a failure here does not leave the list hidden by the INVISIBLE step
            // above.
            dropBowlsListView.setVisibility(View.VISIBLE);
        }
    }

    private void getDropBowlsAroundMeCountAsync() {
        Handler handler = new Handler();
        // The Handler is bound to the calling thread's looper, and each run may schedule the next,
        // so polling continues for as long as a condition fails.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDropBowlsAroundMeCount();
            }
        }, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because only one permission is requested under code 1.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getDropBowlsAroundMeCount();
        }
    }

    @Override
    public void loadData() {
        if (!showFirstPageOnly) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    getDropBowlsAroundMe(currentPage, false);
                }
            }, 1000); //delay is in milliseconds
        }
    }

    private void getDropBowlsAroundMe(int pageNo, boolean isRetry) {
        try {
            if (application.isAppOnline()) {
                // With no location stored on the application, the next line throws and the catch
                // below clears the spinners and shows the list.
                Location location = application.getLocation();
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("latitude", RPUtility.convertToUTF8(String.valueOf(location.getLatitude()))));
                nameValuePairs.add(new BasicNameValuePair("longitude", RPUtility.convertToUTF8(String.valueOf(location.getLongitude()))));
                nameValuePairs.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo)));
                nameValuePairs.add(new BasicNameValuePair("timestamp", timeStamp));
                nameValuePairs.add(new BasicNameValuePair("searchText", searchString));
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // Request code 20 routes the reply to the page branch of onAPIResponse.
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getDropBowlsAroundMe(20,
                        nameValuePairs, header, DROP_BOWLS_AROUND_ME_TAG, this);
            } else {
                showCachedDropBowls();

                // Removing before posting keeps at most one retry pending, so offline it fires
                // once every 3 s and redraws the cache each time.
                pageRetryHandler.removeCallbacks(pageRetryRunnable);
                pageRetryHandler.postDelayed(pageRetryRunnable, RETRY_INTERVAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingIndicators();
            dropBowlsListView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onAPIResponse(boolean isReceived, String result, int statusCode, int requestCode) {
        // Replies are told apart only by request code; isReceived and statusCode are not read.
        switch (requestCode) {
            case 19:
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");
                        // Each new count starts paging again from the first page.
                        currentPage = 1;
                        totalItems = obj.optInt("count");
                        dropBowlAdapter.setTotalDropBowlCount(totalItems);
                        timeStamp = obj.optString("timestamp");
                        // A count of zero sends no page request and only stops the spinners.
                        if (totalItems > 0) {
                            getDropBowlsAroundMe(currentPage, false);
                        } else {
                            dismissLoadingIndicators();
                        }
                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_drop_bowls));
                        dismissLoadingIndicators();
                        dropBowlsListView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingIndicators();
                    dropBowlsListView.setVisibility(View.VISIBLE);
                }
                break;
            case 20:
                // Made visible before parsing, so the list is shown even if the reply holds an
                // error or fails to parse.
                dropBowlsListView.setVisibility(View.VISIBLE);
                try {
                    isRefresh = false;
                    dismissLoadingIndicators();
                    JSONObject jsonObject = new JSONObject(result);
                    boolean error = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");

                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");
                        JSONArray jsonArray = obj.optJSONArray("dropBowls");
                        currentPage = obj.optInt("pageNo");

                        // Page 1 replaces the rows, and its full response text becomes the offline
                        // copy that showCachedDropBowls reads.
                        if (currentPage == 1) {
                            dropBowlsArrayList.clear();
                            dropBowlAdapter.notifyDataSetChanged();
                            RPUtility.saveValue(getContext(), "cached_nearby_dropbowls", result);

                        }
                        ArrayList<Object> dropBowlList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            dropBowlList.add(new RPDropBowl(jsonArray.getJSONObject(i)));
                        }
                        if (dropBowlList.size() > 0) {
                            dropBowlsListView.addNewData(dropBowlList);
                            // Advances only on a non-empty page: pageNo 3 with rows leaves 4,
                            // while an empty page 3 leaves 3.
                            currentPage++;
                        }
                        // Tutorial entries are added on every page response, not only the first.
                        addToTutorialArray();

                        // Removing before posting restarts the 3 s tutorial chain instead of
                        // starting a second one.
                        tutorialHandler.removeCallbacks(tutorialRunnable);
                        tutorialHandler.postDelayed(tutorialRunnable, 3000);
                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_drop_bowls));
                        dismissLoadingIndicators();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingIndicators();
                }
                break;

        }

    }

    @Override
    public void OnExplore(int scrollValue) {
    }


    @Override
    public void onClick(View view) {
        // For clicking on drop bowls

        if (searchString == null || searchString.isEmpty()) {
            ((RPTabActivity) getActivity()).hideSearch();
        }


        // MIx Panel Drop Bowl tapped Event
        try {
            JSONObject props = new JSONObject();
            props.put("Screen", "Nearby Drop bowls");
            // The row's RPDropBowl is held as the tag of its iv_drop_bowl_pic view; any failure
            // while building the analytics event is ignored so the row still opens.
            props.put("Drop Bowl Name", ((RPDropBowl) view.findViewById(R.id.iv_drop_bowl_pic).getTag()).getDropBowlName());
            props.put("DropBowlId", ((RPDropBowl) view.findViewById(R.id.iv_drop_bowl_pic).getTag()).getDropBowlId());
            mixpanel.track("Opened Drop Bowl", props);
        } catch (Exception e) {
        }
        RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
        Intent intent = new Intent(getActivity(), RPDropBowlExploreActivity.class);

        intent.putExtra("dropBowl", ((RPDropBowl) view.findViewById(R.id.iv_drop_bowl_pic).getTag()));
        // Request code 9999 is matched in onActivityResult.
        startActivityForResult(intent, 9999);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);

    }

    @Override
    public boolean onLongClick(View view) {

        return false;
    }


    private void dismissLoadingIndicators() {
        // Clears both the progress bar and the swipe spinner, whichever one was showing.
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK, the result data is expected to be present; a true "refresh" extra asks
        // the tab activity to reload every drop bowl screen.
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            boolean refreshNeed = data.getBooleanExtra("refresh", false);
            if (refreshNeed) {
                ((RPTabActivity)getActivity()).refreshDropbowlScreens();
            }
        }
    }


    @Override
    public void search(String text) {

        // Only a changed text triggers work. The posted reset empties the rows and restarts at the
        // count step with the new searchText.
        if (!this.searchString.equals(text)) {

            this.searchString = text;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentPage = 1;
                    dropBowlsArrayList.clear();
                    dropBowlAdapter.notifyDataSetChanged();
                    getDropBowlsAroundMeCount();
                }
            });
        }

    }

    @Override
    public String getSearchString() {
        return searchString;
    }

    @Override
    public void retry() {
        // Same as refreshContent: no swipe spinner, and the location is cleared.
        refreshContent();
    }


    @Override
    public void onDismiss() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onComplete(int currentStep, boolean isComplete, String order) {

    }


    /**
     * Rows on screen are returned as the existing child view. Off-screen rows get a fresh,
     * unattached view from the adapter: with first visible 5 and 4 children, the last visible is
     * 8, so pos 7 returns child 2, while pos 10 calls getView.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public void listviewItemTutorial() {
        // Anchors on the first visible row. If the list has no child yet, it checks again every 1
        // s until it does, and stops once the fragment is no longer added.
        final View view = dropBowlsListView.getChildAt(0);
        if (dropBowlsListView != null && view != null) {
            // Item Tutorials
            RPTutorialModel rpTutorialModel = new RPTutorialModel();
            rpTutorialModel.setHeading(getResources().getString(R.string.DROP_BOWL_ITEM_TUTORIAL_HEADING));
            rpTutorialModel.setSubHeading(getResources().getString(R.string.DROP_BOWL_ITEM_TUTORIAL_SUB_HEAD));
            rpTutorialModel.setPadding(0);
            rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
            rpTutorialModel.setShown(false);
            rpTutorialModel.setOrder(1);
            rpTutorialModel.setConstant("drop_bowl_step_3");
            rpTutorialModel.setViewId(R.id.iv_drop_bowl_pic);
            // The item tutorial passes no fixed view; it relies on dynamicView, which the scroll
            // listener updates, plus the image view id.
            rpTutorial.dynamicView = view;
            rpTutorialModel.setView(null);
            rpTutorial.addTutorials(rpTutorialModel);


        } else {
            // List not laid out yet; try again shortly
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public
                void run() {
                    if (isAdded()) {
                        listviewItemTutorial();
                    }
                }
            }, 1000);

        }

    }

    public void nearbyTabTutorial() {
        // Nearby Module Tab tutorial
        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources().getString(R.string.NEARBY_TUTORIAL_HEADING));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.NEARBY_TAB_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("drop_bowl_step_2");
        // Needs the parent fragment's view to exist, since the tab anchor is looked up inside it.
        rpTutorialModel.setView(rpDropBowlsFragment.getView().findViewById(R.id.ll_nearby_tab));
        rpTutorial.addTutorials(rpTutorialModel);

    }

    private void addToTutorialArray() {

        // The tab entry is added before the item entry, and the item entry may be added later by
        // the polling in listviewItemTutorial.
        nearbyTabTutorial();
        listviewItemTutorial();

    }

    public void checkVisibility(boolean isVisible) {
        // When visible, pending runs on the old handler are removed before it is replaced, because
        // removeCallbacks only affects its own handler; then the 3 s chain starts. When hidden,
        // the chain stops.
        if (isVisible) {
            if (tutorialHandler != null) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
            }
            tutorialHandler = new Handler();
            tutorialHandler.postDelayed(tutorialRunnable, 3000);
        } else {
            if (tutorialHandler != null && tutorialRunnable != null) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("Home Status", "Stopped ");
            }

        }
    }

    /**
     * Shows the tutorial and reschedules itself every 3 s, but only while the list shows its first
     * row. Otherwise the chain stops until another page or checkVisibility starts it again.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public
        void run() {

            if (dropBowlsListView != null && dropBowlsListView.getFirstVisiblePosition() == 0) {
                rpTutorial.showTutorial();
                // Rescheduling goes through the tutorialHandler field, so checkVisibility and
                // onDestroyView can stop the chain by removing it from that handler.
                tutorialHandler.postDelayed(tutorialRunnable, 3000);
            }

            Log.e("DropBowl Status", "running ");
        }
    };
}
