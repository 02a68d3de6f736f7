/*
 * Shows a paged, searchable list of joined drop bowls inside a parent RPDropBowlsFragment, loaded
 * from the network through VolleyHelper in two steps. A count request (API index 63) resets paging
 * and, when the count is positive, triggers the first page request (API index 64). Later pages
 * come from the loadData callback, and both kinds of reply arrive in onAPIResponse. Page-1 replies
 * are saved as a string and replayed when the app is offline, and offline page requests retry
 * every three seconds. Swipe refresh, search and retry all restart at the count request, while a
 * separate handler polls the tutorial every three seconds until checkVisibility(false) stops it.
 */
package com.belrinia.fragments.dropbowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;
import com.belrinia.listener.RPTabListener;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.rpinterface.RPTutorialObserver;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.uicontrols.RPDropBowlBaseAdapter;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPEndlessListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JoinedDropBowlsFragement extends Fragment implements APIObserver, RPTutorialObserver,
        RPDropBowlBaseAdapter.OnExploreListener, View.OnClickListener, View.OnLongClickListener, RPTutorialDismissListener, RPEndlessListView.EndlessListener, RPTabListener {

    /**
     * Request tags handed to VolleyHelper with the count and page calls.
     */
    private static final String JOINED_DROP_BOWLS_COUNT_TAG = "joinedDropBowlsCount";
    private static final String JOINED_DROP_BOWLS_TAG = "joinedDropBowls";
    /**
     * Created in onCreateView; tutorialRunnable checks it for null before each tick.
     */
    public RPTutorial rpTutorial;
    private static final int ITEMS_PER_PAGE = 6;

    private RPDropBowlBaseAdapter dropBowlAdapter;
    /**
     * Next page to request. Each count reply and each search resets it to 1; after a non-empty
     * page it becomes the page number the server echoed back plus one.
     */
    private int currentPage = 1;
    /**
     * Total from the last count reply, passed to the adapter; a value of 0 or less skips the page
     * request.
     */
    private int totalItems;
    private View rootView;
    private RPEndlessListView dropBowlsListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<RPDropBowl> dropBowlsArrayList = new ArrayList<RPDropBowl>();
    private ProgressBar progressBar;
    /**
     * True while a swipe refresh is in progress, so the centre progress bar stays hidden. It is
     * cleared when loading ends.
     */
    private boolean isRefresh;
    private RPApplication application;
    private String searchString = "";
    private Handler tutorialHandler;
    /**
     * Runs the offline retry; as a field it is the same instance that onDestroyView removes.
     */
    private final Handler retryHandler = new Handler();
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            getJoinedDropBowls(currentPage, true);
        }
    };
    private ViewPager viewPager;
    /**
     * Shared by the offline page retry and the tutorial polling loop.
     */
    private static final int RETRY_INTERVAL = 3000;//milliseconds
    private static final int RESPONSE_DONT_ADD_TO_DB_CODE = 999;//Do not add drop bowls to db api response code
    private RPDatabaseHelper databaseHelper;
    private RPDropBowlsFragment rpDropBowlsFragment;

    /**
     * Called when the fragment is shown on the screen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the layout parameters of the layout's root are not applied
        // here.
        rootView = inflater.inflate(R.layout.fragment_drop_bowl_list, null);
        application = (RPApplication) getActivity().getApplication();
        databaseHelper = RPDatabaseHelper.getInstance(getActivity().getApplicationContext());
        // The parent must be an RPDropBowlsFragment; joinedTabTutorial reads its view to anchor
        // the tutorial step.
        rpDropBowlsFragment = (RPDropBowlsFragment) getParentFragment();
        initUI();
        initializeListerners();

        // Posted to the main-thread handler, so the count request runs in a later message, after
        // onCreateView has returned the inflated view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getJoinedDropBowlsCount();
            }
        });
        rpTutorial = new RPTutorial(getActivity(), this);
        rpTutorial.scrollToPosition(null);
        rpTutorial.screenVisible(false);
        tutorialHandler = new Handler();
        // Starts the tutorial polling loop; the runnable re-posts itself every three seconds until
        // checkVisibility(false) removes it.
        tutorialHandler.postDelayed(tutorialRunnable, RETRY_INTERVAL);
        // Needs rpTutorial already created and the parent fragment's view available, since the
        // step is anchored to that view's joined tab.
        joinedTabTutorial();

        return rootView;

    }

    /**
     * Initializes all the UI components
     */
    private void initUI() {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(
                R.id.drop_bowl_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.TopBarGreen);
        dropBowlsListView = (RPEndlessListView) rootView.findViewById(R.id.drop_bowl_listview);
        dropBowlsListView.setDivider(null);
        dropBowlsListView.setDividerHeight(0);
        // Built over dropBowlsArrayList, which page-1 replies clear before notifying this adapter.
        dropBowlAdapter = new RPDropBowlBaseAdapter(getContext(), dropBowlsArrayList, this,this,dropBowlsListView);
        dropBowlAdapter.setOnExploreCallBack(this);
        dropBowlsListView.setLoadingView(R.layout.layout_loading);
        dropBowlsListView.setAdapter(dropBowlAdapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.marker_progress);
    }

    private void initializeListerners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        dropBowlsListView.setListener(this);
    }


    /**
     * Called when the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // Cancels a pending offline retry so it cannot fire after the view is gone; only
        // checkVisibility(false) stops the tutorial loop.
        retryHandler.removeCallbacks(retryRunnable);
        super.onDestroyView();
    }

    /**
     * Called when the swipe down refresh is done by user
     */
    public void refreshContent() {
        // isRefresh is set before the count request, so getJoinedDropBowlsCount leaves the centre
        // progress bar hidden and only the swipe spinner shows.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                isRefresh = true;
                swipeRefreshLayout.setRefreshing(true);
                getJoinedDropBowlsCount();
            }
        });
    }

    /**
     * Called to get count of joined drop bowls
     */
    private void getJoinedDropBowlsCount() {

        // The list stays hidden until a page response or cached data makes it visible again. The
        // exception path below and a failed count response also restore it.
        dropBowlsListView.setVisibility(View.INVISIBLE);
        try {
            // Drops any queued requests under this tag before a new load starts.
            VolleyHelper.getInstance(getActivity().getApplicationContext()).cancelVolleyTask("thumbnail_cancel_tag");
            if (application.isAppOnline()) {
                if (!isRefresh) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("searchText", searchString));
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // Index 63 routes the reply to the count branch of onAPIResponse.
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getJoinedDropBowlsCount(63, nameValuePairs, header, JOINED_DROP_BOWLS_COUNT_TAG, this);
            } else {
                // When offline, shows the cached first page instead; this path schedules no retry.
                showCachedDropBowls();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dropBowlsListView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void loadData() {
        // Waits one second, then requests currentPage, which after a non-empty page already points
        // to the following page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getJoinedDropBowls(currentPage, false);
            }
        }, 1000);
    }

    /**
     * Called to get joined drop bowls
     */
    private void getJoinedDropBowls(int pageNo,boolean isRetry) {
        try {
            if (application.isAppOnline()) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("pageNo",String.valueOf(pageNo)));
                nameValuePairs.add(new BasicNameValuePair("searchText", searchString));
                Map<String, String> header = RPUtility.getHeader(getActivity().getApplicationContext());
                // Index 64 routes the reply to the page branch of onAPIResponse.
                VolleyHelper.getInstance(getActivity().getApplicationContext()).getJoinedDropBowls(64, nameValuePairs, header, JOINED_DROP_BOWLS_TAG, this);
            } else {
                // Offline page loads fall back to the cached first page and try again three
                // seconds later. Removing first keeps at most one retry pending, and each offline
                // attempt schedules the next one.
                showCachedDropBowls();
                retryHandler.removeCallbacks(retryRunnable);
                retryHandler.postDelayed(retryRunnable, RETRY_INTERVAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
        switch (apiIndex) {
            // The count reply resets currentPage to 1 before loading, so a refresh or a new search
            // starts from the first page.
            case 63:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    if (!error) {
                        JSONObject obj = jsonObject.getJSONObject("model");
                        currentPage = 1;
                        totalItems = obj.optInt("count");
                        dropBowlAdapter.setTotalDropBowlCount(totalItems);
                        // A count of 0 or less ends loading without a page request; only the
                        // indicators are cleared.
                        if(totalItems > 0){
                            getJoinedDropBowls(currentPage,false);
                        }else{
                            dismissLoadingIndicators();
                        }
                    } else {
                        RPUtility.showAlertDialog(getContext(), getResources().getString(R.string.could_not_fetch_drop_bowls));
                        dropBowlsListView.setVisibility(View.VISIBLE);
                        dismissLoadingIndicators();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dropBowlsListView.setVisibility(View.VISIBLE);
                    dismissLoadingIndicators();
                }
                break;

            // The list is shown and the indicators cleared before parsing, so both happen even
            // when the body fails to parse.
            case 64:
                try {
                    dropBowlsListView.setVisibility(View.VISIBLE);
                    isRefresh = false;
                    dismissLoadingIndicators();
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.optBoolean("hasError");
                    String message = jsonObject.optString("message");
                    if (!error) {

                        JSONObject obj = jsonObject.getJSONObject("model");
                        JSONArray jsonArray = obj.optJSONArray("dropBowls");
                        // The server's page number drives paging: page 1 replaces the list and is
                        // saved for offline use, while later pages append.
                        currentPage = obj.optInt("pageNo");
                        if(currentPage == 1){
                            dropBowlsArrayList.clear();
                            dropBowlAdapter.notifyDataSetChanged();
                            //Cache the first page response for offline use
                            RPUtility.saveValue(getContext(),"cached_joined_dropbowls",response);


                        }

                        ArrayList<Object> dropBowlList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            dropBowlList.add(new RPDropBowl(jsonArray.getJSONObject(i)));
                        }
                        // Paging advances only on a non-empty page. Example: the server returns
                        // pageNo 2 with six bowls, so currentPage becomes 3; an empty page leaves
                        // it at 2, and the next loadData asks for page 2 again.
                        if(dropBowlList.size() > 0){
                            dropBowlsListView.addNewData(dropBowlList);
                            currentPage = currentPage + 1;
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
        }

    }


    @Override
    public void OnExplore(int leftMargin) {

    }


    @Override
    public void onClick(View v) {
        // With no active search text, the tab activity's search UI is hidden before leaving; null
        // counts as empty.
        if ( searchString  == null || searchString.isEmpty()) {
            ((RPTabActivity) getActivity()).hideSearch();
        }
        RPUtility.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
        Intent intent = new Intent(getActivity(), RPDropBowlExploreActivity.class);
        // The tapped row must contain iv_drop_bowl_pic tagged with its RPDropBowl, and that object
        // is passed to the explore screen.
        intent.putExtra("dropBowl", (RPDropBowl) v.findViewById(R.id.iv_drop_bowl_pic).getTag());
        // Request code 9999 is matched in onActivityResult.
        startActivityForResult(intent,9999);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            // Expects a result intent whenever RESULT_OK is returned; refresh defaults to false.
            boolean refreshNeed = data.getBooleanExtra("refresh",false);
            if (refreshNeed) {
                ((RPTabActivity)getActivity()).refreshDropbowlScreens();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Returns false, so the long press is not consumed.
        return false;
    }


    /**
     * Dismisses the loading indicator
     */
    private void dismissLoadingIndicators() {
        // Clears isRefresh along with both spinners, so the next load that is not a swipe shows
        // the centre progress bar again.
        isRefresh = false;
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void search(String searchString) {
        // Reloads only when the text changes; the reset and recount are posted to the main-thread
        // handler rather than run inline.
        if(!this.searchString.equals(searchString)){
            this.searchString = searchString;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    currentPage = 1;
                    getJoinedDropBowlsCount();
                }
            });
        }
    }

    /**
     * Loads the drop bowl data from the cached response
     */
    private void showCachedDropBowls() {
        // Reads the raw page-1 reply saved by the page branch. When it is null or empty, the
        // indicators are still dismissed and the list's visibility is left unchanged.
        String response = RPUtility.getValue(getContext(), "cached_joined_dropbowls");
        dismissLoadingIndicators();
        if(response != null && !response.isEmpty()){
            dropBowlsListView.setVisibility(View.VISIBLE);
            try {
                isRefresh = false;
                dismissLoadingIndicators();
                JSONObject jsonObject = new JSONObject(response);
                boolean error = jsonObject.optBoolean("hasError");
                String  message = jsonObject.optString("message");
                if (!error) {

                    JSONObject obj = jsonObject.getJSONObject("model");
                    JSONArray jsonArray = obj.optJSONArray("dropBowls");
                    // Parsed like a page reply, but without re-saving or advancing currentPage, so
                    // it stays at the cached page number and the next live load requests that
                    // page.
                    currentPage = obj.optInt("pageNo");
                    if(currentPage == 1){
                        dropBowlsArrayList.clear();
                        dropBowlAdapter.notifyDataSetChanged();

                    }

                    ArrayList<Object> dropBowlList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        dropBowlList.add(new RPDropBowl(jsonArray.getJSONObject(i)));
                    }
                    if(dropBowlList.size() > 0){
                        dropBowlsListView.addNewData(dropBowlList);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



//Tutorial Codes

    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick asks the tutorial to show, then re-posts itself three seconds later.
            if (rpTutorial != null) {
                rpTutorial.showTutorial();
            }
            tutorialHandler.postDelayed(tutorialRunnable, RETRY_INTERVAL);
            Log.e("JoinedDropBowl Status", "running ");
        }
    };

    @Override
    public void onShow() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onComplete(int position, boolean iscomplete, String usageID) {

    }

    @Override
    public String getSearchString() {
        return searchString;
    }

    @Override
    public void retry() {
        // Restarts from the count request, as a swipe refresh does, including the swipe spinner.
        refreshContent();
    }

    /**
     * Registers one tutorial step, ordered first, keyed by a constant and anchored to
     * ll_joined_tab in the parent fragment's view.
     */
    public void joinedTabTutorial() {
        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources().getString(R.string.JOINED_TUTORIAL_HEADING));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.JOINED_TAB_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("drop_bowl_step_4");
        rpTutorialModel.setView(rpDropBowlsFragment.getView().findViewById(R.id.ll_joined_tab));
        rpTutorial.addTutorials(rpTutorialModel);
    }

    /**
     * true starts tutorial polling, and false stops it.
     */
    public void checkVisibility(boolean b) {
        // Removing before posting keeps a single pending tick even when this is called repeatedly
        // with true.
        if (b) {
            if (tutorialHandler == null)
                tutorialHandler = new Handler();
            tutorialHandler.removeCallbacks(tutorialRunnable);
            tutorialHandler.postDelayed(tutorialRunnable, RETRY_INTERVAL);
        } else {
            if (tutorialHandler != null && tutorialRunnable != null) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("JoinedDropBowl Status", "Stopped ");
            }
        }
    }

}
